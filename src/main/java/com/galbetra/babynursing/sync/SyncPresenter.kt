/*
 * Backs the sync screen by combining Firebase account calls, shared-preference flags and Couchbase
 * Lite document updates. The view is told to redraw each time syncState is assigned. indexMain
 * reads the newest entry of every tracking module from the local database, then reloads the user
 * settings into the shared UserSettings.instance. updateAllEntriesUponLogin moves every local
 * document into the signed-in user's channel in one transaction, then marks the update done,
 * stores that user's id as the default channel and turns sync on.
 */
package com.galbetra.babynursing.sync

import android.content.Context

import com.couchbase.lite.UnsavedRevision
import com.google.firebase.auth.FirebaseUser
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.activity.ActivityCouchMgr
import com.galbetra.babynursing.bath.BathCouchMgr
import com.galbetra.babynursing.bottle.BottleCouchMgr
import com.galbetra.babynursing.diaper.DiaperCouchMgr
import com.galbetra.babynursing.diary.DiaryCouchMgr
import com.galbetra.babynursing.doctor.VisitCouchMgr
import com.galbetra.babynursing.main.MainCouchMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.FirebaseMgr
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import com.galbetra.babynursing.medication.MedicationCouchMgr
import com.galbetra.babynursing.medication.MedicationPresenter
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.MainModel
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.nursing.NursingCouchMgr
import com.galbetra.babynursing.pumping.PumpingCouchMgr
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.sleeping.SleepingCouchMgr
import com.galbetra.babynursing.solids.SolidsCouchMgr
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.MeasureType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.vaccine.VaccineCouchMgr

import java.util.Date

import timber.log.Timber

class SyncPresenter(var listener: SyncActivityListener) {

    var isFromSetup: Boolean = false

