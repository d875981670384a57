/*
 * Reads and prepares diaper records held in Couchbase Lite. Every query goes through the "Diapers"
 * map view, keyed by baby id and start time, so diapers returns a baby's records in a time window
 * and latestDiaper returns the newest one. indexDB runs the same query only to bring the index up
 * to date. The two insert methods give a model the id of a freshly created document, the current
 * channel ids and its doc type, and return the same object.
 */
package com.galbetra.babynursing.diaper

import com.couchbase.lite.Emitter
import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.DiaperInventory
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.types.DocType
import timber.log.Timber
import java.util.Date

class DiaperCouchMgr {

    companion object {
        private fun diaperQuery(): Query {
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("Diapers")

            // The map is attached only when the view has none. Couchbase Lite keeps the built
            // index while the version string stays "1", so a change to the map body also needs a
            // new version.
            if (view.map == null) {
                // Keys rows by baby and start time, skipping deleted documents
                val mapFunc = object : Mapper {
                    override fun map(document: Map<String, Any>, emitter: Emitter) {
                        // A document without a String type field makes this cast throw.
                        val type = document["type"] as String
                        if (type == DocType.DOC_TYPE_DIAPER.name && !CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
                            emitter.emit(
                                arrayOf(document["diaperBaby"], document["startTime"]),
                                document["documentID"]
                            )
                        }
                    }
                }
                view.setMap(mapFunc, "1")
            }
            return view.createQuery()
        }

        fun diapers(babyId: String, startDate: Date, endDate: Date) : ArrayList<GeneralTracking> {
            var diapers : ArrayList<GeneralTracking>? = null
            try {
                val query = diaperQuery()
                // Keys compare element by element, so with the baby id fixed only the date part
                // varies. The window matches time order only if convertToDateString output sorts
                // as time does.
                query.startKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate))
                query.endKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate))
                val result = query.run()
                diapers = ArrayList(result.count)
                Timber.d("how many diapers " + result.count)

                while (result.hasNext()) {
                    val row = result.next()
                    val doc = row.document
                    diapers.add(ModelMgr.docToModel(doc, Diaper::class.java) as Diaper)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e.message)
            }

            // After a failure this holds the rows read so far, or is an empty list if the failure
            // came before the list was made.
            return diapers ?: ArrayList()
        }

        fun indexDB() {
            // Results are discarded; running the query is what updates the view index.
            diaperQuery().run()
        }

        fun insertDiaperInventory(diaperInventory: DiaperInventory): DiaperInventory {
            // The document is created only for its id; the model's fields are set here, not
            // written to the document.
            val doc = CouchLiteMgr.getInstance(StartApp.context).createDocument()
            diaperInventory.id = doc.id
            diaperInventory.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
            diaperInventory.type = DocType.DOC_TYPE_DIAPER_INVENTORY.name
            return diaperInventory
        }

        fun insertDiaper(diaper: Diaper): Diaper {
            val doc = CouchLiteMgr.getInstance(StartApp.context).createDocument()
            diaper.id = doc.id
            // Unlike the inventory insert, a diaper also gets its creation time.
            diaper.createdTS = Date()
            diaper.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
            diaper.type = DocType.DOC_TYPE_DIAPER.name
            return diaper
        }


        fun latestDiaper(
            babyId: String,
            startDate: Date,
            endDate: Date
        ): Diaper? {
            var diaper: Diaper? = null
            try {
                val query = diaperQuery()
                // In a descending query the start key is the upper bound, so the dates are
                // swapped. For a window s to e, the scan runs from [babyId, e] down to [babyId,
                // s], and limit 1 keeps only the row with the latest start time.
                query.startKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate))
                query.endKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate))
                query.limit = 1
                query.isDescending = true
                val result = query.run()
                while (result.hasNext()) {
                    val row = result.next()
                    val doc = row.document
                    diaper = ModelMgr.docToModel(doc, Diaper::class.java)
                }
            } catch (e: Exception) {
                Timber.e(e.message)
                e.printStackTrace()
            }

            // Null when no row falls in the window or the query failed.
            return diaper
        }
    }
}
