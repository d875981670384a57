/*
 * Loads the thirteen tracking types with their saved cell positions from UserSettings and orders
 * them with ArrangeItem's own sorting. updateUserSettings writes a new order back by giving each
 * item a 1-based position from its place in the list. It then marks the settings as rearranged and
 * saves them through ModelMgr.
 */
package com.galbetra.babynursing.settings

import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.types.TrackingType
import timber.log.Timber
import java.util.ArrayList

class ArrangeActivityPresenter {

  /**
   * The initial capacity matches the thirteen items added in init.
   */
  var trackingList = ArrayList<ArrangeTrackingActivity.ArrangeItem>(13)

  /**
   * basic constructor
   */
  init {
    trackingList.add(ArrangeTrackingActivity.ArrangeItem(TrackingType.TrackingTypeDiary, UserSettings.instance.diaryCellIndex))
    trackingList.add(ArrangeTrackingActivity.ArrangeItem(TrackingType.TrackingTypeNursing, UserSettings.instance.nursingCellIndex))
    trackingList.add(ArrangeTrackingActivity.ArrangeItem(TrackingType.TrackingTypePumping, UserSettings.instance.pumpingCellIndex))
    trackingList.add(ArrangeTrackingActivity.ArrangeItem(TrackingType.TrackingTypeSize, UserSettings.instance.sizeCellIndex))
    trackingList.add(ArrangeTrackingActivity.ArrangeItem(TrackingType.TrackingTypeBottle, UserSettings.instance.bottleCellIndex))
    trackingList.add(ArrangeTrackingActivity.ArrangeItem(TrackingType.TrackingTypeDiaper, UserSettings.instance.diaperCellIndex))
    trackingList.add(ArrangeTrackingActivity.ArrangeItem(TrackingType.TrackingTypeSleeping, UserSettings.instance.sleepingCellIndex))
    trackingList.add(ArrangeTrackingActivity.ArrangeItem(TrackingType.TrackingTypeSolids, UserSettings.instance.solidsCellIndex))
    trackingList.add(ArrangeTrackingActivity.ArrangeItem(TrackingType.TrackingTypeBath, UserSettings.instance.bathTimeCellIndex))
    trackingList.add(ArrangeTrackingActivity.ArrangeItem(TrackingType.TrackingTypeDrVisit, UserSettings.instance.drVisitCellIndex))
    trackingList.add(ArrangeTrackingActivity.ArrangeItem(TrackingType.TrackingTypeMedication, UserSettings.instance.medicationCellIndex))
    trackingList.add(ArrangeTrackingActivity.ArrangeItem(TrackingType.TrackingTypeVaccination, UserSettings.instance.vaccinationCellIndex))
    trackingList.add(ArrangeTrackingActivity.ArrangeItem(TrackingType.TrackingTypeActivity, UserSettings.instance.activityCellIndex))

    trackingList.sort()
  }

  fun updateUserSettings(trackingList: ArrayList<ArrangeTrackingActivity.ArrangeItem>) {
    // Positions start at 1, so the first item in the list is stored as 1.
    var index = 1

    // Only list order decides each position, not any index already held by an item: the third item
    // receives 3.
    trackingList.forEach {
      when (it.trackingType) {
        TrackingType.TrackingTypeNursing -> UserSettings.instance.nursingCellIndex = index
        TrackingType.TrackingTypePumping -> UserSettings.instance.pumpingCellIndex = index
        TrackingType.TrackingTypeBottle -> UserSettings.instance.bottleCellIndex = index
        TrackingType.TrackingTypeBath -> UserSettings.instance.bathTimeCellIndex = index
        TrackingType.TrackingTypeDiaper -> UserSettings.instance.diaperCellIndex = index
        TrackingType.TrackingTypeDiary -> UserSettings.instance.diaryCellIndex = index
        TrackingType.TrackingTypeSize -> UserSettings.instance.sizeCellIndex = index
        TrackingType.TrackingTypeActivity -> UserSettings.instance.activityCellIndex = index
        TrackingType.TrackingTypeDrVisit -> UserSettings.instance.drVisitCellIndex = index
        TrackingType.TrackingTypeSolids -> UserSettings.instance.solidsCellIndex = index
        TrackingType.TrackingTypeVaccination -> UserSettings.instance.vaccinationCellIndex = index
        TrackingType.TrackingTypeSleeping -> UserSettings.instance.sleepingCellIndex = index
        TrackingType.TrackingTypeMedication -> UserSettings.instance.medicationCellIndex = index
        else -> {
          Timber.e("else hit for arrange, wuddahail")
        }
      }

      // The counter advances even when no branch matched, so an unmatched type still uses up a
      // position.
      index ++
    }
    // Set only after every index is written, and the save below persists the whole settings object
    // at once.
    UserSettings.instance.hasRearranged = true
    ModelMgr.save(UserSettings.instance)
  }
}
