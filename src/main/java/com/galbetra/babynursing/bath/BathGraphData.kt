/*
 * Supplies GraphData with the bath entries for the current baby, together with their colors,
 * labels and settings. The point building itself happens in buildDataPoints.
 */
package com.galbetra.babynursing.bath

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

class BathGraphData(context: Context) : GraphData(context) {
    override fun annotationColor(): Int {
        return ContextCompat.getColor(context!!, R.color.colorBathTimeChart)
    }


    override fun getAvgString(): String {
        return "Average Minutes"
    }


    override fun getTotalString(): String {
        return "Total Minutes"
    }


    /**
     * Loads baths from the baby's birthday up to now, with seconds dropped from the end time.
     */
    override fun getTrackingList(): ArrayList<GeneralTracking> {
        return BathCouchMgr.bathTimes(CurrentBaby.instance.id, CurrentBaby.instance.birthday, DateUtility.nowWithNoSeconds())
    }


    override fun getTrackingSettings(): TrackingSetting {
        // The !! throws if bath settings are missing, rather than returning null to the graph
        // code.
        return TrackingSettingsMgr.bathTrackingSettings()!!
    }


    override fun getTrackingString(): String {
        return "Baths"
    }


    override fun getTrackingType(): TrackingType {
        return TrackingType.TrackingTypeBath
    }


    /**
     * isLoadingData is set before buildDataPoints is called directly from this method.
     */
    override fun rebuildDataPointsInBackground() {
        isLoadingData = true

        buildDataPoints()
    }
}
