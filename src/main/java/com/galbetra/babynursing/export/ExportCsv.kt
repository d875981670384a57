/*
 * Builds one CSV text in memory for the current baby, writes it to report.csv in the app's
 * external files directory and hands it to a mail chooser. export sets the shared range fields
 * first, then calls one helper per chosen module. Each helper queries its manager for that range,
 * maps the entries to rows and passes them to section, which runs every value through line and
 * field. The range lives in companion fields, so the helpers only work after export has set them,
 * and every call overwrites the previous run's range.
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
import com.galbetra.babynursing.managers.LocationListManager
import com.galbetra.babynursing.medication.MedicationCouchMgr
import com.galbetra.babynursing.model.Activity
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.model.Solids
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.nursing.NursingCouchMgr
import com.galbetra.babynursing.pumping.PumpingCouchMgr
import com.galbetra.babynursing.sleeping.SleepingCouchMgr
import com.galbetra.babynursing.solids.SolidsCouchMgr
import com.galbetra.babynursing.types.MeasureType
import com.galbetra.babynursing.vaccine.VaccineCouchMgr
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The CSV counterpart of ExportHtml: the same chosen modules and date range, one section per
 * module (a title line, a header line, then a row per entry), written to report.csv and offered
 * by email. Figures are written as stored (durations in minutes, amounts in ounces, sizes as
 * their parts and unit) so a spreadsheet can compute with them.
 */
class ExportCsv {

    companion object {

        /**
         * Both formats are fixed to Locale.US, so month names and AM/PM do not follow the device
         * language; sdf is date only and is used for vaccine dates.
         */
        private val sdf = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        private val sdtf = SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US)
        /**
         * Set at the start of export and read by every helper; reading them before the first
         * export throws UninitializedPropertyAccessException.
         */
        private lateinit var startDate: Date
        private lateinit var endDate: Date
        /**
         * Shared by the section titles, the file's first line and the email subject, so it must be
         * set before any of them is built.
         */
        private var dateString = "All Dates"

        /** Quotes a field when it holds a comma, a quote or a line break, doubling inner quotes. */
        private fun field(value: Any?): String {
            // Null becomes an empty field. The text She said "ok", then left is wrapped in quotes
            // as "She said ""ok"", then left", while plain text passes through unchanged.
            val text = value?.toString() ?: ""
            return if (text.contains(',') || text.contains('"') || text.contains('\n') || text.contains('\r'))
                "\"" + text.replace("\"", "\"\"") + "\"" else text
        }

        /**
         * Joins already escaped fields with commas and adds no line ending; callers append the
         * newline.
         */
        private fun line(vararg values: Any?): String = values.joinToString(",") { field(it) }

        /**
         * locationKey is read as an index into LocationListManager's list, and a null name at that
         * index is written as an empty field.
         */
        private fun location(entry: GeneralTracking): String =
                LocationListManager.getInstance().getLocationNameAtIndex(entry.locationKey.toInt()) ?: ""

        /**
         * Every section has the same shape: a title such as Nursing from All Dates, the header,
         * one line per row, then a blank line before the next section. An empty rows list still
         * writes the title and the header.
         */
        private fun section(out: StringBuilder, title: String, header: List<String>, rows: List<List<Any?>>) {
            out.append(line("$title from $dateString")).append("\n")
            out.append(line(*header.toTypedArray())).append("\n")
            rows.forEach { out.append(line(*it.toTypedArray())).append("\n") }
            out.append("\n")
        }

        /**
         * These are the first three columns of every timed module. duration is divided by 60 with
         * integer division, so 150 gives 2 and 59 gives 0.
         */
        private fun timed(entry: GeneralTracking): List<Any?> =
                listOf(sdtf.format(entry.startTime), sdtf.format(entry.endTime), entry.duration.toInt() / 60)

        /**
         * filterIsInstance keeps only Nursing objects from whatever the manager returns;
         * leftBreast false is always written as right.
         */
        private fun nursing(out: StringBuilder, babyId: String) = section(out, "Nursing",
                listOf("Start", "End", "Duration (min)", "Breast", "Notes", "Location"),
                NursingCouchMgr.nursings(babyId, startDate, endDate).filterIsInstance<Nursing>().map {
                    timed(it) + listOf(if (it.leftBreast) "left" else "right", it.notes, location(it))
                })

        private fun pumping(out: StringBuilder, babyId: String) = section(out, "Pumping",
                listOf("Start", "End", "Duration (min)", "Amount (oz)", "Notes", "Location"),
                PumpingCouchMgr.pumpings(babyId, startDate, endDate).filterIsInstance<Pumping>().map {
                    // A missing amount is written as 0, not left blank.
                    timed(it) + listOf(it.amountFedInOz ?: 0, it.notes, location(it))
                })

