/*
 * Launches photo, video, gallery and audio capture from a bottom-sheet menu, turns the captured
 * media into bitmaps, thumbnails or Base64 text, and copies it into public storage or MediaStore.
 * Photos taken with the camera follow a fixed path: takePictureWithCamera calls createImageFile,
 * which sets tempPhotoPath and records it in tempFilePaths. After the activity gets the result,
 * retrieveTempPhotoFile reads that same path, and clearTempFiles later deletes the recorded files.
 * Every capture method starts an activity for a result, so the caller's activity must handle the
 * request codes exposed here. Each call to a menu method shows its own dialog.
 */
package com.galbetra.babynursing.managers

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Size
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.galbetra.babynursing.R
import com.galbetra.babynursing.shared.AudioRecordingDialog
import com.galbetra.babynursing.utils.FittedBottomSheetAdapter
import com.galbetra.babynursing.utils.FittedBottomSheetDialog

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Date

import timber.log.Timber

/**
 * Because this is an object, tempPhotoPath and tempFilePaths are shared by every caller in the
 * process; starting a second photo capture before reading the first result replaces tempPhotoPath.
 */
object MediaMgr {
    const val AUTHORITY = "com.galbetra.babynursing.fileprovider"
    /**
     * These are aliases of PermissionManager's request codes, so callers can match
     * onActivityResult results against either name.
     */
    val REQ_CODE_CAMERA = PermissionManager.REQUEST_CODE_FOR_CAMERA
    val REQ_CODE_GALLERY = PermissionManager.REQUEST_CODE_FOR_GALLERY
    val REQ_CODE_VIDEO = PermissionManager.REQUEST_CODE_FOR_CAMERA_VIDEO
    private val PHOTO_FILE_NAME = "TempPhoto"
    private val AUDIO_FILE_NAME = "SomeAudioRecording.3gp"
    /**
     * Assigned only in init and passed to AudioRecordingDialog, so every recording is given the
     * same file path.
     */
    private val TEMP_AUDIO_FILE_PATH: String
    /**
     * Holds every path handed out by createImageFile; clearTempFiles removes each path once its
     * delete call returns without throwing.
     */
    private var tempFilePaths = ArrayList<String>()
    /**
     * Starts at a file in the external storage root; createImageFile replaces it with a path in
     * the app-specific Pictures directory, and retrieveTempPhotoFile reads whichever value is
     * current.
     */
    private var tempPhotoPath = Environment.getExternalStorageDirectory().absolutePath + "/" + PHOTO_FILE_NAME

    /**
     * Runs on first access to the object; it must assign TEMP_AUDIO_FILE_PATH because that
     * property has no initializer.
     */
    init {
        val storageDir = Environment.getExternalStorageDirectory().absolutePath
        tempPhotoPath = storageDir + "/" + PHOTO_FILE_NAME
        TEMP_AUDIO_FILE_PATH = storageDir + "/" + AUDIO_FILE_NAME
    }

    /**
     * Builds the name from "TempPhoto" plus the current epoch milliseconds and a .jpg extension,
     * inside getExternalFilesDir(DIRECTORY_PICTURES), so successive captures get distinct files.
     */
    private fun createImageFile(context: Context): File {
        // Create an image file name
        val imageFileName: String = PHOTO_FILE_NAME + Date().time
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        val image = File(storageDir, "$imageFileName.jpg")
        // Removes any leftover file with the same name, so the later exists() check in
        // retrieveTempPhotoFile only succeeds if the camera app actually wrote the image. The
        // Boolean result is ignored.
        image.delete()
        tempPhotoPath = image.absolutePath
        // Recorded here so clearTempFiles can delete the photo later, even if it is never saved.
        tempFilePaths.add(tempPhotoPath)
        Timber.d("image path: " + image.absolutePath)
        return image
    }