    private fun getLatestActivity(): GeneralTracking? {
        return ActivityCouchMgr.latestActivity(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    private fun getLatestBabySize(){
        getLatestWeight()
        getLatestHeight()
        getLatestHeadSize()
    }

    private fun getLatestBath(): GeneralTracking? {
        return BathCouchMgr.latestBath(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    private fun getLatestBottle(): Bottle? {
        return BottleCouchMgr.latestBottle(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    private fun getLatestDiaper(): GeneralTracking? {
        return DiaperCouchMgr.latestDiaper(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    private fun getLatestDiary(): GeneralTracking? {
        return DiaryCouchMgr.latestDiary(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    private fun getLatestDrVisit(): GeneralTracking? {
        return VisitCouchMgr.getLatestDoctorVisit(CurrentBaby.instance.id)
    }

    /**
     * The looked-up entries are not kept or returned; only the database lookups run, and Photo or
     * any unlisted type does nothing.
     */
    private fun getLatestForTrackingType(trackingType: TrackingType) {
        when (trackingType) {
            TrackingType.TrackingTypeNursing -> getLatestNursing()
            TrackingType.TrackingTypePumping -> getLatestPumping()
            TrackingType.TrackingTypeBottle -> getLatestBottle()
            TrackingType.TrackingTypeDiary -> getLatestDiary()
            TrackingType.TrackingTypeSleeping -> getLatestSleeping()
            TrackingType.TrackingTypeBath -> getLatestBath()
            TrackingType.TrackingTypeActivity -> getLatestActivity()
            // Size maps to three separate measurement reads (weight, height, head size) instead of
            // a single lookup.
            TrackingType.TrackingTypeSize -> getLatestBabySize()
            TrackingType.TrackingTypeDrVisit -> getLatestDrVisit()
            TrackingType.TrackingTypeDiaper -> getLatestDiaper()
            TrackingType.TrackingTypeSolids -> getLatestSolids()
            TrackingType.TrackingTypeMedication -> getLatestMedication()
            TrackingType.TrackingTypeVaccination -> getLatestVaccine()
            TrackingType.TrackingTypePhoto -> {}
            else -> {}
        }
    }

    private fun getLatestHeadSize() {
        MainCouchMgr.getLastMeasurement(CurrentBaby.instance.id, MeasureType.HeadSize.ordinal)
    }

    private fun getLatestHeight() {
        MainCouchMgr.getLastMeasurement(CurrentBaby.instance.id, MeasureType.Height.ordinal)
    }

    private fun getLatestMedication(): GeneralTracking? {
        return MedicationCouchMgr.latestMedication(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    private fun getLatestNursing(): Nursing? {
        return NursingCouchMgr.latestNursing(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    private fun getLatestPumping(): Pumping? {
        return PumpingCouchMgr.latestPumping(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    private fun getLatestSleeping(): GeneralTracking? {
        return SleepingCouchMgr.latestSleeping(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    private fun getLatestSolids(): GeneralTracking? {
        return SolidsCouchMgr.latestSolids(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    private fun getLatestVaccine(): GeneralTracking? {
        return VaccineCouchMgr.getLatestUpcoming(CurrentBaby.instance.id)
    }

    private fun getLatestWeight() {
        MainCouchMgr.getLastMeasurement(CurrentBaby.instance.id, MeasureType.Weight.ordinal)
    }

    private fun getUserSettings() {
        // If no settings document is stored, a default UserSettings is installed so that later
        // reads of UserSettings.instance have a value.
        val userSettings = SettingsCouchMgr.userSettingInstance() ?: UserSettings()
        UserSettings.instance = userSettings
    }

    fun setSyncStatusPreferences(context: Context, isOn: Boolean) {
        SharedPreferencesMgr.addToSharedPreferences(context, Extra.KEY_SYNC_IS_ON.name, isOn)
    }

    /**
     * Both properties query FirebaseMgr on every read, so they follow sign-in and sign-out without
     * caching.
     */
    val currentUser: FirebaseUser?
        get() = FirebaseMgr.getCurrentUser()

    val currentUserEmail: String?
        get() = FirebaseMgr.getCurrentUser()?.email

    /**
     * The setter saves the old value into prevSyncState before overwriting it and calls
     * refreshView on every assignment, even when the value has not changed.
     */
    var syncState: SyncActivity.SyncViewState = SyncActivity.SyncViewState.Login
        set(value) {
            prevSyncState = field
            field = value
            listener.refreshView()
        }
    var prevSyncState: SyncActivity.SyncViewState? = null

    /**
     * Builds one MainModel per module, ordered by each module's cell index from the current
     * UserSettings, with Photo fixed at -1.
     */
    fun indexMain() {
        val list = arrayListOf<MainModel>()
        list.add(MainModel("Photo", "photo", TrackingType.TrackingTypePhoto, "", -1))
        UserSettings.instance.let {
            list.add(MainModel("Diary", "diary", TrackingType.TrackingTypeDiary, "", it.diaryCellIndex))
            list.add(MainModel("Measurement", "measurement", TrackingType.TrackingTypeSize, "", it.sizeCellIndex))
            list.add(MainModel("Nursing", "nursing", TrackingType.TrackingTypeNursing, "", it.nursingCellIndex))
            list.add(MainModel("Pumping", "pumping", TrackingType.TrackingTypePumping, "", it.pumpingCellIndex))
            list.add(MainModel("Bottle", "bottle", TrackingType.TrackingTypeBottle, "", it.bottleCellIndex))
            list.add(MainModel("Diaper", "diaper", TrackingType.TrackingTypeDiaper, "", it.diaperCellIndex))
            list.add(MainModel("Sleeping", "sleeping", TrackingType.TrackingTypeSleeping, "", it.sleepingCellIndex))
            list.add(MainModel("Solids", "solids", TrackingType.TrackingTypeSolids, "", it.solidsCellIndex))
            list.add(MainModel("Bath", "bathtime", TrackingType.TrackingTypeBath, "", it.bathTimeCellIndex))
            list.add(MainModel("Doctor Visits", "drvisit", TrackingType.TrackingTypeDrVisit, "", it.drVisitCellIndex))
            // The medication row is the only one whose text is filled in, from the next-dose
            // calculation made when the list is built.
            list.add(MainModel("Medication", "medication", TrackingType.TrackingTypeMedication, MedicationPresenter.calcNextDoseOverall(), it.medicationCellIndex))
            list.add(MainModel("Vaccination", "vaccine", TrackingType.TrackingTypeVaccination, "", it.vaccinationCellIndex))
            list.add(MainModel("Activity", "activity", TrackingType.TrackingTypeActivity, "", it.activityCellIndex))
        }

        list.forEach { mainModel ->
            getLatestForTrackingType(mainModel.module)
        }
        // Settings are reloaded only after the list was built, so the cell indexes above come from
        // whatever UserSettings.instance held beforehand.
        getUserSettings()
    }

    fun isLoggedInUserVerified(): Boolean {
        return FirebaseMgr.isCurrentUserVerified()
    }

    fun logout(context: Context) {
        FirebaseMgr.logout(context)
    }

    fun resetPassword(email: String, listener: FirebaseMgr.AuthenticationListener) {
        FirebaseMgr.sendPasswordReset(email, listener)
    }

    /**
     * This overload calls the Firebase user directly with no completion listener; the other
     * overload goes through FirebaseMgr and reports back to a listener.
     */
    fun sendEmailVerification(user: FirebaseUser) {
        user.sendEmailVerification()
    }

    fun sendEmailVerification(listener: FirebaseMgr.AuthenticationListener) {
        FirebaseMgr.sendVerificationEmail(listener)
    }

    /**
     * Puts every local document into the logged-in user's channel and stores that channel as the default.
     */
    fun updateAllEntriesUponLogin(context: Context) {
        // The document enumerator is created before the transaction starts and is used inside it.
        val enumerator = CouchLiteMgr.getInstance(StartApp.context).allDocumentsEnumerator.run()
        // When no user is signed in, uid is null, the loop below never runs and nothing is saved,
        // but KEY_HAS_UPDATED_ENTRIES is still set to true.
        val uid = currentUser?.uid
        val tempChannelUID = uid
        CouchLiteMgr.getInstance(StartApp.context).mDatabase.runInTransaction {
            try {
                val list = ArrayList<UnsavedRevision>(enumerator?.count ?: 0)
                Timber.d("count of entries to updated: " + enumerator?.count)
                if (enumerator != null) {
                    // All revisions are collected first and saved only after the enumeration has
                    // finished.
                    while (enumerator.hasNext() && tempChannelUID != null) {
                        // A new, empty list is built for each document, so its old channels are
                        // never carried over.
                        var newChannelList = arrayListOf<String>()
                        val doc = enumerator.next().document
                        val oldProps = doc.properties
                        // A missing or non-list cblChannel value counts as no channels.
                        val channelIds: List<String> = doc.properties.get("cblChannel") as? ArrayList<String>
                                ?: arrayListOf<String>()
                        val newProps = HashMap<String, Any?>(oldProps.size)
                        // Only pullable documents get the user's channel. Any other document ends
                        // up with an empty channel list. For example, with uid "u", a pullable
                        // document in ["a"] is saved with ["u"], and a document that cannot be
                        // pulled is saved with [].
                        if (CouchLiteMgr.getInstance(StartApp.context).canDocumentBePulled(doc)) {
                            if (!newChannelList.contains(tempChannelUID))
                                newChannelList.add(tempChannelUID)
                        }
                        // Documents already in the user's channel are left alone. For example,
                        // ["a","u"] is skipped and keeps both channels.
                        if (channelIds.contains(tempChannelUID)) {
                            Timber.d("channel is same, skipping")
                            continue
                        }
                        // Every existing property is copied so that the new revision changes only
                        // cblChannel.
                        for (key in oldProps.keys) {
                            newProps[key] = oldProps[key]
                        }
                        newProps["cblChannel"] = newChannelList
                        val unsavedRev = doc.createRevision()
                        unsavedRev.properties = newProps
                        list.add(unsavedRev)
                        Timber.d("new channelId props: " + newProps + " with ID: " + newChannelList)
                    }
                }
                for (unsavedRev in list) {
                    // Passing true allows the save even if it creates a conflicting revision.
                    unsavedRev.save(true)
                }
                Timber.d("count of unsaved list to be saved updated: " + list.size)
            } catch (e: Exception) {
                Timber.e(e.message)
                e.printStackTrace()
            }
            // Returning true from the transaction block commits it.
            true
        }
        // This flag is written whether or not any documents were changed or the update succeeded.
        SharedPreferencesMgr.addToSharedPreferences(context, Extra.KEY_HAS_UPDATED_ENTRIES.name, true)
        if (uid != null) {
            SharedPreferencesMgr.addToSharedPreferences(context, Extra.KEY_DEFAULT_CHANNEL_ID.name, uid)
            // Keeps the in-memory channel list free of duplicates before the user's channel is
            // added.
            if (!CouchLiteMgr.getInstance(StartApp.context).mChannelIds.contains(uid)) {
                CouchLiteMgr.getInstance(StartApp.context).mChannelIds.add(uid)
            }
            // Sync is switched on only when there is a signed-in user, right after the default
            // channel is stored.
            setSyncStatusPreferences(context, isOn = true)
        }
    }

    /**
     * refreshView is called from the syncState setter; hideSyncLoadView is not called from this
     * class.
     */
    interface SyncActivityListener {
        fun refreshView()
        fun hideSyncLoadView(recallFunc: Runnable?)
    }

}
