/*
 * Robolectric tests for a sleep entry's media (photos, videos and audio notes), the photo viewer
 * and video player, the landscape map of entry locations, and permission handling before the
 * camera. A ContentProvider registered as "test.gallery" answers path queries, and streams
 * registered on the shadow resolver supply the files' bytes. A resolve entry lets the capture
 * intents find a camera app, and dynamic proxies answer Google Play services map interfaces. Tests
 * drive SleepingDetailActivity through its media sheet, hand results back by hand, then read
 * stored media through MediaCouchMgr and compare their bytes. setUp clears FileProvider's static
 * cache so each test's storage folders are used.
 */
package com.galbetra.babynursing.shared

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.content.DialogInterface
import android.graphics.Bitmap
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.sleeping.SleepingCouchMgr
import com.galbetra.babynursing.types.PhotoType
import com.google.android.exoplayer2.ui.PlayerView
import java.io.ByteArrayOutputStream
import java.util.Date
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast
import com.galbetra.babynursing.managers.LocationListManager
import com.galbetra.babynursing.model.Locations
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.utils.DateUtility
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.MarkerOptions
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.MediaCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.sleeping.SleepingActivity
import com.galbetra.babynursing.sleeping.SleepingDetailActivity
import com.galbetra.babynursing.types.TrackingType
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaTest : ListScreenTest() {

    /** The device's gallery app: its photos and videos are content Uris that tell their file path. */
    class Gallery : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        /**
         * Every query, whatever its projection or selection, returns one row with the DATA column
         * holding that file's path.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(file(uri).path)) }
        /**
         * Only query is answered: there is no type, insert returns null, and delete and update
         * change no rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        startWithBaby()
        // Each test has its own storage folders, while FileProvider keeps the first ones it read for the process.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        storeTrackingSetting(TrackingType.TrackingTypeSleeping)
    }

    private fun galleryItem(name: String, bytes: ByteArray): Uri {
        // Writes the bytes to cacheDir/name and registers the Uri with the shadow resolver, so
        // each openInputStream gets a fresh stream of that file.
        val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
        return Uri.parse("content://test.gallery/$name").also { shadowOf(app.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }
    }

    /** The device's camera app, for photos and videos. */
    private fun cameraApp() {
        // Registers one activity for both capture actions, so a lookup for either intent finds
        // one.
        for (action in listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE)) {
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        }
    }

    /** The screen the detail screen started for a result last, past the system's permission prompts. */
    private fun started(detail: Activity) = generateSequence { shadowOf(detail).nextStartedActivityForResult }
        .first { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    /** Taps the detail screen's media row, then the sheet's item. */
    private fun sheet(detail: Activity, item: String) {
        tapText(detail, app.getString(R.string.shared_add_media))
        // The sheet's views are measured and laid out at 1080 px wide, so views made during layout
        // exist before the search.
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, 1080, root.measuredHeight)
        // A depth-first search for a TextView whose text equals item exactly; the !! fails the
        // test when the sheet has no such item.
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == item -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(root)!!.performClick()
        settle()
    }

    @Test
    fun mediaSheetAddsPhotoVideoLibraryPhotoAndAudioNote() {
        // Granting these up front means no permission prompt interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        cameraApp()
        // Registers the Gallery provider under the authority the galleryItem Uris use.
        Robolectric.setupContentProvider(Gallery::class.java, "test.gallery")
        val video = galleryItem("clip.mp4", byteArrayOf(3, 3, 3))
        // what the device's decoder reads from the clip: a 64x48 frame at the middle of one second
        ShadowMediaMetadataRetriever.addMetadata(File(app.cacheDir, "clip.mp4").path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        ShadowMediaMetadataRetriever.addMetadata(File(app.cacheDir, "clip.mp4").path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48")
        ShadowMediaMetadataRetriever.addMetadata(File(app.cacheDir, "clip.mp4").path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        ShadowMediaMetadataRetriever.addFrame(File(app.cacheDir, "clip.mp4").path, 500_000,
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888))

        val list = openList(SleepingActivity::class.java)
        tap(list, R.id.toolbarAddImageView)
        val detail = follow(list, SleepingDetailActivity::class.java)

        sheet(detail, "Take Photo")
        // The camera intent that the photo choice started.
        val camera = started(detail)
        // the camera app writes the photo where the screen asked
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output Uri's path after "/external_files/" gives the file's place under
        // getExternalFilesDir; bytes 1,1,1 mark this photo.
        File(app.getExternalFilesDir(null), output.path!!.substringAfter("/external_files/")).writeBytes(byteArrayOf(1, 1, 1))
        // Null data: the screen must read the photo from the output Uri it chose.
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null)

        sheet(detail, "Take Video")
        val recorder = started(detail)
        // The video Uri comes back as the result's data.
        shadowOf(detail).receiveResult(recorder.intent, Activity.RESULT_OK, Intent().setData(video))
        // Video handling may finish later, so this settles up to 200 times until the screen holds
        // two media items.
        for (i in 0 until 200) { settle(); if (detail.additionalInfoPresenter.mMediaItems.size == 2) break }

        sheet(detail, "Choose from Library")
        val pick = started(detail)
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(galleryItem("pic.jpg", byteArrayOf(2, 2, 2))))

        sheet(detail, "Audio Note")
        recordAudioNote(detail)

        // Row texts before " - " give the kinds in the order they were added.
        assertEquals(listOf("Photo", "Video", "Photo", "Audio Note"), rows(detail, R.id.additionalInfoRecycler).map { it.substringBefore(" - ") })
        tap(detail, R.id.toolbarDoneTextView)

        val entry = detail.additionalInfoPresenter.generalTracking
        val photos = MediaCouchMgr.baseEntityPhotos(entry)
        // Compared as a set, so storage order does not matter; the video is stored among the
        // entry's photos.
        assertEquals(setOf(listOf<Byte>(1, 1, 1), listOf<Byte>(3, 3, 3), listOf<Byte>(2, 2, 2)),
            photos.map { app.contentResolver.openInputStream(it.uri!!)!!.readBytes().toList() }.toSet())
        val recordings = MediaCouchMgr.baseEntityRecordings(entry)
        // The single stored recording's bytes are read back through its audio Uri and compared
        // with 4,4,4.
        assertEquals(listOf<Byte>(4, 4, 4), app.contentResolver.openInputStream(recordings.single().audioData()!!)!!.readBytes().toList())
    }

    /** The recording dialog open while the entry screen rotates still records, and the note joins the rebuilt screen's media. */
    @Test
    fun audioNoteRecordedAfterTheScreenRotatesIsAdded() {
        // Only storage and audio are granted, as an audio note needs nothing more.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        val list = openList(SleepingActivity::class.java)
        tap(list, R.id.toolbarAddImageView)
        val detail = Robolectric.buildActivity(SleepingDetailActivity::class.java, shadowOf(list).nextStartedActivityForResult.intent).setup()
        sheet(detail.get(), "Audio Note")
        // The recording dialog is open when the activity is rebuilt; the note is then recorded on
        // the new instance.
        detail.recreate()
        settle()
        recordAudioNote(detail.get())
        assertEquals(listOf("Audio Note"), rows(detail.get(), R.id.additionalInfoRecycler).map { it.substringBefore(" - ") })
    }

    /** Opens, from the list, a sleep of an hour ago holding the given saved media. */
    private fun entryWith(vararg media: Pair<File, PhotoType>): SleepingDetailActivity {
        // insertSleeping's result must be non-null. The entry ends an hour ago and starts an hour
        // before that, so duration is 3600, the hour in seconds, before ModelMgr.save stores it.
        val sleep = SleepingCouchMgr.insertSleeping(Sleeping())!!.apply {
            sleepingBaby = CurrentBaby.instance.id
            endTime = Date(System.currentTimeMillis() - 3_600_000L)
            startTime = Date(endTime.time - 3_600_000L)
            duration = 3600L
        }
        ModelMgr.save(sleep)
        for ((file, type) in media) {
            // Each medium points at its file and keeps the PhotoType as its ordinal.
            val medium = BabyPhoto(CurrentBaby.instance.id).apply { uri = Uri.fromFile(file); photoType = type.ordinal }
            // insertBabyPhoto ties the medium to the sleep entry, and ModelMgr.save then stores
            // it.
            MediaCouchMgr.insertBabyPhoto(medium, app, sleep)
            ModelMgr.save(medium)
        }
        val list = openList(SleepingActivity::class.java)
        // Opens the entry by clicking the list's child at index 1.
        list.findViewById<RecyclerView>(R.id.sleepingRecyclerView).apply { rows(list, id) }.getChildAt(1).performClick()
        return follow(list, SleepingDetailActivity::class.java)
    }

    @Test
    fun viewerShowsSavesAndDeletesAPhoto() {
        // An 8x8 bitmap compressed to JPEG at quality 90 gives the viewer a real image file.
        val jpeg = File(app.filesDir, "pic.jpg").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val detail = entryWith(jpeg to PhotoType.Photo)
        val media = detail.findViewById<RecyclerView>(R.id.additionalInfoRecycler)
        assertEquals(listOf("Photo"), rows(detail, media.id).map { it.substringBefore(" - ") })

        // the photo opens in the viewer; Save to Library puts it in the device's Pictures
        media.getChildAt(0).performClick()
        val viewer = ShadowDialog.getLatestDialog()
        assertTrue(viewer.isShowing)
        val saved = ByteArrayOutputStream()
        // Collects whatever is written to the Uri the shadow resolver returns for its first insert
        // into external images.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/1"), saved)
        viewer.findViewById<View>(R.id.set_or_save_photo_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        settle()
        assertEquals(app.getString(R.string.save_photo_success), ShadowToast.getTextOfLatestToast())
        // Exactly one insert is made, and its RELATIVE_PATH puts the photo under
        // Pictures/BabyNursing.
        assertEquals("Pictures/BabyNursing", shadowOf(app.contentResolver).insertStatements.single()
            .contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The saved stream's first two bytes are compared, showing image data was written.
        assertEquals(listOf<Byte>(-1, -40), saved.toByteArray().take(2))

        // Delete, confirmed, takes it off the entry once Done saves it
        viewer.findViewById<View>(R.id.delete_photo_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertFalse(viewer.isShowing)
        assertEquals(emptyList<String>(), rows(detail, media.id))
        tap(detail, R.id.toolbarDoneTextView)
        assertEquals(0, MediaCouchMgr.baseEntityPhotos(detail.additionalInfoPresenter.generalTracking).size)
    }

    @Test
    fun videoPlaysFullScreen() {
        val detail = entryWith(File(app.filesDir, "clip.mp4").apply { writeBytes(byteArrayOf(5)) } to PhotoType.Video)
        detail.findViewById<RecyclerView>(R.id.additionalInfoRecycler).apply { rows(detail, id) }.getChildAt(0).performClick()
        // The row click starts VideoViewActivity; the test builds it from that intent and takes
        // its player.
        val player = Robolectric.buildActivity(VideoViewActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
            .findViewById<PlayerView>(R.id.exo_player_view).player!!
        // the stored video's file
        val video = MediaCouchMgr.baseEntityPhotos(detail.additionalInfoPresenter.generalTracking).single()
        // The player's current item must be the stored video's file path.
        assertEquals(video.uri!!.path, player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    /** Google Play services, which this machine lacks: answers the app's calls into its interface [type]. */
    private fun <T> playServices(type: Class<T>, call: (String, Array<Any?>) -> Any? = { _, _ -> null }): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            call(method.name, args ?: emptyArray()) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Float.TYPE -> 0f
                else -> if (method.returnType.isInterface) playServices(method.returnType) else null
            }
        })

    @Test
    fun landscapeMapListsTheEntriesLocations() {
        // Two saved locations, listed in order as Home then Park.
        LocationListManager.getInstance().serializeList(app, arrayListOf(
            Locations("Home", "x,Home,Town", 52.0, 4.0), Locations("Park", "x,Park,Town", 52.1, 4.1)))
        UserSettings.instance.mapOnRotation = true // the Settings screen's "map on landscape" switch
        // two days of last week, shown by week: the map is offered from two sections on
        UserSettings.instance.sleepingTrackingSetting!!.dateSelectionData = TrackingSetting.DATE_SELECTION_THIS_WEEK
        // The first day of the week that held the date seven days back. Entries end 10 h and 12 h
        // after it, at place 0, and 36 h after it, at place 1: two sleeps at Home and one at Park.
        val lastWeek = DateUtility.getFirstDateOfWeekFrom(Date(System.currentTimeMillis() - 7 * 86_400_000L)).time
        for ((hours, place) in listOf(10 to 0, 12 to 0, 36 to 1)) {
            val sleep = SleepingCouchMgr.insertSleeping(Sleeping())!!
            sleep.sleepingBaby = CurrentBaby.instance.id
            sleep.endTime = Date(lastWeek + hours * 3_600_000L)
            sleep.startTime = Date(sleep.endTime.time - 3_600_000L)
            sleep.duration = 3600L
            // locationKey picks a saved location by its index, as the marker counts below show.
            sleep.locationKey = place
            ModelMgr.save(sleep)
        }
        // The map Play services hands to getMapAsync: the markers on it, by title and snippet.
        val markers = ArrayList<MarkerOptions>()
        // Takes addMarker's return type by reflection, so that a proxy of it can be built.
        val markerType = IGoogleMapDelegate::class.java.getMethod("addMarker", MarkerOptions::class.java).returnType
        // Each addMarker call records its MarkerOptions and returns a marker proxy whose remove()
        // takes them back out, so markers holds only the markers still on the map.
        val map = GoogleMap(playServices(IGoogleMapDelegate::class.java) { name, args ->
            if (name != "addMarker") null else (args[0] as MarkerOptions).let { options ->
                markers.add(options)
                playServices(markerType) { call, _ -> if (call == "remove") markers.remove(options); null }
            }
        })
        // Finds CameraUpdateFactory's one static method that takes an ICameraUpdateFactoryDelegate
        // and calls it with a proxy, so the factory's calls have a delegate to use.
        CameraUpdateFactory::class.java.methods.single { it.parameterTypes.contentEquals(arrayOf(ICameraUpdateFactoryDelegate::class.java)) }
            .invoke(null, playServices(ICameraUpdateFactoryDelegate::class.java))

        val controller = Robolectric.buildActivity(SleepingActivity::class.java, Intent(app, SleepingActivity::class.java)).setup()
        // Sets the base class's list to this screen.
        list = controller.get()
        settle()
        // The map is handed over directly, as getMapAsync would.
        controller.get().onMapReady(map)
        // Moves the date range back to last week, where the entries are.
        tap(controller.get(), R.id.prevDateTextView)
        // Switches the qualifiers to landscape and applies the configuration change to the
        // activity.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        settle()

        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.fullScreenMapFrameLayout).visibility)
        // Sorted, so the order the markers were added in does not matter.
        assertEquals(listOf("Home: 2 sleepings records", "Park: 1 sleepings record"), markers.map { "${it.title}: ${it.snippet}" }.sorted())
    }

    @Test
    fun photoWaitsUntilStorageAndCameraAreAllGranted() {
        cameraApp()
        val list = openList(SleepingActivity::class.java)
        tap(list, R.id.toolbarAddImageView)
        val detail = follow(list, SleepingDetailActivity::class.java)

        sheet(detail, "Take Photo")
        // The screen asks for storage and camera in one request.
        val request = shadowOf(detail).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
            request.requestedPermissions.toList())
        val granted = PackageManager.PERMISSION_GRANTED
        // Drains the prompts' started intents, so the later checks see only what the permission
        // results start.
        while (shadowOf(detail).nextStartedActivityForResult != null) Unit // the permission prompts
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(granted, granted, PackageManager.PERMISSION_DENIED))
        // With the camera denied, nothing is started.
        assertNull(shadowOf(detail).nextStartedActivityForResult)
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(granted, granted, granted))
        // Once all three are granted, the capture intent is started.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started(detail).intent.action)
    }

    @Test
    fun emptyCameraOrLibraryResultAddsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        cameraApp()
        val list = openList(SleepingActivity::class.java)
        tap(list, R.id.toolbarAddImageView)
        val detail = follow(list, SleepingDetailActivity::class.java)

        sheet(detail, "Take Photo") // the camera app returns OK having written nothing
        // The camera returns OK but has written nothing to the output, which gives the error
        // toast.
        shadowOf(detail).receiveResult(started(detail).intent, Activity.RESULT_OK, null)
        assertEquals(app.getString(R.string.detail_error_photo), ShadowToast.getTextOfLatestToast())
        // Clears the first toast, so the next check only sees a new one.
        ShadowToast.reset()
        sheet(detail, "Choose from Library") // the gallery returns OK without a Uri
        // An empty Intent with no data Uri is refused the same way.
        shadowOf(detail).receiveResult(started(detail).intent, Activity.RESULT_OK, Intent())
        assertEquals(app.getString(R.string.detail_error_photo), ShadowToast.getTextOfLatestToast())
        // Neither empty result added a media row.
        assertEquals(emptyList<String>(), rows(detail, R.id.additionalInfoRecycler))
    }
}
