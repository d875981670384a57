/*
 * Schedules, cancels and receives Android alarms for a baby-care app's reminders and posts a
 * notification when one fires. Recurring reminders start from the latest logged record of a type,
 * are pushed forward by that type's configured interval and out of its blockout window, then
 * handed to AlarmManager by setAlarm. Vaccination and doctor-visit alarms are computed from the
 * next scheduled item instead, and onReceive starts the next one each time one of them fires.
 * Reminder, vaccination and doctor-visit alarms are also offered to the type's
 * AlarmSetting.scheduledNotifications as "time,babyId" strings, which setAlarmNotice,
 * checkIfLatest, removeAlarmNotice and cleanAlarms maintain and getAlarmNotice reads back for
 * display. Every non-medication alarm uses its tracking type's ordinal as the PendingIntent
 * request code, so each type has one pending alarm that a new setAlarm replaces and cancelAlarm
 * removes.
 */
package com.galbetra.babynursing.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galbetra.babynursing.R
import com.galbetra.babynursing.activity.ActivityCouchMgr
import com.galbetra.babynursing.alarm.AlarmCouchMgr.Companion.getAgeDate
import com.galbetra.babynursing.alarm.AlarmCouchMgr.Companion.getAlarmSetting
import com.galbetra.babynursing.alarm.AlarmCouchMgr.Companion.getNextDrVisit
import com.galbetra.babynursing.alarm.AlarmCouchMgr.Companion.getNextVaccine
import com.galbetra.babynursing.bath.BathCouchMgr
import com.galbetra.babynursing.bottle.BottleCouchMgr
import com.galbetra.babynursing.diaper.DiaperCouchMgr
import com.galbetra.babynursing.diary.DiaryCouchMgr
import com.galbetra.babynursing.main.MainCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.AlarmSetting
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.model.Medication
import com.galbetra.babynursing.nursing.NursingCouchMgr
import com.galbetra.babynursing.pumping.PumpingCouchMgr
import com.galbetra.babynursing.sleeping.SleepingCouchMgr
import com.galbetra.babynursing.solids.SolidsCouchMgr
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.IntervalType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.TrackingType.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Receives every alarm set by setAlarm, and is also checked for the boot-completed action. It shows the
 * stored notification body and, for vaccination and doctor-visit alarms, sets up the next one in
 * the chain.
 */
class AlarmMgr : BroadcastReceiver() {
    /**
     * Both the notification branch and the boot branch can run on one call. A boot broadcast
     * carries no body extra, so in practice only the reschedule branch runs for it.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null && context != null) {
            // Alarms set by setAlarm always carry this body. A null body means the intent did not
            // come from setAlarm, and nothing is shown.
            val nBody = intent.getStringExtra(Extra.KEY_NOTIFICATION_BODY.name)
            if (nBody != null) {
                NotificationMgr.notify(context, "Baby Nursing", nBody)
                // The tracking type travels as the enum name. Only vaccination and doctor-visit
                // alarms continue a chain here. Other reminders are scheduled again elsewhere from
                // newly logged records.
                val trackingTypeParam = intent.getStringExtra(Extra.KEY_TRACKING_TYPE.name)
                if (trackingTypeParam == TrackingType.TrackingTypeVaccination.name) {
                    scheduleNextVaccination(context)
                }
                if (trackingTypeParam == TrackingType.TrackingTypeDrVisit.name) {
                    scheduleNextDrVisit(context)
                }
            }

            // Alarms held by AlarmManager do not survive a reboot, so every type is cancelled and
            // set again from stored data.
            if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
                cancelAndRescheduleAllAlarms(context)
            }
        }
    }

    /**
     * All members are static helpers, so other screens can schedule or cancel alarms without an
     * AlarmMgr instance.
     */
    companion object {
        /**
         * Locale.US keeps AM/PM markers and digits stable. sdf is the format stored in
         * scheduledNotifications and must round-trip through parse in checkIfLatest and
         * getAlarmNotice. sdtf is only used to display a notice.
         */
        private val stf = SimpleDateFormat("hh:mm a", Locale.US)
        private val sdtf = SimpleDateFormat("MM/dd h:mm a", Locale.US)
        private val sdf = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
        /**
         * Android matches a PendingIntent by request code plus the intent's action, category and
         * target class, and ignores extras. This rebuilds the same intent shape as setAlarm so
         * that the id selects the alarm to cancel. The extras only matter because
         * FLAG_UPDATE_CURRENT writes them into an existing intent.
         */
        fun cancelAlarm(context: Context, trackingName: String, body: String, id: Int) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent("android.media.action.DISPLAY_NOTIFICATION")
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.putExtra(Extra.KEY_TRACKING_TYPE.name, trackingName)
            intent.putExtra(Extra.KEY_NOTIFICATION_BODY.name, body)
            intent.setClass(context, AlarmMgr::class.java)
            // FLAG_UPDATE_CURRENT creates the PendingIntent if none exists, so cancel gets a valid
            // handle even when no alarm was ever set for this id.
            val pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            am.cancel(pendingIntent)
            Timber.d("Alarm $id cancelled")
            // After the cancel, this marks the stored notice for the current baby as deleted. Because
            // a context is passed, it also goes on to rescheduleAlarmForLatest.
            removeAlarmNotice(context, trackingName)
        }

