/*
 * Reads and prepares bath-time documents in a Couchbase Lite database for the bath screen. Every
 * query goes through one view, "BathTimes", whose map function is set the first time the view has
 * none. It indexes bath documents that are neither marked deleted nor live under the key
 * [bathTimeBaby, startTime]. bathTimes and latestBath narrow that index to one baby and a date
 * range and turn rows into BathTime models. When a query throws, they log it and return an empty
 * list or null.
 */
package com.galbetra.babynursing.bath

import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.couchbase.lite.View
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.types.DocType
import java.util.ArrayList
import java.util.Date
import timber.log.Timber

class BathCouchMgr {

    companion object {

        private fun bathQuery(): Query {
            val v: View = CouchLiteMgr.getInstance(StartApp.context).getView("BathTimes")
            // The "2" passed with the map is its version; changing that string makes Couchbase
            // Lite rebuild the index.
            if (v.map == null) {
                v.setMap(Mapper { document, emitter ->
                    val docType = document["type"] as String
                    if (docType == DocType.DOC_TYPE_BATH_TIME.name) {
                        if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)
                        ) {
                            // liveBathTime may be stored as a Boolean or as an Int where 1 means
                            // true, and any other value counts as false. Only non-live baths are
                            // emitted, so live baths never reach these queries.
                            val liveBathTime: Boolean = if (document["liveBathTime"] != null) {
                                val liveBathTimeObj = document["liveBathTime"]
                                when (liveBathTimeObj) {
                                    is Boolean -> {
                                        liveBathTimeObj
                                    }
                                    is Int -> {
                                        liveBathTimeObj == 1
                                    }
                                    else -> {
                                        false
                                    }
                                }
                            } else {
                                false
                            }
                            if (!liveBathTime) {
                                // Keys sort by baby first and then by start time, so the range
                                // queries below select one baby's baths between two converted
                                // dates.
                                emitter.emit(
                                    arrayOf(document["bathTimeBaby"], document["startTime"]),
                                    document["documentID"]
                                )
                            }
                        }
                    }
                }, "2")
            }
            return v.createQuery()
        }

        fun bathTimes(babyId: String, startDate: Date, endDate: Date): ArrayList<GeneralTracking> {
            var bathTimes: ArrayList<GeneralTracking>? = null
            try {
                val query = bathQuery()
                // The start and end keys share the baby id and differ only in the converted date.
                query.setStartKey(
                    arrayOf(
                        babyId,
                        CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
                    )
                )
                query.setEndKey(
                    arrayOf(
                        babyId,
                        CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)
                    )
                )
                val result = query.run()
                // Sized from the row count before the rows are read.
                bathTimes = ArrayList(result.count)

                Timber.d("how many baths " + result.count)

                while(result.hasNext()) {
                    val row = result.next()
                    val bathTime = ModelMgr.docToModel(row.document, BathTime::class.java) as BathTime
                    bathTimes.add(bathTime)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e.message)
            }

            // bathTimes is still null only if an exception came before the list was created, and
            // that case returns an empty list.
            return bathTimes ?: arrayListOf()
        }

        fun indexDB() {
            val query = bathQuery()
            // Running the query makes Couchbase Lite bring the view index up to date; the rows
            // themselves are discarded.
            query.run()
        }

        fun insertBath(bath: BathTime): BathTime {

            val newDoc = CouchLiteMgr.getInstance(StartApp.context).createDocument()
            // The model takes the id of the newly created document, and nothing here stores the
            // model's properties in it.
            bath.id = newDoc.id
            bath.createdTS = Date()
            bath.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
            bath.type = DocType.DOC_TYPE_BATH_TIME.name
            return bath
        }

        fun latestBath(babyId: String, startDate: Date, endDate: Date): BathTime? {
            var bathTime: BathTime? = null
            try {
                val query = bathQuery()
                // Because the query is descending, the start key uses endDate and the end key uses
                // startDate.
                query.setStartKey(
                    arrayOf(
                        babyId,
                        CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)
                    )
                )
                query.setEndKey(
                    arrayOf(
                        babyId,
                        CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
                    )
                )
                // With a limit of 1 in descending order, the single row is the latest bath in the
                // range, and the loop keeps that row.
                query.setLimit(1)
                query.setDescending(true)
                val result = query.run()
                while(result.hasNext()) {
                    val row = result.next()
                    bathTime = ModelMgr.docToModel(row.document, BathTime::class.java) as BathTime
                }
            } catch (e: Exception) {
                Timber.e(e.message)
                e.printStackTrace()
            }

            return bathTime
        }
    }

}
