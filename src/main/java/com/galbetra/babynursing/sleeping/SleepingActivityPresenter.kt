/*
 * Drives the sleeping history screen. It holds the current sleeping TrackingSetting, moves its
 * date range from the bottom navigation bar, and rebuilds the table sections it hands to the
 * ActivityListener. A build runs on a background executor, reads the records for the selected
 * range, and wraps them in a summary section plus day sections. It then replaces
 * sleepingTableSections in one assignment. An AtomicBoolean lets only one build run at a time; a
 * call made meanwhile is dropped, not queued.
 */
package com.galbetra.babynursing.sleeping

import android.app.AlertDialog
import android.content.Context
import android.view.View

import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.GeneralTableSectionManager
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Sleeping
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

import java.util.concurrent.atomic.AtomicBoolean

class SleepingActivityPresenter(var mListener: ActivityListener) : BottomDateNavBar.PresenterInterface {
    var sleepingTableSections: ArrayList<TableViewSection> = ArrayList()
    var mSleepingSettings: TrackingSetting
    /**
     * True while a background build runs. The compareAndSet in buildTableSections sets it, and the
     * last step of the build clears it.
     */
    var loadingAtomicBoolean: AtomicBoolean = AtomicBoolean(false)
    val babyName: String
        get() = CurrentBaby.getInstance().name
    val summaryType: Int
        get() = mSleepingSettings.summaryType

    init {
        mSleepingSettings = TrackingSettingsMgr.sleepingTrackingSettings()
        // The assignment above gives the non-null property its first value. This call fetches the
        // settings again, resets their dates and syncs the selection, without starting a build.
        refreshSleepingSettings(false)
    }

    fun getNotesVisibility(sleeping: Sleeping): Int {
        return if (sleeping.notes.isEmpty()) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Truncates to whole units. For 5430 seconds, 5430 / 3600 = 1 hour and (5430 % 3600) / 60 =
     * 1830 / 60 = 30 minutes, giving "1 hrs 30 mins"; leftover seconds are dropped.
     */
    fun getSleepingString(sleeping: Sleeping): String {
        val durationSeconds = sleeping.duration
        val hours = durationSeconds.toInt() / 3600
        val minutes = (durationSeconds.toInt() % 3600) / 60
        return String.format("%d hrs %d mins", hours, minutes)
    }

    /**
     * A tracking record is removed from every section holding it, and a section is removed whole;
     * any other object is ignored. The rebuild keeps expanded states only after a record removal,
     * because they are copied by index and indexes shift once a section goes. The rebuild is
     * skipped if another build is already running.
     */
    fun removeRecord(record: Any, willRefresh: Boolean) {
        if (record is GeneralTracking) {
            for (section in sleepingTableSections) {
                if (section.sectionData.contains(record)) {
                    section.sectionData.remove(record)
                }
            }
            SharedPresenter.removeRecord(record)
        } else if (record is TableViewSection) {
            sleepingTableSections.remove(record)
            SharedPresenter.removeRecord(record)
        }
        if (willRefresh) {
            buildTableSections(record !is TableViewSection)
        }
    }

    /**
     * Reloads the settings from TrackingSettingsMgr and resets its dates before syncing the date
     * selection. The date strings and taps below then work on this new value.
     */
    fun refreshSleepingSettings(willBuildSections: Boolean) {
        mSleepingSettings = TrackingSettingsMgr.sleepingTrackingSettings()
        mSleepingSettings.resetDates()
        mSleepingSettings.syncDateSelection()
        if (willBuildSections) {
            buildTableSections(true)
        }
    }

    fun buildNotesDialog(context: Context, note: String): AlertDialog {
        return SharedPresenter.buildNotesAlertDialog(context, note)
    }

    override fun prevDateString(): String? {
        return mSleepingSettings.startDateString()
    }

    override fun nextDateString(): String? {
        return mSleepingSettings.endDateString()
    }

    /**
     * Only moves the range and updates the button text; the table is not rebuilt here.
     */
    override fun onNextDateTapped() {
        mSleepingSettings.nextDate()
        mListener.updateNextAndPrevButtonText()
    }

    override fun onPrevDateTapped() {
        mSleepingSettings.backDate()
        mListener.updateNextAndPrevButtonText()
    }

    fun buildTableSections(withExpandedSections: Boolean) {
        // Lets only one build through at a time. A call made while a build runs returns at once,
        // and its withExpandedSections request is lost.
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            // Shown only when a build starts; that build hides it when it finishes.
            mListener.setProgressDialogVisibility(View.VISIBLE)
            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
                val tableSections = ArrayList<TableViewSection>()
                // A missing title or date falls back to the current month.
                val dateTitle = mSleepingSettings.dateTitle ?: TrackingSetting.DATE_SELECTION_THIS_MONTH
                val startDate = mSleepingSettings.startDateData ?: DateUtility.firstDateOfMonth
                val endDate = mSleepingSettings.endDateData ?: DateUtility.firstDateOfNextMonth
                val titleSection = TrackingSummaryTableSection.trackingSummaryTableSection(dateTitle, startDate, endDate)
                val allRecords = SleepingCouchMgr.sleepings(CurrentBaby.getInstance().id, startDate, endDate)
                val dailySections = GeneralTableSectionManager.dailyTableSectionsNoEmptySlots(allRecords, TrackingType.TrackingTypeSleeping)
                titleSection.calculateSummary(dailySections, SummaryType.summaryTypeFromInt(mSleepingSettings.summaryType))
                // A null isDateSelectionToday counts as today. For today, the first day's records
                // are folded into the summary section and no day sections are added; otherwise
                // each day gets its own section after the summary.
                if (mSleepingSettings.isDateSelectionToday != false) {
                    if (dailySections.isNotEmpty()) {
                        titleSection.sectionData.addAll(dailySections[0].sectionData)
                    }
                } else {
                    tableSections.addAll(dailySections)
                }
                if (dailySections.isEmpty()) {
                    // The title is lowercased only when it contains Last/last or This/this, so
                    // "This Week" would read "this week" while other titles keep their case.
                    mListener.setNoRecordsText(View.VISIBLE, "No records for ${dateTitle.lowercase().let { if ("[lL]ast|[tT]his".toRegex().containsMatchIn(dateTitle)) it else dateTitle }}")
                } else {
                    mListener.setNoRecordsText(View.INVISIBLE, "")
                }
                tableSections.add(0, titleSection)
                // Expanded flags are copied by position from the previous build, up to the length
                // of the shorter list; a null previous flag becomes false.
                if (withExpandedSections && sleepingTableSections.isNotEmpty()) {
                    var i = 0
                    while (i < sleepingTableSections.size && i < tableSections.size) {
                        // The receiver on the left is evaluated before the right side, so both
                        // sides use the same i, and the increment then advances the loop.
                        tableSections[i].expanded = sleepingTableSections[i++].expanded ?: false
                    }
                }
                // This assignment and the listener calls below all run on the executor thread, not
                // the caller's.
                sleepingTableSections = tableSections
                mListener.updateRecyclerView(tableSections)
                mListener.setProgressDialogVisibility(View.GONE)
                loadingAtomicBoolean.set(false)
            }
        }
    }
}
