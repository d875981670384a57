/*
 * Robolectric tests drive the bath list screen, its detail screen and its settings screen, using
 * helpers inherited from ListScreenTest. Each test first gets a baby and the bath tracking setting
 * from setUp. It then either adds a bath through the + and the detail screen, or stores BathTime
 * records through saveBath before calling openList. The tests read the list back as row strings:
 * row 0 is the summary and the rows after it are entries. Some tests also check what the detail
 * screen shows and the custom types the save stored.
 */
package com.galbetra.babynursing.sleeping

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.bath.BathActivity
import com.galbetra.babynursing.bath.BathActivityPresenter
import com.galbetra.babynursing.bath.BathDetailActivity
import com.galbetra.babynursing.bath.BathCouchMgr
import com.galbetra.babynursing.bath.BathTrackingSettingsActivity
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.types.CustomTypes
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.types.TrackingType
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric is given the plain Application class, so the app's own Application subclass is not
 * created and setUp builds the state the screens need.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BathActivityTest : ListScreenTest() {

    @Before
    fun setUp() {
        // Both steps run before every test, so each screen opens with a baby and a bath tracking
        // setting already stored.
        startWithBaby()
        // What the first-run setup stores for bath time.
        storeTrackingSetting(TrackingType.TrackingTypeBath)
    }

    @Test
    fun bathWithTwoItemsShowsThem() {
        val list = openList(BathActivity::class.java)
        tap(list, R.id.toolbarAddImageView)
        val detail = follow(list, BathDetailActivity::class.java)
        enterItem(detail, R.id.soapTextView, "Lavender")
        enterItem(detail, R.id.toysTextView, "Duck")
        tap(detail, R.id.toolbarDoneTextView)
        // The rows are read only after returnTo, so they show the list as it is once the detail
        // screen has closed.
        returnTo(list, detail)

        val rows = rows(list, R.id.bathRecyclerView)
        // One bath with no times entered is expected to count as 30 minutes, so the average and
        // the total are both 30.0.
        assertEquals("Today (daily averages) 1.0 baths 30.0 mins avg 30.0 mins total", rows[0])
        // the saved bath, opened again, shows both items
        list.findViewById<RecyclerView>(R.id.bathRecyclerView).getChildAt(1).performClick()
        val saved = follow(list, BathDetailActivity::class.java)
        assertEquals("Lavender", saved.findViewById<TextView>(R.id.soapTextView).text.toString())
        assertEquals("Duck", saved.findViewById<TextView>(R.id.toysTextView).text.toString())
        // the typed items are kept as bath types, offered again next time
        assertEquals(listOf("Lavender"), CustomTypesCouchMgr.customTypes(CustomTypes.BathSoap.ordinal).map { it.name })
        assertEquals(listOf("Duck"), CustomTypesCouchMgr.customTypes(CustomTypes.BathToy.ordinal).map { it.name })
    }

    @Test
    fun aBuildAskedForWhileOneIsStillPublishingLeavesNoSpinner() {
        val list = openList(BathActivity::class.java)
        // a build that has hidden its spinner and not yet cleared its flag
        val presenter = BathActivity::class.java.getDeclaredField("presenter").apply { isAccessible = true }.get(list) as BathActivityPresenter
        presenter.loadingAtomicBoolean.set(true)
        tap(list, R.id.prevDateTextView)
        // With the flag already true, the date tap asks for a build while another counts as
        // running; the progress bar must still end up GONE.
        assertEquals(View.GONE, list.findViewById<View>(R.id.progressBar).visibility)
    }

    /**
     * For hoursAgo = 4 and minutes = 20, start is now − 14,400,000 ms, end is start + 1,200,000
     * ms, and duration is 1200, because duration is kept in seconds while the dates are in
     * milliseconds.
     */
    private fun saveBath(hoursAgo: Int, minutes: Int) {
        val bath = BathCouchMgr.insertBath(BathTime())
        bath.bathTimeBaby = CurrentBaby.instance.id
        // The L literal makes the product a Long, so large hour counts do not overflow Int.
        bath.startTime = Date(System.currentTimeMillis() - hoursAgo * 3_600_000L)
        bath.endTime = Date(bath.startTime.time + minutes * 60_000L)
        bath.duration = minutes * 60L
        // The fields are filled on the inserted record, and save stores them before any list is
        // opened.
        ModelMgr.save(bath)
    }

    @Test
    fun bathEditedFromTheListIsCappedAtOneHour() {
        saveBath(4, 20)
        val list = openList(BathActivity::class.java)
        list.findViewById<RecyclerView>(R.id.bathRecyclerView).getChildAt(1).performClick()
        val detail = follow(list, BathDetailActivity::class.java)
        // 2 h 15 picked: the picker cuts it back to 1 h
        pickInDialog(detail, R.id.durationTextView, 2, 15)
        assertEquals("1 hour 0 min", detail.findViewById<TextView>(R.id.durationTextView).text.toString())
        tap(detail, R.id.toolbarDoneTextView)
        returnTo(list, detail)
        // drop(1) skips the summary row, and substringAfter("m ") keeps only the duration text
        // after the row's first "m ".
        assertEquals(listOf("60 minutes"), rows(list, R.id.bathRecyclerView).drop(1).map { it.substringAfter("m ") })
    }

    @Test
    fun bathDeletedFromItsDetailScreenLeavesTheList() {
        saveBath(4, 20)
        val list = openList(BathActivity::class.java)
        list.findViewById<RecyclerView>(R.id.bathRecyclerView).getChildAt(1).performClick()
        val detail = follow(list, BathDetailActivity::class.java)
        deleteFromDetail(list, detail)
        // Once the only bath is deleted, just the summary row is left, and all its figures are
        // zero.
        assertEquals(listOf("Today (daily averages) 0.0 baths 0.0 mins avg 0.0 mins total"), rows(list, R.id.bathRecyclerView))
    }

    @Test
    fun choiceMadeInSettingsIsAppliedToTheList() {
        saveBath(4, 20)
        saveBath(2, 40)
        val list = openList(BathActivity::class.java)
        chooseInSettings(list, BathTrackingSettingsActivity::class.java, R.id.thisWeekButton, R.id.cumulativeButton)
        // the list reads the saved choice: this week's summary, cumulative, with today's section below it
        val rows = rows(list, R.id.bathRecyclerView)
        // The two saved baths add up to 20 + 40 = 60 minutes, an average of 30.0 each; cumulative
        // mode shows the figures as they are.
        assertEquals("This Week (cumulative) 2.0 baths 30.0 mins avg 60.0 mins total", rows[0])
        assertEquals(2, rows.size)
    }
}
