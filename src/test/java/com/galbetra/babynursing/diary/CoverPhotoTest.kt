/*
 * Drives the baby's profile screen, opened from the main screen's cover, to set the cover photo
 * from the library and then from the camera. It checks three things afterwards: the stored cover
 * file, the photo record's type and the image the cover row shows. Each flow runs the same steps
 * in order: the profile's bottom sheet, the picker or camera answer, the cropper and then Done.
 * These steps go through helpers shared by CoverScreenTest. returnTo then brings the main screen
 * back so its cover row can be read.
 */
package com.galbetra.babynursing.diary

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.MediaStore
import android.net.Uri
import com.galbetra.babynursing.R
import com.galbetra.babynursing.birth.BirthPresenter
import com.galbetra.babynursing.managers.MediaCouchMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.types.PhotoType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The cover photo, chosen on the baby's profile (opened from the main screen's cover). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowUriImageView::class])
class CoverPhotoTest : CoverScreenTest() {

    @Test
    fun aLibraryPhotoCroppedOnTheProfileIsTheCoverAndCanBeRecropped() {
        val main = openMain()
        var profile = openProfile(main)
        tap(profile, R.id.coverPhotoImageView)
        tapIn(ShadowDialog.getLatestDialog(), "Choose from Library")
        // The library answer and the cropper must be handled in the order the profile started
        // them, because each helper takes the next activity started for result.
        pickFromLibrary(profile)
        crop(profile)
        tapIn(profile.window.decorView, app.getString(R.string.auto_done))
        returnTo(main, profile)

        // The cover file is keyed by the current baby's id, so the file, the photo record and the
        // cover row are all checked against that same id.
        val id = CurrentBaby.instance.id
        val file = BirthPresenter.getCoverPhotoFile(app, id)
        assertTrue(file.length() > 0)
        assertEquals(PhotoType.Profile.ordinal, MediaCouchMgr.coverPhoto(id)!!.photoType?.toInt())
        assertEquals(Uri.fromFile(file), cover(main).coverPhotoImageView.tag)

        // the sheet now offers to recrop the stored picture; Done writes the cover again
        file.delete()
        // Deleting the file first means the later length check passes only if Done wrote it again;
        // the count of one shows the recrop left a single photo record for the baby.
        profile = openProfile(main)
        tap(profile, R.id.coverPhotoImageView)
        tapIn(ShadowDialog.getLatestDialog(), "Recrop Photo")
        crop(profile)
        tapIn(profile.window.decorView, app.getString(R.string.auto_done))
        assertTrue(file.length() > 0)
        assertEquals(1, MediaCouchMgr.babyPhotoCount(id))
    }

    @Test
    fun aCameraPhotoCroppedOnTheProfileIsTheCover() {
        // Camera and storage permissions are granted and an activity is registered for
        // ACTION_IMAGE_CAPTURE, so the Take Photo row has an app to start.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val main = openMain()
        val profile = openProfile(main)
        tap(profile, R.id.coverPhotoImageView)
        tapIn(ShadowDialog.getLatestDialog(), "Take Photo")

        // the camera writes its picture where the screen asked, then answers OK
        val shot = shadowOf(profile).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // The camera is expected to write where EXTRA_OUTPUT points, so the test copies picture()
        // there and answers RESULT_OK with no data intent; the picture reaches the screen only
        // through that uri.
        val output = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use { out -> app.contentResolver.openInputStream(picture())!!.use { it.copyTo(out) } }
        shadowOf(profile).receiveResult(shot.intent, Activity.RESULT_OK, null)
        // settle lets the screen handle the camera result and start the cropper that crop takes
        // next.
        settle()
        crop(profile)
        tapIn(profile.window.decorView, app.getString(R.string.auto_done))
        returnTo(main, profile)

        val photo = MediaCouchMgr.coverPhoto(CurrentBaby.instance.id)!!
        // fromCamera marks the stored cover as taken with the camera, which the library flow does
        // not check.
        assertEquals(true, photo.fromCamera)
        assertEquals(Uri.fromFile(BirthPresenter.getCoverPhotoFile(app, CurrentBaby.instance.id)), cover(main).coverPhotoImageView.tag)
    }
}