    /**
     * File.delete reports failure by returning false rather than throwing, so a path leaves the
     * list even when its file was not removed; only a thrown exception keeps the path for the next
     * call.
     */
    fun clearTempFiles() {

//        clear files
        val filesDeleted = ArrayList<String>(tempFilePaths.size)
        for (filePath in tempFilePaths) {
            try {
                val file = File(filePath)
                file.delete()
                filesDeleted.add(filePath)
                Timber.d("deleted file at path $filePath")
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e("file cannot be deleted ${e.message}")
            }
        }
        // Removal happens after the loop because removing from an ArrayList while a for-loop
        // iterates it would throw ConcurrentModificationException.
        filesDeleted.forEach { tempFilePaths.remove(it) }
        tempFilePaths.trimToSize()
    }

    /**
     * Compresses to JPEG at quality 80 and encodes with Base64.DEFAULT, which wraps lines every 76
     * characters and ends with a newline. Returns null if compression or encoding throws.
     */
    fun convertBitmapToBase64EncodedString(bitmap: Bitmap): String? {
        /*
        convert bitmap into base64 encoded string
         */
        try {
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
            val b = baos.toByteArray()
            val eImage = Base64.encodeToString(b, Base64.DEFAULT)
            baos.flush()
            baos.close()

            return eImage
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Decodes the whole array from offset 0; the result type depends on what the bytes contain,
     * not on any format given here.
     */
    fun convertByteArrayToBitmap(imageBytes: ByteArray): Bitmap {
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

    /**
     * Reads in 8 KB chunks until read returns -1. For example, a 20000-byte stream is read as
     * 8192, 8192, 3616 and then -1. An IOException stops the loop, and only the bytes read so far
     * are encoded. The stream is not closed here, so the caller keeps ownership of it.
     */
    fun convertDataToBase64EncodedString(`is`: InputStream): String {
        val buffer = ByteArray(8192)
        var bytesRead = 0
        val output = ByteArrayOutputStream()
// read bytes from a file stream into the container byte array
        while (true) {
            try {
                // bytesRead starts at 0, so this check passes on the first pass and stops the loop
                // only after a read has returned -1.
                if (bytesRead == -1) break
                bytesRead = `is`.read(buffer)
                if (bytesRead != -1) output.write(buffer, 0, bytesRead)

            } catch (e: IOException) {
                e.printStackTrace()
                break
            }

        }
// get byte array from output
        val fileBytes = output.toByteArray()
// encode contents of the byte[] as BASE64 encoded string
        return Base64.encodeToString(fileBytes, Base64.DEFAULT)
    }

    /**
     * A BitmapDrawable that holds a bitmap returns that same Bitmap object, so changes to the
     * result affect the drawable. Other drawables are drawn into a new ARGB_8888 bitmap at their
     * intrinsic size.
     */
    fun convertDrawableToBitmap(drawable: Drawable): Bitmap {
        var sourceDrawable = drawable
        if (sourceDrawable is BitmapDrawable) {
            if (sourceDrawable.bitmap != null) {
                return sourceDrawable.bitmap
            }
        }

        val bitmap: Bitmap
        // Drawables with no intrinsic size, such as a ColorDrawable that reports -1, cannot size a
        // bitmap, so a 1x1 bitmap holds their single color.
        bitmap = if (sourceDrawable.intrinsicWidth <= 0 || sourceDrawable.intrinsicHeight <= 0) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) // Single color bitmap will be created of 1x1 pixel
        } else {
            Bitmap.createBitmap(sourceDrawable.intrinsicWidth,
                    sourceDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        }

        val canvas = Canvas(bitmap)
        // This changes the drawable's own bounds as a side effect, so a drawable shared with a
        // view may be resized by this call.
        sourceDrawable.setBounds(0, 0, canvas.width, canvas.height)
        sourceDrawable.draw(canvas)
        return bitmap
    }

    /**
     * Queries only the DATA column, which holds the file path, using the caller's selection. It
     * returns the first row's value, or null when the query returns no cursor or no rows. The
     * finally block closes the cursor on every exit, including when getColumnIndexOrThrow throws.
     */
    fun getDataColumn(context: Context, uri: Uri, selection: String, selectionArgs: Array<String>): String? {

        var cursor: Cursor? = null
        val column = MediaStore.Images.Media.DATA
        val projection = arrayOf(column)

        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val column_index = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(column_index)
            } else
                return null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 80 under ".temp" in the external storage root. The
     * file is named after the bitmap's content hash, so identical bitmaps map to one file, and an
     * existing file is returned without being rewritten. mkdir's result is ignored.
     */
    fun getImageUri(inImage: Bitmap): Uri? {
        val imageStorageDirectory = Environment.getExternalStorageDirectory().absolutePath + "/.temp/"

        val mediaStorageDir = File(imageStorageDirectory)
        mediaStorageDir.mkdir()
        val uniqueImageName: String = getUniqueBitmapName(inImage)!!
        // The hash is 44 Base64 characters, so taking the first 8 is always in range. '/' is
        // replaced because it would start a subdirectory. For example, "ab/Cd3Ef..." becomes
        // "ab_Cd3Ef", giving the file name "Pic_ab_Cd3Ef.jpg".
        val uniqueName = uniqueImageName.substring(0, 8).replace('/', '_')
        val finalImageName = "Pic_" + uniqueName + ".jpg"
        val imageFile = File(mediaStorageDir, finalImageName)
        try {
            if (!imageFile.exists()) {
                val bytes = ByteArrayOutputStream()
                inImage.compress(Bitmap.CompressFormat.JPEG, 80, bytes)
                val bmpBytes = bytes.toByteArray()
                try {
                    val fos = FileOutputStream(imageFile)
                    fos.write(bmpBytes)
                    fos.flush()
                    fos.close()
                } catch (e: IOException) {
                    // A partial file would be reused as the image next time, so it goes, and no
                    // Uri is returned.
                    e.printStackTrace()
                    imageFile.delete()
                    return null
                }

                return Uri.fromFile(imageFile)
            } else
                return Uri.fromFile(imageFile)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null

    }

    /**
     * Looks up the DATA (file path) column for the Uri and reads it from the first row. A null
     * cursor gives an empty string instead of null.
     */
    fun getRealPathFromUri(context: Context, uri: Uri): String {
        val proj = arrayOf(MediaStore.Images.Media.DATA)

        val cursor = context.contentResolver.query(uri, proj, null, null, null)
        val column_index = cursor?.getColumnIndex(proj[0])
        cursor?.moveToFirst()
        val returnImagePath = cursor?.getString(column_index ?: 0)
        cursor?.close()
        return returnImagePath ?: ""
    }

    /**
     * @param uri file uri of the captured photo
     * @return -  returns specified size small image thumbnail from camera
     */
    fun getSmallImageThumbnailFromCamera(uri: Uri): Bitmap {
        val bbtfp = BitmapFactory.Options()
        bbtfp.inJustDecodeBounds = false
        bbtfp.inPreferredConfig = Bitmap.Config.RGB_565
        bbtfp.inDither = true
        val bp = BitmapFactory.decodeFile(uri.path, bbtfp)
        return ThumbnailUtils.extractThumbnail(bp, 70, 70)
    }

    /**
     * @param context
     * @return -  returns specified size small image thumbnail from gallery
     */
    fun getSmallImageThumbnailFromGallery(uri: Uri, context: Context): Bitmap {
        val bbtfp = BitmapFactory.Options()
        bbtfp.inJustDecodeBounds = false
        bbtfp.inPreferredConfig = Bitmap.Config.RGB_565
        bbtfp.inDither = true
        val bp = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        return ThumbnailUtils.extractThumbnail(bp, 70, 70)
    }

    /**
     * @param context
     * @return -  returns specified size small video thumbnail from camera
     */
    fun getSmallVideoThumbnailFromCamera(context: Context, uri: Uri): Bitmap {
        val column = MediaStore.Video.Media.DATA
        val projection = arrayOf(column)

        var cursor = context.contentResolver.query(uri, projection, null, null, null)
        var column_index = cursor?.getColumnIndex(projection[0])
        cursor?.moveToFirst()
        val video_path = cursor?.getString(column_index ?: 0)
        cursor?.close()
        val bitmap: Bitmap?
        if (Build.VERSION.SDK_INT > 29) {
            bitmap = ThumbnailUtils.createVideoThumbnail(File(video_path!!), Size(96, 96), null)

        } else {
            bitmap = ThumbnailUtils.createVideoThumbnail(video_path!!,
                    MediaStore.Images.Thumbnails.MINI_KIND)
        }
        return bitmap!!
    }

    /**
     * @param context
     * @return -  returns specified size small video thumbnail from gallery
     */
    fun getSmallVideoThumbnailFromGallery(uri: Uri, context: Context): Bitmap? {
        val video_path = getRealPathFromUri(context, uri)

        return ThumbnailUtils.createVideoThumbnail(video_path,
                MediaStore.Images.Thumbnails.MINI_KIND)
    }

    /**
     * Hashes the quality-80 JPEG bytes with SHA-256 and Base64-encodes the 32-byte digest. With
     * DEFAULT flags the result has 44 characters plus a trailing newline and may contain '/' or
     * '+'. Returns null only when SHA-256 is unavailable.
     */
    fun getUniqueBitmapName(bitmap: Bitmap): String? {
        val byteArrayOpStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOpStream)
        val bytes = byteArrayOpStream.toByteArray()
        try {
            val messageDigest = MessageDigest.getInstance("SHA-256")
            messageDigest.update(bytes)
            return Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * Returns a file Uri for the most recent path from createImageFile, or null when nothing
     * exists there, for example when the camera was cancelled.
     */
    fun retrieveTempPhotoFile(): Uri? {
        val file = File(tempPhotoPath)
        return if (!file.exists()) null else Uri.fromFile(file)
    }

    /**
     * Copies the source file's bytes unchanged into "BabyNursing/<title>.png" under the external
     * storage root. The extension does not change the stored format, and an existing file with the
     * same title is truncated and overwritten. A missing source makes FileInputStream throw
     * FileNotFoundException before the copy starts. The method returns true only after the copy
     * and all four closes succeed, and then shows a toast with the path.
     */
    @Throws(FileNotFoundException::class)
    fun savePhotoFromPath(context: Context, tempPath: String?, title: String): Boolean {
        val tempPhotoUri = Uri.fromFile(File(tempPath))
        if (tempPhotoUri != null) {
            val directory = File(Environment.getExternalStorageDirectory(), "BabyNursing")
            directory.mkdirs()
            val fileName = File(directory, "$title.png")

            val `is` = FileInputStream(tempPhotoUri.path)
            val os = FileOutputStream(fileName.path)
            val src = `is`.channel
            val dst = os.channel
            // The copy is a single transferTo of the whole source size. If it fails, all channels
            // and streams are closed before returning false.
            try {
                src.transferTo(0, src.size(), dst)
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    src?.close()
                    dst?.close()
                    `is`?.close()
                    os?.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }

                return false
            }
            try {
                src.close()
                dst?.close()
                `is`?.close()
                os?.close()

            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
            Toast.makeText(context, "File saved to: " + fileName.path, Toast.LENGTH_LONG).show()
            return true
        }
        return false
    }

    /**
     * Decodes the image and re-encodes it as a quality-100 JPEG, so the stored bytes differ from
     * the source file. RELATIVE_PATH and IS_PENDING are MediaStore columns from API 29. The entry
     * stays pending, and so hidden from other apps, until the write finishes. If insert returns
     * null, nothing is written.
     */
    @Throws(IOException::class)
    fun savePhotoToDeviceQ(resolver: ContentResolver, imagePath: String) {
        val image = File(imagePath)
        val bytes = image.readBytes()
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

        val values = ContentValues()
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + "BabyNursing")
        values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1)

        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        // Write the image data, then release the "pending" status
        uri?.let {
            val outputStream = resolver.openOutputStream(it)!!
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.close()
            values.clear()
            values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
    }

    @Throws(FileNotFoundException::class)
    fun saveVideoFromUri(context: Context, tempVideoUri: Uri?, title: String): Boolean {
        if (tempVideoUri != null) {
            val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "BabyNursing")
            // mkdirs also returns false when the directory already exists, so a logged false does
            // not mean the directory is missing.
            val isCreated = directory.mkdirs()
            Timber.d("storageDirCreated: $isCreated")
            val fileName = File(directory, "BabyNursing: $title.mp4")

            val `is` = FileInputStream(tempVideoUri.path)
            val os = FileOutputStream(fileName.path)
            val src = `is`.channel
            val dst = os.channel
            try {
                src.transferTo(0, src.size(), dst)
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    src?.close()
                    dst?.close()
                    `is`?.close()
                    os?.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }

                return false
            }
            try {
                src.close()
                dst?.close()
                `is`?.close()
                os?.close()

            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
            Toast.makeText(context, "File saved to: " + fileName.path, Toast.LENGTH_LONG).show()
            return true
        }
        return false
    }

    /**
     * imagePath is the source video file. The entry is reserved in the Video collection; the
     * Images column constants resolve to the same MediaColumns names. Unlike the photo version,
     * the bytes are copied unchanged. If the copy throws, the IOException reaches the caller and
     * the entry keeps IS_PENDING set to 1.
     */
    @Throws(IOException::class)
    fun saveVideoToDeviceQ(resolver: ContentResolver, imagePath: String) {
        val values = ContentValues()
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + "BabyNursing")
        values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1)
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)

