/*
 * Reads photo and recording documents from the Couchbase Lite database that CouchLiteMgr provides,
 * and attaches their media bodies. Each owner link has its own map view, which mediaQuery builds
 * lazily. The public getters pick a view, run it for one owner id through modelsFor and can load
 * each medium's uris. The insert methods stamp a new medium through prepare, add its owner link
 * and write the media body as an attachment, skipping that step when an attachment already exists.
 */
package com.galbetra.babynursing.managers

import android.content.Context
import android.net.Uri
import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.types.PhotoType
import timber.log.Timber

/**
 * Photos and recordings. Each is its own document; the media body is an attachment on it
 * ("photoData" and "thumbnailData" for photos, "audioData" for recordings). A medium belongs to a
 * baby, to tracking entries (base entities), or to a doctor visit's diagnosis or notes, and each
 * of these links has a view keyed by [ownerId, createdTS]. Soft-deleted media are left out.
 */
object MediaCouchMgr {
    /**
     * The views match only documents whose type field equals one of these names.
     */
    val DOC_TYPE_BABY_PHOTO = DocType.DOC_TYPE_BABY_PHOTO.name
    val DOC_TYPE_BABY_RECORDING = DocType.DOC_TYPE_BABY_RECORDING.name

    /**
     * Fetched through CouchLiteMgr on each access rather than held.
     */
    private val db get() = CouchLiteMgr.getInstance(StartApp.context)

    /** A view emitting [owner, createdTS] for each id in the document's owner field (a list or one id). */
    private fun mediaQuery(viewName: String, docType: String, ownerField: String): Query {
        val view = db.getView(viewName)
        // The map is set only once per view name, and a view's index is rebuilt only when its
        // version string changes. Editing the map logic without changing "1" therefore leaves the
        // old index rows in use.
        if (view.map == null) {
            view.setMap(Mapper { document, emitter ->
                if (docType == document["type"] && !db.isMarkedDeleted(document)) {
                    val owner = document[ownerField]
                    // A list field yields one row per id, so a medium linked to two entries
                    // appears under both; a null owner emits nothing.
                    val owners = if (owner is List<*>) owner else listOf(owner)
                    for (id in owners) {
                        // The key pairs the owner with the creation time, so one owner's rows come
                        // sorted by createdTS.
                        if (id != null) emitter.emit(arrayOf(id, document["createdTS"]), document["documentID"])
                    }
                }
            }, "1")
        }
        return view.createQuery()
    }

    private fun babyPhotosQuery() = mediaQuery("MediaBabyPhotos", DOC_TYPE_BABY_PHOTO, "photoBaby")
    private fun babyRecordingsQuery() = mediaQuery("MediaBabyRecordings", DOC_TYPE_BABY_RECORDING, "recordingBaby")
    private fun entityPhotosQuery() = mediaQuery("MediaEntityPhotos", DOC_TYPE_BABY_PHOTO, "photoBaseEntity")
    private fun entityRecordingsQuery() = mediaQuery("MediaEntityRecordings", DOC_TYPE_BABY_RECORDING, "recordingsBaseEntity")
    private fun diagnosisPhotosQuery() = mediaQuery("MediaDiagnosisPhotos", DOC_TYPE_BABY_PHOTO, "photoDrVisitDiagnosis")
    private fun diagnosisRecordingsQuery() = mediaQuery("MediaDiagnosisRecordings", DOC_TYPE_BABY_RECORDING, "recordingDrVisitDiagnosis")
    private fun notesPhotosQuery() = mediaQuery("MediaNotesPhotos", DOC_TYPE_BABY_PHOTO, "photoDrVisit")
    private fun notesRecordingsQuery() = mediaQuery("MediaNotesRecordings", DOC_TYPE_BABY_RECORDING, "recordingDrVisit")

