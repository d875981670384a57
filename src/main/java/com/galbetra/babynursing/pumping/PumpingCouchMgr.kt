/*
 * Indexes finished pumping records in a Couchbase Lite view keyed by baby and start time, and
 * reads them back for one baby over a date window. Every read, and indexDB, goes through
 * pumpingQuery, which registers the view's map function on first use and returns a fresh query.
 * Callers then set the key range, order and limit themselves. Both range reads turn the Date
 * bounds into strings through CouchLiteMgr, map each row's document to a Pumping, and log and
 * swallow any exception.
 */
package com.galbetra.babynursing.pumping

import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.types.DocType
import java.util.Date
import timber.log.Timber

class PumpingCouchMgr {
    companion object {
        private fun pumpingQuery(): Query {
            val couchMgr = CouchLiteMgr.getInstance(StartApp.context)
            val pumpingsView = couchMgr.getView("Pumpings")
            // The map is set only while the view has none, so later calls reuse the registered
            // index; the version "2" tells Couchbase Lite to rebuild the index when the map
            // changes.
            if (pumpingsView.map == null) {
                // Indexes finished (non-live) pumpings by [baby, start time]
                pumpingsView.setMap({ doc, emitter ->
                    val docType = doc["type"] as String
                    if (docType == DocType.DOC_TYPE_PUMPING.name) {
                        val markedDeleted = CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(doc)
                        if (markedDeleted == false) {
                            // livePumping may be stored as a Boolean or a number: true or 1 means
                            // live, while a missing field, 0 or any other type, such as the string
                            // "true", means finished and gets indexed.
                            val livePumping = if (doc["livePumping"] != null)
                                when (doc["livePumping"]) {
                                    is Boolean -> doc["livePumping"] as Boolean
                                    is Int -> doc["livePumping"] == 1
                                    else -> false
                                }
                            else false
                            if (livePumping == false) {
                                // The compound key lets one range query select a single baby and a
                                // start-time span.
                                emitter.emit(arrayOf(doc["pumpingBaby"], doc["startTime"]), doc["documentID"])
                            }
                        }
                    }
                }, "2")
            }
            return pumpingsView.createQuery()
        }

        fun indexDB() {
            // Running the query once makes the view build or update its index before the first
            // real read.
            pumpingQuery().run()
        }

        fun insertPumping(pumping: Pumping): Pumping {
            val couchMgr = CouchLiteMgr.getInstance(StartApp.context)
            // The document is created only to get a fresh id; the model receives that id, a
            // creation time, the type tag the view filters on and the current channel ids, and the
            // same object is returned.
            val doc = couchMgr.createDocument()
            pumping.id = doc.id
            pumping.createdTS = Date()
            pumping.type = DocType.DOC_TYPE_PUMPING.name
            pumping.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
            return pumping
        }

        fun latestPumping(babyId:String, startDate: Date, endDate: Date): Pumping? {
            var pumping: Pumping? = null
            try {
                val pumpingQuery = pumpingQuery()
                val couchMgr = CouchLiteMgr.getInstance(StartApp.context)
                val startDateStr = couchMgr.convertToDateString(startDate)
                val endDateStr = couchMgr.convertToDateString(endDate)
                // Descending query, so the key range runs from end to start
                pumpingQuery.startKey = arrayOf(babyId, endDateStr)
                pumpingQuery.endKey = arrayOf(babyId, startDateStr)
                // With limit 1 and descending order, the only row is the newest start time in the
                // window, so the loop assigns at most once.
                pumpingQuery.limit = 1
                pumpingQuery.descending = true

                val result = pumpingQuery.run()
                while (result.hasNext()) {
                    val row = result.next()
                    val doc = row.document
                    pumping = ModelMgr.docToModel(doc, Pumping::class.java) as Pumping
                }
            }
            catch (e: Exception)
            {
                // Errors are logged and null is returned, the same result as an empty window.
                Timber.e(e.message)
                e.printStackTrace()
            }
            return pumping
        }

        fun pumpings(babyId:String, startDate: Date, endDate: Date): ArrayList<GeneralTracking> {
            val ret = ArrayList<GeneralTracking>()
            try {
                val pumpingQuery = pumpingQuery()
                val couchMgr = CouchLiteMgr.getInstance(StartApp.context)
                val startDateStr = couchMgr.convertToDateString(startDate)
                val endDateStr = couchMgr.convertToDateString(endDate)
                pumpingQuery.startKey = arrayOf(babyId, startDateStr)
                pumpingQuery.endKey = arrayOf(babyId, endDateStr)

                val result = pumpingQuery.run()
                // Sizing the list from result.count avoids regrowth while rows are copied.
                ret.ensureCapacity(result.count)

                Timber.d("Pumpings count: ${result.count}")

                while (result.hasNext()) {
                    val row = result.next()
                    val doc = row.document
                    val pumping = ModelMgr.docToModel(doc, Pumping::class.java) as Pumping
                    ret.add(pumping)
                }
            }
            catch (e: Exception)
            {
                // If mapping fails partway, the pumpings already added are still returned.
                Timber.e(e.message)
                e.printStackTrace()
            }
            return ret
        }
    }
}
