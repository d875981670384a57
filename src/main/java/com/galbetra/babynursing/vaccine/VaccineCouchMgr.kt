/*
 * Builds Couchbase Lite map views over vaccine documents and queries them to return Vaccine models
 * for one baby. Each private query method registers its view's map function the first time the
 * view is used, and the public methods then set key ranges, order and limits before converting
 * result rows with ModelMgr. Each view's keys begin with the document's vaccineBaby value, so
 * every public lookup narrows to one baby by fixing that first key element. A second key element,
 * a vaccination date or a computed due date, lets the range and date-ordered queries run.
 */
package com.galbetra.babynursing.vaccine

import com.couchbase.lite.Document
import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.types.DateIntervalType
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.utils.DateUtility
import timber.log.Timber
import java.util.Calendar
import java.util.Date

class VaccineCouchMgr {

    companion object {
        private fun queryAll(): Query {
            // Each map function is set only while the view has none, so it is registered once per
            // view object, and its version string must change whenever the map body changes or
            // Couchbase Lite keeps serving the old index.
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("VaccineAll")
            if (view.map == null) {
                val mapper = Mapper { document, emitter ->

                    if (document["type"] as String == DocType.DOC_TYPE_VACCINE.name
                            && !CouchLiteMgr.getInstance(context = StartApp.context).isMarkedDeleted(document)) {


                        // Keys are single-element arrays, so a query with the same one-element
                        // start and end key matches exactly one baby's vaccines, whatever their
                        // status.
                        emitter.emit(arrayOf(document["vaccineBaby"]),
                                document["documentID"])
                    }
                }


                view.setMap(mapper, "2")
            }
            return view.createQuery()
        }

        private fun queryIgnored(): Query {

            val view = CouchLiteMgr.getInstance(StartApp.context).getView("VaccineIgnored")
            if (view.map == null) {
                val mapper = Mapper { document, emitter ->
                    if (document["type"] as String == DocType.DOC_TYPE_VACCINE.name && !CouchLiteMgr.getInstance(context = StartApp.context).isMarkedDeleted(document)) {


                        // The safe casts mean a document lacking the ignored or vaccinated field,
                        // or holding a non-Boolean there, matches neither true nor false and is
                        // left out of this view and the other filtered views.
                        if (document["ignored"] as? Boolean == true && document["vaccinated"] as? Boolean == false) {
                            emitter.emit(arrayOf(document["vaccineBaby"]),
                                    document["documentID"])
                        }
                    }
                }
                view.setMap(mapper, "3")
            }
            return view.createQuery()
        }

        private fun queryUpcoming(): Query {
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("VaccineUpcoming")
            if (view.map == null) {
                val mapper = Mapper { document, emitter ->
                    if (document["type"] as String == DocType.DOC_TYPE_VACCINE.name && !CouchLiteMgr.getInstance(context = StartApp.context).isMarkedDeleted(document)) {


                        if (document["ignored"] as? Boolean == false && document["vaccinated"] as? Boolean == false) {
                            emitter.emit(arrayOf(document["vaccineBaby"]),
                                    document["documentID"])
                        }
                    }
                }
                view.setMap(mapper, "3")

            }
            return view.createQuery()
        }

        private fun queryUpcomingWithDates(): Query {
            val view = CouchLiteMgr.getInstance(context = StartApp.context).getView("VaccineUpcomingWithDates")
            if (view.map == null) {
                val mapper = Mapper { document, emitter ->
                    if (document["type"] as String == DocType.DOC_TYPE_VACCINE.name && !CouchLiteMgr.getInstance(context = StartApp.context).isMarkedDeleted(document)) {


                        // The emitted date comes from the birthday of the document's own
                        // vaccineBaby, so switching babies does not change it.
                        if (document["ignored"] as? Boolean == false && document["vaccinated"] as? Boolean == false) {
                           val ageType = document["ageType"] as? Int
                            val ageValue = document["ageValue"] as? Int
                            // The baby is read from the database inside the map function, so the
                            // due date depends on that baby document as it was when this vaccine
                            // document was indexed.
                            val baby = ModelMgr.modelForId(document["vaccineBaby"] as? String, Baby::class.java)

                            // Couchbase Lite only re-runs the map for changed documents, so this
                            // key keeps the value computed at indexing time, and a null age or
                            // ageType makes it the indexing moment.
                            emitter.emit(arrayOf(document["vaccineBaby"], getAgeDate(ageValue, ageType, baby?.birthday ?: CurrentBaby.getInstance().getBirthday())),
                                    document["documentID"])
                        }
                    }
                }
                view.setMap(mapper, "3")

            }
            return view.createQuery()
        }

        private fun queryVaccinated(): Query {

            val view = CouchLiteMgr.getInstance(StartApp.context).getView("VaccineVaccinated")
            if (view.map == null) {
                val mapper = Mapper { document, emitter ->
                    if (document["type"] as String == DocType.DOC_TYPE_VACCINE.name && !CouchLiteMgr.getInstance(context = StartApp.context).isMarkedDeleted(document)) {


                        if (document["ignored"] as? Boolean == false && document["vaccinated"] as? Boolean == true) {
                            // Keying on the vaccination date after the baby lets callers select a
                            // date range for one baby and get it in date order.
                            emitter.emit(arrayOf(document["vaccineBaby"], document["vaccinatedDate"]),
                                    document["documentID"])
                        }
                    }
                }
                view.setMap(mapper, "2")

            }
            return view.createQuery()
        }

        /**
         * Returns the birthday (by default the current baby's) shifted by age units of ageType.
         * For example, ageType Months with age 2 gives the birthday plus two months. An
         * unrecognised ageType returns the birthday unchanged. A null age or ageType returns the
         * current time.
         */
        fun getAgeDate(age: Int?, ageType: Int?, birthday: Date = CurrentBaby.getInstance().getBirthday()): Date {
            if (age!= null && ageType != null) {
                val recommendDate = Calendar.getInstance()
                recommendDate.setTime(birthday)
                // The stored ageType is matched against enum ordinals, so reordering
                // DateIntervalType would change how saved values are read. Calendar.add rolls into
                // later months and years, and adding months to a day past the end of a shorter
                // month clamps to that month's last day. Weeks add seven days per unit.
                when (ageType) {
                    DateIntervalType.Days.ordinal -> recommendDate.add(Calendar.DAY_OF_MONTH, age)
                    DateIntervalType.Weeks.ordinal -> recommendDate.add(Calendar.WEEK_OF_YEAR, age)
                    DateIntervalType.Months.ordinal -> recommendDate.add(Calendar.MONTH, age)
                }
                return recommendDate.time
            }
            else {
                return Date()
            }
        }

        fun getDoc(id: String): Vaccine {
            // The model gets the document's ID assigned after conversion, so callers can later
            // load or update the same document by it.
            val document = CouchLiteMgr.getInstance(StartApp.context).getDocument(id) as Document
            val vaccine = ModelMgr.docToModel(document, Vaccine::class.java)
            vaccine.id = document.getId()
            return vaccine
        }

        /**
         * Rows come from the ignored view, where a vaccine counts when flagged ignored and not yet
         * vaccinated. The result is an empty list when the baby has none.
         */
        fun getIgnored(babyId: String): ArrayList<Vaccine> {
            val list = ArrayList<Vaccine>()
            val query = queryIgnored()
            query.descending = false
            query.startKey = arrayOf(babyId)
            query.endKey = arrayOf(babyId)

            val rows = query.run()
            while (rows.hasNext()) {
                val document = rows.next().document as Document
                val vaccine = ModelMgr.docToModel(document, Vaccine::class.java)
                Timber.d("vaccine props: %s", document.properties)
                list.add(vaccine)
            }

            return list
        }

        fun getLatestUpcoming(babyId: String): Vaccine? {
            val query = queryUpcomingWithDates()
            // The range runs from the current baby's birthday to ten years after now. With
            // ascending order and a limit of one, the single row is the vaccine with the earliest
            // due date in that range, or null when none.
            query.startKey = arrayOf(babyId, CurrentBaby.getInstance().getBirthday())
            query.endKey = arrayOf(babyId, DateUtility.addYearsToDate(Date(),10))
            query.descending = false
            query.limit = 1
            var vaccine: Vaccine? = null
            val rows = query.run()


            while (rows.hasNext()) {
                val document = rows.next().document as Document
                vaccine = ModelMgr.docToModel(document, Vaccine::class.java)
            }
            return vaccine
        }

        fun getLatestVaccinated(babyId: String): Vaccine? {
            var query = queryVaccinated()
            // Descending order walks keys from high to low, so the start key is the later bound
            // (now) and the end key the earlier one (birthday). With limit one this gives the most
            // recent vaccination up to now.
            query.endKey= arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(CurrentBaby.getInstance().getBirthday()))
            // Both bounds go through convertToDateString, so they are compared with the emitted
            // vaccinatedDate as formatted date values, not as Date objects.
            query.startKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(Date()))
            query.descending = true
            query.limit = 1
            var vaccine: Vaccine? = null
            val rows = query.run()
            while (rows.hasNext()) {
                val document = rows.next().document as Document
                vaccine = ModelMgr.docToModel(document, Vaccine::class.java)
            }
            return vaccine
        }

        /**
         * The exact one-element key returns every vaccine for the baby that is neither ignored nor
         * vaccinated. They come in index order, not by due date.
         */
        fun getUpcoming(babyId: String): ArrayList<Vaccine> {
            val list = ArrayList<Vaccine>()
            val query = queryUpcoming()
            query.descending = false

            query.startKey = arrayOf(babyId)
            query.endKey = arrayOf(babyId)

            val rows = query.run()

            while (rows.hasNext()) {
                val document = rows.next().document as Document
                val vaccine = ModelMgr.docToModel(document, Vaccine::class.java)
                Timber.d("Vaccine Props %s" ,document.properties)
                list.add(vaccine)


            }
            return list


        }

        fun getVaccinated(babyId: String): ArrayList<Vaccine>  {
                val list = ArrayList<Vaccine>()
                val query = queryVaccinated()
                query.descending = false
                // Only vaccinations dated from the current baby's birthday through now are
                // returned, oldest first. A vaccinatedDate later than today falls outside the
                // range.
                val startDate = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(CurrentBaby.getInstance().getBirthday())
                val endDate = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(Date())


                query.startKey = arrayOf(babyId, startDate)
                query.endKey = arrayOf(babyId, endDate)

                val rows = query.run()

                while (rows.hasNext()) {
                    val document = rows.next().document as Document
                    list.add(ModelMgr.docToModel(document, Vaccine::class.java))


                }
            return list

        }

        fun indexDB() {

            // Running each query makes Couchbase Lite build or refresh that view's index now, so
            // later lookups do not pay the indexing cost.
            queryIgnored().run()
            queryUpcoming().run()
            queryVaccinated().run()
            queryAll().run()
        }

        fun isVaccineEmpty(babyId: String): Boolean {

            // The all-vaccines view ignores the ignored and vaccinated flags, so this returns true
            // only when the baby has no vaccine documents that are not marked deleted.
            val query = queryAll()
            query.startKey = arrayOf(babyId)
            query.endKey = arrayOf(babyId)

            val rows = query.run()
            return !rows.hasNext()

        }
    }
}
