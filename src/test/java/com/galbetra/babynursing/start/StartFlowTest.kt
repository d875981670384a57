/*
 * Walks the app's start-up paths under Robolectric: the splash routing on a fresh or partly set-up
 * install, the five setup screens, and the dashboard that follows. Each test begins with the
 * database and current-baby singletons cleared. launch builds the splash screen and waits for the
 * activity it starts. next checks that a screen started the expected class and builds that class
 * from the same intent. texts gathers every TextView text under a view, so that assertions can
 * look for names and messages. dashboardWith stores babies and a MainActivity checkpoint so that
 * launch lands on the dashboard, and the card tests read its adapter's item list.
 */
package com.galbetra.babynursing.start

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.main.MainActivity
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.setup.SetupActivity1
import com.galbetra.babynursing.setup.SetupActivity2
import com.galbetra.babynursing.setup.SetupActivity3
import com.galbetra.babynursing.setup.SetupActivity4
import com.galbetra.babynursing.setup.SetupActivity5
import com.galbetra.babynursing.setup.SplashActivity
import com.galbetra.babynursing.sync.SyncActivity
import com.galbetra.babynursing.types.WeightType
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.nursing.NursingActivity
import com.galbetra.babynursing.settings.SettingsActivity
import com.galbetra.babynursing.types.Checkpoint
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import java.util.Date
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {

    /** A fresh install: Robolectric keeps statics between tests, so drop the database and baby singletons. */
    @Before
    fun freshInstall() {
        for ((cls, field) in listOf(CouchLiteMgr::class.java to "instance", CurrentBaby::class.java to "mInstance")) {
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper (and lets the app's background executor work) until [done] holds. */
    private fun settle(done: () -> Boolean) {
        // The deadline is wall-clock time, up to 10 s. Each pass moves the looper 100 ms and
        // sleeps 10 ms so background threads can post their results. If done never holds, the loop
        // just ends, and the caller's assertion fails.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** Starts the launcher activity the way Android does and returns the screen it opens. */
    private fun launch(): Intent? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        // Stops as soon as the splash has started something; next stays null if nothing starts
        // before the deadline.
        settle { next = shadowOf(splash).nextStartedActivity; next != null }
        return next
    }

    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        // Built from the captured intent, so the target screen gets any extras the previous screen
        // added.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Depth-first, so texts come in view order. EditText and Button are TextViews and are
     * included; other leaf views add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun freshInstallLandsOnSetup() {
        assertEquals(SetupActivity1::class.java.name, launch()?.component?.className)
    }

    @Test
    fun setupWithNameSexBirthAndUnitsLandsOnMain() {
        val s1 = Robolectric.buildActivity(SetupActivity1::class.java).setup().get()
        s1.findViewById<View>(R.id.createButton).performClick()
        val s2 = next(s1, SetupActivity2::class.java)
        s2.findViewById<EditText>(R.id.nameEditText).setText("Mia")
        s2.findViewById<View>(R.id.continueButton).performClick()
        val s3 = next(s2, SetupActivity3::class.java)
        // The name typed on the previous screen already appears in this question, so it was passed
        // on.
        assertEquals("Mia is a ...", s3.findViewById<TextView>(R.id.genderTextView).text.toString())
        s3.findViewById<View>(R.id.girlButton).performClick()
        val s4 = next(s3, SetupActivity4::class.java)
        s4.findViewById<View>(R.id.birthdateTextview).performClick()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month argument is zero-based, so 2 shows as Mar.
        date.updateDate(2024, 2, 5)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the date leads to a time picker. Idling the looper lets that picker show
        // before it is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        // 19:30 in 24-hour input is shown as 07:30 PM.
        time.updateTime(19, 30)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Mar 5, 2024", s4.findViewById<TextView>(R.id.birthdateTextview).text.toString())
        assertEquals("07:30 PM", s4.findViewById<TextView>(R.id.birthtimeTextview).text.toString())
        s4.findViewById<View>(R.id.finishButton).performClick()
        val s5 = next(s4, SetupActivity5::class.java)
        s5.findViewById<View>(R.id.weightKilogramButton).performClick()
        s5.findViewById<View>(R.id.continueButton).performClick()
        // The weight unit is stored when continue is tapped, before the dashboard opens.
        assertEquals(WeightType.Kg.typeName, UserSettings.instance.weightMetric)
        val main = next(s5, MainActivity::class.java)
        // The dashboard fills in through background work, so the test waits until the name
        // appears.
        settle { texts(main.window.decorView).contains("Mia") }
        assertTrue(texts(main.window.decorView).contains("Mia"))
        assertTrue(texts(main.window.decorView).contains("Mia was born!"))
        // Finishing setup also shows a "You're Set!" alert over the dashboard.
        assertEquals("You're Set!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The baby created during setup is now the current baby.
        assertEquals("Mia", CurrentBaby.instance.name)
        // a second start goes straight to the dashboard
        assertEquals(MainActivity::class.java.name, launch()?.component?.className)
    }

    @Test
    fun emptyNameIsRefused() {
        val s2 = Robolectric.buildActivity(SetupActivity2::class.java).setup().get()
        // A name made only of spaces is refused just like an empty one.
        s2.findViewById<EditText>(R.id.nameEditText).setText("   ")
        s2.findViewById<View>(R.id.continueButton).performClick()
        assertEquals(View.VISIBLE, s2.findViewById<View>(R.id.errorTextView).visibility)
        // No next screen was started.
        assertNull(shadowOf(s2).nextStartedActivity)
    }

    @Test
    fun loginOpensSync() {
        val s1 = Robolectric.buildActivity(SetupActivity1::class.java).setup().get()
        s1.findViewById<View>(R.id.loginButton).performClick()
        assertEquals(SyncActivity::class.java.name, shadowOf(s1).nextStartedActivity.component?.className)
    }

    /** A stored baby (as SetupActivity4 saves it) and the dashboard opened the way the splash opens it. */
    private fun dashboardWith(vararg names: String): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        for (name in names) CouchLiteMgr.getInstance(app).saveBaby(name, true, Date(), "Unknown")
        // With the checkpoint at MainActivity, the splash routes to the dashboard, and its intent
        // is then used to build MainActivity directly.
        SharedPreferencesMgr.addToSharedPreferences(app, Checkpoint.CheckPointKey.name, Checkpoint.MainActivity.name)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch()).setup().get()
        // Waits for the first baby's name, which shows once loading has finished.
        settle { texts(main.window.decorView).contains(names[0]) }
        return main
    }

    /**
     * The adapter's item list gives the dashboard's card order without any scrolling.
     */
    private fun cards(main: MainActivity) = (main.findViewById<RecyclerView>(R.id.recyclerView).adapter as MainActivity.RecyclerAdapter).itemList

    @Test
    fun tappingACardOpensItsModuleScreen() {
        val main = dashboardWith("Leo")
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        val pos = cards(main).indexOfFirst { it.title == "Nursing" }
        // A card that is off screen has no view holder, so it is scrolled into view and the test
        // waits for its holder.
        list.scrollToPosition(pos)
        settle { list.findViewHolderForAdapterPosition(pos) != null }
        list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(NursingActivity::class.java.name, started.intent.component?.className)
        // The module screen is started for a result, with the tracking type's ordinal as the
        // request code.
        assertEquals(TrackingType.TrackingTypeNursing.ordinal, started.requestCode)
    }

    @Test
    fun cardsFollowTheSavedOrder() {
        val settings = UserSettings()
        // Cell indexes for two cards are saved before the dashboard opens. The assertions pin the
        // order the dashboard builds from them: Photo, Activity, Measurement first and Diary last.
        settings.activityCellIndex = 0
        settings.diaryCellIndex = 13
        ModelMgr.save(settings)
        val main = dashboardWith("Leo")
        assertEquals(listOf("Photo", "Activity", "Measurement"), cards(main).take(3).map { it.title })
        assertEquals("Diary", cards(main).last().title)
    }

    @Test
    fun bottomBarOpensSettings() {
        val main = dashboardWith("Leo")
        main.findViewById<View>(R.id.nav_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }

    @Test
    fun swipingTheToolbarSwitchesBaby() {
        val main = dashboardWith("Leo", "Ivy")
        // The second baby's name is read from mBabyList rather than assumed from the save order.
        val second = CurrentBaby.instance.mBabyList[1].name
        // Before the swipe, the dashboard's list does not show the second baby's name.
        assertTrue(!texts(main.findViewById(R.id.recyclerView)).contains(second))
        val pager = main.findViewById<ViewPager>(R.id.toolbarViewPager)
        pager.beginFakeDrag()
        // A left drag of 80% of the width passes the halfway point, so the pager settles on page
        // 1.
        pager.fakeDragBy(-pager.width * 0.8f)
        pager.endFakeDrag()
        assertEquals(1, pager.currentItem)
        // Turning the page also changes the current baby.
        assertEquals(second, CurrentBaby.instance.name)
    }

    @Test
    fun unfinishedSetupResumesAtUnits() {
        val app = RuntimeEnvironment.getApplication()
        CouchLiteMgr.getInstance(app).saveBaby("Leo", true, Date(), "Unknown")
        // A checkpoint at SetupActivity5 makes the splash reopen the units screen, even though a
        // baby already exists.
        SharedPreferencesMgr.addToSharedPreferences(app, Checkpoint.CheckPointKey.name, Checkpoint.SetupActivity5.name)
        assertEquals(SetupActivity5::class.java.name, launch()?.component?.className)
    }
}
