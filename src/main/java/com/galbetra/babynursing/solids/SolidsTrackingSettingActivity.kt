/*
 * Shows the solids tracking settings screen on top of the shared settings activity, which gets its
 * presenter and colour through the overrides below; onCreate lets the base class run before
 * inflating the solids layout.
 */
package com.galbetra.babynursing.solids

import android.os.Bundle

import com.galbetra.babynursing.R
import com.galbetra.babynursing.shared.TrackingSettingsActivity
import com.galbetra.babynursing.shared.TrackingSettingsPresenter

class SolidsTrackingSettingActivity : TrackingSettingsActivity() {

    /**
     * Created once with the activity, so getSettingsPresenter hands out the same instance each
     * time.
     */
    val presenter = SolidsTrackingSettingsPresenter()

    override fun getSettingsPresenter(): TrackingSettingsPresenter {
        return presenter
    }

    override fun getColorId(): Int {
        return R.color.colorPrimarySolids
    }

    /**
     * Selection changes are ignored on this screen.
     */
    override fun onSelectionChanged(any: Any?) {

    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_solids_tracking_setting)
    }

}
