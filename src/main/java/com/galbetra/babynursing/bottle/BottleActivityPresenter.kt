/*
 * Runs the bottle-feeding tracking screen. It loads the bottle tracking settings, builds the table
 * sections for the selected date range on a background thread and hands them to the
 * ActivityListener. It also answers the date navigation bar and deletes records. mBottleSettings
 * supplies the dates and filters for each build, and mBottleTableSections holds the last sections
 * published. Settings must be refreshed before a build for date or filter changes to show.
 * Deletions change storage first and then optionally rebuild.
 */
package com.galbetra.babynursing.bottle

import android.view.View
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.GeneralTableSectionManager
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.PumpingSetting
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.sections.TrackingDailyTableSection
import com.galbetra.babynursing.sections.TrackingSummaryTableSection
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.ActivityListener
import com.galbetra.babynursing.shared.BottomDateNavBar
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.utils.DateUtility
import timber.log.Timber
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Takes all of its data from TrackingSettingsMgr, BottleCouchMgr and CurrentBaby, and reports
 * every result through mListener.
 */
class BottleActivityPresenter(var mListener: ActivityListener) : BottomDateNavBar.PresenterInterface {
    var mBottleSettings: TrackingSetting = TrackingSettingsMgr.bottleTrackingSettings()
    /**
     * Holds the sections last passed to updateRecyclerView. It is replaced as a whole at the end
     * of each build, and deletions edit it in place.
     */
    var mBottleTableSections = ArrayList<TableViewSection>()
    /**
     * Set only by a build: true when the range has no bottles or the daily grouping produced no
     * sections.
     */
    var noRecordsForDateRange = false
    /**
     * True while a build is in progress, so that two builds never run at once.
     */
    var loadingAtomicBoolean = AtomicBoolean(false)

    init {
        refreshBottleSettings()
    }

    /**
     * Does the same steps as refreshSettings(false); it is used by init so that construction never
     * starts a build.
     */
    private fun refreshBottleSettings() {
        mBottleSettings = TrackingSettingsMgr.bottleTrackingSettings()
        mBottleSettings.resetDates()
        mBottleSettings.syncDateSelection()
    }

    /**
     * Adds a deleted breast milk bottle's amount back to the breast milk inventory, as deleting it
     * on the detail screen does. Returns null when inventory tracking is off or the bottle is of
     * another type. The change is only in memory until the caller saves the returned setting.
     */
    private fun updatePumpingSettingsForDelete(bottle: Bottle): PumpingSetting? {
        var pumpingSetting: PumpingSetting? = null
        // The type check ignores case, so "Breast Milk" and "breast milk" both count. The !!
        // throws if the manager returns no pumping settings.
        if (TrackingSettingsMgr.pumpingTrackingSettings()!!.isTrackingInventory && bottle.bottleType.lowercase() == "breast milk") {
            // A missing amount counts as 0; the whole amount goes back, so 2.7 adds 2.7.
            val bottleAmountInMl = (bottle.amountFedInOz ?: 0).toFloat()
            // Fetches the settings object a second time; this is the instance that is changed and
            // returned.
            pumpingSetting = TrackingSettingsMgr.pumpingTrackingSettings()
            pumpingSetting!!.breastMilkInventoryAmountInOzData += bottleAmountInMl
        }
        return pumpingSetting
    }

