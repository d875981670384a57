/*
 * Tests the photo gallery, the cover's second page on the main screen. It covers adding a photo
 * from the library, a video and an audio note from the add tile's sheet, and the viewer's
 * set-as-profile, save and delete actions. It also covers video playback and the swipe tutorial.
 * It builds on CoverScreenTest's openMain, cover, crop, picture, pickFromLibrary and tapIn, and on
 * ListScreenTest's settle and view readers; ShadowUriImageView is used in every test. With no
 * media the gallery holds two items, and position 1 is the add tile. Stored media start at
 * position 2, newest first.
 */
package com.galbetra.babynursing.diary

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.MediaMetadataRetriever
import com.galbetra.babynursing.shared.MediaTest
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.birth.BirthPresenter
import com.galbetra.babynursing.main.MainActivity
import com.galbetra.babynursing.managers.MediaCouchMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.types.PhotoType
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowChoreographer
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import android.content.DialogInterface
import android.provider.MediaStore
import android.view.MotionEvent
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.shared.VideoViewActivity
import com.galbetra.babynursing.types.Extra

/** The photo gallery: the second page of the main screen's cover. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowUriImageView::class])
class PhotoGalleryTest : CoverScreenTest() {

    /**
     * Calls cover(main) before reading the gallery recycler, which recycler lays out tall so
     * positions can be found.
     */
    private fun tiles(main: Activity): RecyclerView {
        cover(main)
        return recycler(main, R.id.coverPhotoRecyclerView)
    }

    /**
     * The !! fails the test if the position has no laid-out view holder.
     */
    private fun tile(main: Activity, position: Int): View = tiles(main).findViewHolderForAdapterPosition(position)!!.itemView

    /** Lets Picasso's threads decode and its batched delivery reach the main thread. */
    private fun thumbnail(tile: View): ImageView {
        val image = tile.findViewById<ImageView>(R.id.thumbnailImageView)
        // Waits up to 50 rounds, each a 20 ms sleep plus 300 ms of main-looper time. The view is
        // returned even without a drawable, so the caller's assertion reports it.
        for (i in 0 until 50) {
            if (image.drawable != null) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        return image
    }

    /** Picks the item with this text in the latest list dialog. */
    private fun choose(text: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Matches on each adapter item's toString. first throws if no item has the text.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(null, index, index.toLong())
        settle()
    }

    /** The add tile's sheet and its item. */
    private fun sheet(main: MainActivity, item: String) {
        tile(main, 1).findViewById<View>(R.id.thumbnailImageView).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // The sheet's visible texts in order, before tapIn taps the wanted item.
        assertEquals(listOf("Take Photo", "Take Video", "Choose from Library", "Audio Note", "Cancel"), texts(sheet.window!!.decorView))
        tapIn(sheet, item)
    }

    /** Choose from Library, and the library's answer. */
    private fun addFromLibrary(main: MainActivity) {
        sheet(main, "Choose from Library")
        pickFromLibrary(main)
    }

    @Test
    fun aPhotoPickedFromTheLibraryShowsAndBecomesTheCoverWhenSetAsProfile() {
        val main = openMain()
        addFromLibrary(main)
        // Two items with no media, plus the picked photo, make 3.
        assertEquals(3, tiles(main).adapter!!.itemCount)
        assertNotNull(thumbnail(tile(main, 2)).drawable)

        // opened in the viewer, set as profile and cropped, it is the cover
        tile(main, 2).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.set_or_save_photo_button).performClick()
        // Set as Profile goes through the crop step before the cover is set.
        choose("Set as Profile")
        crop(main)

        val file = BirthPresenter.getCoverPhotoFile(app, CurrentBaby.instance.id)
        assertTrue(file.length() > 0)
        // The stored cover photo record is typed Profile.
        assertEquals(PhotoType.Profile.ordinal, MediaCouchMgr.coverPhoto(CurrentBaby.instance.id)!!.photoType?.toInt())
        val cover = cover(main)
        // The cover image view's tag holds the Uri of the file it shows.
        assertEquals(Uri.fromFile(file), cover.coverPhotoImageView.tag)
        assertEquals(View.VISIBLE, cover.pinkOverLay.visibility)
        // The tile of the photo now shows the profile badge.
        assertEquals(View.VISIBLE, tile(main, 2).findViewById<View>(R.id.profileIconImageView).visibility)
    }

    @Test
    fun theViewerSavesAPhotoToTheDeviceLibraryAndDeletesIt() {
        val main = openMain()
        addFromLibrary(main)
        tile(main, 2).performClick()
        val viewer = ShadowDialog.getLatestDialog()

        viewer.findViewById<View>(R.id.set_or_save_photo_button).performClick()
        choose("Save to Library")
        assertEquals(app.getString(R.string.save_photo_success), ShadowToast.getTextOfLatestToast())
        // Exactly one media store insert is made, into external images, under
        // Pictures/BabyNursing.
        val saved = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("Pictures/BabyNursing", saved.contentValues.getAsString(MediaStore.Images.ImageColumns.RELATIVE_PATH))

        viewer.findViewById<View>(R.id.delete_photo_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // After the confirmed delete the viewer closes, the gallery is back to its two items and
        // no photo is stored.
        assertFalse(viewer.isShowing)
        assertEquals(2, tiles(main).adapter!!.itemCount)
        assertEquals(0, MediaCouchMgr.babyPhotoCount(CurrentBaby.instance.id))
    }

    @Test
    fun aVideoAndAnAudioNoteFromTheSheetShowWithTheirBadges() {
        // Grants camera, storage and audio permissions, and registers an app for
        // ACTION_VIDEO_CAPTURE so the video intent resolves.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_VIDEO_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        // the recorded clip, served as the device's media store serves it, with the frame its decoder reads
        Robolectric.setupContentProvider(MediaTest.Gallery::class.java, "test.gallery")
        // The clip's file is served through the content resolver for its content Uri. The metadata
        // retriever is given its size, its duration and a frame, keyed by the file's path.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(3, 3, 3)) }
        val video = Uri.parse("content://test.gallery/clip.mp4")
        shadowOf(app.contentResolver).registerInputStreamSupplier(video) { clip.inputStream() }
        ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48")
        ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        ShadowMediaMetadataRetriever.addFrame(clip.path, 500_000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))

        val main = openMain()
        sheet(main, "Take Video")
        val recorder = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.intent.action)
        // The recorder's answer carries the clip's content Uri as its data.
        shadowOf(main).receiveResult(recorder.intent, Activity.RESULT_OK, Intent().setData(video))
        // The video is loaded off the main thread, so settle is repeated up to 200 times until a
        // third item appears.
        for (i in 0 until 200) { settle(); if (tiles(main).adapter!!.itemCount == 3) break }

        sheet(main, "Audio Note")
        recordAudioNote(main)

        // newest first: the audio note, then the video
        assertEquals(4, tiles(main).adapter!!.itemCount)
        assertEquals(View.VISIBLE, tile(main, 2).findViewById<View>(R.id.audioIconImageView).visibility)
        assertEquals(View.VISIBLE, tile(main, 3).findViewById<View>(R.id.videoIconImageView).visibility)
        // With a video and an audio note stored, babyPhotoCount is 1.
        assertEquals(1, MediaCouchMgr.babyPhotoCount(CurrentBaby.instance.id))
    }

    @Test
    fun anAudioNoteIsNotReportedSavedToTheLibrary() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        val main = openMain()
        sheet(main, "Audio Note")
        recordAudioNote(main)

        tile(main, 2).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.set_or_save_photo_button).performClick()
        choose("Save to Library")
        // Saving an audio note shows the failure toast and makes no media store insert.
        assertEquals(app.getString(R.string.save_photo_fail), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun afterTheScreenIsRebuiltTheGalleryPageStillRecordsAnAudioNote() {
        openMain()
        // rotated: the system builds the screen again, its pages restored from the saved state
        val main = screen!!.recreate().get() as MainActivity
        settle()
        sheet(main, "Audio Note")
        // the microphone, allowed at the system's prompt
        val request = shadowOf(main).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        settle()
        recordAudioNote(main)
        // The audio note's tile appears, so the restored gallery page still handles the recording.
        assertEquals(View.VISIBLE, tile(main, 2).findViewById<View>(R.id.audioIconImageView).visibility)
    }

    @Test
    fun deletingTheProfilePhotoTakesTheCoverBackToTheDefault() {
        // a profile photo and its cover, as the profile screen saves them
        val profile = BabyPhoto(CurrentBaby.instance.id)
        profile.uri = picture()
        profile.photoType = PhotoType.Profile.ordinal
        MediaCouchMgr.insertBabyPhoto(profile, app)
        ModelMgr.save(profile)
        BirthPresenter.saveCoverPhoto(app, picture(), CurrentBaby.instance.id)
        // The tutorial flag is stored as false, so its hint stays hidden.
        SharedPreferencesMgr.addToSharedPreferences(app, Extra.KEY_PHOTO_TUTORIAL.name, false)
        val main = openMain()
        assertEquals(View.VISIBLE, cover(main).pinkOverLay.visibility)

        tile(main, 2).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.delete_photo_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Deleting the profile photo also removes the cover file.
        assertFalse(BirthPresenter.getCoverPhotoFile(app, CurrentBaby.instance.id).exists())
        // back on the main screen (after the viewer closed), the cover is the default one
        screen!!.pause().resume()
        settle()
        val cover = cover(main)
        assertEquals(View.VISIBLE, cover.blueCameraImageView.visibility)
        // With no cover file, the blue camera shows and the image view's tag is false.
        assertEquals(false, cover.coverPhotoImageView.tag)
    }

    /** A video as the gallery stores one (LoadVideoTask's BabyPhoto). */
    private fun storeVideo(): BabyPhoto {
        // 64 zero bytes written as the clip, stored as a camera video.
        val file = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        val video = BabyPhoto(CurrentBaby.instance.id)
        video.uri = Uri.fromFile(file)
        video.fromCamera = true
        video.photoType = PhotoType.Video.ordinal
        MediaCouchMgr.insertBabyPhoto(video, app)
        ModelMgr.save(video)
        return video
    }

    @Test
    fun aVideoShowsItsBadgeAndPlaysFromTheViewer() {
        val video = storeVideo()
        // the swipe tutorial was dismissed before
        SharedPreferencesMgr.addToSharedPreferences(app, Extra.KEY_PHOTO_TUTORIAL.name, false)
        val main = openMain()
        // A video tile shows the video badge.
        assertEquals(View.VISIBLE, tile(main, 2).findViewById<View>(R.id.videoIconImageView).visibility)
        tile(main, 2).performClick()
        val play = ShadowDialog.getLatestDialog().findViewById<View>(R.id.play_icon_image_view)
        assertEquals(View.VISIBLE, play.visibility)
        play.performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(VideoViewActivity::class.java.name, started.component?.className)
        // the stored copy of the clip
        assertArrayEquals(File(video.uri!!.path!!).readBytes(), File(started.getStringExtra(Extra.KEY_VIDEO_URI.name)!!).readBytes())
    }

    @Test
    fun theSwipeTutorialShowsOnceThereArePhotosUntilSwipedAway() {
        val main = openMain()
        // With no media, the tutorial hint is hidden.
        assertEquals(View.GONE, cover(main).tutorialTextView.visibility)

        // back on the main screen with a photo; the hint then slides in an endless loop, so frames
        // run only when the test advances the clock
        storeVideo()
        ShadowChoreographer.setPaused(true)
        // A full stop-and-restart cycle, so the screen resumes with the video now stored.
        screen!!.pause().stop().restart().start().resume()
        val cover = cover(main)
        assertEquals(View.VISIBLE, cover.tutorialTextView.visibility)
        // A leftward drag on the pager, from x 800 down to 450 in 40-pixel moves at y 100, is the
        // swipe that clears the hint.
        cover.viewPager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 800f, 100f, 0))
        for (x in 770 downTo 450 step 40) cover.viewPager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x.toFloat(), 100f, 0))
        assertEquals(View.GONE, cover.tutorialTextView.visibility)

        ShadowChoreographer.setPaused(false)
        // A new main screen keeps the hint hidden, so the swipe is kept past this screen.
        assertEquals(View.GONE, cover(openMain()).tutorialTextView.visibility)
    }
}
