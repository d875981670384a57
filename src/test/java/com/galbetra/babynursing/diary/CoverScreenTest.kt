/*
 * Shared base for the cover and gallery tests. It prepares a baby, its settings and read
 * permission, opens the main screen, and drives bottom sheets, the library picker and the cropper
 * by hand. Robolectric records every activity a screen starts for result. Each helper takes the
 * next such intent, plays the other side, and hands the answer back with receiveResult, followed
 * by settle so the screen reacts. Helpers that read that queue must be called in the order the
 * screen starts activities.
 */
package com.galbetra.babynursing.diary

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.birth.BirthActivity
import com.galbetra.babynursing.main.MainActivity
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.setup.SetupPresenter
import com.theartofdev.edmodo.cropper.CropImageActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What the cover and gallery tests share: the main screen opened as the app opens it, its cover
 * row, the bottom sheets, and the cropper. Pictures come back from the library as activity
 * results holding a file the test writes.
 */
abstract class CoverScreenTest : ListScreenTest() {

    /**
     * Runs before every test: a current baby, the first-run settings, and read access to external
     * storage so the library picker can be started.
     */
    @Before
    fun setUpMain() {
        startWithBaby()
        SetupPresenter.setupSettings(UserSettings.instance)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** The main screen as the app starts it; [screen] is its controller. */
    protected fun openMain(): MainActivity = openList(MainActivity::class.java)

    /** A small picture in the cache dir (small, so Picasso can re-read it after its bounds pass). */
    protected fun picture(): Uri {
        // Each call rewrites the same cache file, so every picture() returns the same file uri
        // with fresh content.
        val file = File(app.cacheDir, "picked.png")
        // A 60 by 40 ARGB bitmap is written as PNG; the quality argument has no effect for PNG,
        // which is lossless.
        file.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    protected fun cover(main: Activity): MainActivity.RecyclerCoverViewHolder {
        // Adapter position 0 of the main list must hold the cover row; the cast fails the test if
        // it holds anything else.
        return recycler(main, R.id.recyclerView).findViewHolderForAdapterPosition(0) as MainActivity.RecyclerCoverViewHolder
    }

    /** The cover page, tapped, opens the baby's profile as the app opens it. */
    protected fun openProfile(main: MainActivity): BirthActivity {
        // The cover's view pager holds the cover pages; clicking the first page fragment's view is
        // what opens the profile, and follow returns the BirthActivity that main started.
        val pages = cover(main).viewPager.adapter as MainActivity.RecyclerCoverViewHolder.CoverPhotoPagerAdapter
        pages.firstFragment!!.requireView().performClick()
        return follow(main, BirthActivity::class.java)
    }

    /** Clicks the row showing this text in a dialog such as the photo bottom sheet. */
    protected fun tapIn(dialog: Dialog, text: String) = tapIn(dialog.window!!.decorView, text)

    /** Clicks the button or row showing this text (a button first: the profile's Done sits beside a toolbar text). */
    protected fun tapIn(root: View, text: String) {
        // all returns the root followed by every descendant, depth first, recursing through each
        // ViewGroup's children.
        fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
        val labels = all(root).filter { it is TextView && it.text.toString() == text }
        // A clickable text view wins over a plain label. With none clickable, the first match is
        // taken and its parents are climbed until one is clickable. If no view shows the text,
        // first() throws and the test fails.
        var view = labels.firstOrNull { it.isClickable } ?: labels.first()
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        settle()
    }

    /** The library the screen opened answers with a picture. */
    protected fun pickFromLibrary(screen: Activity) {
        val pick = shadowOf(screen).nextStartedActivityForResult
        // The picker must have been started with ACTION_PICK; its answer carries the picture's uri
        // as data.
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture()))
        settle()
    }

    /** The cropper the screen started crops, and its answer goes back to the screen. */
    protected fun crop(screen: Activity) {
        val started = shadowOf(screen).nextStartedActivityForResult
        // The cropper is built from the exact intent the screen started, so it crops what the
        // screen asked for. Tapping its Crop text must leave RESULT_OK, and that code and the
        // result intent are handed back to the screen.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, started.intent).setup().get()
        tapText(cropper, "Crop")
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        shadowOf(screen).receiveResult(started.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        settle()
    }
}
