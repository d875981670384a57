/*
 * Robolectric tests of the export screen, run against a baby whose entries are seeded before each
 * test. The seed holds a nursing from 3 days ago, a nursing from 20 days ago, a diaper from 2 days
 * ago and a bottle from 2 days ago, each tagged with a distinct note. The first test chooses the
 * Nursing and Diapers rows and a range from 7 days ago to today. It exports to HTML, then switches
 * the format to CSV and exports again, reading each report file from the app's external files
 * directory. export() keeps advancing the main looper and polling, because the report is written
 * in the background and the chooser arrives later. The second test checks that exporting with
 * nothing chosen only shows a dialog.
 */
package com.galbetra.babynursing.export

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.bottle.BottleCouchMgr
import com.galbetra.babynursing.diaper.DiaperCouchMgr
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.nursing.NursingCouchMgr
import java.io.File
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ExportActivityTest : ListScreenTest() {
    /**
     * One day in milliseconds is 86,400,000. The Long suffix keeps products such as 60 * day
     * (5,184,000,000) from overflowing Int.
     */
    private val day = 24 * 3600 * 1000L
    /**
     * Read once when the test instance is built, so seeded entry times and picked dates measure
     * from the same instant.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun babyWithEntries() {
        // The birthday is 60 days before now, earlier than every seeded entry.
        startWithBaby(Date(now - 60 * day))
        // Replaces the shared settings object with a fresh one, so export choices start from
        // UserSettings defaults.
        UserSettings.instance = UserSettings()
        val id = CurrentBaby.instance.id
        // Starts the entry daysAgo days before now and ends it 600,000 ms (10 minutes) later, with
        // duration 600 seconds to match. The note is the marker the report assertions search for.
        fun <T : GeneralTracking> at(entry: T, daysAgo: Int, note: String) = entry.apply {
            startTime = Date(now - daysAgo * day); endTime = Date(startTime.time + 600_000); duration = 600; notes = note
        }
        // The 3-day-old nursing falls inside the 7-day range picked later, while the 20-day-old
        // one falls outside it.
        ModelMgr.save(NursingCouchMgr.insertNursing(at(Nursing(id), 3, "nursing-in-range")))
        ModelMgr.save(NursingCouchMgr.insertNursing(at(Nursing(id), 20, "nursing-too-old")))
        ModelMgr.save(DiaperCouchMgr.insertDiaper(at(Diaper(id), 2, "diaper-in-range").apply { soiledType = "Wet" }))
        // This bottle is inside the date range, so only the unchosen Bottle module keeps it out of
        // the reports.
        ModelMgr.save(BottleCouchMgr.insertBottle(at(Bottle(id), 2, "bottle-not-chosen")))
    }

    /** Each step here also lets 5 s of the main looper's clock pass. */
    override fun idle() = shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)

    /**
     * Needs a bound view holder at that adapter position. The !! fails the test if the row was not
     * laid out.
     */
    private fun clickRow(activity: ExportActivity, position: Int) {
        recycler(activity, R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * The click opens a DatePickerDialog, which is taken as the latest dialog. It is set to the
     * day daysAgo days before now and confirmed with the positive button. Calendar.MONTH is
     * zero-based, as updateDate expects.
     */
    private fun pickDate(activity: ExportActivity, viewId: Int, daysAgo: Int) {
        activity.findViewById<View>(viewId).performClick()
        val cal = Calendar.getInstance().apply { timeInMillis = now - daysAgo * day }
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DATE])
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Presses Export and waits for the background export to offer the file by email. */
    private fun export(activity: ExportActivity): Intent {
        activity.findViewById<View>(R.id.exportButton).performClick()
        var started: Intent? = null
        // A 20-second wall-clock limit. Each pass advances the looper clock 5 s and sleeps 20 ms
        // so the background export thread can progress.
        val deadline = System.currentTimeMillis() + 20_000
        while (started == null && System.currentTimeMillis() < deadline) {
            idle(); Thread.sleep(20)
            started = shadowOf(activity).nextStartedActivity
        }
        // The loading screen goes away once the export is done.
        while (activity.findViewById<View>(R.id.exportProgressBar).visibility == View.VISIBLE &&
            System.currentTimeMillis() < deadline) { idle(); Thread.sleep(20) }
        // Fails the test when no activity was started before the deadline.
        return started!!
    }

    @Test
    fun exportsChosenModulesInRangeAsHtmlThenCsvAndOpensTheEmailChooser() {
        val activity = Robolectric.buildActivity(ExportActivity::class.java).setup().get()
        clickRow(activity, 1) // Nursing
        clickRow(activity, 4) // Diapers
        activity.findViewById<Switch>(R.id.allDateRangeSwitchButton).performClick()
        // From 7 days ago to today takes in the 2- and 3-day-old entries but not the 20-day-old
        // nursing.
        pickDate(activity, R.id.fromDateTextView, 7)
        pickDate(activity, R.id.toDateTextView, 0)

        val chooser = export(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("report.html"))
        // The HTML report lands as report.html in the app's external files directory, the file the
        // send intent's stream ends with.
        val html = File(app.getExternalFilesDir(null), "report.html").readText()
        assertTrue(html.contains("nursing-in-range") && html.contains("diaper-in-range"))
        assertFalse(html.contains("nursing-too-old") || html.contains("bottle-not-chosen"))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.exportProgressBar).visibility)

        // Opens the format picker on the same activity. Picker value 1 is the entry the label then
        // shows as CSV.
        activity.findViewById<View>(R.id.exportFormatTextView).performClick()
        val formats = ShadowDialog.getLatestDialog() as AlertDialog
        formats.findViewById<NumberPicker>(R.id.numberPicker)!!.value = 1
        formats.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("CSV", activity.findViewById<TextView>(R.id.exportFormatTextView).text.toString())

        val csvSend = export(activity).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(csvSend.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("report.csv"))
        val rows = File(app.getExternalFilesDir(null), "report.csv").readLines()
        // The in-range nursing appears on exactly one CSV line, and the Diapers section heading
        // appears exactly once.
        assertEquals(1, rows.count { it.contains("nursing-in-range") })
        assertEquals(1, rows.count { it.startsWith("Diapers from") })
        assertTrue(rows.any { it.contains("Wet,diaper-in-range") })
        // Besides the excluded entries, no line may start with Bottle, so the unchosen module
        // produces no section at all.
        assertFalse(rows.any { it.contains("nursing-too-old") || it.contains("bottle-not-chosen") || it.startsWith("Bottle") })
    }

    @Test
    fun exportWithNothingChosenAsksForAModuleAndWritesNoFile() {
        val activity = Robolectric.buildActivity(ExportActivity::class.java).setup().get()
        // Removes any report left by an earlier test, so the exists check below can only see a
        // file written by this run.
        File(app.getExternalFilesDir(null), "report.html").delete()
        activity.findViewById<View>(R.id.exportButton).performClick()
        idle()
        // The dialog shown in place of an export is the prompt to choose a module.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(File(app.getExternalFilesDir(null), "report.html").exists())
    }
}
