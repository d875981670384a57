/*
 * Builds the diaper tracking screen's table sections on a background thread and handles date
 * paging and record deletion for that screen. A build reads the date range from the diaper
 * TrackingSetting, loads the current baby's diapers in that range, groups them into daily sections
 * and puts a summary section first. Progress, the empty-state text and the finished list go to the
 * ActivityListener. Deleting a tracked diaper returns one unit to each matching inventory before
 * the record and its media are removed. Inventories are loaded lazily from the IDs in UserSettings
 * and cached until setInventories replaces them.
 */
package com.galbetra.babynursing.diaper

import android.view.View
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.GeneralTableSectionManager
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.DiaperInventory
import com.galbetra.babynursing.model.GeneralTracking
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
import com.galbetra.babynursing.utils.DateUtility
import timber.log.Timber
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Regex

class DiaperActivityPresenter(var mListener: ActivityListener) : BottomDateNavBar.PresenterInterface {



    /**
     * Null until getInventories first loads it.
     */
    private var inventories: ArrayList<DiaperInventory>? = null
    /**
     * Sections from the last finished build; they supply expanded state to the next build and are
     * edited in place when records are removed.
     */
    var diaperTableSections = ArrayList<TableViewSection>()
    var mDiaperTrackingSettings = TrackingSettingsMgr.diaperTrackingSettings()
    var loadingAtomicBoolean: AtomicBoolean = AtomicBoolean(false)

    init {
        refreshDiaperSettings()
    }

