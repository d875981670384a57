/*
 * Keeps a running timer per baby and per record type (nursing, pumping, sleeping, activity and
 * bath) as DurationStatus entries in babyDurations, next to a cache of the live record objects. A
 * start method checks for overlapping records, sets reminder and maximum alarms, creates, saves
 * and caches a live record, and then calls startTimer to add its entry. Stop methods remove the
 * entry, clamp and save the record, and cancel its alarms. While any entry is running,
 * performTimer re-posts itself every second on a background HandlerThread, adds the elapsed
 * wall-clock seconds, notifies observers and raises alerts. loadLiveRecords rebuilds this state
 * from stored live records, and saveLiveRecords writes durations back.
 */
package com.galbetra.babynursing.managers

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.activity.ActivityCouchMgr
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.bath.BathCouchMgr
import com.galbetra.babynursing.model.Activity
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.nursing.NursingCouchMgr
import com.galbetra.babynursing.pumping.PumpingCouchMgr
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.sleeping.SleepingCouchMgr
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TimerType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.types.WeightType
import com.galbetra.babynursing.utils.DateUtility
import timber.log.Timber
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Observable
import java.util.Observer

object TimerMgr : Observable() {
    /**
     * One flag per timer type, shared by all babies. Once a reminder alert has been shown for a
     * type, performTimer shows no further reminder for that type until the matching stop method
     * clears the flag.
     */
    private var hasAlertedActivity: Boolean = false
    private var hasAlertedBath: Boolean = false
    private var hasAlertedNursing: Boolean = false
    private var hasAlertedPumping: Boolean = false
    private var hasAlertedSleeping: Boolean = false

    @Volatile
    var babyDurations: HashMap<String, HashMap<String, DurationStatus>> = HashMap()

    /**
     * Live record objects cached per baby id, one map per record type. Start methods and
     * loadLiveRecords fill these maps, and the liveX lookups fall back to the store when a key is
     * missing. saveLiveRecords and the stop methods write durations and end times into these
     * cached objects before saving them.
     */
    var babyLiveNursings: HashMap<String, Nursing> = HashMap()
    var babyLivePumpings: HashMap<String, Pumping> = HashMap()
    var babyLiveSleepings: HashMap<String, Sleeping> = HashMap()
    var babyLiveActivities: HashMap<String, Activity> = HashMap()
    var babyLiveBathTimes: HashMap<String, BathTime> = HashMap()

    /**
     * Wall-clock time of the previous tick. performTimer adds the seconds between it and now to
     * each running duration, then resets it before posting the next tick.
     */
    var lastTimerRunTime: Date = Date()

    /**
     * Background thread whose looper runs the one-second ticks, so performTimer and the observer
     * notifications it sends run off the main thread.
     */
    private var timerHandlerThread: HandlerThread = HandlerThread("timer_handler", 1)

    /**
     * Must stay above the timerHandler declaration: Kotlin runs property initializers and init
     * blocks in source order, and a HandlerThread only has a looper once it has been started.
     */
    init {
        timerHandlerThread.start()
    }

    private var timerHandler: Handler = Handler(timerHandlerThread.looper)

    var startTime: Long = 0L
    /**
     * The pending tick, if any. Each performTimer pass replaces it with a new Runnable before
     * posting, and stopTimer() removes whichever instance is stored here.
     */
    var timerRunnable: Runnable? = null

    /**
     * Recreates the thread and its handler. performTimer calls this when the thread is no longer
     * alive, for example after kill() has quit it, so that ticking can resume.
     */
    private fun initHandlerThreads() {
        timerHandlerThread = HandlerThread("timer_handler", 1)
        timerHandlerThread.start()

        timerHandler = Handler(timerHandlerThread.looper)
    }

    /**
     * The per-type duration-string wrappers pass the TimerType name that serves as the inner map
     * key. They return "ERR:OR" when the baby has no entry of that type.
     */
    fun activityDurationString(babyId: String): String {
        return trackingDurationString(babyId, TimerType.Activity.name)
    }

    /**
     * Every alert helper goes through alertOk, so each one shows a single OK dialog only when the
     * context it is given is an AppCompatActivity. performTimer calls these on the timer thread,
     * and loadLiveRecords calls them on the caller's thread.
     */
    fun alertActivityInitialReminder(context: Context) {
        alertOk(context, "Activity timer has been running for ten hours.", "Did you forget to stop the timer?")
    }

    fun alertActivityMaxReached(babyName: String, context: Context) {
        alertOk(context, "Max activity time reached", "Did you forget to stop the timer?\nWe have set 1200 mins for this sleeping record for $babyName")
    }

    fun alertBathInitialReminder(context: Context) {
        alertOk(context, "Bath time timer has been running for forty five minutes.", "Did you forget to stop the timer?")
    }

    fun alertBathTimeMaxReached(babyName: String, context: Context) {
        alertOk(context, "Max bath time reached", "Did you forget to stop the timer?\nWe have set 1 hour for this bath time record for $babyName")
    }

    fun alertNursingInitialReminder(context: Context) {
        alertOk(context, "Nursing timer has been running for one hour.", "Did you forget to stop the timer?")
    }

    fun alertNursingMaxReached(babyName: String, context: Context) {
        alertOk(context, "Max nursing time reached", "Did you forget to stop the timer?\nWe have set 120 mins for this nursing record for $babyName")
    }

