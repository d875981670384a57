/*
 * Settings screen for activity tracking: it inflates the tracking settings layout, supplies the
 * activity color and hands an ActivityTrackingSettingsPresenter to the shared
 * TrackingSettingsActivity base, and it ignores selection changes.
 */
package com.galbetra.babynursing.activity

import android.os.Bundle
import com.galbetra.babynursing.R
import com.galbetra.babynursing.shared.TrackingSettingsActivity

class ActivityTrackingSettingsActivity : TrackingSettingsActivity() {
    private val presenter = ActivityTrackingSettingsPresenter()

    public override fun getPresenter() = presenter

    override fun getColorId(): Int {
        return R.color.colorPrimaryActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracking_settings)
    }

    override fun onSelectionChanged(viewModel: Any?) {}
}
