/*
 * Defines Couchbase Lite views over baby-size documents and queries them for a baby's most recent
 * measurement. Each view's map function is registered only when the view has none yet. It emits a
 * key of [sizeBabyModel, startTime] with documentID as the value, for baby-size documents that are
 * not marked deleted. The weight, height and head-size views also require their own type field to
 * be present. The lookup functions walk a key range from today back to the current baby's
 * birthday, newest first, and take one row.
 */
package com.galbetra.babynursing.main

import com.couchbase.lite.Document
import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.utils.DateUtility
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainCouchMgr {

	companion object {

		val sdf1 = SimpleDateFormat("EEE, MMM d, h:mm a", Locale.US)
		val stf1 = SimpleDateFormat("h:mm a", Locale.US)

		private fun queryMeasure(): Query {
			val views = CouchLiteMgr.getInstance(StartApp.context).getView("BabySizeMeasure")
			// The map is set only once per view instance; Couchbase Lite rebuilds the index when
			// the version string passed to setMap changes, so editing the map body needs a new
			// version.
			if (views.map == null) {
				views.setMap({ document, emitter ->
					val type = document["type"] as String
					document["sizeType"]

					if (type == DocType.DOC_TYPE_BABY_SIZE.name) {
						if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
							// Keys sort by baby first and then by startTime, so a range from
							// [babyId, x] to [babyId, y] returns only that baby's rows, in time
							// order.
							emitter.emit(arrayOf(document["sizeBabyModel"], document["startTime"]), document["documentID"])
						}
					}
				}, "3")
			}
			return views.createQuery()
		}

		fun indexDB() {
			// Running each query makes the view bring its index up to date, so later lookups do
			// not pay that cost.
			queryHeadSize().run()
			queryHeight().run()
			queryWeight().run()
		}

		fun queryHeadSize(): Query {
			val views = CouchLiteMgr.getInstance(StartApp.context).getView("BirthBabySizeHeadSize")
			if (views.map == null) {
				views.setMap({ document, emitter ->
					val type = document["type"] as String
					document["sizeType"]

					if (type == DocType.DOC_TYPE_BABY_SIZE.name) {
						if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
							// Rows appear only for documents that recorded a head size, so the
							// newest row is the newest head measurement rather than the newest
							// record of any kind.
							if (document["headSizeType"] != null) {
								emitter.emit(arrayOf(document["sizeBabyModel"], document["startTime"]), document["documentID"])
							}
						}
					}
				}, "1")
			}
			return views.createQuery()
		}

		fun queryHeight(): Query {
			val views = CouchLiteMgr.getInstance(StartApp.context).getView("BirthBabySizeHeight")
			if (views.map == null) {
				views.setMap({ document, emitter ->
					val type = document["type"] as String
					document["sizeType"]

					if (type == DocType.DOC_TYPE_BABY_SIZE.name) {
						if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
							if (document["heightType"] != null) {
								emitter.emit(arrayOf(document["sizeBabyModel"], document["startTime"]), document["documentID"])
							}
						}
					}
				}, "1")
			}
			return views.createQuery()
		}

		fun queryWeight(): Query {
			val views = CouchLiteMgr.getInstance(StartApp.context).getView("BirthBabySizeWeight")
			if (views.map == null) {
				views.setMap({ document, emitter ->
					val type = document["type"] as String
					document["sizeType"]

					if (type == DocType.DOC_TYPE_BABY_SIZE.name) {
						if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
							if (document["weightType"] != null) {
								emitter.emit(arrayOf(document["sizeBabyModel"], document["startTime"]), document["documentID"])
							}
						}
					}
				}, "1")
			}
			return views.createQuery()
		}

		// measureType: 1 = weight, 2 = height, 3 = head size; anything else falls back to weight
		fun getLastMeasurement(babyId: String, measureType: Int): BabySize? {

			val query = when(measureType) {
				1 -> queryWeight()
				2 -> queryHeight()
				3 -> queryHeadSize()
				else -> queryWeight()
			}

			val birthDate = CurrentBaby.getInstance().birthday
			val today = Date()

			// With descending set, startKey must be the high end (today) and endKey the low end
			// (birthday); the range is inclusive of both ends.
			query.startKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(today))
			query.endKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(birthDate))
			query.descending = true
			// The descending order plus limit 1 leaves only the latest record between birthday and
			// today.
			query.limit = 1

			val result = query.run()
			// The loop returns on its first pass, so it acts as a single check for one row.
			while (result.hasNext()) {
				val row = result.next()
				return ModelMgr.docToModel(row.document as Document, BabySize::class.java)
			}

			// Reached when the baby has no matching measurement in the range.
			return null
		}

		fun getLastMeasureDate(babyId: String): Date? {

			val query = queryMeasure()
			val birthDate = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(CurrentBaby.getInstance().birthday)

			query.startKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(Date()))
			query.endKey = arrayOf(babyId, birthDate)
			query.descending = true
			query.limit = 1

			val result = query.run()
			while (result.hasNext()) {
				val row = result.next()
				// Only the record's startTime is kept; the model is discarded.
				return ModelMgr.docToModel(row.document as Document, BabySize::class.java).startTime
			}

			return null
		}

		fun getLastMeasureDateString(babyId: String): String {

			val query = queryMeasure()
			val birthDate = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(CurrentBaby.getInstance().birthday)

			query.startKey = arrayOf(babyId, CouchLiteMgr.getInstance(StartApp.context).convertToDateString(Date()))
			query.endKey = arrayOf(babyId, birthDate)
			query.descending = true
			query.limit = 1

			val result = query.run()
			while (result.hasNext()) {
				val row = result.next()
				val measure = ModelMgr.docToModel(row.document as Document, BabySize::class.java) as BabySize
				// For example, a record taken today at 9:30 AM yields "Today, 9:30 AM", and one
				// from yesterday yields "Yesterday, 9:30 AM". Older records use the full sdf1 form
				// with the weekday, month and day.
				return when{
					DateUtility.isToday(measure.startTime) -> "Today, ${stf1.format(measure.startTime)}"
					DateUtility.isYesterday(measure.startTime) -> "Yesterday, ${stf1.format(measure.startTime)}"
					else -> sdf1.format(measure.startTime)
				}
			}

			// An empty string, not null, signals that no measurement exists, so callers can show
			// it directly.
			return ""
		}



	}
}
