/*
 * Stores and queries user-selectable category values as Couchbase Lite documents: nursing
 * positions, bottle contents, diaper brands and sizes, meal types, doctor visit reasons and
 * activities. Two map views index these documents, one keyed by category and sort order for
 * listing, the other by category and name for spotting duplicates. insertNewCustomType builds
 * CustomType models tied to newly created documents. setupCustomTypes seeds the default set
 * through it and hands each model to ModelMgr to save, and customTypes reads one category back in
 * order. All database access goes through the CouchLiteMgr singleton obtained from the application
 * context.
 */
package com.galbetra.babynursing.managers

import com.couchbase.lite.Document
import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.model.CustomType
import com.galbetra.babynursing.types.CustomTypes
import com.galbetra.babynursing.types.DocType

import java.util.ArrayList
import java.util.Date

import timber.log.Timber

object CustomTypesCouchMgr {

    /**
     * Registers the map only the first time, keyed by [customType, orderValue] with the document
     * id as value. It skips documents of other types and ones CouchLiteMgr marks deleted.
     * Couchbase Lite rebuilds the index when the version string passed to setMap changes, so that
     * string must change whenever the map function does.
     */
    private fun allCustomTypesQuery(): Query {
        val type = "AllCustomTypeQuery"
        val mgr = CouchLiteMgr.getInstance(StartApp.context)
        val view = mgr.getView(type)
        if (view.map == null) {
            view.setMap({ document, emitter ->
                if (document["type"] as String == DocType.DOC_TYPE_CUSTOM_TYPE.name) {
                    if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
                        emitter.emit(
                            arrayOf(document["customType"], document["orderValue"]),
                            document["documentID"]
                        )
                    }

                }
            }, "2")
        }
        return view.createQuery()
    }

    //region Collision query

    private fun customTypesCollisionQuery(): Query {
        // Follows the same pattern as the listing view but is keyed by [customType, name], so an
        // exact key range finds documents with a given name in a category.
        val type = "collisionQuery"
        val mgr = CouchLiteMgr.getInstance(StartApp.context)
        val view = mgr.getView(type)
        if (view.map == null) {
            view.setMap({ document, emitter ->
                if (document["type"] as String == DocType.DOC_TYPE_CUSTOM_TYPE.name) {
                    if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(document)) {
                        emitter.emit(
                            arrayOf(document["customType"], document["name"]),
                            document["documentID"]
                        )
                    }

                }
            }, "1")
        }
        return view.createQuery()
    }

    //endregion

    //region Object/model actions

    private fun doesCustomTypeExist(name: String, customType: Int): Boolean {
        // Looks up the single key [customType, name] by using it as both start and end key. Any
        // query failure is logged and reported as no match, so the caller goes on to create a
        // document.
        var count = 0
        try {
            val query = customTypesCollisionQuery()
            query.startKey = arrayOf(customType, name)
            query.endKey = arrayOf(customType, name)
            count = query.run().count
        } catch (e: Exception) {
            Timber.e(e.message)
            return false
        }

        return if (count == 0) false else true
    }

    /**
     * Returns the category's rows sorted by orderValue between 0.0 and 100, turning each row's
     * document into a CustomType through ModelMgr. On a query error it returns the rows gathered
     * so far, possibly none.
     */
    fun customTypes(customType: Int): ArrayList<CustomType> {
        val list = ArrayList<CustomType>()
        try {
            val query = allCustomTypesQuery()
            query.startKey = arrayOf(customType, 0.0)
            query.endKey = arrayOf(customType, 100)

            val result = query.run()
            list.ensureCapacity(result.count)
            Timber.d("number of custom types: " + result.count)
            while (result.hasNext()) {
                val row = result.next()
                val newDoc = row.document
                list.add(ModelMgr.docToModel(newDoc, CustomType::class.java))
            }
        } catch (e: Exception) {
            Timber.e(e.message)
        }

        return list
    }

    /**
     * Runs each query once so that both views build their indexes before the first real lookup.
     */
    fun indexDB() {
        allCustomTypesQuery().run()
        customTypesCollisionQuery().run()
    }

    //endregion

    //region Custom type creation

    fun insertNewCustomType(name: String, type: Int, orderValue: Double): CustomType {
        // Creates a document only when no live custom type already has this name in this category;
        // otherwise the model is built with no document behind it and its id set to an empty
        // string. It never saves, so the caller must pass the result to ModelMgr.save.
        var newDoc: Document? = null

        val recordExists = doesCustomTypeExist(name, type)
        if (!recordExists) {
            newDoc = CouchLiteMgr.getInstance(StartApp.context).mDatabase.createDocument()
        }
        val ct = CustomType()
        ct.customType = type
        ct.name = name
        ct.createdTS = Date()
        ct.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
        ct.isSystemType = false
        ct.id = newDoc?.id ?: ""
        ct.type = DocType.DOC_TYPE_CUSTOM_TYPE.name
        ct.orderValue = orderValue
        return ct
    }

    /**
     * This overload lets callers set isSystemType themselves. It creates a document without
     * checking for duplicates, and it does not save either.
     */
    fun insertNewCustomType(
        name: String,
        type: Int,
        isSystem: Boolean,
        orderValue: Double
    ): CustomType {

        val database = CouchLiteMgr.getInstance(StartApp.context).mDatabase
        val newDoc =
            if (database != null) database.createDocument() else null

        val ct = CustomType()
        ct.customType = type
        ct.name = name
        ct.createdTS = Date()
        ct.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
        ct.isSystemType = isSystem
        ct.id = newDoc!!.id
        ct.type = DocType.DOC_TYPE_CUSTOM_TYPE.name
        ct.orderValue = orderValue
        return ct
    }

    //endregion

    //region Setup methods
    fun setupCustomTypes() {
        // The capacity of 52 matches the seeds below: 4 positions, 8 bottle types, 18 brands, 7
        // sizes, 6 meals, 5 visit reasons and 4 activities.
        val customTypes = ArrayList<CustomType>(52)
        var nursingPosition = CustomTypes.NursingPosition
        // Each category is stored under its CustomTypes ordinal, and the order values 0.0, 1.0 and
        // so on set the listing order that customTypes returns.
        customTypes.add(insertNewCustomType("Cradle Hold", nursingPosition.ordinal, 0.0))
        customTypes.add(insertNewCustomType("Crossover Hold", nursingPosition.ordinal, 1.0))
        customTypes.add(insertNewCustomType("Clutch/Football Hold", nursingPosition.ordinal, 2.0))
        customTypes.add(insertNewCustomType("Side-Lying Hold", nursingPosition.ordinal, 3.0))

        val bottleType = CustomTypes.BottleType
        customTypes.add(insertNewCustomType("Breast Milk", bottleType.ordinal, 0.0))
        customTypes.add(insertNewCustomType("Formula", bottleType.ordinal, 1.0))
        customTypes.add(insertNewCustomType("Cow's Milk", bottleType.ordinal, 2.0))
        customTypes.add(insertNewCustomType("Soy Milk", bottleType.ordinal, 3.0))
        customTypes.add(insertNewCustomType("Water", bottleType.ordinal, 4.0))
        customTypes.add(insertNewCustomType("Apple Juice", bottleType.ordinal, 5.0))
        customTypes.add(insertNewCustomType("Orange Juice", bottleType.ordinal, 6.0))
        customTypes.add(insertNewCustomType("Cranberry Juice", bottleType.ordinal, 7.0))

        val diaperBrand = CustomTypes.DiaperBrand
        customTypes.add(insertNewCustomType("Babies R Us", diaperBrand.ordinal, 0.0))
        customTypes.add(insertNewCustomType("Bumkins", diaperBrand.ordinal, 1.0))
        customTypes.add(insertNewCustomType("bumGenius", diaperBrand.ordinal, 2.0))
        customTypes.add(insertNewCustomType("Charlie Banana", diaperBrand.ordinal, 3.0))
        customTypes.add(insertNewCustomType("CuteyBaby", diaperBrand.ordinal, 4.0))
        customTypes.add(insertNewCustomType("Earths Best", diaperBrand.ordinal, 5.0))
        customTypes.add(insertNewCustomType("Fisher-Price ", diaperBrand.ordinal, 6.0))
        customTypes.add(insertNewCustomType("gDiapers", diaperBrand.ordinal, 7.0))
        customTypes.add(insertNewCustomType("Hain Celestial", diaperBrand.ordinal, 8.0))
        customTypes.add(insertNewCustomType("Huggies", diaperBrand.ordinal, 9.0))
        customTypes.add(insertNewCustomType("I-Play", diaperBrand.ordinal, 10.0))
        customTypes.add(insertNewCustomType("Kimberly Clark", diaperBrand.ordinal, 11.0))
        customTypes.add(insertNewCustomType("Kushies Baby", diaperBrand.ordinal, 12.0))
        customTypes.add(insertNewCustomType("Nature Babycare", diaperBrand.ordinal, 13.0))
        customTypes.add(insertNewCustomType("Pampers", diaperBrand.ordinal, 14.0))
        customTypes.add(insertNewCustomType("Procter & Gamble", diaperBrand.ordinal, 15.0))
        customTypes.add(insertNewCustomType("Select Kids", diaperBrand.ordinal, 16.0))
        customTypes.add(insertNewCustomType("Seventh Generation", diaperBrand.ordinal, 17.0))

        val diaperSize = CustomTypes.DiaperSize
        customTypes.add(insertNewCustomType("N", diaperSize.ordinal, 0.0))
        customTypes.add(insertNewCustomType("1", diaperSize.ordinal, 1.0))
        customTypes.add(insertNewCustomType("2", diaperSize.ordinal, 2.0))
        customTypes.add(insertNewCustomType("3", diaperSize.ordinal, 3.0))
        customTypes.add(insertNewCustomType("4", diaperSize.ordinal, 4.0))
        customTypes.add(insertNewCustomType("5", diaperSize.ordinal, 5.0))
        customTypes.add(insertNewCustomType("6", diaperSize.ordinal, 6.0))

        val mealType = CustomTypes.MealType
        customTypes.add(insertNewCustomType("Breakfast", mealType.ordinal, 0.0))
        customTypes.add(insertNewCustomType("Brunch", mealType.ordinal, 1.0))
        customTypes.add(insertNewCustomType("Lunch", mealType.ordinal, 2.0))
        customTypes.add(insertNewCustomType("Snack", mealType.ordinal, 3.0))
        customTypes.add(insertNewCustomType("Dinner", mealType.ordinal, 4.0))
        customTypes.add(insertNewCustomType("Supper", mealType.ordinal, 5.0))


        val drVisit = CustomTypes.DrVisit
        customTypes.add(insertNewCustomType("Checkup", drVisit.ordinal, 0.0))
        customTypes.add(insertNewCustomType("Follow up", drVisit.ordinal, 1.0))
        customTypes.add(insertNewCustomType("Illness", drVisit.ordinal, 2.0))
        customTypes.add(insertNewCustomType("Injury", drVisit.ordinal, 3.0))
        customTypes.add(insertNewCustomType("Vaccination", drVisit.ordinal, 4.0))

        val activityType = CustomTypes.ActivityType
        customTypes.add(insertNewCustomType("Tummy Time", activityType.ordinal, 0.0))
        customTypes.add(insertNewCustomType("Play Time", activityType.ordinal, 1.0))
        customTypes.add(insertNewCustomType("Story Time", activityType.ordinal, 2.0))
        customTypes.add(insertNewCustomType("TV Time", activityType.ordinal, 3.0))

        // Documents are written only here, after all models are built; a seed whose name already
        // exists in its category reaches save without a backing document.
        for (ct in customTypes) {
            ModelMgr.save(ct)
        }
    }

    //endregion

}
