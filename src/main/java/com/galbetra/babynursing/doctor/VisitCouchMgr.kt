/*
 * Stores and reads doctor, doctor-visit and baby-size records in the Couchbase Lite database held
 * by the CouchLiteMgr singleton, converting between model objects and property maps through
 * ModelMgr. Two views, DoctorVisits keyed by [baby id, start time] and Doctors keyed by [baby id],
 * get their map functions the first time their query builders run. The list and lookup methods
 * then run key-range queries over those views. The save methods stamp the current baby's id,
 * creation time, channel ids and a DocType name before writing, which is what lets the views' type
 * filters and keys find the documents.
 */
package com.galbetra.babynursing.doctor

import com.couchbase.lite.Document
import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Doctor
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.utils.DateUtility
import timber.log.Timber
import java.util.Date

class VisitCouchMgr {
    companion object {

        /**
         * An empty id is ignored and a missing document is skipped. A failed delete is only
         * logged, so the caller gets no sign of the failure.
         */
        fun delete(id: String) {
            if (id != "") {
                Timber.d("delete $id")
                val doc =  CouchLiteMgr.getInstance(StartApp.context).getDocument(id)
                if (doc != null) {
                    try {
                        doc.delete()
                    } catch (dbe: Exception) {
                        Timber.e("Delete Error: " + dbe.message)
                    }
                }
            }
        }

        /**
         * An empty id returns a fresh BabySize. A non-empty id with no stored document throws at
         * the !! check instead of falling back to the default.
         */
        fun getBabySize(id: String): BabySize {
            var babySize = BabySize();
            if (id != "" ) {
                val doc = CouchLiteMgr.getInstance(StartApp.context).getDocument(id)
                babySize = ModelMgr.docToModel(doc!!, BabySize::class.java) as BabySize
                babySize.id = doc.id
            }
            return babySize
        }

        /**
         * There is no empty-id guard here, so a missing document throws at the !! check.
         */
        fun getDoctor(id: String): Doctor {
            val doc =  CouchLiteMgr.getInstance(StartApp.context).getDocument(id)
            val doctor = ModelMgr.docToModel(doc!!, Doctor::class.java) as Doctor
            doctor.id = doc.id
            return doctor
        }

        /**
         * Returns this baby's visits in ascending start-time order, from the current baby's
         * birthday to ten years after now. The lower bound is taken from CurrentBaby, not from
         * babyId.
         */
        fun getDoctorVisits(babyId: String): ArrayList<Document> {
            var results = ArrayList<Document>()

            val query = queryDoctorVisits()

            query.descending = false
            val op1 = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(CurrentBaby.getInstance().birthday)
            val op2 =
                CouchLiteMgr.getInstance(StartApp.context).convertToDateString(DateUtility.addYearsToDate (Date(),10))
            // Compound keys compare element by element, so this range only matches rows whose
            // first element is babyId and whose date string lies between op1 and op2. That holds
            // only if convertToDateString output sorts in date order.
            query.startKey = arrayOf(babyId, op1)
            query.endKey = arrayOf(babyId, op2)

            val result = query.run()
            while (result.hasNext()) {
                val row = result.next()
                val doc = row.document as Document
                results.add(doc)
            }
            return results
        }

        fun getDoctors(babyId: String): ArrayList<Document> {
            var results = ArrayList<Document>()

            val query = queryDoctors()

            query.descending = false
            // The start and end keys are the same one-element array, so only rows emitted for
            // exactly this baby id match.
            query.startKey = arrayOf(babyId)
            query.endKey = arrayOf(babyId)

            val result = query.run()
            while (result.hasNext()) {
                val row = result.next()
                val doc = row.document as Document
                results.add(doc)
            }
            return results
        }

        /**
         * Returns the most recent visit dated between the birthday and now, or null when there is
         * none.
         */
        fun getLatestDoctorVisit(babyId: String): GeneralTracking? {
            val query = queryDoctorVisits()

            query.descending = true
            val op1 = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(CurrentBaby.getInstance().birthday)
            val op2 = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(Date())
            // In a descending query the start key must be the later bound, so now comes first and
            // the birthday second. With limit 1, the single row returned is the newest visit in
            // that range.
            query.startKey = arrayOf(babyId, op2)
            query.endKey = arrayOf(babyId, op1)

            query.limit = 1

            val result = query.run()
            var drVisit: GeneralTracking? = null
            while (result.hasNext()) {
                val row = result.next()
                val doc = row.document as Document
                drVisit = ModelMgr.docToModel(doc, DrVisit::class.java) as GeneralTracking
            }
            return drVisit
        }

        /**
         * Returns the earliest visit from now up to ten years ahead, or null when there is none.
         */
        fun getUpcomingDoctorVisit(babyId: String): GeneralTracking? {
            val query = queryDoctorVisits()

            query.descending = false
            val op1 = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(Date())
            val op2 =
                CouchLiteMgr.getInstance(StartApp.context).convertToDateString(DateUtility.addYearsToDate(Date(), 10))
            query.startKey = arrayOf(babyId, op1)
            query.endKey = arrayOf(babyId, op2)

            // With an ascending order and limit 1, the loop below sees at most one row, the
            // nearest upcoming visit.
            query.limit = 1

            val result = query.run()
            Timber.d("upcomingDoctor Count: " + result.count)
            var drVisit: GeneralTracking? = null
            while (result.hasNext()) {
                val row = result.next()
                val doc = row.document as Document
                drVisit = ModelMgr.docToModel(doc, DrVisit::class.java) as GeneralTracking
            }
            return drVisit
        }

        fun getVisit(id: String): DrVisit {
            val doc =  CouchLiteMgr.getInstance(StartApp.context).getDocument(id)
            val drVisit = ModelMgr.docToModel(doc!!, DrVisit::class.java) as DrVisit
            drVisit.id = doc.id
            return drVisit
        }

        /**
         * Running each query once makes sure both views have their map functions registered and
         * their indexes updated before later reads.
         */
        fun indexDB() {
            var query = queryDoctorVisits()
            query.run()

            query = queryDoctors()
            query.run()
        }

        /**
         * Returns the generated id of the new document. The doctorBaby and type values set here
         * are the key and filter the Doctors view uses.
         */
        fun insertDoctor(doctor: Doctor): String {
            Timber.d("Save Doctor")
            doctor.doctorBaby = CurrentBaby.getInstance().id
            doctor.createdTS = Date()
            val db = CouchLiteMgr.getInstance(StartApp.context)
            doctor.cblChannel = db.mChannelIds
            doctor.type = DocType.DOC_TYPE_DOCTOR.name

            val map = ModelMgr.modelToDoc(doctor)

            //Save a new Doctor Document
            val doc = db.createDocument()
            doc.putProperties(map)

            return doc.getId()
        }

        /**
         * The map function is set only when the view has none yet. Changing the version string
         * makes Couchbase Lite rebuild the index for a changed map.
         */
        fun queryDoctorVisits(): Query {
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("DoctorVisits")
            if (view.getMap() == null) {
                // Keyed by [baby id, start time]
                val mapper = Mapper { doc, emitter ->
                    val type = doc.get("type") as String
                    if (type == DocType.DOC_TYPE_DR_VISIT.name) {
                        if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(doc)) {
                            // Only undeleted visits are indexed. saveVisit sets trackingBabyModel
                            // to the current baby id, which is how a saved visit reaches this
                            // baby's key range.
                            emitter.emit(arrayOf(doc.get("trackingBabyModel"), doc.get("startTime")), doc.get("documentID"))
                        }
                    }
                }
                val version = "2"
                view.setMap(mapper, version)
            }
            val query = view.createQuery()

            return query
        }

