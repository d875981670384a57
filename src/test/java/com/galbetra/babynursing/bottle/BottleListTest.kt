/*
 * Tests the bottle list and how it moves the breast milk inventory, starting each test from a
 * stock of ten ounces. The first test adds a 4 oz breast milk bottle through the detail and custom
 * type screens, sees it listed and the stock drop to 6, then deletes it from the detail screen and
 * sees 10 return. The second saves a breast milk and a formula bottle and checks that the filter
 * picked in the bottle settings limits the rows to formula. The third swipes rows away and checks
 * that undo on the snackbar restores a row, and that leaving the list commits the delete, giving
 * ounces back only for breast milk.
 */
package com.galbetra.babynursing.bottle

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import java.time.Duration
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.shared.CustomTypeActivity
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
class BottleListTest : BottleScreenTest() {
    @Before
    fun setUp() {
        startWithBottles(stock = 10f)
    }

    /** The filled-in texts of the bottle rows' views with this id (the summary rows leave theirs empty). */
    private fun shown(list: Activity, id: Int) = viewsWithId(recycler(list, R.id.bottleRecyclerView), id).map { (it as TextView).text.toString() }.filter { it.isNotEmpty() }

    /**
     * rows collects every text under the recycler, summary rows and empty texts included, so
     * checks on it use contains rather than equality.
     */
    private fun rows(list: BottleActivity) = allTexts(recycler(list, R.id.bottleRecyclerView))

    @Test
    fun breastMilkBottleShowsInTheListTakesFromTheInventoryAndDeletingGivesItBack() {
        val list = openList(BottleActivity::class.java)
        list.findViewById<View>(R.id.toolbarAddImageView).performClick()
        detail(list, BottleDetailActivity::class.java) { d ->
            // The type comes from the custom type screen, which shows what is left of the breast milk.
            d.findViewById<View>(R.id.bottleTypeTextView).performClick()
            // Pops the custom type request; its intent builds the type screen and later routes
            // that screen's result back to the detail.
            val typeStarted = shadowOf(d).nextStartedActivityForResult
            val types = Robolectric.buildActivity(CustomTypeActivity::class.java, typeStarted.intent).setup().get()
            // Runs the work queued on the main looper so the type rows are bound before their
            // texts are read.
            idle()
            val typeRows = types.findViewById<RecyclerView>(R.id.customTypesRecyclerView)
            // The type screen shows the 10 oz stock on the breast milk row.
            assertTrue(allTexts(typeRows).contains("(10 oz left)"))
            (textViews(typeRows, "Breast Milk").single().parent as View).performClick()
            // Delivers the type screen's result code and intent to the detail as the framework
            // would.
            shadowOf(d).receiveResult(typeStarted.intent, shadowOf(types).resultCode, shadowOf(types).resultIntent)

            pickInDialog(d, R.id.amountFedTextView, 4, 0)
            // Picker values 4 and 0 give the label "4.0 oz".
            assertEquals("4.0 oz", d.findViewById<TextView>(R.id.amountFedTextView).text.toString())
            d.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        }
        assertTrue(rows(list).containsAll(listOf("Breast Milk", "4.0")))
        // 10 oz stock minus the 4 oz bottle leaves 6.
        assertEquals(6f, inventory, 0.001f)

        // Tapping the row opens it again; deleting it there puts the 4 oz back.
        val recycler = recycler(list, R.id.bottleRecyclerView)
        // findContainingItemView climbs from the name text to its whole row, so the click reaches
        // the row's listener.
        recycler.findContainingItemView(textViews(recycler, "Breast Milk").single())!!.performClick()
        detail(list, BottleDetailActivity::class.java) { d ->
            d.findViewById<View>(R.id.detailDeleteButton).performClick()
            (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        assertTrue(!rows(list).contains("Breast Milk"))
        // Deleting gives the 4 oz back: 6 + 4 = 10.
        assertEquals(10f, inventory, 0.001f)
    }

    @Test
    fun filterFromTheSettingsShowsOnlyThatTypeInTheList() {
        for ((type, oz) in listOf("Breast Milk" to 4, "Formula" to 3)) {
            // Bottles are inserted and saved directly, so only the list and the settings screens
            // are under test.
            val bottle = BottleCouchMgr.insertBottle(Bottle(CurrentBaby.instance.id))
            bottle.bottleType = type
            bottle.amountFedInOz = oz
            ModelMgr.save(bottle)
        }
        val list = openList(BottleActivity::class.java)
        // Sorted because the test does not fix the order of the rows.
        assertEquals(listOf("Breast Milk", "Formula"), shown(list, R.id.recyclerBottleTypeTextView).sorted())

        tapText(list, app.getString(R.string.bottle_settings))
        val settings = follow(list, BottleTrackingSettingActivity::class.java)
        pickBottleFilter(settings, "Formula")
        settings.onBackPressed()
        // The list only shows the filter after it receives the settings screen's result.
        returnTo(list, settings)
        assertEquals(listOf("Formula"), shown(list, R.id.recyclerBottleTypeTextView))
        // Only formula's 3 oz remains as a row total.
        assertEquals(listOf("3.0"), shown(list, R.id.recyclerBottleTotalTextView))
    }

    @Test
    fun swipeDeleteGivesBackOnlyBreastMilkAndUndoKeepsTheBottle() {
        for ((type, oz) in listOf("Breast Milk" to 4, "Formula" to 3)) {
            val bottle = BottleCouchMgr.insertBottle(Bottle(CurrentBaby.instance.id))
            bottle.bottleType = type
            bottle.amountFedInOz = oz
            ModelMgr.save(bottle)
        }
        var list = openList(BottleActivity::class.java)
        fun swipeDelete(type: String) {
            val recycler = recycler(list, R.id.bottleRecyclerView)
            val row = recycler.findContainingItemView(textViews(recycler, type).single())!!
            // Calls onItemDismiss at the row's adapter position, as a swipe would.
            list.mAdapter.onItemDismiss(recycler.getChildAdapterPosition(row))
            // Advances the main looper by one second so tasks posted with a delay up to then also
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        swipeDelete("Formula")
        // Undo on the snackbar brings the row back and deletes nothing.
        val snackbar = textViews(list.window.decorView, "Undo").single()
        snackbar.performClick()
        settle()
        assertEquals(listOf("Breast Milk", "Formula"), shown(list, R.id.recyclerBottleTypeTextView).sorted())

        // Leaving the list commits the pending delete; formula does not go into the breast milk stock.
        swipeDelete("Formula")
        // Leaving while the delete is still pending commits it; formula is not breast milk, so the
        // stock stays at 10.
        list.onBackPressed()
        assertEquals(10f, inventory, 0.001f)
        // The list is opened again after the previous one was left with back.
        list = openList(BottleActivity::class.java)
        swipeDelete("Breast Milk")
        list.onBackPressed()
        // Deleting the 4 oz breast milk bottle adds it back: 10 + 4 = 14.
        assertEquals(14f, inventory, 0.001f)
        // A fresh list shows no bottle rows, so both deletes were stored.
        assertEquals(emptyList<String>(), shown(openList(BottleActivity::class.java), R.id.recyclerBottleTypeTextView))
    }
}
