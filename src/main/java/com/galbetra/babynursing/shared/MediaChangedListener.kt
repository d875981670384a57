/*
 * Callback for screens that add media: a plain media-changed signal, photo and video adds, plus
 * audio, video-task and overlay-selection events from the interfaces it extends.
 */
package com.galbetra.babynursing.shared

import android.net.Uri
import com.galbetra.babynursing.types.PhotoType
import com.galbetra.babynursing.utils.ImageOverlayView

interface MediaChangedListener : AudioRecordingDialog.AudioCompletedListener, LoadVideoTask.VideoTaskListener, ImageOverlayView.OnItemSelectedListener {
    fun onMediaChanged()

    // add a photo, from camera or gallery
    fun addMediaItem(uri: Uri, photoType: PhotoType, fromCamera: Boolean)

    /**
     * Takes the video's Uri, while photos go through addMediaItem with their type and source.
     */
    fun addVideoItem(data: Uri)
}
