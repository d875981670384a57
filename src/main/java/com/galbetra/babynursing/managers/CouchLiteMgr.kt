/*
 * Keeps a local Couchbase Lite database of baby-tracking records and syncs it with a remote
 * gateway. getInstance builds one shared manager, and its constructor runs setup, which creates
 * the JSON mapper, the database, the authenticator, the starting channel list and the push filter.
 * Map/reduce views select babies, weather entries and in-progress ("live") tracking records, and
 * ModelMgr turns the rows into model objects. Pull and push replications report to changed(). The
 * pull handler then tells Observers that sync has gone idle, holding the notice back briefly on a
 * dedicated HandlerThread.
 */
package com.galbetra.babynursing.managers

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseOptions
import com.couchbase.lite.Document
import com.couchbase.lite.Emitter
import com.couchbase.lite.Manager
import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.couchbase.lite.View
import com.couchbase.lite.android.AndroidContext
import com.couchbase.lite.auth.Authenticator
import com.couchbase.lite.auth.AuthenticatorFactory
import com.couchbase.lite.replicator.Replication
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.galbetra.babynursing.model.Activity
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.model.Weather
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.types.Extra
import timber.log.Timber
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Observable
import java.util.Observer
import java.util.TimeZone

/**
 * Observable lets screens hear when pull sync goes idle. Replication.ChangeListener lets both
 * replications created here send their status changes to changed().
 */
class CouchLiteMgr(context: Context) : Observable(), Replication.ChangeListener {


    /**
     * Set up in setup(). Unknown JSON properties are ignored, unquoted field names are accepted,
     * and dates are written and read through mMapperDateFormat in UTC.
     */
    lateinit var mObjectMapper: ObjectMapper

    val DEFAULT_CBL_CHANNEL_ID = "DEFAULT_CBL_CHANNEL_ID"
    val DEFAULT_SYNCED_EMAIL = "DEFAULT_SYNCED_EMAIL"
    val SYNC_USERNAME = "<SYNC_USERNAME>"
    val SYNC_PASSWORD = "<SYNC_PASSWORD>"
    val SYNC_URL_HTTP = "https://sync-gateway.example/db/"
    /**
     * Opened in setup() with create enabled, so the database is made on first launch.
     */
    val DB_NAME = "baby-nursing-cb"
    val STORAGE_TYPE = "SQLite"

    /**
     * Lets addObserver log its message once. setupSettingsForSync resets it on every sync start.
     */
    private var hasPrintedSyncMessage = false;
    /**
     * Limits the "SYNC TIME OUT" log to once per run of close idle events. It is cleared whenever
     * observers are actually notified.
     */
    private var hasPrintedTimeout = false;
    /**
     * Set true when sync settings are prepared. startPull/startPush clear it when they refuse to
     * start, and addObserver checks it.
     */
    private var isSyncActive = false;
    /**
     * Runs delayed idle notifications on mSyncHandlerThread. Both are lateinit and exist only
     * after setupSettingsForSync.
     */
    private lateinit var mSyncHandler: Handler
    private lateinit var mSyncHandlerThread: HandlerThread
    /**
     * Built once on the first early idle event and reused after that. Before each repost it is
     * removed from the handler, so only one delayed notification is ever pending.
     */
    private var mSyncRunnable: Runnable? = null