    /**
     * If a build is already running, the call is dropped, not queued, so its withExpandedSections
     * value is lost.
     */
    fun buildTableSections(withExpandedSections: Boolean) {
        //only one can execute at a time
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            // Shown only when a build starts; that build hides it when it finishes.
            mListener.setProgressDialogVisibility(View.VISIBLE)
            // The rest runs on the background executor, so every mListener call below comes from
            // that thread, not the caller's.
            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
                val collections = ArrayList<TableViewSection>()
                // With no stored title or dates, the build falls back to the current month.
                val dateTitle = mBottleSettings.dateTitle ?: TrackingSetting.DATE_SELECTION_THIS_MONTH
                val startDate = mBottleSettings.startDateData ?: DateUtility.firstDateOfMonth
                val endDate = mBottleSettings.endDateData ?: DateUtility.firstDateOfNextMonth
                val dataType = mBottleSettings.dataType
                val pumpingNames = mBottleSettings.stringData1

                val dailyTotalsTableVewSectionDaily = TrackingSummaryTableSection.trackingSummaryTableSection(
                    dateTitle, startDate, endDate)
                dailyTotalsTableVewSectionDaily.dataType = dataType
                dailyTotalsTableVewSectionDaily.countPHText = "bottles"
                dailyTotalsTableVewSectionDaily.amountType = UserSettings.instance.volumeMetric

                val dailyTrackingObjects: ArrayList<GeneralTracking>
                // An empty name list, or a first name matching "all" or "All" (such as "All
                // bottles"), loads every bottle. Any other list, such as ["Formula"], filters by
                // those names.
                if (!pumpingNames.isEmpty()) {
                    dailyTrackingObjects = if (pumpingNames[0].contains("[aA]ll".toRegex())) {
                        BottleCouchMgr.bottles(CurrentBaby.instance.id, startDate, endDate)
                    } else {
                        BottleCouchMgr.bottles(CurrentBaby.instance.id, startDate, endDate, pumpingNames)
                    }
                } else {
                    dailyTrackingObjects = BottleCouchMgr.bottles(CurrentBaby.instance.id, startDate, endDate)
                }

                if (dailyTrackingObjects.size > 0) {
                    val dailyTableSectionsBottleWithEmptySlots: ArrayList<TrackingDailyTableSection> =
                        GeneralTableSectionManager.dailyTableSectionsWithEmptySlots(dailyTrackingObjects, TrackingType.TrackingTypeBottle)
                    // The summary is calculated from the daily sections before they are split
                    // between the two branches below.
                    dailyTotalsTableVewSectionDaily.calculateSummary(dailyTableSectionsBottleWithEmptySlots,
                        SummaryType.summaryTypeFromInt(mBottleSettings.summaryType))
                    // A null flag does not equal false, so it takes the today branch. There, only
                    // the first day's rows are merged into the summary section, and no daily
                    // sections are listed.
                    if (mBottleSettings.isDateSelectionToday == false) {
                        collections.addAll(dailyTableSectionsBottleWithEmptySlots)
                    } else if (!dailyTableSectionsBottleWithEmptySlots.isEmpty()) {
                        dailyTotalsTableVewSectionDaily.sectionData.addAll(dailyTableSectionsBottleWithEmptySlots[0].sectionData)
                    }
                    mListener.setNoRecordsText(View.INVISIBLE, "")
                    noRecordsForDateRange = dailyTableSectionsBottleWithEmptySlots.size == 0
                } else {
                    // A title matching "This"/"Last" is lowercased, so "This Month" gives "No
                    // records for this month". Other titles appear unchanged.
                    noRecordsForDateRange = true
                    //No Records
                    mListener.setNoRecordsText(View.VISIBLE, "No records for " +
                            (if (mBottleSettings.dateTitle?.contains("[lL]ast|[tT]his".toRegex()) == true) mBottleSettings.dateTitle?.lowercase(Locale.getDefault()) else mBottleSettings.dateTitle))
                }
                // The summary section is always first, ahead of any daily sections.
                collections.add(0, dailyTotalsTableVewSectionDaily)
                //reapply expanded status to the new sections
                if (withExpandedSections && mBottleTableSections.isNotEmpty()) {
                    // Expansion is copied by position. Old states [true, false, true] with two new
                    // sections give [true, false]; index++ inside the loop advances both lists.
                    var index = 0
                    while (index < mBottleTableSections.size && index < collections.size) {
                        collections[index].expanded = mBottleTableSections[index++].expanded ?: false
                    }
                }
                // The new list is published and shown before the flag is cleared, so the next
                // build always sees these sections as the previous ones.
                mListener.setProgressDialogVisibility(View.GONE)
                mBottleTableSections = collections
                mListener.updateRecyclerView(mBottleTableSections)
                loadingAtomicBoolean.set(false)
            }
        }
    }

    /**
     * With ounces, 4.25 shows as "4.2" (one decimal); otherwise the value is converted to ml and
     * shown with no decimals. The default locale may use a comma.
     */
    fun getAmountFed(amountFedInOz: Float): String {
        return if (UserSettings.instance.volumeMetric == VolumeType.Oz.typeName)
            String.format("%.1f", amountFedInOz)
        else
            String.format("%.0f", Conversion.convertToMlFromOz(amountFedInOz))
    }

    fun getBabyName(): String {
        return CurrentBaby.instance.name
    }

    fun getDataTypeStringFromTrackingSettings(): String {
        return SharedPresenter.getDataTypeStringFromTrackingSettings(mBottleSettings)
    }

    fun getNotesVisiblity(generalTracking: GeneralTracking): Int {
        return SharedPresenter.getNotesVisibility(generalTracking)
    }

    fun getSummaryType(): Int {
        return mBottleSettings.summaryType
    }

    fun getVolumeTypeFromUserSettings(): String {
        return SharedPresenter.getVolumeTypeStringFromUserSettings()
    }

    /**
     * The navigation bar's next label shows the range's end date, and the previous label shows its
     * start date.
     */
    override fun nextDateString(): String? {
        return mBottleSettings.endDateString()
    }

    /**
     * Only moves the date range and relabels the buttons; the tables reload only when a build is
     * requested.
     */
    override fun onNextDateTapped() {
        mBottleSettings.nextDate()
        mListener.updateNextAndPrevButtonText()
    }


    override fun onPrevDateTapped() {
        mBottleSettings.backDate()
        mListener.updateNextAndPrevButtonText()
    }

    override fun prevDateString(): String? {
        return mBottleSettings.startDateString()
    }

    /**
     * Re-reads the stored settings, so filter or summary changes made elsewhere take effect.
     * Passing false only updates the settings.
     */
    fun refreshSettings(willBuildTables: Boolean) {
        mBottleSettings = TrackingSettingsMgr.bottleTrackingSettings()
        mBottleSettings.resetDates()
        mBottleSettings.syncDateSelection()
        if (willBuildTables) buildTableSections(false)
    }

    /**
     * Deletes every Bottle in the section from storage and saves the inventory once per breast
     * milk bottle. Other objects are skipped, and mBottleTableSections is left unchanged.
     */
    fun removeRecord(tableSection: TableViewSection) {
        Timber.d("removing " + tableSection.sectionData.size + " records")
        for (obj in tableSection.sectionData) {
            if (obj is Bottle) {
                SharedPresenter.removeRecord(obj)
                updatePumpingSettingsForDelete(obj)?.let { ModelMgr.save(it) }
            }
        }
    }

    /**
     * A single record is removed from every in-memory section that holds it and then from storage.
     * A section is dropped from the list and its bottles are deleted through the other overload.
     */
    fun removeRecord(record: Any, willRefresh: Boolean) {
        var pumpingSetting: PumpingSetting? = null
        if (record is GeneralTracking) {
            for (tableSection in mBottleTableSections) {
                if (tableSection.sectionData.contains(record)) {
                    tableSection.sectionData.remove(record)
                }
            }
            SharedPresenter.removeRecord(record)
            if (record is Bottle) pumpingSetting = updatePumpingSettingsForDelete(record)
        } else if (record is TableViewSection) {
            mBottleTableSections.remove(record)
            removeRecord(record)
        }
        // For a single bottle, the inventory change is saved here; the section path already saved
        // its changes per bottle.
        if (pumpingSetting != null) ModelMgr.save(pumpingSetting)
        // Expansion is kept only after a single-record delete; removing a section shifts the later
        // positions that the expansion copy matches by index.
        if (willRefresh) buildTableSections(record !is TableViewSection)
    }

}
