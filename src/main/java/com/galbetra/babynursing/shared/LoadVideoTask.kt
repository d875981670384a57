/*
 * Shows a modal loading dialog, then on a background thread builds a BabyPhoto for the current
 * baby from the first Uri passed to execute. That photo is marked as a camera video and carries a
 * small thumbnail. Back on the main thread it hands the photo to the listener, clears the context
 * and listener references, and dismisses the dialog. The task needs a non-null context and a
 * non-null first Uri, since both are force-unwrapped.
 */
package com.galbetra.babynursing.shared

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.provider.MediaStore
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.galbetra.babynursing.managers.MediaMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.types.PhotoType
import timber.log.Timber

/**
 * The context is kept in a field; it is set to null in onPostExecute.
 */
@SuppressLint("StaticFieldLeak")
class LoadVideoTask(var mContext: Context?, var mListener: VideoTaskListener?) : AsyncTask<Uri, Void, Void>() {

    private lateinit var mDialog: AlertDialog
    /**
     * Written on the background thread and read in onPostExecute, which runs only after
     * doInBackground returns.
     */
    private lateinit var mBabyPhoto: BabyPhoto

    /**
     * An interface to allow a listener to be notified when this task is completed
     */
    interface VideoTaskListener {
        fun onVideoTaskCompleted(babyPhoto: BabyPhoto)
    }

    override fun onPreExecute() {
        super.onPreExecute()

        // show a progress dialog while the video is loaded
        val progressBar = ProgressBar(mContext)
        // The 120 by 120 size is in pixels, centred in its parent.
        val layoutParams = RelativeLayout.LayoutParams(120, 120)

        val relativeLayout = RelativeLayout(mContext)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout.addView(progressBar)
        relativeLayout.layoutParams = layoutParams

        val builder = AlertDialog.Builder(mContext)
        builder.setTitle("Loading")
        builder.setMessage("Please wait while loading.")
        builder.setView(relativeLayout)
        mDialog = builder.show()
    }

    override fun doInBackground(vararg params: Uri?): Void? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        // Queries only the DATA column; a null cursor falls through to a null filePath.
        val cursor = mContext!!.contentResolver.query(params[0]!!, proj, null, null, null)
        val column_index = cursor?.getColumnIndex(proj[0]) ?: -1
        val hasRow = cursor?.moveToFirst() ?: false
        val filePath = if (hasRow && column_index >= 0) cursor?.getString(column_index) else null // filepath can be used to retrieve metadata (if it has any)
        cursor?.close()

        val babyPhoto = BabyPhoto(CurrentBaby.getInstance().id)
        babyPhoto.uri = params[0]
        if (params[0] != null) {
            babyPhoto.videoBitmap = MediaMgr.getSmallVideoThumbnailFromCamera(mContext!!, params[0]!!)
        }
        Timber.d("video uri path ${babyPhoto.uri?.path.toString()}")
        babyPhoto.fromCamera = true
        // Stored as the enum ordinal, so reordering PhotoType changes what saved values mean.
        babyPhoto.photoType = PhotoType.Video.ordinal

        mBabyPhoto = babyPhoto
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // The listener is called before the references are cleared, and the dialog is dismissed
        // last.
        mListener?.onVideoTaskCompleted(mBabyPhoto)
        mContext = null
        mListener = null
        mDialog.dismiss()
    }
}