    /** The owner's media, oldest first. */
    private fun <T : BaseModel> modelsFor(query: Query, ownerId: String, aClass: Class<T>): ArrayList<T> {
        val models = ArrayList<T>()
        try {
            // [ownerId] sorts before every longer key that starts with ownerId, so it opens the
            // owner's range.
            query.startKey = arrayOf(ownerId)
            // {} sorts after every date string, so the range holds all of this owner's rows.
            query.endKey = arrayOf(ownerId, HashMap<String, Any>())
            val rows = query.run()
            while (rows.hasNext()) {
                // Each row's document is loaded whole and mapped into the model class.
                models.add(ModelMgr.docToModel(rows.next().document, aClass))
            }
        } catch (e: Exception) {
            // A failing query is logged, and whatever was read so far is returned, possibly an
            // empty list.
            Timber.e(e.message)
        }
        return models
    }

    private fun photos(query: Query, ownerId: String, loadUri: Boolean): ArrayList<BabyPhoto> {
        val photos = modelsFor(query, ownerId, BabyPhoto::class.java)
        // When loadUri is false, the uri fields stay as mapped from the document, and retrieveUri
        // and retrieveThumbnailUri are not called.
        if (loadUri) {
            for (photo in photos) {
                photo.uri = photo.retrieveUri()
                photo.thumbnailUri = photo.retrieveThumbnailUri()
            }
        }
        return photos
    }

    private fun recordings(query: Query, ownerId: String, loadUri: Boolean): ArrayList<BabyRecording> {
        val recordings = modelsFor(query, ownerId, BabyRecording::class.java)
        if (loadUri) {
            for (recording in recordings) recording.uri = recording.audioData()
        }
        return recordings
    }

    fun baseEntityPhotos(entity: GeneralTracking) = photos(entityPhotosQuery(), entity.id, true)
    fun baseEntityRecordings(entity: GeneralTracking) = recordings(entityRecordingsQuery(), entity.id, true)
    fun baseEntityPhotosWithoutUriLoaded(entity: GeneralTracking) = photos(entityPhotosQuery(), entity.id, false)
    fun baseEntityPhotosWithoutUriLoaded(entityId: String) = photos(entityPhotosQuery(), entityId, false)
    fun baseEntityRecordingsWithoutUriLoaded(entity: GeneralTracking) = recordings(entityRecordingsQuery(), entity.id, false)
    fun baseEntityRecordingsWithoutUriLoaded(entityId: String) = recordings(entityRecordingsQuery(), entityId, false)

    fun diagnosisPhotos(visit: GeneralTracking) = diagnosisPhotos(visit.id)
    fun diagnosisPhotos(visitId: String) = photos(diagnosisPhotosQuery(), visitId, true)
    fun diagnosisRecordings(visit: GeneralTracking) = diagnosisRecordings(visit.id)
    fun diagnosisRecordings(visitId: String) = recordings(diagnosisRecordingsQuery(), visitId, true)
    fun notesPhotos(visit: GeneralTracking) = notesPhotos(visit.id)
    fun notesPhotos(visitId: String) = photos(notesPhotosQuery(), visitId, true)
    fun notesRecordings(visit: GeneralTracking) = notesRecordings(visit.id)
    fun notesRecordings(visitId: String) = recordings(notesRecordingsQuery(), visitId, true)

    fun allBabyPhotos(baby: Baby) = photos(babyPhotosQuery(), baby.id, true)
    fun allBabyRecordings(baby: Baby) = recordings(babyRecordingsQuery(), baby.id, true)

    /**
     * Builds every photo model of the baby just to count them, without loading uris.
     */
    fun babyPhotoCount(babyId: String): Int = modelsFor(babyPhotosQuery(), babyId, BabyPhoto::class.java).size

    /** The baby's newest Profile photo, or null. */
    fun coverPhoto(babyId: String): BabyPhoto? {
        // Rows come oldest first, so lastOrNull gives the newest match, and a null photoType never
        // equals the Profile ordinal. Uris are loaded only for this one photo.
        val cover = photos(babyPhotosQuery(), babyId, false).lastOrNull { it.photoType?.toInt() == PhotoType.Profile.ordinal }
        cover?.apply {
            uri = retrieveUri()
            thumbnailUri = retrieveThumbnailUri()
        }
        return cover
    }

    /** The stored "audioData" attachment as a uri (the recording's own uri when it has one). */
    fun retrieveAudioData(babyRecording: BabyRecording): Uri? {
        return babyRecording.audioData()
    }

