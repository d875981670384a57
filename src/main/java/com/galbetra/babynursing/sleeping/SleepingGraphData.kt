/*
 * Feeds GraphData with sleeping records and labels. It loads the current baby's sleepings and
 * supplies the matching settings and annotation colour.
 */
package com.galbetra.babynursing.sleeping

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

import java.util.ArrayList

class SleepingGraphData(context: Context) : GraphData(context) {
    override fun getTrackingString(): String {
        return "Sleepings";
    }
    override fun getAvgString(): String {
        return "Average Amount";
    }
    override fun getTotalString(): String {
        return "Total Amount";
    }
    override fun getTrackingSettings(): TrackingSetting {
        // The settings are fetched from TrackingSettingsMgr on every call rather than kept in a
        // field.
        return TrackingSettingsMgr.sleepingTrackingSettings();
    }
    override fun getTrackingList(): ArrayList<GeneralTracking> {
        // The query covers the current baby, bounded by the baby's birthday and the current time
        // with seconds cut off.
        return SleepingCouchMgr.sleepings(
            CurrentBaby.getInstance().id,
            CurrentBaby.getInstance().birthday,
            DateUtility.nowWithNoSeconds()
        )
    }
    override fun getTrackingType(): TrackingType {
        return TrackingType.TrackingTypeSleeping
    }
    override fun rebuildDataPointsInBackground() {
        // The loading flag is raised before buildDataPoints runs.
        isLoadingData = true;
        buildDataPoints();
    }
    override fun annotationColor(): Int {
        val context = context;
        // With no context, the colour cannot be resolved, so 0 is returned instead.
        if (context !== null) {
            return ContextCompat.getColor(context!!,R.color.colorPrimarySleeping);
        }
        return 0;
    }


}
