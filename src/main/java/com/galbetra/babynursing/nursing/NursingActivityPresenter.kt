/*
 * Presents the nursing screen: it builds the list of table sections on a background executor, with
 * a summary section at index 0 followed by daily sections, and passes them to the
 * ActivityListener. It also formats per-record values by data type and volume unit, removes
 * records, and moves the date range for the bottom navigation bar. The current TrackingSetting,
 * the last built list and an atomic loading flag are shared by all of these methods. The settings
 * are refreshed in init, so builds and date moves start from a freshly synced date selection.
 */
package com.galbetra.babynursing.nursing

import android.app.AlertDialog
import android.content.Context
import android.view.View
import com.galbetra.babynursing.R
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.ActivityListener
import com.galbetra.babynursing.shared.BottomDateNavBar
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.BreastType
import com.galbetra.babynursing.types.DataType
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil

/**
 * Implements BottomDateNavBar.PresenterInterface, so the date bar's prev and next taps and labels
 * are routed through the tracking settings held here.
 */
class NursingActivityPresenter(var mListener: ActivityListener) : BottomDateNavBar.PresenterInterface {
    /**
     * Assigned once in init from CurrentBaby, and nothing here reassigns it; latestNursing still
     * reads the birthday fresh on every access.
     */
    var babyId: String
    /**
     * Holds the last list handed to the listener, with the summary at index 0. Expand-state
     * carryover, removeRecord and the bottle average in getSummaryTotal all read it.
     */
    var nursingTableSections: ArrayList<TableViewSection> = ArrayList()
    var mNursingSettings: TrackingSetting = TrackingSettingsMgr.nursingTrackingSettings()
    /**
     * Set while a build task runs. A build requested during that time returns at once, so it is
     * dropped rather than queued.
     */
    val loadingAtomicBoolean = AtomicBoolean(false)

    // The stored value is only written; reads always query the latest nursing record
    var latestNursing: Nursing? = null
        get() = NursingCouchMgr.latestNursing(babyId, CurrentBaby.getInstance().birthday, Date())

    /**
     * babyId is set before the settings refresh, and the refresh replaces the field-initialized
     * settings with one whose dates are reset and synced.
     */
    init {
        babyId = CurrentBaby.getInstance().id
        refreshNursingSettings()
    }

    val summaryType: Int
        get() = mNursingSettings.summaryType