        if (uri != null) {
            // Copy the video file into the reserved MediaStore entry
            val descriptor = resolver.openFileDescriptor(uri, "w")
            val inputStream = FileInputStream(imagePath)
            val fileDescriptor = descriptor!!.fileDescriptor
            val outputStream = FileOutputStream(fileDescriptor)

            val inChannel: FileChannel = inputStream.channel
            val outChannel: FileChannel = outputStream.channel
            inChannel.transferTo(0, inChannel.size(), outChannel)

            inChannel.close()
            outChannel.close()
            inputStream.close()
            outputStream.close()

            // Now that we're finished, release the "pending" status, and allow other apps to view the video.
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
    }

    /**
     * ACTION_PICK uses the MIME type from a string resource. The context must be an
     * AppCompatActivity, or the cast throws ClassCastException. The picked Uri arrives in that
     * activity's onActivityResult under requestCode.
     */
    fun selectPhotoFromGallery(context: Context, requestCode: Int) {

        val photoIntent = Intent(Intent.ACTION_PICK)
        photoIntent.type = context.getString(R.string.intent_type_select_image)
        (context as AppCompatActivity).startActivityForResult(photoIntent, requestCode)
    }

    /**
     * Every recording is given the shared TEMP_AUDIO_FILE_PATH and shown through the activity's
     * fragmentManager with the tag "audio_dialog".
     */
    fun showAudioRecorder(context: Context, listener: AudioRecordingDialog.AudioCompletedListener) {
        AudioRecordingDialog.newInstance(TEMP_AUDIO_FILE_PATH, listener)
                .show((context as AppCompatActivity).fragmentManager, "audio_dialog")
    }

