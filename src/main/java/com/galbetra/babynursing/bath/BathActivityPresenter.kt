/*
 * Builds the list of bath-record table sections for the current baby and hands it to the screen
 * through an ActivityListener. The bath tracking settings hold the selected date range. The prev
 * and next handlers only move that range and relabel the buttons; they do not reload sections.
 * buildTableSections queries the records on a background executor and replaces bathTableSections,
 * and removeRecord edits that same list before an optional rebuild.
 */
package com.galbetra.babynursing.bath

import android.view.View
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.GeneralTableSectionManager
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.sections.TrackingSummaryTableSection
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.ActivityListener
import com.galbetra.babynursing.shared.BottomDateNavBar
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class BathActivityPresenter(var mListener: ActivityListener) : BottomDateNavBar.PresenterInterface {

    var babyId = CurrentBaby.instance.id
    var bathTableSections: ArrayList<TableViewSection> = arrayListOf()
    var mBathSettings = TrackingSettingsMgr.bathTrackingSettings()
    /**
     * True while a build is running; a buildTableSections call made during that time is dropped,
     * not queued.
     */
    var loadingAtomicBoolean = AtomicBoolean(false)

    init {
        refreshBathSettings()
    }

    /**
     * Runs from init, so the first build already uses a date range synced with the bottom date
     * bar.
     */
    fun refreshBathSettings() {
        //sync needed settings with bottom date selection date bar
        mBathSettings = TrackingSettingsMgr.bathTrackingSettings()

        mBathSettings.resetDates()

        //after reseting the saved dates, they need to be synced with the current selection
        mBathSettings.syncDateSelection()
    }

    /**
     * The next-button label is the range end and the prev-button label is the range start.
     */
    override fun nextDateString(): String? = mBathSettings.endDateString()

    override fun prevDateString(): String? = mBathSettings.startDateString()

    val summaryType: Int
        get() = mBathSettings.summaryType

    val babyName: String
        get() {
            return CurrentBaby.instance.name
        }

    override fun onPrevDateTapped() {
        mBathSettings.backDate()
        mListener.updateNextAndPrevButtonText()
    }

    override fun onNextDateTapped() {
        mBathSettings.nextDate()
        mListener.updateNextAndPrevButtonText()
    }

    fun buildTableSections(withExpandedSections: Boolean) {
        // Only the call that flips the flag from false to true starts a build.
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            // Shown only when a build starts; that build hides it when it finishes.
            mListener.setProgressDialogVisibility(View.VISIBLE)
            DefaultExecutorSupplier.getInstance().forBackgroundTasks()
                    .execute {
                        var newBathSections: ArrayList<TableViewSection> = arrayListOf() // we add sections individually based on selected date range

                        // With no saved title or dates, the build falls back to the current month,
                        // from its first day to the first day of the next month.
                        var summaryStartDate: String = mBathSettings.dateTitle
                                ?: TrackingSetting.DATE_SELECTION_THIS_MONTH

                        var startDate = mBathSettings.startDateData
                        if(startDate == null) startDate = DateUtility.firstDateOfMonth

                        var endDate = mBathSettings.endDateData
                        if(endDate == null) endDate = DateUtility.firstDateOfNextMonth

                        // FIRST: build summary table section ---
                        var summaryTableSection = TrackingSummaryTableSection.trackingSummaryTableSection(summaryStartDate, startDate, endDate)

                        // get records from Couch & create GeneralTracking list
                        var bathList = BathCouchMgr.bathTimes(CurrentBaby.instance.id, startDate, endDate)

                        // organize records by day/ date for adding as section data
                        var dailyTableSections = GeneralTableSectionManager.dailyTableSectionsNoEmptySlots(bathList, TrackingType.TrackingTypeBath)

                        // set summary table section info
                        summaryTableSection.calculateSummary(dailyTableSections, SummaryType.summaryTypeFromInt(mBathSettings.summaryType))

                        // ADD daily table with all data.
                        if (mBathSettings.isDateSelectionToday == false) {
                            // Ranges other than today keep one section per day after the summary;
                            // today's rows are merged into the summary instead.
                            newBathSections.addAll(dailyTableSections)
                        } else if (!dailyTableSections.isEmpty()) { // if today just add record data to summary table, & dont add daily table section.
                            summaryTableSection.sectionData.addAll(dailyTableSections.get(0).sectionData)
                        }

                        if (dailyTableSections.isEmpty()) {

                            // Titles containing Last or This are lowercased to fit mid-sentence,
                            // so "This Week" gives "No records for this week", while other titles
                            // are used as they are.
                            mListener.setNoRecordsText(View.VISIBLE, String.format("No records for %s", (mBathSettings.dateTitle ?: "").run {
                                if(contains(Regex("[lL]ast|[tT]his"))) {
                                    mBathSettings.dateTitle?.lowercase()
                                } else {
                                    mBathSettings.dateTitle
                                }
                            }) )

                        } else {mListener.setNoRecordsText(View.INVISIBLE, "")} // set visibility explicitly because there is new data

                        // The summary always sits at index 0, so expanded flags copied by position
                        // below line up with the previous build.
                        newBathSections.add(0, summaryTableSection)

                        // Flags are copied by index from the old list. For example, with 3 old
                        // sections and 2 new ones, only indices 0 and 1 are copied.
                        if (withExpandedSections && !bathTableSections.isEmpty()) {
                            for (i in bathTableSections.indices) {
                                if (i < newBathSections.size) {
                                    newBathSections[i].expanded = bathTableSections[i].expanded!!
                                }
                            }
                        }

                        // The listener calls below run on the background thread.
                        bathTableSections = newBathSections

                        mListener.updateRecyclerView(newBathSections)

                        mListener.setProgressDialogVisibility(View.GONE)

                        // Cleared last, so a new build cannot start until this one has published
                        // its sections.
                        loadingAtomicBoolean.set(false)
                    }
        }
    }


    /**
     * A GeneralTracking record is removed from every section that holds it and then deleted
     * through SharedPresenter, while a TableViewSection is dropped from the list and deleted. The
     * rebuild keeps expanded flags only after a single-record removal, because removing a section
     * shifts the positions the flags are copied by.
     */
    fun removeRecord(record: Any, willRefresh: Boolean) {
        if (record is GeneralTracking) {
            for (section in bathTableSections) {
                if (section.sectionData.contains(record)) {
                    section.sectionData.remove(record)
                }
            }

            SharedPresenter.removeRecord(record as GeneralTracking)
        } else if (record is TableViewSection) {
            bathTableSections.remove(record)
            SharedPresenter.removeRecord(record as TableViewSection)
        }

        if (willRefresh)
            buildTableSections(record !is TableViewSection)
    }
}