        /**
         * Each cancelAlarm call below goes through removeAlarmNotice with a context, which
         * reschedules the ten logged-record types from their latest entries. Vaccination and
         * doctor visits fall to the empty else branch of rescheduleAlarmForLatest, so they are
         * scheduled again explicitly at the end.
         */
        fun cancelAndRescheduleAllAlarms(context: Context) {
            var trackingTypeParam: TrackingType
            trackingTypeParam = TrackingTypeActivity
            cancelAlarm(
                context, trackingTypeParam.name,
                context.getString(R.string.alarm_activity),
                trackingTypeParam.ordinal
            )
            trackingTypeParam = TrackingTypeBath
            cancelAlarm(
                context, trackingTypeParam.name,
                context.getString(R.string.alarm_bath),
                trackingTypeParam.ordinal
            )
            trackingTypeParam = TrackingTypeBottle
            cancelAlarm(
                context, trackingTypeParam.name,
                context.getString(R.string.alarm_bottle),
                trackingTypeParam.ordinal
            )
            trackingTypeParam = TrackingTypeDiaper
            cancelAlarm(
                context, trackingTypeParam.name,
                context.getString(R.string.alarm_diaper),
                trackingTypeParam.ordinal
            )
            trackingTypeParam = TrackingTypeDiary
            cancelAlarm(
                context, trackingTypeParam.name,
                context.getString(R.string.alarm_diary),
                trackingTypeParam.ordinal
            )
            trackingTypeParam = TrackingTypeSize
            cancelAlarm(
                context, trackingTypeParam.name,
                context.getString(R.string.alarm_size),
                trackingTypeParam.ordinal
            )
            trackingTypeParam = TrackingTypeNursing
            cancelAlarm(
                context, trackingTypeParam.name,
                context.getString(R.string.alarm_nursing),
                trackingTypeParam.ordinal
            )
            trackingTypeParam = TrackingTypePumping
            cancelAlarm(
                context, trackingTypeParam.name,
                context.getString(R.string.alarm_pumping),
                trackingTypeParam.ordinal
            )
            trackingTypeParam = TrackingTypeSleeping
            cancelAlarm(
                context, trackingTypeParam.name,
                context.getString(R.string.alarm_sleeping),
                trackingTypeParam.ordinal
            )
            trackingTypeParam = TrackingTypeSolids
            cancelAlarm(
                context, trackingTypeParam.name,
                context.getString(R.string.alarm_solids),
                trackingTypeParam.ordinal
            )
            trackingTypeParam = TrackingTypeVaccination
            cancelAlarm(
                context, trackingTypeParam.name,
                context.getString(R.string.alarm_vaccination),
                trackingTypeParam.ordinal
            )
            trackingTypeParam = TrackingTypeDrVisit
            cancelAlarm(
                context, trackingTypeParam.name,
                context.getString(R.string.alarm_drvisit),
                trackingTypeParam.ordinal
            )
            // These run after their own cancels. This order matters because both setAlarm with the
            // same ordinal id and the cancel above act on the same single alarm.
            scheduleNextVaccination(context)
            scheduleNextDrVisit(context)
        }

        /**
         * The body must match the one used when scheduling ("alarm_medication text + space +
         * name") for the extras to be replaced consistently. The ids come from
         * Medication.reminderIds, which scheduleMedicationReminders saved.
         */
        fun cancelMedicationReminders(
            context: Context,
            name: String,
            alarmList: ArrayList<Int>
        ) {
            val nBody = context.getString(R.string.alarm_medication) + " " + name
            // Each medication alarm id is cancelled separately. Each cancelAlarm also marks the
            // current baby's medication notice as deleted and calls rescheduleAlarmForLatest,
            // which does nothing for medication.
            for (i in alarmList.indices) {
                cancelAlarm(
                    context, TrackingTypeMedication.name, nBody,
                    alarmList[i]
                )
            }
        }