        private fun bottle(out: StringBuilder, babyId: String) = section(out, "Bottle",
                listOf("Start", "End", "Duration (min)", "Type", "Amount (oz)", "Notes", "Location"),
                BottleCouchMgr.bottles(babyId, startDate, endDate).filterIsInstance<Bottle>().map {
                    timed(it) + listOf(it.bottleType, it.amountFedInOz ?: 0, it.notes, location(it))
                })

        private fun diaper(out: StringBuilder, babyId: String) = section(out, "Diapers",
                listOf("Time", "Entry", "Notes", "Location"),
                DiaperCouchMgr.diapers(babyId, startDate, endDate).filterIsInstance<Diaper>().map {
                    listOf(sdtf.format(it.startTime), it.soiledType, it.notes, location(it))
                })

        private fun sleeping(out: StringBuilder, babyId: String) = section(out, "Sleeping",
                listOf("Start", "End", "Duration (min)", "Entry", "Notes", "Location"),
                SleepingCouchMgr.sleepings(babyId, startDate, endDate).filterIsInstance<Sleeping>().map {
                    timed(it) + listOf(it.sleepingDescription, it.notes, location(it))
                })

        private fun solids(out: StringBuilder, babyId: String) = section(out, "Solids",
                listOf("Time", "Meal", "Entry", "Notes", "Location"),
                SolidsCouchMgr.solids(babyId, startDate, endDate).filterIsInstance<Solids>().map {
                    listOf(sdtf.format(it.startTime), it.mealType, it.solidDescription, it.notes, location(it))
                })

        /**
         * The enum name serves as the section title and its ordinal is the measure key passed to
         * the query, so reordering MeasureType changes the key sent.
         */
        private fun size(out: StringBuilder, babyId: String, measureType: MeasureType) = section(out, measureType.name,
                listOf("Time", "Value", "Part", "Unit", "Notes", "Location"),
                ExportCouchMgr.getSizeByTypeAndDates(babyId, measureType.ordinal, startDate, endDate).map {
                    listOf(sdtf.format(it.startTime)) + sizeParts(it, measureType) + listOf(it.notes, location(it))
                })

        /**
         * Picks the two value parts and the unit that match the measure; HeadSize and any other
         * type fall into else.
         */
        private fun sizeParts(size: BabySize, measureType: MeasureType): List<Any?> = when (measureType) {
            MeasureType.Weight -> listOf(size.weight1, size.weight2, size.weightType)
            MeasureType.Height -> listOf(size.height1, size.height2, size.heightType)
            else -> listOf(size.headSize1, size.headSize2, size.headSizeType)
        }

        private fun diary(out: StringBuilder, babyId: String) = section(out, "Diary",
                listOf("Time", "Entry", "Notes", "Location"),
                ExportCouchMgr.getDiaryByDates(babyId, startDate, endDate).map {
                    listOf(sdtf.format(it.startTime), it.diary, it.notes, location(it))
                })

        private fun bath(out: StringBuilder, babyId: String) = section(out, "Bath Time",
                listOf("Start", "End", "Duration (min)", "Tub Type", "Soap", "Shampoo", "Conditioner", "Toys", "Lotion", "Notes", "Location"),
                BathCouchMgr.bathTimes(babyId, startDate, endDate).filterIsInstance<BathTime>().map {
                    timed(it) + listOf(it.tubType, it.soap, it.shampoo, it.conditioner, it.toy, it.lotion, it.notes, location(it))
                })

        private fun drVisits(out: StringBuilder, babyId: String) = section(out, "Dr Visits",
                listOf("Date", "Doc Name", "Visit Type", "Temp", "Visit Note", "Diagnosis", "Note"),
                ExportCouchMgr.getDoctorVisitsByDate(babyId, startDate, endDate).map {
                    // Temperature and its unit share one cell: 99.5 with unit F gives 99.5 F, a
                    // null unit gives 99.5 after trim, and no temperature leaves the cell empty.
                    listOf(sdtf.format(it.startTime), it.drName, it.visitType, it.temperature?.let { t -> "$t ${it.temperatureType ?: ""}".trim() },
                            it.notesForDr, it.diagnosisNotes, it.notes)
                })

        /**
         * Only the start date bounds this query; endDate is not passed.
         */
        private fun medication(out: StringBuilder, babyId: String) = section(out, "Medication",
                listOf("Start Date", "Name", "Dose", "Every (hours)", "Days"),
                MedicationCouchMgr.getAll(babyId, startDate).map {
                    // A medication without reminderStartTime gets an empty Start Date cell.
                    listOf(it.reminderStartTime?.let { d -> sdtf.format(d) }, it.name, it.dosage, it.reminderFreq, it.reminderHowManyDays)
                })

