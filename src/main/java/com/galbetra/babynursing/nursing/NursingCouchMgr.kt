/*
 * Keeps baby nursing records in a Couchbase Lite database and reads them back through named map
 * views. Each private builder gets its view from the CouchLiteMgr singleton, sets a map function
 * only when the view has none, and returns a new Query. The public readers set key ranges on that
 * query, run it, and turn each row's document into a Nursing with ModelMgr.docToModel. View keys
 * are arrays that start with the baby id, mostly followed by the startTime value, so range bounds
 * are built with convertToDateString. Reader errors are logged, and the method returns null or
 * whatever rows were already collected.
 */
package com.galbetra.babynursing.nursing

import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.types.DocType
import timber.log.Timber
import java.util.Date

class NursingCouchMgr {
    companion object {

        /**
         * Running the query without keys makes Couchbase Lite bring the "Nursings" index up to
         * date, so later range queries on it do not have to index first.
         */
        fun indexDB() {
            nursingQuery().run()
        }

        /**
         * Only fills in the bookkeeping fields and returns the same object. The new document takes
         * its id, and nothing in this method writes the nursing's properties into that document.
         */
        fun insertNursing(nursing: Nursing): Nursing {
            val docId = CouchLiteMgr.getInstance(StartApp.context).createDocument().id
            nursing.id = docId
            nursing.createdTS = Date()
            nursing.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
            nursing.type = DocType.DOC_TYPE_NURSING.name
            return nursing
        }


        /**
         * Feeds latestNursing and both date-range readers. Keys are [nursingBaby, startTime], and
         * the value is the document's documentID field.
         */
        private fun nursingQuery(): Query {
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("Nursings")
            // A map is set only once per view object. Couchbase Lite re-indexes a view when the
            // version string passed with the map changes, so a change to the map body needs a new
            // version string.
            if (view.map == null) {
                view.setMap(Mapper { document, emitter ->
                    if (DocType.DOC_TYPE_NURSING.name == document["type"] as String) {
                        if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
                            // liveNursing may be stored as a Boolean or an Int. true or 1 counts
                            // as live, and a missing or other value counts as not live. For
                            // example, 1 gives true and the row is skipped, while "yes" gives
                            // false and the row is emitted.
                            val liveNursing = if (document["liveNursing"] != null) {
                                when (document["liveNursing"]) {
                                    is Boolean -> document["liveNursing"] as Boolean
                                    is Int -> document["liveNursing"] == 1
                                    else -> false
                                }
                            } else false
                            // Live nursings are left out, so only non-live records appear in this
                            // view.
                            if (!liveNursing) {
                                val keys = arrayOf(
                                    document["nursingBaby"],
                                    document["startTime"])
                                emitter.emit(keys, document["documentID"])
                            }
                        }
                    }
                }, "2")
            }
            return view.createQuery()
        }