        /**
         * Returns false if the current baby already has a stored alarm strictly later than
         * calendar, and true otherwise. Earlier or equal entries for this baby are overwritten
         * with "delete" in place. The list is saved later by the caller and compacted by
         * cleanAlarms.
         */
        fun checkIfLatest(calendar: Calendar, alarmSetting: AlarmSetting): Boolean {
            if (!alarmSetting.scheduledNotifications.isEmpty()) {
                for (i in 0 until alarmSetting.scheduledNotifications.size) {
                    val scheduledAlarm = alarmSetting.scheduledNotifications[i]
                        .split(",")
                    // Entries without a comma, or those belonging to another baby, are left alone.
                    // This lets one AlarmSetting hold notices for several babies.
                    if (scheduledAlarm.size > 1 && scheduledAlarm[1] == CurrentBaby.getInstance().id) {
                        val scheduledTime = scheduledAlarm[0]
                        try {
                            val alarmCal = sdf.parse(scheduledTime)
                            // If a later entry exists, the new time is not recorded, and any
                            // earlier entries already visited stay marked for deletion.
                            if (alarmCal.compareTo(calendar.time) > 0) {
                                Timber.d("Found later alarm $alarmCal")
                                return false
                            }
                            // Replacing in place keeps the indices valid while the loop is still
                            // running. Removing here would shift later entries.
                            alarmSetting.scheduledNotifications.set(i, "delete")
                        } catch (e: Exception) {
                            Timber.e("Failed to parse scheduled notifications, removing field")
                            // An unparseable entry makes removeAlarmNotice mark this baby's
                            // entries for the type as deleted. It does this without a context, so
                            // nothing is rescheduled, and the loop continues.
                            removeAlarmNotice(
                                TrackingType.ordinalToName(
                                    alarmSetting.trackingType.toInt()
                                )
                            )
                        }
                    }
                }
            }
            // An empty list, or one with no entries for the current baby, counts as latest.
            return true
        }

        /**
         * ArrayList.remove(Object) drops only the first match, so the loop repeats until no
         * "delete" or empty entries remain. For example, ["a","delete","","delete"] ends as ["a"]
         * after two passes.
         */
        fun cleanAlarms(alarm: AlarmSetting) {
            Timber.d("clearing alarms size: " + alarm.scheduledNotifications.size)
            while (alarm.scheduledNotifications
                    .contains("delete") || alarm.scheduledNotifications.contains("")
            ) {
                alarm.scheduledNotifications.remove("delete")
                alarm.scheduledNotifications.remove("")
            }
            Timber.d("alarmType: " + TrackingType.ordinalToName(alarm.trackingType.toInt()) + " newSize: " + alarm.scheduledNotifications.size)
        }

        /**
         * Returns the current baby's first stored alarm time for this type in "MM/dd h:mm a" form,
         * or "" when there is none. A stored time already in the past is removed and reported as
         * "".
         */
        fun getAlarmNotice(trackingType: TrackingType): String {
            val alarm = getAlarmSetting(trackingType.ordinal)
            if (!alarm.scheduledNotifications.isEmpty()) {
                for (scheduledAlarm in alarm.scheduledNotifications) {
                    val scheduledAlarmSplit =
                        scheduledAlarm.split(",")
                    // Only the first parsable entry for this baby decides the result. The return
                    // inside try ends the loop there.
                    if (scheduledAlarmSplit.size > 1 && scheduledAlarmSplit[1] == CurrentBaby.getInstance().id) {
                        val scheduledTime = scheduledAlarmSplit[0]
                        Timber.d("Alarm for " + trackingType.name + " is set as " + scheduledTime)
                        try {
                            val alarmCal = sdf.parse(scheduledTime)
                            // Removing without a context only marks the entries and saves. No new
                            // alarm is scheduled from a display lookup.
                            return if (alarmCal.compareTo(Date()) < 0) {
                                Timber.d("Found old alarm $alarmCal")
                                removeAlarmNotice(trackingType.name)
                                ""
                            } else {
                                sdtf.format(alarmCal)
                            }
                        } catch (e: Exception) {
                            Timber.e("Failed to parse scheduled notifications, removing field")
                            // After a parse failure the loop continues, so a later well-formed
                            // entry for the same baby can still be returned.
                            removeAlarmNotice(trackingType.name)
                        }
                    }
                }
            }
            return ""
        }

        /**
         * Resets calendar to midnight of its own date, then adds endTimeFromMidnight as minutes,
         * truncating any fraction. For example, 420.9 gives 07:00. The argument is mutated and
         * returned, so callers that ignore the return value still see the change.
         */
        fun getEndTime(calendar: Calendar, endTimeFromMidnight: Float): Calendar {
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar.add(Calendar.MINUTE, endTimeFromMidnight.toInt())
            return calendar
        }

