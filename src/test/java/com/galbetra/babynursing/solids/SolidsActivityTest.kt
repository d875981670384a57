/*
 * Robolectric tests of the solids list screen, run on top of the shared ListScreenTest helpers.
 * Each test opens SolidsActivity and drives it through its real child screens (detail, food
 * description and tracking settings). It then reads the list's rows back as text. addMeal strings
 * these screens together and hands each child's result back to its caller before moving on.
 */
package com.galbetra.babynursing.solids

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.shared.RecentDescriptionActivity
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.types.TrackingType
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SolidsActivityTest : ListScreenTest() {

    /**
     * Runs before every test, so each one starts from a baby and a stored solids tracking setting
     * before any list is opened.
     */
    @Before
    fun setUp() {
        startWithBaby()
        // What the first-run setup stores for solids.
        storeTrackingSetting(TrackingType.TrackingTypeSolids)
    }

    /** Adds a meal from the list's + : a typed meal type, and typed text or a tapped food, then Done. */
    private fun addMeal(list: Activity, meal: String, typed: String?, picked: String?) {
        // The + opens a blank SolidsDetailActivity, which follow picks up as the next started
        // activity.
        tap(list, R.id.toolbarAddImageView)
        val detail = follow(list, SolidsDetailActivity::class.java)
        enterItem(detail, R.id.mealTypeTextView, meal)
        tap(detail, R.id.foodTextView)
        // Either the typed text or the tapped recent food, or both, becomes the food description;
        // a null argument skips that input.
        val food = follow(detail, RecentDescriptionActivity::class.java)
        if (typed != null) food.findViewById<EditText>(R.id.descriptionEditText).setText(typed)
        if (picked != null) tapText(food, picked)
        food.onDoneClick(food.findViewById(R.id.descriptionEditText))
        // Robolectric does not pass a finished activity's result back on its own, so the food
        // screen's result code and intent are handed to the detail screen here before Done is
        // tapped.
        shadowOf(detail).receiveResult(Intent(detail, RecentDescriptionActivity::class.java), shadowOf(food).resultCode, shadowOf(food).resultIntent)
        settle()
        tap(detail, R.id.toolbarDoneTextView)
        // Without returnTo the list would not see the saved meal, because the assertions read its
        // rows only after the detail screen has closed.
        returnTo(list, detail)
    }

    @Test
    fun twoMealsShowUnderTodayAndSearchFindsOne() {
        val list = openList(SolidsActivity::class.java)
        addMeal(list, "Lunch", "Mashed pumpkin", null)
        addMeal(list, "Dinner", null, "Banana")
        // Kept as a lambda so it can be read again after the search; it keeps only the meal rows
        // and drops everything up to and including "m - ".
        val meals = { rows(list, R.id.solidsRecyclerView).filter { "m - " in it }.map { it.substringAfter("m - ") } }
        assertEquals("Today - 2 meals total", rows(list, R.id.solidsRecyclerView)[0])
        // The meal added second, Dinner, is listed above Lunch.
        assertEquals(listOf("Dinner Banana", "Lunch Mashed pumpkin"), meals())

        // searching a word of one food keeps only that meal
        list.findViewById<SearchView>(R.id.solidsSearchView).setQuery("pumpkin", false)
        // settle lets the filtered list rebuild before the header count, now 1, is read.
        settle()
        assertEquals("Today - 1 meals total", rows(list, R.id.solidsRecyclerView)[0])
        assertEquals(listOf("Lunch Mashed pumpkin"), meals())
    }

    @Test
    fun aSearchBeforeTheFirstBuildHasFinishedFindsNothing() {
        val list = openList(SolidsActivity::class.java)
        // a presenter whose first build has not finished, as the screen's is just after it opens;
        // two words also take the reversed and every-word searches
        val sections = SolidsActivityPresenter(list).filteredTableSections("mashed pumpkin")
        // A single section with no rows, even though the screen itself already holds no meals.
        assertEquals(listOf(0), sections.map { it.sectionData.size })
    }

    @Test
    fun mealIsDeletedFromItsDetailScreen() {
        val list = openList(SolidsActivity::class.java)
        addMeal(list, "Lunch", "Rice", null)
        val recycler = list.findViewById<RecyclerView>(R.id.solidsRecyclerView)
        val row = rows(list, R.id.solidsRecyclerView).indexOfFirst { it.endsWith("Lunch Rice") }
        // Row indexes from rows are used as child positions, which holds while the short list fits
        // on screen.
        recycler.getChildAt(row).performClick()
        val detail = follow(list, SolidsDetailActivity::class.java)
        deleteFromDetail(list, detail)
        assertEquals(-1, rows(list, R.id.solidsRecyclerView).indexOfFirst { it.endsWith("Lunch Rice") })
    }

    @Test
    fun choiceMadeInSettingsIsAppliedToTheList() {
        // The two meals are 4 and 2 hours old (hoursAgo * 3_600_000 ms) and are saved before the
        // list opens, so its first build already includes them.
        for (hoursAgo in listOf(4, 2)) ModelMgr.save(SolidsCouchMgr.insertSolids(com.galbetra.babynursing.model.Solids(CurrentBaby.instance.id).apply {
            mealType = "Lunch"; solidDescription = "Rice"; startTime = Date(System.currentTimeMillis() - hoursAgo * 3_600_000L)
        }))
        val list = openList(SolidsActivity::class.java)
        chooseInSettings(list, SolidsTrackingSettingActivity::class.java, R.id.thisWeekButton, R.id.dailyAvgButton)
        // the list reads the saved choice: this week's daily average, with today's section under it
        val rows = rows(list, R.id.solidsRecyclerView)
        assertEquals("This Week - 2.0 meals average", rows[0])
        // Four rows: the week header, today's section header and the two meals.
        assertEquals(4, rows.size)
    }

    @Test
    fun todayPickedForYesterdaysLateMealIsRefused() {
        val list = openList(SolidsActivity::class.java)
        // Tapping + starts a new meal, so the refusal check below runs against a detail screen
        // with no saved entry.
        tap(list, R.id.toolbarAddImageView)
        // a new meal
        assertTodayRefusedAfterYesterdayLate(follow(list, SolidsDetailActivity::class.java), R.id.dateTextView, R.id.timeTextView)
    }
}
