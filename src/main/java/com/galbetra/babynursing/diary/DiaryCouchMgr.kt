/*
 * Reads and deletes baby-tracking documents in the Couchbase Lite database reached through
 * CouchLiteMgr. Two views are set up on first use: DiaryByMonth indexes diary records and
 * TypesByMonth indexes every tracking type. Both are keyed by an array of baby id and a date
 * string. The range methods turn their Date bounds into strings with convertToDateString and set
 * array start and end keys, so they return one baby's rows in date order. indexDB runs both views
 * once, so the first range query does not have to build an index.
 */
package com.galbetra.babynursing.diary

import com.couchbase.lite.Document
import com.couchbase.lite.Query
import com.couchbase.lite.QueryEnumerator
import com.couchbase.lite.QueryRow
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Activity
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.Diary
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Medication
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.model.Solids
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.types.DocType
import timber.log.Timber
import java.util.Date

class DiaryCouchMgr {

    /**
     * Members keep no state and reach the database through CouchLiteMgr.getInstance with the
     * application context, so they are called without an instance.
     */
    companion object {

        /**
         * Deletes the document with the given id
         */
        fun delete(id : String) {
            // An empty id is ignored without a lookup. A missing document is skipped, and a delete
            // failure is only logged, so callers get no signal either way.
            if (id.equals("")) return
            val doc = CouchLiteMgr.getInstance(StartApp.context).getDocument(id)
            if (doc != null) {
                try {
                    doc.delete()
                } catch (e: Exception) {
                    Timber.e("Delete Error: " + e.message)
                }
            }
        }

        /**
         * Returns the diary record documents of the baby within the date range
         */
        fun getDiaryByMonth(babyId: String, startDate: Date, endDate: Date): ArrayList<Document> {
            val records = ArrayList<Document>()
            val q = queryDiaryByMonth()

            q.setDescending(false)
            val startkey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
            val endKey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)
            // Keys compare element by element, so [babyId, start] to [babyId, end] keeps only this
            // baby's rows and orders them by date string. For example, 1 March to 31 March yields
            // that baby's March records in ascending order.
            q.startKey = arrayOf(babyId, startkey)
            q.setEndKey(arrayOf(babyId, endKey))
            q.isInclusiveStart
            // The full document of each row is loaded and collected; the emitted value is not
            // used.
            val rows: QueryEnumerator = q.run()
            while (rows.hasNext()) {
                val row = rows.next()
                records.add(row.document)
            }
            Timber.d("getDiaryByMonth between $startkey and $endKey returns ${rows.count} records")
            return records
        }

        /**
         * Retrieve diary document and return as model object
         */
        fun getDoc(id: String): Diary {
            val doc = CouchLiteMgr.getInstance(StartApp.context).getDocument(id)
            // The document must exist, because a null doc makes the !! throw. The id is copied
            // onto the model after conversion.
            val diary = ModelMgr.docToModel(doc!!, Diary::class.java)
            diary.id = doc.id
            return diary
        }

