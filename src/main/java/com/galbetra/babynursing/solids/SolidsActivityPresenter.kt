/*
 * Builds and filters the day-grouped list of solid-food records shown by the solids screen, and
 * drives its date navigation. buildSimpleSections reads the records in the current tracking
 * setting's date range on a background executor. It groups them behind a summary section at index
 * 0, collects recent description words and hands the sections to the listener. An atomic flag lets
 * only one build run at a time. The filter methods read the last built sections and return new
 * lists whose summary count is replaced by the number of matches. The date tap handlers only move
 * the setting's dates and refresh the button text; they do not rebuild.
 */
package com.galbetra.babynursing.solids

import android.view.View
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Solids
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.ActivityListener
import com.galbetra.babynursing.shared.BottomDateNavBar
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class SolidsActivityPresenter(var mListener: ActivityListener) : BottomDateNavBar.PresenterInterface {

	/**
	 * Replaced as a whole at the end of each build. Filtering and removeRecord read whatever list
	 * is current.
	 */
	var solidsTableSections: ArrayList<TableViewSection>
	/**
	 * Holds the comma-separated parts of each description, in the order first seen, and is cleared
	 * at the start of each build. It is only filled when the selection is not today. Duplicates
	 * are checked on the untrimmed part but stored trimmed, so "peas" and " peas" each add an
	 * entry.
	 */
	var recentsList: ArrayList<String>
	var mSolidsTrackingSettings: TrackingSetting
	/**
	 * True while a build is running. Calls to buildSimpleSections made during that time return at
	 * once and are not queued.
	 */
	private val loadingAtomicBoolean = AtomicBoolean(false)

	/**
	 * Keeps a record only when its cleaned text contains every word of the filter. For example,
	 * the filter "rice peas" splits into "rice" and "peas", and "peasandrice" matches both.
	 * Consecutive or trailing separators give empty parts, and every text contains an empty part.
	 */
	private fun andedFilteredSections(filter: String, regexFilter: Regex): ArrayList<TableViewSection> {
		val filteredTableSections = ArrayList<TableViewSection>(solidsTableSections.size)
		var currentTableViewSection: TableViewSection? = null
		var count = 0

		val filterParts = regexFilter.split(filter.lowercase(Locale.getDefault()))

		for (tableViewSection in solidsTableSections) {
			var hasInitializedTVS = false
			for (tracking in tableViewSection.sectionData) {
				if (tracking is Solids) {
					val solids = tracking as Solids?
					val descriptionString = String.format("%s%s%s%s",
							solids!!.solidDescription,
							solids.mealType,
							solids.notes,
							tableViewSection.title)
					// Spaces and commas are removed and the text is lowercased, so the
					// description, meal type, notes and day title are matched as one run-together
					// string.
					val descriptionForFilter = regexFilter.replace(descriptionString.trim(),
							"").lowercase(Locale.getDefault())
					if (stringContainsArray(descriptionForFilter, filterParts)) {
						// A copy of a section is made only on its first match. This keeps the
						// original section order and leaves out sections with no matches.
						if (!hasInitializedTVS) {
							currentTableViewSection = TableViewSection(tableViewSection.title)
							currentTableViewSection!!.isExpanded = true
							filteredTableSections.add(currentTableViewSection)
							hasInitializedTVS = true
						}
						currentTableViewSection!!.sectionData.add(tracking)
						count++
					}
				}
			} // end for each
		} // end for each

		// Before the first build has finished there is no summary section, and the title is empty.
		val firstSectionTitle = solidsTableSections.getOrNull(0)?.title ?: ""
		// Only the digits after "- " are swapped. For example, "This Month - 12 meals total" with
		// 3 matches becomes "This Month - 3 meals total".
		val newTitle = firstSectionTitle.replace("- [0-9]*".toRegex(), "- $count")
		// The summary is inserted even when nothing matched, so index 0 is always the summary.
		filteredTableSections.add(0, TableViewSection(newTitle))


		return filteredTableSections
	}

	/**
	 * An empty filterArray returns true.
	 */
	private fun stringContainsArray(comparedString: String, filterArray: List<String>): Boolean {
		for (string in filterArray) {
			if (!comparedString.contains(string)) {
				return false
			}
		}
		return true
	}

	init {
		solidsTableSections = ArrayList()
		recentsList = ArrayList()
		mSolidsTrackingSettings = TrackingSettingsMgr.solidsTrackingSettings()
		// The settings are reloaded and their dates reset before the first build.
		refreshSolidsSettings()
	}

	fun buildSimpleSections() {

		// Only the caller that flips the flag from false to true starts a build.
		if (loadingAtomicBoolean.compareAndSet(false, true)) {
			// Shown only when a build starts; that build hides it when it finishes.
			mListener.setProgressDialogVisibility(View.VISIBLE)
			// Everything below, including the listener callbacks, runs on the background
			// executor's thread.
			DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
				var currentTableViewSection: TableViewSection? = null
				var dateTitle = mSolidsTrackingSettings.dateTitle
				if (dateTitle == null) {
					dateTitle = TrackingSetting.DATE_SELECTION_THIS_MONTH
				}
				// Without stored dates, the range is the current month, from its first day to the
				// first day of the next month.
				val startDate = mSolidsTrackingSettings.startDateData ?: DateUtility.getFirstDateOfMonth()
				val endDate = mSolidsTrackingSettings.endDateData ?: DateUtility.getFirstDateOfNextMonth()
				val trackingObjects = SolidsCouchMgr.solids(CurrentBaby.getInstance().id, startDate, endDate)
				val sections = ArrayList<TableViewSection>()
				val recentsSectionTitle = TableViewSection()
				val recentsMap = HashMap<String, Boolean>(10)
				var title: String
				recentsList.clear()
				recentsList.ensureCapacity(trackingObjects.size)

				if (trackingObjects.isEmpty()) {
					val thisRegex = Regex("[lL]ast|[tT]his")
					// For example, "This Month" becomes "No records for this month". Other titles
					// keep their case.
					if (thisRegex.containsMatchIn(dateTitle)) {
						title = dateTitle.lowercase(Locale.getDefault())
					} else {
						title = dateTitle
					}
					mListener.setNoRecordsText(View.VISIBLE, "No records for $title")
				} else {
					mListener.setNoRecordsText(View.INVISIBLE, "")
				}
				// The summary section sits at index 0 even when there are no records.
				sections.add(0, recentsSectionTitle)

				if (trackingObjects.size > 0) {
					// Today's records all go into the summary section; other periods are grouped by day
					if (mSolidsTrackingSettings.dateSelectionData == TrackingSetting.DATE_SELECTION_TODAY) {
						for (tracking in trackingObjects) {
							recentsSectionTitle.sectionData.add(tracking)
						}
						recentsSectionTitle.isExpanded = true
					} else {
						for (tracking in trackingObjects) {
							if (DateUtility.isToday(tracking.startTime)) {
								title = "Today"
							} else if (DateUtility.isYesterday(tracking.startTime)) {
								title = "Yesterday"
							} else {
								title = DateUtility.monthDayFormat.format(tracking.startTime)
							}
							// A new day section starts only when the title changes. This relies on
							// the query returning records in time order.
							if (currentTableViewSection == null || currentTableViewSection.title != title) {
								currentTableViewSection = TableViewSection(title)
								sections.add(currentTableViewSection)
							}
							currentTableViewSection!!.isExpanded = true
							// The query returns the newest record first, so inserting at 0 leaves
							// each day's section oldest first.
							currentTableViewSection.sectionData.add(0, tracking)
							if (tracking is Solids) {
								val titleRecentsArray = tracking.solidDescription.trim().split(",")

								for (recentTitle in titleRecentsArray) {
									if (recentsMap[recentTitle] != true) {
										recentsMap[recentTitle] = true
										recentsList.add(recentTitle.trim())
									}
								}
							}
						}
					}
				}

				title = if (mSolidsTrackingSettings.summaryType == SummaryType.TodaysTotal.ordinal) {
					val pluralWord = if (trackingObjects.size == 1) "meal total" else "meals total"
					String.format("%s - %s %s", mSolidsTrackingSettings.dateTitle, trackingObjects.size, pluralWord)
				} else {
					// The average divides by the number of day sections, not counting the summary.
					// When there are none, as with a today selection or no records, it divides by
					// 1. For example, 9 records over 3 days gives 3.0.
					val newCount = if (sections.size == 1) sections.size.toFloat() else
						(sections.size - 1).toFloat()
					val averageTitle = "meals average"
					val average = trackingObjects.size / newCount
					String.format("%s - %.1f %s", mSolidsTrackingSettings.dateTitle, average, averageTitle)
				}
				recentsSectionTitle.title = title
				recentsList.trimToSize()
				mListener.setProgressDialogVisibility(View.GONE)
				// The sections are published before the flag is cleared. This way a new build
				// cannot start until this one's results are stored.
				solidsTableSections = sections
				mListener.updateRecyclerView(sections)
				loadingAtomicBoolean.set(false)
			}
		}
	}

	fun filteredTableSections(filter: String): ArrayList<TableViewSection> {
		return filteredTableSections(filter, false)
	}

	private fun filteredTableSections(filter: String, hasReversed: Boolean): ArrayList<TableViewSection> {

		// For example, "Rice, peas" becomes "ricepeas" after the separators are removed and the
		// text is lowercased.
		val regexFilter = Regex("[ ,]")
		val filterClean = regexFilter.replace(filter.trim(), "").lowercase(
				Locale.getDefault())
		val filteredTableSections = ArrayList<TableViewSection>(solidsTableSections.size)
		var currentTableViewSection: TableViewSection? = null
		var count = 0

		for (tableViewSection in solidsTableSections) {
			var hasInitializedTVS = false
			for (tracking in tableViewSection.sectionData) {
				if (tracking is Solids) {
					val solids = tracking as Solids?
					val descriptionString = String.format("%s%s%s%s",
							solids!!.solidDescription,
							solids.mealType,
							solids.notes,
							tableViewSection.title)
					val descriptionForFilter = regexFilter.replace(descriptionString.trim(), "")
							.lowercase(Locale.getDefault())

					// A record matches when either cleaned string contains the other. An empty
					// filter therefore matches every solids record.
					if (filterClean.contains(descriptionForFilter) || descriptionForFilter.contains(filterClean)) {
						if (!hasInitializedTVS) {
							currentTableViewSection = TableViewSection(tableViewSection.title)
							currentTableViewSection!!.isExpanded = true
							filteredTableSections.add(currentTableViewSection)
							hasInitializedTVS = true
						}
						currentTableViewSection!!.sectionData.add(tracking)
						count++
					}
				}
			} // end for each
		} // end for each

		val firstSectionTitle = solidsTableSections.getOrNull(0)?.title ?: ""
		val newTitle = firstSectionTitle.replace("- [0-9]*".toRegex(), "- $count")
		filteredTableSections.add(0, TableViewSection(newTitle))


		// No match: retry once with the words reversed, then require every word to appear
		if (count < 1 && regexFilter.containsMatchIn(filter) && !hasReversed) {
			val incomingFilterArray = regexFilter.split(filter)

			val sb = StringBuilder(filterClean.length)

			for (part in incomingFilterArray) {
				sb.insert(0, "$part ")
			}
			return filteredTableSections(sb.toString(), true)
		} else if (count < 1 && hasReversed) {
			// The reversed string is passed on, and its trailing space yields an empty last part
			// that every text contains.
			return andedFilteredSections(filter, regexFilter)
		}

		return filteredTableSections
	}

	override fun prevDateString(): String? {
		return mSolidsTrackingSettings.startDateString()
	}

	override fun nextDateString(): String? {
		return mSolidsTrackingSettings.endDateString()
	}

	/**
	 * Only the setting's dates move. The sections stay as built until buildSimpleSections runs
	 * again.
	 */
	override fun onNextDateTapped() {
		mSolidsTrackingSettings.nextDate()
		mListener.updateNextAndPrevButtonText()
	}

	override fun onPrevDateTapped() {
		mSolidsTrackingSettings.backDate()
		mListener.updateNextAndPrevButtonText()
	}

	/**
	 * Replaces the setting object, then resets its dates and syncs the date selection. A build
	 * started after this call uses the new range.
	 */
	fun refreshSolidsSettings() {
		mSolidsTrackingSettings = TrackingSettingsMgr.solidsTrackingSettings()
		mSolidsTrackingSettings.resetDates()
		mSolidsTrackingSettings.syncDateSelection()
	}

	/**
	 * The record is removed from the built sections first, so filters stop returning it even
	 * without a rebuild. A rebuild requested while another build is running is skipped by the
	 * loading flag.
	 */
	fun removeRecord(record: GeneralTracking, willRefresh: Boolean) {
		for (tableViewSection in solidsTableSections) {
			if (tableViewSection.sectionData.contains(record)) {
				tableViewSection.sectionData.remove(record)
			}
		}
		SharedPresenter.removeRecord(record)

		if (willRefresh) buildSimpleSections()
	}

}
