/*
 * Reads and writes the app's user settings and tracking settings in a Couchbase Lite database
 * through the shared CouchLiteMgr instance. Three views serve the queries: live user settings, all
 * user settings, and tracking settings. Each view registers its map function on first use, and its
 * query rows become models through ModelMgr.docToModel. New models take their id and channels from
 * a freshly created document before ModelMgr.save stores them. Loading goes through
 * userSettingInstance, which keeps only documents that pass validate, and saveOrUpdate chooses
 * save or update from the live user settings count. Most readers catch every exception, log it and
 * return an empty, zero or null result.
 */
package com.galbetra.babynursing.settings

import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.PumpingSetting
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.types.TrackingType
import timber.log.Timber

/**
 * Holds only companion functions, so every call is static and no state lives in the class itself.
 */
class SettingsCouchMgr {
    companion object {
        fun deletedSettingsQuery(): Query {
            val mDatabase = CouchLiteMgr.getInstance(StartApp.context).mDatabase
            // Map functions are not stored in the database, so one is registered only when the
            // view has none in this process. Changing the version string makes Couchbase Lite
            // rebuild the index.
            val view = mDatabase.getView("DeletedUserSettings")

            if (view.getMap() == null) {

                // A document whose type field is missing or not a string makes the cast below
                // throw inside the map function.
                val mapper = Mapper { map, emitter ->

                    val type = map["type"] as String
                    if (type == DocType.DOC_TYPE_USER_SETTINGS.name) {
                        if (type == DocType.DOC_TYPE_USER_SETTINGS.name) {
                            // Emits every user settings document, keyed by type with documentID as
                            // value, with no check of the deleted mark.
                            emitter.emit(type, map["documentID"])
                        }
                    }
                }

                val version = "1"
                view.setMap(mapper, version)
            }

            val query = view.createQuery()
            return query
        }

        fun getUserSettingsList(): ArrayList<UserSettings>{
            var userSettingsList = arrayListOf<UserSettings>()
            try {
                val query = userSettingsQuery()
                val results = query.run()
                Timber.d("number of userSettings: " + results.count)

                // Every row is appended to the list, including the later rows that were just
                // deleted.
                while (results.hasNext()) {
                    val row = results.next()
                    val doc = row.document
                    val userSettings = ModelMgr.docToModel(doc,UserSettings::class.java)
                    // Only the first user settings document is kept; later ones are deleted
                    if (userSettingsList.size > 0) {
                        ModelMgr.deleteModel(userSettings)
                        Timber.d("removed user settings")
                    }
                    userSettingsList.add(userSettings)
                }
            } catch (e: Exception) {
                // On a failure the rows gathered so far are returned.
                e.printStackTrace()
                Timber.e(e.message)
            }

            return userSettingsList
        }

        fun indexDB() {

            var query = userSettingsQuery()
            // Running the query makes Couchbase Lite bring the UserSettings index up to date, so
            // later queries start from a built index.
            query.run()

        }

        fun insertPumpingTrackingSetting(): PumpingSetting {
            // The new document supplies only the id. The channel list is copied from the manager
            // before assignDefaults fills the remaining fields.
            val doc = CouchLiteMgr.getInstance(StartApp.context).createDocument()
            var trackingSetting = PumpingSetting(TrackingType.TrackingTypePumping)
            trackingSetting.id = doc.id
            trackingSetting.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
            trackingSetting.assignDefaults()

            return trackingSetting
        }

        fun insertTrackingSetting(trackingType: TrackingType): TrackingSetting {
            // Same steps as insertPumpingTrackingSetting, but it builds a plain TrackingSetting
            // for whichever type is passed.
            val doc = CouchLiteMgr.getInstance(StartApp.context).createDocument()
            val trackingSetting = TrackingSetting(trackingType)
            trackingSetting.id = doc.id
            trackingSetting.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
            trackingSetting.assignDefaults()

            return trackingSetting
        }

        fun refreshSettings() {

            // Reloads the stored copy of the current singleton by its id; when nothing is found
            // the existing instance stays in place.
            var userSettings = ModelMgr.modelForId(UserSettings.getInstance().id, UserSettings::class.java)
            if (userSettings != null) {
                UserSettings.setInstance(userSettings)
            }

            // Every changed flag is set true whether or not the reload found a document, so each
            // tracking type treats its settings as changed.
            UserSettings.getInstance().hasSleepingSettingsChanged = true
            UserSettings.getInstance().hasNursingSettingsChanged = true
            UserSettings.getInstance().hasPumpingSettingsChanged = true
            UserSettings.getInstance().hasBathSettingsChanged = true
            UserSettings.getInstance().hasBottleSettingsChanged = true
            UserSettings.getInstance().hasDiaperSettingsChanged = true
            UserSettings.getInstance().hasActivitySettingsChanged = true
            UserSettings.getInstance().hasSolidsActivityChanged = true
        }

        fun removeUserSettings(): Int {
            var total = 0;
            var userSettings: UserSettings

            try {
                val query = userSettingsQuery()
                val results = query.run()

                while (results.hasNext()) {
                    val row = results.next()
                    val doc = row.document
                    userSettings = ModelMgr.docToModel(doc, UserSettings::class.java)


                    Timber.d("------------------------------removing current userSettings------------------------------")
                    // Each live user settings document is deleted in turn; an exception stops the
                    // loop and leaves the remaining documents in place.
                    ModelMgr.deleteModel(userSettings)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e.message)
            }

            return total
        }

        fun save(userSettings: UserSettings): String {
            Timber.d("Save User Settings")
            // A new document is created on every call, so the model's previous id is overwritten
            // with the new document's id.
            val doc = CouchLiteMgr.getInstance(StartApp.context).createDocument()
            userSettings.id = doc.id
            userSettings.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
            ModelMgr.save(userSettings)

            return doc.id
        }

        fun saveOrUpdate(userSettings: UserSettings): String {
            var docId: String
            // userSettingCount also returns 0 when its query throws, which routes that case to
            // save. For example, a count of 0 calls save and returns a new id, while a count of 2
            // calls update and returns the model's existing id.
            val settingsCount = userSettingCount()
            if (settingsCount == 0) {
                docId = save(userSettings)
            } else {
                docId = update(userSettings)
            }
            return docId
        }

        fun trackingSettingsCount(): Int {
            val results = ArrayList<Any>()
            var count = 0;

            try {
                val query = trackingSettingsQuery()
                // The count is read before iterating, and the loop only logs each document's
                // properties.
                val resultEnum = query.run()

                Timber.d("number of trackingSettings: "+ resultEnum.count + "\t expected: 10" )
                count = resultEnum.count

                while (resultEnum.hasNext()) {
                    val row = resultEnum.next()
                    val props = row.document.properties
                    Timber.d("tracking props "+ props)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e.message)
            }

            return count
        }

        fun trackingSettingsQuery(): Query {
            val mDatabase = CouchLiteMgr.getInstance(StartApp.context).mDatabase
            val view = mDatabase.getView("TrackingSettings")

            // Registered once per process like the other views; version "2" ties the stored index
            // to this map function.
            if (view.getMap() == null) {

                val mapper = Mapper { map, emitter ->
                    val type = map["type"] as String
                    if (type == DocType.DOC_TYPE_TRACKING_SETTING.name) {
                        // Only tracking setting documents that isMarkedDeleted does not flag are
                        // emitted.
                        if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(map)) {
                            emitter.emit(type, map["documentID"])
                        }
                    }
                }

                val version = "2"
                view.setMap(mapper, version)
            }

            val query = view.createQuery()
            return query
        }