        /** Vaccines are listed by their recommended date (from the baby's age), as ExportHtml does. */
        private fun vaccination(out: StringBuilder, babyId: String) {
            val vaccines = ExportCouchMgr.getVaccineByDates(babyId, startDate, endDate)
            // Replaces each model's startTime with the recommended date worked out from the age
            // value and type, with nulls counted as 0. Both the sort and the Recommended Date
            // column read this value.
            vaccines.forEach { it.startTime = VaccineCouchMgr.getAgeDate(it.ageValue ?: 0, it.ageType ?: 0) }
            section(out, "Vaccinations", listOf("Date Vaccinated", "Recommended Date", "Name", "Description"),
                    vaccines.sortedWith(CsvVaccineStartTimeComparator()).map {
                        // Ignored wins over any vaccination date; when there is neither, the cell
                        // reads none.
                        listOf(if (it.ignored) "Ignored" else it.vaccinatedDate?.let { d -> sdf.format(d) } ?: "none",
                                sdf.format(it.startTime), it.name, it.vaccineDescription)
                    })
        }

        private fun activities(out: StringBuilder, babyId: String) = section(out, "Activities",
                listOf("Start", "End", "Duration (min)", "Type", "Entry", "Notes", "Location"),
                ActivityCouchMgr.activities(babyId, startDate, endDate).filterIsInstance<Activity>().map {
                    timed(it) + listOf(it.activityType, it.activityDescription, it.notes, location(it))
                })

        private fun emailCsvFile(context: Context, csvFile: File) {
            try {
                // setDataAndType below replaces this mailto data with the attachment uri and sets
                // text/csv as the type.
                val emailIntent = Intent(Intent.ACTION_SEND, Uri.parse("mailto:"))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "${CurrentBaby.instance.name}'s Report from $dateString")
                // The authority must match the app's registered FileProvider and the file must lie
                // in a path it shares, or getUriForFile throws and the catch only logs.
                val attachment = FileProvider.getUriForFile(context, "com.galbetra.babynursing.fileprovider", csvFile)
                emailIntent.putExtra(Intent.EXTRA_STREAM, attachment)
                // Lets the app picked in the chooser read the shared file.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                emailIntent.setDataAndType(attachment, "text/csv")
                context.startActivity(Intent.createChooser(emailIntent, "Email:"))
            } catch (e: Exception) {
                Timber.e("Email File Error:${e.message}")
            }
        }

        // ********* Main export routine ***********
        fun export(context: Context, userSettings: UserSettings) {
            // The all-dates choice runs from the baby's birthday to now. A custom range falls back
            // to those same ends when its start or end date is missing, and its title joins both
            // formatted ends with to.
            if (userSettings.exportAllDateRange) {
                startDate = CurrentBaby.instance.getBirthday()
                endDate = Date()
                dateString = "All Dates"
            } else {
                startDate = userSettings.exportStartDate ?: CurrentBaby.instance.getBirthday()
                endDate = userSettings.exportEndDate ?: Date()
                dateString = "${sdtf.format(startDate)} to ${sdtf.format(endDate)}"
            }
            // exportAllEntries overrides every per-module switch; the calls below fix the order of
            // the sections in the file.
            val all = userSettings.exportAllEntries
            val babyId = CurrentBaby.instance.id
            val out = StringBuilder()
            out.append(line("Export for $dateString -- ${CurrentBaby.instance.name}")).append("\n\n")
            if (all || userSettings.exportNursing) nursing(out, babyId)
            if (all || userSettings.exportPumping) pumping(out, babyId)
            if (all || userSettings.exportBottle) bottle(out, babyId)
            if (all || userSettings.exportDiaper) diaper(out, babyId)
            if (all || userSettings.exportSleeping) sleeping(out, babyId)
            if (all || userSettings.exportSolids) solids(out, babyId)
            if (all || userSettings.exportWeight) size(out, babyId, MeasureType.Weight)
            if (all || userSettings.exportHeight) size(out, babyId, MeasureType.Height)
            if (all || userSettings.exportHeadSize) size(out, babyId, MeasureType.HeadSize)
            if (all || userSettings.exportDiary) diary(out, babyId)
            if (all || userSettings.exportBathTime) bath(out, babyId)
            if (all || userSettings.exportDrVisit) drVisits(out, babyId)
            if (all || userSettings.exportMedication) medication(out, babyId)
            if (all || userSettings.exportVaccination) vaccination(out, babyId)
            if (all || userSettings.exportActivity) activities(out, babyId)
            out.append(line("Exported on ${sdtf.format(Date())}")).append("\n")
            try {
                // The same report.csv is overwritten on each export. If writing fails, the error
                // is logged and the chooser is not shown.
                val csvFile = File(context.getExternalFilesDir(null), "report.csv")
                csvFile.writeText(out.toString())
                Timber.d("CSV file created to ${csvFile.canonicalFile}")
                emailCsvFile(context, csvFile)
            } catch (e: Exception) {
                Timber.e("Create File Error:${e.message}")
            }
        }
    }
}
