/*
 * Builds the grouped table of a baby's activity records for the date range in the activity
 * tracking settings and hands it to an ActivityListener. buildTableSections picks a plain
 * day-grouped build when no specific activity type is selected, and a summary build otherwise.
 * Both builds run on a background executor, show and hide the progress dialog, set the no-records
 * text, store the result in activityTableSections and push it to the recycler view.
 * loadingAtomicBoolean lets only one build run at a time, and a call made during a build is
 * dropped, not queued. The date buttons move activitySettings, and removeRecord edits the stored
 * sections before an optional rebuild.
 */
package com.galbetra.babynursing.activity

import android.view.View
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.managers.GeneralTableSectionManager
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.CustomType
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.sections.TrackingSummaryTableSection
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.ActivityListener
import com.galbetra.babynursing.shared.BottomDateNavBar
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.CustomTypes
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import java.util.concurrent.atomic.AtomicBoolean

class ActivitySquaredPresenter(var listener: ActivityListener) : BottomDateNavBar.PresenterInterface {
    /**
     * Replaced whole by refreshActivitySettings; the builds read its date range, title and
     * selection at the moment they run.
     */
    var activitySettings: TrackingSetting
    /**
     * The sections last pushed to the listener; removeRecord edits them, and the summary build
     * copies their expanded flags by index.
     */
    var activityTableSections: ArrayList<TableViewSection>
    /**
     * True while a build runs: set by compareAndSet when each build starts and cleared as the
     * background task's last step.
     */
    var loadingAtomicBoolean: AtomicBoolean
    /**
     * Stored custom activity types with an All Activities entry put first, the same text
     * buildTableSections treats as no type filter.
     */
    var activityList: ArrayList<CustomType>

