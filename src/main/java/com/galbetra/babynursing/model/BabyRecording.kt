/*
 * Holds an audio recording for a baby, optionally tied to a doctor visit, a diagnosis and a base
 * entity id. audioData prefers a Uri kept in memory and otherwise reads the stored document's
 * audioData attachment.
 */
package com.galbetra.babynursing.model

import android.net.Uri
import com.fasterxml.jackson.annotation.JsonIgnore
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.MediaCouchMgr
import java.util.Date
import timber.log.Timber

class BabyRecording : BaseModel {

    lateinit var babyRecordingModel: String
    lateinit var recordingBaby: String
    var recordingDrVisit: String? = null
    var recordingDrVisitDiagnosis: String? = null
    var createdTS: Date = Date()
    var recordingType: Number = 1
    var RecordingsBaseEntity: String? = null

    @JsonIgnore
    var uri: Uri? = null

    constructor() : super() {
        this.recordingType = 1
    }

    /**
     * Both baby fields take CurrentBaby.instance.id, so a current baby must exist before this
     * runs. The Uri is kept only in memory, since it is excluded from JSON.
     */
    constructor(baseEntityId: String?, uri: Uri) : super() {
        this.recordingType = 1
        this.recordingBaby = CurrentBaby.instance.id
        this.babyRecordingModel = CurrentBaby.instance.id
        this.RecordingsBaseEntity = baseEntityId
        this.uri = uri
    }

    override fun docType(): String {
        return MediaCouchMgr.DOC_TYPE_BABY_RECORDING
    }

    fun addRecordingBaseEntityObject(baseEntity: String) {
        this.RecordingsBaseEntity = baseEntity
    }

    /**
     * When no local Uri is set, the stored document is fetched by id and its attachment URL is
     * converted to a Uri.
     */
    fun audioData(): Uri? {
        if (uri != null)
            return uri!!

        // Returns null when the document, its current revision or the attachment is missing, or
        // when URL conversion throws. A NullPointerException during lookup is logged and also
        // yields null.
        return try {
            val cblBReport = CouchLiteMgr.getInstance(StartApp.context).getDocument(this.id)

            cblBReport?.currentRevision?.getAttachment("audioData")?.let {
                var contentUrl: Uri? = null
                try {
                    contentUrl = Uri.parse(it.contentURL.toURI().toString())
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }

                contentUrl
            }
        } catch (e: NullPointerException) {
            Timber.e("unable to retrieve audio data")
            null
        }
    }
}
