/*
 * Builds an HTML report of the current baby's tracked records and hands it to an email chooser.
 * export sets the shared date range and heading text, then calls one generator per selected
 * module. The table-style generators return a StringBuilder that export appends to htmlArray. The
 * diary, size, doctor-visit, medication and vaccine generators append straight to htmlArray and
 * add nothing when their query is empty. After the closing tags are added, createHtmlFile2 prints
 * every htmlArray entry to report.html and emailHtmlFile shares that file; startDate, endDate,
 * dateString and htmlArray live in the companion object, so every generator depends on export
 * having set them first.
 */
package com.galbetra.babynursing.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.galbetra.babynursing.activity.ActivityCouchMgr
import com.galbetra.babynursing.bath.BathCouchMgr
import com.galbetra.babynursing.bottle.BottleCouchMgr
import com.galbetra.babynursing.diaper.DiaperCouchMgr
import com.galbetra.babynursing.doctor.VisitCouchMgr
import com.galbetra.babynursing.doctor.VisitDetailPresenter
import com.galbetra.babynursing.managers.GeneralTableSectionManager
import com.galbetra.babynursing.managers.LocationListManager
import com.galbetra.babynursing.measurement.MeasurePresenter
import com.galbetra.babynursing.medication.MedicationCouchMgr
import com.galbetra.babynursing.model.Activity
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.Diary
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.model.Medication
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.model.Solids
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.nursing.NursingActivityPresenter
import com.galbetra.babynursing.nursing.NursingSectionSummary
import com.galbetra.babynursing.nursing.NursingTableSectionManager
import com.galbetra.babynursing.pumping.PumpingCouchMgr
import com.galbetra.babynursing.sections.TrackingSummaryTableSection
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.sleeping.SleepingCouchMgr
import com.galbetra.babynursing.solids.SolidsCouchMgr
import com.galbetra.babynursing.types.BreastType
import com.galbetra.babynursing.types.MeasureType
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import com.galbetra.babynursing.vaccine.VaccineHeader
import com.galbetra.babynursing.vaccine.VaccinePresenter
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Class to create HTML files
class ExportHtml {

    /**
     * All state and helpers sit in the companion object, so callers use ExportHtml.export
     * directly. Every export shares one htmlArray, one date range and the formatters declared
     * below, which is why export resets them at the start of each run.
     */
    companion object {

        // constants
        private const val HTML_SUMMARY_TITLE_STYLE = "style=\"font-weight:bold;font-size:14pt;\""
        /**
         * Style for the three average lines of the four-row summary block; the title row of that
         * block uses the bold 14pt style above.
         */
        private const val HTML_SUMMARY_DATA_STYLE = "style=\"font-size:10pt;\""

        /**
         * Width attribute for short cells such as times, durations and type fields; it is inserted
         * as plain text into the second %s of HTML_SINGLE_COLUMN_FORMAT.
         */
        private const val HTML_DATA_WIDTH_SHORT = "width=100"
        /**
         * Width attribute for the wider cells: notes, location and longer descriptions such as
         * bottle amounts or meal descriptions.
         */
        private const val HTML_DATA_WIDTH_LONG = "width=200"
        
        /**
         * The colspan slot uses %.0f, so its argument must be a Float or Double;
         * HTML_DATA_COL_SIZE of 2F renders as colspan=2. Passing an Int there would make
         * String.format throw IllegalFormatConversionException.
         */
        private const val HTML_SINGLE_COLUMN_FORMAT = "<td colspan=%.0f %s>%s</td>"
        /**
         * Column span of every data cell. It is kept as a Float because of the %.0f conversion in
         * HTML_SINGLE_COLUMN_FORMAT, and it matches the colspan=2 cells of the header rows so that
         * labels line up with the data.
         */
        private const val HTML_DATA_COL_SIZE = 2F
        /**
         * Wraps the concatenated cells of one record in a single 8pt table row; the caller builds
         * the inner string from one HTML_SINGLE_COLUMN_FORMAT per column.
         */
        private const val HTML_DATA_ROW_FORMAT = "<tr style=\"font-size:8pt;\">%s</tr>"

        /**
         * Label for the entry column in the six- and four-column header rows; ENTRY_HEADER below
         * holds the same text.
         */
        private const val ENTRY = "Entry"

        /**
         * Takes eight arguments, a style and then text for each of four rows: the summary title,
         * followed by three average lines built from the AVG_ formats.
         */
        private const val SUMMARY_HEADER_FORMAT = "<tr><td %s>%s</td></tr>" +
                "<tr><td %s>%s</td></tr>" +
                "<tr><td %s>%s</td></tr>" +
                "<tr><td %s>%s</td></tr>"

        /**
         * Opens a nested table with a spacer row and a bold date cell, but with no count, average
         * or total; the caller closes that table with "</table>" after its rows.
         */
        private const val SIMPLE_HEADER_FORMAT = "<table>" +
                "<tr><td colspan=6>&nbsp;</td></tr>" +
                "<tr><td style=\"font-weight:bold;\"colspan=3>%s</td>" +
                "</tr>"

        /**
         * Opens a nested table for one day. The arguments are, in order: the date, a count label,
         * the count as %.0f, an average label, the average as %.1f, its unit, a total label, the
         * total as %.1f and its unit. All three numbers must be floating types. For example, 3.0,
         * 12.5 and 37.5 with "minutes" print as "Feedings: 3", "Average: 12.5 minutes" and "Total:
         * 37.5 minutes".
         */
        private const val DAILY_SUMMARY_HEADER_FORMAT = "<table>" +
                "<tr><td colspan=6>&nbsp;</td></tr>" +
                "<tr><td style=\"font-weight:bold;\"colspan=3>%s</td>" +
                "<td style=\"font-size:9pt;\"colspan=5;>" +
                "%s: %.0f&nbsp;&nbsp;&nbsp;" +
                "%s: %.1f %s&nbsp;&nbsp;&nbsp;" +
                "%s: %.1f %s</td></tr>"

        /**
         * Labels reused by the daily summary headers and by the column header rows built below.
         */
        private const val AVERAGE_HEADER = "Average"
        private const val TOTAL_HEADER = "Total"
        private const val START_HEADER = "Start"
        private const val END_HEADER = "End"
        private const val DURATION_HEADER = "Duration"
        private const val ENTRY_HEADER = "Entry"
        private const val NOTES_HEADER = "Notes"
        private const val LOCATION_HEADER = "Location"
        private const val TIME_HEADER = "Time"

        // tables
        val HTML_DATA_TABLE_START_TAG = "<table width=800 border=0>"

        /**
         * Closes the outer table opened by HTML_DATA_TABLE_START_TAG and adds spacing before the
         * next module; each table-style generator appends it last.
         */
        val HTML_DATA_TABLE_END_TAG = "</table>" +
                "<br><br>"

        /**
         * Summary line formats. The plain versions format a floating value to one decimal, while
         * the _STRING versions insert text that the summary has already formatted, as the bottle
         * and pumping reports need.
         */
        private const val AVG_UNITS_PER_DAY = "Average %s per day: %.1f"
        private const val AVG_UNITS_PER_DAY_STRING = "Average %s per day: %s"
        /**
         * Takes the measured unit, then the item it is averaged over, then the value.
         */
        private const val AVG_DATA_PER_UNIT_PER_DAY = "Average %s per %s per day: %.1f"
        private const val AVG_DATA_PER_UNIT_PER_DAY_STRING = "Average %s per %s per day: %s"
        /**
         * Takes the unit being totalled and the daily total; for example, "minutes" and 90.0 give
         * "Average total minutes per day: 90.0".
         */
        private const val AVG_TOTAL_DATA_PER_DAY = "Average total %s per day: %.1f"
        private const val AVG_TOTAL_DATA_PER_DAY_STRING = "Average total %s per day: %s"

        /**
         * Column header row for the six-column nursing, pumping, bottle and sleeping reports. Each
         * label spans two columns so that it lines up with the colspan=2 data cells, and the row
         * is built once when the companion object initialises.
         */
        private val HTML_DATA_ROW_HEADER_6 = String.format(
                "<tr style=\"font-size:7pt;color:#777777;font-weight:bold;\">" +
                "<td colspan=2>%s</td>" +
                "<td colspan=2>%s</td>" +
                "<td colspan=2>%s</td>" +
                "<td colspan=2>%s</td>" +
                "<td colspan=2>%s</td>" +
                "<td colspan=2>%s</td></tr>",
                START_HEADER, END_HEADER, DURATION_HEADER, ENTRY, NOTES_HEADER, LOCATION_HEADER)
        /**
         * Four-column header used by the diaper and solids rows: time, entry, notes and location.
         */
        private val HTML_DATA_ROW_HEADER_4 = String.format(
                "<tr style=\"font-size:7pt;color:#777777;font-weight:bold;\">" +
                "<td colspan=2>%s</td>" +
                "<td colspan=2>%s</td>" +
                "<td colspan=2>%s</td>" +
                "<td colspan=2>%s</td></tr>",
                TIME_HEADER, ENTRY, NOTES_HEADER, LOCATION_HEADER)
        /**
         * Eleven-column header that matches the bath rows cell for cell. Adding or removing a bath
         * field means changing both this list and the eleven-slot format in getBathHtml.
         */
        private val HTML_BATH_ROW_HEADER =
                String.format("<tr style=\"font-size:7pt;color:#777777;font-weight:bold;\">" +
                        "<td colspan=2>%s</td>" +
                        "<td colspan=2>%s</td>" +
                        "<td colspan=2>%s</td>" +
                        "<td colspan=2>%s</td>" +
                        "<td colspan=2>%s</td>" +
                        "<td colspan=2>%s</td>" +
                        "<td colspan=2>%s</td>" +
                        "<td colspan=2>%s</td>" +
                        "<td colspan=2>%s</td>" +
                        "<td colspan=2>%s</td>" +
                        "<td colspan=2>%s</td></tr>",
                        START_HEADER, END_HEADER, DURATION_HEADER, "Tub Type", "Soap", "Shampoo",
                        "Conditioner", "Toys", "Lotion", NOTES_HEADER, LOCATION_HEADER)
        
        /**
         * Seven-column header for activity rows, with a Type column placed between duration and
         * entry.
         */
        private val HTML_ACTIVITY_ROW_HEADER = String.format(
                "<tr style=\"font-size:7pt;color:#777777;font-weight:bold;\">" +
                "<td colspan=2>%s</td>" +
                "<td colspan=2>%s</td>" +
                "<td colspan=2>%s</td>" +
                "<td colspan=2>%s</td>" +
                "<td colspan=2>%s</td>" +
                "<td colspan=2>%s</td>" +
                "<td colspan=2>%s</td></tr>",
                START_HEADER, END_HEADER, DURATION_HEADER, "Type", ENTRY, NOTES_HEADER, LOCATION_HEADER)

        // early declarations where values come from outside functions
        private val htmlArray = ArrayList<String>()
        /**
         * Set by export before any generator runs, and read by every query and summary. Because
         * these are lateinit, reading them before export assigns them throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var startDate: Date
        private lateinit var endDate: Date
        /**
         * Month/day/year formatter used for the vaccinated date in vaccine rows and for the
         * vaccine debug logs.
         */
        private val sdf = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        /**
         * Date-and-time formatter used for the custom range text, the recommended vaccine date and
         * the export timestamp.
         */
        private val sdtf = SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US)
        /**
         * Range text shown in headings and in the email subject. export replaces it on every run,
         * either with "All Dates" or with a formatted start-to-end span.
         */
        private var dateString = "All Dates"
        /**
         * Cached location list used by the diary and size rows; the other rows call
         * LocationListManager.getInstance() for each cell instead.
         */
        private val locationListMgr = LocationListManager.getInstance()

