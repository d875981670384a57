/*
 * A settings screen for sleeping tracking: it supplies its presenter, colour and layout to
 * TrackingSettingsActivity.
 */
package com.galbetra.babynursing.sleeping

import android.os.Bundle

import com.galbetra.babynursing.R
import com.galbetra.babynursing.shared.TrackingSettingsActivity
import com.galbetra.babynursing.shared.TrackingSettingsPresenter

class SleepingTrackingSettingsActivity : TrackingSettingsActivity() {

    /**
     * The presenter is created once with the activity, and getPresenter2 returns it every time, so
     * edits and saving work on one settings object.
     */
    val presenter = SleepingTrackingSettingPresenter()
    override fun getPresenter2(): TrackingSettingsPresenter {
        return presenter
    }

    /**
     * Left empty: a selection change has no effect in this activity.
     */
    override fun onSelectionChanged(o: Any?) {

    }
    protected override fun getColorId(): Int {
        return R.color.colorPrimarySleeping;

    }
    protected override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // The layout is set after super.onCreate has run.
        setContentView(R.layout.activity_tracking_settings)
    }
}