    private fun buildSimpleSections() {
        // If a build is already running this call does nothing, so a refresh asked for in the
        // meantime is not deferred.
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            // Shown only when a build starts; that build hides it when it finishes.
            listener.setProgressDialogVisibility(View.VISIBLE)
            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
                val tableSections = ArrayList<TableViewSection>()

                val topSection = TableViewSection()
                val activities =
                        ActivityCouchMgr.activities(CurrentBaby.instance.id, activitySettings.startDateData!!, activitySettings.endDateData!!)
                if (activities.isEmpty()) {
                    // Titles that contain last or this read as a phrase, so they are lowercased: a
                    // title of This Week gives No records for this week, while other titles are
                    // kept as they are.
                    val recordsForText = if ("[lL]ast|[tT]his".toRegex().containsMatchIn(activitySettings.dateTitle ?: ""))
                        activitySettings.dateTitle?.lowercase()
                    else
                        activitySettings.dateTitle
                    listener.setNoRecordsText(View.VISIBLE, "No records for $recordsForText")
                } else {
                    listener.setNoRecordsText(View.INVISIBLE, "")
                }

                // The top section always sits at index 0, and its title is set after the loop,
                // replacing any title the grouping loop gave it.
                tableSections.add(0, topSection)
                topSection.expanded = true


                if (activities.size > 0) {
                    // For today only, every record goes straight into the top section with no day
                    // headers.
                    if (activitySettings.dateSelectionData == TrackingSetting.DATE_SELECTION_TODAY) {
                        for (g in activities)
                            topSection.sectionData.add(g)
                    } else {
                        var currentSection = topSection
                        for (g in activities) {
                            val newSectionTitle: String
                            // A new day section starts only when the day title changes from one
                            // record to the next, so same-day records that are not next to each
                            // other in the fetched list land in separate sections.
                            if (DateUtility.isToday(g.startTime))
                                newSectionTitle = "Today"
                            else if (DateUtility.isYesterday(g.startTime))
                                newSectionTitle = "Yesterday"
                            else
                                newSectionTitle = DateUtility.monthDayFormat.format(g.startTime)

                            // On a day change the finished section gets its count suffix and the
                            // new section is inserted at index 1, so sections come out in reverse
                            // of fetch order: records A and B today, then C yesterday, give top,
                            // Yesterday - 1 entry, Today - 2 entries.
                            if (currentSection.title != newSectionTitle ) {
                                currentSection.title = String.format("%s - %s %s", currentSection.title,
                                        currentSection.sectionData.size,
                                        if (currentSection.sectionData.size > 1) "entries" else "entry")

                                currentSection = TableViewSection(newSectionTitle)
                                tableSections.add(1, currentSection)
                            }
                            currentSection.expanded = true
                            // Inserting at 0 reverses the records inside each section relative to
                            // fetch order, so B sits above A in that example.
                            currentSection.sectionData.add(0, g)
                        }
                        // The last open section never meets a day change, so its count is added
                        // here.
                        currentSection.title = String.format("%s - %s %s", currentSection.title,
                                currentSection.sectionData.size,
                                if (currentSection.sectionData.size > 1) "entries" else "entry")
                    }
                }

                // The top count uses <= 1 for entry, so zero records reads 0 entry, the same
                // wording the day sections get from their > 1 test.
                topSection.title = String.format("%s - %s %s", activitySettings.dateTitle, activities.size,
                        if (activities.size <= 1) "entry" else "entries")

                listener.setProgressDialogVisibility(View.GONE)
                activityTableSections = tableSections
                listener.updateRecyclerView(tableSections)
                // Cleared last, after the sections are stored, so a new build cannot start while
                // this one still writes activityTableSections.
                loadingAtomicBoolean.set(false)
            }
        }
    }

    /**
     * Builds a summary section followed by per-day sections for the type selected on CurrentBaby;
     * the flag asks to keep the previous expanded state.
     */
    private fun buildSummarySections(shouldUpdateSectionsWithExpanded: Boolean) {
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            // Shown only when a build starts; that build hides it when it finishes.
            listener.setProgressDialogVisibility(View.VISIBLE)
            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
                val tableSections = ArrayList<TableViewSection>()

                val topSummarySection = TrackingSummaryTableSection.trackingSummaryTableSection(
                        activitySettings.dateTitle!!, activitySettings.startDateData!!, activitySettings.endDateData!!)

                val activityType: String? = activityType

                //Retrieve tracking data according to activity type
                val activities : ArrayList<GeneralTracking>
                // A null or empty type fetches every activity in the range; any other value
                // fetches only records of that type.
                if (activityType == null || activityType.isEmpty()) {
                    activities = ActivityCouchMgr.activities(CurrentBaby.instance.id, activitySettings.startDateData!!, activitySettings.endDateData!!)
                } else {
                    activities = ActivityCouchMgr.activitiesOfType(CurrentBaby.instance.id, activitySettings.startDateData!!, activitySettings.endDateData!!, activityType)
                }

                // Summary totals are computed from the day sections before they are placed, so
                // they cover the same records whether or not day sections are shown.
                var sections = GeneralTableSectionManager.dailyTableSectionsNoEmptySlots(activities, TrackingType.TrackingTypeActivity)

                topSummarySection.calculateSummary(sections, SummaryType.summaryTypeFromInt(activitySettings.summaryType))

                // For a range other than today the day sections follow the summary; for today only
                // the first day section's rows are merged into the summary section and no day
                // headers are added.
                if (activitySettings.isDateSelectionToday == false) {
                    tableSections.addAll(sections)
                } else {
                    if (!sections.isEmpty()) {
                        topSummarySection.sectionData.addAll(sections[0].sectionData)
                    }
                }

                if (sections.isEmpty()) {
                    val recordsForText = if ("[lL]ast|[tT]his".toRegex().containsMatchIn(activitySettings.dateTitle ?: ""))
                        activitySettings.dateTitle?.lowercase()
                    else
                        activitySettings.dateTitle
                    listener.setNoRecordsText(View.VISIBLE, "No records for $recordsForText")
                } else {
                    listener.setNoRecordsText(View.INVISIBLE, "")
                }

                tableSections.add(0, topSummarySection)

                listener.setProgressDialogVisibility(View.GONE)

                // Expanded flags are copied by position, not by section identity, for indexes
                // present in both lists: old flags true, false, true with two new sections give
                // true and false. A null flag in the old list throws here.
                if (shouldUpdateSectionsWithExpanded && activityTableSections.isNotEmpty())
                    for (i in 0 until activityTableSections.size)
                        if (i < tableSections.size)
                            tableSections[i].expanded = activityTableSections[i].expanded!!

                activityTableSections = tableSections
                listener.updateRecyclerView(tableSections)

                loadingAtomicBoolean.set(false)
            }
        }
    }

    init {
        // Loaded here and loaded again by refreshActivitySettings, which also resets the dates and
        // date selection.
        activitySettings = TrackingSettingsMgr.activityTrackingSettings()
        activityTableSections = ArrayList()
        loadingAtomicBoolean = AtomicBoolean(false)

        refreshActivitySettings()

        activityList = CustomTypesCouchMgr.customTypes(CustomTypes.ActivityType.ordinal)
        // Inserted after the load so it is always first, ahead of every stored type.
        activityList.add(0, CustomType("All Activities"))
    }

    fun buildTableSections(withExpandedSections: Boolean) {
        // A null, empty or All Activities selection uses the plain build, where the expanded flag
        // has no effect; any other type uses the summary build.
        if (CurrentBaby.instance.selectedActivityType?.isEmpty() != false ||
                "All Activities" == CurrentBaby.instance.selectedActivityType)
            buildSimpleSections()
        else
            buildSummarySections(withExpandedSections)
    }

    val summaryType: Int
        get() = activitySettings.summaryType

    val activityType: String?
        get() = CurrentBaby.instance.selectedActivityType

    val babyName: String
        get() = CurrentBaby.instance.name

    override fun prevDateString(): String? {
        return activitySettings.startDateString()
    }

    override fun nextDateString(): String? {
        return activitySettings.endDateString()
    }

    override fun onNextDateTapped() {
        // Only the settings and the button labels change; this method does not rebuild the table.
        activitySettings.nextDate()
        listener.updateNextAndPrevButtonText()
    }

    override fun onPrevDateTapped() {
        activitySettings.backDate()
        listener.updateNextAndPrevButtonText()
    }

    /**
     * Fetches a fresh settings object, then resets its dates and syncs the date selection, so a
     * range moved by the date buttons is dropped.
     */
    fun refreshActivitySettings() {
        activitySettings = TrackingSettingsMgr.activityTrackingSettings()
        activitySettings.resetDates()
        activitySettings.syncDateSelection()
    }

    fun removeRecord(record: Any, willRefresh: Boolean) {
        if (record is GeneralTracking) {
            // A tracking record is taken out of every stored section that holds it before
            // SharedPresenter removes it.
            for (section in activityTableSections) {
                if (section.sectionData.contains(record)) {
                    section.sectionData.remove(record)
                }
            }
            SharedPresenter.removeRecord(record)
        } else if (record is TableViewSection) {
            activityTableSections.remove(record)
            SharedPresenter.removeRecord(record)
        }

        if (willRefresh)
            // Expanded flags are kept only after removing a single record, because removing a
            // whole section shifts the indexes the copy relies on.
            buildTableSections(record !is TableViewSection)
    }
}