        /**
         * Returns the earliest diary record for the baby within the range as a Diary, or null when
         * there is none. Ascending order with a limit of 1 picks the first matching row.
         */
        fun getIsBornRecord(babyId: String, startDate: Date, endDate: Date): Diary? {
            val q = queryDiaryByMonth()

            val startkey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
            val endKey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)
            q.startKey = arrayOf(babyId, startkey)
            q.setEndKey(arrayOf(babyId, endKey))
            q.isInclusiveStart = true
            q.limit = 1
            val rows: QueryEnumerator = q.run()
            var diary : Diary? = null;
            while (rows.hasNext()) {
                val row = rows.next()
                val isBornRecord = row.document
                diary = ModelMgr.docToModel(isBornRecord, Diary::class.java)
            }
            return diary
        }

        /**
         * Returns the tracking documents of all types for the baby within the date range
         */
        fun getTypesByMonth(babyId: String, startDate: Date, endDate: Date): ArrayList<Document> {
            val records = ArrayList<Document>()
            val q = queryTypesByMonth()

            q.setDescending(false)
            Timber.d("startkey $startDate\nendKey$endDate")
            val startkey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
            val endKey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)
            // This is the same array-key range as getDiaryByMonth, but over TypesByMonth, so rows
            // of every indexed tracking type for this baby come back in date order.
            q.startKey = arrayOf(babyId, startkey)
            q.setEndKey(arrayOf(babyId, endKey))
            q.isInclusiveStart
            val rows: QueryEnumerator = q.run()
                Timber.d("diary records: ${rows.count}")
            var row: QueryRow
            while (rows.hasNext()) {
                row = rows.next()
                val doc = row.document
                records.add(doc as Document)
            }

            return records
        }

        /**
         * Runs both views so that their indexes get built.
         */
        fun indexDB() {
            // Running a query brings the view index up to date, so calling this early moves the
            // indexing cost away from the first range query.
            queryDiaryByMonth().run()
            queryTypesByMonth().run()
        }

        /**
         * @param babyId  baby to retrieve latest record for
         * @param startDate  start of the search range
         * @param endDate  end of the search range
         * @return the latest tracking record in the range, or null if there is none
         */
        fun latestDiary(babyId: String, startDate: Date, endDate: Date): GeneralTracking? {
            var baseModel: GeneralTracking? = null
            try {
                val q = queryTypesByMonth()
                val startkey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
                val endKey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)

                // In descending order the start key must be the later bound, so the end date goes
                // first. A limit of 1 then yields the most recent row in the range.
                q.startKey = arrayOf(babyId, endKey)
                q.setEndKey(arrayOf(babyId, startkey))
                q.limit = 1
                q.setDescending(true)
                q.isInclusiveStart
                val rows = q.run()

                while (rows.hasNext()) {
                    val row = rows.next()
                    val document = row.document
                    // A missing or non-string type throws; the catch below logs it and the method
                    // returns null.
                    val type = document.getProperty("type") as String
                    // Each known type name selects its model class. An unknown type skips the row,
                    // which leaves the result null because only one row is fetched.
                    val model: BaseModel = when (type) {
                        DocType.DOC_TYPE_NURSING.name -> ModelMgr.docToModel(document, Nursing::class.java)
                        DocType.DOC_TYPE_PUMPING.name -> ModelMgr.docToModel(document, Pumping::class.java)
                        DocType.DOC_TYPE_BOTTLE.name -> ModelMgr.docToModel(document, Bottle::class.java)
                        DocType.DOC_TYPE_BABY_SIZE.name -> ModelMgr.docToModel(document, BabySize::class.java)
                        DocType.DOC_TYPE_SLEEPING.name -> ModelMgr.docToModel(document, Sleeping::class.java)
                        DocType.DOC_TYPE_BATH_TIME.name -> ModelMgr.docToModel(document, BathTime::class.java)
                        DocType.DOC_TYPE_DIARY_RECORD.name -> ModelMgr.docToModel(document, Diary::class.java)
                        DocType.DOC_TYPE_ACTIVITY.name -> ModelMgr.docToModel(document, Activity::class.java)
                        DocType.DOC_TYPE_SOLIDS.name -> ModelMgr.docToModel(document, Solids::class.java)
                        DocType.DOC_TYPE_DR_VISIT.name -> ModelMgr.docToModel(document, DrVisit::class.java)
                        DocType.DOC_TYPE_VACCINE.name -> ModelMgr.docToModel(document, Vaccine::class.java)
                        DocType.DOC_TYPE_MEDICATION.name -> ModelMgr.docToModel(document, Medication::class.java)
                        DocType.DOC_TYPE_DIAPER.name -> ModelMgr.docToModel(document, Diaper::class.java)
                        else -> continue
                    }
                    // A model that is not a GeneralTracking throws ClassCastException, which the
                    // catch below also logs.
                    baseModel = model as GeneralTracking
                }

            } catch (e: Exception) {
                Timber.e(e.message)
                e.printStackTrace()
            }

            return baseModel

        }

        /*
    View of diary records keyed by baby and start time
     */
        fun queryDiaryByMonth(): Query {
            val vDiaryByMonth = CouchLiteMgr.getInstance(StartApp.context).getView("DiaryByMonth")
            // The map is set only when the view has none. Couchbase Lite rebuilds the index when
            // the version string "2" changes, so an edited map function needs a new version.
            if (vDiaryByMonth.map == null) {
                vDiaryByMonth.setMap({ document, emitter ->
                    val type = document["type"] as String
                    if (type == DocType.DOC_TYPE_DIARY_RECORD.name) {
                        val db = CouchLiteMgr.getInstance(StartApp.context)
                        // Documents that CouchLiteMgr marks as deleted stay out of the index. Keys
                        // are [diaryBaby, startTime], and the value is the stored documentID.
                        if (!db.isMarkedDeleted(document)) {
                            emitter.emit(arrayOf(document["diaryBaby"], document["startTime"]), document["documentID"])
                        }
                    }
                }, "2")
            }
            val q = vDiaryByMonth.createQuery()
            return q
        }

        /*
    View of all tracking records keyed by baby and date
     */
        private fun queryTypesByMonth(): Query {
            val vTypesByMonth = CouchLiteMgr.getInstance(StartApp.context).getView("TypesByMonth")
            // Unlike DiaryByMonth, this map, at version "1", indexes all document types, diary
            // records included. A changed map needs a new version string before the index is
            // rebuilt.
            if (vTypesByMonth.map == null) {
                vTypesByMonth.setMap({ document, emitter ->

                    val db = CouchLiteMgr.getInstance(StartApp.context)
                    if (!db.isMarkedDeleted(document)) {
                        val docType = document.get("type")
                        // Vaccines enter the index only once vaccinated is true, and they are
                        // dated by vaccinatedDate instead of startTime.
                        if (docType == DocType.DOC_TYPE_VACCINE.name) {
                            val vaccinated = document.get("vaccinated") as? Boolean
                            if (vaccinated == true) {
                                emitter.emit(arrayOf(document.get("trackingBabyModel"), document.get("vaccinatedDate")), document.get("documentID"))
                            }
                        } else if (docType == DocType.DOC_TYPE_BABY_SIZE.name) {
                            // Baby size documents are indexed only when sizeType equals 2, and
                            // they use sizeBabyModel instead of trackingBabyModel as the baby key.
                            if (document.get("sizeType") == 2) {
                                emitter.emit(arrayOf(document.get("sizeBabyModel"), document.get("startTime")), document.get("documentID"))
                            }
                        } else {
                            // All other types are keyed by trackingBabyModel and startTime, so
                            // each type must store these fields to be found by the range queries.
                            emitter.emit(arrayOf(document.get("trackingBabyModel"), document.get("startTime")), document.get("documentID"))
                        }
                    }
                }, "1")
            }
            val q = vTypesByMonth.createQuery()
            return q
        }
    }

}