    /**
     * Any exception, including one thrown while building or showing the dialog, is caught and
     * printed, so a failed alert never breaks a tick.
     */
    fun alertOk(context: Context, title: String, msg: String) {
        // dialogs are only shown when the context is an activity
        try {
            val activity = context as? AppCompatActivity

            // runOnUiThread is needed because performTimer calls the alert helpers on the timer
            // thread, while a dialog has to be built and shown on the main thread.
            activity?.runOnUiThread {
                try {
                    val builder = AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton("OK") { dialogInterface, _ -> //The Dialog button
                                dialogInterface.dismiss() }
                    builder.show()
                }

                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun alertPumpingInitialReminder(context: Context) {
        alertOk(context, "Pumping timer has been running for one hour.", "Did you forget to stop the timer?")
    }

    fun alertPumpingMaxReached(babyName: String, context: Context) {
        alertOk(context, "Max pumping time reached", "Did you forget to stop the timer?\nWe have set 120 mins for this pumping record for $babyName")
    }

    fun alertSleepingInitialReminder(context: Context) {
        alertOk(context, "Sleeping timer has been running for ten hours.", "Did you forget to stop the timer?")
    }

    fun alertSleepingMaxReached(babyName: String, context: Context) {
        alertOk(context, "Max sleeping time reached", "Did you forget to stop the timer?\nWe have set 1200 mins for this sleeping record for $babyName")
    }

    fun bathTimeDurationString(babyId: String): String {
        return trackingDurationString(babyId, TimerType.BathTime.name)
    }

    /**
     * Formats a count of seconds as MM:SS, or as HH:MM:SS from one hour up, padding each part to
     * two digits. For 3725: hours = 1, minutes = (3725 - 3600) / 60 = 2, seconds = 3725 - 3600 -
     * 120 = 5, giving "01:02:05". For 125 the hours part is dropped, giving "02:05".
     */
    fun durationString(duration: Int): String {
        val hours = duration / 60 / 60
        val minutes = (duration - (hours * 60 * 60)) / 60
        val seconds = duration - (hours * 60 * 60) - (minutes * 60)
        var hoursStr: String = if (hours < 10) {
            "0$hours"
        } else {
            "" + hours
        }
        var minutesStr: String = if (minutes < 10) {
            "0$minutes"
        } else {
            "" + minutes
        }
        val secondsStr: String = if (seconds < 10) {
            "0$seconds"
        } else {
            "" + seconds
        }

        // Hours appear only when non-zero, so any duration under 3600 seconds shows two fields.
        // Only values under 10 are padded, so 100 hours or more prints three hour digits.
        hoursStr = if (hours > 0) {
            "$hoursStr:"
        } else {
            ""
        }

        return hoursStr + minutesStr + ":" + secondsStr
    }

    /**
     * The hasLiveX wrappers pass the TimerType name that serves as the inner map key to
     * hasLiveTracking.
     */
    fun hasLiveActivity(babyId: String): Boolean {
        return hasLiveTracking(babyId, TimerType.Activity.name)
    }

    fun hasLiveBathTime(babyId: String): Boolean {
        return hasLiveTracking(babyId, TimerType.BathTime.name)
    }

    fun hasLiveNursing(babyId: String): Boolean {
        return hasLiveTracking(babyId, TimerType.Nursing.name)
    }

    fun hasLivePumping(babyId: String): Boolean {
        return hasLiveTracking(babyId, TimerType.Pumping.name)
    }

    fun hasLiveSleeping(babyId: String): Boolean {
        return  hasLiveTracking(babyId, TimerType.Sleeping.name)
    }

    /**
     * True when the baby has an entry of this type in babyDurations, paused or not. False for an
     * unknown baby or an unknown type.
     */
    @Synchronized
    fun hasLiveTracking(babyId: String, timerType: String): Boolean {
        var isLive = false

        val map : HashMap<String, DurationStatus>? = babyDurations[babyId]
        if (map != null) {
            isLive = map[timerType] != null
        }

        return isLive
    }

    /**
     * The isLiveXPaused wrappers pass the TimerType name that serves as the inner map key to
     * isLiveTrackingPaused.
     */
    fun isLiveActivityPaused(baby: Baby): Boolean {
        return isLiveTrackingPaused(baby, TimerType.Activity.name)
    }

    fun isLiveBathTimePaused(baby: Baby): Boolean {
        return isLiveTrackingPaused(baby, TimerType.BathTime.name)
    }

    fun isLiveNursingPaused(baby: Baby): Boolean {
        return isLiveTrackingPaused(baby, TimerType.Nursing.name)
    }

    fun isLivePumpingPaused(baby: Baby): Boolean {
        return isLiveTrackingPaused(baby, TimerType.Pumping.name)
    }

    fun isLiveSleepingPaused(baby: Baby): Boolean {
        return isLiveTrackingPaused(baby, TimerType.Sleeping.name)
    }

    /**
     * Paused means the entry exists and has incrementDuration set to false. An absent baby or type
     * also reports false, so telling "running" from "not live" needs hasLiveTracking as well.
     */
    @Synchronized
    fun isLiveTrackingPaused(baby: Baby, timerType: String): Boolean {
        var isPaused = false

        val map : HashMap<String, DurationStatus>? = babyDurations[baby.id]
        if (map != null) {
            val durationStatus = map[timerType]

            if (durationStatus != null) {
                isPaused = !durationStatus.incrementDuration
            }
        }

        return isPaused
    }

    /**
     * Quits the timer thread once messages already due have run, and drops every observer. The
     * entries in babyDurations are kept, and a later pass that still has a running entry restarts
     * the thread through initHandlerThreads.
     */
    fun kill() {
        timerHandlerThread.quitSafely()
        deleteObservers()
    }

    /**
     * Returns the cached live activity for the baby. Otherwise it loads one through
     * CouchLiteMgr.liveActivityRecord() and caches whatever that returns under the babyId passed
     * here, since that store call is given no baby id. Returns null when neither source has a
     * record.
     */
    @Synchronized
    fun liveActivity(babyId: String): Activity? {
        var activity: Activity? = babyLiveActivities[babyId]
        if (activity == null) {
            val foundActivity = CouchLiteMgr.getInstance(StartApp.context).liveActivityRecord()

            if (foundActivity != null) {
                babyLiveActivities[babyId] = foundActivity
                activity = foundActivity
            }
        }

        return activity
    }

    /**
     * Uses the same cache-then-store lookup as liveActivity, for bath records.
     */
    @Synchronized
    fun liveBathTime(babyId: String): BathTime? {
        var bathTime: BathTime? = babyLiveBathTimes[babyId]
        if (bathTime == null) {
            val foundBathTime = CouchLiteMgr.getInstance(StartApp.context).liveBathRecord()

            if (foundBathTime != null) {
                babyLiveBathTimes[babyId] = foundBathTime
                bathTime = foundBathTime
            }
        }

        return bathTime
    }

    /**
     * Uses the same lookup as liveActivity, written with an early return. stopNursingTimer reads
     * babyLiveNursings directly and never reaches this store fallback.
     */
    @Synchronized
    fun liveNursing(babyId: String): Nursing? {
        var nursing: Nursing? = babyLiveNursings[babyId]
        if (nursing != null) return nursing
        val foundNursing = CouchLiteMgr.getInstance(StartApp.context).liveNursingRecord()
        if (foundNursing != null) {
            babyLiveNursings[babyId] = foundNursing
            nursing = foundNursing
        }
        return nursing
    }

    /**
     * Uses the same cache-then-store lookup as liveActivity, for pumping records.
     */
    @Synchronized
    fun livePumping(babyId: String): Pumping? {
        var pumping: Pumping? = babyLivePumpings[babyId]
        if (pumping == null) {
            val foundPumping = CouchLiteMgr.getInstance(StartApp.context).livePumpingRecord()

            if (foundPumping != null) {
                babyLivePumpings[babyId] = foundPumping
                pumping = foundPumping
            }
        }

        return pumping
    }

    /**
     * Uses the same cache-then-store lookup as liveActivity, for sleeping records.
     */
    @Synchronized
    fun liveSleeping(babyId: String): Sleeping? {
        var sleeping: Sleeping? = babyLiveSleepings[babyId]
        if (sleeping == null) {
            val foundSleeping = CouchLiteMgr.getInstance(StartApp.context).liveSleepingRecord()

            if (foundSleeping != null) {
                babyLiveSleepings[babyId] = foundSleeping
                sleeping = foundSleeping
            }
        }

        return sleeping
    }

    /**
     * Rebuilds babyDurations and the live-record caches from every record the store reports as
     * live. Existing entries are not cleared first, so each record overwrites any entry of the
     * same type for its baby. A record that already ran past its type's maximum is closed on the
     * spot. Ticking restarts at the end if the store returned any record.
     */
    @Synchronized
    fun loadLiveRecords(context: Context) {
        // Removes the pending tick. The lock is reentrant, so the stop calls made inside the loop
        // can still run fresh passes while the rebuild is in progress.
        stopTimer()

        val liveRecords = CouchLiteMgr.getInstance(StartApp.context).allLiveRecords()

        for (generalTracking: GeneralTracking in liveRecords) {
            val babyId = generalTracking.trackingBabyModel
            // Records without a baby id are skipped, because babyDurations is keyed by it.
            if (babyId.isEmpty()) {
                continue
            }

            var trackingDurationsDict = babyDurations[babyId]
            if (trackingDurationsDict == null) {
                trackingDurationsDict = HashMap()
                babyDurations.put(babyId, trackingDurationsDict)
            }

            val durationStatus = DurationStatus.newDurationStatus()
            // A baby missing from ModelMgr gets a blank Baby(). This keeps the lateinit baby field
            // set, which toHashMap and the alert messages both need.
            val baby = ModelMgr.modelForId(babyId, Baby::class.java) ?: Baby()
            durationStatus.baby = baby

            // isPaused is read for each known subtype; any other GeneralTracking counts as
            // running.
            val isPaused = when (generalTracking) {
                is Nursing -> generalTracking.isPaused
                is Pumping -> generalTracking.isPaused
                is Sleeping -> generalTracking.isPaused
                is Activity -> generalTracking.isPaused
                is BathTime -> generalTracking.isPaused
                else -> false
            }

            // A paused record is measured up to the endTime that pauseTimer stored, so its count
            // stays frozen. A running one is measured up to now, so time that passed while the app
            // was closed is included. Example: started at 10:00, paused at 10:25 and reloaded at
            // 11:00 gives 1500 seconds, not 3600.
            val timeToUseForDuration: Date
            if (isPaused) {
                durationStatus.incrementDuration = false
                timeToUseForDuration = generalTracking.endTime
            } else {
                timeToUseForDuration = Date()
            }

            // The result is treated as seconds, as every comparison against the *_IN_SECONDS
            // constants below assumes. It is measured from startTime, so for a running record it
            // also covers any earlier paused intervals.
            val duration = DateUtility.timeDifference(timeToUseForDuration, generalTracking.startTime).toInt()

            durationStatus.duration = duration

            // For each type the steps are: register the entry, cache the record and, if the record
            // already ran past the maximum, close it at exactly that maximum.
            if (generalTracking is Nursing) {
                durationStatus.type = TimerType.Nursing.name
                trackingDurationsDict[TimerType.Nursing.name] = durationStatus

                babyLiveNursings[babyId] = generalTracking

                // Example: a nursing started three hours ago gives 10800 > 7200, so the duration
                // is first clamped to 7200. stopNursingTimer returns that 7200 and stores it as
                // the record duration. The endTime that stopNursingTimer sets to now is then
                // replaced with startTime plus 7200 seconds before the second save.
                if (duration > NURSING_MAXIMUM_DURATION_IN_SECONDS) {
                    durationStatus.duration = NURSING_MAXIMUM_DURATION_IN_SECONDS
                    // The stop call removes the entry that was just added, marks the record as not
                    // live and cancels its alarms, so an over-limit record does not keep ticking
                    // after the load.
                    stopNursingTimer(durationStatus.baby, context)
                    generalTracking.endTime = DateUtility.addSecondsToDate(generalTracking.startTime, NURSING_MAXIMUM_DURATION_IN_SECONDS)
                    ModelMgr.save(generalTracking)
                    alertNursingMaxReached(durationStatus.baby.name, context)
                }
            }
            else if (generalTracking is Pumping) {
                durationStatus.type = TimerType.Pumping.name
                trackingDurationsDict[TimerType.Pumping.name] = durationStatus

                babyLivePumpings[babyId] = generalTracking

                // Handled the same way as nursing, with the pumping maximum of 7200 seconds.
                if (duration > PUMPING_MAXIMUM_DURATION_IN_SECONDS) {
                    durationStatus.duration = PUMPING_MAXIMUM_DURATION_IN_SECONDS
                    stopPumpingTimerForBaby(durationStatus.baby, context)
                    generalTracking.endTime = DateUtility.addSecondsToDate(generalTracking.startTime, PUMPING_MAXIMUM_DURATION_IN_SECONDS)
                    ModelMgr.save(generalTracking)
                    alertPumpingMaxReached(durationStatus.baby.name, context)
                }
            }
            else if (generalTracking is Sleeping) {
                durationStatus.type = TimerType.Sleeping.name
                trackingDurationsDict[TimerType.Sleeping.name] = durationStatus

                babyLiveSleepings[babyId] = generalTracking

                // Handled the same way, with the sleeping maximum of 72000 seconds (20 hours).
                if (duration > SLEEPING_MAXIMUM_DURATION_IN_SECONDS) {
                    durationStatus.duration = SLEEPING_MAXIMUM_DURATION_IN_SECONDS
                    stopSleepingTimerForBaby(durationStatus.baby, context)
                    generalTracking.endTime = DateUtility.addSecondsToDate(generalTracking.startTime, SLEEPING_MAXIMUM_DURATION_IN_SECONDS)
                    ModelMgr.save(generalTracking)
                    alertSleepingMaxReached(durationStatus.baby.name, context)
                }
            }
            else if (generalTracking is Activity) {
                durationStatus.type = TimerType.Activity.name
                trackingDurationsDict[TimerType.Activity.name] = durationStatus

                babyLiveActivities[babyId] = generalTracking

                // Handled the same way, with the activity maximum of 72000 seconds.
                if (duration > ACTIVITY_MAXIMUM_DURATION_IN_SECONDS) {
                    durationStatus.duration = ACTIVITY_MAXIMUM_DURATION_IN_SECONDS
                    stopActivityTimerForBaby(durationStatus.baby, context)
                    generalTracking.endTime = DateUtility.addSecondsToDate(generalTracking.startTime, ACTIVITY_MAXIMUM_DURATION_IN_SECONDS)
                    ModelMgr.save(generalTracking)
                    alertActivityMaxReached(durationStatus.baby.name, context)
                }
            }
            else if (generalTracking is BathTime) {
                durationStatus.type = TimerType.BathTime.name
                trackingDurationsDict[TimerType.BathTime.name] = durationStatus

                babyLiveBathTimes[babyId] = generalTracking

                // Handled the same way, with the bath maximum of 3600 seconds.
                if (duration > BATH_TIME_MAXIMUM_DURATION_IN_SECONDS) {
                    durationStatus.duration = BATH_TIME_MAXIMUM_DURATION_IN_SECONDS
                    stopBathTimeTimerForBaby(durationStatus.baby, context)
                    generalTracking.endTime = DateUtility.addSecondsToDate(generalTracking.startTime, BATH_TIME_MAXIMUM_DURATION_IN_SECONDS)
                    ModelMgr.save(generalTracking)
                    alertBathTimeMaxReached(durationStatus.baby.name, context)
                }
            }
        }

        // The count includes records that were skipped or closed above. performTimer posts no
        // further tick when nothing is still running, so in that case the fresh start costs a
        // single pass.
        if (liveRecords.size > 0) {
            performFreshTimer(context)
        }
        else {
            this.stopTimer()
        }
    }

    /**
     * java.util.Observable delivers only while its changed flag is set, and it clears the flag
     * after each delivery, so the flag is set before every call. Observers run on the calling
     * thread, which is the timer thread for ticks.
     */
    override fun notifyObservers(data: Any?) {
        setChanged()
        super.notifyObservers(data)
    }

    fun nursingDurationString(babyId: String): String {
        return trackingDurationString(babyId, TimerType.Nursing.name)
    }

    /**
     * The pause wrappers always return true, whether or not a timer of that type was live, and
     * they drop pauseTimer's duration result.
     */
    fun pauseActivityTimer(baby: Baby, context: Context): Boolean {
        pauseTimer(TimerType.Activity.name, baby, context)
        return true
    }

    fun pauseBathTimeTimer(baby: Baby, context: Context): Boolean? {
        pauseTimer(TimerType.BathTime.name, baby, context)
        return true
    }

    fun pauseNursingTimer(baby: Baby, context: Context): Boolean? {
        pauseTimer(TimerType.Nursing.name, baby, context)
        return  true
    }

    fun pausePumpingTimer(baby: Baby, context: Context): Boolean? {
        pauseTimer(TimerType.Pumping.name, baby, context)
        return  true
    }

    fun pauseSleepingTimer(baby: Baby, context: Context): Boolean? {
        pauseTimer(TimerType.Sleeping.name, baby, context)
        return true
    }

    /**
     * Freezes a live timer. It marks the entry paused, stores isPaused and endTime = now on the
     * live record, sends one snapshot to observers and runs a fresh pass for the other entries.
     * Returns the frozen duration in seconds, or 0 when there is no entry.
     */
    @Synchronized
    fun pauseTimer(timerType: String, baby: Baby, context: Context): Int {
        this.stopTimer()

        var durationInSeconds = 0

        val trackingDurationsDict = babyDurations[baby.id]
        if (trackingDurationsDict != null) {
            val durationStatus = trackingDurationsDict[timerType]
            if (durationStatus != null) {
                // Set before the records are touched, so any tick that runs afterwards leaves this
                // duration unchanged.
                durationStatus.incrementDuration = false
                durationInSeconds = durationStatus.duration

                // The nursing, pumping, sleeping and bath types are matched ignoring case, and
                // Activity only exactly. Each branch stores endTime = now because loadLiveRecords
                // rebuilds a paused duration as endTime minus startTime.
                when {
                    timerType.equals(TimerType.Nursing.name, true) -> {
                        val liveNursing : Nursing? = liveNursing(baby.id)
                        liveNursing?.isPaused = true

                        if (liveNursing != null) {
                            liveNursing.endTime = Date()
                        }

                        ModelMgr.save(liveNursing)
                    }
                    timerType.equals(TimerType.Pumping.name, true) -> {
                        val livePumping = livePumping(baby.id)
                        livePumping?.isPaused = true

                        if (livePumping != null) {
                            livePumping.endTime = Date()
                        }

                        ModelMgr.save(livePumping)
                    }
                    timerType.equals(TimerType.Sleeping.name, true) -> {
                        val liveSleeping = liveSleeping(baby.id)
                        liveSleeping?.isPaused = true

                        if (liveSleeping != null) {
                            liveSleeping.endTime = Date()
                        }

                        ModelMgr.save(liveSleeping)
                    }
                    timerType == TimerType.Activity.name -> {
                        val activity = liveActivity(baby.id)
                        activity?.isPaused = true

                        if (activity != null) {
                            activity.endTime = Date()
                        }

                        ModelMgr.save(activity)
                    }
                    timerType.equals(TimerType.BathTime.name, true) -> {
                        val bath = liveBathTime(baby.id)
                        bath?.isPaused = true

                        if (bath != null) {
                            bath.endTime = Date()
                        }

                        ModelMgr.save(bath)
                    }
                }

                // Observers receive the paused state right away, because later ticks skip paused
                // entries and send nothing for them.
                notifyObservers(durationStatus.toHashMap())

                // Resumes ticking for any entries that are still running. The pass adds about zero
                // seconds, because performFreshTimer resets lastTimerRunTime first.
                performFreshTimer(context)
            }
            else {
                performFreshTimer(context)
            }
        }

        return durationInSeconds
    }

    /**
     * Builds a per-type event name: TimerType.Nursing.name gives "Nursing_PAUSE". The start,
     * resume and stop variants follow the same pattern.
     */
    fun pauseTimerNotificationName(timerType: String): String {
        return "${timerType}_PAUSE"
    }

    /**
     * Resets the tick baseline to now before running a pass, so that pass adds about zero seconds
     * and mostly just notifies observers. Callers use it after a start, pause, resume or stop, so
     * that time from before the change, such as a paused gap, is not credited to running entries.
     */
    @Synchronized
    fun performFreshTimer(context: Context) {
        lastTimerRunTime = Date()

        performTimer(context)
    }

    /**
     * One tick. Each running entry gains the whole seconds elapsed since lastTimerRunTime,
     * measured on the wall clock, so a late tick still adds the real gap rather than one second.
     * After updating an entry, the pass notifies observers and checks the type's maximum before
     * its reminder threshold. It posts the next tick only if some entry was running or an
     * exception occurred.
     */
    @Synchronized
    fun performTimer(context: Context) {
        stopTimer()

        val numberOfDurations = babyDurations.size

        // With no babies there is nothing to count, so the method returns without posting. Ticking
        // then stays off until a start, resume, pause, stop or load call runs a pass again.
        if (numberOfDurations == 0) {
            return
        }

        var shouldRunTimerAgain = false

        // The keys are copied to lists because the stop calls inside the loop remove entries from
        // the maps being iterated.
        val keySet = babyDurations.keys.toList()

        // Computed once before the loop, so every entry in this pass gains the same amount, even
        // though nested stop calls reset lastTimerRunTime along the way.
        val elapsedSeconds : Int = DateUtility.timeDifference(Date(), lastTimerRunTime).toInt()

        try {
            for (currentBabyId: String in keySet) {
                val trackingDurationsDict = babyDurations[currentBabyId]

                if (trackingDurationsDict != null) {
                    for (trackingTypeKey: String in trackingDurationsDict.keys.toList()) {
                        val durationStatus = trackingDurationsDict[trackingTypeKey]

                        if (durationStatus != null && durationStatus.incrementDuration) {
                            durationStatus.duration += elapsedSeconds

                            shouldRunTimerAgain = true

                            // Observers get the new value before the limit checks, so the last
                            // snapshot of a timer that hits its maximum shows the duration that
                            // reached the limit, just before its entry is removed.
                            notifyObservers(durationStatus.toHashMap())

                            // The maximum is tested first, and the else keeps a reminder from
                            // showing in the same pass as a max stop. Example: a nursing reaching
                            // 3600 seconds shows the one-hour reminder once; reaching 7200 seconds
                            // stops the timer, saves the record and shows the max alert.
                            if (trackingTypeKey.equals(TimerType.Nursing.name, true)) {
                                if (durationStatus.duration >= NURSING_MAXIMUM_DURATION_IN_SECONDS) {
                                    // The stop removes this entry and re-enters performTimer
                                    // through performFreshTimer while this loop is still running;
                                    // the reentrant lock allows this.
                                    stopNursingTimer(durationStatus.baby, context)

                                    alertNursingMaxReached(durationStatus.baby.name, context)
                                }
                                else if (durationStatus.duration >= NURSING_REMINDER_BEFORE_IN_SECONDS && !hasAlertedNursing) {
                                    alertNursingInitialReminder(context)
                                    hasAlertedNursing = true
                                }
                            }
                            // The same checks follow for pumping (reminder 3600, maximum 7200),
                            // sleeping and activity (36000 and 72000) and bath (2700 and 3600).
                            // Each type has its own shared reminder flag.
                            if (trackingTypeKey.equals(TimerType.Pumping.name, true)) {
                                if (durationStatus.duration >= PUMPING_MAXIMUM_DURATION_IN_SECONDS) {
                                    stopPumpingTimerForBaby(durationStatus.baby, context)
                                    alertPumpingMaxReached(durationStatus.baby.name, context)
                                }
                                else if (durationStatus.duration >= PUMPING_REMINDER_BEFORE_IN_SECONDS && !hasAlertedPumping) {
                                    alertPumpingInitialReminder(context)
                                    hasAlertedPumping = true
                                }
                            }
                            if (trackingTypeKey.equals(TimerType.Sleeping.name, true)) {
                                if (durationStatus.duration >= SLEEPING_MAXIMUM_DURATION_IN_SECONDS) {
                                    stopSleepingTimerForBaby(durationStatus.baby, context)
                                    alertSleepingMaxReached(durationStatus.baby.name, context)
                                }
                                else if (durationStatus.duration >= SLEEPING_REMINDER_BEFORE_IN_SECONDS && !hasAlertedSleeping) {
                                    alertSleepingInitialReminder(context)
                                    hasAlertedSleeping = true
                                }
                            }
                            if (trackingTypeKey.equals(TimerType.Activity.name, true)) {
                                if (durationStatus.duration >= ACTIVITY_MAXIMUM_DURATION_IN_SECONDS) {
                                    stopActivityTimerForBaby(durationStatus.baby, context)
                                    alertActivityMaxReached(durationStatus.baby.name, context)
                                }
                                else if (durationStatus.duration >= ACTIVITY_REMINDER_BEFORE_IN_SECONDS && !hasAlertedActivity) {
                                    alertActivityInitialReminder(context)
                                    hasAlertedActivity = true
                                }
                            }
                            if (trackingTypeKey.equals(TimerType.BathTime.name, true)) {
                                if (durationStatus.duration >= BATH_TIME_MAXIMUM_DURATION_IN_SECONDS) {
                                    stopBathTimeTimerForBaby(durationStatus.baby, context)
                                    alertBathTimeMaxReached(durationStatus.baby.name, context)
                                }
                                else if (durationStatus.duration >= BATH_TIME_REMINDER_IN_SECONDS && !hasAlertedBath) {
                                    alertBathInitialReminder(context)
                                    hasAlertedBath = true
                                }
                            }
                        }
                    }
                }
            }
        }

        catch (ex: Exception) {
            shouldRunTimerAgain = true // keep the timer running after an exception
            ex.printStackTrace()
            Timber.e("excpetion caught in TimerMgr ${ex.message}")
        }

        if (shouldRunTimerAgain) {
            // A tick posted by a stop call during this pass is removed, so only one stays pending.
            stopTimer()

            lastTimerRunTime = Date()

            // The new Runnable captures the context given to this pass, so later ticks keep using
            // that context and keep it referenced for as long as ticking continues.
            timerRunnable = Runnable {
                performTimer(context)
            }

            // After kill() the old thread has quit and its handler would not run the tick, so a
            // new thread and handler are created first.
            if (!timerHandlerThread.isAlive) {
                initHandlerThreads()
            }

            val runnable = timerRunnable
            if (runnable != null) {
                // The one-second delay only sets the rhythm; the amount added on the next pass
                // comes from the clock, not from this delay.
                timerHandler.postDelayed(runnable, 1000)
            }
        }
    }

    fun pumpingDurationString(babyId: String): String {
        return trackingDurationString(babyId, TimerType.Pumping.name)
    }

    /**
     * The resume wrappers ignore resumeTimer's result; the Boolean? ones likewise always return
     * true.
     */
    fun resumeActivityTimer(baby: Baby, context: Context): Boolean {
        resumeTimer(TimerType.Activity.name, baby, context)
        return true
    }

    fun resumeBathTimeTimer(baby: Baby, context: Context): Boolean? {
        resumeTimer(TimerType.BathTime.name, baby, context)
        return true
    }

    fun resumeNursingTimer(baby: Baby, context: Context): Boolean {
        resumeTimer(TimerType.Nursing.name, baby, context)
        return true
    }

    fun resumePumpingTimer(baby: Baby, context: Context): Boolean? {
        resumeTimer(TimerType.Pumping.name, baby, context)
        return true
    }

    fun resumeSleepingTimer(baby: Baby, context: Context): Boolean {
        resumeTimer(TimerType.Sleeping.name, baby, context)
        return true
    }

    /**
     * Unfreezes a paused entry and clears isPaused on the live record. The stored endTime and the
     * frozen duration are left as they are, and counting continues from that duration. Returns
     * false when the baby or this type has no entry; type names are matched exactly here.
     */
    @Synchronized
    fun resumeTimer(timerType: String, baby: Baby, context: Context): Boolean {
        this.stopTimer()

        val trackingDurationsDict = babyDurations[baby.id]

        if (trackingDurationsDict != null) {
            val durationStatus = trackingDurationsDict[timerType]

            if (durationStatus != null) {
                // Set before the fresh pass, so that pass already counts this entry as running.
                // The reset of lastTimerRunTime in performFreshTimer keeps the paused gap out of
                // the duration.
                durationStatus.incrementDuration = true
                when {
                    timerType == TimerType.Nursing.name -> {
                        val liveNursing : Nursing? = liveNursing(baby.id)
                        liveNursing?.isPaused = false

                        ModelMgr.save(liveNursing)
                    }
                    timerType == TimerType.Pumping.name -> {
                        val livePumping = livePumping(baby.id)
                        livePumping?.isPaused = false

                        ModelMgr.save(livePumping)
                    }
                    timerType == TimerType.Sleeping.name -> {
                        val liveSleeping = liveSleeping(baby.id)
                        liveSleeping?.isPaused = false

                        ModelMgr.save(liveSleeping)
                    }
                    timerType == TimerType.Activity.name -> {
                        val activity = liveActivity(baby.id)
                        activity?.isPaused = false

                        ModelMgr.save(activity)
                    }
                    timerType == TimerType.BathTime.name -> {
                        val bath = liveBathTime(baby.id)
                        bath?.isPaused = false

                        ModelMgr.save(bath)
                    }
                }

                performFreshTimer(context)

                return true
            }
            else {
                // Ticking for any other running entries resumes, even though this type has no
                // entry to resume.
                performFreshTimer(context)

                return false
            }
        }

        Timber.e("DurationDict is null, SHOULDN'T HAPPEN")

        return false
    }

    fun resumeTimerNotificationName(timerType: String): String {
        return "${timerType}_RESUME"
    }

    /**
     * Writes each entry's current duration into its cached live record and saves it, without
     * stopping or removing anything. Running entries also get endTime = now, while paused ones
     * keep the endTime from pauseTimer, which loadLiveRecords relies on. An entry whose record is
     * not cached is skipped; this method never falls back to the store.
     */
    @Synchronized
    fun saveLiveRecords(context: Context) {
        for (currentBabyId: String in babyDurations.keys.toList()) {
            val trackingDurationsDict = babyDurations[currentBabyId]

            if (trackingDurationsDict != null) {
                for (trackingTypeKey: String in trackingDurationsDict.keys.toList()) {
                    val durationStatus = trackingDurationsDict[trackingTypeKey]

                    if (durationStatus != null) {
                        when {
                            trackingTypeKey == TimerType.Nursing.name -> {
                                Timber.d("saving nursing record")

                                // The continue applies to the inner loop over timer types, so the
                                // remaining types for this baby are still saved.
                                val liveNursing = babyLiveNursings[currentBabyId] ?: continue

                                liveNursing.duration = durationStatus.duration

                                if (durationStatus.incrementDuration) {
                                    liveNursing.endTime = Date()
                                }

                                ModelMgr.save(liveNursing)
                            }
                            trackingTypeKey == TimerType.Pumping.name -> {
                                Timber.d("saving pumping record")

                                val livePumping = babyLivePumpings[currentBabyId] ?: continue

                                livePumping.duration = durationStatus.duration

                                if (durationStatus.incrementDuration) {
                                    livePumping.endTime = Date()
                                }

                                ModelMgr.save(livePumping)
                            }
                            trackingTypeKey == TimerType.Sleeping.name -> {
                                Timber.d("saving sleeping record")

                                val liveSleeping = babyLiveSleepings[currentBabyId] ?: continue

                                liveSleeping.duration = durationStatus.duration

                                if (durationStatus.incrementDuration) {
                                    liveSleeping.endTime = Date()
                                }

                                ModelMgr.save(liveSleeping)
                            }
                            trackingTypeKey == TimerType.Activity.name -> {
                                Timber.d("saving sleeping record")

                                val liveActivity = babyLiveActivities[currentBabyId] ?: continue

                                liveActivity.duration = durationStatus.duration

                                if (durationStatus.incrementDuration) {
                                    liveActivity.endTime = Date()
                                }

                                ModelMgr.save(liveActivity)
                            }
                            trackingTypeKey == TimerType.BathTime.name -> {
                                Timber.d("saving bath time record")

                                val liveBath = babyLiveBathTimes[currentBabyId] ?: continue

                                liveBath.duration = durationStatus.duration

                                if (durationStatus.incrementDuration) {
                                    liveBath.endTime = Date()
                                }

                                ModelMgr.save(liveBath)
                            }
                        }
                    }
                }
            }
        }
    }

    fun sleepingDurationString(babyId: String): String {
        return trackingDurationString(babyId, TimerType.Sleeping.name)
    }

    /**
     * If SharedPresenter reports an overlap, its dialog is shown and false is returned before
     * anything is created. Otherwise two alarms are set and the new record is inserted, saved and
     * cached before startTimer adds the entry. The result is startTimer's, which reports only
     * whether a new entry was added.
     */
    @Synchronized
    fun startActivityTimerForBaby(baby: Baby, context: Context): Boolean {
        val activityStartTime: Date = Date()

        DateUtility.addUnitToDate(activityStartTime, Calendar.DATE, -2)
        DateUtility.addUnitToDate(activityStartTime, Calendar.DATE, 2)

        val overlap = SharedPresenter.hasOverlappedTimes(activityStartTime, TrackingType.TrackingTypeActivity)

        if (overlap != null) {
            val builder1 = SharedPresenter.buildOverlappedTimesAlertDialog(context, overlap)
            builder1.show()

            return false
        }

        //Alarm for 10 hours for start reminder
        var c = Calendar.getInstance()
        c.add(Calendar.SECOND, ACTIVITY_REMINDER_BEFORE_IN_SECONDS)
        // Request codes are the type's ordinal plus 20 for the reminder and plus 40 for the
        // maximum. The stop methods cancel with the same tag, text and codes, so these must stay
        // in step.
        AlarmMgr.setAlarm(context, TrackingType.TrackingTypeActivity.name, c, context.getString(R.string.timer_remind_activity), TrackingType.TrackingTypeActivity.ordinal + 20)

        //Alarm for 20 hours for max reminder
        c = Calendar.getInstance()
        c.add(Calendar.SECOND, ACTIVITY_MAXIMUM_DURATION_IN_SECONDS)
        AlarmMgr.setAlarm(context, TrackingType.TrackingTypeActivity.name, c, context.getString(R.string.timer_max_activity), TrackingType.TrackingTypeActivity.ordinal + 40)

        val newActivityStartTime = com.galbetra.babynursing.model.Activity(baby.id)

        ActivityCouchMgr.insertActivity(newActivityStartTime)

        newActivityStartTime.startTime = activityStartTime
        newActivityStartTime.liveActivity = true
        newActivityStartTime.isPaused = false

        ModelMgr.save(newActivityStartTime)

        // Cached before startTimer, so liveActivity, saveLiveRecords and the stop method find this
        // object without a store lookup.
        babyLiveActivities[baby.id] = newActivityStartTime

        return startTimer(TimerType.Activity.name, baby, context)
    }

    /**
     * Follows the same steps as the activity start, with the bath limits: the reminder alarm at
     * 2700 seconds and the maximum at 3600.
     */
    @Synchronized
    fun startBathTimeTimerForBaby(baby: Baby, context: Context): Boolean {
        val bathStartTime: Date = Date()

        DateUtility.addUnitToDate(bathStartTime, Calendar.DATE, -2)
        DateUtility.addUnitToDate(bathStartTime, Calendar.DATE, 2)

        val overlap = SharedPresenter.hasOverlappedTimes(bathStartTime, TrackingType.TrackingTypeBath)

        if (overlap != null) {
            val builder1 = SharedPresenter.buildOverlappedTimesAlertDialog(context, overlap)
            builder1.show()

            return false
        }

        //Alarm for 45 mins for start reminder
        val c = Calendar.getInstance()
        c.add(Calendar.SECOND, BATH_TIME_REMINDER_IN_SECONDS)
        AlarmMgr.setAlarm(context, TrackingType.TrackingTypeBath.name, c, context.getString(R.string.timer_remind_bath), TrackingType.TrackingTypeBath.ordinal + 20)

        //Alarm for 60 mins for timeout reminder
        val c2 = Calendar.getInstance()
        c2.add(Calendar.SECOND, BATH_TIME_MAXIMUM_DURATION_IN_SECONDS)
        AlarmMgr.setAlarm(context, TrackingType.TrackingTypeBath.name, c2, context.getString(R.string.timer_max_bath), TrackingType.TrackingTypeBath.ordinal + 40)

        val newBathTime = BathTime(baby.id)

        BathCouchMgr.insertBath(newBathTime)

        newBathTime.startTime = bathStartTime
        newBathTime.liveBathTime = true
        newBathTime.isPaused = false

        ModelMgr.save(newBathTime)

        babyLiveBathTimes[baby.id] = newBathTime

        // The prefill runs after ModelMgr.save, so the copied tub, soap and other fields exist
        // only on the cached object until a later save from saveLiveRecords or the stop method
        // writes them.
        if (UserSettings.getInstance().prefillWithLatest) {
            val latestBath = BathCouchMgr.latestBath(baby.id, baby.birthday, Date())

            if (latestBath != null) {
                newBathTime.tubType = latestBath.tubType
                newBathTime.soap = latestBath.soap
                newBathTime.shampoo = latestBath.shampoo
                newBathTime.conditioner = latestBath.conditioner
                newBathTime.toy = latestBath.toy
                newBathTime.lotion = latestBath.lotion
            }
        }

        return startTimer(TimerType.BathTime.name, baby, context)
    }

    /**
     * Unlike the other starts, this one also returns false when the baby already has a live
     * nursing entry. That check runs after the overlap test and before any alarm or record is
     * created.
     */
    @Synchronized
    fun startNursingTimer(baby: Baby, isLeftBreast: Boolean, context: Context): Boolean {
        val nursingStartTime: Date = Date()
        val overlap = SharedPresenter.hasOverlappedTimes(nursingStartTime, TrackingType.TrackingTypeNursing)

        if (overlap != null) {
            val builder1 = SharedPresenter.buildOverlappedTimesAlertDialog(context, overlap)
            builder1.show()

            return false
        }

        if (hasLiveNursing(baby.id)) {
            return false
        }

        //Alarm for 1 hr for start reminder
        var c = Calendar.getInstance()
        c.add(Calendar.SECOND, NURSING_REMINDER_BEFORE_IN_SECONDS)
        AlarmMgr.setAlarm(context, TrackingType.TrackingTypeNursing.name, c, context.getString(R.string.timer_remind_nursing), TrackingType.TrackingTypeNursing.ordinal + 20)

        //Alarm for 2 hour for max reminder
        c = Calendar.getInstance()
        c.add(Calendar.SECOND, NURSING_MAXIMUM_DURATION_IN_SECONDS)
        AlarmMgr.setAlarm(context, TrackingType.TrackingTypeNursing.name, c, context.getString(R.string.timer_max_nursing), TrackingType.TrackingTypeNursing.ordinal + 40)

        val newNursing = Nursing(baby.id)

        NursingCouchMgr.insertNursing(newNursing)

        newNursing.leftBreast = isLeftBreast
        newNursing.startTime = nursingStartTime
        newNursing.liveNursing = true
        newNursing.isPaused = false

        // Both the start and end weight units come from the user's weight setting.
        newNursing.endWeightType = UserSettings.getInstance().weightMetric
        newNursing.startWeightType = newNursing.endWeightType

        ModelMgr.save(newNursing)

        babyLiveNursings[baby.id] = newNursing

        // The position is copied after the save, so, as with the bath prefill, it reaches storage
        // only with a later save.
        if (UserSettings.getInstance().prefillWithLatest) {
            val latestNursing = NursingCouchMgr.latestNursing(baby.id, baby.birthday, Date())

            if (latestNursing != null) {
                newNursing.position = latestNursing.position
            }
        }

        return startTimer(TimerType.Nursing.name, baby, context)
    }

    /**
     * The record gets default amounts of 2 oz per side and 4 fed, which are replaced by the latest
     * pumping's amounts when prefill is on. A single save then covers both; the record is cached
     * before the prefill.
     */
    @Synchronized
    fun startPumpingTimerForBaby(baby: Baby, context: Context): Boolean {
        val pumpingStartTime: Date = Date()

        DateUtility.addUnitToDate(pumpingStartTime, Calendar.DATE, -2)
        DateUtility.addUnitToDate(pumpingStartTime, Calendar.DATE, 2)

        val overlap = SharedPresenter.hasOverlappedTimes(pumpingStartTime, TrackingType.TrackingTypePumping)

        if (overlap != null) {
            val builder1 = SharedPresenter.buildOverlappedTimesAlertDialog(context, overlap)
            builder1.show()

            return false
        }

        //Alarm for 1 hr for start reminder
        var c = Calendar.getInstance()
        c.add(Calendar.SECOND, PUMPING_REMINDER_BEFORE_IN_SECONDS)
        AlarmMgr.setAlarm(context, TrackingType.TrackingTypePumping.name, c, context.getString(R.string.timer_remind_pumping), TrackingType.TrackingTypePumping.ordinal + 20)

        //Alarm for 2 hour for max reminder
        c = Calendar.getInstance()
        c.add(Calendar.SECOND, PUMPING_MAXIMUM_DURATION_IN_SECONDS)
        AlarmMgr.setAlarm(context, TrackingType.TrackingTypePumping.name, c, context.getString(R.string.timer_max_pumping), TrackingType.TrackingTypePumping.ordinal + 40)

        val newPumping = Pumping(baby.id)

        PumpingCouchMgr.insertPumping(newPumping)

        newPumping.startTime = pumpingStartTime
        newPumping.livePumping = true
        newPumping.isPaused = false

        newPumping.leftAmountType = WeightType.Oz.typeName
        newPumping.rightAmountType = WeightType.Oz.typeName

        newPumping.leftAmount1 = 2
        newPumping.rightAmount1 = 2
        newPumping.leftAmount2 = 0
        newPumping.rightAmount2 = 0
        newPumping.amountFedInOz = 4

        babyLivePumpings[baby.id] = newPumping

        if (UserSettings.getInstance().prefillWithLatest) {
            val latestPumping = PumpingCouchMgr.latestPumping(baby.id, baby.birthday, Date())

            if (latestPumping != null) {
                newPumping.amountFedInOz = latestPumping.amountFedInOz
                newPumping.leftAmountType = latestPumping.leftAmountType
                newPumping.rightAmountType = latestPumping.rightAmountType
                newPumping.leftAmount1 = latestPumping.leftAmount1
                newPumping.leftAmount2 = latestPumping.leftAmount2
                newPumping.rightAmount1 = latestPumping.rightAmount1
                newPumping.rightAmount2 = latestPumping.rightAmount2
            }
        }

        ModelMgr.save(newPumping)

        return startTimer(TimerType.Pumping.name, baby, context)
    }

    /**
     * The prefill copies the latest sleeping's description and duration after the save. The copied
     * duration is later replaced by the timer's own count in saveLiveRecords and
     * stopSleepingTimerForBaby.
     */
    @Synchronized
    fun startSleepingTimerForBaby(baby: Baby, context: Context): Boolean {
        val sleepingStartTime: Date = Date()

        DateUtility.addUnitToDate(sleepingStartTime, Calendar.DATE, -2)
        DateUtility.addUnitToDate(sleepingStartTime, Calendar.DATE, 2)

        val overlap = SharedPresenter.hasOverlappedTimes(sleepingStartTime, TrackingType.TrackingTypeSleeping)

        if (overlap != null) {
            val builder1 = SharedPresenter.buildOverlappedTimesAlertDialog(context, overlap)
            builder1.show()

            return false
        }

        //Alarm for 10 hours for start reminder
        var c = Calendar.getInstance()
        c.add(Calendar.SECOND, SLEEPING_REMINDER_BEFORE_IN_SECONDS)
        AlarmMgr.setAlarm(context, TrackingType.TrackingTypeSleeping.name, c, context.getString(R.string.timer_remind_sleeping), TrackingType.TrackingTypeSleeping.ordinal + 20)

        //Alarm for 20 hours for max reminder
        c = Calendar.getInstance()
        c.add(Calendar.SECOND, SLEEPING_MAXIMUM_DURATION_IN_SECONDS)
        AlarmMgr.setAlarm(context, TrackingType.TrackingTypeSleeping.name, c, context.getString(R.string.timer_max_sleeping), TrackingType.TrackingTypeSleeping.ordinal + 40)

        val newSleeping = Sleeping(baby.id)

        SleepingCouchMgr.insertSleeping(newSleeping)

        newSleeping.startTime = sleepingStartTime
        newSleeping.liveSleeping = true
        newSleeping.isPaused = false

        ModelMgr.save(newSleeping)

        babyLiveSleepings[baby.id] = newSleeping

        if (UserSettings.getInstance().prefillWithLatest) {
            val latestSleeping = SleepingCouchMgr.latestSleeping(baby.id, baby.birthday, Date())

            if (latestSleeping != null && (latestSleeping is Sleeping)) {
                newSleeping.sleepingDescription = latestSleeping.sleepingDescription
                newSleeping.duration = latestSleeping.duration
            }
        }

        return startTimer(TimerType.Sleeping.name, baby, context)
    }

    /**
     * Adds a fresh, running DurationStatus at 0 seconds for this baby and type unless one already
     * exists, and in every case runs a fresh pass so ticking resumes. Returns true only when a new
     * entry was added; an existing entry keeps its duration and paused state.
     */
    @Synchronized
    fun startTimer(timerType: String, baby: Baby, context: Context): Boolean {
        this.stopTimer()

        var trackingDurationsDict : HashMap<String, DurationStatus>? = babyDurations[baby.id]

        Timber.d("startTimer: timer started")

        var didStartTimer = false

        if (trackingDurationsDict == null) {
            trackingDurationsDict = HashMap()

            val durationStatus = DurationStatus.newDurationStatus()
            durationStatus.baby = baby
            durationStatus.type = timerType

            trackingDurationsDict[timerType] = durationStatus

            babyDurations[baby.id] = trackingDurationsDict

            performFreshTimer(context)

            didStartTimer = true
        }
        else {
            val durationStatus = trackingDurationsDict[timerType]
            if (durationStatus == null) {
                val newDurationStatus = DurationStatus.newDurationStatus()
                newDurationStatus.baby = baby
                newDurationStatus.type = timerType

                trackingDurationsDict[timerType] = newDurationStatus

                didStartTimer = true

                performFreshTimer(context)
            }
            else {
                performFreshTimer(context)
            }
        }

        return didStartTimer
    }

    fun startTimerNotificationName(timerType: String): String {
        return "${timerType}_START"
    }

    /**
     * Closes the live activity: it removes the entry, sets endTime, stores the counted seconds as
     * the duration, saves the record and cancels both alarms. The stored duration excludes paused
     * time, while the start-to-end span includes it. Always returns true, even when no live record
     * is found.
     */
    @Synchronized
    fun stopActivityTimerForBaby(baby: Baby, context: Context): Boolean {
        val durationInSeconds: Int = stopTimer(TimerType.Activity.name, baby, context)

        val liveActivity = liveActivity(baby.id)

        if (liveActivity != null) {
            liveActivity.endTime = DateUtility.nowWithNoSeconds()

            // The activity reminder flag is cleared only when a live record was found.
            hasAlertedActivity = false

            // ACTIVITY_MINIMUM_DURATION_IN_SECONDS is 0, so this branch runs only for a negative
            // count.
            if (durationInSeconds < ACTIVITY_MINIMUM_DURATION_IN_SECONDS) {
                liveActivity.duration = ACTIVITY_MINIMUM_DURATION_IN_SECONDS

                val earlier = DateUtility.addUnitToDate(liveActivity.endTime, Calendar.SECOND, 0)

                val overlap = SharedPresenter.hasOverlappedTimes(earlier, TrackingType.TrackingTypeActivity)

                if (overlap != null) {
                    // can't do earlier so make it later
                    liveActivity.endTime = DateUtility.addUnitToDate(liveActivity.startTime, Calendar.SECOND, 0)
                } else {
                    liveActivity.startTime = earlier
                }
            } else {
                liveActivity.duration = durationInSeconds
            }

            liveActivity.liveActivity = false

            ModelMgr.save(liveActivity)

            //Cancel 10 hours start reminder
            AlarmMgr.cancelAlarm(context, TrackingType.TrackingTypeActivity.name, context.getString(R.string.timer_remind_activity), TrackingType.TrackingTypeActivity.ordinal + 20)

            //Cancel 20 hours max reminder
            AlarmMgr.cancelAlarm(context, TrackingType.TrackingTypeActivity.name, context.getString(R.string.timer_max_activity), TrackingType.TrackingTypeActivity.ordinal + 40)
        }

        return true
    }

    /**
     * Closes the live bath like the activity stop, but with a 300-second floor. Example: stopped
     * after 120 seconds, the duration becomes 300 and the start moves to 300 seconds before the
     * end. If a record overlaps that earlier start, the start stays and the end moves to 300
     * seconds after it instead.
     */
    @Synchronized
    fun stopBathTimeTimerForBaby(baby: Baby, context: Context): Boolean? {
        val durationInSeconds: Int = stopTimer(TimerType.BathTime.name, baby, context)

        // Cleared before the record lookup, so the next bath gets its reminder even when no live
        // record is found.
        hasAlertedBath = false

        val liveBath = liveBathTime(baby.id)

        if (liveBath != null) {
            liveBath.endTime = DateUtility.nowWithNoSeconds()

            if (durationInSeconds < BATH_TIME_MINIMUM_DURATION_IN_SECONDS) {
                liveBath.duration = BATH_TIME_MINIMUM_DURATION_IN_SECONDS

                val earlier = DateUtility.addUnitToDate(liveBath.endTime, Calendar.SECOND, -BATH_TIME_MINIMUM_DURATION_IN_SECONDS)

                // Only the moved start point is checked for an overlap.
                val overlap = SharedPresenter.hasOverlappedTimes(earlier, TrackingType.TrackingTypeBath)

                if (overlap != null) {
                    // can't do earlier so make it later
                    liveBath.endTime = DateUtility.addUnitToDate(liveBath.startTime, Calendar.SECOND, BATH_TIME_MINIMUM_DURATION_IN_SECONDS)
                } else {
                    liveBath.startTime = earlier
                }
            } else {
                liveBath.duration = durationInSeconds
            }

            liveBath.liveBathTime = false

            ModelMgr.save(liveBath)

            // Cancel 45 start mins reminder
            AlarmMgr.cancelAlarm(context, TrackingType.TrackingTypeBath.name, context.getString(R.string.timer_remind_bath), TrackingType.TrackingTypeBath.ordinal + 20)

            // Cancel end reminder as record is stopped
            AlarmMgr.cancelAlarm(context, TrackingType.TrackingTypeBath.name, context.getString(R.string.timer_max_bath), TrackingType.TrackingTypeBath.ordinal + 40)
        }

        return true
    }

    /**
     * A null context returns false without touching the entry. The record is read straight from
     * babyLiveNursings, so a record that is not cached is not closed here even if the store has
     * one. The 60-second floor is applied the same way as in the bath stop.
     */
    @Synchronized
    fun stopNursingTimer(baby: Baby, context: Context?): Boolean? {
        if (context == null) {
            return false
        }

        val durationInSeconds: Int = stopTimer(TimerType.Nursing.name, baby, context)

        hasAlertedNursing = false

        val liveNursing = babyLiveNursings[baby.id]
        if (liveNursing != null) {
            liveNursing.endTime = DateUtility.nowWithNoSeconds()

            if (durationInSeconds < NURSING_MINIMUM_DURATION_IN_SECONDS) {
                liveNursing.duration = NURSING_MINIMUM_DURATION_IN_SECONDS

                val earlier = DateUtility.addUnitToDate(liveNursing.endTime, Calendar.SECOND, -NURSING_MINIMUM_DURATION_IN_SECONDS)

                val overlap = SharedPresenter.hasOverlappedTimes(earlier, TrackingType.TrackingTypeNursing)

                if (overlap != null) {
                    // can't do earlier so make it later
                    liveNursing.endTime = DateUtility.addUnitToDate(liveNursing.startTime, Calendar.SECOND, NURSING_MINIMUM_DURATION_IN_SECONDS)
                } else {
                    liveNursing.startTime = earlier
                }
            } else {
                liveNursing.duration = durationInSeconds
            }

            liveNursing.liveNursing = false

            ModelMgr.save(liveNursing)

            //Cancel 1 hr for start reminder
            AlarmMgr.cancelAlarm(context, TrackingType.TrackingTypeNursing.name, context.getString(R.string.timer_remind_nursing), TrackingType.TrackingTypeNursing.ordinal + 20)

            //Cancel 2 hour for max reminder
            AlarmMgr.cancelAlarm(context, TrackingType.TrackingTypeNursing.name, context.getString(R.string.timer_max_nursing), TrackingType.TrackingTypeNursing.ordinal + 40)
        }

        return true
    }

    /**
     * Pumping stop with a 60-second floor applied as in the bath stop. After the times are set,
     * the amounts on the live record are replaced. They are copied from the latest stored pumping
     * when its left unit matches the user's volume setting, and otherwise set to defaults for that
     * setting.
     */
    @Synchronized
    fun stopPumpingTimerForBaby(baby: Baby, context: Context): Boolean {
        val durationInSeconds: Int = stopTimer(TimerType.Pumping.name, baby, context)

        hasAlertedPumping = false

        val livePumping = livePumping(baby.id)

        if (livePumping != null) {
            livePumping.endTime = DateUtility.nowWithNoSeconds()

            if (durationInSeconds < PUMPING_MINIMUM_DURATION_IN_SECONDS) {
                livePumping.duration = PUMPING_MINIMUM_DURATION_IN_SECONDS

                val earlier = DateUtility.addUnitToDate(livePumping.endTime, Calendar.SECOND, -PUMPING_MINIMUM_DURATION_IN_SECONDS)

                val overlap = SharedPresenter.hasOverlappedTimes(earlier, TrackingType.TrackingTypePumping)

                if (overlap != null) {
                    livePumping.endTime = DateUtility.addUnitToDate(livePumping.startTime, Calendar.SECOND, PUMPING_MINIMUM_DURATION_IN_SECONDS)
                } else {
                    livePumping.startTime = earlier
                }
            } else {
                livePumping.duration = durationInSeconds
            }

            val lastPumping = PumpingCouchMgr.latestPumping(baby.id, baby.birthday, Date())
            if ((lastPumping != null) && ((lastPumping.leftAmountType == UserSettings.getInstance().volumeMetric))) {
                livePumping.amountFedInOz = lastPumping.amountFedInOz
                livePumping.leftAmountType = lastPumping.leftAmountType
                livePumping.rightAmountType = lastPumping.rightAmountType
                livePumping.leftAmount1 = lastPumping.leftAmount1
                livePumping.leftAmount2 = lastPumping.leftAmount2
                livePumping.rightAmount1 = lastPumping.rightAmount1
                livePumping.rightAmount2 = lastPumping.rightAmount2
            } else {
                // The defaults are 50 ml per side when the setting is ml, and 2 oz per side
                // otherwise, with amountFedInOz set to 3.38 or 4 respectively.
                if (UserSettings.getInstance().volumeMetric == VolumeType.Ml.typeName) {
                    livePumping.leftAmountType = VolumeType.Ml.typeName
                    livePumping.leftAmount1 = 50f
                    livePumping.leftAmount2 = 0f
                    livePumping.rightAmountType = VolumeType.Ml.typeName
                    livePumping.rightAmount1 = 50f
                    livePumping.rightAmount2 = 0f
                    livePumping.amountFedInOz = 3.38f
                } else {
                    livePumping.leftAmountType = WeightType.Oz.typeName
                    livePumping.leftAmount1 = 2f
                    livePumping.leftAmount2 = 0f
                    livePumping.rightAmountType = WeightType.Oz.typeName
                    livePumping.rightAmount1 = 2f
                    livePumping.rightAmount2 = 0f
                    livePumping.amountFedInOz = 4f
                }
            }

            livePumping.livePumping = false

            ModelMgr.save(livePumping)

            AlarmMgr.cancelAlarm(context, TrackingType.TrackingTypePumping.name, context.getString(R.string.timer_remind_pumping), TrackingType.TrackingTypePumping.ordinal + 20)
            AlarmMgr.cancelAlarm(context, TrackingType.TrackingTypePumping.name, context.getString(R.string.timer_max_pumping), TrackingType.TrackingTypePumping.ordinal + 40)
        }

        return true
    }

    /**
     * Sleeping stop with a 300-second floor applied as in the bath stop. As in the activity stop,
     * the reminder flag is cleared only when a live record is found.
     */
    @Synchronized
    fun stopSleepingTimerForBaby(baby: Baby, context: Context): Boolean {
        val durationInSeconds: Int = stopTimer(TimerType.Sleeping.name, baby, context)

        val liveSleeping = liveSleeping(baby.id)

        if (liveSleeping != null) {
            liveSleeping.endTime = DateUtility.nowWithNoSeconds()

            hasAlertedSleeping = false

            if (durationInSeconds < SLEEPING_MINIMUM_DURATION_IN_SECONDS) {
                liveSleeping.duration = SLEEPING_MINIMUM_DURATION_IN_SECONDS

                val earlier = DateUtility.addUnitToDate(liveSleeping.endTime, Calendar.SECOND, -SLEEPING_MINIMUM_DURATION_IN_SECONDS)

                val overlap = SharedPresenter.hasOverlappedTimes(earlier, TrackingType.TrackingTypeSleeping)

                if (overlap != null) {
                    // can't do earlier so make it later
                    liveSleeping.endTime = DateUtility.addUnitToDate(liveSleeping.startTime, Calendar.SECOND, SLEEPING_MINIMUM_DURATION_IN_SECONDS)
                } else {
                    liveSleeping.startTime = earlier
                }
            } else {
                liveSleeping.duration = durationInSeconds
            }

            liveSleeping.liveSleeping = false

            ModelMgr.save(liveSleeping)

            AlarmMgr.cancelAlarm(context, TrackingType.TrackingTypeSleeping.name, context.getString(R.string.timer_remind_sleeping), TrackingType.TrackingTypeSleeping.ordinal + 20)
            AlarmMgr.cancelAlarm(context, TrackingType.TrackingTypeSleeping.name, context.getString(R.string.timer_max_sleeping), TrackingType.TrackingTypeSleeping.ordinal + 40)
        }

        return true
    }

    /**
     * Removes one entry and returns its duration in seconds, then runs a fresh pass so the
     * remaining entries keep ticking. Returns 0 when the type has no entry. When the baby has no
     * entry map, it returns 0 at once, before that pass. The baby's inner map is kept even when it
     * becomes empty.
     */
    @Synchronized
    fun stopTimer(timerType: String, baby: Baby, context: Context): Int {
        this.stopTimer()

        val trackingDurationsDict : HashMap<String, DurationStatus>? = babyDurations[baby.id] ?: return 0

        var durationInSeconds = 0

        val durationStatus = trackingDurationsDict?.get(timerType)
        if (durationStatus != null) {
            durationInSeconds = durationStatus.duration

            trackingDurationsDict?.remove(timerType)
        }

        performFreshTimer(context)

        return durationInSeconds
    }

    /**
     * Only removes the pending tick from the handler; the entries and the thread are left as they
     * are. Each pass and each start, pause, resume and stop calls this first, so a new tick
     * replaces the old one instead of running alongside it.
     */
    @Synchronized
    fun stopTimer() {
        val runnable = timerRunnable
        if (runnable != null) {
            timerHandler.removeCallbacks(runnable)
        }
    }

    fun stopTimerNotificationName(timerType: String): String {
        return "${timerType}_STOP"
    }

    /**
     * Formats the entry's duration with durationString, or returns the marker "ERR:OR" when the
     * baby or type has no entry. Callers that need to tell these cases apart can check
     * hasLiveTracking first.
     */
    @Synchronized
    fun trackingDurationString(babyId: String, timerType: String): String {
        val trackingDurationsDict : HashMap<String, DurationStatus>? = babyDurations[babyId]
        if (trackingDurationsDict != null) {
            val durationStatus = trackingDurationsDict[timerType]
            if (durationStatus != null) {
                return durationString(durationStatus.duration)
            }
        }

        return "ERR:OR"
    }

    /**
     * The update methods replace the cached record object, so later saves and stops write to the
     * caller's instance instead of the one created at start.
     */
    @Synchronized
    fun updateLiveActivity(babyId: String, activity: Activity) {
        babyLiveActivities[babyId] = activity
    }

    @Synchronized
    fun updateLiveBath(babyId: String, bathTime: BathTime) {
        babyLiveBathTimes[babyId] = bathTime
    }

    /**
     * A null record leaves any cached nursing in place.
     */
    @Synchronized
    fun updateLiveNursing(babyId: String, nursing: Nursing?) {
        nursing?.let {babyLiveNursings[babyId] = it }
    }

    @Synchronized
    fun updateLivePumping(babyId: String, pumping: Pumping) {
        babyLivePumpings[babyId] = pumping
    }

    @Synchronized
    fun updateLiveSleeping(babyId: String, sleeping: Sleeping) {
        babyLiveSleepings[babyId] = sleeping
    }

    fun updateLiveTracking(babyId: String, timerType: String, generalTracking: GeneralTracking) {
    }

    /**
     * Extends java.util.Observer, so an implementer added with addObserver receives each
     * DurationStatus snapshot through update(), alongside these tap handlers.
     */
    interface ClickEvents: Observer
    {
        fun onTimerDetailTapped(v: View)
        fun onTimerPauseTapped(v: View)
        fun onTimerStopTapped(v: View)
    }

    /**
     * Mutable timer state for one baby and type. incrementDuration set to true means running;
     * duration is in seconds and grows only while running. type and baby are lateinit; startTimer
     * and loadLiveRecords set both before any snapshot is taken, and toHashMap throws if either is
     * unset.
     */
    class DurationStatus {

        var incrementDuration = true

        lateinit var type: String

        var duration: Int = 0

        lateinit var baby: Baby

        /**
         * The snapshot sent to observers holds the type name, the duration already formatted by
         * durationString, the paused flag and the baby id, under Extra key names. Example: a
         * running Nursing entry at 125 seconds gives type "Nursing", duration "02:05" and pause
         * false.
         */
        fun toHashMap(): HashMap<String, Any> {
            val dict = HashMap<String, Any>(4)

            dict[Extra.KEY_TIMER_TYPE.name] = type

            dict[Extra.KEY_TIMER_DURATION.name] = TimerMgr.durationString(duration)

            dict[Extra.KEY_TIMER_PAUSE.name] = !incrementDuration

            dict[Extra.KEY_BABY_ID.name] = baby.id

            return dict
        }

        companion object {
            fun newDurationStatus(): DurationStatus {
                return DurationStatus()
            }
        }
    }

    /**
     * Activity limits in seconds: the reminder comes at 10 hours and the maximum at 20 hours,
     * there is no minimum, and the default is one hour.
     */
    const val ACTIVITY_REMINDER_BEFORE_IN_SECONDS = 36000
    const val ACTIVITY_MAXIMUM_DURATION_IN_SECONDS = 72000
    const val ACTIVITY_MINIMUM_DURATION_IN_SECONDS = 0
    const val ACTIVITY_DEFAULT_DURATION_IN_SECONDS = 3600

    /**
     * Bath limits: the maximum is one hour, the reminder comes at 45 minutes and the minimum is
     * five minutes.
     */
    const val BATH_TIME_MAXIMUM_DURATION_IN_SECONDS = 3600
    const val BATH_TIME_REMINDER_IN_SECONDS = 2700
    const val BATH_TIME_MINIMUM_DURATION_IN_SECONDS = 300

    /**
     * Nursing limits: the reminder comes at one hour, the maximum is two hours, the minimum is one
     * minute and the default is 20 minutes.
     */
    const val NURSING_REMINDER_BEFORE_IN_SECONDS = 3600
    const val NURSING_MAXIMUM_DURATION_IN_SECONDS = 7200
    const val NURSING_MINIMUM_DURATION_IN_SECONDS = 60
    const val NURSING_DEFAULT_DURATION_IN_SECONDS = 1200

    /**
     * Pumping uses the same timings as nursing.
     */
    const val PUMPING_REMINDER_BEFORE_IN_SECONDS = 3600
    const val PUMPING_MAXIMUM_DURATION_IN_SECONDS = 7200
    const val PUMPING_MINIMUM_DURATION_IN_SECONDS = 60
    const val PUMPING_DEFAULT_DURATION_IN_SECONDS = 1200
    const val PUMPING_DEFAULT_AMOUNT_IN_OZ = 6

    /**
     * Sleeping limits: the reminder comes at 10 hours, the maximum is 20 hours, the minimum is
     * five minutes and the default is two hours.
     */
    const val SLEEPING_REMINDER_BEFORE_IN_SECONDS = 36000
    const val SLEEPING_MAXIMUM_DURATION_IN_SECONDS = 72000
    const val SLEEPING_MINIMUM_DURATION_IN_SECONDS = 300
    const val SLEEPING_DEFAULT_DURATION_IN_SECONDS = 7200
}