        /**
         * Same lazy setup as queryDoctorVisits, on the Doctors view with its own version string.
         */
        private fun queryDoctors(): Query {
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("Doctors")
            if (view.getMap() == null) {
                // Keyed by [baby id]
                val mapper = Mapper { doc, emitter ->
                    val type = doc.get("type") as String
                    if (type == DocType.DOC_TYPE_DOCTOR.name) {
                        if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(doc)) {
                            // The key is a one-element array so that getDoctors can match it with
                            // the array keys it builds.
                            emitter.emit(arrayOf(doc.get("doctorBaby")), doc.get("documentID"))
                        }
                    }
                }
                val version = "3"
                view.setMap(mapper, version)
            }
            val query = view.createQuery()

            return query
        }

        /**
         * Sets both sizeBaby and trackingBabyModel to the current baby before writing through
         * ModelMgr.save.
         */
        fun saveBabySize(size: BabySize): String {
            size.sizeBaby = CurrentBaby.getInstance().id
            size.trackingBabyModel = CurrentBaby.getInstance().id
            size.createdTS = Date()
            val db = CouchLiteMgr.getInstance(StartApp.context)
            size.cblChannel = db.mChannelIds
            size.type = DocType.DOC_TYPE_BABY_SIZE.name

            val doc = ModelMgr.save(size)

            // An empty string tells the caller that ModelMgr.save returned no document.
            return doc?.id ?: ""
        }

        fun saveVisit(drVisit: DrVisit): String {
            Timber.d("Save Visit")
            drVisit.drVisitBaby = CurrentBaby.getInstance().id
            drVisit.trackingBabyModel = CurrentBaby.getInstance().id
            drVisit.createdTS = Date()
            val db = CouchLiteMgr.getInstance(StartApp.context)
            drVisit.cblChannel = db.mChannelIds
            drVisit.type = DocType.DOC_TYPE_DR_VISIT.name

            val map = ModelMgr.modelToDoc(drVisit)

            //Save a new DrVisit Document
            val doc = db.createDocument()
            doc.putProperties(map)

            return doc.getId()
        }

        /**
         * Overwrites the stored document with the model's current state and refreshes createdTS to
         * now. Returns an empty string when no document exists for babySize.id.
         */
        fun updateBabySize(babySize: BabySize): String {
            Timber.d("Update BabySize docId=" + babySize.id);
            babySize.createdTS = Date()

            val doc =  CouchLiteMgr.getInstance(StartApp.context).getDocument(babySize.id)
            if (doc != null) {
                // Returning true commits the new revision. The block may run again on a conflict,
                // so it only rebuilds the properties from the model and keeps no other state.
                doc.update { newRev ->
                    newRev.properties = ModelMgr.modelToDoc(babySize)
                    true
                }

            }
            return doc?.id ?: ""
        }

        /**
         * Same replace-all update as updateBabySize, but it returns nothing, and a missing
         * document is skipped without notice.
         */
        fun updateDoctor(doctor: Doctor) {
            Timber.d("Update Doctor docId=" + doctor.id);
            doctor.createdTS = Date()

            val doc =  CouchLiteMgr.getInstance(StartApp.context).getDocument(doctor.id)
            if (doc != null) {
                doc.update { newRev ->
                    newRev.properties = ModelMgr.modelToDoc(doctor)
                    true
                }
            }
        }

        /**
         * The document is looked up by drVisit.id. The id parameter is only used in the log
         * message.
         */
        fun updateVisit(id: String, drVisit: DrVisit) {
            Timber.d("Update DrVisit docId=" + id);
            drVisit.createdTS = Date()

            val doc =  CouchLiteMgr.getInstance(StartApp.context).getDocument(drVisit.id)
            if (doc != null) {
                doc.update { newRev ->
                    newRev.properties = ModelMgr.modelToDoc(drVisit)
                    true
                }
            }
        }
    }
}
