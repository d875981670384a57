/*
 * Finds a baby's birth size record through a Couchbase Lite view. queryBirthRecord registers the
 * view's map function on first use and returns a query over it. indexDB runs that query once so
 * the index is built ahead of time. getBirthRecord narrows the query to one baby and returns the
 * stored record, or a new empty BabySize when none is found.
 */
package com.galbetra.babynursing.birth

import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.types.DocType

import timber.log.Timber

class BirthCouchMgr {

    companion object {

        fun getBirthRecord(babyId: String): BabySize {
            val query = queryBirthRecord()
            // Equal start and end keys match only rows keyed exactly (babyId, 1), that is size
            // type 1, and only the first matching row is used.
            query.startKey = arrayOf<Any>(babyId, 1)
            query.endKey = arrayOf<Any>(babyId, 1)
            val enum = query.run()
            if (enum.hasNext()) {
                Timber.d("Birth Size Record Found!")
                val row = enum.next()
                return ModelMgr.docToModel(row.document, BabySize::class.java)
            }else{
                Timber.d("Birth Size Record not Found")
            }
            return BabySize(babyId)
        }

        fun indexDB(){
            val query = queryBirthRecord()
            query.run()
        }

        fun queryBirthRecord():Query{
            val view = CouchLiteMgr.getInstance(StartApp.context).getView("BirthRecords")

            // The map is set only once per view instance; the version string lets Couchbase Lite
            // rebuild the index when the map function changes.
            if (view.map ==null) {
                // Keys are (baby id, size type) for non-deleted birth size records
                view.setMap({ props, emitter ->
                    val type = props.get("type") as String

                    val sizeType = props.get("sizeType")
                    if (type.equals(DocType.DOC_TYPE_BABY_SIZE.name) && sizeType==1) {
                        val sm = CouchLiteMgr.getInstance(StartApp.context)
                        if(!sm.isMarkedDeleted(props))
                            emitter.emit(arrayOf(props.get("sizeBabyModel"), props.get("sizeType")), props.get("documentID"))
                    }
                }, "4")
            }

            return  view.createQuery()
        }
    }
}
