/*
 * Reads and prepares bottle-feeding records kept as Couchbase Lite documents. Two map views index
 * bottle documents not marked deleted, keyed by baby and start time, with one view also keyed by
 * bottle type. The list and latest lookups set a key range on the Bottles view, run it, and turn
 * each row's document into a Bottle through ModelMgr. Each lookup catches any exception, logs it,
 * and returns an empty list or null instead of throwing.
 */
package com.galbetra.babynursing.bottle

import com.couchbase.lite.Document
import com.couchbase.lite.Emitter
import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.types.DocType
import timber.log.Timber
import java.util.Date

class BottleCouchMgr {

    companion object {

        /**
         * Registers the map only when the view has none, so the view is set up once and reused on
         * later calls; the "1" passed to setMap is the map's version string.
         */
        private fun bottlesQuery(): Query {
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("Bottles")
            if (view.map == null) {
                view.setMap(object : Mapper {
                    override fun map(document: Map<String, Any>, emitter: Emitter) {
                        val type = document["type"] as String

                        if (type == DocType.DOC_TYPE_BOTTLE.name) {
                            // Documents marked deleted are never emitted, so no query on this view
                            // returns them.
                            if(!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
                                // The key [bottleBaby, startTime] sorts rows by baby first, so one
                                // baby's rows sit together in start-time order and can be picked
                                // out with a key range.
                                emitter.emit(arrayOf(document["bottleBaby"], document["startTime"]), document["documentID"])
                            }
                        }
                    }
                }, "1")
            }
            return view.createQuery()
        }

        /**
         * Same filter as the Bottles view, but the key gains bottleType as a third element and the
         * map's version string is "2".
         */
        private fun filteredBottlesQuery(): Query {
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("FilteredBottles")
            if (view.map == null) {
                view.setMap(object : Mapper {
                    override fun map(document: Map<String, Any>, emitter: Emitter) {
                        val type = document["type"] as String

                        if (type == DocType.DOC_TYPE_BOTTLE.name) {
                            if(!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
                                emitter.emit(arrayOf(document["bottleBaby"], document["startTime"], document["bottleType"]), document["documentID"])
                            }
                        }
                    }
                }, "2")
            }
            return view.createQuery()
        }

        /** Return a list of bottles for the baby between startDate endDate
         *
         */
        fun bottles(babyId: String, startDate: Date, endDate: Date): ArrayList<GeneralTracking> {
            var dataList: ArrayList<GeneralTracking>? = null

            try {
                val query = bottlesQuery()
                // The range runs from [babyId, start] to [babyId, end] and is compared on the
                // string form, so it follows time order only as far as convertToDateString's
                // strings sort chronologically.
                query.startKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate))
                query.endKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate))
                val rows = query.run()
                // Capacity is the number of rows in range; the rows are then read one by one
                // through the enumerator.
                dataList = ArrayList<GeneralTracking>(rows.count)
                while (rows.hasNext()) {
                    val row = rows.next()
                    val doc = row.document
                    dataList.add(ModelMgr.docToModel(doc, Bottle::class.java) as GeneralTracking)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e.message)
            }

            // dataList is null only if the failure came before it was created; a failure in the
            // loop returns the rows converted so far.
            return dataList ?: ArrayList()
        }

        /** Return a list of bottles of the given bottle types for the baby between startDate and endDate
         *
         */
        fun bottles(babyId: String, startDate: Date, endDate: Date, bottleTypes: ArrayList<String>): ArrayList<GeneralTracking> {
            var dataList: ArrayList<GeneralTracking>? = null

            try {
                val query = bottlesQuery()
                query.startKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate))
                query.endKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate))
                val rows = query.run()

                dataList = ArrayList<GeneralTracking>(rows.count)

                // Logged before filtering, so this is the count of all rows in the date range, not
                // of those kept.
                Timber.d("filtered bottles count: ${rows.count}")

                while (rows.hasNext()) {
                    val row = rows.next()
                    val doc = row.document


                    // A row is kept only when its bottleType equals some entry in bottleTypes;
                    // with types ["A", "B"], a "B" row is kept and a "C" row is skipped, and an
                    // empty bottleTypes list keeps nothing.
                    var skipRecord = true
                    for (bottleType in bottleTypes) {
                        if (doc.properties["bottleType"] != bottleType) continue

                        skipRecord = false
                        break
                    }

                    if (!skipRecord) {
                        dataList.add(ModelMgr.docToModel(doc, Bottle::class.java) as GeneralTracking)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e.message)
            }

            return dataList ?: ArrayList()
        }

        /**
         * Runs the Bottles query once and discards the rows, which has the view bring its index up
         * to date before later lookups.
         */
        fun indexDB() {
            bottlesQuery().run()
        }

        /**
         * Fills id, creation time, channel and type from a newly created document but saves
         * nothing itself; a null bottle gets back a fresh empty Bottle and no document is created.
         */
        fun insertBottle(bottle: Bottle?): Bottle {
            if (bottle != null) {
                val doc: Document = CouchLiteMgr.getInstance(StartApp.context).createDocument()
                bottle.id = doc.id
                bottle.createdTS = Date()
                bottle.cblChannel= CouchLiteMgr.getInstance(StartApp.context).mChannelIds
                bottle.type = DocType.DOC_TYPE_BOTTLE.name

                return bottle
            }

            return Bottle()
        }

        /** Return the latest Bottle for the baby between startDate and endDate.
         * Return null if not found.
         *
         */
        fun latestBottle(babyId: String, startDate: Date, endDate: Date): Bottle? {
            var bottle: Bottle? = null

            try {
                val query = bottlesQuery()
                // With isDescending, the start key must be the later bound, so endDate and
                // startDate swap places here.
                query.startKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate))
                query.endKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate))
                // With descending order and limit 1, the single row is the one with the greatest
                // start time in the range, so the loop below runs at most once.
                query.limit = 1
                query.isDescending = true
                val rows = query.run()


                while (rows.hasNext()) {
                    val row = rows.next()
                    val doc = row.document
                    bottle = ModelMgr.docToModel(doc, Bottle::class.java)
                }

            } catch (e: Exception) {
                Timber.e(e.message)
                e.printStackTrace()
            }

            return bottle
        }
    }
}
