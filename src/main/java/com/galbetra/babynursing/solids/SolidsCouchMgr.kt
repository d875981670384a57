/*
 * Reads and prepares solid-food records in the Couchbase Lite database through one map view named
 * "Solids". For each solids document not marked deleted, the view emits a key of baby id and start
 * time, so a range query for one baby and period comes back in time order. Both readers query
 * newest first and turn rows into Solids models through ModelMgr. insertSolids only fills in
 * identity and bookkeeping fields on a model and never saves it.
 */
package com.galbetra.babynursing.solids

import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Solids
import com.galbetra.babynursing.types.DocType
import timber.log.Timber
import java.util.Date

class SolidsCouchMgr {

	companion object {

		/**
		 * Runs the view query once with no bounds, so the index exists before the date-range
		 * queries need it.
		 */
		fun indexDB() {
			solidsQuery().run()
		}

		fun insertSolids(solids: Solids): Solids {
			val document = CouchLiteMgr.getInstance(StartApp.context).createDocument()
			// The id comes from a freshly created document. Nothing here calls ModelMgr.save, so
			// the caller has to persist the model.
			solids.id = document.id
			solids.createdTS = Date()

			solids.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
			solids.type = DocType.DOC_TYPE_SOLIDS.name

			return solids
		}

		private fun solidsQuery(): Query {

			val view = CouchLiteMgr.getInstance(StartApp.context).getView("Solids")

			// The map is set only when the view has none yet. The version "1" has to change
			// whenever the map logic changes, or the stored index keeps the old output.
			if (view.map == null) {
				view.setMap(Mapper { document, emitter ->
					val type = document["type"] as String
					if (DocType.DOC_TYPE_SOLIDS.name == type && !CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
						val key = arrayOf<Any?>(document["solidsBaby"], document["startTime"])
						emitter.emit(key, document["documentID"])
					}
				}, "1")
			}

			return view.createQuery()
		}

		fun latestSolids(babyId: String, startDate: Date, endDate: Date): Solids? {
			var solidsList: Solids? = null
			try {
				val query = solidsQuery()

				val startKey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
				val endKey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)
				// Because the query runs descending, the start key holds the later date and the
				// end key holds the earlier one.
				val compositeStartKey = arrayOf(babyId, endKey)
				query.setStartKey(compositeStartKey)

				val compositeEndKey = arrayOf(babyId, startKey)
				query.setEndKey(compositeEndKey)
				// With the limit and descending order, only the newest record in range is read.
				// The result is null when there is none or when the query fails.
				query.limit = 1
				query.descending = true

				val result = query.run()
				while (result.hasNext()) {
					val row = result.next()

					val mappedDoc = row.document
					val solids = ModelMgr.docToModel<Solids>(mappedDoc, Solids::class.java)
					solidsList = solids

				}

			} catch (e: Exception) {
				Timber.e(e.message)
				e.printStackTrace()
			}

			return solidsList
		}

		fun solids(babyId: String, startDate: Date, endDate: Date): ArrayList<GeneralTracking> {
			val solidsList = ArrayList<GeneralTracking>()
			try {
				val query = solidsQuery()

				val startKey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
				val endKey = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)
				val compositeStartKey = arrayOf(babyId, endKey)
				query.setStartKey(compositeStartKey)

				val compositeEndKey = arrayOf(babyId, startKey)
				query.setEndKey(compositeEndKey)
				// Records come back newest first, and buildSimpleSections depends on that order.
				query.descending = true
				val result = query.run()
				Timber.d("solids count: " + result.count)
				while (result.hasNext()) {
					val row = result.next()

					val mappedDoc = row.document
					val solids = ModelMgr.docToModel<Solids>(mappedDoc, Solids::class.java)
					solidsList.add(solids)

				}

			} catch (e: Exception) {
				// On failure, the records read so far are returned, which may be an empty list.
				e.printStackTrace()
				Timber.e(e.message)
			}

			return solidsList
		}
	}
}
