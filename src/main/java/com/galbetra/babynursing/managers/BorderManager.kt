/*
 * Tracks, per record id, which border codes nursing, pumping and bottle records have been given,
 * in three maps held by this singleton. addBorder and addNursingBorder write codes, and a second
 * non-zero code for the same id becomes BOTH_BORDER. isRecordAnItem reads the codes back.
 * clearBordersForTrackingType empties one map so a fresh set of borders can be built. The maps are
 * shared, mutable, process-wide state.
 */
package com.galbetra.babynursing.managers

import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.types.TrackingType

import java.util.Hashtable

import timber.log.Timber

object BorderManager {

    /**
     * Each map goes from a record id to one of the border codes below; an id with no entry has no
     * border.
     */
    val mPumpingBorder = Hashtable<String, Number>()
    val mNursingBorder = Hashtable<String, Number>()
    val mBottleBorder = Hashtable<String, Number>()
    const val NO_BORDER = 0
    const val TOP_BORDER = 1
    const val BOTTOM_BORDER = -1
    const val BOTH_BORDER = 2

    fun addBorder(generalTracking: GeneralTracking?, newBorder: Number) {

        if (generalTracking == null) return

        // Chooses the map by the record's exact runtime class, so any class other than Nursing or
        // Pumping, including their subclasses, lands in the bottle map.
        val borders = when (generalTracking.javaClass) {
            Nursing::class.java -> mNursingBorder
            Pumping::class.java -> mPumpingBorder
            else -> mBottleBorder
        }
        var border = newBorder
        borders[generalTracking.id]?.let {
            // A record that already has a border gets both borders
            if (it != BorderManager.NO_BORDER) {
                border = BorderManager.BOTH_BORDER
            }
        }

        borders[generalTracking.id] = border

    }

    fun addNursingBorder(generalTracking: GeneralTracking?, newBorder: Number) {
        if (generalTracking == null) return

        // Uses the same merge as addBorder but always writes into the nursing map, whatever the
        // record's class. For one id, TOP_BORDER followed by BOTTOM_BORDER leaves BOTH_BORDER.
        var border = newBorder
        val current = mNursingBorder[generalTracking.id]
        if (current != null && current != BorderManager.NO_BORDER) {
            border = BorderManager.BOTH_BORDER
        }

        mNursingBorder[generalTracking.id] = border


    }

    fun clearBordersForTrackingType(trackingType: TrackingType) {

        when (trackingType) {
            TrackingType.TrackingTypePumping -> mPumpingBorder.clear()
            TrackingType.TrackingTypeNursing -> mNursingBorder.clear()
            TrackingType.TrackingTypeBottle -> mBottleBorder.clear()
            else -> Timber.e("ERR: attempted to clear a border in else block.")
        }
    }

    /**
     * Returns true only when the stored code is BOTTOM_BORDER or BOTH_BORDER; an id with no entry,
     * or an unhandled tracking type, gives false.
     */
    fun isRecordAnItem(record: GeneralTracking, trackingType: TrackingType): Boolean {
        when (trackingType) {
            TrackingType.TrackingTypePumping -> {
                val item = mPumpingBorder[record.id]
                return item == BorderManager.BOTH_BORDER || item == BorderManager.BOTTOM_BORDER
            }
            TrackingType.TrackingTypeNursing -> {
                val item = mNursingBorder[record.id]
                return item == BorderManager.BOTH_BORDER || item == BorderManager.BOTTOM_BORDER
            }
            TrackingType.TrackingTypeBottle -> {
                val item = mBottleBorder[record.id]
                return item == BorderManager.BOTH_BORDER || item == BorderManager.BOTTOM_BORDER
            }
            else -> Timber.e("Error Message: wrong tracking type passed into saveBorderValue")
        }

        return false
    }
}
