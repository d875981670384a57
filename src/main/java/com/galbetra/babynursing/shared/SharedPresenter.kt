/*
 * Shared helpers for the baby-tracking screens, kept as static functions with no state of their
 * own; they read the current baby from CurrentBaby, units from UserSettings, running timers from
 * TimerMgr and border flags from BorderManager. Overlap checks gather a baby's stored entries of
 * one tracking type, plus any running timer entry, and compare their start and end times with a
 * new entry; the dialog builders then report a clash. Date, time and duration picker results are
 * written onto a GeneralTracking and echoed to a DateAndTimeListener. Media helpers find the
 * newest photo or recording for an entry, load its uri, and show it, play it or delete it, and
 * record removal deletes an entry together with its media.
 */
package com.galbetra.babynursing.shared

import android.animation.Animator
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.couchbase.lite.CouchbaseLiteRuntimeException
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.activity.ActivityCouchMgr
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.bath.BathCouchMgr
import com.galbetra.babynursing.bottle.BottleCouchMgr
import com.galbetra.babynursing.managers.BorderManager
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.MediaCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.nursing.NursingCouchMgr
import com.galbetra.babynursing.pumping.PumpingCouchMgr
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.sleeping.SleepingCouchMgr
import com.galbetra.babynursing.types.DataType
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.utils.DateUtility
import com.galbetra.babynursing.utils.ImageOverlayView
import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import timber.log.Timber

class SharedPresenter {

