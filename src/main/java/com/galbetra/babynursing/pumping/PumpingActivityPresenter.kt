/*
 * Builds the list of table sections for pumping records in the date range held by a
 * PumpingSetting, and formats pumped amounts for display. Data flows from the settings' dates to
 * PumpingCouchMgr, then through GeneralTableSectionManager into daily sections, with a summary
 * section put first before the list goes to the listener. Date navigation only moves the range and
 * refreshes button text. Removal deletes through SharedPresenter, lowers the milk inventory when
 * inventory tracking is on, and may rebuild. Two builders share one logic: one runs on a
 * background executor behind an atomic flag, the other runs on the caller's thread and keeps
 * expanded states.
 */
package com.galbetra.babynursing.pumping

import android.app.AlertDialog
import android.content.Context
import android.view.View
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.GeneralTableSectionManager
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.model.PumpingSetting
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.sections.TrackingSummaryTableSection
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.ActivityListener
import com.galbetra.babynursing.shared.BottomDateNavBar
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.utils.DateUtility
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class PumpingActivityPresenter (mListener: ActivityListener, babyId: String): BottomDateNavBar.PresenterInterface{
    var mListener: ActivityListener = mListener
    /**
     * Read by every builder and date callback for the title, range, summary type and inventory;
     * init and refreshPumpingSettings replace it with a freshly loaded copy.
     */
    var mPumpingSettings: PumpingSetting = TrackingSettingsMgr.pumpingTrackingSettings()
    /**
     * The last published list. buildTableSectionsWithExpandedSections reads expanded flags from it
     * by position, and removeRecord edits it in place before any rebuild.
     */
    var pumpingTableSections = ArrayList<TableViewSection>()
    /**
     * Set true when no records are found, or when records exist but produce no daily sections.
     */
    var noRecordsForDateRange = false
    var loadingAtomicBoolean = AtomicBoolean(false)

    fun buildNotesDialog(context: Context, note: String): AlertDialog {
        return SharedPresenter.buildNotesAlertDialog(context, note)
    }

    fun buildTableSections() {
        // Only one background build runs at a time. A call made while a build is running starts
        // nothing new. The flag is cleared after the new sections are published.
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            // Shown only when a build starts; that build hides it when it finishes.
            mListener.setProgressDialogVisibility(View.VISIBLE)
            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
                val pumpingTableSections = ArrayList<TableViewSection>()
                // With no stored title or dates, the range falls back to this month, from its
                // first day to the first day of the next month.
                val titleString = mPumpingSettings.dateTitle ?: TrackingSetting.DATE_SELECTION_THIS_MONTH
                val startDate: Date = mPumpingSettings.startDateData ?: DateUtility.firstDateOfMonth
                val endDate: Date = mPumpingSettings.endDateData ?: DateUtility.firstDateOfNextMonth
                val summarySection = TrackingSummaryTableSection.trackingSummaryTableSection(titleString, startDate, endDate)
                summarySection.dataType = mPumpingSettings.dataType
                summarySection.countPHText = "pumpings"
                summarySection.amountType = UserSettings.instance.volumeMetric
                // Reset on every build, so a value from the previous range never carries over.
                noRecordsForDateRange = false
                val records = PumpingCouchMgr.pumpings(CurrentBaby.instance.id, startDate, endDate)
                if (records.isNotEmpty()) {
                    val dailySections = GeneralTableSectionManager.dailyTableSectionsWithEmptySlots(records, TrackingType.TrackingTypePumping)
                    // Records can exist yet yield no daily sections; the flag is then true while
                    // the no-records text stays hidden.
                    noRecordsForDateRange = dailySections.isEmpty()
                    summarySection.calculateSummary(dailySections, SummaryType.summaryTypeFromInt(mPumpingSettings.summaryType))
                    // Only an explicit false lists the daily sections on their own; otherwise the
                    // first day's rows are folded into the summary section and no daily sections
                    // are added.
                    if (mPumpingSettings.isDateSelectionToday == false) {
                        pumpingTableSections.addAll(dailySections)
                    } else {
                        if (dailySections.isNotEmpty()) {
                            summarySection.sectionData.addAll(dailySections[0].sectionData)
                        }
                    }
                    mListener.setNoRecordsText(View.INVISIBLE, "")
                } else {
                    noRecordsForDateRange = true
                    val titleString = mPumpingSettings.dateTitle ?: ""
                    // Titles containing Last or This are lowercased, so "This Week" gives "No
                    // records for this week", while other titles keep their case.
                    mListener.setNoRecordsText(View.VISIBLE, "No records for " + if ("[lL]ast|[tT]his".toRegex().containsMatchIn(titleString)) mPumpingSettings.dateTitle?.lowercase() else mPumpingSettings.dateTitle)
                }
                // The summary section is always at index 0, whether or not records were found.
                pumpingTableSections.add(0, summarySection)
                mListener.setProgressDialogVisibility(View.GONE)
                // The list is published before the flag is cleared, so no new build can start
                // until this one has reached the listener.
                this.pumpingTableSections = pumpingTableSections
                mListener.updateRecyclerView(this.pumpingTableSections)
                loadingAtomicBoolean.set(false)
            }
        }
    }

    /**
     * Runs the same steps as buildTableSections but on the calling thread, with no guard flag and
     * no progress dialog.
     */
    fun buildTableSectionsWithExpandedSections() {
        val pumpingTableSections = ArrayList<TableViewSection>()
        val titleString = mPumpingSettings.dateTitle ?: TrackingSetting.DATE_SELECTION_THIS_MONTH
        val startDate: Date = mPumpingSettings.startDateData ?: DateUtility.firstDateOfMonth
        val endDate: Date = mPumpingSettings.endDateData ?: DateUtility.firstDateOfNextMonth
        val summarySection = TrackingSummaryTableSection.trackingSummaryTableSection(titleString, startDate, endDate)
        noRecordsForDateRange = false
        summarySection.dataType = mPumpingSettings.dataType
        summarySection.countPHText = "pumpings"
        summarySection.amountType = UserSettings.instance.volumeMetric
        val records = PumpingCouchMgr.pumpings(CurrentBaby.instance.id, startDate, endDate)
        if (records.isNotEmpty()) {
            val dailySections = GeneralTableSectionManager.dailyTableSectionsWithEmptySlots(records, TrackingType.TrackingTypePumping)
            noRecordsForDateRange = dailySections.isEmpty()
            summarySection.calculateSummary(dailySections, SummaryType.summaryTypeFromInt(mPumpingSettings.summaryType))
            if (mPumpingSettings.isDateSelectionToday == false) {
                pumpingTableSections.addAll(dailySections)
            } else {
                if (dailySections.isNotEmpty()) {
                    summarySection.sectionData.addAll(dailySections[0].sectionData)
                }
            }
            mListener.setNoRecordsText(View.INVISIBLE, "")
        } else {
            noRecordsForDateRange = true
            val titleString = mPumpingSettings.dateTitle ?: ""
            mListener.setNoRecordsText(View.VISIBLE, "No records for " + if ("[lL]ast|[tT]his".toRegex().containsMatchIn(titleString)) mPumpingSettings.dateTitle?.lowercase() else mPumpingSettings.dateTitle)
        }
        pumpingTableSections.add(0, summarySection)
        // Expanded states are copied by position. If the old list has 3 sections and the new one
        // 5, sections 0 to 2 take the old states and 3 and 4 keep their defaults. Each copied old
        // section must have a non-null expanded value.
        if (this.pumpingTableSections.isNotEmpty()) {
            var currentSectionIndex = 0
            while (currentSectionIndex < this.pumpingTableSections.size && currentSectionIndex < pumpingTableSections.size) {
                val section = pumpingTableSections[currentSectionIndex]
                section.expanded = this.pumpingTableSections[currentSectionIndex].expanded!!
                currentSectionIndex++
            }
        }
        this.pumpingTableSections = pumpingTableSections
        mListener.updateRecyclerView(this.pumpingTableSections)
    }

    /**
     * A null amount gives "0.0" whatever the unit. For ml the ounce value is converted and rounded
     * to a whole number; otherwise it is formatted with singlePointFormat.
     */
    fun getAmountPumpedString(pumping: Pumping): String {
        if (pumping.amountFedInOz == null) {
            return "0.0"
        }
        val amountString: String
        val volumeMetric = UserSettings.instance.volumeMetric
        amountString = if (volumeMetric == VolumeType.Ml.typeName) {
            String.format("%.0f", Conversion.convertToMlFromOz(pumping.amountFedInOz!!.toFloat()))
        } else {
            Conversion.singlePointFormat.format(pumping.amountFedInOz!!.toFloat())
        }
        return amountString
    }

    val babyName: String
        get() = CurrentBaby.instance.name

    /**
     * The breast amount is stored as a whole part and a tenths digit, so 4 and 5 make 4.5. For
     * ml-typed values only the whole part is used. The result is a whole number in ml or one
     * decimal in ounces.
     */
    fun getBreastAmountAverage(pumping: Pumping, isLeft: Boolean): String {
        val preferredType = UserSettings.instance.volumeMetric
        val amountType: String
        val val1: Float
        val val2: Number
        if (isLeft) {
            amountType = pumping.leftAmountType
            val1 = pumping.leftAmount1.toFloat()
            val2 = pumping.leftAmount2
        } else {
            amountType = pumping.rightAmountType
            val1 = pumping.rightAmount1.toFloat()
            val2 = pumping.rightAmount2
        }
        var amount = val1
        // Example: leftAmount1 = 3 and leftAmount2 = 7 give 3 + 0.7 = 3.7.
        amount += val2.toFloat()*.1f

        // Both the preferred and the stored unit are compared with the lowercased Ml type name.
        return if (preferredType == VolumeType.Ml.typeName.lowercase()) {
            if (amountType == VolumeType.Ml.typeName.lowercase()) {
                // Both units are ml, so the whole part is shown with no conversion.
                String.format("%.0f", val1)
            } else {
                String.format("%.0f", Conversion.convertToMlFromOz(amount))
            }
        } else {
            if (amountType == VolumeType.Ml.typeName.lowercase()) {
                // A value stored in ml but shown in ounces is converted and given one decimal.
                String.format("%.1f", Conversion.convertToOzFromMl(val1))
            } else {
                String.format("%.1f", amount)
            }
        }
    }

    val dataTypeStringFromTrackingSettings: String
        get() = SharedPresenter.getDataTypeStringFromTrackingSettings(mPumpingSettings)

    val dataTypeStringFromUserSettings: String
        get() = SharedPresenter.getVolumeTypeStringFromUserSettings()

    fun getNotesVisibility(generalTracking: GeneralTracking): Int {
        return SharedPresenter.getNotesVisibility(generalTracking)
    }

    fun getSummaryType(): Int {
        return if (mPumpingSettings != null) {
            mPumpingSettings.summaryType
        } else SummaryType.TodaysAvg.ordinal
    }

    /**
     * The next button shows the end of the current range and the previous button shows its start.
     */
    override fun nextDateString(): String? {
        return mPumpingSettings.endDateString()
    }

    /**
     * Moves the range only; the list is not rebuilt here, and the listener just refreshes the
     * button text.
     */
    override fun onNextDateTapped() {
        mPumpingSettings.nextDate()
        mListener.updateNextAndPrevButtonText()
    }

    override fun onPrevDateTapped() {
        mPumpingSettings.backDate()
        mListener.updateNextAndPrevButtonText()
    }

    override fun prevDateString(): String? {
        return mPumpingSettings.startDateString()
    }

    /**
     * Reloads the settings, then resets and syncs their dates. Passing true rebuilds at once on
     * the calling thread, keeping expanded states; init passes false so construction does no
     * building.
     */
    fun refreshPumpingSettings(willBuildSections: Boolean) {
        mPumpingSettings = TrackingSettingsMgr.pumpingTrackingSettings()
        mPumpingSettings.resetDates()
        mPumpingSettings.syncDateSelection()
        if (willBuildSections) {
            buildTableSectionsWithExpandedSections()
        }
    }

    /**
     * Deletes each Pumping row of the section and deducts it from the inventory. Other row types
     * are skipped. Neither the shown list nor the saved settings are touched here.
     */
    fun removeRecord(tableSection: TableViewSection) {
        Timber.d("removing " + tableSection.sectionData.size + " records")
        for (record in tableSection.sectionData) {
            if (record is Pumping) {
                SharedPresenter.removeRecord(record)
                updatePumpingSettingsForDelete(record)
            }
        }
    }

    /**
     * For a tracking record, it is removed from every shown section, deleted, and for a Pumping
     * also deducted, then rebuilt at once with expanded states kept. For a section, the section is
     * dropped, its pumpings deleted, and the rebuild runs in the background, which does not carry
     * expanded states over. Any other value only reaches the save below.
     */
    fun removeRecord(record: Any, willRefresh: Boolean) {
        if (record is GeneralTracking) {
            for (tbs in pumpingTableSections) {
                if (tbs.sectionData.contains(record)) {
                    tbs.sectionData.remove(record)
                }
            }
            SharedPresenter.removeRecord(record)
            if (record is Pumping) {
                updatePumpingSettingsForDelete(record)
            }
            if (willRefresh) {
                buildTableSectionsWithExpandedSections()
            }
        } else if (record is TableViewSection) {
            pumpingTableSections.remove(record)
            removeRecord(record)
            if (willRefresh) {
                buildTableSections()
            }
        }
        // Settings are saved once after all deductions of this call, and only when the held copy
        // tracks inventory.
        if (mPumpingSettings.isTrackingInventory) {
            ModelMgr.save(mPumpingSettings)
        }
    }

    /**
     * The check reads freshly loaded settings, but the change is made to the held copy. The whole
     * amount is taken off, e.g. 10 minus 3.7 gives 6.3. The result never goes below zero.
     */
    private fun updatePumpingSettingsForDelete(pumping: Pumping) {
        if (TrackingSettingsMgr.pumpingTrackingSettings().isTrackingInventory) {
            mPumpingSettings.breastMilkInventoryAmountInOzData =
                mPumpingSettings.breastMilkInventoryAmountInOzData - (pumping.amountFedInOz ?: 0).toFloat()
            if (mPumpingSettings.breastMilkInventoryAmountInOzData < 0) {
                mPumpingSettings.breastMilkInventoryAmountInOzData = 0f
            }
        }
    }

    /**
     * Runs after the property initializers, so the settings loaded for mPumpingSettings are
     * replaced straight away by a copy with reset and synced dates.
     */
    init {
        refreshPumpingSettings(false)
    }
}
