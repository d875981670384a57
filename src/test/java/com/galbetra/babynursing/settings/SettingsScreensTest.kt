/*
 * Drives the Settings, Arrange, More, Generate and consent screens through ListScreenTest's
 * helpers (openList, follow, tapText, rows, settle), then checks what each screen saved through
 * SettingsCouchMgr or started as an intent. Every test begins with a baby and a default
 * UserSettings that is both set as the live instance and saved, so stored() reads defaults until a
 * screen writes its change. Some tests carry the saved result on to another screen: a unit choice
 * is followed into the measurement list and dashboard, and a rearranged order is followed into a
 * reopened Arrange screen. The More tests write the app cache first, so the screen builds its rows
 * without a web request.
 */
package com.galbetra.babynursing.settings

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.gdpr.GDPRActivity2
import com.galbetra.babynursing.gdpr.GdprActivity1
import com.galbetra.babynursing.main.MainActivity
import com.galbetra.babynursing.measurement.MeasureActivity
import com.galbetra.babynursing.measurement.MeasureDetailActivity
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.diary.DiaryCouchMgr
import com.galbetra.babynursing.gdpr.GdprMgr
import com.galbetra.babynursing.model.App
import com.galbetra.babynursing.more.GenerateActivity
import com.galbetra.babynursing.more.MoreActivity
import com.galbetra.babynursing.more.PlayStoreMgr
import androidx.recyclerview.widget.ItemTouchHelper
import android.view.ViewGroup
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.types.WeightType
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreensTest : ListScreenTest() {
    /**
     * The live instance is replaced before it is saved. This way the in-memory and stored settings
     * match at the start, and no earlier test's choices carry over.
     */
    @Before
    fun setUp() {
        startWithBaby()
        UserSettings.setInstance(UserSettings())
        SettingsCouchMgr.saveOrUpdate(UserSettings.instance)
    }

    // waits up to 30 s for background work, as generating a month of records can take long
    override val settleRounds = 3000

    /** The settings as the main screen loads them at start. */
    private fun stored(): UserSettings = SettingsCouchMgr.userSettingInstance()!!

    @Test
    fun unitChoiceIsSavedWhenLeavingThroughTheBottomBar() {
        // the main screen's bar starts Settings this way
        val settings = openList(SettingsActivity::class.java,
            Intent(app, SettingsActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        // Kilograms and millilitres are chosen but not yet saved. The asserts below show the save
        // happens when Settings is left through the bottom bar.
        settings.findViewById<View>(R.id.weightKilogramButton).performClick()
        settings.findViewById<View>(R.id.amountConsumedMilliliterButton).performClick()

        // Selecting Home in the bar is how Settings is left here. It finishes the activity and
        // starts the main screen.
        settings.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_home

        assertEquals(WeightType.Kg.typeName, stored().weightMetric)
        assertEquals(VolumeType.Ml.typeName, stored().volumeMetric)
        assertTrue(settings.isFinishing)
        // nextStartedActivity takes the intent off the queue, so each intent is checked only once.
        assertEquals(MainActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)

        // a weight entered now is picked in kilograms and shown so in the list and on the dashboard
        val measure = openList(MeasureActivity::class.java)
        tap(measure, R.id.toolbarAddImageView)
        val detail = follow(measure, MeasureDetailActivity::class.java)
        // Picks 3 and 50 on the measurement picker, which the lists below show as 3.5 kg.
        pickInDialog(detail, R.id.measurementTextView, 3, 50)
        detail.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        // Pausing and resuming the current screen makes the measurement list load again after the
        // save.
        screen!!.pause().resume()
        // the measurement list reloads on its own (light-weight) executor
        val kg = { rows(measure, R.id.recyclerView).any { it.endsWith("3.5 kg") } }
        // Polls for up to 500 rounds of 10 ms each, about 5 seconds, idling the main looper
        // between checks so the reloaded rows get bound.
        for (i in 0 until 500) { if (kg()) break; Thread.sleep(10); idle() }
        assertTrue(rows(measure, R.id.recyclerView).toString(), kg())
        val main = openList(MainActivity::class.java)
        // The dashboard card must use the same kilogram unit as the list.
        assertTrue(texts(recycler(main, R.id.recyclerView)).toString(), texts(recycler(main, R.id.recyclerView)).contains("3.5 kg"))
    }

    /**
     * Reads only the children the RecyclerView has laid out, so the order can be checked only for
     * rows that are on screen.
     */
    private fun names(recycler: RecyclerView) =
        (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.arrangeTextView).text.toString() }

    @Test
    fun rearrangedOrderIsSavedAndShownNextTime() {
        val settings = openList(SettingsActivity::class.java)
        tapText(settings, app.getString(R.string.auto_rearrange_sections))
        val arrange = follow(settings, ArrangeTrackingActivity::class.java)
        val recycler = recycler(arrange, R.id.arrangeActivityRecyclerView)
        // With fresh settings, the first three rows are Diary, Measurement and Nursing.
        assertEquals(listOf("Diary", "Measurement", "Nursing"), names(recycler).take(3))

        // dragging the first row onto the third: the touch helper's callback moves it
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(arrange.itemTouchHelper) as ItemTouchHelper.Callback
        // Moving position 0 onto position 2 changes Diary, Measurement, Nursing into Measurement,
        // Nursing, Diary.
        callback.onMove(recycler, recycler.findViewHolderForAdapterPosition(0)!!, recycler.findViewHolderForAdapterPosition(2)!!)
        // Cancel still closes the screen with the moved order saved, as the asserts below show.
        tapText(arrange, app.getString(R.string.auto_cancel))

        assertTrue(arrange.isFinishing)
        // the flag the dashboard checks on resume to redraw its cards
        assertTrue(UserSettings.instance.hasRearranged)
        val stored = stored()
        // The saved cell indices 1, 2 and 3 for size, nursing and diary match the new order of
        // Measurement, Nursing, Diary.
        assertEquals(listOf(1, 2, 3), listOf(stored.sizeCellIndex, stored.nursingCellIndex, stored.diaryCellIndex))
        // The reopened screen reads the live instance, so the stored copy is put in place before
        // the screen opens.
        UserSettings.setInstance(stored)
        assertEquals(listOf("Measurement", "Nursing", "Diary"), names(recycler(openList(ArrangeTrackingActivity::class.java), R.id.arrangeActivityRecyclerView)).take(3))
    }

    @Test
    fun generateAllFromTheHiddenRowCreatesRecords() {
        // nine apps already cached from the developer page, so More reads no web page
        PlayStoreMgr.writePlayStoreAppsToFile(app, ArrayList((1..9).map { App("com.example.app$it", "App $it", "file:///nonexistent/app$it.png") }))
        val more = openList(MoreActivity::class.java)
        // One row for each of the nine cached apps.
        assertEquals(9, more.findViewById<ViewGroup>(R.id.appsListLayout).childCount)
        val row = more.findViewById<View>(R.id.generateLayout)
        // Five taps on that label leave the generate row hidden. Only the sixth makes it appear.
        repeat(5) { tapText(more, app.getString(R.string.auto_easter_open)) }
        assertEquals(View.GONE, row.visibility)
        // the sixth tap grows the row to its minimum height, and its label opens the generator
        tapText(more, app.getString(R.string.auto_easter_open))
        // Runs the main looper one second ahead so the row can finish growing before its height is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(row.minimumHeight > 0)
        // At the end, the layout height equals the minimum height.
        assertEquals(row.minimumHeight, row.layoutParams.height)
        tapText(more, app.getString(R.string.auto_generate))
        val generate = follow(more, GenerateActivity::class.java)

        generate.findViewById<View>(R.id.oneMonthButton).performClick()
        // Generates all record kinds for one month. The finished screen closes itself.
        tapText(generate, app.getString(R.string.auto_generate_all))

        assertTrue(generate.isFinishing)
        // Reads diary entries from the epoch up to now for the current baby, so the range includes
        // every generated date.
        val diaries = DiaryCouchMgr.getDiaryByMonth(CurrentBaby.instance.id, Date(0), Date())
        // A month of generated diary data comes to more than 100 entries.
        assertTrue(diaries.size > 100)
    }

    @Test
    fun consentScreensStoreTheChoice() {
        val first = openList(GdprActivity1::class.java)
        // Choosing relevant ads records that consent was asked for and that personalised ads may
        // be shown. The following screen is then opened.
        first.findViewById<View>(R.id.relevantAdsButton).performClick()
        val second = follow(first, GDPRActivity2::class.java)

        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertTrue(prefs.getBoolean("HAS_REQUESTED_CONSENT", false))
        assertTrue(GdprMgr.willShowPersonalizedAds(app))
        second.findViewById<View>(R.id.gdprOkayButton).performClick()
        // Okay on the second screen goes on to the main screen.
        assertEquals(MainActivity::class.java.name, shadowOf(second).nextStartedActivity.component?.className)
    }

    @Test
    fun moreLinksStartTheirIntents() {
        PlayStoreMgr.writePlayStoreAppsToFile(app, ArrayList((1..9).map { App("com.example.app$it", "App $it", "file:///nonexistent/app$it.png") }))
        val more = openList(MoreActivity::class.java)
        // Each call removes the next started intent from the queue, so every tap below is checked
        // against its own intent.
        val started = { shadowOf(more).nextStartedActivity }

        // The third child is app3, which opens its store details page.
        more.findViewById<ViewGroup>(R.id.appsListLayout).getChildAt(2).performClick()
        assertEquals("market://details?id=com.example.app3", started().dataString)
        tapText(more, app.getString(R.string.auto_rate))
        // Rate opens the store page for this app's own package.
        assertEquals("market://details?id=" + app.packageName, started().dataString)
        tapText(more, app.getString(R.string.auto_feedback))
        // Feedback starts a chooser, and the email intent is carried inside it as EXTRA_INTENT.
        val email = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals("Feedback for Baby Nursing", email.getStringExtra(Intent.EXTRA_SUBJECT))
        // The body includes the app version on its own line.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("App Version: 1.0\n"))
        tapText(more, app.getString(R.string.auto_privacy))
        assertEquals("https://www.company.example/privacy", started().dataString)
    }
}
