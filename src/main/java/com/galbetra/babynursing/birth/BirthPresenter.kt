/*
 * Backs a birth details screen: it loads the current baby's birth size record, saves the baby, its
 * size and its cover photo, and formats measurements for display. The cover photo is held in
 * memory, loaded lazily by getCoverPhoto and replaced by setCoverPhoto. save persists it only when
 * croppedUri is set, and copies the image bytes into a private file named cover_<id>.jpg.
 * fromCamera must be set before setCoverPhoto for it to be recorded on the new photo. Measurement
 * text comes from MeasureDetailPresenter and is empty when a unit type is unset.
 */
package com.galbetra.babynursing.birth

import android.content.Context
import android.net.Uri

import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.MediaCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.measurement.MeasureDetailPresenter
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.types.PhotoType

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Arrays

import timber.log.Timber

class BirthPresenter {

    private val sizePresenter = MeasureDetailPresenter()
    var fromCamera = false
    var croppedUri: Uri? = null

    /**
     * Falls back to an unsaved BabySize for the current baby when no record is stored.
     */
    fun getBirthRecord(): BabySize {
        return BirthCouchMgr.getBirthRecord(CurrentBaby.getInstance().id)
    }

    fun save(context: Context, baby: Baby, babySize: BabySize) {
        CurrentBaby.getInstance().update(baby)
        ModelMgr.save(baby)

        // A size record without a sizeType is not saved.
        if (babySize.sizeType != null) {
            ModelMgr.save(babySize)
        }

        // croppedUri marks a newly chosen cover image. The photo record is inserted and saved,
        // then the image bytes are copied to the baby's cover file.
        if (croppedUri != null) {
            MediaCouchMgr.insertBabyPhoto(coverPhoto, context)
            ModelMgr.save(coverPhoto);
            saveCoverPhoto(context, croppedUri, baby.id)
        }
    }

    /**
     * Unlike save, the size record is always saved here. It is linked to the new baby's id through
     * all three id fields and starts at the baby's birthday.
     */
    fun saveNewBaby(context: Context, baby: Baby, babySize: BabySize): Baby {
        val newBaby = CouchLiteMgr.getInstance(StartApp.context).saveBaby(baby.name, baby.isBoy, baby.birthday, baby.bloodType)
        babySize.startTime = newBaby.birthday
        babySize.trackingBabyModel = newBaby.id
        babySize.sizeBabyModel = newBaby.id
        babySize.sizeBaby = newBaby.id
        ModelMgr.save(babySize)

        CurrentBaby.getInstance().update(newBaby)
        return newBaby
    }

    fun setCoverPhoto(uri: Uri) {
        // A replaced cover photo stays in the gallery as a regular photo
        if (coverPhoto?.uri != uri) {
            coverPhoto?.photoType = PhotoType.Photo.ordinal
            ModelMgr.save(coverPhoto)
        }

        // The same uri keeps the held record. A new Profile record is only built in memory here
        // and is stored later by save.
        if (coverPhoto == null || coverPhoto!!.uri != uri) {
            coverPhoto = BabyPhoto(CurrentBaby.getInstance().id)
            coverPhoto!!.uri = uri
            coverPhoto!!.photoType = PhotoType.Profile.ordinal
            coverPhoto!!.fromCamera = fromCamera

        }
    }

    fun hasCoverPhoto(): Boolean {
        return coverPhoto != null
    }

    fun clearCoverPhoto() {
        coverPhoto = null;
    }

    /**
     * Cached cover photo: getCoverPhoto loads it once, and clearCoverPhoto makes the next call
     * load it again.
     */
    private var coverPhoto: BabyPhoto? = null
    fun getCoverPhoto(baby: Baby): BabyPhoto? {

        if (coverPhoto == null) {
            coverPhoto = MediaCouchMgr.coverPhoto(baby.id)
        }

        return coverPhoto
    }

    companion object {

        /**
         * All three helpers build the same cover_<id>.jpg name, so a change to the pattern must be
         * made in each.
         */
        fun getCoverPhotoName(babyId: String): String {
            return String.format("cover_%s.jpg", babyId)
        }

        fun getCoverPhotoFile(context: Context, babyId: String): File {
            return File(context.filesDir, String.format("cover_%s.jpg", babyId))
        }

        fun getCoverPhotoPath(context: Context, babyId: String): String {
            return File(context.filesDir, String.format("cover_%s.jpg", babyId)).absolutePath
        }

        fun saveCoverPhoto(context: Context, uri: Uri?, babyId: String) {
            try {
                var iStream: InputStream? = null
                if(uri != null)
                    iStream = context.getContentResolver().openInputStream(uri)

                val oStream: FileOutputStream
                // Mode 0 is private mode, so an existing cover file for this baby is overwritten.
                oStream = context.openFileOutput(getCoverPhotoName(babyId), 0)
                var read: Int
                val arrBt = ByteArray(1024)
                // Copy the image into app-private storage in 1 KB chunks
                do
                {
                    // Resetting read to 0 means a null stream writes nothing and ends the loop,
                    // leaving an empty file. With a 2500-byte stream the chunks are usually 1024,
                    // 1024 and 452 bytes; then read returns -1, Math.max turns that into an empty
                    // slice and the loop stops.
                    read = 0;
                    if(iStream != null)
                        read = iStream.read(arrBt);
                    oStream.write(Arrays.copyOfRange(arrBt, 0, Math.max(0, read)))
                }
                while(read > 0)

                oStream.close();
                iStream?.close();
            }
            catch (exc: Exception) {
                exc.printStackTrace()
                Timber.e("toString: "+ uri + " \nPath: " + uri?.path + "\nlastPath: " + uri?.lastPathSegment + "\nAuthority: " + uri?.authority + "\nScheme: " + uri?.scheme)
            }
        }

        /**
         * Returns whether the file still exists after the delete attempt, so false means the file
         * is gone.
         */
        fun deleteCoverPhoto(context: Context, babyId: String): Boolean {
            val file = getCoverPhotoFile(context, babyId)
            file.delete()
            return file.exists()
        }

        /**
         * Null when no cover file has been written for this baby.
         */
        fun getCoverPhotoImageUri(context: Context, babyId: String): Uri? {
            val coverPhotoFile = getCoverPhotoFile(context, babyId)
            if (coverPhotoFile.exists()) {
                return Uri.fromFile(coverPhotoFile)
            }

            return null
        }
    }

    fun getBloodChoices(): Array<String> {

        return arrayOf("Unknown", "A+", "B+", "AB+", "O+", "A-", "B-", "AB-", "O-")
    }

    fun getCoverPhotoUri(context: Context, babyId: String): Uri? {
        return getCoverPhotoImageUri(context,babyId);
    }

    fun getWeight(babySize:BabySize): String {

        // An unset unit type gives an empty string instead of formatted text, and the same holds
        // for height and head size.
        if (babySize.weightType == null){
            return ""
        } else {
            return sizePresenter.getWeight(babySize)
        }
    }

    fun getHeight(babySize:BabySize): String {
        if (babySize.heightType == null){
            return ""
        } else {
            return sizePresenter.getHeight(babySize)
        }
    }

    fun getHeadSize(babySize:BabySize): String {
        if (babySize.headSizeType == null){
            return ""
        } else {
            return sizePresenter.getHeadSize(babySize)
        }
    }
}
