/*
 * Supplies the pumping-specific pieces that the GraphData base class needs to draw a graph. The
 * base class is given the pumping records to plot, the pumping tracking settings, the label
 * strings, the tracking type and the annotation color. The graph has no legend. A rebuild raises
 * the loading flag before building the data points.
 */
package com.galbetra.babynursing.pumping

import android.content.Context
import androidx.core.content.ContextCompat
import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.GraphData
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility

class PumpingGraphData(context: Context) : GraphData(context) {

    override fun getTrackingList(): ArrayList<GeneralTracking> {
        // The range runs from the current baby's birthday to the current time with seconds
        // dropped, so every pumping since birth is graphed.
        return PumpingCouchMgr.pumpings(CurrentBaby.getInstance().id,
                CurrentBaby.getInstance().birthday,
                DateUtility.nowWithNoSeconds())
    }


    override fun getTrackingSettings(): TrackingSetting {
        return TrackingSettingsMgr.pumpingTrackingSettings()
    }


    override fun hasLegend(): Boolean {
        return false
    }

    override fun getTrackingString(): String {
        return "Pumpings"
    }

    override fun getTotalString(): String {
        return "Total Amount"
    }

    override fun getAvgString(): String {
        return "Average Amount"
    }

    override fun getTrackingType(): TrackingType {
        return TrackingType.TrackingTypePumping
    }

    override fun annotationColor(): Int {
        // Falls back to 0 when the context is null; as an Android color int, 0 is fully
        // transparent.
        return context?.let { ContextCompat.getColor(it, R.color.colorPrimaryPumping) } ?: 0
    }

    override fun rebuildDataPointsInBackground() {
        // The flag is raised before buildDataPoints runs so that the base class sees the load as
        // in progress.
        isLoadingData = true
        buildDataPoints()
    }

}
