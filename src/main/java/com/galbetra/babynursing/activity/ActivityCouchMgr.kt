/*
 * Reads and creates activity records in the local Couchbase Lite database. One map view named
 * "Activities" indexes activity documents that are not marked deleted and not live, keyed by
 * [activityBaby, startTime], with the document id as the value. Each query method builds that view
 * lazily, restricts the key range to one baby and a date window, and converts rows to Activity
 * models through ModelMgr. Exceptions are logged and swallowed, so callers get a possibly partial
 * or empty list, or null from latestActivity. insertActivity only reserves an id and stamps
 * metadata; it writes nothing.
 */
package com.galbetra.babynursing.activity

import com.couchbase.lite.Document
import com.couchbase.lite.Emitter
import com.couchbase.lite.Query
import com.couchbase.lite.QueryRow
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Activity
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.types.DocType

import java.util.Date

import timber.log.Timber

/**
 * Manager class for all activity documents
 */
class ActivityCouchMgr {

    /**
     * All members live in the companion, so callers use them statically without an instance.
     */
    companion object {

        //=================== HELPER METHODS =========================

        private fun activityQuery(): Query {
            // The map is set only when the view has none yet, so the first query in a process
            // installs it. The "1" passed below is the map version; if the map logic changes, the
            // version must change or the stored index keeps old rows.
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("Activities")
            if (view.map == null) {
                view.setMap({ document: MutableMap<String, Any>, emitter: Emitter ->
                    // if not activity then don't include
                    if ((document["type"] as String) == DocType.DOC_TYPE_ACTIVITY.name &&
                        !CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)
                    ) {
                        // The live flag may be stored as a Boolean or as an Int, where only 1
                        // means live. A missing value or any other type counts as not live, so the
                        // document is indexed.
                        val liveActivity = if (document["liveActivity"] != null) {
                            when (val liveActivityProperty = document["liveActivity"]) {
                                is Boolean -> liveActivityProperty
                                is Int -> liveActivityProperty == 1
                                else -> false
                            }
                        }
                        else {
                            false
                        }

                        // live activities are not indexed
                        if (!liveActivity) {
                            // The key is compound, so rows sort by baby first and then by
                            // startTime. This lets one baby's activities be selected by a date
                            // range.
                            emitter.emit(
                                arrayOf(
                                    document["activityBaby"],
                                    document["startTime"]
                                ),
                                document["documentID"]
                            )
                        }
                    }
                }, "1")
            }
            return view.createQuery()
        }

        //=================== STATIC METHODS =========================

        fun activities(babyId: String, startDate: Date, endDate: Date): ArrayList<GeneralTracking> {
            var activityArray: ArrayList<GeneralTracking>? = null

            try {
                val query: Query = activityQuery()

                // Both bounds are inclusive. This relies on convertToDateString producing strings
                // that sort in the same order as the stored startTime values.
                query.startKey = arrayOf(
                    babyId,
                    CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
                )
                query.endKey = arrayOf(
                    babyId,
                    CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)
                )

                val queryEnum = query.run()

                // The list is presized to the row count.
                activityArray = ArrayList(queryEnum.count)

                // log number of json documents returned by query
                Timber.d("how many activities " + queryEnum.count)

                // loop over documents converting them to models and placing in our data source
                while (queryEnum.hasNext()) {
                    val row: QueryRow = queryEnum.next()
                    val doc: Document = row.document
                    activityArray.add(ModelMgr.docToModel(doc, Activity::class.java) as Activity)
                }

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                Timber.e(e.message)
            }
            // The result is null only if an exception occurred before the list was allocated. A
            // failure mid-loop returns the rows converted so far.
            return activityArray ?: ArrayList()
        }

        fun activitiesOfType(babyId: String,
            startDate: Date, endDate: Date, activityType: String
        ): ArrayList<GeneralTracking> {
            var activityArray: ArrayList<GeneralTracking>? = null

            try {
                val query: Query = activityQuery()

                query.startKey = arrayOf(
                    babyId,
                    CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
                )
                query.endKey = arrayOf(
                    babyId,
                    CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)
                )
    
                val queryEnum = query.run()

                activityArray = ArrayList(queryEnum.count)

                // skip rows without the desired activity type
                while (queryEnum.hasNext()) {
                    val row: QueryRow = queryEnum.next()
                    val doc: Document = row.document
                    // Skip the activities that don't matter
                    if (doc.properties.get("activityType") != activityType) {
                        continue
                    }
                    activityArray.add(ModelMgr.docToModel(doc, Activity::class.java) as Activity)
                }

                Timber.d("how many activities " + activityArray.size)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                Timber.e(e.message)
            }
            return activityArray ?: ArrayList()
        }

        /**
         * Running the query forces the view index to update, so later range queries don't pay the
         * indexing cost.
         */
        fun indexDB() {
            activityQuery().run()
        }

        /**
         * createDocument only reserves an id here. The activity is returned with that id, creation
         * time, channels and type set, but nothing is saved.
         */
        fun insertActivity(activity: Activity): Activity {
            val newDocumentId: String =
                CouchLiteMgr.getInstance(StartApp.context).createDocument().id

            activity.id = newDocumentId
            activity.createdTS = Date()
            activity.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
            activity.type = DocType.DOC_TYPE_ACTIVITY.name
            return activity
        }

        // latest activity, I did not include deleted ones
        // I get the first one in desc order limit 1
        // startDate is end time we are searching for, endDate is start time we are searching for.
        fun latestActivity(babyId: String, startDate: Date, endDate: Date): Activity? {
            var firstActivityInfo: Activity? = null
            try {
                val query: Query = activityQuery()

                // With isDescending, startKey must be the higher key, so endDate is the upper
                // bound and startDate the lower. For example, endDate = now and startDate = 24
                // hours earlier selects that baby's activity with the latest startTime in that
                // day.
                query.startKey = arrayOf(
                    babyId,
                    CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)
                )
                query.endKey = arrayOf(
                    babyId,
                    CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
                )
                // Limit 1 with descending order yields only the newest row, so the loop below runs
                // at most once.
                query.limit = 1
                query.isDescending = true

                // result after iterating should be the proper log entry
                val queryEnum = query.run()
                while (queryEnum.hasNext()) {
                    val row: QueryRow = queryEnum.next()
                    val activityDoc: Document = row.document
    
                    firstActivityInfo =
                        (ModelMgr.docToModel(activityDoc, Activity::class.java) as Activity)
                }
            } catch (e: java.lang.Exception) {
                Timber.e(e.message)
                e.printStackTrace()
            }
            return firstActivityInfo
        }
    }
}