    /**
     * Shows the given strings as a RecyclerView list inside bottom_sheet_dialog and passes clicks
     * to the listener. The dialog is returned already shown, so the caller can dismiss it.
     */
    fun showBottomSheet(mContext: Context, list: Array<String>, listener: FittedBottomSheetAdapter.ItemClickListener): FittedBottomSheetDialog {
        val dialog = FittedBottomSheetDialog(mContext)
        val inflater = LayoutInflater.from(mContext)
        val dialogLayout = inflater.inflate(R.layout.bottom_sheet_dialog, null)
        val rvFilter = dialogLayout.findViewById<RecyclerView>(R.id.gvFilters)
        rvFilter.layoutManager = LinearLayoutManager(mContext)
        rvFilter.adapter = FittedBottomSheetAdapter(mContext, list, listener)
        dialog.setContentView(dialogLayout)
        // Forces the sheet to open fully expanded, so every row is visible without the user
        // dragging it up.
        dialog.setOnShowListener {
            val d = it as BottomSheetDialog
            // design_bottom_sheet is the Material library's sheet container; its id is reached
            // through the app's R because library resources are merged into it.
            val bottomSheet = d.findViewById<FrameLayout>(com.galbetra.babynursing.R.id.design_bottom_sheet)
            bottomSheet?.let {
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
                return@setOnShowListener
            }
        }
        dialog.show()
        return dialog
    }

