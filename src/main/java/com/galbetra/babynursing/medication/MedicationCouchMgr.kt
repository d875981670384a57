/*
 * Stores and reads medication documents in the Couchbase Lite database held by CouchLiteMgr,
 * converting between Medication models and document properties through ModelMgr. getAll,
 * latestMedication and indexDB query through queryAll, which registers a map function on the
 * AllMedication view the first time it finds none. That view keys each medication document not
 * marked deleted by baby id and start time. getAll and latestMedication narrow the view to one
 * baby's key range and read it newest first, while indexDB runs the query once so the index is
 * built ahead of use. update and delete do nothing when the id lookup returns null.
 */
package com.galbetra.babynursing.medication

import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Medication
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Date
import timber.log.Timber

class MedicationCouchMgr {
    companion object {
        /**
         * queryAll must run first so the view has its map function before the query forces
         * indexing.
         */
        fun indexDB() {
            val medQuery = queryAll()
            //do a dummy run so the view gets indexed
            medQuery.run()
        }

        /**
         * Creates a document only to obtain its id, then assigns id, baby, timestamp, channels and
         * type on the passed model; nothing here writes those fields into the document itself.
         */
        fun insertMedication(medication: Medication) {
            val cblUtility = CouchLiteMgr.getInstance(StartApp.context)

            //create a new document
            val docID = cblUtility.createDocument().id

            medication.id = docID
            medication.medicationBaby = CurrentBaby.getInstance().id
            medication.createdTS = Date()
            medication.cblChannel = cblUtility.mChannelIds
            medication.type = DocType.DOC_TYPE_MEDICATION.name
        }

        /**
         * createdTS is reset to now on every update, and the document's whole property map is
         * replaced by the converted model.
         */
        fun update(medication: Medication) {
            Timber.d("Update medication doc: ${medication.id}")
            medication.createdTS = Date()
            val cblUtility = CouchLiteMgr.getInstance(StartApp.context)

            cblUtility.getDocument(medication.id)?.update { newRev ->
                newRev.properties = ModelMgr.modelToDoc(medication)
                true // handler must return true in order to proceed with saving the document
            }

        }

        /**
         * A missing document is a no-op, and a failed delete is logged and swallowed, so callers
         * get no signal either way.
         */
        fun delete(id: String) {
            val cblUtility = CouchLiteMgr.getInstance(StartApp.context)

            cblUtility.getDocument(id)?.let { doc ->
                try {
                    doc.delete()
                } catch (e: Exception) {
                    Timber.e("Delete Error: ${e.message}")
                }
            }
        }

        /**
         * The !! throws NullPointerException when no document has this id; the id is copied from
         * the document because the converted model is not relied on to carry it.
         */
        fun getDoc(id: String): Medication {
            val cblUtility = CouchLiteMgr.getInstance(StartApp.context)
            val doc = cblUtility.getDocument(id)
            val medication = ModelMgr.docToModel(doc!!, Medication::class.java)
            medication.id = doc.id
            return medication
        }

        fun queryAll(): Query {
            val cblUtility = CouchLiteMgr.getInstance(StartApp.context)
            val medView = cblUtility.getView("AllMedication")
            // The map is set only while the view has none, so later calls reuse the registered
            // function; changing the mapper logic needs a new version string in setMap for the
            // index to be rebuilt.
            if (medView.map == null) {
                // The String cast expects every indexed document to carry a string type field; a
                // document without one fails the cast.
                val mapper = Mapper { document, emitter ->
                    if (document["type"] as String == DocType.DOC_TYPE_MEDICATION.name
                        && !CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)
                    ) {
                        // The composite key of baby id then start time lets callers select one
                        // baby's rows and order them by time.
                        emitter.emit(
                            arrayOf(document["medicationBaby"], document["startTime"]),
                            document["documentID"]
                        )
                    }
                }
                // Update the document version and specify the mapper.
                medView.setMap(mapper, "1")
            }
            // Create a query over the medication view:
            return medView.createQuery()
        }

        /**
         * Because the query is descending, startKey is the high end: rows run from one year after
         * now down to the birthday, newest start first, for this baby only.
         */
        fun getAll(babyId: String, birthday: Date): ArrayList<Medication> {
            val meds = ArrayList<Medication>()
            val query = queryAll()
            val dob = birthday
            val CB = CouchLiteMgr.getInstance(StartApp.context)

            query.endKey = arrayOf(babyId, CB.convertToDateString(dob))
            query.startKey = arrayOf(
                babyId,
                CB.convertToDateString(DateUtility.addYearsToDate(Date(), 1))
            )
            query.descending = true
            val result = query.run()
            Timber.d("Medication records: ${result.count}")

            while (result.hasNext()) {
                val row = result.next()
                val doc = row.document
                meds.add(ModelMgr.docToModel(doc, Medication::class.java))
            }
            return meds
        }

        /**
         * Descending from endDate to startDate with limit 1 yields the medication with the latest
         * start time in that range, or null when none matches or the query throws.
         */
        fun latestMedication(babyId: String, startDate: Date, endDate: Date): Medication? {
            var med: Medication? = null
            try {
                val query = queryAll()
                val CB = CouchLiteMgr.getInstance(StartApp.context)

                query.startKey = arrayOf(babyId, CB.convertToDateString(endDate))
                query.endKey = arrayOf(babyId, CB.convertToDateString(startDate))
                query.limit = 1
                query.descending = true
                val rowEnum = query.run()
                while (rowEnum.hasNext()) {
                    val row = rowEnum.next()
                    val doc = row.document
                    med = ModelMgr.docToModel(doc, Medication::class.java)
                }
            } catch (ex: Exception) {
                Timber.e(ex.message)
                ex.printStackTrace()
            }
            return med
        }
    }
}