    fun buildTableSections(withExpandedSections: Boolean) {

        // Only one build runs at a time. A call made during a build starts nothing new. The flag is
        // cleared at the end of the task.
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            // Shown only when a build starts; that build hides it when it finishes.
            mListener.setProgressDialogVisibility(View.VISIBLE)
            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute({
                val tableViewSections = ArrayList<TableViewSection>()
                // Without stored values the range defaults to this month, from its first day up to
                // the first day of the next month.
                val title: String = mDiaperTrackingSettings.dateTitle
                    ?: TrackingSetting.DATE_SELECTION_THIS_MONTH
                val start: Date = mDiaperTrackingSettings.startDateData ?: DateUtility.getFirstDateOfMonth()
                val end: Date = mDiaperTrackingSettings.endDateData
                    ?: DateUtility.getFirstDateOfNextMonth()
                val summarySection = TrackingSummaryTableSection.trackingSummaryTableSection(title, start, end)

                val diapers = DiaperCouchMgr.diapers(CurrentBaby.getInstance().getId(), start, end)
                val records: ArrayList<TrackingDailyTableSection> = GeneralTableSectionManager.dailyTableSectionsNoEmptySlots(
                    diapers,
                    TrackingType.TrackingTypeDiaper
                )
                summarySection.calculateDiaperSummary(
                    records,
                    SummaryType.summaryTypeFromInt(mDiaperTrackingSettings.summaryType)
                )

                // When the selection is not today, each day gets its own section below the
                // summary; for today, the first day's rows go inside the summary section instead.
                if (mDiaperTrackingSettings.isDateSelectionToday == false) {
                    tableViewSections.addAll(records)
                } else {
                    if (records.isNotEmpty()) {
                        summarySection.sectionData.addAll(records[0].sectionData)
                    }
                }
                if (records.isEmpty()) {
                    // A title containing "This" or "Last" in either case is lowercased, so "This
                    // Week" gives "No records for this week"; other titles are used as they are.
                    mListener.setNoRecordsText(
                        View.VISIBLE,
                        "No records for " + ((mDiaperTrackingSettings.dateTitle ?: "")
                            .takeIf { it.contains(Regex("[lL]ast|[tT]his")) }
                            ?.let { mDiaperTrackingSettings.dateTitle?.lowercase() } ?: mDiaperTrackingSettings.dateTitle)
                    )
                } else {
                    mListener.setNoRecordsText(View.INVISIBLE, "")
                }
                tableViewSections.add(0, summarySection)
                mListener.setProgressDialogVisibility(View.GONE)

                // Expanded flags are copied by position, so they carry over only while sections
                // keep their order. With 3 old and 5 new sections, indices 0 to 2 take the old
                // flags and indices 3 and 4 keep their defaults.
                if (withExpandedSections) {
                    if (diaperTableSections.isNotEmpty()) {
                        //preserve expanded state
                        for (index in diaperTableSections.indices) {
                            if (index >= tableViewSections.size) {
                                break
                            }
                            tableViewSections.get(index).expanded = diaperTableSections.get(index).expanded ?: false
                        }
                    }
                }

                diaperTableSections = tableViewSections
                mListener.updateRecyclerView(tableViewSections)
                loadingAtomicBoolean.set(false)
            })
        }
    }

    fun getInventories(): ArrayList<DiaperInventory>? {
        if (inventories == null) {
            // IDs with no stored DiaperInventory are skipped, so the list can be shorter than the
            // ID list.
            inventories = ArrayList<DiaperInventory>(UserSettings.getInstance().diaperInventory.size)
            for (id in UserSettings.getInstance().diaperInventory) {
                val inventory = ModelMgr.modelForId(id, DiaperInventory::class.java)
                if (null != inventory) {
                    inventories?.add(inventory)
                }
            }
        }
        return inventories
    }

    fun getSummaryString(summary: Float): String {
        // TodaysTotal uses Conversion.wholeNumberFormat; every other summary type shows one
        // decimal, so 1.66 gives "1.7".
        return if ((mDiaperTrackingSettings.summaryType == SummaryType.TodaysTotal.ordinal)) {
            val decimalFormat = Conversion.wholeNumberFormat
            decimalFormat.format(summary)
        } else {
            String.format("%.1f", summary)
        }
    }

    fun getSummaryType(): Int {
        return mDiaperTrackingSettings.summaryType
    }

    override fun nextDateString(): String? {
        return mDiaperTrackingSettings.endDateString()
    }

    override fun onNextDateTapped() {
        // Only the setting's dates move and the button labels refresh; the table is not rebuilt
        // here.
        mDiaperTrackingSettings.nextDate()
        mListener.updateNextAndPrevButtonText()
    }

    override fun onPrevDateTapped() {
        mDiaperTrackingSettings.backDate()
        mListener.updateNextAndPrevButtonText()
    }

    override fun prevDateString(): String? {
        return mDiaperTrackingSettings.startDateString()
    }

    fun refreshDiaperSettings() {
        // Replaces the held setting with a fresh one from TrackingSettingsMgr, so this presenter
        // drops any in-memory changes made to the old instance.
        mDiaperTrackingSettings = TrackingSettingsMgr.diaperTrackingSettings()
        mDiaperTrackingSettings.resetDates()
        mDiaperTrackingSettings.syncDateSelection()
    }

    fun removeRecord(generalTracking: GeneralTracking) {
        if (generalTracking is Diaper) {
            val diaper: Diaper = generalTracking
            if (diaper.inventoryTracked == true) {
                // Each inventory that equals the diaper has its amount raised by one and is saved;
                // a null amount throws here.
                getInventories()?.forEach {
                    if (it.equals(diaper)) {
                        it.amount = it.amount!! + 1
                        ModelMgr.save(it)
                    }
                }
            }
        }
        ModelMgr.deleteModel(generalTracking)
        SharedPresenter.deleteMediaItemsFor(generalTracking)
    }

    /**
     * Only Diaper rows are deleted; rows of other types in the section are left.
     */
    fun removeRecord(tableViewSection: TableViewSection) {
        Timber.d("removing " + tableViewSection.sectionData.size + " records")
        for (record in tableViewSection.sectionData) {
            if (record is Diaper) {
                removeRecord(record)
            }
        }
    }

    fun removeRecord(record: Any, updateScreen: Boolean) {
        if (record is GeneralTracking) {
            // The record is taken out of the cached sections first, so they match the stored data.
            diaperTableSections.forEach {
                if (it.sectionData.contains(record)) {
                    it.sectionData.remove(record)
                }
            }
            removeRecord(record)
        } else if (record is TableViewSection) {
            diaperTableSections.remove(record)
            removeRecord(record)
        }
        if (updateScreen) {
            // Deleting a whole section shifts the positions, so expanded state is carried over
            // only when a single record was removed.
            buildTableSections(record !is TableViewSection)
        }
    }

    /**
     * Passing null makes the next getInventories call reload from UserSettings.
     */
    fun setInventories(inventories: ArrayList<DiaperInventory>?) {
        this.inventories = inventories
    }
}