        fun update(userSettings: UserSettings): String {
            Timber.d("Update userSettings doc: " + userSettings.id)
            // The singleton is replaced before saving, so UserSettings.getInstance returns the
            // passed model even if the save throws.
            UserSettings.setInstance(userSettings)
            ModelMgr.save(userSettings)
            return userSettings.id
        }

        fun userSettingCount(): Int {

            try {
                val query = userSettingsQuery()
                val results = query.run()

                // Counts user settings documents not marked deleted; any exception gives 0
                // instead.
                return results.count

            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e.message)
            }

            return 0
        }

        fun userSettingInstance(): UserSettings? {
            var userSettings: UserSettings? = null

            try {
                val query = userSettingsQuery()
                val results = query.run()
                Timber.d("number of userSettings: " + results.count)


                // The first document that passes validate wins. Invalid documents are skipped, not
                // deleted.
                while (results.hasNext()) {
                    val row = results.next()
                    val doc = row.document
                    val userSettingsProps = doc.properties

                    val result = validate(userSettingsProps)
                    if (result) {
                        userSettings = ModelMgr.docToModel(doc, UserSettings::class.java)
                        Timber.d("userSettingsProps: " + userSettingsProps)
                        break
                    }
                }

                // Fall back to user settings documents that were marked deleted
                if (userSettings == null) {
                    // Runs only when no live document passed validate. It walks every user
                    // settings document, deleted or not, and takes the first valid one. Null comes
                    // back when none pass.
                    val deletedQuery = deletedSettingsQuery()
                    val deletedResults = deletedQuery.run()
                    Timber.d("number of userSettings: " + results.count)

                    while (deletedResults.hasNext()) {
                        val row = deletedResults.next()
                        val doc = row.document
                        val userSettingsProps = doc.properties

                        val result = validate(userSettingsProps)
                        if (result) {
                            userSettings = ModelMgr.docToModel(doc, UserSettings::class.java)
                            Timber.d("userSettingsProps: " + userSettingsProps)
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e.message)
            }

            return userSettings
        }

        fun userSettingsQuery(): Query {
            val mDatabase = CouchLiteMgr.getInstance(StartApp.context).mDatabase
            val view = mDatabase.getView("UserSettings")

            if (view.getMap() == null) {

                // Same map as the all-settings view plus the isMarkedDeleted check. This live set
                // feeds the count, list, removal, index and load functions.
                val mapper = Mapper { map, emitter ->

                    val type = map["type"] as String
                    if (type == DocType.DOC_TYPE_USER_SETTINGS.name) {
                        if (type == DocType.DOC_TYPE_USER_SETTINGS.name) {
                            if (!CouchLiteMgr.getInstance(StartApp.context).isMarkedDeleted(map)) {
                                emitter.emit(type, map["documentID"])
                            }
                        }
                    }
                }

                val version = "1"
                view.setMap(mapper, version)
            }

            val query = view.createQuery()
            return query
        }

        // Every "...settings" key must hold a non-empty string
        fun validate(props: Map<String, Any?>): Boolean {

            // Any key containing a match is checked, including longer keys such as
            // hasNursingSettingsChanged. The letters before settings may be empty, so a bare
            // settings key counts too.
            val regex = Regex("[a-zA-Z]*[sS]ettings")
            for (key in props.keys) {
                if (regex.containsMatchIn(key)) {
                    Timber.d("found valid user settings")
                    val value = props[key]

                    // A null, empty or non-string value fails. For example, a map holding
                    // nursingSettings as "" gives false, while a map with no matching key gives
                    // true.
                    if ((value as? String).isNullOrEmpty()) {
                        return false
                    }
                }
            }

            return true
        }
    }
}