        /**
         * Marks every entry containing the current baby's id as "delete" and saves. With a
         * non-null context it then schedules a fresh reminder for the type from its latest logged
         * record. Matching uses contains, not the split id field that checkIfLatest uses.
         */
        fun removeAlarmNotice(context: Context?, trackingTypeName: String) {
            val trackingType = TrackingType.nameToType(trackingTypeName)
            val alarm = getAlarmSetting(trackingType.ordinal)
            val tracker =
                "Alarm Setting Removed for " + trackingTypeName + " (" + trackingType.ordinal + ")"
            Timber.d(tracker)
            if (!alarm.scheduledNotifications.isEmpty()) {
                for (i in 0 until alarm.scheduledNotifications.size) {
                    if (alarm.scheduledNotifications[i]
                            .contains(CurrentBaby.getInstance().id)
                    ) {
                        Timber.d("removing at index " + i + ": " + alarm.scheduledNotifications[i])
                        // Entries are marked rather than removed so the index loop stays valid.
                        // cleanAlarms removes them the next time scheduleReminder runs.
                        alarm.scheduledNotifications.set(i, "delete")
                    }
                }
            }
            // The setting is saved even when nothing was marked.
            ModelMgr.save(alarm)
            context?.let { rescheduleAlarmForLatest(it, trackingType) }
        }

        /**
         * The context-free form is used where rescheduling must not happen, such as cleanup during
         * reads and parse failures.
         */
        fun removeAlarmNotice(trackingTypeName: String) {
            removeAlarmNotice(null, trackingTypeName)
        }

        private fun rescheduleAlarmForLatest(context: Context, trackingType: TrackingType) {
            // Only types with a "latest record" lookup are rescheduled here. Vaccination, doctor
            // visit and medication have their own scheduling paths and fall to else.
            when (trackingType) {
                TrackingTypeActivity -> rescheduleActivity(context, trackingType)
                TrackingTypeBath -> rescheduleBath(context, trackingType)
                TrackingTypeBottle -> rescheduleBottle(context, trackingType)
                TrackingTypeDiaper -> rescheduleDiaper(context, trackingType)
                TrackingTypeDiary -> rescheduleDiary(context, trackingType)
                TrackingTypeSize -> rescheduleSize(context, trackingType)
                TrackingTypeNursing -> rescheduleNursing(context, trackingType)
                TrackingTypePumping -> reschedulePumping(context, trackingType)
                TrackingTypeSleeping -> rescheduleSleeping(context, trackingType)
                TrackingTypeSolids -> rescheduleSolids(context, trackingType)
                else -> {}
            }
        }

        /**
         * Each reschedule helper below follows the same pattern. It looks up the current baby's
         * latest record of the type up to now, copies its start time into a calendar and passes it
         * to scheduleReminder, which adds the interval. With no record, no alarm is set.
         */
        private fun rescheduleActivity(context: Context, trackingType: TrackingType) {
            var nextAlarm: Calendar
            nextAlarm = Calendar.getInstance()
            val latest = ActivityCouchMgr.latestActivity(
                CurrentBaby.getInstance().id,
                CurrentBaby.getInstance().birthday,
                Date()
            )
            // A null result means no activity has been logged, and any earlier alarm stays
            // cancelled.
            if (latest != null) {
                nextAlarm.time = latest.startTime
                scheduleReminder(
                    context,
                    nextAlarm,
                    trackingType,
                    context.getString(R.string.alarm_activity) + " " + CurrentBaby.getInstance().name + "?"
                )
            }
        }

        private fun rescheduleBath(context: Context, trackingType: TrackingType) {
            var nextAlarm: Calendar
            nextAlarm = Calendar.getInstance()
            val latest = BathCouchMgr.latestBath(
                CurrentBaby.getInstance().id,
                CurrentBaby.getInstance().birthday,
                Date()
            )
            if (latest != null) {
                nextAlarm.time = latest.startTime
                scheduleReminder(
                    context,
                    nextAlarm,
                    trackingType,
                    context.getString(R.string.alarm_bath) + " " + CurrentBaby.getInstance().name + "?"
                )
            }
        }

        private fun rescheduleBottle(context: Context, trackingType: TrackingType) {
            var nextAlarm: Calendar
            nextAlarm = Calendar.getInstance()
            val latest = BottleCouchMgr.latestBottle(
                CurrentBaby.getInstance().id,
                CurrentBaby.getInstance().birthday,
                Date()
            )
            if (latest != null) {
                nextAlarm.time = latest.startTime
                scheduleReminder(
                    context,
                    nextAlarm,
                    trackingType,
                    context.getString(R.string.alarm_bottle) + " " + CurrentBaby.getInstance().name + "?"
                )
            }
        }

