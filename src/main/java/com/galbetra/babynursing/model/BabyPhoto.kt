/*
 * Model for a baby's photo or video record whose media bytes are stored as Couchbase Lite
 * attachments on the document saved under its id. The assign methods open a content URI, create a
 * new revision of that document and save the stream as the "photoData" or "thumbnailData"
 * attachment. The retrieve methods read those attachments back as content URLs. The document must
 * already exist, because every method looks it up by id and does nothing when it is absent.
 */
package com.galbetra.babynursing.model

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.couchbase.lite.Document
import com.couchbase.lite.UnsavedRevision
import com.fasterxml.jackson.annotation.JsonIgnore
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.MediaCouchMgr
import com.galbetra.babynursing.types.PhotoType
import java.io.InputStream
import java.util.Date
import timber.log.Timber

class BabyPhoto : BaseModel {
    /**
     * These runtime-only media handles are excluded from Jackson serialization, so they are not
     * written into the document.
     */
    @JsonIgnore
    var uri: Uri? = null
    @JsonIgnore
    var videoBitmap: Bitmap? = null
    @JsonIgnore
    var thumbnailUri: Uri? = null

    var fromCamera: Boolean? = null

    var photoDrVisit: String? = null
    var photoDrVisitDiagnosis: String? = null
    var photoType: Number? = null       // Invalid, Photo, Video
    var babyPhotoId: Number? = null
    var createdTS: Date = Date()
    var PhotoBaseEntity: ArrayList<String> = ArrayList()

    var PhotoBaby: String? = null
    var photoBabyModel: String? = null

    constructor() : super() {
    }

    constructor(babyId: String) : super() {
        this.PhotoBaby = babyId
        this.photoBabyModel = babyId
        createdTS = Date()
    }

    /**
     * Adds the id only when it is not already listed, so repeated calls leave a single entry.
     */
    fun addPhotosBaseEntityId(entityId: String) {
        if (PhotoBaseEntity.contains(entityId) == false) {
            PhotoBaseEntity.add(entityId)
        }
    }

    /**
     * Adds the entity's id without the duplicate check that addPhotosBaseEntityId makes.
     */
    fun addPhotosBaseEntityObject(baseEntity: BaseEntity) {
        PhotoBaseEntity.add(baseEntity.id)
    }

    override fun docType(): String {
        return MediaCouchMgr.DOC_TYPE_BABY_PHOTO
    }

    fun assignBabyPhoto(imageUri: Uri, context: Context, photoType: Int) {
        try {
            val inputStream: InputStream? =
                context.getContentResolver().openInputStream(imageUri)
            val doc: Document? =
                CouchLiteMgr.getInstance(StartApp.context).getDocument(id)

            if (doc == null) {
                return
            }

            // Builds on the current revision when there is one. photoType chooses between the mp4
            // video and JPEG image content types.
            val newRevision: UnsavedRevision =
                doc.getCurrentRevision()?.createRevision() ?: doc.createRevision()
            newRevision.setAttachment(
                "photoData",
                if (photoType == PhotoType.Video.ordinal) "video/mp4" else "image/jpeg",
                inputStream
            )
            newRevision.save()
        } catch (exception: Exception) {
            // Failures such as an unreadable URI or a save error are logged and swallowed, so the
            // caller gets no signal.
            exception.printStackTrace()
            Timber.e(exception.message)
        }
    }

    fun assignBabyPhotoThumbnail(imageUri: Uri, context: Context) {
        try {
            val inputStream: InputStream? =
                context.getContentResolver().openInputStream(imageUri)
            val doc = CouchLiteMgr.getInstance(StartApp.context).getDocument(id)

            if (doc == null) {
                return
            }

            val newRevision = doc.getCurrentRevision()!!.createRevision()
            // A null stream removes any existing thumbnail instead of storing an empty one.
            if (inputStream == null) {
                newRevision.removeAttachment("thumbnailData")
            } else {
                newRevision.setAttachment("thumbnailData", "image/jpeg", inputStream)
            }
            newRevision.save()
        } catch (exception: Exception) {
            exception.printStackTrace()
            Timber.e(exception.message)
        }
    }

    fun retrieveUri(): Uri? {
        val doc = CouchLiteMgr.getInstance(StartApp.context).getDocument(id)

        // Returns null when the document or its photoData attachment is missing, or when the
        // content URL cannot be turned into a URI.
        doc?.let { document ->
            val dataAttachment = document.getCurrentRevision().getAttachment("photoData")
            if (dataAttachment != null) {
                try {
                    val imageUri = Uri.parse(dataAttachment.contentURL.toURI().toString())
                    return imageUri
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    Timber.e(exception.message)
                }
            }
        }

        return null
    }

    /**
     * Works the same way as retrieveUri, but reads the thumbnailData attachment.
     */
    fun retrieveThumbnailUri(): Uri? {
        val doc = CouchLiteMgr.getInstance(StartApp.context).getDocument(id)
        doc?.let { document ->
            val dataAttachment = document.getCurrentRevision().getAttachment("thumbnailData")
            if (dataAttachment != null) {
                try {
                    val imageUri = Uri.parse(dataAttachment.contentURL.toURI().toString())
                    return imageUri
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    Timber.e(exception.message)
                }
            }
        }

        return null
    }
}
