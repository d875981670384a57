/*
 * Settings screen for bath tracking. The shared TrackingSettingsActivity base does the work, and
 * this class only supplies the bath presenter, color and layout.
 */
package com.galbetra.babynursing.bath

import android.os.Bundle

import com.galbetra.babynursing.R
import com.galbetra.babynursing.shared.TrackingSettingsActivity
import com.galbetra.babynursing.shared.TrackingSettingsPresenter

class BathTrackingSettingsActivity : TrackingSettingsActivity() {
    // ----------------------------------------------------------------------------
    // Properties
    // ----------------------------------------------------------------------------
    val presenter: BathTrackingSettingsPresenter = BathTrackingSettingsPresenter()



    // ----------------------------------------------------------------------------
    // TrackingSettingsActivity Overrides
    // ----------------------------------------------------------------------------
    override fun getPresenter2(): TrackingSettingsPresenter
        = presenter

    override fun getColorId(): Int
        = R.color.colorPrimaryBathTime

    /**
     * Selection changes need no bath-specific handling here.
     */
    override fun onSelectionChanged(anything: Any?) {
    }


    // ----------------------------------------------------------------------------
    // Activity Lifecycle Methods
    // ----------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set only after super.onCreate, using the shared tracking settings layout.
        setContentView(R.layout.activity_tracking_settings)
    }
}