        private fun rescheduleDiaper(context: Context, trackingType: TrackingType) {
            var nextAlarm = Calendar.getInstance()
            val latest = DiaperCouchMgr.latestDiaper(
                CurrentBaby.getInstance().id,
                CurrentBaby.getInstance().birthday,
                Date()
            )
            if (latest != null) {
                nextAlarm.time = latest.startTime
                scheduleReminder(
                    context,
                    nextAlarm,
                    trackingType,
                    context.getString(R.string.alarm_diaper) + " " + CurrentBaby.getInstance().name + "?"
                )
            }
        }

        private fun rescheduleDiary(context: Context, trackingType: TrackingType) {
            var nextAlarm = Calendar.getInstance()
            val latest = DiaryCouchMgr.latestDiary(
                CurrentBaby.getInstance().id,
                CurrentBaby.getInstance().birthday,
                Date()
            )
            if (latest != null) {
                nextAlarm.time = latest.startTime
                scheduleReminder(
                    context,
                    nextAlarm,
                    trackingType,
                    context.getString(R.string.alarm_diary) + " " + CurrentBaby.getInstance().name + "?"
                )
            }
        }

        /**
         * Size uses the last measurement date instead of a record start time. The reminder counts
         * from when the baby was last measured.
         */
        private fun rescheduleSize(context: Context, trackingType: TrackingType) {
            val nextAlarm = Calendar.getInstance()
            val date = MainCouchMgr.getLastMeasureDate(CurrentBaby.getInstance().id)
            if (date != null) {
                nextAlarm.time = date
                scheduleReminder(
                    context,
                    nextAlarm,
                    trackingType,
                    context.getString(R.string.alarm_size) + " " + CurrentBaby.getInstance().name + "?"
                )
            }
        }

        /**
         * For example, with a latest nursing start of 10:00 and a 3-hour interval,
         * scheduleReminder arrives at 13:00 before the blockout check.
         */
        private fun rescheduleNursing(context: Context, trackingType: TrackingType) {
            val nextAlarm = Calendar.getInstance()
            val n = NursingCouchMgr.latestNursing(
                CurrentBaby.getInstance().id,
                CurrentBaby.getInstance().birthday,
                Date()
            )
            if (n != null) {
                nextAlarm.time = n.startTime
                scheduleReminder(
                    context,
                    nextAlarm,
                    trackingType,
                    context.getString(R.string.alarm_nursing) + " " + CurrentBaby.getInstance().name + "?"
                )
            }
        }

        private fun reschedulePumping(context: Context, trackingType: TrackingType) {
            val nextAlarm = Calendar.getInstance()
            val p = PumpingCouchMgr.latestPumping(
                CurrentBaby.getInstance().id,
                CurrentBaby.getInstance().birthday,
                Date()
            )
            if (p != null) {
                nextAlarm.time = p.startTime
                scheduleReminder(
                    context,
                    nextAlarm,
                    trackingType,
                    context.getString(R.string.alarm_pumping) + " " + CurrentBaby.getInstance().name + "?"
                )
            }
        }

        private fun rescheduleSleeping(context: Context, trackingType: TrackingType) {
            var nextAlarm: Calendar
            nextAlarm = Calendar.getInstance()
            val latest = SleepingCouchMgr.latestSleeping(
                CurrentBaby.getInstance().id,
                CurrentBaby.getInstance().birthday,
                Date()
            )
            if (latest != null) {
                nextAlarm.time = latest.startTime
                scheduleReminder(
                    context,
                    nextAlarm,
                    trackingType,
                    context.getString(R.string.alarm_sleeping) + " " + CurrentBaby.getInstance().name + "?"
                )
            }
        }

        private fun rescheduleSolids(context: Context, trackingType: TrackingType) {
            var nextAlarm: Calendar
            nextAlarm = Calendar.getInstance()
            val s = SolidsCouchMgr.latestSolids(
                CurrentBaby.getInstance().id,
                CurrentBaby.getInstance().birthday,
                Date()
            )
            if (s != null) {
                nextAlarm.time = s.startTime
                scheduleReminder(
                    context,
                    nextAlarm,
                    trackingType,
                    context.getString(R.string.alarm_solids) + " " + CurrentBaby.getInstance().name + "?"
                )
            }
        }