    /**
     * Builds the same sheet as the three-argument overload; item clicks go only to listener.
     */
    fun showBottomSheet(mContext: Context, list: Array<String>, listener: FittedBottomSheetAdapter.ItemClickListener, audioListener: AudioRecordingDialog.AudioCompletedListener): FittedBottomSheetDialog {
        val dialog = FittedBottomSheetDialog(mContext)
        val inflater = LayoutInflater.from(mContext)
        val dialogLayout = inflater.inflate(R.layout.bottom_sheet_dialog, null)
        val rvFilter = dialogLayout.findViewById<RecyclerView>(R.id.gvFilters)
        rvFilter.layoutManager = LinearLayoutManager(mContext)
        rvFilter.adapter = FittedBottomSheetAdapter(mContext, list, listener)
        dialog.setContentView(dialogLayout)
        dialog.setOnShowListener {
            val d = it as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(com.galbetra.babynursing.R.id.design_bottom_sheet)
            bottomSheet?.let {
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
                return@setOnShowListener
            }
        }
        dialog.show()
        return dialog
    }

    /**
     * The menu has five fixed items. Position 4, Cancel, matches no branch and only dismisses.
     * Each action first checks its permission; if the permission is missing, it asks with a
     * PERMISSION_REQUEST_CODE_* value. The action is not retried here after the permission is
     * granted, so the activity's permission callback or another tap must start it.
     */
    fun showCameraBottomSheet(context: Context, listener: AudioRecordingDialog.AudioCompletedListener): FittedBottomSheetDialog {
        val items = arrayOf("Take Photo", "Take Video", "Choose from Library", "Audio Note", "Cancel")
        val dialog = FittedBottomSheetDialog(context)
        val inflater = LayoutInflater.from(context)
        val dialogLayout = inflater.inflate(R.layout.bottom_sheet_dialog, null)
        val rvFilter = dialogLayout.findViewById<RecyclerView>(R.id.gvFilters)
        rvFilter.layoutManager = LinearLayoutManager(context)
        rvFilter.adapter = FittedBottomSheetAdapter(context, items, object : FittedBottomSheetAdapter.ItemClickListener {
            override fun onItemClicked(position: Int) {
                when (position) {
                    0 -> {
                        if (PermissionManager.checkCameraPermission(context)) {
                            // The photo lands in the file created by createImageFile, which the
                            // activity reads with retrieveTempPhotoFile once
                            // REQUEST_CODE_FOR_CAMERA returns.
                            takePictureWithCamera(context, PermissionManager.REQUEST_CODE_FOR_CAMERA)
                        } else {
                            PermissionManager.requestCameraPermission(
                                    context as AppCompatActivity, PermissionManager.PERMISSION_REQUEST_CODE_CAMERA)
                        }
                    }
                    1 -> {
                        if (PermissionManager.checkCameraPermission(context)) {
                            takeVideoWithCamera(context, PermissionManager.REQUEST_CODE_FOR_CAMERA_VIDEO)
                        } else {
                            PermissionManager.requestCameraPermission(
                                    context as AppCompatActivity,
                                    PermissionManager.PERMISSION_REQUEST_CODE_CAMERA_VIDEO)
                        }
                    }
                    2 -> {
                        // The check only needs a Context, but the request needs an Activity, so
                        // the context is cast for the request.
                        if (!PermissionManager.checkReadDataPermission(context.applicationContext)) {
                            PermissionManager.requestReadDataPermission(
                                    context as Activity,
                                    PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY)
                        } else {
                            selectPhotoFromGallery(context, PermissionManager.REQUEST_CODE_FOR_GALLERY)
                        }
                    }
                    3 -> {
                        if (!PermissionManager.checkAudioPermission(context.applicationContext)) {
                            PermissionManager.requestAudioPermission(
                                    context as Activity,
                                    PermissionManager.PERMISSION_REQUEST_CODE_AUDIO)
                        } else {
                            showAudioRecorder(context, listener)
                        }
                    }
                }
                // Runs for every position, including when a permission request was started instead
                // of the action.
                dialog.dismiss()
            }
        })
        dialog.setContentView(dialogLayout)
        dialog.setOnShowListener {
            val d = it as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(com.galbetra.babynursing.R.id.design_bottom_sheet)
            bottomSheet?.let {
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
                return@setOnShowListener
            }
        }
        dialog.show()
        return dialog
    }

