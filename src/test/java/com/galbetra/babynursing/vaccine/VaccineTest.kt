package com.galbetra.babynursing.vaccine

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.main.MainActivity
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.types.DateIntervalType
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.VaccineType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VaccineTest : ListScreenTest() {
    @Before
    fun setUp() {
        // A baby born 30 days ago, so the schedule spreads over the age groups.
        startWithBaby()
        UserSettings.instance = UserSettings()
    }

    /** Waits for the background load to fill the list with rows containing [text]. */
    private fun rowsWith(list: VaccineActivity, text: String): List<String> {
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        repeat(200) {
            idle()
            val shown = texts(recycler)
            if (shown.contains(text)) return shown
            Thread.sleep(10)
        }
        return texts(recycler)
    }

    /** The list offers the import when empty; importing Japan fills Upcoming in age groups and stores the country. */
    @Test
    fun importFillsUpcomingInAgeGroups() {
        val list = openList(VaccineActivity::class.java)
        val offer = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val started = shadowOf(list).nextStartedActivityForResult
        screen!!.pause()
        val import = Robolectric.buildActivity(VaccineImportActivity::class.java, started.intent).setup().get()
        val countries = import.findViewById<RecyclerView>(R.id.recyclerView)
        countries.scrollToPosition(11)
        idle()
        val japan = (0 until countries.childCount).map { countries.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.countryTextView).text == "Japan" }
        japan.performClick()
        import.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        assertTrue(import.isFinishing)
        assertEquals("Japan", CurrentBaby.getInstance().importVaccination)
        val saved = VaccineCouchMgr.getUpcoming(CurrentBaby.getInstance().id)
        assertTrue(saved.any { it.name == "BCG (dose 1)" })
        shadowOf(list).receiveResult(started.intent, shadowOf(import).resultCode, shadowOf(import).resultIntent)
        screen!!.resume()
        rowsWith(list, "Hib (dose 1)")
        // Each vaccine sits under the age group its due date falls in.
        val items = list.recyclerAdapter.itemList
        fun groupOf(name: String) = (items.take(items.indexOfFirst { (it as? com.galbetra.babynursing.model.Vaccine)?.name == name })
            .last { it is VaccineHeader } as VaccineHeader).title
        assertEquals("Upcoming", groupOf("Hib (dose 1)"))
        assertEquals("6-12 Months", groupOf("HepB (dose 3)"))
        assertEquals("12-18 Months", groupOf("MR (dose 1)"))
        assertEquals("24+ Months", groupOf("JE (dose 1)"))
    }

    /** Ticking a row's checkbox marks the vaccine given: it leaves Upcoming and shows under Vaccinated. */
    @Test
    fun checkingMovesToVaccinated() {
        VaccineImportMgr.generate(app, "Vaccination-Denmark-en_US.xml")
        val list = openList(VaccineActivity::class.java)
        ShadowAlertDialog.getLatestAlertDialog()?.dismiss()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        rowsWith(list, "PCV (dose 1)")
        val row = (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView?>(R.id.nameTextView)?.text == "PCV (dose 1)" }
        row.findViewById<CheckBox>(R.id.checkBox).performClick()
        assertTrue(VaccineCouchMgr.getUpcoming(CurrentBaby.getInstance().id).none { it.name == "PCV (dose 1)" })
        list.findViewById<View>(R.id.vaccinatedButton).performClick()
        val shown = rowsWith(list, "Vaccinated: ")
        assertTrue(shown.contains("PCV (dose 1)"))
    }

    /** Add from the list, then open the saved row: both send KEY_VACCINE_TYPE as the Int the detail screen reads. */
    @Test
    fun addThenOpenSendsTypeAsInt() {
        val list = openList(VaccineActivity::class.java)
        ShadowAlertDialog.getLatestAlertDialog()?.dismiss()
        list.onVaccinatedClick(list.findViewById(R.id.vaccinatedButton))
        tap(list, R.id.toolbarAddImageView)
        val add = shadowOf(list).nextStartedActivity
        assertEquals(VaccineType.Completed.ordinal, add.getIntExtra(Extra.KEY_VACCINE_TYPE.name, -1))
        val detail = Robolectric.buildActivity(VaccineDetailActivity::class.java, add).setup().get()
        detail.findViewById<EditText>(R.id.nameEditText).setText("Hepatitis B (dose 1)")
        detail.findViewById<View>(R.id.vaccinatedSwitch).performClick()
        detail.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        assertTrue(detail.isFinishing)
        val saved = VaccineCouchMgr.getVaccinated(CurrentBaby.getInstance().id).single()
        assertEquals("Hepatitis B (dose 1)", saved.name)

        list.onVaccinatedClick(list.findViewById(R.id.vaccinatedButton))
        rowsWith(list, "Hepatitis B (dose 1)")
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView?>(R.id.nameTextView)?.text == "Hepatitis B (dose 1)" }.performClick()
        val open = shadowOf(list).nextStartedActivity
        assertEquals(VaccineType.Completed.ordinal, open.getIntExtra(Extra.KEY_VACCINE_TYPE.name, -1))
        assertEquals(saved.id, open.getStringExtra(Extra.KEY_VACCINE_ID.name))
    }

    /** Emma's card read, then a switch to the younger Noah: his card shows his next dose, due from his own birthday. */
    @Test
    fun mainScreenShowsTheSwitchedBabysNextVaccine() {
        CouchLiteMgr.getInstance(app).saveBaby("Noah", true, daysAgo(10), "O+")
        CurrentBaby.getInstance().load()
        val babies = CurrentBaby.getInstance().mBabyList
        val noah = babies.indexOfFirst { it.name == "Noah" }
        fun dose(baby: Int, name: String, weeks: Int) = ModelMgr.save(Vaccine(babies[baby].id).apply {
            this.name = name; ageValue = weeks; ageType = DateIntervalType.Weeks.ordinal })
        dose(1 - noah, "BCG (dose 1)", 6)
        // Due in 4 days from Noah's birthday, but before his birth from Emma's.
        dose(noah, "HepB (dose 1)", 2)
        dose(noah, "PCV (dose 1)", 8)
        CurrentBaby.getInstance().load(1 - noah)
        val main = openList(MainActivity::class.java)
        fun card() = rows(main, R.id.recyclerView).single { it.startsWith("Vaccination") }
        assertTrue(card(), card().contains("BCG (dose 1)"))
        // Emma's vaccine list, opened from her card and left by its back button: her card is read again.
        tapText(main, "Vaccination")
        screen!!.pause()
        val vaccines = follow(main, VaccineActivity::class.java)
        tap(vaccines, R.id.toolbarCancelButton)
        returnTo(main, vaccines)
        screen!!.resume()
        // The toolbar swiped to Noah; the cards reload as when the swipe settles.
        main.findViewById<ViewPager>(R.id.toolbarViewPager).currentItem = noah
        screen!!.pause().resume()
        settle()
        assertTrue(card(), card().contains("HepB (dose 1)"))
    }

    /** Every country the import screen lists has an asset the parser reads, with ages in weeks or months. */
    @Test
    fun everyListedCountryParses() {
        val files = app.assets.list("")!!.filter { it.startsWith("Vaccination-") }
        assertEquals(19, files.size)
        for (f in files) {
            val records = VaccineImportMgr.xmlParser(app, f)
            assertTrue(f, records.isNotEmpty())
            assertTrue(f, records.all { it.name.isNotBlank() && (it.ageType == 3 || it.ageType == 4) })
        }
    }
}
