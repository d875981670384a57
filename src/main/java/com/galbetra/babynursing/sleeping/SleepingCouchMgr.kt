/*
 * Stores and queries sleeping records in a Couchbase Lite database through one map view. The view
 * indexes each sleeping document that is neither marked deleted nor live, keyed by baby and start
 * time, so every read is a key-range scan over one baby's records. indexDB runs the query once to
 * build the index. insertSleeping fills the given model with a new document's id plus timestamp,
 * channel and type. The two readers turn matching documents into Sleeping models, returning null
 * or a partial list on failure.
 */
package com.galbetra.babynursing.sleeping

import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.types.DocType

import java.util.Date

import timber.log.Timber

class SleepingCouchMgr {
    companion object {

        /**
         * The map is attached only when the view has none yet. Under Couchbase Lite's view
         * versioning, the version string "1" must change for an existing index to be rebuilt after
         * the map logic changes.
         */
        private fun allSleepingsQuery() = CouchLiteMgr.getInstance(StartApp.context).run {
            getView("Sleepings").also { view ->
                if (view.map == null) {
                    view.setMap({ document, emitter ->
                        if (DocType.DOC_TYPE_SLEEPING.name == (document["type"] as String) && !isMarkedDeleted(document) && (document["liveSleeping"] as? Boolean) != true) {
                            // Keys sort by baby first and then by start time, which lets the range
                            // queries below select one baby within one time span.
                            val k: Array<Any?> = arrayOf(document["sleepingBaby"], document["startTime"])
                            emitter.emit(k, document["documentID"])
                        }
                    }, "1")
                }
            }.createQuery()
        }

        fun indexDB() {
            allSleepingsQuery().run()
        }

        fun insertSleeping(sleeping: Sleeping?): Sleeping? {
            return sleeping?.apply {
                val document = CouchLiteMgr.getInstance(StartApp.context).createDocument()
                id = document.id
                createdTS = Date()
                cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
                type = DocType.DOC_TYPE_SLEEPING.name
            }
        }

        /**
         * Returns the newest sleeping between the dates. A descending query must start at the
         * later key, so startKey uses endDate and endKey uses startDate, with limit 1. Returns
         * null when nothing matches or the query throws.
         */
        fun latestSleeping(babyId: String, startDate: Date, endDate: Date) = try {
            var sleeping: GeneralTracking? = null
            val query = allSleepingsQuery()
            val startKey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
            val endKey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)
            query.startKey = arrayOf(babyId, endKey)
            query.endKey = arrayOf(babyId, startKey)
            query.limit = 1
            query.isDescending = true
            query.run().apply {
                Timber.d("sleepings count " + this.count)
                // Because of the limit of 1, this loop runs at most once.
                while (hasNext()) {
                    this.next().document.also {
                        sleeping = ModelMgr.docToModel(it, Sleeping::class.java)
                    }
                }
            }
            sleeping
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e.message)
            null
        }

        /**
         * Returns the baby's sleepings from startDate through endDate in ascending start order. If
         * the query throws, the records added before the error are still returned, which may be
         * none.
         */
        fun sleepings(babyId: String, startDate: Date, endDate: Date) = arrayListOf<GeneralTracking>().apply {
            try {
                val query = allSleepingsQuery()
                val startKey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
                query.startKey = arrayOf(babyId, startKey)
                query.endKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate))
                query.run().apply {
                    Timber.d("sleepings count " + this.count)
                    ensureCapacity(this.count)
                    while (hasNext()) {
                        this.next().document.also {
                            add(ModelMgr.docToModel(it, Sleeping::class.java) as Sleeping)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e.message)
            }
        }
    }
}