    /**
     * Shows the same five-item menu, but the caller's listener handles every click and must map
     * positions 0 to 4 in the order of items. This overload does not dismiss the dialog on a
     * click.
     */
    fun showCameraBottomSheet(context: Context, listener: FittedBottomSheetAdapter.ItemClickListener): FittedBottomSheetDialog {
        val items = arrayOf("Take Photo", "Take Video", "Choose from Library", "Audio Note", "Cancel")
        val dialog = FittedBottomSheetDialog(context)
        val inflater = LayoutInflater.from(context)
        val dialogLayout = inflater.inflate(R.layout.bottom_sheet_dialog, null)
        val rvFilter = dialogLayout.findViewById<RecyclerView>(R.id.gvFilters)
        rvFilter.layoutManager = LinearLayoutManager(context)
        rvFilter.adapter = FittedBottomSheetAdapter(context, items, listener)
        dialog.setContentView(dialogLayout)
        dialog.setOnShowListener {
            val d = it as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(com.galbetra.babynursing.R.id.design_bottom_sheet)
            bottomSheet?.let {
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
                return@setOnShowListener
            }
        }
        dialog.show()
        return dialog
    }

    /**
     * Returns false when no app can capture images or when createImageFile throws. Otherwise it
     * passes a FileProvider Uri as EXTRA_OUTPUT, so the camera app writes the full image into the
     * app-specific file. The authority string must match the FileProvider declared by the app; it
     * has the same value as AUTHORITY.
     */
    fun takePictureWithCamera(context: Context, requestCode: Int): Boolean {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(context.packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile(context)
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

            val photoURI = FileProvider.getUriForFile(context,
                    "com.galbetra.babynursing.fileprovider",
                    photoFile!!)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            (context as AppCompatActivity).startActivityForResult(takePictureIntent, requestCode)
            return true
        } else
            return false
    }

    /**
     * Limits recording to 60 seconds, and quality 0 asks for low quality. No EXTRA_OUTPUT is
     * given, so the camera app chooses where to save and returns the video's Uri in the result
     * data. If no app resolves, the call does nothing.
     */
    fun takeVideoWithCamera(context: Context, requestCode: Int) {
        val videoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60)
        videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
        if (videoIntent.resolveActivity(context.packageManager) != null) {
            (context as Activity).startActivityForResult(videoIntent, requestCode)
        }
    }
}
