/*
 * Replaces ImageView's uri decoding in Robolectric tests with a plain stream read, so screens that
 * show a photo by uri get a drawable.
 */
package com.galbetra.babynursing.diary

import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowView

/**
 * ImageView.setImageURI on SDK 35 decodes a file or content uri through ImageDecoder's
 * file-descriptor path, which Robolectric's legacy graphics leave unimplemented (the decoder comes
 * back null). The cover screens set their photo this way, so their tests read the uri as a stream
 * instead, as ImageView did before API 28.
 */
@Implements(ImageView::class)
class ShadowUriImageView : ShadowView() {
    @RealObject
    private lateinit var view: ImageView

    /**
     * If the resolver cannot open the uri and returns null, the result is null. Otherwise the
     * stream is decoded with the uri string as source name, and use closes it.
     */
    @Implementation
    protected fun getDrawableFromUri(uri: Uri): Drawable? =
        view.context.contentResolver.openInputStream(uri)?.use { Drawable.createFromStream(it, uri.toString()) }
}