        /**
         * The work runs on a new thread, so the function returns before any alarm is set.
         * reminderIds is only saved once the loop finishes.
         */
        fun scheduleMedicationReminders(context: Context, medication: Medication) {
            Thread(Runnable {
                // The ids start at the absolute hash of the medication id and go up by one for
                // each alarm set. The saved list is what cancelMedicationReminders needs, because
                // the ids cannot be rebuilt from the name.
                var medAlarmId = Math.abs(medication.id.hashCode())
                val medAlarmIds: ArrayList<Int> = ArrayList()
                val cal = Calendar.getInstance()
                cal.time = medication.reminderStartTime
                // Null counts become 0. With daysMax 0 the day loop does not run, and an empty id
                // list is saved.
                val daysMax: Int = medication.reminderHowManyDays?.toInt() ?: 0
                val perDay: Int = medication.reminderNumPerDays?.toInt() ?: 0
                val freq: Int = medication.reminderFreq?.toInt() ?: 0
                // These are the times on the first day. Later days reuse them shifted by d days.
                val reminders =
                    calcReminderTimes(medication.reminderStartTime ?: Date(), perDay, freq)
                for (d in 0 until daysMax) {
                    Timber.d(" #### Alarm Setting for day $d ####")
                    for (i in reminders.indices) {
                        cal.time = reminders[i]
                        cal.add(Calendar.DATE, d)
                        // Times already past are skipped and do not use up an id. For example, a
                        // morning dose on day 0 scheduled in the afternoon is dropped, and the
                        // next alarm takes that id.
                        if (cal.time.compareTo(Date()) > 0) {
                            setAlarm(
                                context,
                                TrackingTypeMedication.name,
                                cal,
                                context.getString(R.string.alarm_medication) + " " + medication.name,
                                medAlarmId
                            )
                            medAlarmIds.add(medAlarmId)
                            medAlarmId++
                        }
                    }
                }
                Timber.d(medAlarmIds.size.toString() + " alarms set")
                // This replaces any previous id list. Earlier alarms are not cancelled here.
                medication.reminderIds = medAlarmIds
                ModelMgr.save(medication)
            }).start()
        }

        /**
         * This runs only when an AlarmSetting exists for doctor visits and its alarmType is 1. It
         * uses the same single alarm id as every other doctor-visit alarm, so each call replaces
         * the previous one.
         */
        fun scheduleNextDrVisit(context: Context) {
            val type = TrackingTypeDrVisit
            val alarm = getAlarmSetting(type.ordinal)
            if (alarm.id != "" && alarm.alarmType == 1) {
                val nextVisit = getNextDrVisit(CurrentBaby.getInstance().id)
                if (nextVisit is DrVisit) {
                    // Alarm fires the configured interval before the visit
                    val cal = Calendar.getInstance()
                    cal.time = nextVisit.startTime
                    // The stored interval is negated so that the Calendar.add calls below move
                    // backwards. For example, a visit at 15:00 with 2 Hours gives 13:00. An
                    // interval type with no matching branch leaves the alarm at the visit time.
                    var subtract = alarm.autoInterval.toInt()
                    subtract = subtract * -1
                    when (alarm.autoIntervalType) {
                        IntervalType.Minutes.ordinal -> cal.add(Calendar.MINUTE, subtract)
                        IntervalType.Hours.ordinal -> cal.add(Calendar.HOUR, subtract)
                        IntervalType.Days.ordinal -> cal.add(Calendar.DATE, subtract)
                        IntervalType.Weeks.ordinal -> cal.add(Calendar.WEEK_OF_YEAR, subtract)
                        IntervalType.Months.ordinal -> cal.add(Calendar.MONTH, subtract)
                        IntervalType.STD.ordinal -> cal.add(Calendar.YEAR, subtract)
                    }
                    Timber.d("DrVisit AlarmSetting id=" + alarm.id + " alarmType=" + alarm.alarmType + " subtract=" + subtract)
                    // If the lead time has already passed, no alarm is set. The chain then stops
                    // until something calls this function again, such as a boot or a new
                    // doctor-visit alarm firing.
                    if (cal.time.compareTo(Date()) > 0) {
                        setAlarm(
                            context,
                            type.name,
                            cal,
                            context.getString(R.string.alarm_drvisit) + " " + CurrentBaby.getInstance().name + "?",
                            type.ordinal
                        )
                        // This records the time for display only if no later notice exists for the
                        // current baby.
                        setAlarmNotice(cal, alarm)
                    }
                }
            }
        }

