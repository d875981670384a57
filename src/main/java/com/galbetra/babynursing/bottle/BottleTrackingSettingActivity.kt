/*
 * Bottle tracking settings screen: it shows the current bottle filter in a label, opens the filter
 * picker, and hands the picked value to its presenter. The label is filled from the presenter on
 * create, and a picker result updates both the presenter and the label. Finishing always reports
 * RESULT_OK to the caller.
 */
package com.galbetra.babynursing.bottle

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.shared.TrackingSettingsActivity
import com.galbetra.babynursing.shared.TrackingSettingsPresenter
import com.galbetra.babynursing.types.Extra

class BottleTrackingSettingActivity() : TrackingSettingsActivity() {

    private val presenter = BottleTrackingSettingPresenter()

    fun filterByBottleTapped(view: View) {
        val intent = Intent(this, BottleFilterActivity::class.java)
        // onActivityResult checks for this same request code, so both places must read the
        // presenter's value.
        startActivityForResult(intent, presenter.BOTTLE_FILTER_REQ_CODE)
    }

    override fun finish() {
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    override fun getPresenter2(): TrackingSettingsPresenter {
        return presenter
    }

    override fun getColorId(): Int {
        return R.color.colorPrimaryBottle
    }

    override fun onSelectionChanged(mode: Any?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK == resultCode && requestCode == presenter.BOTTLE_FILTER_REQ_CODE) {
            val filter = data?.extras?.get(Extra.KEY_BOTTLE_FILTER.name)
            // A missing extra or a non-String value becomes "All", which the presenter stores as
            // an empty filter list.
            presenter.setBottleFilter(filter as? String ?: "All")
            findViewById<TextView>(R.id.bottleTypeTextView).text = filter as? String ?: "All"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bottle_tracking_settings)

        val textView2 = findViewById<TextView>(R.id.bottleTypeTextView)
        textView2.text = presenter.getBottleFilter()
    }
}
