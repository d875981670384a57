/*
 * Stores and reads baby size measurements in a Couchbase Lite database, and builds the views used
 * to query them by baby and time. save fills in the ownership, timestamp, channel and type fields
 * of a new BabySize before ModelMgr writes it, while update rewrites an existing document's
 * properties in place. Head size, height and weight each have their own map view, and every view
 * emits an array key of baby reference and start time. The lookup methods choose a view from a
 * numeric measure type and narrow it with key ranges between the birthday and today. indexDB runs
 * all three queries so their indexes are built before first use.
 */
package com.galbetra.babynursing.measurement

import com.couchbase.lite.Document
import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.birth.BirthCouchMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.types.DocType
import timber.log.Timber
import java.util.Date

class MeasureCouchMgr {

    companion object {
        /**
         * Sets createdTS to now, then replaces the stored properties with the model's mapping in a
         * new revision. Returning true from the updater commits that revision. If getDocument
         * gives null for size.id, nothing is written.
         */
        fun update(size: BabySize) {

            Timber.d("Update size doc: " + size.id)
            size.createdTS = Date()

            val document = CouchLiteMgr.getInstance(StartApp.context)
                .getDocument(size.id)
            document?.update { newRevision ->
                newRevision.setProperties(ModelMgr.modelToDoc(size))
                true
            }

        }


        /**
         * The type field must be set here because the view map functions only emit documents whose
         * type equals the baby size document type.
         */
        fun save(size: BabySize) {

            size.sizeBaby = CurrentBaby.getInstance().id
            size.trackingBabyModel = CurrentBaby.getInstance().id
            size.createdTS = Date()
            size.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
            size.type = DocType.DOC_TYPE_BABY_SIZE.name

            val document = ModelMgr.save(size)

            // Copies the generated id back onto the model. If ModelMgr.save returns null, the id
            // becomes an empty string.
            size.id = document?.id ?: ""

        }

        /**
         * The !! throws a NullPointerException when no document exists for id. The model's id is
         * then taken from the document itself.
         */
        fun getDoc(id: String): BabySize {
            val document = CouchLiteMgr.getInstance(StartApp.context)
                .getDocument(id)
            val babySize = ModelMgr.docToModel(document!!, BabySize::class.java)
            babySize.id = document.id
            return babySize
        }

        fun getBirthRecord(babyId: String): Document? {


            val query = BirthCouchMgr.queryBirthRecord()

            // Start and end keys restrict the query to this baby
            query.startKey = arrayOf(babyId, 1)
            // Because the start and end keys are equal, only rows keyed exactly [babyId, 1] match.
            // The first such row's document is returned.
            query.endKey = arrayOf(babyId, 1)

            val enumerator = query.run()

            return if (enumerator.hasNext()) {
                Timber.d("Birth Size Record Found!")
                val row = enumerator.next()
                row.document
            } else {
                Timber.d("Birth Size Record not Found")
                null
            }
        }

        fun getLatestMeasureBySizeType(babyId : String, measureType :Int): BabySize? {

            // Measure type 1 selects weight, 2 height and 3 head size. Any other value falls back
            // to weight.
            val query = when (measureType) {
                1 -> queryWeight()
                2 -> queryHeight()
                3 -> queryHeadSize()
                else -> queryWeight()
            }

            // In a descending query the start key must be the higher bound. So the range runs from
            // today's date string back to the birthday string, and limit 1 keeps only the newest
            // row.
            query.descending = true
            val currentDate = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(CurrentBaby.getInstance().birthday)
            query.startKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(Date()))
            query.endKey = arrayOf(babyId, currentDate)
            query.limit = 1

            val enumerator = query.run()

            var babySize : BabySize? = null

            // Because of limit 1 this loop runs at most once, and the result stays null when
            // nothing matches.
            while (enumerator.hasNext()) {
                val row = enumerator.next()
                babySize = ModelMgr.docToModel(row.document as Document, BabySize::class.java)
            }

            return babySize
        }