        /**
         * Chains vaccination alarms: the next vaccine for the current baby decides the time, and
         * firing that alarm calls this function again from onReceive.
         */
        fun scheduleNextVaccination(context: Context) {
            val type = TrackingTypeVaccination
            val alarm = getAlarmSetting(type.ordinal)
            Timber.d("AlarmSetting id=" + alarm.id + " alarmType=" + alarm.alarmType)
            if (alarm.id != "" && alarm.alarmType == 1) {
                val nextVid = getNextVaccine(CurrentBaby.getInstance().id)
                // An empty list means no upcoming vaccine, so the chain ends and no alarm is set.
                if (nextVid.isNotEmpty()) {
                    var beyond = ""
                    // When the first two upcoming vaccines share the same age type and value, they
                    // are due together. A single notification names the first and appends " and
                    // more!".
                    if (nextVid.size > 1
                        && nextVid[0].ageType == nextVid[1].ageType
                        && nextVid[0].ageValue == nextVid[1].ageValue
                    ) {
                        beyond = " and more!"
                    }
                    val cal = Calendar.getInstance()
                    // Missing age fields default to 1. The alarm goes off at the computed age date
                    // plus one minute.
                    cal.time = getAgeDate(nextVid[0].ageValue ?: 1, nextVid[0].ageType ?: 1)
                    cal.add(Calendar.MINUTE, 1)
                    setAlarm(
                        context,
                        type.name,
                        cal,
                        context.getString(R.string.alarm_vaccination) + " " + nextVid[0].name + beyond,
                        type.ordinal
                    )
                    setAlarmNotice(cal, alarm)
                }
            }
        }

        /**
         * Offsets calendar, which is mutated in place, by the type's interval, then moves it out
         * of the blockout window before setting the alarm and recording the notice. It does
         * nothing when alarmType is 0, when there is no stored setting id, or when the shifted
         * time is not in the future.
         */
        fun scheduleReminder(
            context: Context,
            calendar: Calendar,
            trackingType: TrackingType,
            body: String
        ) {
            val alarmSetting = getAlarmSetting(trackingType.ordinal)
            if (alarmSetting.alarmType == 0) {
                return
            }
            Timber.d("AlarmSetting id=" + alarmSetting.id + " alarmType=" + alarmSetting.alarmType)
            // Dropping the deletion markers here, before checkIfLatest marks anything new, keeps
            // the list from growing with stale "delete" entries. The compaction is only saved if
            // setAlarmNotice later saves.
            cleanAlarms(alarmSetting)
            if (alarmSetting.id != "" && alarmSetting.alarmType == 1) {
                // An interval type with no matching branch leaves calendar at the record time,
                // which is then usually in the past and rejected below.
                when (alarmSetting.autoIntervalType) {
                    IntervalType.Minutes.ordinal -> calendar.add(
                        Calendar.MINUTE,
                        alarmSetting.autoInterval.toInt()
                    )
                    IntervalType.Hours.ordinal -> calendar.add(
                        Calendar.HOUR,
                        alarmSetting.autoInterval.toInt()
                    )
                    IntervalType.Days.ordinal -> calendar.add(Calendar.DATE, alarmSetting.autoInterval.toInt())
                    IntervalType.Weeks.ordinal -> calendar.add(Calendar.WEEK_OF_YEAR, alarmSetting.autoInterval.toInt())
                    IntervalType.Months.ordinal -> calendar.add(
                        Calendar.MONTH,
                        alarmSetting.autoInterval.toInt()
                    )
                    IntervalType.STD.ordinal -> calendar.add(Calendar.YEAR, alarmSetting.autoInterval.toInt())
                }
                // dailyTime is compared with the blockout bounds, and those bounds are the stored
                // values divided by 60. getEndTime then adds the chosen bound as minutes after
                // midnight.
                val dailyTime = ReminderPresenter.calcMinutesFromMidnight(calendar.time)
                val dndStart = alarmSetting.blockoutStartTimeFromMidnight.toFloat() / 60
                val dndEnd = alarmSetting.blockoutEndTimeFromMidnight.toFloat() / 60
                // The past check uses the time after the interval is added but before any blockout
                // shift. A blockout shift only ever moves the time to an end time on the same or
                // the next day.
                if (calendar.time.compareTo(Date()) > 0) {
                    Timber.d("Alarm is mins=$dailyTime, but is start=$dndStart > end=$dndEnd ? " + (dndStart > dndEnd))
                    // Start after end means the blockout spans midnight. Times strictly between
                    // end and start fire as computed. Everything else, including times exactly at
                    // start or end, is moved to the next end time, the following day for times at
                    // or after start.
                    if (dndStart > dndEnd) {
                        // For example, with start 1320, end 420 and dailyTime 600, the time falls
                        // between them and fires as computed. With dailyTime 1380, getEndTime
                        // moves it to 420 minutes after midnight, and the day is advanced because
                        // 1380 is at least 1320.
                        if (dailyTime > dndEnd && dailyTime < dndStart) {
                            Timber.d("Alarm set! $dailyTime > end=$dndEnd && $dailyTime < start=$dndStart")
                            setAlarm(context, trackingType.name, calendar, body, trackingType.ordinal)
                            setAlarmNotice(calendar, alarmSetting)
                        } else {
                            // When dailyTime is below the end, the same day's end time is used.
                            // That is later than the computed time, so it is still in the future.
                            getEndTime(calendar, dndEnd)
                            if (dailyTime >= dndStart) {
                                calendar.add(Calendar.DATE, 1)
                            }
                            Timber.d("DND Alarm Set to $dndEnd. $dailyTime < end=$dndEnd || $dailyTime > start=$dndStart")
                            setAlarm(context, trackingType.name, calendar, body, trackingType.ordinal)
                            setAlarmNotice(calendar, alarmSetting)
                        }
                    } else {
                        // Without wrap-around, only times strictly inside start and end are moved,
                        // and they go to that day's end time. For example, with start 60, end 360
                        // and dailyTime 200, the result is 360 minutes after midnight of the same
                        // day.
                        if (dailyTime > dndStart && dailyTime < dndEnd) {
                            getEndTime(calendar, dndEnd)
                            Timber.d("DND Alarm Set to $dndEnd. $dailyTime > start=$dndStart || $dailyTime < end=$dndEnd")
                            setAlarm(context, trackingType.name, calendar, body, trackingType.ordinal)
                            setAlarmNotice(calendar, alarmSetting)
                        } else {
                            Timber.d("Alarm set! $dailyTime < start=$dndStart && $dailyTime > end=$dndEnd")
                            setAlarm(context, trackingType.name, calendar, body, trackingType.ordinal)
                            setAlarmNotice(calendar, alarmSetting)
                        }
                    }
                } else {
                    Timber.d("Cannot set Alarm in the past")
                }
            }
        }

