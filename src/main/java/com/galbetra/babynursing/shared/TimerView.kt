/*
 * Shows one live timer's duration and paused state for the current baby. Setting mTimerType reads
 * the paused flag from TimerMgr and redraws from TimerMgr's duration strings. After that, as a
 * java.util.Observer, the view takes pushed updates whose map names the same timer type and baby.
 * It applies them on the UI thread, and only while the host activity is resumed.
 */
package com.galbetra.babynursing.shared

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TimerType
import com.galbetra.babynursing.utils.AutoResizeTextView
import java.util.Observable
import java.util.Observer

class TimerView : ConstraintLayout, Observer {

    /**
     * When true, the paused label shows and the duration text drops to 20% opacity.
     */
    var isPaused = false

    /**
     * Holds a TimerType name such as Nursing; an unknown name displays "00:00".
     */
    var mTimerType: String? = null
        set(value) {
            field = value
            isPaused = TimerMgr.isLiveTrackingPaused(SharedPresenter.tempBaby, mTimerType!!)
            refresh()
        }

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {

    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle) {

    }

    /**
     * The timer child views must already be in this layout when the setter runs, because each is
     * looked up by id on every call.
     */
    private fun refresh() {
        if (isPaused) {
            findViewById<TextView>(R.id.timerPausedTextView).visibility = View.VISIBLE
            findViewById<AutoResizeTextView>(R.id.timerDurationTextView).alpha = 0.2f
        } else {
            findViewById<TextView>(R.id.timerPausedTextView).visibility = View.INVISIBLE
            findViewById<AutoResizeTextView>(R.id.timerDurationTextView).alpha = 1f
        }
        // Keeps the stopwatch view faded in step with the duration text.
        findViewById<TextView>(R.id.timerStopWatchView).alpha = findViewById<AutoResizeTextView>(R.id.timerDurationTextView).alpha
        if (mTimerType != null) {
            val babyId = SharedPresenter.babyId
            findViewById<TextView>(R.id.timerDurationTextView).text =
                when {
                    mTimerType == TimerType.Nursing.name -> TimerMgr.nursingDurationString(babyId)
                    mTimerType == TimerType.Pumping.name -> TimerMgr.pumpingDurationString(babyId)
                    mTimerType == TimerType.Sleeping.name -> TimerMgr.sleepingDurationString(babyId)
                    mTimerType == TimerType.BathTime.name -> TimerMgr.bathTimeDurationString(babyId)
                    mTimerType == TimerType.Activity.name -> TimerMgr.activityDurationString(babyId)
                    else -> "00:00"
                }
        }
    }

    override fun update(obs: Observable?, args: Any?) {
        val activity = context as? AppCompatActivity
        // Ignores updates unless the context is an AppCompatActivity that is at least RESUMED, so
        // a screen in the background never touches its views.
        if (activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != true) {
            return
        }

        if (args is HashMap<*, *>) {
            val timerType = args[Extra.KEY_TIMER_TYPE.name]
            val babyId = args[Extra.KEY_BABY_ID.name]
            // For example, an update for Pumping that reaches a Nursing view, or one for another
            // baby, is dropped here.
            if (timerType != mTimerType || babyId != SharedPresenter.babyId) {
                return
            }
            // A missing or non-String duration becomes null, which clears the text.
            val duration = args[Extra.KEY_TIMER_DURATION.name] as? String
            isPaused = args[Extra.KEY_TIMER_PAUSE.name] as Boolean
            // notifyObservers may be called off the main thread, so view changes are posted to it
            // and skipped once the activity is finishing.
            activity.runOnUiThread {
                if (!activity.isFinishing) {
                    if (isPaused) {
                        findViewById<TextView>(R.id.timerPausedTextView).visibility = View.VISIBLE
                        findViewById<AutoResizeTextView>(R.id.timerDurationTextView).alpha = 0.2f
                    } else {
                        findViewById<TextView>(R.id.timerPausedTextView).visibility = View.INVISIBLE
                        findViewById<AutoResizeTextView>(R.id.timerDurationTextView).alpha = 1f
                    }
                    findViewById<AutoResizeTextView>(R.id.timerDurationTextView).text = duration
                }
            }
        }
    }
}
