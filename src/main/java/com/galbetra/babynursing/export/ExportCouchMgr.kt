/*
 * Reads diary entries, doctor visits, size measurements and vaccines for one baby within a date
 * range, for export. Each lookup takes a view query and converts both dates with CouchLiteMgr's
 * convertToDateString. It bounds the query by the compound keys [babyId, start] and [babyId, end]
 * in ascending order, runs it, and converts each row's document into its model. The vaccine lookup
 * uses a view defined here, registered on first use, whose keys have the same baby-then-time
 * shape.
 */
package com.galbetra.babynursing.export

import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.diary.DiaryCouchMgr
import com.galbetra.babynursing.doctor.VisitCouchMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.measurement.MeasureCouchMgr
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.Diary
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.types.DocType
import timber.log.Timber
import java.util.Date

class ExportCouchMgr {
    companion object {

        /**
         * Diary rows come from DiaryCouchMgr's month query, and the number of rows found is logged
         * before they are mapped.
         */
        fun getDiaryByDates(babyId: String, startDate: Date, endDate: Date): ArrayList<Diary> {
            val response = ArrayList<Diary>()
            var q = DiaryCouchMgr.queryDiaryByMonth()

            val startDateString = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
            val endDateString = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)

            // Both key arrays start with babyId, so only that baby's rows fall in range, ordered
            // by the date in the second position; the bounds match stored dates only where they
            // sort the same way as convertToDateString's output.
            q.startKey = arrayOf(babyId, startDateString)
            q.endKey = arrayOf(babyId, endDateString)
            q.descending = false
            val rs = q.run()
            Timber.d("Diary records found=" + rs.count)

            while (rs.hasNext()) {
                val row = rs.next()
                val doc = row.document
                // row.document loads the full document, so the emitted value is not needed to
                // build the model.
                response.add(ModelMgr.docToModel(doc, Diary::class.java) as Diary)
            }

            return response
        }

        fun getDoctorVisitsByDate(babyId: String, startDate: Date, endDate: Date): ArrayList<DrVisit> {
            val response = ArrayList<DrVisit>()

            val query = VisitCouchMgr.queryDoctorVisits()
            // With descending false, startKey is the lower bound; if descending were true, the
            // start and end keys would have to swap.
            query.descending = false

            val startDateString = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
            val endDateString = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)

            query.startKey = arrayOf(babyId, startDateString)
            query.endKey = arrayOf(babyId, endDateString)

            val rs = query.run()
            while (rs.hasNext()) {
                val row = rs.next()
                val doc = row.document
                response.add(ModelMgr.docToModel(doc, DrVisit::class.java) as DrVisit)
            }
            return response
        }

        fun getSizeByTypeAndDates(babyId: String, measureType: Int, startDate: Date, endDate: Date): ArrayList<BabySize> {
            val response = ArrayList<BabySize>()
            // 1 = weight, 2 = height, 3 = head size
            val q = when (measureType) {
                // Any value other than 1, 2 or 3, for example 0 or 4, falls through to the weight
                // query instead of failing.
                1 -> MeasureCouchMgr.queryWeight()
                2 -> MeasureCouchMgr.queryHeight()
                3 -> MeasureCouchMgr.queryHeadSize()
                else -> MeasureCouchMgr.queryWeight()
            }

            q.descending = false
            val startDateString = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
            val endDateString = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)

            q.startKey = arrayOf(babyId, startDateString)
            q.endKey = arrayOf(babyId, endDateString)

            val rs = q.run()
            while (rs.hasNext()) {
                val row = rs.next()
                val doc = row.document
                // All three measurement queries are mapped to the same BabySize model.
                response.add(ModelMgr.docToModel(doc, BabySize::class.java) as BabySize)
            }
            return response
        }

        fun getVaccineByDates(babyId: String, startDate: Date, endDate: Date): ArrayList<Vaccine> {
            val response = ArrayList<Vaccine>()
            // Uses the vaccine view defined below, whose key carries startTime, so the date range
            // can apply.
            val q = queryAllVaccine()

            q.descending = false

            val startDateString = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
            val endDateString = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)

            q.startKey = arrayOf(babyId, startDateString)
            q.endKey = arrayOf(babyId, endDateString)

            val rs = q.run()
            while (rs.hasNext()) {
                val row = rs.next()
                val doc = row.document
                response.add(ModelMgr.docToModel(doc, Vaccine::class.java) as Vaccine)
            }

            return response
        }

        private fun queryAllVaccine(): Query {
            // Its own view name: VaccineCouchMgr's "VaccineAll" is keyed by [vaccineBaby] only.
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("VaccineAllByDate")

            // The map is attached only while the view has none, so it is set once per view
            // instance; the version string "1" has to change whenever the map logic changes so the
            // stored index is rebuilt.
            if (view.map == null) {
                view.setMap({ doc, emitter ->
                    val docType = doc["type"] as String
                    val documentType = DocType.DOC_TYPE_VACCINE.name
                    // Only vaccine documents are indexed, and those flagged by isMarkedDeleted are
                    // left out, so exports skip them.
                    if (docType == documentType) {

                        val couchMgr = CouchLiteMgr.getInstance(StartApp.context)
                        if (!couchMgr.isMarkedDeleted(doc)) {
                            // The key is [vaccineBaby, startTime], the shape that the [babyId,
                            // date] bounds in getVaccineByDates compare against; the emitted value
                            // is the document id.
                            val keys = arrayOfNulls<Any>(2)
                            keys[0] = doc["vaccineBaby"]
                            keys[1] = doc["startTime"]
                            emitter.emit(keys, doc["documentID"])
                        }
                    }
                }, "1")
            }

            // createQuery returns a fresh query each time, so the keys and order a caller sets do
            // not carry over to other calls.
            return view.createQuery()
        }
    }
}