    companion object {

        /**
         * Stored nursings for the current baby between startTime and the new entry's end, plus the
         * running timer's nursing when TimerMgr both returns one and reports it live. An entry
         * that is still being timed can then clash with an edited entry too. The pumping, bath,
         * sleeping and activity builders below follow the same two-step rule.
         */
        private fun getNursingList(newEntry: GeneralTracking, startTime: Date): ArrayList<GeneralTracking> {
            val list = NursingCouchMgr.nursings(getBabyId(), startTime, newEntry.endTime)
            val tmpNursing = TimerMgr.liveNursing(getBabyId())
            if (tmpNursing != null) {
                if (TimerMgr.hasLiveNursing(getBabyId()))
                    list.add(tmpNursing)
            }
            return list
        }

        /**
         * Same as the nursing builder, but for pumping entries and the live pumping timer.
         */
        private fun getPumpingList(newEntry: GeneralTracking, startTime: Date): ArrayList<GeneralTracking> {
            val list = PumpingCouchMgr.pumpings(getBabyId(), startTime, newEntry.endTime)
            val pumping = TimerMgr.livePumping(getBabyId())
            if (pumping != null) {
                if (TimerMgr.hasLivePumping(getBabyId()))
                    list.add(pumping)
            }
            return list
        }

        /**
         * Same as the nursing builder, but for bath entries and the live bath timer.
         */
        private fun getBathList(newEntry: GeneralTracking, startTime: Date): ArrayList<GeneralTracking> {
            val list = BathCouchMgr.bathTimes(getBabyId(), startTime, newEntry.endTime)
            val bathTime = TimerMgr.liveBathTime(getBabyId())
            if (bathTime != null) {
                if (TimerMgr.hasLiveBathTime(getBabyId()))
                    list.add(bathTime)
            }
            return list
        }

        /**
         * Same as the nursing builder, but for sleeping entries and the live sleeping timer.
         */
        private fun getSleepingList(newEntry: GeneralTracking, startTime: Date): ArrayList<GeneralTracking> {
            val list = SleepingCouchMgr.sleepings(getBabyId(), startTime, newEntry.endTime)
            val sleeping = TimerMgr.liveSleeping(getBabyId())
            if (sleeping != null) {
                if (TimerMgr.hasLiveSleeping(getBabyId()))
                    list.add(sleeping)
            }
            return list
        }

        /**
         * Same as the nursing builder, but for activity entries and the live activity timer.
         */
        private fun getActivityList(newEntry: GeneralTracking, startTime: Date): ArrayList<GeneralTracking> {
            val list = ActivityCouchMgr.activities(getBabyId(), startTime, newEntry.endTime)
            val activity = TimerMgr.liveActivity(getBabyId())
            if (activity != null) {
                if (TimerMgr.hasLiveActivity(getBabyId()))
                    list.add(activity)
            }
            return list
        }

        /**
         * Queries from two hours before startTime up to the present moment rather than up to an
         * end time. It never adds live timer entries, so only saved records are checked. For
         * startTime 14:00 the query spans 12:00 to now.
         */
        private fun getListForOverlappedTimes(startTime: Date, trackingType: TrackingType): ArrayList<GeneralTracking> {
            // The two-hour step back is what lets entries that began before startTime, but may
            // still run past it, be included in the query.
            val searchDate = DateUtility.addHoursToDate(startTime, -2)
            return when (trackingType) {
                TrackingType.TrackingTypePumping ->
                    PumpingCouchMgr.pumpings(getBabyId(), searchDate, Date())
                TrackingType.TrackingTypeNursing ->
                    NursingCouchMgr.nursings(getBabyId(), searchDate, Date())
                TrackingType.TrackingTypeBottle -> return BottleCouchMgr.bottles(getBabyId(), searchDate, Date())
                TrackingType.TrackingTypeSleeping -> return SleepingCouchMgr.sleepings(getBabyId(), searchDate, Date())
                TrackingType.TrackingTypeActivity -> return ActivityCouchMgr.activities(getBabyId(), searchDate, Date())
                TrackingType.TrackingTypeBath -> return BathCouchMgr.bathTimes(getBabyId(), searchDate, Date())
                else -> {
                    Timber.e("ELSE HIT!!!! SHOULDNT HAPPEN")
                    return PumpingCouchMgr.pumpings(getBabyId(), searchDate, Date())
                }
            }
        }

        /**
         * The window runs from two hours before the new entry's start to its end time. For
         * 10:00–11:00 it is 08:00–11:00. Every type except bottle also adds the running timer's
         * entry; bottles have no live timer branch here.
         */
        fun getListForOverlappedTimes(newEntry: GeneralTracking, trackingType: TrackingType): ArrayList<GeneralTracking> {
            val startTime = newEntry.startTime
            val searchDate = DateUtility.addHoursToDate(startTime, -2)
            return when (trackingType) {
                TrackingType.TrackingTypePumping ->
                    getPumpingList(newEntry, searchDate)
                TrackingType.TrackingTypeNursing ->
                    getNursingList(newEntry, searchDate)
                TrackingType.TrackingTypeBottle ->
                    BottleCouchMgr.bottles(getBabyId(), searchDate, newEntry.endTime)
                TrackingType.TrackingTypeSleeping ->
                    getSleepingList(newEntry, searchDate)
                TrackingType.TrackingTypeActivity ->
                    getActivityList(newEntry, searchDate)
                TrackingType.TrackingTypeBath ->
                    getBathList(newEntry, searchDate)
                else -> {
                    Timber.e("ELSE HIT!!!! SHOULDNT HAPPEN")
                    PumpingCouchMgr.pumpings(getBabyId(), searchDate, newEntry.endTime)
                }
            }
        }

        /**
         * Returns the first saved entry that ends strictly after startTime. With startTime 10:00,
         * an entry 08:30–10:15 is returned and one ending exactly at 10:00 is not. There is no id
         * check, so this form suits a new entry that is not yet stored.
         */
        fun hasOverlappedTimes(startTime: Date, trackingType: TrackingType): GeneralTracking? {
            val gtList = getListForOverlappedTimes(startTime, trackingType)
            for (gt in gtList) {
                if (gt.endTime.compareTo(startTime) > 0) {
                    return gt
                }
            }
            return null
        }

        /**
         * Checks a caller-supplied list instead of querying. It tests only that an entry ends
         * after the new entry's start. The id comparison skips the entry being edited, so saving
         * an existing record does not clash with its own stored copy.
         */
        fun hasOverlappedTimes(generalTrackings: ArrayList<GeneralTracking>, newEntry: GeneralTracking): GeneralTracking? {
            for (generalTracking in generalTrackings) {
                val endTimeComparedToOldStartTime = generalTracking.endTime.compareTo(newEntry.startTime)
                if (endTimeComparedToOldStartTime > 0 && (newEntry.id != generalTracking.id)) {
                    return generalTracking
                }

            }
            return null
        }

        /**
         * Works with the list from the entry-based query, live timer entries included. It returns
         * the first clashing entry in list order, or null when none clash.
         */
        fun hasOverlappedTimes(newEntry: GeneralTracking, trackingType: TrackingType): GeneralTracking? {
            val gtList = getListForOverlappedTimes(newEntry, trackingType)
            for (gt in gtList) {
                // Two entries overlap when one starts strictly before the other and ends after the
                // other's start. New 10:00–11:00 against 10:30–10:45 matches the first clause, and
                // against 09:30–10:15 the second. Entries that only touch, such as 11:00–12:00, do
                // not overlap. Two entries with the same start time match the first clause.
                val overlap: Boolean =
                        (newEntry.endTime.compareTo(gt.startTime) > 0 &&
                                newEntry.startTime.compareTo(gt.startTime) <= 0)
                                || (
                                gt.endTime.compareTo(newEntry.startTime) > 0 &&
                                        gt.startTime.compareTo(newEntry.startTime) < 0
                                )
                // The id check lets an edited record pass even though its saved version always
                // overlaps itself.
                if (overlap && (newEntry.id != gt.id)) {
                    return gt
                }
            }
            return null
        }

        /**
         * The overlap_description string is formatted with two arguments, start then end, each
         * rendered with DateUtility.singleHourTimeFormat. The button only dismisses the dialog,
         * and the caller must call show.
         */
        fun buildOverlappedTimesAlertDialog(context: Context, startDate: Date, endDate: Date): AlertDialog {
            val startString = with(DateUtility.singleHourTimeFormat) { format(startDate) }
            val endString = with(DateUtility.singleHourTimeFormat) { format(endDate) }
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.overlap_title))
            val description: String = context.getString(R.string.overlap_description)
            return builder.setMessage(String.format(description, startString, endString)).setPositiveButton(
                    "Ok"
            ) { dialog, _ -> dialog.dismiss() }.create()
        }

        /**
         * Takes times that the caller has already formatted and inserts them unchanged into the
         * same message.
         */
        fun buildOverlappedTimesAlertDialog(context: Context, overlappedStartString: String, overlappedEndString: String): AlertDialog {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.overlap_title))
            val description: String = context.getString(R.string.overlap_description)
            return builder.setMessage(String.format(description, overlappedStartString, overlappedEndString)).setPositiveButton(
                    "Ok"
            ) { dialog, _ -> dialog.dismiss() }.create()
        }

        /**
         * Formats the clashing entry's own start and end, so this pairs with the
         * hasOverlappedTimes results.
         */
        fun buildOverlappedTimesAlertDialog(context: Context, gt: GeneralTracking?): AlertDialog {
            val startString = with(DateUtility.singleHourTimeFormat) { format(gt?.startTime) }
            val endString = with(DateUtility.singleHourTimeFormat) { format(gt?.endTime) }
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.overlap_title))
            val description: String = context.getString(R.string.overlap_description)
            return builder.setMessage(String.format(description, startString, endString)).setPositiveButton(
                    "Ok"
            ) { dialog, _ -> dialog.dismiss() }.create()
        }

        /**
         * Only TodaysTotal yields "(cumulative)". TodaysAvg and every other or unknown int yield
         * "(daily averages)".
         */
        fun getSummaryTypeString(summaryType: Int): String {
            val type = SummaryType.summaryTypeFromInt(summaryType)
            val days: String
            when (type) {
                SummaryType.TodaysAvg -> days = "(daily averages)"
                SummaryType.TodaysTotal -> days = "(cumulative)"
                else -> days = "(daily averages)"
            }

            return days
        }

        /**
         * An empty title leaves the title unset, so the dialog shows just the message and one OK
         * button that dismisses it.
         */
        fun buildDialogWith(context: Context, title: String, message: String): AlertDialog {
            var dialog: AlertDialog
            if (title.isEmpty()) {
                dialog = AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton("OK", DialogInterface.OnClickListener({ dialog: DialogInterface?, _ ->
                            dialog?.dismiss()
                        }))
                        .create()
            } else {
                dialog = AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", { dialog: DialogInterface?, _ ->
                            dialog?.dismiss()
                        }).create()
            }
            return dialog
        }

        /**
         * Shows a note under a fixed "Notes" title, with a dismiss-only OK button.
         */
        fun buildNotesAlertDialog(context: Context, note: String): AlertDialog {
            return AlertDialog.Builder(context)
                    .setTitle("Notes")
                    .setMessage(note)
                    .setPositiveButton("OK", { dialog: DialogInterface?, _ ->
                        dialog?.dismiss()
                    })
                    .create()
        }

        /**
         * Switches the button to the play icon, then fades the paused label from 0 to full opacity
         * over 400 ms while dimming the duration text.
         */
        fun beginPauseAnimation(context: Context, timerPauseButton: ImageButton, timerPausedTextView: TextView, timerDurationTextView: TextView) {
            Timber.d("beginnging pause anim")
            timerPauseButton.setImageDrawable(context.getDrawable(R.drawable.btn_circle_play))
            timerPausedTextView.visibility = View.VISIBLE
            timerPausedTextView.alpha = 0f
            // setListener(null) matters because a view's ViewPropertyAnimator keeps its listener
            // between runs. Without it, the resume animation's end listener would fire here and
            // hide the label again once the fade-in ends.
            timerPausedTextView.animate()
                    .alpha(0f)
                    .alphaBy(1f)
                    .setListener(null)
                    .setDuration(400)
                    .start()
            timerDurationTextView.animate()
                    .alpha(0.2f)
                    .setDuration(400)
                    .start()
            timerDurationTextView.alpha = 0.5f
        }

        /**
         * Reverses the pause animation: the button shows the pause icon, the paused label fades
         * from 1 to 0, and the duration text returns to full opacity.
         */
        fun beginResumeAnimation(context: Context, timerPauseButton: ImageButton, timerPausedTextView: TextView, timerDurationTextView: TextView) {
            Timber.d("beginnging resume anim")
            timerPauseButton.setImageDrawable(context.getDrawable(R.drawable.btn_circle_pause))
            timerPausedTextView.animate()
                    .alpha(1f)
                    .alphaBy(-1f)
                    .setDuration(400)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        // Hiding the label only once the fade ends lets the fade stay visible.
                        // INVISIBLE rather than GONE keeps the layout from shifting.
                        override fun onAnimationEnd(animation: Animator) {
                            timerPausedTextView.visibility = View.INVISIBLE
                            Timber.d("timer paused on anim end")
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationStart(animation: Animator) {
                        }
                    })
                    .start()
            timerDurationTextView.animate()
                    .alpha(1f)
                    .setDuration(400)
                    .start()
            timerDurationTextView.alpha = 1f
        }

        /**
         * Seconds are split into whole hours and the leftover whole minutes; any remaining seconds
         * are dropped. For 5430: 5430/3600 = 1 hour, and 5430 % 3600 = 1830, /60 = 30, giving "1
         * hrs 30 mins".
         */
        fun getDurationString(seconds: Number): String {
            val hours = seconds.toInt() / 60 / 60
            val minutes = seconds.toInt() % (60 * 60) / 60
            return String.format("%d hrs %d mins", hours, minutes)
        }

        /**
         * Puts all time into minutes, truncated. For 5430 the result is "90 mins".
         */
        fun getDurationNoHoursString(seconds: Number): String {
            val minutes = seconds.toInt() / 60
            return String.format("%d mins", minutes)
        }

        /**
         * Only an exact match with VolumeType.Ml's typeName gives "ml"; any other setting, unknown
         * ones included, is shown as "oz".
         */
        fun getVolumeTypeStringFromUserSettings(): String {
            return when (UserSettings.instance.volumeMetric) {
                VolumeType.Ml.typeName -> "ml"
                else -> "oz"
            }
        }

        /**
         * Amount settings follow the user's volume unit, Time settings use minutes, and any other
         * data type falls back to "oz".
         */
        fun getDataTypeStringFromTrackingSettings(trackingSetting: TrackingSetting): String {
            val type: String
            when (DataType.dataTypeFromInt(trackingSetting.dataType)) {
                DataType.Amount -> type = this.getVolumeTypeStringFromUserSettings()
                DataType.Time -> type = "mins"
                else -> type = "oz"
            }

            return type
        }

        /**
         * INVISIBLE rather than GONE keeps the notes view's space in the layout when an entry has
         * no notes.
         */
        fun getNotesVisibility(generalTracking: GeneralTracking): Int {
            return if (generalTracking.notes.isEmpty()) View.INVISIBLE else View.VISIBLE
        }

        /**
         * Each of these four picker callbacks first updates the on-screen text, then writes the
         * chosen Date onto the entry; a null entry gets only the text update. Date and time
         * setters both replace the whole startTime or endTime with the given Date.
         */
        fun onStartDateChosen(datePresenter: DateAndTimeListener, gt: GeneralTracking?, startDate: Date) {
            datePresenter.updateStartDateTextView(DateUtility.getDateString(startDate))
            gt?.startTime = startDate
        }

        fun onEndDateChosen(datePresenter: DateAndTimeListener, gt: GeneralTracking?, endDate: Date) {
            datePresenter.updateEndDateTextView(DateUtility.getDateString(endDate))
            gt?.endTime = endDate
        }

        fun onStartTimeChosen(datePresenter: DateAndTimeListener, gt: GeneralTracking?, startTime: Date) {
            datePresenter.updateStartTimeTextView(DateUtility.getTimeString(startTime))
            gt?.startTime = startTime
        }

        fun onEndTimeChosen(datePresenter: DateAndTimeListener, gt: GeneralTracking?, endTime: Date) {
            datePresenter.updateEndTimeTextView(DateUtility.getTimeString(endTime))
            gt?.endTime = endTime
        }

        /**
         * Stores the total seconds on the entry and builds the label from the separate hour and
         * minute counts. A unit is plural only when its count is above 1, so 1 and 2 give "1 hour
         * 2 minutes" and 0 and 0 give "0 hour 0 minute".
         */
        fun onDurationAdjusted(datePresenter: DateAndTimeListener, gt: GeneralTracking?, timeInSeconds: Int, hours: Int, minutesLeft: Int) {
            gt?.duration = timeInSeconds
            val hrLabel = StringBuilder("hour")
            val minLabel = StringBuilder("minute")
            if (hours > 1) {
                hrLabel.append('s')
            }
            if (minutesLeft > 1) {
                minLabel.append('s')
            }
            datePresenter.updateDurationTextView("$hours $hrLabel $minutesLeft $minLabel")
        }

        /**
         * The caller's durationString is shown as given, while the seconds are recomputed from
         * hours and minutesLeft.
         */
        fun onFinishedPickingDuration(dateAndTimePresenter: DateAndTimePresenter, datePresenter: DateAndTimeListener,
                                      gt: GeneralTracking?, durationString: String, hours: Int, minutesLeft: Int) {

            // For 1 hour 15 minutes: 3600 + 900 = 4500 seconds.
            val timeInSeconds = (hours * 3600) + (minutesLeft * 60)
            // The duration is placed on the presenter before setupForStart and
            // adjustTimeAccordingToDuration run. The entry then copies the presenter's startDate
            // and endDate after those calls, so the entry and the five text views all get the
            // adjusted values.
            dateAndTimePresenter.durationInSeconds = timeInSeconds
            dateAndTimePresenter.setupForStart()
            dateAndTimePresenter.adjustTimeAccordingToDuration()
            //set the gt values
            gt?.duration = timeInSeconds
            gt?.startTime = dateAndTimePresenter.startDate
            gt?.endTime = dateAndTimePresenter.endDate
            //update ui with textview
            datePresenter.updateDurationTextView(durationString)
            datePresenter.updateStartTimeTextView(DateUtility.getTimeString(dateAndTimePresenter.startDate))
            datePresenter.updateEndTimeTextView(DateUtility.getTimeString(dateAndTimePresenter.endDate))
            datePresenter.updateStartDateTextView(DateUtility.getDateString(dateAndTimePresenter.startDate))
            datePresenter.updateEndDateTextView(DateUtility.getDateString(dateAndTimePresenter.endDate))
        }

        /**
         * Formats with whatever formatter the caller passes, so the same Date can be shown in
         * different hour styles.
         */
        fun getTimeString(singleHourSimpleDateFormat: SimpleDateFormat, time: Date): String {
            return singleHourSimpleDateFormat.format(time)
        }

        /**
         * Read from the CurrentBaby singleton on every call, so queries always follow whichever
         * baby is current at that moment.
         */
        fun getBabyId(): String {
            return CurrentBaby.instance.id
        }

        // Property forms of getBabyId and getTempBaby, which many callers use.
        val babyId: String @JvmName("babyIdOf") get() = getBabyId()
        val tempBaby: Baby @JvmName("tempBabyOf") get() = getTempBaby()

        @Throws(IOException::class)
        fun playAudioRecording(context: Context, mediaPlayer: MediaPlayer, babyRecording: BabyRecording) {
            // This toggles playback: a playing recording is paused, otherwise it is loaded and
            // started. If no uri can be found, nothing is started.
            if (!mediaPlayer.isPlaying) {
                // The uri is looked up on each fresh start, so a recording without a cached uri is
                // read from its database attachment.
                val uri = retrieveAudioData(babyRecording)
                if (uri != null) {
                    // reset returns the player to MediaPlayer's idle state, which setDataSource
                    // needs when the player has played something before. prepare runs
                    // synchronously, and its IOException is passed on to the caller.
                    mediaPlayer.reset()
                    mediaPlayer.setDataSource(context, uri)
                    mediaPlayer.prepare()
                    mediaPlayer.start()
                }
            } else {
                mediaPlayer.pause()
            }
        }

        /**
         * Takes a recording and returns uri to play via MediaPlayer
         */
        fun retrieveAudioData(babyRecording: BabyRecording): Uri? {
            try {
                // A uri already set on the recording is returned without touching the database. A
                // uri found through the database is returned but not stored on the recording.
                if (babyRecording.uri != null)
                    return babyRecording.uri
                val db = CouchLiteMgr.getInstance(StartApp.context)
                val recordingId = babyRecording.id
                // The recording's id is its document id, and the audio is the "audioData"
                // attachment on the document's current revision. A missing document, revision or
                // attachment leaves the result null.
                val rev = db.getDocument(recordingId)
                val audioDataAtt = rev?.currentRevision?.getAttachment("audioData")
                var uri: Uri? = null
                if (audioDataAtt != null) {
                    try {
                        // Any failure while turning the attachment's content URL into a Uri is
                        // printed and yields null instead of being thrown.
                        uri = Uri.parse(audioDataAtt.contentURL.toURI().toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return uri
            } catch (e: NullPointerException) {
                Timber.e("unable to retrieve audio data")
                return null
            }
        }

        /**
         * Reads the border flag that BorderManager holds for this entry id. Flags 1 and 2 show the
         * top border, while 0 and -1 hide it. A missing id, any other flag, or a tracking type
         * other than nursing, pumping or bottle leaves -20 as the result. Callers must therefore
         * handle -20 as well as View's constants.
         */
        fun getTopBorderVisibilityForTrackingType(trackingType: TrackingType, trackingId: String): Int {
            var value = -20
            when (trackingType) {
                TrackingType.TrackingTypeNursing -> {
                    val tmpValue = BorderManager.mNursingBorder[trackingId]

                    when (tmpValue) {
                        (0) -> value = View.INVISIBLE
                        (-1) -> value = View.INVISIBLE
                        (1) -> value = View.VISIBLE
                        (2) -> value = View.VISIBLE
                        else -> {
                            Timber.e("ERROR: ELSE ON BORDER VAL")
                        }
                    }
                }
                TrackingType.TrackingTypePumping -> {
                    val tmpValue = BorderManager.mPumpingBorder[trackingId]

                    when (tmpValue) {
                        (0) -> value = View.INVISIBLE
                        (-1) -> value = View.INVISIBLE
                        (1) -> value = View.VISIBLE
                        (2) -> value = View.VISIBLE
                        else -> {
                            Timber.e("ERROR: ELSE ON BORDER VAL")
                        }
                    }
                }
                TrackingType.TrackingTypeBottle -> {
                    val tmpValue = BorderManager.mBottleBorder[trackingId]

                    when (tmpValue) {
                        (0) -> value = View.INVISIBLE
                        (-1) -> value = View.INVISIBLE
                        (1) -> value = View.VISIBLE
                        (2) -> value = View.VISIBLE
                        else -> {
                            Timber.e("ERROR: ELSE ON BORDER VAL")
                        }
                    }
                }
                else -> {
                    Timber.e("BORDER VALUE ERROR SHOULDN'T LAND IN ELSE, WRONG ARGS")
                    Timber.e("ERROR: ELSE ON BORDER VAL")
                }
            }
            return value
        }

        /**
         * Same lookup as the top border, with a different mapping: -1 and 2 show the bottom
         * border, while 0 and 1 hide it. Taken together, flag 2 shows both borders, 1 only the
         * top, -1 only the bottom and 0 neither. Unmatched cases again return -20.
         */
        fun getBottomBorderVisibilityForTrackingType(trackingType: TrackingType, trackingId: String): Int {
            var value = -20
            when (trackingType) {
                TrackingType.TrackingTypeNursing -> {
                    val tmpValue = BorderManager.mNursingBorder[trackingId]

                    when (tmpValue) {
                        (0) -> value = View.INVISIBLE
                        (-1) -> value = View.VISIBLE
                        (1) -> value = View.INVISIBLE
                        (2) -> value = View.VISIBLE
                        else -> {
                            Timber.e("ERROR: ELSE ON BORDER VAL")
                        }
                    }
                }
                TrackingType.TrackingTypePumping -> {
                    val tmpValue = BorderManager.mPumpingBorder[trackingId]

                    when (tmpValue) {
                        (0) -> value = View.INVISIBLE
                        (-1) -> value = View.VISIBLE
                        (1) -> value = View.INVISIBLE
                        (2) -> value = View.VISIBLE
                        else -> {
                            Timber.e("ERROR: ELSE ON BORDER VAL")
                        }
                    }
                }
                TrackingType.TrackingTypeBottle -> {
                    val tmpValue = BorderManager.mBottleBorder[trackingId]

                    when (tmpValue) {
                        (0) -> value = View.INVISIBLE
                        (-1) -> value = View.VISIBLE
                        (1) -> value = View.INVISIBLE
                        (2) -> value = View.VISIBLE
                        else -> {
                            Timber.e("ERROR: ELSE ON BORDER VAL")
                        }
                    }
                }
                else -> {
                    Timber.e("BORDER VALUE ERROR SHOULDN'T LAND IN ELSE, WRONG ARGS")
                    Timber.e("ERROR: ELSE ON BORDER VAL")
                }
            }

            return value
        }

        /**
         * A null amount gives "0.0" whatever the unit. Otherwise the stored value is treated as
         * ounces: in ml mode it is converted and printed with no decimals, and in other modes it
         * is printed with Conversion.singlePointFormat.
         */
        fun getAmountPumpedString(amountPumped: Number?): String {
            return if (amountPumped == null) {
                "0.0"
            } else {
                if (UserSettings.instance.volumeMetric == VolumeType.Ml.typeName) {

                    String.format("%.0f", Conversion.convertToMlFromOz(amountPumped.toFloat()))
                } else {
                    Conversion.singlePointFormat.format(amountPumped.toFloat())
                }
            }
        }

        /**
         * Photos and recordings are loaded without their uris, and then only the newest one has
         * its uri filled in, so the entries not returned never pay for a uri lookup. The result is
         * a BabyPhoto, a BabyRecording, or null when the entry has no media.
         */
        fun getLatestMediaItemFor(generalTracking: GeneralTracking): Any? {
            val allMediaItems = ArrayList<BaseModel>()
            allMediaItems.addAll(MediaCouchMgr.baseEntityPhotosWithoutUriLoaded(generalTracking))
            allMediaItems.addAll(MediaCouchMgr.baseEntityRecordingsWithoutUriLoaded(generalTracking))
            return sortMediaItemsAndGetLatest(allMediaItems)
        }

        /**
         * Same as the overload above, but looks the media up by tracking id instead of by entry.
         */
        fun getLatestMediaItemFor(generalTrackingId: String): Any? {
            val allMediaItems = ArrayList<BaseModel>()
            allMediaItems.addAll(MediaCouchMgr.baseEntityPhotosWithoutUriLoaded(generalTrackingId))
            allMediaItems.addAll(MediaCouchMgr.baseEntityRecordingsWithoutUriLoaded(generalTrackingId))
            return sortMediaItemsAndGetLatest(allMediaItems)
        }

        /**
         * Opens a full-screen viewer holding just this one photo. The overlay is linked to the
         * photo and the caller's listener, with its index label hidden.
         */
        fun displayImageWith(context: Context, itemSelectedListener: ImageOverlayView.OnItemSelectedListener, babyPhoto: BabyPhoto) {
            val overlayView = ImageOverlayView(context)

            overlayView.setOnItemSelectedListener(itemSelectedListener)
            overlayView.setBaseEntity(babyPhoto)
            overlayView.setIndexVisibility(false)

            // The viewer needs an array; this one has one slot filled with the photo's uri, which
            // may be null.
            val uriArray = Array<Uri?>(1) { i -> babyPhoto.uri }
            this.run {
                //create the imageviewer
                val imageViewer = StfalconImageViewer.Builder<Uri?>(context,
                        uriArray) { imageView, uri ->

                    Picasso.with(context).load(uri).into(imageView)
                }
                        .run {
                            withContainerPaddingPixels(0, 50, 0, 50)
                        }
                        .run {
                            withOverlayView(overlayView)
                        }
                        .run {
                            // With a single image, the listener always sets index 0 of 1,
                            // whichever position it is given.
                            withImageChangeListener { pos ->
                                overlayView.setIndexOfPhoto(0, uriArray.size)
                            }
                        }
                        .run {
                            withStartPosition(0)
                        }
                        .run { show() }
                // The overlay gets the viewer only after show has returned it, so the overlay can
                // reach the viewer that is open.
                overlayView.setImageViewer(imageViewer)
            }
        }

        /**
         * Only the uri's path is passed, under the key's enum name. VideoViewActivity must rebuild
         * the location from that path, and a photo without a uri sends a null extra.
         */
        fun displayVideoWith(activity: AppCompatActivity, babyPhoto: BabyPhoto) {
            activity.startActivity(Intent(activity, VideoViewActivity::class.java)
                    .putExtra(Extra.KEY_VIDEO_URI.name, babyPhoto.uri?.path))
        }

        /**
         * Deletes every photo and recording attached to the entry, one model at a time. A null
         * entry only logs and deletes nothing.
         */
        fun deleteMediaItemsFor(generalTracking: GeneralTracking?) {
            if (generalTracking != null) {
                val allMediaItems = ArrayList<BaseModel>()
                allMediaItems.addAll(MediaCouchMgr.baseEntityPhotosWithoutUriLoaded(generalTracking))
                allMediaItems.addAll(MediaCouchMgr.baseEntityRecordingsWithoutUriLoaded(generalTracking))
                Timber.d("deleting ${allMediaItems.size} media items")
                allMediaItems.forEach { ModelMgr.deleteModel(it) }
            } else {
                Timber.e("SharedPresenter@deleteMediaItemsFor: null")
            }
        }

        /**
         * Same deletion keyed by tracking id, for callers that hold only the id.
         */
        fun deleteMediaItemsFor(trackingId: String) {
            val allMediaItems = ArrayList<BaseModel>()
            allMediaItems.addAll(MediaCouchMgr.baseEntityPhotosWithoutUriLoaded(trackingId))
            allMediaItems.addAll(MediaCouchMgr.baseEntityRecordingsWithoutUriLoaded(trackingId))
            allMediaItems.forEach { ModelMgr.deleteModel(it) }
        }

        /**
         * Builds a new Baby on every call from the current baby's id, name and birthday.
         */
        fun getTempBaby(): Baby {
            val currentBaby = CurrentBaby.instance
            return Baby(currentBaby.id, currentBaby.name, currentBaby.birthday)
        }

        /**
         * The tracking type supplies both the name and its enum ordinal passed to AlarmMgr, so
         * every alarm of one type is identified the same way alongside the content string.
         */
        fun cancelAlarm(context: Context, trackingType: TrackingType, content: String) {
            AlarmMgr.cancelAlarm(context, trackingType.name, content, trackingType.ordinal)
        }

        /**
         * Sorts the caller's list in place, newest first. The negated compareTo turns Date's
         * ascending order into descending. Items that are neither recordings nor photos, or have
         * no date, compare as equal. Only the first item then has its uri loaded: the audio uri
         * for a recording, or the uri and thumbnail uri for a photo.
         */
        fun sortMediaItemsAndGetLatest(mediaItems: ArrayList<BaseModel>): Any? {
            // newest first
            mediaItems.sortWith(Comparator { first, second ->
                val firstDate = when (first) {
                    is BabyRecording -> first.createdTS
                    is BabyPhoto -> first.createdTS
                    else -> null
                }
                val secondDate = when (second) {
                    is BabyRecording -> second.createdTS
                    is BabyPhoto -> second.createdTS
                    else -> null
                }
                -(firstDate?.compareTo(secondDate) ?: 0)
            })
            // An empty list returns null, so callers must handle entries that have no media.
            if (mediaItems.isNotEmpty()) {
                val mediaItem = mediaItems[0]
                if (mediaItem is BabyRecording) {
                    (mediaItem).uri = (MediaCouchMgr.retrieveAudioData(mediaItem))
                } else if (mediaItem is BabyPhoto) {
                    (mediaItem).uri = (mediaItem.retrieveUri())
                    mediaItem.thumbnailUri = (mediaItem.retrieveThumbnailUri())
                }
                return mediaItem
            }
            return null
        }

        /**
         * The record is deleted first, then every media item stored under the same tracking id.
         */
        fun removeRecord(trackingId: String) {
            ModelMgr.deleteModel(trackingId)
            deleteMediaItemsFor(trackingId)
        }

        /**
         * Deletes every tracking entry in the section inside one database transaction. Items in
         * sectionData that are not GeneralTracking are skipped.
         */
        fun removeRecord(tvs: TableViewSection) {
            try {
                CouchLiteMgr.getInstance(StartApp.context).mDatabase.runInTransaction {
                    var amtDeleted = 0
                    for (tmpObj in tvs.sectionData) {
                        if (tmpObj is GeneralTracking) {
                            removeRecord(tmpObj)
                            amtDeleted++
                        }
                    }
                    Timber.d("removing $amtDeleted records")
                    // The block returns true, which tells Couchbase Lite's transactional task to
                    // commit the deletions. A CouchbaseLiteRuntimeException thrown during the run
                    // is logged rather than rethrown.
                    true
                }
            } catch (e: CouchbaseLiteRuntimeException) {
                Timber.e("Error deleting ${e.message}")
            }
        }

        /**
         * Removes the entry's model first, then all of its photos and recordings.
         */
        fun removeRecord(gt: GeneralTracking) {
            ModelMgr.deleteModel(gt)
            deleteMediaItemsFor(gt)
        }
    }
}