    /**
     * Runs only if it wins compareAndSet. A second call while a build is in flight does nothing,
     * including the refreshes that removeRecord asks for.
     */
    fun buildTableSections() {
        if (!loadingAtomicBoolean.compareAndSet(false, true)) {
            return
        }

        // The spinner is shown before the task is queued; the task hides it when it finishes.
        mListener.setProgressDialogVisibility(View.VISIBLE)
        // The section building and the listener callbacks below run inside the executor task, not
        // on the caller's thread.
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
            val tableViewSections = ArrayList<TableViewSection>()

            val dateTitle = mNursingSettings.dateTitle ?: TrackingSetting.DATE_SELECTION_THIS_MONTH // Just a default

            var startDate = mNursingSettings.startDateData

            // Missing dates fall back to the current month, from its first day to the first day of
            // the next month.
            if (startDate == null) {
                startDate = DateUtility.firstDateOfMonth
            }

            var endDate = mNursingSettings.endDateData

            if (endDate == null) {
                endDate = DateUtility.firstDateOfNextMonth
            }

            val summarySection = NursingSectionSummary.nursingSummaryTableSection(dateTitle, startDate, endDate)

            // The breast filter defaults to Left when none is selected.
            val sections = NursingTableSectionManager.nursingDailyTableSection(babyId, startDate, endDate, BreastType.getBreastType(mNursingSettings.breastSelected?: BreastType.Left.ordinal), mNursingSettings.stringData1!!.isNotEmpty())

            // The summary is computed from all daily sections before any of them are merged or
            // listed.
            summarySection.calculateSummary(sections, SummaryType.summaryTypeFromInt(mNursingSettings.summaryType))

            // For a "today" selection, no daily section is listed; the first day's rows are
            // appended to the summary. For example, today with 3 records gives one section with 3
            // rows, while 5 days otherwise gives 6 sections.
            if (mNursingSettings.isDateSelectionToday == false) {
                tableViewSections.addAll(sections)
            } else {
                if (sections.isNotEmpty()) {
                    summarySection.sectionData.addAll(sections[0].sectionData)
                }
            }

            if (sections.isEmpty()) {
                // Titles containing "last" or "this" are lowercased, so "This Month" reads "No
                // records for this month"; other titles are kept as they are.
                mListener.setNoRecordsText(View.VISIBLE, "No records for " + if (mNursingSettings.dateTitle?.contains("[lL]ast|[tT]his".toRegex()) == true) mNursingSettings.dateTitle?.lowercase() else mNursingSettings.dateTitle)
            } else {
                mListener.setNoRecordsText(View.INVISIBLE, "")
            }

            // The summary is inserted at index 0, ahead of any daily sections, which the rest of
            // the presenter relies on.
            tableViewSections.add(0, summarySection)

            mListener.setProgressDialogVisibility(View.GONE)
            nursingTableSections = tableViewSections
            mListener.updateRecyclerView(tableViewSections)
            // The flag is cleared only after the listener has received the new list, so no second
            // build can overlap this one.
            loadingAtomicBoolean.set(false)
        }
    }

    fun getBabyName(): String {
        return CurrentBaby.getInstance().name
    }

    /**
     * Builds a new Baby from CurrentBaby's current id, name and birthday on every access.
     */
    val tempBaby: Baby
        get() = Baby(CurrentBaby.getInstance().id, CurrentBaby.getInstance().name, CurrentBaby.getInstance().birthday)

    /**
     * For amount data, a stored oz amount wins; otherwise the amount is estimated as minutes ×
     * ozPerMinute, so 10 min at 0.5 oz/min gives "5.0". In ml the estimate is rounded up before
     * formatting, so it always ends in ".0". Time data shows minutes with one decimal.
     * String.format uses the default locale's decimal separator.
     */
    fun getDurationForNursing(nursing: Nursing): String {
        var retVal: String
        if (mNursingSettings.dataType != DataType.Time.ordinal) {
            if (UserSettings.getInstance().volumeMetric == VolumeType.Ml.typeName) {
                retVal = if (nursing.amountFedInOz == null) {
                    val amountBottle = ceil(nursing.durationInMinutes() * Conversion.convertToMlFromOz(mNursingSettings.ozPerMinute)) // Round up
                    String.format("%.1f", amountBottle)
                } else {
                    String.format("%.1f", Conversion.convertToMlFromOz(nursing.amountFedInOz!!.toFloat()))
                }
            } else {
                if (nursing.amountFedInOz == null) {
                    retVal = String.format("%.1f", nursing.durationInMinutes() * mNursingSettings.ozPerMinute)
                } else {
                    retVal = String.format("%.1f", nursing.amountFedInOz!!.toFloat())
                }
            }
        } else {
            retVal = String.format("%.1f", nursing.durationInMinutes())
        }
        return retVal
    }

    fun getBreastString(leftBreast: Boolean): String {
        return if (leftBreast) "L" else "R"
    }

    /**
     * Left-breast rows use the pumping color and right-breast rows use the primary color.
     */
    fun getBreastColorId(leftBreast: Boolean): Int {
        return if (leftBreast) R.color.colorPrimaryPumping else R.color.colorPrimary
    }

    fun refreshNursingSettings() {
        mNursingSettings = TrackingSettingsMgr.nursingTrackingSettings()
        mNursingSettings.resetDates()
        mNursingSettings.syncDateSelection()
    }

    /**
     * Same build as buildTableSections, but with no progress spinner, and each new section takes
     * the expanded state of the old section at the same index.
     */
    fun buildTableSectionsWithExpandedSections() {
        if (!loadingAtomicBoolean.compareAndSet(false, true)) {
            return
        }

        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
            val tableViewSections = ArrayList<TableViewSection>()

            val dateTitle = mNursingSettings.dateTitle ?: TrackingSetting.DATE_SELECTION_THIS_MONTH // Just a default

            var startDate = mNursingSettings.startDateData

            if (startDate == null) {
                startDate = DateUtility.firstDateOfMonth
            }

            var endDate = mNursingSettings.endDateData

            if (endDate == null) {
                endDate = DateUtility.firstDateOfNextMonth
            }

            val summarySection = NursingSectionSummary.nursingSummaryTableSection(dateTitle, startDate, endDate)

            val sections = NursingTableSectionManager.nursingDailyTableSection(babyId, startDate, endDate, BreastType.getBreastType(mNursingSettings.breastSelected?: BreastType.Left.ordinal), mNursingSettings.stringData1!!.isNotEmpty())

            if (sections.isEmpty()) {
                mListener.setNoRecordsText(View.VISIBLE, "No records for " + if (mNursingSettings.dateTitle?.contains("[lL]ast|[tT]his".toRegex()) == true) {
                    mNursingSettings.dateTitle?.lowercase()
                } else {
                    mNursingSettings.dateTitle
                })
            } else {
                mListener.setNoRecordsText(View.INVISIBLE, "")
            }

            tableViewSections.add(summarySection)

            summarySection.calculateSummary(sections, SummaryType.summaryTypeFromInt(mNursingSettings.summaryType))

            if (mNursingSettings.isDateSelectionToday == false) {
                tableViewSections.addAll(sections)
            } else {
                if (sections.isNotEmpty()) {
                    summarySection.sectionData.addAll(sections[0].sectionData)
                }
            }

            // Expanded flags are matched by position, not identity. A null or false flag becomes
            // false, and sections past the old list's length keep their default. After a removal,
            // flags can therefore land on a different day.
            if (tableViewSections.isNotEmpty()) {
                var i = 0

                while (i < tableViewSections.size && i < nursingTableSections.size) {
                    tableViewSections[i].expanded = if (nursingTableSections[i++].expanded == true) true else false
                }
            }

            nursingTableSections = tableViewSections

            mListener.updateRecyclerView(tableViewSections)
            loadingAtomicBoolean.set(false)
        }
    }

    /**
     * A GeneralTracking is removed from every local section that contains it and then from
     * storage, and the rebuild keeps the expanded states. A whole TableViewSection is removed and
     * rebuilt without carrying expansion over. Records of any other type are ignored.
     */
    fun removeRecord(record: Any, willRefresh: Boolean) {
        if (record is GeneralTracking) {
            for (section in nursingTableSections) {
                if (section.sectionData.contains(record)) {
                    section.sectionData.remove(record)
                }
            }

            SharedPresenter.removeRecord(record)

            if (willRefresh) {
                buildTableSectionsWithExpandedSections()
            }
        } else if (record is TableViewSection) {
            nursingTableSections.remove(record)

            SharedPresenter.removeRecord(record)

            if (willRefresh) {
                buildTableSections()
            }
        }
    }

    fun smoothScrollToPosition(position: Int) {
        mListener.smoothScrollYBy(position)
    }

    /**
     * Only the Amount data type gets a volume label in mls or ozs; every other data type is
     * labelled mins.
     */
    val dataTypeStringFromTrackingSettings: String get() {
        return if (mNursingSettings.dataType == DataType.Amount.ordinal) {
            if (UserSettings.getInstance().volumeMetric == VolumeType.Ml.typeName) {
                "mls"
            } else {
                "ozs"
            }
        } else {
            "mins"
        }
    }

    /**
     * When stringData1 is set, the label switches to the bottle-average text that matches the
     * averaging branch of getSummaryTotal.
     */
    val overallSummaryDataType: String get() {
        return if (mNursingSettings.stringData1 == null || mNursingSettings.stringData1!!.isEmpty()) {
            if (mNursingSettings.dataType == DataType.Amount.ordinal) {
                if (UserSettings.getInstance().volumeMetric == VolumeType.Ml.typeName) "mls" else "ozs"
            } else {
                "mins"
            }
        } else {
            "oz avg (bottle)"
        }
    }

    /**
     * The summary's bottle total is divided by the number of daily sections. For example, a total
     * of 12 with 3 daily sections plus the summary (size 4) gives "4.0".
     */
    fun getSummaryTotal(section: NursingSectionBase): String {
        if (mNursingSettings.stringData1 == null || mNursingSettings.stringData1!!.isEmpty()) {
            return section.bothBreastTotalAmountString
        } else {
            var avg : Float
            if(section is NursingSectionSummary) {
                // This averages over the daily sections only; the summary section at index 0 is
                // excluded. A one-day list folds its day into the summary, so it divides by one.
                avg = section.bottleTotalAmount / maxOf(nursingTableSections.size - 1, 1)  // Subtract by one because there is a summary section
                // The negated comparison catches NaN as well as zero and negative values, and
                // shows each of them as 0.0.
                if(!(avg > 0.0f)) {
                    avg = 0.0f
                }
            } else {
                avg = section.bottleAvgAmount
            }
            return String.format("%.1f", avg)
        }
    }

    /**
     * INVISIBLE hides the notes indicator but keeps its layout space, so rows stay aligned.
     */
    fun getNotesVisibility(nursing: GeneralTracking): Int {
        return if (nursing.notes.isEmpty()) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Only shifts the settings' dates and refreshes the button labels; the list itself is not
     * rebuilt here.
     */
    override fun onPrevDateTapped() {
        mNursingSettings.backDate()
        mListener.updateNextAndPrevButtonText()
    }

    override fun onNextDateTapped() {
        mNursingSettings.nextDate()
        mListener.updateNextAndPrevButtonText()
    }

    /**
     * The next label shows the range's end date and the previous label shows its start date.
     */
    override fun nextDateString(): String? {
        return mNursingSettings.endDateString()
    }

    override fun prevDateString(): String? {
        return mNursingSettings.startDateString()
    }

    fun buildNotesDialog(context: Context, note: String): AlertDialog {
        return SharedPresenter.buildNotesAlertDialog(context, note)
    }

    companion object {
        /**
         * Needs no presenter state, so rows can describe the breast without an instance.
         */
        fun breastString(nursing: Nursing): String {
            return if (nursing.leftBreast) "left breast" else "right breast"
        }
    }
}