        fun getMeasureBySizeType(babyId : String, measureType :Int): ArrayList<Document> {

            val documents = ArrayList<Document>()

            val query = when (measureType) {
                1 -> queryWeight()
                2 -> queryHeight()
                3 -> queryHeadSize()
                else -> queryWeight()
            }

            // In ascending order the range runs from the birthday string up to today's. Keys
            // compare element by element, so only rows for this babyId whose emitted start time
            // falls between those strings are returned, oldest first.
            query.descending = false
            val currentDate = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(CurrentBaby.getInstance().birthday)
            query.startKey = arrayOf(babyId, currentDate)
            query.endKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(Date()))

            val enumerator = query.run()

            while (enumerator.hasNext()) {
                val row = enumerator.next()
                documents.add(row.document as Document)
                Timber.d("Measure Props: " + row.document.properties)
            }

            return documents
        }

        /**
         * Running a query makes Couchbase Lite bring that view's index up to date, so later
         * lookups don't pay for the build.
         */
        fun indexDB() {
            queryHeadSize().run()
            queryWeight().run()
            queryHeight().run()
        }

        fun queryHeadSize(): Query {

            val view =
                CouchLiteMgr.getInstance(StartApp.context).getView("BabySizeHeadSize")
            // The map is only set while the view has none, so setMap runs at most once per view in
            // each process.
            if (view.map == null) {
                // set version, otherwise the map  will not update
                view.setMap({ document, emitter ->

                    //make sure doc type is a baby size record
                    if (document["type"] as String == DocType.DOC_TYPE_BABY_SIZE.name && document["sizeType"] == 2 //baby size type
                        && !CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(
                            document
                        )
                        && document["headSizeType"] != null
                    ) {

                        // A row is emitted only for a size document with sizeType 2 that is not
                        // marked deleted and has a headSizeType. Its key [sizeBabyModel,
                        // startTime] is what the lookup key ranges match, and its value is the
                        // documentID property.
                        emitter.emit(
                            arrayOf(document["sizeBabyModel"], document["startTime"]),
                            document["documentID"]
                        )
                    }
                }, "7") //need to update version when the view code changes
            }

            return view.createQuery()

        }

        /**
         * Built the same way as the head size view, except that a heightType must be present.
         */
        fun queryHeight(): Query {
            val view =
                CouchLiteMgr.getInstance(StartApp.context).getView("BabySizeHeight")
            if (view.map == null) {
                // set version, otherwise the map  will not update
                view.setMap({ document, emitter ->

                    //make sure doc type is a baby size record
                    if (document["type"] as String == DocType.DOC_TYPE_BABY_SIZE.name && document["sizeType"] == 2 //baby size type
                        && !CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(
                            document
                        )
                        && document["heightType"] != null
                    ) {

                        emitter.emit(
                            arrayOf(document["sizeBabyModel"], document["startTime"]),
                            document["documentID"]
                        )
                    }
                }, "7") //need to update version when the view code changes
            }
            return view.createQuery()
        }


        /**
         * Built the same way as the head size view, except that a weightType must be present. This
         * view uses its own version string, "2".
         */
        fun queryWeight(): Query {

            val view =
                CouchLiteMgr.getInstance(StartApp.context).getView("BabySizeWeight")
            if (view.map == null) {
                // set version, otherwise the map  will not update
                view.setMap({ document, emitter ->

                    //make sure doc type is a baby size record
                    if (document["type"] as String == DocType.DOC_TYPE_BABY_SIZE.name && document["sizeType"] == 2 //baby size type
                        && !CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(
                            document
                        )
                        && document["weightType"] != null
                    ) {

                        emitter.emit(
                            arrayOf(document["sizeBabyModel"], document["startTime"]),
                            document["documentID"]
                        )
                    }
                }, "2") //need to update version when the view code changes
            }

            return view.createQuery()

        }


    }

}