        /**
         * Keys hold only the baby id and ignore liveNursing, so live records are included too.
         */
        private fun allNursingsQuery(): Query {
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("AllNursings")
            if (view.map == null) {
                view.setMap(Mapper { document, emitter ->
                    if (DocType.DOC_TYPE_NURSING.name == document["type"] as String) {
                        if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
                            val keys = arrayOf(
                                document["nursingBaby"])
                            emitter.emit(keys, document["documentID"])
                        }
                    }
                }, "1")
            }
            return view.createQuery()
        }

        /**
         * Only a Boolean true passes. A leftBreast stored as the Int 1 compares unequal to true
         * and is not emitted here.
         */
        private fun nursingLeftBreastQuery(): Query {
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("NursingLeftBreastFilter")
            if (view.map == null) {
                view.setMap(Mapper { document, emitter ->
                    if (DocType.DOC_TYPE_NURSING.name == document["type"] as String) {
                        if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
                            // This value is not used by this map.
                            val liveNursing = document["liveNursing"] == true // false when null
                            val leftBreast = document["leftBreast"] == true
                            if (leftBreast) {
                                val keys = arrayOf(
                                    document["nursingBaby"],
                                    document["startTime"])
                                emitter.emit(keys, document["documentID"])
                            }
                        }
                    }
                }, "1")
            }
            return view.createQuery()
        }

        /**
         * The inverse of the left filter: anything that is not Boolean true is emitted here,
         * including a missing value or the Int 1.
         */
        private fun nursingRightBreastQuery(): Query {
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("NursingRightBreastFilter")
            if (view.map == null) {
                view.setMap(Mapper { document, emitter ->
                    if (DocType.DOC_TYPE_NURSING.name == document["type"] as String) {
                        if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
                            val liveNursing = document["liveNursing"] == true // false when null
                            val leftBreast = document["leftBreast"] == true
                            if (!leftBreast) {
                                val keys = arrayOf(
                                    document["nursingBaby"],
                                    document["startTime"])
                                emitter.emit(keys, document["documentID"])
                            }
                        }
                    }
                }, "1")
            }
            return view.createQuery()
        }

        /**
         * Keys have a third element that normalises leftBreast: true becomes 1 and false becomes
         * 0. An Int is kept as it is, so 2 stays 2, and a missing or other value becomes 0.
         */
        private fun nursingBreastQuery(): Query {
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("NursingBreastFilter")
            if (view.map == null) {
                view.setMap(Mapper { document, emitter ->
                    if (DocType.DOC_TYPE_NURSING.name == document["type"] as String) {
                        if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
                            val liveNursing = if (document["liveNursing"] != null) {
                                when (document["liveNursing"]) {
                                    is Boolean -> document["liveNursing"] as Boolean
                                    is Int -> document["liveNursing"] == 1
                                    else -> false
                                }
                            } else false
                            val leftBreast = if (document["leftBreast"] != null) {
                                when (document["leftBreast"]) {
                                    is Boolean -> if (document["leftBreast"] as Boolean) 1 else 0
                                    is Int -> document["leftBreast"] as Int
                                    else -> 0
                                }
                            } else 0
                            if (!liveNursing) {
                                val keys = arrayOf(
                                    document["nursingBaby"],
                                    document["startTime"],
                                    leftBreast
                                )
                                emitter.emit(keys, document["documentID"])
                            }
                        }
                    }
                }, "6")
            }
            return view.createQuery()
        }

        /**
         * The bounds are swapped because the query runs descending. The scan starts at [babyId,
         * endDate] and walks back to [babyId, startDate], and a limit of 1 keeps only the newest
         * non-live nursing in the range.
         */
        fun latestNursing(babyId: String, startDate: Date, endDate: Date): Nursing? {
            var nursingCB : Nursing? = null
            try {
                val query = nursingQuery()

                val startKeyStr: String = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
                val endKeyStr: String = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)
                //Descending order
                query.setStartKey(arrayOf(babyId, endKeyStr))
                query.setEndKey(arrayOf(babyId, startKeyStr))
                query.setLimit(1)
                query.setDescending(true)
                val rows = query.run()

                // With a limit of 1 the loop runs at most once. The result stays null when no row
                // matches or when the query throws.
                while (rows.hasNext()) {
                    val doc = rows.next().document
                    nursingCB = ModelMgr.docToModel(doc, Nursing::class.java)
                }
            } catch (e: Exception) {
                Timber.e(e.message)
                e.printStackTrace()
            }

            return nursingCB
        }

        /**
         * Start and end keys are the same single-element array, so only rows whose key is exactly
         * [babyId] match. That means every indexed nursing of that baby, live ones included.
         */
        fun nursings(babyId: String): ArrayList<Nursing> {
            val nursings = ArrayList<Nursing>()
            try {
                val query: Query = allNursingsQuery()
                //ascending order
                query.setStartKey(arrayOf(babyId))
                query.setEndKey(arrayOf(babyId))
                val rows = query.run()
                Timber.d("nursings count: ${rows.count}")
                // Each row's properties are logged before conversion. A failure in docToModel ends
                // the loop, and the nursings already added are still returned.
                while (rows.hasNext()) {
                    val doc = rows.next().document
                    Timber.d("nursing props:" + doc.properties)
                    val nursing = ModelMgr.docToModel(doc, Nursing::class.java)
                    nursings.add(nursing)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e.message)
            }
            return nursings
        }

        /**
         * Both bounds are inclusive and compared as strings after the baby id. For dates to sort
         * correctly, startTime values must be stored in the same format that convertToDateString
         * produces.
         */
        fun nursings(babyId: String, startDate: Date, endDate: Date): ArrayList<GeneralTracking> {
            val nursings = ArrayList<GeneralTracking>()
            try {
                val query = nursingQuery()
                val startKeyStr: String =
                    CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
                val endKeyStr: String =
                    CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)
                //ascending order
                query.setStartKey(arrayOf(babyId, startKeyStr))
                query.setEndKey(arrayOf(babyId, endKeyStr))
                val rows = query.run()
                Timber.d("nursings count: ${rows.count}")
                while (rows.hasNext()) {
                    val doc = rows.next().document
                    val nursing = ModelMgr.docToModel(doc, Nursing::class.java)
                    // Nursing is added to a list of GeneralTracking, so it must be a subtype of
                    // GeneralTracking.
                    nursings.add(nursing)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e.message)
            }
            return nursings
        }

        /**
         * Reads from the two-element "Nursings" view with three-element bounds. In array collation
         * a longer key sorts after its shorter prefix, so the rows returned are then filtered
         * again by leftBreast.
         */
        fun nursingsByBreast(
            babyId: String,
            startDate: Date,
            endDate: Date,
            isLeftBreast: Boolean
        ): ArrayList<GeneralTracking> {
            val nursings = ArrayList<GeneralTracking>()
            try {
                val query = nursingQuery()
                val startKeyStr: String = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(startDate)
                val endKeyStr: String = CouchLiteMgr.getInstance(StartApp.context).convertToDateString(endDate)
                //ascending order

                val breastKey = if (isLeftBreast) 1 else 0
                Timber.i("breastKey: $breastKey")
                // breastKey is 1 for left and 0 for right, matching the encoding used by
                // nursingBreastQuery.
                query.setStartKey(arrayOf(babyId, startKeyStr, breastKey))
                query.setEndKey(arrayOf(babyId, endKeyStr, breastKey))
                val rows = query.run()
                Timber.d("nursings by breast count: ${rows.count}")
                while (rows.hasNext()) {
                    val doc = rows.next().document
                    // leftBreast may be a Boolean or an Int (1 = left). A missing or other value
                    // counts as the right breast.
                    val docLeftBreast = when (val v = doc.properties["leftBreast"]) {
                        is Boolean -> v
                        is Int -> v == 1
                        else -> false
                    }
                    // Only rows whose normalised leftBreast equals the requested side are kept.
                    // For example, with isLeftBreast false, a document whose leftBreast is the Int
                    // 1 gives true and is dropped.
                    if (docLeftBreast == isLeftBreast) {
                        val nursing = ModelMgr.docToModel(doc, Nursing::class.java)
                        nursings.add(nursing)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e.message)
            }
            return nursings
        }
    }

}