    /**
     * Running each query once brings every media view's index up to date, so later lookups only
     * index the changes made since.
     */
    fun indexDB() {
        for (query in listOf(babyPhotosQuery(), babyRecordingsQuery(), entityPhotosQuery(), entityRecordingsQuery(),
                diagnosisPhotosQuery(), diagnosisRecordingsQuery(), notesPhotosQuery(), notesRecordingsQuery())) {
            query.run()
        }
    }

    /** Gives a new medium its document id, type, channels and creation time. */
    private fun prepare(model: BaseModel) {
        // An empty id gets the id of a freshly created document. An existing id is kept, so
        // preparing twice does not create a second document.
        if (model.id.isEmpty()) {
            model.id = db.createDocument().id
        }
        model.cblChannel = db.mChannelIds
        model.type = model.docType()
    }

    /**
     * Stores the photo's uri as its "photoData" attachment (and its thumbnail, if any), linked to
     * the entry when one is given. A photo already holding its data is not attached again. The
     * caller saves the model's fields afterwards with ModelMgr.save.
     */
    fun insertBabyPhoto(babyPhoto: BabyPhoto?, context: Context, baseEntity: GeneralTracking? = null) {
        if (babyPhoto == null) return
        prepare(babyPhoto)
        // The entry link is added to the model before the attachment check, so it is added even
        // for a photo that already has data.
        baseEntity?.let { babyPhoto.addPhotosBaseEntityId(it.id) }
        if (db.getDocument(babyPhoto.id)?.currentRevision?.getAttachment("photoData") == null) {
            // A missing photoType is stored as a plain Photo; with no uri or thumbnailUri, the
            // matching attachment is skipped.
            babyPhoto.uri?.let { babyPhoto.assignBabyPhoto(it, context, babyPhoto.photoType?.toInt() ?: PhotoType.Photo.ordinal) }
            babyPhoto.thumbnailUri?.let { babyPhoto.assignBabyPhotoThumbnail(it, context) }
        }
    }

    /**
     * Stores the recording's uri as its "audioData" attachment, linked to the entry when one is
     * given. Returns false when there is nothing to store or it could not be read.
     */
    fun insertBabyRecording(babyRecording: BabyRecording, context: Context, baseEntity: GeneralTracking? = null): Boolean {
        prepare(babyRecording)
        baseEntity?.let { babyRecording.addRecordingBaseEntityObject(it.id) }
        val doc = db.getDocument(babyRecording.id) ?: return false
        // An existing audioData attachment counts as success without reading the uri again.
        if (doc.currentRevision?.getAttachment("audioData") != null) return true
        val uri = babyRecording.uri ?: return false
        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return false
            // A document with no saved revision yet gets its first one from doc.createRevision.
            // Only the attachment is added here; the model's fields, such as the link just added,
            // are not copied into this revision.
            val newRevision = doc.currentRevision?.createRevision() ?: doc.createRevision()
            // The content type is always audio/3gpp, whatever the source file holds.
            newRevision.setAttachment("audioData", "audio/3gpp", input)
            newRevision.save()
            true
        } catch (e: Exception) {
            Timber.e(e.message)
            false
        }
    }

    /** A photo of a doctor visit: its diagnosis part, or its notes part. */
    fun insertDoctorPhoto(babyPhoto: BabyPhoto, context: Context, visit: GeneralTracking, isDiagnosis: Boolean) {
        // Only one of the two visit fields is set and no base entity is passed, so the photo shows
        // in the visit's diagnosis or notes view, not among an entry's media.
        if (isDiagnosis) babyPhoto.photoDrVisitDiagnosis = visit.id else babyPhoto.photoDrVisit = visit.id
        insertBabyPhoto(babyPhoto, context)
    }

    fun insertDoctorRecording(babyRecording: BabyRecording, context: Context, visit: GeneralTracking, isDiagnosis: Boolean): Boolean {
        // Same split as insertDoctorPhoto; the Boolean comes from insertBabyRecording.
        if (isDiagnosis) babyRecording.recordingDrVisitDiagnosis = visit.id else babyRecording.recordingDrVisit = visit.id
        return insertBabyRecording(babyRecording, context)
    }
}