        /**
         * Schedules one exact-time, wake-up broadcast back to this receiver. The action, category
         * and class must stay identical to cancelAlarm's intent, or cancelling will no longer find
         * this alarm.
         */
        fun setAlarm(
            context: Context,
            trackingName: String,
            calendar: Calendar,
            body: String,
            alarmId: Int
        ) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent("android.media.action.DISPLAY_NOTIFICATION")
            intent.addCategory("android.intent.category.DEFAULT")
            intent.putExtra(Extra.KEY_TRACKING_TYPE.name, trackingName)
            intent.putExtra(Extra.KEY_NOTIFICATION_BODY.name, body)
            intent.setClass(context, AlarmMgr::class.java)
            // The same alarmId with an equal intent reuses the existing PendingIntent.
            // FLAG_UPDATE_CURRENT swaps in the new extras, and AlarmManager replaces the earlier
            // alarm instead of adding a second one.
            val pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Seconds are zeroed so alarms land on the minute. Milliseconds are not touched.
            calendar[Calendar.SECOND] = 0
            // setAndAllowWhileIdle can fire during Doze idle. The system may delay it and limit
            // how often such alarms run for an app.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
            Timber.d("Alarm $alarmId set for trackingName=$trackingName time=" + sdf.format(calendar.time) + " body=" + body)
        }

        /**
         * Appends a "sdf time,babyId" entry and saves only when checkIfLatest finds no later entry
         * for the current baby. That check has already marked older entries for this baby as
         * "delete" in the same list.
         */
        fun setAlarmNotice(calendar: Calendar, alarmSetting: AlarmSetting) {
            if (checkIfLatest(calendar, alarmSetting)) {
                val scheduledList = alarmSetting.scheduledNotifications
                val alarmString = String.format("%s,%s", sdf.format(calendar.time), CurrentBaby.getInstance().id)
                scheduledList.add(alarmString)
                Timber.d("Setting scheduled Notifications as ${alarmSetting.scheduledNotifications[alarmSetting.scheduledNotifications.size - 1]} size: ${alarmSetting.scheduledNotifications.size}")
                ModelMgr.save(alarmSetting)
            }
        }

        /**
         * Returns the start time followed by (perDay - 1) times spaced reminderFreq hours apart.
         * For example, 08:00 with perDay 3 and freq 4 gives 08:00, 12:00 and 16:00. A perDay of 0
         * or 1 gives only the start time, because the range 2..n is then empty.
         */
        private fun calcReminderTimes(
            reminderStartTime: Date,
            reminderNumPerDays: Int,
            reminderFreq: Int
        ): ArrayList<Date> {
            val dates: ArrayList<Date> = ArrayList()
            val c = Calendar.getInstance()
            c.time = reminderStartTime
            // The start Date object itself is the first element. Later elements are new Date
            // objects from c.time, because Calendar.getTime returns a fresh Date on each call.
            dates.add(reminderStartTime)
            for (i in 2..reminderNumPerDays) {
                c.add(Calendar.HOUR, reminderFreq)
                dates.add(c.time)
            }
            return dates
        }
    }
}