    /*fields*/
    var mChannelIds = ArrayList<String>()
    var mNoPullChannelIds = ArrayList<String>()
    /**
     * Set by startReplicationNonContinuous. changedEventPull calls it when a non-continuous pull
     * stops, then sets it to null, so it fires at most once per start.
     */
    private var nonContinuousSyncListener: NonContinuousSyncListener? = null
    //** CouchLite fields  */
    lateinit var mDatabase: Database
    lateinit var mManager: Manager
    var mAuthenticator: Authenticator? = null
    /**
     * Both replications are null until startPull/startPush first create them, then kept and
     * reconfigured on later starts. changed() compares event sources against them.
     */
    var mPull: Replication? = null
    var mPush: Replication? = null
    /** date formats */
    val mMapperDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    /**
     * Same pattern as mMapperDateFormat but without the literal Z. convertToDateString adds the Z
     * itself, and setup switches both formats to UTC.
     */
    var mDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
    /**
     * Runs setup on construction, so getInstance returns a manager whose database has already been
     * opened, unless setup caught an exception.
     */
    init {
        setup(context)
    }
    companion object {
        private val lock = Any();
        @Volatile private var instance: CouchLiteMgr? = null;

        fun getInstance(context: Context): CouchLiteMgr {
            if (instance == null) {
                synchronized(lock) {
                    if (instance == null) {
                        instance = CouchLiteMgr(context);
                    }
                }
            }
            return instance!!;
        }
    }
    /**
     * Every step is inside one try. If an exception occurs partway, it is printed and construction
     * goes on, so later steps are skipped and the lateinit fields they set stay uninitialized.
     */
    fun setup(context: Context) {
        try {
            //creating object mapper for Couch
            mObjectMapper = ObjectMapper()
            // Stored documents can hold extra fields the models lack, and they still map. Because
            // FAIL_ON_EMPTY_BEANS is on, serializing a type with no properties throws.
            mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            mObjectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false)
            mObjectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, true)
            mObjectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true)

            //time zone
            val tz = TimeZone.getTimeZone("UTC")
            // Both formats must use UTC, so the literal Z in the mapper pattern is correct. For
            // example, 12:00 local time at UTC+2 is written "…T10:00:00.000Z".
            mMapperDateFormat.timeZone = tz;
            mDateFormat.timeZone = tz;
            mObjectMapper.setDateFormat(mMapperDateFormat)

            mManager = Manager(AndroidContext(context), Manager.DEFAULT_OPTIONS);


            val dbOpts = DatabaseOptions()
            dbOpts.setCreate(true)
            dbOpts.setStorageType("SQLite")
            mDatabase = mManager.openDatabase(DB_NAME, dbOpts);

            // One basic authenticator, shared by the pull and push replications.
            // startPull/startPush refuse to run when it is null.
            mAuthenticator = AuthenticatorFactory.createBasicAuthenticator(SYNC_USERNAME, SYNC_PASSWORD)

            // The saved default channel is the only way setup fills mChannelIds. An empty or
            // missing preference leaves the list empty, and then replication will not start.
            var default_channel_id = SharedPreferencesMgr.getPreferences(context).getString(Extra.KEY_DEFAULT_CHANNEL_ID.name, "")
            if(default_channel_id!=null && !default_channel_id.isEmpty()){
                if (!mChannelIds.contains(default_channel_id)){
                    mChannelIds.add(default_channel_id)
                    Timber.d("default channelID: $default_channel_id")
                }
            }

             // Registers the filter that startPush names as "PushFilter". A null revision, a null
             // document or a missing "type" property returns false. Otherwise canDocumentBePushed
             // decides. The filter parameters (p) are not read.
             mDatabase!!.setFilter("PushFilter"){ revision, p -> revision?.run {
                    (revision.document?.run {
                        run {
                            if(getProperty("type")==null){
                                return@setFilter false;
                            }
                            return@setFilter canDocumentBePushed(revision.document);
                        }
                    } ?: run {
                        return@setFilter false;
                    })
             } ?: run { false }}


        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    fun getDocument(id: String): Document? {
        return mDatabase.getDocument(id)
    }

    /**
     * Same lookup as getDocument. Both return whatever mDatabase.getDocument gives for the id.
     */
    fun documentWithId(docId: String): Document? {
        return mDatabase.getDocument(docId)
    }

    // Property forms, as callers read them.
    val allBabies: ArrayList<Baby> @JvmName("allBabiesProperty") get() = getAllBabies()
    val babyCount: Int @JvmName("babyCountProperty") get() = getBabyCount()
    val allDocumentsEnumerator: Query @JvmName("allDocumentsEnumeratorProperty") get() = getAllDocumentsEnumerator()

    /**
     * Runs the "Babies" view, maps each row's document to a Baby, and sorts by name. If anything
     * throws partway, the babies read so far are still sorted and returned. An error at the start
     * gives an empty list.
     */
    fun getAllBabies(): ArrayList<Baby> {
        var babies = ArrayList<Baby>()
        try {
            val child_query = babiesQuery()
            val enumerator = child_query.run()

            Timber.d("How many babies: " + enumerator.count)
            while (enumerator.hasNext()) {
                val row = enumerator.next()
                val document = row.document
                val jsonprops = document.properties
                Timber.d("babyId props:" + jsonprops)
                val child = ModelMgr.docToModel(document, Baby::class.java)
                // isBoy is taken straight from the raw properties. A missing or non-Boolean value
                // becomes false.
                child.isBoy = (jsonprops["isBoy"] as? Boolean) ?: false
                babies.add(child)
            }
        } catch (e: Exception) {
            Timber.e(e.message)
        }
        // The sort ignores case in the default locale. For example, ["ben", "Anna"] becomes
        // ["Anna", "ben"], and equal names keep their query order because the sort is stable.
        babies.sortWith(Comparator { ch1, ch2 -> ch1.name.lowercase(Locale.getDefault()).compareTo(ch2.name.lowercase(Locale.getDefault())) })
        return babies
    }

    /**
     * Counts the rows of the same "Babies" view used by getAllBabies. Returns 0 when the query
     * throws.
     */
    fun getBabyCount(): Int{
        try {
            val child_query = babiesQuery()
            val enumerator = child_query.run()

            Timber.d("How many babies: " + enumerator.count)
            return enumerator.count
        } catch (e: Exception) {
            Timber.e(e.message)
        }
        return 0;
    }

    fun createDocument(): Document {
        Timber.d("created new document")
        return mDatabase.createDocument()
    }

    fun getAllDocumentsEnumerator(): Query{
        return mDatabase.createAllDocumentsQuery()
    }
    /**
     * The new document only supplies a fresh id. Nothing here writes the Nursing's properties to
     * it, so the record is stored only if a caller saves it.
     */
    fun insertNursing(baby: Baby): Nursing{
        var doc = mDatabase.createDocument()
        var nurs = Nursing(baby);
        nurs.id = doc.id
        nurs.createdTS = Date()
        nurs.cblChannel = mChannelIds
        nurs.type = DocType.DOC_TYPE_NURSING.name
        return nurs
    }
    /**
     * As in insertNursing, the created document supplies the id. ModelMgr.save then stores the
     * Baby under that id, with the current channel list attached.
     */
    fun saveBaby(name: String, isBoy: Boolean, birthday: Date, bloodType: String): Baby {
        var doc = mDatabase.createDocument()
        var child = Baby()
        child.name = name
        child.isBoy = isBoy
        child.birthday = birthday
        child.id = doc.id
        child.createdTS = Date()
        child.bloodType = bloodType
        child.cblChannel = mChannelIds

        ModelMgr.save(child)
        return child;
    }
    /**
     * The map function is set only while the view has none, tagged version "1". Couchbase Lite
     * rebuilds the index when the version string changes, so any change to the map logic needs a
     * new version. The index skips soft-deleted babies (those with markDocDeletedDate) and keys
     * each row by type.
     */
    fun babiesQuery(): Query {
        val view = mDatabase!!.getView("Babies")

        if (view.getMap() == null) {

            val map = object : Mapper {
                override fun map(document: Map<String, Any>, emitter: Emitter) {
                    val objectId = document.get("type") as String
                    if (objectId == DocType.DOC_TYPE_BABY.name && !isMarkedDeleted(document)) {
                        emitter.emit(objectId, document.get("documentID"))
                    }
                }
            }

            view.setMap(map, "1")
        }
        return view.createQuery()
    }

    /**
     * Rows are keyed by the "date" property, so a descending query gives the newest date first. A
     * weather document without a date is keyed by its whole property map instead. The map is
     * version "2".
     */
    fun weatherQuery(): Query {
        val view = mDatabase!!.getView("weather")
        try {
            if (view.map == null) {
                view.setMap(Mapper { document, emitter ->
                    val objectId = document["type"] as? String
                    if (objectId == DocType.WEATHER.name) {
                        if (document["date"] == null)
                            emitter.emit(document, document["documentID"])
                        else
                            emitter.emit(document["date"], document["documentID"])
                    }
                }, "2")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return view.createQuery();
    }


    /**
     * Indexes nursing, pumping, bath, activity and sleeping documents whose own live flag is set.
     * Each type has its own flag name. Other types have no flag name and are never emitted.
     */
    fun liveRecordsQuery(): Query {
        val view = mDatabase!!.getView("liveRecordsQuery")
        try {
            if (view.map == null) {
                view.setMap(Mapper { map, emitter ->
                    val objectType = map["type"] as String
                    var liveKey: String? = null

                    if (objectType == DocType.DOC_TYPE_NURSING.name) {
                        liveKey = "liveNursing"
                    } else if (objectType == DocType.DOC_TYPE_PUMPING.name) {
                        liveKey = "livePumping"
                    } else if (objectType == DocType.DOC_TYPE_BATH_TIME.name) {
                        liveKey = "liveBathTime"
                    } else if (objectType == DocType.DOC_TYPE_ACTIVITY.name) {
                        liveKey = "liveActivity"
                    } else if (objectType == DocType.DOC_TYPE_SLEEPING.name) {
                        liveKey = "liveSleeping"
                    }
                    if (liveKey != null) {
                        val robj =  map[liveKey];
                        // A flag counts as live when it is Boolean true or the Int 1. A value of
                        // 2, for example, is not indexed here, even though isLive treats 2 as
                        // live.
                        val isLive = if (map[liveKey] != null) robj as? Boolean ?: (robj as? Int)?.run{this==1} ?: false else false
                        if (isLive) {
                            emitter.emit(map, map["documentID"])
                        }
                    }
                }, "1")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return view.createQuery()

    }


    /**
     * Soft deletion: any non-null markDocDeletedDate counts as deleted, whatever its value.
     */
    fun isMarkedDeleted(document: Map<String, Any>): Boolean {
        return document["markDocDeletedDate"] != null
    }

    /**
     * Types are compared ignoring case. A document with no type passes, because equals on a null
     * String returns false for every compare.
     */
    fun canDocumentBePulled(document: Document): Boolean {
        Log.d("CouchLiteMgr", "Candocbepulled")

        var objectType = document.properties["type"] as? String
        if (objectType.equals(DocType.DOC_TYPE_CUSTOM_TYPE.name, ignoreCase = true)) {
            return false
        } else
            if (objectType.equals(DocType.DOC_TYPE_BABY_PHOTO.name, ignoreCase = true)) {
            return false
        } else if (objectType.equals(DocType.DOC_TYPE_BABY_RECORDING.name, ignoreCase = true)) {
            return false
        }

        return true
    }

    /**
     * Refuses documents with no type, photos and recordings. A tracking record is held back while
     * its live flag is set. For example, a nursing document with liveNursing = 1 is skipped, and
     * it is pushed on a later run once the flag is 0 or false. Custom-type and weather documents
     * are refused only on an exact-case match.
     */
    fun canDocumentBePushed(document: Document): Boolean {
        val objectType = document.getProperty("type") as? String
        objectType?.run {
            if (objectType.equals(DocType.DOC_TYPE_BABY_PHOTO.name, ignoreCase = true)) {
                return false
            } else if (objectType.equals(DocType.DOC_TYPE_BABY_RECORDING.name, ignoreCase = true)) {
                return false
            } else if (objectType.equals(DocType.DOC_TYPE_NURSING.name, ignoreCase = true)) {
                if (isLive(document, "liveNursing")) {
                    return false
                }
            } else if (objectType.equals(DocType.DOC_TYPE_PUMPING.name, ignoreCase = true)) {
                if (isLive(document, "livePumping")) {
                    return false
                }
            } else if (objectType.equals(DocType.DOC_TYPE_ACTIVITY.name, ignoreCase = true)) {

                if (isLive(document, "liveActivity")) {
                    return false
                }
            } else if (objectType.equals(DocType.DOC_TYPE_BATH_TIME.name, ignoreCase = true)) {

                if (isLive(document, "liveBathTime")) {
                    return false
                }
            } else if (objectType.equals(DocType.DOC_TYPE_SLEEPING.name, ignoreCase = true)) {
                if (isLive(document, "liveSleeping")) {
                    return false
                }
            }else if (objectType.equals(DocType.DOC_TYPE_CUSTOM_TYPE.name, ignoreCase = false)) {
               return false;
            }else if (objectType.equals(DocType.WEATHER.name, ignoreCase = false)) {
                return false;
            }
            return true
        }
        return false
    }

    /**
     * Int values count as live when non-zero, so 1 and 2 are both live. Any other value is live
     * only when it is Boolean true.
     */
    private fun isLive(document: Document, liveIdentifier: String): Boolean {
        val propObj = document.getProperty(liveIdentifier)
        if (propObj is Int) {
            return propObj != 0

        } else {
            return propObj as? Boolean ?: false
        }

    }

    /**
     * Runs the weather view in descending order and maps only the first row, the latest-dated
     * entry. Returns null when there are no rows or the query throws.
     */
    fun retrieveDailyWeatherObject(): Weather? {
        try {
            val query = weatherQuery()
            query.setDescending(true)
            val enumerator = query.run()
            if (enumerator.hasNext()) {
                val wth = enumerator.next().document
                Timber.d("found " + enumerator.count + " weathers")
                return ModelMgr.docToModel(wth, Weather::class.java);
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null


    }

    /**
     * A missing document does nothing. Delete failures are logged and not rethrown.
     */
    fun delete(id: String) {
        val doc = getDocument(id)
        doc?.let {
            try {
                doc!!.delete()
            } catch (e: Exception) {
                Timber.e("Delete Error: " + e.message)
            }
        }

    }

    /**
     * The time observers were last told about pull idle. It starts at construction and is used to
     * space out notifications in changedEventPull.
     */
    private var mSyncIdleDate = Date()

    /**
     * Rebuilt from SYNC_URL_HTTP on each read. A malformed URL is logged and gives null, and
     * startPull/startPush would then fail at their !!.
     */
    private val syncURL: URL?
        get() {
            var url: URL? = null
            try {
                url = URL(SYNC_URL_HTTP)
            } catch (me: Exception) {
                Timber.e("Invalid sync url" + me.message)
            }

            Timber.d("return URL " + url)
            return url
        }

    /**
     * The listener is stored before pull starts, so the pull's STOPPED event can reach it. Only
     * pull completion triggers it; push completion does not.
     */
    fun startReplicationNonContinuous(listener: NonContinuousSyncListener) {
        setupSettingsForSync()
        nonContinuousSyncListener = listener

        val isContinuous = false
        startPull(isContinuous)
        startPush(isContinuous)
    }

    /**
     * Both replications run continuously, and changedEventPull/changedEventPush restart them
     * whenever they stop.
     */
    fun startReplication() {
        setupSettingsForSync()

        val isContinuous = true
        startPull(isContinuous)
        startPush(isContinuous)
    }

    /**
     * Must run before any replication event arrives, because changedEventPull posts to
     * mSyncHandler. Each call starts a new HandlerThread and replaces the fields.
     */
    private fun setupSettingsForSync() {
        isSyncActive = true
        hasPrintedSyncMessage = false
        hasPrintedTimeout = false

        //create the sync handler
        mSyncHandlerThread = HandlerThread("sync_message_daemon", 1)
        mSyncHandlerThread.start()
        val looper = mSyncHandlerThread.looper
        mSyncHandler = Handler(looper)
    }

    /**
     * An observer is added only while sync is active. hasPrintedSyncMessage limits the log line to
     * the first call after each sync start.
     */
    override fun addObserver(o: Observer?) {
        if (isSyncActive) {
            super.addObserver(o)
        }

        if (!hasPrintedSyncMessage) {
            Timber.i("Trying to add observer, but sync is not active")
            hasPrintedSyncMessage = true
        }
    }

    /**
     * Each replication's status change is sent to its own handler. Copying the fields into locals
     * means each comparison reads the field only once.
     */
    override fun changed(event: Replication.ChangeEvent) {
        val pull = mPull
        if (pull != null && event.source == pull) {
            changedEventPull()
        }

        val push = mPush
        if (push != null && event.source == push) {
            changedEventPush()
        }

    }

    /**
     * ACTIVE logs progress only when more than 5 s have passed since the last idle notice. IDLE
     * more than 10 s after the last notice notifies observers at once. An earlier IDLE waits 5 s
     * instead, and each new early IDLE restarts that wait. Example: notices at 0 s, IDLE at 3 s
     * and again at 6 s lead to one notice at about 11 s. STOPPED restarts a continuous pull, or
     * else completes the non-continuous listener.
     */
    private fun changedEventPull() {
        val now = Date()
        val elapsedSeconds = (now.time - mSyncIdleDate.time) / 1000

        if (mPull?.status == Replication.ReplicationStatus.REPLICATION_ACTIVE) {
            if (elapsedSeconds > 5) {
                Timber.d("Pull Active count: ${mPull?.getCompletedChangesCount()} total: ${mPull?.getChangesCount()}")
            }
        } else if (Replication.ReplicationStatus.REPLICATION_IDLE == mPull?.status) {
            if (elapsedSeconds > 10) {
                Timber.d("Pull Idle")
                this.notifyObservers(mPull)

                mSyncIdleDate = now
                hasPrintedTimeout = false
                Timber.d("notifying")
            } else {
                if (!hasPrintedTimeout) {
                    Timber.i("SYNC TIME OUT")
                    hasPrintedTimeout = true
                }

                if (mSyncRunnable == null) {
                    mSyncRunnable = Runnable {
                        hasPrintedTimeout = false
                        this@CouchLiteMgr.notifyObservers(mPull)
                        mSyncIdleDate = Date()
                    }
                } else {
                    mSyncHandler.removeCallbacks(mSyncRunnable!!)
                }

                mSyncHandler.postDelayed(mSyncRunnable!!, 5000)
            }
        } else if (Replication.ReplicationStatus.REPLICATION_OFFLINE == mPull?.status) {
            Timber.d("Pull Offline" + mPull?.lastError)
        } else if (Replication.ReplicationStatus.REPLICATION_STOPPED == mPull?.status) {
            Timber.d("Pull stopped" + mPull?.lastError)
            if (mPull?.isContinuous == true) {
                mPull?.restart()
            } else {
                nonContinuousSyncListener?.onSyncCompleted()
                nonContinuousSyncListener = null
            }
        }


    }

    /**
     * Only logs push progress, except that a stopped continuous push is restarted.
     */
    private fun changedEventPush() {
        Timber.d("Is push continuous? " + mPush?.isContinuous)

        if (Replication.ReplicationStatus.REPLICATION_ACTIVE == mPush?.status) {
            Timber.d("Push Active count: ${mPush?.getCompletedChangesCount()} total: ${mPush?.getChangesCount()}")
        } else if (Replication.ReplicationStatus.REPLICATION_IDLE == mPush?.status) {
            Timber.d("Push Idle")
        } else if (Replication.ReplicationStatus.REPLICATION_OFFLINE == mPush?.status) {
            Timber.d("Push Offline")
        } else if (Replication.ReplicationStatus.REPLICATION_STOPPED == mPush?.status) {
            Timber.d("Push Stopped Error: ${mPush?.lastError}")
            if (mPush?.isContinuous == true) {
                mPush?.restart()
            }
        }
    }

    fun stopReplication() {
        mPull?.stop()
        mPush?.stop()
    }

    /**
     * mSyncHandlerThread exists only after a startReplication or startReplicationNonContinuous
     * call; without one there is no sync thread to stop.
     */
    fun onAppTerminate() {
        // isInitialized avoids the exception that reading a lateinit field before assignment would
        // throw.
        if (::mSyncHandlerThread.isInitialized) mSyncHandlerThread.quit()
    }

    fun stopPush() {
        mPush?.stop()
    }

    /**
     * Builds a new Manager and points mDatabase at the database named "testdb" in place of the one
     * setup opened. Any exception is logged and gives false, with mManager possibly already
     * replaced.
     */
    fun connectDatabase(context: Context): Boolean {
        try {

            Timber.d("Connecting to the Couchbase database")

            val manangerOptions = Manager.DEFAULT_OPTIONS
            val androidContext = AndroidContext(context)



            mManager = Manager(androidContext, manangerOptions)

            //db name has to be lower case
           var db: Database? = mManager!!.getDatabase("testdb")

            mDatabase = db as Database


        } catch (e: Exception) {
            Timber.e("Error: " + e)
            return false
        }

        return true
    }


    /**
     * Scans the shared live view and returns the first nursing row as a Nursing. Returns null if
     * there is none or the query throws. The next four methods follow the same pattern for their
     * own type.
     */
    fun liveNursingRecord(): Nursing? {
        try {
            val live_query = liveRecordsQuery()
            val enumerator = live_query.run()

            while (enumerator.hasNext()) {
                val row = enumerator.next()
                val document = row.document

                if (document != null) {
                    val type = document.properties["type"] as? String
                    if (type == DocType.DOC_TYPE_NURSING.name) {
                        return ModelMgr.docToModel( document, Nursing::class.java)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e("What is exception " + e.message)
        }

        return null
    }

    fun liveSleepingRecord(): Sleeping? {
        try {
            val live_query = liveRecordsQuery()
            val enumerator = live_query.run()

            while (enumerator.hasNext()) {
                val row = enumerator.next()
                val document = row.document

                if (document != null) {
                    val type = document.properties["type"] as? String
                    if (type == DocType.DOC_TYPE_SLEEPING.name) {
                        return ModelMgr.docToModel(document, Sleeping::class.java)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e("What is exception " + e.message)
        }

        return null
    }

    fun liveBathRecord(): BathTime? {
        try {
            val live_query = liveRecordsQuery()

            val enumerator = live_query.run()

            while (enumerator.hasNext()) {
                val row = enumerator.next()
                val document = row.document

                if (document != null) {
                    val type = document.properties["type"] as? String
                    if (type == DocType.DOC_TYPE_BATH_TIME.name) {
                        return ModelMgr.docToModel(document, BathTime::class.java)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e("What is exception " + e.message)
        }

        return null
    }

    fun liveActivityRecord(): Activity? {
        try {
            val live_query = liveRecordsQuery();
            val enumerator = live_query.run()

            while (enumerator.hasNext()) {
                val row = enumerator.next()
                val document = row.document

                if (document != null) {
                    val type = document.properties["type"] as? String
                    if (type == DocType.DOC_TYPE_ACTIVITY.name) {
                        return ModelMgr.docToModel(document, Activity::class.java)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e("What is exception " + e.message)
        }

        return null
    }

    fun livePumpingRecord(): Pumping? {
        try {
            val live_query = liveRecordsQuery()
            val enumerator = live_query.run()

            while (enumerator.hasNext()) {
                val row = enumerator.next()
                val document = row.document

                if (document != null) {
                    val type = document.properties["type"] as? String
                    if (type == DocType.DOC_TYPE_PUMPING.name) {
                        return ModelMgr.docToModel(document, Pumping::class.java)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e("What is exception " + e.message)
        }

        return null
    }

    /**
     * Each live row is mapped to the model for its type, and other types are skipped. Generic
     * types are erased at runtime, so the final cast does not check the elements and only
     * reinterprets the list's type.
     */
    fun allLiveRecords(): ArrayList<GeneralTracking> {
        val tracking = ArrayList<BaseModel>()

        try {
            val live_query = liveRecordsQuery()

            val enumerator = live_query.run()

            while (enumerator.hasNext()) {
                val row = enumerator.next()
                val document = row.document
                var dao: BaseModel? = null
                if (document != null) {
                    val type = document.properties["type"] as? String
                    if (type == DocType.DOC_TYPE_NURSING.name) {
                        dao = ModelMgr.docToModel( document, Nursing::class.java)
                    } else if (type == DocType.DOC_TYPE_BATH_TIME.name) {
                        dao = ModelMgr.docToModel( document, BathTime::class.java)
                    } else if (type == DocType.DOC_TYPE_PUMPING.name) {
                        dao = ModelMgr.docToModel( document, Pumping::class.java)
                    } else if (type == DocType.DOC_TYPE_ACTIVITY.name) {
                        dao = ModelMgr.docToModel( document, Activity::class.java)
                    } else if (type == DocType.DOC_TYPE_SLEEPING.name) {
                        dao = ModelMgr.docToModel( document, Sleeping::class.java)
                    }

                    dao?.let {
                        tracking.add(dao)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e("What is exception " + e.message)
        }

        return tracking as ArrayList<GeneralTracking>
    }


    fun getView(viewName: String): View {
        return mDatabase!!.getView(viewName);
    }

    /**
     * Needs at least one channel id and an authenticator. Otherwise it clears isSyncActive and
     * returns false. The replication is created once. Each call applies the settings and then does
     * stop() followed by start(), so the new channels and mode take effect. A null continuous
     * throws at the !!.
     */
    fun startPull(continuous: Boolean?): Boolean {
        if (mChannelIds.size < 1) {
            Timber.e("Cannot start pull")
            isSyncActive = false
            return false
        }
        if (mAuthenticator != null) {
            if (mPull == null) {
                mPull = mDatabase.createPullReplication(this.syncURL!!)
                mPull?.addChangeListener(this)
                Timber.d("added pull change activityListener to couchbase")
            }
            mPull?.isContinuous = continuous!!
            mPull?.setChannels(mChannelIds)
            mPull?.authenticator = mAuthenticator

            mPull?.stop()
            mPull?.start()

            Timber.d("Started pull? with channels " + mChannelIds)
            return true
        } else {
            Timber.e("Cannot start pull")
            isSyncActive = false
            return false
        }
    }

    /**
     * Same flow as startPull, plus the "PushFilter" registered in setup, which decides which
     * documents leave the device.
     */
    fun startPush(continuous: Boolean?): Boolean {
        if (mChannelIds.size < 1) {
            Timber.e("Cannot start push")
            isSyncActive = false
            return false
        }

        if (mAuthenticator != null) {
            if (mPush == null) {
                mPush = mDatabase!!.createPushReplication(syncURL!!);
                mPush?.addChangeListener(this);
                Timber.d("added push change activityListener to couchbase")
            }

            mPush?.setFilter("PushFilter");
            mPush?.isContinuous = continuous!!;
            mPush?.authenticator = mAuthenticator;
            mPush?.setChannels(mChannelIds)

            mPush?.stop()
            mPush?.start()

            Timber.d("Started push? with channels " + mChannelIds)
            return true
        } else {
            Timber.e("Cannot start push")
            isSyncActive = false
            return false
        }
    }

    /**
     * java.util.Observable delivers nothing unless the changed flag is set. setChanged comes
     * first, and super clears the flag after notifying.
     */
    public override fun notifyObservers() {
        setChanged()
        super.notifyObservers()
    }

    public override fun notifyObservers(arg: Any?) {
        setChanged()
        super.notifyObservers(arg)
    }

    /**
     * UTC output with a literal Z added. For example, the epoch Date gives
     * "1970-01-01T00:00:00.000Z".
     */
    fun convertToDateString(date: Date): String {
        return mDateFormat.format(date) + "Z"
    }


    /**
     * Starts continuous sync only when a default channel id is saved and the sync flag is on.
     * Replication itself uses mChannelIds, which setup filled from the same preference when the
     * manager was built.
     */
    fun toggleSyncIfOn(context: Context) :Boolean{
        val default_channel_id = SharedPreferencesMgr.getPreferences(context)
            .getString(Extra.KEY_DEFAULT_CHANNEL_ID.name, "")
        val sync_is_on = SharedPreferencesMgr.getPreferences(context)
            .getBoolean(Extra.KEY_SYNC_IS_ON.name, false)

        if (!default_channel_id.isNullOrEmpty() && sync_is_on) {
            startReplication();
            return true;
        }
        return false;
    }

    //interface for non-continous sync
    interface NonContinuousSyncListener {
        /**
         * Called at most once per startReplicationNonContinuous, when its pull reaches STOPPED.
         */
        fun onSyncCompleted()
    }



}