        // Create HTML file
        private fun createHtmlFile2(context: Context, fileName: String): File? {
            // Writes into the app's external files directory, adding ".html" to the name. export
            // passes "report", so each run writes report.html and replaces the previous report,
            // since FileOutputStream truncates an existing file.
            val htmlReport = File( context.getExternalFilesDir(null),
                    fileName + ".html")

            // Declared outside the try so that the finally block can close them whether the
            // writing succeeded or threw.
            var ps: PrintStream? = null
            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(htmlReport)
                ps = PrintStream(fos)
                // Each htmlArray entry goes on its own line, in the order that export added the
                // sections.
                htmlArray.forEachIndexed { idx, it ->
                    ps.println(it)
                    if (idx + 1 == 0) {
                        ps.flush();
                    }
                }
                Timber.d("HTML file created to ${htmlReport.canonicalFile}")
                // On success the method returns the file. Any exception while opening or writing
                // is logged and falls through to return null, which export treats as a signal not
                // to email.
                return htmlReport
            } catch (e: Exception) {
                Timber.e("Create File Error:${e.message}")
                e.printStackTrace()
            } finally {
                // The PrintStream is closed first so that its buffered text reaches the file
                // stream before that stream is flushed and closed.
                ps?.close()
                fos?.flush()
                fos?.close()
            }
            return null
        }

        // Open email client with HTML file attached
        private fun emailHtmlFile(context: Context, htmlFile: File) {
            try {
                // The mailto data set here is replaced by setDataAndType below, which points the
                // intent's data at the content URI of the attached file.
                val emailIntent = Intent(Intent.ACTION_SEND, Uri.parse("mailto:"))
                // The subject combines the baby's name with dateString, so export must set the
                // range before this method runs.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "${CurrentBaby.instance.name}'s Report from $dateString")

                val pdfAttachment = FileProvider.getUriForFile(context,
                        "com.galbetra.babynursing.fileprovider", htmlFile)

                emailIntent.putExtra(Intent.EXTRA_STREAM, pdfAttachment)
                // Lets the app picked in the chooser read the content URI without needing storage
                // permission of its own.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Asks the provider for the MIME type of the URI and stores it together with the
                // URI as the intent's data and type.
                emailIntent.setDataAndType(pdfAttachment, context.contentResolver.getType(pdfAttachment))

                // Wrapping the intent in a chooser lets the user pick which app receives the
                // report. Failures here are caught, logged and not reported back to export.
                context.startActivity(Intent.createChooser(emailIntent, "Email:"))
            } catch (e: Exception) {
                Timber.e("Email File Error:${e.message}")
                e.printStackTrace()
            }
        }

        /**
         * Returns the activity section: a four-line summary for the whole range, then one nested
         * table per day built from the section list. export appends the result to htmlArray.
         */
        private fun getActivitiesHtml(sfTime: SimpleDateFormat, rangeTitle: String): StringBuilder {
            val report = StringBuilder()

            val sf = SimpleDateFormat("MMM dd, yyyy", Locale.US) // section date format

            val babyId = CurrentBaby.instance.id
            val activities = ActivityCouchMgr.activities(babyId, startDate, endDate)
            // The NoEmptySlots builder is used here, as in the bath, diaper, sleeping and solids
            // reports; the bottle and pumping reports use the WithEmptySlots variant of the same
            // builder.
            val activitySection = GeneralTableSectionManager.dailyTableSectionsNoEmptySlots(activities, TrackingType.TrackingTypeActivity)

            // Calc totals
            val activityTitle = "Activity summary $rangeTitle"
            // The title carries rangeTitle, which export passes as dateString, and the summary
            // covers startDate to endDate.
            val summary = TrackingSummaryTableSection.trackingSummaryTableSection(activityTitle, startDate, endDate)
            // This must run before the summary fields are read below. TodaysAvg is the summary
            // type used by every table report in this file.
            summary.calculateSummary(activitySection, SummaryType.TodaysAvg)

            // The outer table opened here holds the summary rows and each day's nested table, and
            // is closed by HTML_DATA_TABLE_END_TAG on return.
            report.append(HTML_DATA_TABLE_START_TAG)
            var row = String.format(SUMMARY_HEADER_FORMAT,
                    HTML_SUMMARY_TITLE_STYLE, summary.title,
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_UNITS_PER_DAY, "activities", summary.countAmount),
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_DATA_PER_UNIT_PER_DAY, "minutes", "activity", summary.averageAmount),
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_TOTAL_DATA_PER_DAY, "activity minutes", summary.totalAmount))
            report.append(row)

            for (activitySectionTable in activitySection) {
                // The count, average and total come from each day's section object, so the per-day
                // figures are the ones the section builder computed, not values recalculated here.
                row = String.format(DAILY_SUMMARY_HEADER_FORMAT,
                        sf.format(activitySectionTable.date), "Activity", activitySectionTable.countAmount,
                        AVERAGE_HEADER, activitySectionTable.averageAmount, "minutes",
                        TOTAL_HEADER, activitySectionTable.totalAmount, "minutes")
                report.append(row)
                report.append(HTML_ACTIVITY_ROW_HEADER)
                for (activity in activitySectionTable.sectionData) {
                    // Section data is checked with "is", so any entry of another type in a section
                    // is skipped without output.
                    if (activity is Activity) {
                        // Seven %s slots, one per HTML_ACTIVITY_ROW_HEADER column; the order of
                        // cells here must match that header.
                        row = String.format(HTML_DATA_ROW_FORMAT, String.format("%s%s%s%s%s%s%s",
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sfTime.format(activity.startTime)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sfTime.format(activity.endTime)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, SharedPresenter.getDurationNoHoursString(activity.duration)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, activity.activityType),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, activity.activityDescription),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, activity.notes),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, LocationListManager.getInstance().getLocationNameAtIndex(activity.locationKey.toInt()))))
                        report.append(row)
                    }
                }
                // Closes the nested table opened by DAILY_SUMMARY_HEADER_FORMAT for this day.
                report.append("</table>")
            }

            // The end tag is appended on the same builder, so export only needs to call toString
            // once.
            return report.append(HTML_DATA_TABLE_END_TAG)
        }

        /**
         * Same layout as getActivitiesHtml, but with eleven bath columns and minutes as the
         * summary unit.
         */
        private fun getBathHtml(sfTime: SimpleDateFormat, rangeTitle: String): StringBuilder {
            val report = StringBuilder()

            val sf = SimpleDateFormat("MMM dd, yyyy", Locale.US) // section date format

            Timber.d("Nursing Summary from $dateString")
            var row: String

            val babyId = CurrentBaby.instance.id
            val baths = BathCouchMgr.bathTimes(babyId, startDate, endDate)
            val bathSection = GeneralTableSectionManager.dailyTableSectionsNoEmptySlots(baths, TrackingType.TrackingTypeBath)

            // Calc totals
            val bathTitle = "Bath summary $rangeTitle"
            val summary = TrackingSummaryTableSection.trackingSummaryTableSection(bathTitle, startDate, endDate)
            val unitString = "minutes"
            summary.calculateSummary(bathSection, SummaryType.TodaysAvg)


            report.append(HTML_DATA_TABLE_START_TAG)
            row = String.format(SUMMARY_HEADER_FORMAT,
                    HTML_SUMMARY_TITLE_STYLE, summary.title,
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_UNITS_PER_DAY, "bath", summary.countAmount),
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_DATA_PER_UNIT_PER_DAY, unitString, "", summary.averageAmount),
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_TOTAL_DATA_PER_DAY, unitString, summary.totalAmount))
            report.append(row)

            for (bathSectionTable in bathSection) {
                row = String.format(DAILY_SUMMARY_HEADER_FORMAT,
                        sf.format(bathSectionTable.date), "Bath Time", bathSectionTable.countAmount,
                        AVERAGE_HEADER, bathSectionTable.averageAmount, unitString,
                        TOTAL_HEADER, bathSectionTable.totalAmount, unitString)
                report.append(row)
                report.append(HTML_BATH_ROW_HEADER)
                for (bath in bathSectionTable.sectionData) {
                    if (bath is BathTime) {
                        // Eleven cells that match HTML_BATH_ROW_HEADER. The tub type through
                        // lotion values are written exactly as stored.
                        row = String.format(HTML_DATA_ROW_FORMAT, String.format("%s%s%s%s%s%s%s%s%s%s%s",
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sfTime.format(bath.startTime)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sfTime.format(bath.endTime)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, SharedPresenter.getDurationNoHoursString(bath.duration)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, bath.tubType),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, bath.soap),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, bath.shampoo),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, bath.conditioner),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, bath.toy),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, bath.lotion),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, bath.notes),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, LocationListManager.getInstance().getLocationNameAtIndex(bath.locationKey.toInt()))))
                        report.append(row)
                    }
                }
                report.append("</table>")
            }

            return report.append(HTML_DATA_TABLE_END_TAG)
        }

        /**
         * Bottle report. Amounts are shown in the volume unit chosen in the user settings, and
         * both the summary figures and the daily figures arrive as preformatted strings.
         */
        private fun getBottleHtml(sfTime: SimpleDateFormat, rangeTitle: String): StringBuilder {
            val report = StringBuilder()

            val sf = SimpleDateFormat("MMM dd, yyyy", Locale.US) // section date format

            var row: String

            val babyId = CurrentBaby.instance.id
            val bottles = BottleCouchMgr.bottles(babyId, startDate, endDate)
            val bottleSection = GeneralTableSectionManager.dailyTableSectionsWithEmptySlots(bottles, TrackingType.TrackingTypeBottle)

            // Calc totals
            val bottleTitle = "Bottle summary $rangeTitle"
            val summary = TrackingSummaryTableSection.trackingSummaryTableSection(bottleTitle, startDate, endDate)
            val unitString = SharedPresenter.getVolumeTypeStringFromUserSettings()
            summary.calculateSummary(bottleSection, SummaryType.TodaysAvg)


            report.append(HTML_DATA_TABLE_START_TAG)
            // Uses the _STRING formats because this summary supplies countString, avgAmountString
            // and totalAmountString rather than floats.
            row = String.format(SUMMARY_HEADER_FORMAT,
                    HTML_SUMMARY_TITLE_STYLE, summary.title,
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_UNITS_PER_DAY_STRING, "bottle", summary.countString),
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_DATA_PER_UNIT_PER_DAY_STRING, unitString, "bottle", summary.avgAmountString),
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_TOTAL_DATA_PER_DAY_STRING, unitString, summary.totalAmountString))
            report.append(row)

            for (bottleSectionTable in bottleSection) {
                // Each day's strings are parsed with toFloat() to fit the %.0f and %.1f slots, so
                // they must hold plain numbers; otherwise NumberFormatException propagates out of
                // export. For example, a countString of "4" prints as "Bottles: 4", and an
                // avgAmountString of "3.25" prints as "Average: 3.3" followed by the unit.
                row = String.format(DAILY_SUMMARY_HEADER_FORMAT,
                        sf.format(bottleSectionTable.date), "Bottles", bottleSectionTable.countString.toFloat(),
                        AVERAGE_HEADER, bottleSectionTable.avgAmountString.toFloat(), unitString,
                        TOTAL_HEADER, bottleSectionTable.totalAmountString.toFloat(), unitString)
                report.append(row)
                report.append(HTML_DATA_ROW_HEADER_6)
                for (bottle in bottleSectionTable.sectionData) {
                    if (bottle is Bottle) {
                        // The duration cell uses duration.toInt() / 60 with integer division, so
                        // 95 becomes "1 minutes" and anything below 60 shows "0 minutes". The
                        // entry cell pairs the bottle type with the amount from
                        // getAmountPumpedString and the unit.
                        row = String.format(HTML_DATA_ROW_FORMAT, String.format("%s%s%s%s%s%s",
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sfTime.format(bottle.startTime)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sfTime.format(bottle.endTime)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, (bottle.duration.toInt() / 60).toString() + " minutes"),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, "${bottle.bottleType}: ${SharedPresenter.getAmountPumpedString(bottle.amountFedInOz)} $unitString"),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, bottle.notes),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, LocationListManager.getInstance().getLocationNameAtIndex(bottle.locationKey.toInt()))))
                        report.append(row)
                    }
                }
                report.append("</table>")
            }

            return report.append(HTML_DATA_TABLE_END_TAG)
        }

        /**
         * Diaper report. The summary lines and day headers label countAmount as W diapers,
         * averageAmount as BM diapers and totalAmount as the total.
         */
        private fun getDiaperHtml(sfTime: SimpleDateFormat, rangeTitle: String): StringBuilder {
            val report = StringBuilder()

            val sf = SimpleDateFormat("MMM dd, yyyy", Locale.US) // section date format

            var row: String

            val babyId = CurrentBaby.instance.id
            val diapers = DiaperCouchMgr.diapers(babyId, startDate, endDate)
            val diaperSection = GeneralTableSectionManager.dailyTableSectionsNoEmptySlots(diapers, TrackingType.TrackingTypeDiaper)

            // Calc totals
            val diaperTitle = "Diaper summary $rangeTitle"
            val summary = TrackingSummaryTableSection.trackingSummaryTableSection(diaperTitle, startDate, endDate)
            // The empty unit leaves the unit slots blank in both the summary line and the day
            // headers.
            val unitString = ""
            summary.calculateSummary(diaperSection, SummaryType.TodaysAvg)

            report.append(HTML_DATA_TABLE_START_TAG)
            row = String.format(SUMMARY_HEADER_FORMAT,
                    HTML_SUMMARY_TITLE_STYLE, summary.title,
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_UNITS_PER_DAY, "W diapers", summary.countAmount),
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_DATA_PER_UNIT_PER_DAY, "BM diapers", unitString, summary.averageAmount),
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_TOTAL_DATA_PER_DAY, "diapers", summary.totalAmount))
            report.append(row)

            for (diaperSectionTable in diaperSection) {
                // All three figures go through the float formats, so a day with countAmount 2,
                // averageAmount 1 and totalAmount 3 reads "W: 2", "BM: 1.0", "Total: 3.0".
                row = String.format(DAILY_SUMMARY_HEADER_FORMAT,
                        sf.format(diaperSectionTable.date), "W", diaperSectionTable.countAmount,
                        "BM", diaperSectionTable.averageAmount, unitString,
                        TOTAL_HEADER, diaperSectionTable.totalAmount, unitString)
                report.append(row)
                report.append(HTML_DATA_ROW_HEADER_4)
                for (diaper in diaperSectionTable.sectionData) {
                    if (diaper is Diaper) {
                        // Diaper rows have four cells (time, soiled type, notes and location),
                        // matching HTML_DATA_ROW_HEADER_4.
                        row = String.format(HTML_DATA_ROW_FORMAT, String.format("%s%s%s%s",
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sfTime.format(diaper.startTime)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, diaper.soiledType),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, diaper.notes),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, LocationListManager.getInstance().getLocationNameAtIndex(diaper.locationKey.toInt()))))
                        report.append(row)
                    }
                }
                report.append("</table>")
            }

            return report.append(HTML_DATA_TABLE_END_TAG)
        }

        /**
         * Appends the diary heading and its day groups straight to htmlArray. When the range holds
         * no diary entries nothing is added, which also keeps getDiarySectionList from receiving
         * an empty list.
         */
        private fun getDiaryHtml() {
            Timber.d("Diary Summary from $dateString")

            val babyId = CurrentBaby.instance.id
            val diaryArray = ExportCouchMgr.getDiaryByDates(babyId, startDate, endDate)
            if (diaryArray.isNotEmpty()) { // only create table if there is data
                htmlArray.add("<h3>Diary Summary from $dateString</h3>")
                val diarySectionList = getDiarySectionList(diaryArray)
                htmlArray.addAll(diarySectionList)

            }
        }

        /**
         * Groups records by calendar day and puts each day's header before its records by building
         * the list backwards and reversing it at the end. For example, a and b on Jan 1 and c on
         * Jan 2 build [a, b, H(Jan 1, 2), c, H(Jan 2, 1)], which reverses to [H(Jan 2, 1), c,
         * H(Jan 1, 2), b, a].
         */
        private fun getDiarySectionList(records: ArrayList<Diary>): ArrayList<String> {
            val sf = SimpleDateFormat("MMM dd, yyyy", Locale.US) // section date format
            var sectionRecords = 0
            var sectionDate = ""
            val tableRows = ArrayList<String>()

            records.forEach { record ->
                val loopDate = sf.format(record.startTime)
                // The empty string marks that no day has been seen yet, so the first record always
                // joins the current group.
                if (sectionDate == loopDate || sectionDate == "") {
                    sectionRecords++
                    tableRows.add(getDiaryRecordHtml(record))
                } else {
                    // A change of day closes the previous group by writing its header after its
                    // records; after the final reverse, that header sits above them.
                    tableRows.add(getDiaryHeaderHtml(sectionDate, sectionRecords))
                    tableRows.add(getDiaryRecordHtml(record))

                    // The record just added starts the new group, so the count restarts at one.
                    sectionRecords = 1
                }
                sectionDate = loopDate
            }
            // Closes the last group. For an empty list this would still add a single header with
            // an empty date and 0 entries.
            tableRows.add(getDiaryHeaderHtml(sectionDate, sectionRecords))
            tableRows.reverse()

            return tableRows
        }

        /**
         * Header table with fixed 200-wide columns. Each record is written as a separate table
         * with the same widths, so the columns line up visually.
         */
        private fun getDiaryHeaderHtml(headerDate: String, entries: Int) : String {
            var html: String
            html = "<h4>$headerDate - $entries entries</h4>"
            html = "${html}<table><tr style=\"font-size:7pt;font-weight:bold;\">" +
                    "<td width=200>Time</td>" +
                    "<td width=200>Entry</td>" +
                    "<td width=200>Notes</td>" +
                    "<td width=200>Location</td>" +
                    "</tr></table>"

            return html
        }

        private fun getDiaryRecordHtml(record: Diary) : String {
            // Records show only the time of day, since the date is already in the group header.
            val sf = SimpleDateFormat("h:mm a", Locale.US)
            var html = "<table>"
            html = "${html}<tr style=\"font-size:8pt\">"
            html = "${html}<td width=200>${sf.format(record.startTime)}</td>"
            html = "${html}<td width=200>${record.diary}</td>"
            html = "${html}<td width=200>${record.notes}</td>"
            // A null location name shows as "n/a".
            html = "${html}<td width=200>${locationListMgr.getLocationNameAtIndex(record.locationKey.toInt()) ?: "n/a"}</td>"
            html = "${html}</tr></table>"

            return html
        }

        /**
         * Follows the same pattern as getDiaryHtml, for doctor visits in the range.
         */
        private fun getDrVisitsHtml() {
            Timber.d("Dr Visits Summary from $dateString")

            val babyId = CurrentBaby.instance.id
            val drVisitsArray = ExportCouchMgr.getDoctorVisitsByDate(babyId, startDate, endDate)
            if (drVisitsArray.isNotEmpty()) { // only create table if there is data
                htmlArray.add("<h3>Dr Visits Summary from $dateString</h3>")
                val drVisitsSectionList = getDrVisitsSectionList(drVisitsArray)
                htmlArray.addAll(drVisitsSectionList)

            }
        }

        // group records by month
        private fun getDrVisitsSectionList(records: ArrayList<DrVisit>): ArrayList<String> {
            // Groups visits by month, writing each header after that month's visits and reversing
            // at the end, as the diary list does. sectionDate starts from records[0], so the list
            // must not be empty; getDrVisitsHtml only calls this method when there is data.
            val tableRows = ArrayList<String>()
            val sf = SimpleDateFormat("MMM, yyyy", Locale.US) // section date format
            var sectionDate = sf.format(records[0].startTime)

            records.forEach { record ->
                val loopDate = sf.format(record.startTime)
                // A change of month writes the previous month's header after its visits.
                if (sectionDate != loopDate ) {
                    tableRows.add(getDrVisitsHeaderHtml(sectionDate))
                }
                tableRows.add(getDrVisitsRecordHtml(record))
                sectionDate = loopDate
            }
            tableRows.add(getDrVisitsHeaderHtml(sectionDate))
            // Reversing puts each month's header above its visits and lists the months and visits
            // in the opposite order to the query.
            tableRows.reverse()

            return tableRows
        }

        private fun getDrVisitsHeaderHtml(headerDate: String) : String {
            var html: String
            html = "<h4>$headerDate</h4>"
            html = "${html}<table><tr style=\"font-size:7pt;font-weight:bold;\">" +
                    "<td width=100>Date</td>" +
                    "<td width=100>Doc Name</td>" +
                    "<td width=100>Visit Type</td>" +
                    "<td width=100>Temp</td>" +
                    "<td width=100>Weight</td>" +
                    "<td width=100>Height</td>" +
                    "<td width=100>Head Size</td>" +
                    "<td width=100>Visit Note</td>" +
                    "<td width=100>Diagnosis</td>" +
                    "<td width=100>Note</td>" +
                    "</tr></table>"

            return html
        }

        private fun getDrVisitsRecordHtml(record: DrVisit) : String {
            val sf = SimpleDateFormat("MMM dd, h:mm a", Locale.US)
            // A fresh presenter is created per record to format the temperature and size readings.
            val p = VisitDetailPresenter()
            var html = "<table>"
            html = "${html}<tr style=\"font-size:8pt\">"
            html = "${html}<td width=100>${sf.format(record.startTime)}</td>"
            html = "${html}<td width=100>${record.drName}</td>"
            // A null visitType prints as an empty cell, as do null notesForDr and diagnosisNotes
            // below. The temperature cell is opened on this line and closed on the next.
            html = "${html}<td width=100>${record.visitType ?: ""}</td><td width=100>"
            html = "${html}${p.getTemperatureNoSymbol(record.temperature, record.temperatureType)}</td>"
            html = "${html}<td width=100>"
            // The value in drVisitWeight is passed to VisitCouchMgr.getBabySize and the presenter
            // formats the result. When drVisitWeight is null the cell reads "none", and height and
            // head size below follow the same rule.
            html = record.drVisitWeight?.let { "${html}${p.getWeight(VisitCouchMgr.getBabySize(it))}</td>" } ?: "${html}none</td>"
            html = "${html}<td width=100>"
            html = record.drVisitHeight?.let { "${html}${p.getHeight(VisitCouchMgr.getBabySize(it))}</td>" } ?: "${html}none</td>"
            html = "${html}<td width=100>"
            html = record.drVisitHeadSize?.let { "${html}${p.getHeadSize(VisitCouchMgr.getBabySize(it))}</td>" } ?: "${html}none</td>"
            html = "${html}<td width=100>${record.notesForDr ?: ""}</td>"
            html = "${html}<td width=100>${record.diagnosisNotes ?: ""}</td>"
            html = "${html}<td width=100>"
            html = "${html}${record.notes}"
            html = "${html}</td>"
            html = "${html}</tr></table>"

            return html
        }

        /**
         * Month header for the medication groups, with four 200-wide columns.
         */
        private fun getMedicationHeaderHtml(headerDate: String) : String {
            var html: String
            html = "<h4>$headerDate</h4>"
            html = "${html}<table><tr style=\"font-size:7pt;font-weight:bold;\">" +
                    "<td width=200>Start Date</td>" +
                    "<td width=200>Name</td>" +
                    "<td width=200>Dose Per Frequency</td>" +
                    "<td width=200>Duration</td>" +
                    "</tr></table>"

            return html
        }

        /**
         * The medication query receives babyId and startDate only, with no end date. Nothing is
         * added when it returns an empty list.
         */
        private fun getMedicationHtml() {
            Timber.d("Medication Summary from $dateString")

            val babyId = CurrentBaby.instance.id
            val medicationArray = MedicationCouchMgr.getAll(babyId, startDate)
            if (medicationArray.isNotEmpty()) { // only create table if there is data
                htmlArray.add("<h3>Medication Summary from $dateString</h3>")
                val medicationSectionList = getMedicationHeaderList(medicationArray)
                htmlArray.addAll(medicationSectionList)

            }
        }

        // group records by month
        fun getMedicationHeaderList(records: ArrayList<Medication>): ArrayList<String> {
            // Groups records by the month of startTime without reversing. A header is written
            // whenever the month differs from the previous record's month, so records keep the
            // query's order, and a month that reappears later gets a second header.
            val tableRows = ArrayList<String>()
            var sectionDate = ""
            val sf = SimpleDateFormat("MMM, yyyy", Locale.US) // section date format

            records.forEach { record ->
                val loopDate = sf.format(record.startTime)

                if (sectionDate == "" || loopDate != sectionDate ) {
                    tableRows.add(getMedicationHeaderHtml(loopDate))
                    sectionDate = loopDate
                }

                tableRows.add(getMedicationRecordHtml(record))
            }

            return tableRows
        }

        /**
         * The row shows reminderStartTime, while the grouping above uses startTime, so the
         * displayed date need not fall in the month of its header.
         */
        private fun getMedicationRecordHtml(record: Medication) : String {
            val sf = SimpleDateFormat("MMM dd, h:mm a", Locale.US)
            var html = "<table>"
            html = "${html}<tr style=\"font-size:8pt\">"
            html = "${html}<td width=200>${sf.format(record.reminderStartTime)}</td>"
            html = "${html}<td width=200>${record.name}</td>"
            // For example, a dosage of "5 ml" and a reminderFreq of 6 give "5 ml every 6 hours".
            html = "${html}<td width=200>${record.dosage} every ${record.reminderFreq} hours</td>"
            html = "${html}<td width=200>${record.reminderHowManyDays} days</td>"
            html = "${html}</tr></table>"

            return html
        }

        /**
         * Nursing report. Its daily sections come from NursingTableSectionManager and its summary
         * from NursingSectionSummary, and the bothBreast figures of each are used.
         */
        private fun getNursingHtml(sfTime: SimpleDateFormat, rangeTitle: String): StringBuilder {
            val report = StringBuilder()

            val sf = SimpleDateFormat("MMM dd, yyyy", Locale.US) // section date format

            var row: String

            val babyId = CurrentBaby.instance.id
            val nursingSection = NursingTableSectionManager.nursingDailyTableSection(babyId, startDate, endDate, BreastType.Both, false)

            // Calc totals
            val nursingTitle = "Nursing summary from $rangeTitle"
            val summary = NursingSectionSummary.nursingSummaryTableSection(nursingTitle, startDate, endDate)
            val unitString = "minutes"
            summary.calculateSummary(nursingSection, SummaryType.TodaysAvg)

            report.append(HTML_DATA_TABLE_START_TAG)
            row= String.format(SUMMARY_HEADER_FORMAT,
                    HTML_SUMMARY_TITLE_STYLE, summary.title,
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_UNITS_PER_DAY, "feedings", summary.bothBreastCount),
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_DATA_PER_UNIT_PER_DAY, unitString, "feedings", summary.bothBreastAvgAmount),
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_TOTAL_DATA_PER_DAY, unitString, summary.bothBreastTotalAmount))
            report.append(row)

            for (nursingSectionTable in nursingSection) {
                row = String.format(DAILY_SUMMARY_HEADER_FORMAT,
                        sf.format(nursingSectionTable.date), "Feedings", nursingSectionTable.bothBreastCount,
                        AVERAGE_HEADER, nursingSectionTable.bothBreastAvgAmount, unitString,
                        TOTAL_HEADER, nursingSectionTable.bothBreastTotalAmount, unitString)
                report.append(row)
                report.append(HTML_DATA_ROW_HEADER_6)
                for (nursing in nursingSectionTable.sectionData) {
                    if (nursing is Nursing) {
                        // The entry cell names the breast through
                        // NursingActivityPresenter.breastString. The duration uses the same
                        // truncating division by 60 as the bottle rows.
                        row = String.format(HTML_DATA_ROW_FORMAT, String.format("%s%s%s%s%s%s",
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sfTime.format(nursing.startTime)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sfTime.format(nursing.endTime)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, (nursing.duration.toInt() / 60).toString() + " minutes"),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, "Nursed from ${NursingActivityPresenter.breastString(nursing)}"),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, nursing.notes),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, LocationListManager.getInstance().getLocationNameAtIndex(nursing.locationKey.toInt()))))
                        report.append(row)
                    }
                }
                report.append("</table>")
            }

            return report.append(HTML_DATA_TABLE_END_TAG)
        }

        /**
         * Pumping report, built like getBottleHtml with the same string-to-float parsing of the
         * daily figures. The volume unit is fetched from the user settings for each use rather
         * than once.
         */
        private fun getPumpingHtml(sfTime: SimpleDateFormat, rangeTitle: String): StringBuilder {
            val report = StringBuilder()

            val sf = SimpleDateFormat("MMM dd, yyyy", Locale.US) // section date format

            var row: String

            val babyId = CurrentBaby.instance.id
            val pumpings = PumpingCouchMgr.pumpings(babyId, startDate, endDate)
            val pumpingSection = GeneralTableSectionManager.dailyTableSectionsWithEmptySlots(pumpings, TrackingType.TrackingTypePumping)

            // Calc totals
            val pumpingTitle = "Pumping summary $rangeTitle"
            val summary = TrackingSummaryTableSection.trackingSummaryTableSection(pumpingTitle, startDate, endDate)
            summary.calculateSummary(pumpingSection, SummaryType.TodaysAvg)


            report.append(HTML_DATA_TABLE_START_TAG)
            row = String.format(SUMMARY_HEADER_FORMAT,
                    HTML_SUMMARY_TITLE_STYLE, summary.title,
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_UNITS_PER_DAY_STRING, "pumpings", summary.countString),
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_DATA_PER_UNIT_PER_DAY_STRING, SharedPresenter.getVolumeTypeStringFromUserSettings(), "pumpings", summary.avgAmountString),
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_TOTAL_DATA_PER_DAY_STRING, SharedPresenter.getVolumeTypeStringFromUserSettings(), summary.totalAmountString))
            report.append(row)

            for (pumpingSectionTable in pumpingSection) {
                // These strings must parse as numbers, as in the bottle report, or toFloat throws
                // NumberFormatException.
                row = String.format(DAILY_SUMMARY_HEADER_FORMAT,
                        sf.format(pumpingSectionTable.date), "Pumping", pumpingSectionTable.countString.toFloat(),
                        AVERAGE_HEADER, pumpingSectionTable.avgAmountString.toFloat(), SharedPresenter.getVolumeTypeStringFromUserSettings(),
                        TOTAL_HEADER, pumpingSectionTable.totalAmountString.toFloat(), SharedPresenter.getVolumeTypeStringFromUserSettings())
                report.append(row)
                report.append(HTML_DATA_ROW_HEADER_6)
                for (pumping in pumpingSectionTable.sectionData) {
                    if (pumping is Pumping) {
                        row = String.format(HTML_DATA_ROW_FORMAT, String.format("%s%s%s%s%s%s",
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sfTime.format(pumping.startTime)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sfTime.format(pumping.endTime)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, (pumping.duration.toInt() / 60).toString() + " minutes"),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, "pumped ${SharedPresenter.getAmountPumpedString(pumping.amountFedInOz)} ${SharedPresenter.getVolumeTypeStringFromUserSettings()}"),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, pumping.notes),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, LocationListManager.getInstance().getLocationNameAtIndex(pumping.locationKey.toInt()))))
                        report.append(row)
                    }
                }
                report.append("</table>")
            }

            return report.append(HTML_DATA_TABLE_END_TAG)
        }

        /**
         * Writes one size module (weight, height or head size) to htmlArray. The query receives
         * measureType.ordinal, so the stored type code is the enum's position.
         */
        private fun getSizeHtml(measureType: MeasureType) {
            Timber.d("${measureType.name} Summary from $dateString")

            val babyId = CurrentBaby.instance.id
            val sizeArray = ExportCouchMgr.getSizeByTypeAndDates(babyId, measureType.ordinal, startDate, endDate)
            if (sizeArray.isNotEmpty()) { // only create table if there is data
                htmlArray.add("<h3>${measureType.name} Summary from $dateString</h3>")
                val sizeSectionList = getSizeHeaderHtml(sizeArray, measureType)
                htmlArray.addAll(sizeSectionList)

            }
        }

        /**
         * Computes each record's growth against the previous record, then groups the records by
         * day with headers written after each group and the list reversed, as the diary list does.
         * records[0] is read first, so the list must be non-empty.
         */
        private fun getSizeHeaderHtml(records: ArrayList<BabySize>, measureType: MeasureType): ArrayList<String> {
            val sf = SimpleDateFormat("MMM dd, yyyy", Locale.US) // section date format
            val tableRows = ArrayList<String>()
            val p = MeasurePresenter()
            var sectionDate = sf.format(records[0].startTime)
            // The first record's growth is computed against 0.0F.
            var priorSize = 0.0F

            records.forEach { record ->
                val loopDate = sf.format(record.startTime)
                if (sectionDate != loopDate ) {
                    tableRows.add(getSizeHeaderHtml(sectionDate))
                }
                // Growth is stored on the record itself before formatting. It depends on the
                // query's order, because it is computed before the final reverse.
                record.growth = p.calcGrowth(priorSize, record, measureType.ordinal)
                // The measured value of this record becomes the base for the next record's growth.
                priorSize = p.calcMeasure(record, measureType.ordinal)
                tableRows.add(getSizeRecordHtml(record, measureType))
                sectionDate = loopDate
            }
            tableRows.add(getSizeHeaderHtml(sectionDate))
            tableRows.reverse()

            return tableRows
        }

        /**
         * An overload with the same name as the list builder above; this one takes a date string
         * and returns a single header table.
         */
        private fun getSizeHeaderHtml(headerDate: String) : String {
            var html: String
            html = "<h4>$headerDate</h4>"
            html = "${html}<table><tr style=\"font-size:7pt;font-weight:bold;\">" +
                    "<td width=200>Time</td>" +
                    "<td width=200>Entry</td>" +
                    "<td width=200>Notes</td>" +
                    "<td width=200>Location</td>" +
                    "</tr></table>"

            return html
        }

        private fun getSizeRecordHtml(record: BabySize, measureType: MeasureType) : String {
            val sf = SimpleDateFormat("h:mm a", Locale.US)
            val df = DecimalFormat("0.0")
            var html = "<table>"
            html = "${html}<tr style=\"font-size:8pt\">"
            html = "${html}<td width=200>${sf.format(record.startTime)}</td>"

            // Growth is a fraction shown as a percentage with one decimal: 0.052 becomes "5.2%",
            // and a null growth shows as "0.0%".
            var growthString = "${df.format((record.growth ?: 0F).toDouble() * 100.0)}%"
            // The entry cell joins the measure text from MeasurePresenter.getMeasureString with
            // the growth percentage.
            html = "${html}<td width=200>${MeasurePresenter.getMeasureString(measureType.ordinal, record)} $growthString</td>"
            html = "${html}<td width=200>${record.notes}</td>"
            html = "${html}<td width=200>${locationListMgr.getLocationNameAtIndex(record.locationKey.toInt()) ?: "n/a"}</td>"
            html = "${html}</tr></table>"

            return html
        }

        /**
         * Sleeping report. Unlike the other table reports, its durations are formatted with
         * SharedPresenter.getDurationString and its unit label is hours.
         */
        private fun getSleepingHtml(sfTime: SimpleDateFormat, rangeTitle: String): StringBuilder {
            val report = StringBuilder()

            val sf = SimpleDateFormat("MMM dd, yyyy", Locale.US) // section date format

            var row: String

            val babyId = CurrentBaby.instance.id
            val sleepings = SleepingCouchMgr.sleepings(babyId, startDate, endDate)
            val sleepingSection = GeneralTableSectionManager.dailyTableSectionsNoEmptySlots(sleepings, TrackingType.TrackingTypeSleeping)

            // Calc totals
            val sleepingTitle = "Sleeping summary $rangeTitle"
            val summary = TrackingSummaryTableSection.trackingSummaryTableSection(sleepingTitle, startDate, endDate)
            val unitString = "hours"
            summary.calculateSummary(sleepingSection, SummaryType.TodaysAvg)

            report.append(HTML_DATA_TABLE_START_TAG)
            row= String.format(SUMMARY_HEADER_FORMAT,
                    HTML_SUMMARY_TITLE_STYLE, summary.title,
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_UNITS_PER_DAY, "sleeps", summary.countAmount),
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_DATA_PER_UNIT_PER_DAY, unitString, "", summary.averageAmount),
                    HTML_SUMMARY_DATA_STYLE, String.format(AVG_TOTAL_DATA_PER_DAY, unitString, summary.totalAmount))
            report.append(row)

            for (sleepingSectionTable in sleepingSection) {
                row = String.format(DAILY_SUMMARY_HEADER_FORMAT,
                        sf.format(sleepingSectionTable.date), "Sleeps", sleepingSectionTable.countAmount,
                        AVERAGE_HEADER, sleepingSectionTable.averageAmount, unitString,
                        TOTAL_HEADER, sleepingSectionTable.totalAmount, unitString)
                report.append(row)
                report.append(HTML_DATA_ROW_HEADER_6)
                for (sleeping in sleepingSectionTable.sectionData) {
                    if (sleeping is Sleeping) {
                        row = String.format(HTML_DATA_ROW_FORMAT, String.format("%s%s%s%s%s%s",
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sfTime.format(sleeping.startTime)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sfTime.format(sleeping.endTime)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, SharedPresenter.getDurationString(sleeping.duration)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sleeping.sleepingDescription),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, sleeping.notes),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, LocationListManager.getInstance().getLocationNameAtIndex(sleeping.locationKey.toInt()))))
                        report.append(row)
                    }
                }
                report.append("</table>")
            }

            return report.append(HTML_DATA_TABLE_END_TAG)
        }

        /**
         * Solids report, with one simple date header per day and four-column rows that combine
         * meal type and description.
         */
        private fun getSolidsHtml(sfTime: SimpleDateFormat, rangeTitle: String): StringBuilder {
            val report = StringBuilder()

            val sf = SimpleDateFormat("MMM dd, yyyy", Locale.US) // section date format

            var row: String

            val babyId = CurrentBaby.instance.id
            val solids = SolidsCouchMgr.solids(babyId, startDate, endDate)
            val solidSection = GeneralTableSectionManager.dailyTableSectionsNoEmptySlots(solids, TrackingType.TrackingTypeSolids)

            // Calc totals
            val solidTitle = "Solids summary $rangeTitle"
            val summary = TrackingSummaryTableSection.trackingSummaryTableSection(solidTitle, startDate, endDate)
            summary.calculateSummary(solidSection, SummaryType.TodaysAvg)

            report.append(HTML_DATA_TABLE_START_TAG)
            for (solidSectionTable in solidSection) {
                // SIMPLE_HEADER_FORMAT prints only the date, with no count, average or total.
                row = String.format(SIMPLE_HEADER_FORMAT,
                        sf.format(solidSectionTable.date))
                report.append(row)
                report.append(HTML_DATA_ROW_HEADER_4)
                for (solid in solidSectionTable.sectionData) {
                    if (solid is Solids) {
                        row = String.format(HTML_DATA_ROW_FORMAT, String.format("%s%s%s%s",
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_SHORT, sfTime.format(solid.startTime)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, String.format("%s - %s", solid.mealType, solid.solidDescription)),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, solid.notes),
                                String.format(HTML_SINGLE_COLUMN_FORMAT, HTML_DATA_COL_SIZE, HTML_DATA_WIDTH_LONG, LocationListManager.getInstance().getLocationNameAtIndex(solid.locationKey.toInt()))))
                        report.append(row)
                    }
                }
                report.append("</table>")
            }

            return report.append(HTML_DATA_TABLE_END_TAG)
        }

        /**
         * Vaccine module. Vaccine records are loaded for the range and, when any exist, grouped
         * under age-range headers.
         */
        private fun getVaccinationHtml() {
            Timber.d("Vaccination Summary from $dateString")

            val babyId = CurrentBaby.instance.id
            val vaccineArray = ExportCouchMgr.getVaccineByDates(babyId, startDate, endDate)
            if (vaccineArray.isNotEmpty()) { // only create table if there is data
                htmlArray.add("<h3>Vaccine Summary from $dateString</h3>")
                val vaccineSectionList = getVaccineHeaderList(vaccineArray)
                htmlArray.addAll(vaccineSectionList)

            }
        }

        /**
         * Header block whose title is an age-range title from getVaccineHeaderTitles rather than a
         * date.
         */
        private fun getVaccineHeaderHtml(headerDate: String) : String {
            var html: String
            html = "<h4>$headerDate</h4>"
            html = "${html}<table><tr style=\"font-size:7pt;font-weight:bold;\">" +
                    "<td width=200>Date Vaccinated</td>" +
                    "<td width=200>Recommended Date</td>" +
                    "<td width=200>Name</td>" +
                    "<td width=200>Description</td>" +
                    "</tr></table>"

            return html
        }

        // group records by age range
        private fun getVaccineHeaderList(records: ArrayList<Vaccine>): ArrayList<String> {
            // Overwrites each record's startTime with the recommended date from getAgeDate, using
            // 0 when the age value or type is null. The Vaccine objects passed in keep that
            // changed startTime after the call.
            val p = VaccinePresenter()

            // update start date with recommended date
            for (idx in records.indices)  {
                records[idx].startTime = p.getAgeDate(
                        records[idx].ageValue ?: 0, records[idx].ageType ?: 0  )
            }

            // sort by recommended date
            val sectionRecords = records.sortedBy { it.startTime }

            val tableRows = ArrayList<String>()
            var headerIdx = 0
            val headers = getVaccineHeaderTitles()

            // find the header range of the first record
            while (headerIdx < headers.size) {
                Timber.d("is ${sectionRecords[0].name} dated ${sdf.format(sectionRecords[0].startTime)} " +
                        "between ${headers[headerIdx].title} #$headerIdx ${sdf.format(headers[headerIdx].startRange)} " +
                        "and ${sdf.format(headers[headerIdx].endRange)}?")

                // Finds the first header whose inclusive range holds the earliest record.
                // sectionRecords[0] is read without a size check, so the list must be non-empty,
                // which getVaccinationHtml ensures. If no range matches, headerIdx ends at
                // headers.size.
                if (sectionRecords[0].startTime >= headers[headerIdx].startRange &&
                        sectionRecords[0].startTime <= headers[headerIdx].endRange) {
                    break
                }
                headerIdx++
            }

            // The first header is written only when a matching range was found.
            if (sectionRecords.isNotEmpty() && headerIdx < headers.size) {
                tableRows.add(getVaccineHeaderHtml(headers[headerIdx].title))
            }

            for (idx in sectionRecords.indices) {
                // Once headerIdx has passed the last header, the else branch adds each remaining
                // record with no header.
                if (headerIdx < headers.size ) {
                    // A record inside the current range is added under the header already written.
                    if (sectionRecords[idx].startTime >= headers[headerIdx].startRange &&
                            sectionRecords[idx].startTime <= headers[headerIdx].endRange) {
                        tableRows.add(getVaccineRecordHtml(sectionRecords[idx]))
                        Timber.d("True - so add ${sectionRecords[idx].name} on ${sdf.format(sectionRecords[idx].startTime)}")
                        continue
                    }

                    Timber.d("False - get new header")
                    // A record outside the current range moves the index forward to the next
                    // header that contains it. Skipped ranges get no header, so empty age groups
                    // do not appear.
                    headerIdx++
                    while (headerIdx < headers.size) {
                        Timber.d("is ${sectionRecords[idx].name} dated ${sdf.format(sectionRecords[idx].startTime)} " +
                                "between ${headers[headerIdx].title} #$headerIdx ${sdf.format(headers[headerIdx].startRange)} " +
                                "and ${sdf.format(headers[headerIdx].endRange)}?")

                        if (sectionRecords[idx].startTime >= headers[headerIdx].startRange &&
                                sectionRecords[idx].startTime <= headers[headerIdx].endRange) {
                            break
                        }
                        headerIdx++
                    }

                    // If no later range contains the record, it is added without a new header, and
                    // every following record then takes the else branch.
                    if (headerIdx < headers.size) {
                        tableRows.add(getVaccineHeaderHtml(headers[headerIdx].title))
                    }

                    tableRows.add(getVaccineRecordHtml(sectionRecords[idx]))
                    Timber.d("Add ${sectionRecords[idx].name} on ${sdf.format(sectionRecords[idx].startTime)}")
                } else {
                    tableRows.add(getVaccineRecordHtml(sectionRecords[idx]))
                }
            }

            return tableRows
        }

        /**
         * Builds five consecutive age ranges from the baby's birthday: 0-6, 6-12, 12-18 and 18-24
         * months, then 24+. Start and end both begin at the birthday, with the end's hour, minute
         * and second fields set to 23, 59 and 59. Each following range moves both values forward
         * by six months.
         */
        private fun getVaccineHeaderTitles(): ArrayList<VaccineHeader> {
            val headers = arrayListOf<VaccineHeader>()
            val calStart = Calendar.getInstance()
            val calEnd = Calendar.getInstance()

            calStart.time = CurrentBaby.instance.getBirthday()
            calStart[Calendar.HOUR] = 0
            calStart[Calendar.MINUTE] = 0
            calStart[Calendar.SECOND] = 0
            calEnd.time = calStart.time
            calEnd[Calendar.HOUR] = 23
            calEnd[Calendar.MINUTE] = 59
            calEnd[Calendar.SECOND] = 59

            // The first range ends six months after the birthday.
            calEnd.add(Calendar.MONTH, 6)
            headers.add(VaccineHeader("0-6 Months", calStart.time, calEnd.time))
            calStart.add(Calendar.MONTH, 6)
            calEnd.add(Calendar.MONTH, 6)
            headers.add(VaccineHeader("6-12 Months", calStart.time, calEnd.time))
            calStart.add(Calendar.MONTH, 6)
            calEnd.add(Calendar.MONTH, 6)
            headers.add(VaccineHeader("12-18 Months", calStart.time, calEnd.time))
            calStart.add(Calendar.MONTH, 6)
            calEnd.add(Calendar.MONTH, 6)
            headers.add(VaccineHeader("18-24 Months", calStart.time, calEnd.time))
            calStart.add(Calendar.MONTH, 6)
            // The last range moves its start six months further on but pushes its end twenty years
            // out, so any recommended date after 24 months falls into it.
            calEnd.add(Calendar.YEAR, 20)
            headers.add((VaccineHeader("24+ Months", calStart.time, calEnd.time)))

            // Logs each range so that misplaced vaccines can be traced against the boundaries.
            Timber.d("The header list is:")
            for (idx in headers.indices) {
                Timber.d("$idx) ${headers[idx].title}: startRange=${sdf.format(headers[idx].startRange)} and endRange=${sdf.format(headers[idx].endRange)}")
            }

            return headers
        }

        /**
         * One row per vaccine: the date vaccinated or its status, the recommended date, the name
         * and the description.
         */
        private fun getVaccineRecordHtml(record: Vaccine) : String {
            var html = "<table>"
            html = "${html}<tr style=\"font-size:8pt\">"
            html = "${html}<td width=200>"
            // An ignored vaccine shows "Ignored" regardless of its date; otherwise a null
            // vaccinatedDate shows "none".
            html = "${html}${ if (record.ignored) "Ignored" else record.vaccinatedDate?.let { sdf.format(it) } ?: "none"}</td>"
            // startTime here holds the recommended date written by getVaccineHeaderList.
            html = "${html}<td width=200>${sdtf.format(record.startTime)}</td>"
            html = "${html}<td width=200>${record.name}</td>"
            html = "${html}<td width=200>${record.vaccineDescription}</td>"
            html = "${html}</tr></table>"

            return html
        }

        // ********* Main export routine ***********
        fun export(context: Context, userSettings: UserSettings) {
            // Entry point: resets the shared state, fixes the date range, builds each selected
            // module in a fixed order, then writes report.html and opens the email chooser if the
            // file was written.
            Timber.d("***************************** HTML Export Starting ********************************")

            // Clearing htmlArray first stops the previous export's content from carrying into this
            // report, since the list lives in the companion object.
            htmlArray.clear()

            // The all-dates option spans from the birthday to now. Otherwise, a null start or end
            // setting falls back to those same bounds; for example, a set exportStartDate with a
            // null exportEndDate gives a range from that date to the current moment.
            if (userSettings.exportAllDateRange) {
                startDate = CurrentBaby.instance.getBirthday()
                endDate = Date()
                dateString = "All Dates"
            } else {
                startDate = userSettings.exportStartDate ?: CurrentBaby.instance.getBirthday()
                endDate = userSettings.exportEndDate ?: Date()

                // dateString feeds every heading and the email subject.
                dateString = "${sdtf.format(startDate)} to ${sdtf.format(endDate)}"
            }

            // One time formatter is shared by all table reports for their start and end cells.
            val sfTime = DateUtility.singleHourTimeFormat

            // With exportAllEntries every module is built regardless of the individual export
            // flags, and the order of these calls sets the order of sections in the file.
            if (userSettings.exportAllEntries) {
                htmlArray.add("<html><body><h2>Export All Modules for $dateString -- ${CurrentBaby.instance.name}</h2>")
                Timber.d("Export All Modules for $dateString")

                // Table reports return their HTML and are added here, while the size, diary,
                // doctor-visit, medication and vaccine calls add to htmlArray themselves.
                htmlArray.add(getNursingHtml(sfTime, dateString).toString())
                htmlArray.add(getPumpingHtml(sfTime, dateString).toString())
                htmlArray.add(getBottleHtml(sfTime, dateString).toString())
                htmlArray.add(getDiaperHtml(sfTime, dateString).toString())

                htmlArray.add(getSleepingHtml(sfTime, dateString).toString())
                htmlArray.add(getSolidsHtml(sfTime, dateString).toString())
                getSizeHtml(MeasureType.Weight)
                getSizeHtml(MeasureType.Height)
                getSizeHtml(MeasureType.HeadSize)
                getDiaryHtml()
                htmlArray.add(getBathHtml(sfTime, dateString).toString())
                getDrVisitsHtml()
                getMedicationHtml()
                getVaccinationHtml()
                htmlArray.add(getActivitiesHtml(sfTime, dateString).toString())

            } else {
                SimpleDateFormat("mm/dd/yyyy h:mm a", Locale.US)

                // Each flag below adds one module, in the same order as the all-modules branch.
                htmlArray.add("<html><body><h2>Export Specific Modules for $dateString -- ${CurrentBaby.instance.name}</h2>")
                Timber.d("Export Specific Modules for $dateString")

                if (userSettings.exportNursing) {
                    htmlArray.add(getNursingHtml(sfTime, dateString).toString())
                }

                if (userSettings.exportPumping ) {
                    htmlArray.add(getPumpingHtml(sfTime, dateString).toString())
                }

                if (userSettings.exportBottle) {
                    htmlArray.add(getBottleHtml(sfTime, dateString).toString())
                }

                if (userSettings.exportDiaper) {
                    htmlArray.add(getDiaperHtml(sfTime, dateString).toString())
                }

                if (userSettings.exportSleeping) {
                    htmlArray.add(getSleepingHtml(sfTime, dateString).toString())
                }

                if (userSettings.exportSolids) {
                    htmlArray.add(getSolidsHtml(sfTime, dateString).toString())
                }

                if (userSettings.exportWeight) {
                    getSizeHtml(MeasureType.Weight)
                }

                if (userSettings.exportHeight) {
                    getSizeHtml(MeasureType.Height)
                }

                if (userSettings.exportHeadSize) {
                    getSizeHtml(MeasureType.HeadSize)
                }

                if (userSettings.exportDiary) {
                    getDiaryHtml()
                }

                if (userSettings.exportBathTime) {
                    htmlArray.add(getBathHtml(sfTime, dateString).toString())
                }

                if (userSettings.exportDrVisit) {
                    getDrVisitsHtml()
                }

                if (userSettings.exportMedication) {
                    getMedicationHtml()
                }

                if (userSettings.exportVaccination) {
                    getVaccinationHtml()
                }

                if (userSettings.exportActivity) {
                    htmlArray.add(getActivitiesHtml(sfTime, dateString).toString())
                }


            }

            // Closes the body and html tags opened by the title line and stamps the export time.
            htmlArray.add("<br><br><b>Exported on ${sdtf.format(Date())}</b></body></html>")
            // The name is passed without an extension; createHtmlFile2 adds ".html".
            val htmlFile = createHtmlFile2(context,"report")
            // A null file means writing failed and has already been logged, so no email is
            // offered.
            if (htmlFile != null) {
                emailHtmlFile(context, htmlFile)
            }
            Timber.d("******************************* HTML Export Done **********************************")

        }
    }


}
