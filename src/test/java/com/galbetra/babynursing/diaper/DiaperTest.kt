/*
 * Drives the diaper list, its detail screen and the diaper settings. The tests check that logging
 * a diaper drawn from an inventory takes one from its stock, and that deleting it from the detail
 * screen or by swipe gives it back. They also check that today's section counts Wet and BM and
 * that a stock can be added and removed in the settings. Before each test there is a fresh
 * database with one baby, a new UserSettings and a stored diaper tracking setting. The helpers
 * read rows from the recycler after it is laid out tall enough to hold them all.
 */
package com.galbetra.babynursing.diaper

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.DiaperInventory
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.TwoDimRecyclerAdapter
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DiaperTest : ListScreenTest() {
    @Before
    fun babyWithFreshDatabase() {
        // A fixed past birth date. startWithBaby sets the zone so that the current time is local
        // noon, so entries made during the test fall on today.
        startWithBaby(Date(1_600_000_000_000))
        // UserSettings keeps its instance for the whole process.
        UserSettings.instance = UserSettings()
        // The diaper settings the setup screens store: today's range, today's total.
        val settings = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeDiaper)
        // The setting is saved and its id linked in UserSettings, so the list reads it.
        ModelMgr.save(settings)
        UserSettings.instance.diaperSetting = settings.id
    }

    /**
     * Inserts and saves a stock of the given amount. It then adds its id to UserSettings'
     * inventory list and sets hasDiaperInventory.
     */
    private fun inventoryOf(amount: Int): DiaperInventory {
        val inventory = DiaperCouchMgr.insertDiaperInventory(DiaperInventory().apply {
            brand = "Huggies"; size = "2"; this.amount = amount
        })
        ModelMgr.save(inventory)
        UserSettings.instance.diaperInventory.add(inventory.id)
        UserSettings.instance.hasDiaperInventory = true
        return inventory
    }

    /**
     * Reads the amount back from the database rather than from the object in hand, so changes made
     * by the screens show. The result is null once the record is gone.
     */
    private fun amountLeft(inventory: DiaperInventory) =
        ModelMgr.modelForId(inventory.id, DiaperInventory::class.java)?.amount

    /** Title and Wet / BM / Total figures of the list's first row, today's section. */
    private fun todaysSection(list: DiaperActivity): List<String> {
        // Child 0 of the laid-out list is today's summary header. Its fields read in order as
        // title, Wet label and count, BM in the average slots, then the total label and total.
        val row = recycler(list, R.id.diaperRecyclerView).getChildAt(0)
        return listOf(R.id.listItemSummaryHeaderTextView, R.id.summaryTypeLabelTextView, R.id.summaryAmountCountTextView,
            R.id.summaryDataTypeAvgTextView, R.id.summaryAmountAverageTextView,
            R.id.summaryDataTypeTotalTextView, R.id.summaryTotalAmountTextView)
            .map { row.findViewById<TextView>(it).text.toString() }
    }

    /**
     * Keeps only rows whose view type is Tracking, dropping section headers and the summary.
     */
    private fun diaperRows(list: DiaperActivity): List<View> {
        val recycler = recycler(list, R.id.diaperRecyclerView)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .filter { recycler.getChildViewHolder(it).itemViewType == TwoDimRecyclerAdapter.TrackingItemTypes.Tracking.ordinal }
    }

    private fun soiled(row: View) = row.findViewById<TextView>(R.id.diaperSoiledTypeTextView).text.toString()

    /** Add on the list, pick the inventory, tap the soiled type, Done; the result goes back to the list. */
    private fun logDiaper(list: DiaperActivity, soiledButton: Int) {
        // Add starts the detail screen for a result; follow checks the class and builds it from
        // that intent.
        tap(list, R.id.toolbarAddImageView)
        val detail = follow(list, DiaperDetailActivity::class.java)
        // The inventory field opens a dialog, and its positive button takes the selected stock,
        // the only one these tests store.
        detail.findViewById<View>(R.id.diaperInventoryTextView).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        detail.findViewById<View>(soiledButton).performClick()
        detail.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        // Done must finish the detail screen, or no result would be handed back to the list.
        assertTrue(detail.isFinishing)
        returnTo(list, detail)
    }

    @Test
    fun loggingFromTheInventoryTakesOneEachAndDeletingGivesItBack() {
        val inventory = inventoryOf(10)
        val list = openList(DiaperActivity::class.java)

        logDiaper(list, R.id.wetButton)
        logDiaper(list, R.id.bowelMovementButton)

        // Two diapers logged from a stock of 10 leave 8.
        assertEquals(8, amountLeft(inventory))
        // Today's section: Wet 1, BM 1, Total 2.
        assertEquals(listOf("Today", "Wet", "1", "BM", "1", "Total", "2"), todaysSection(list))

        // Open the wet diaper from its row and delete it.
        diaperRows(list).first { soiled(it) == "Wet" }.performClick()
        // The row tap starts the detail screen for a result, which is built from that intent.
        val started = shadowOf(list).nextStartedActivityForResult
        val detail = Robolectric.buildActivity(DiaperDetailActivity::class.java, started.intent).setup().get()
        detail.findViewById<View>(R.id.detailDeleteButton).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // Deleting the wet diaper gives one back: 8 + 1 = 9.
        assertEquals(9, amountLeft(inventory))
        // The detail screen reports RESULT_OK to the list after the delete.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
    }

    @Test
    fun listShowsTodaysDiapersAndSwipeDeleteCreditsTheInventory() {
        // A stock of 8. The two diapers are saved straight to the database as inventory-tracked,
        // so the stock is not lowered for them.
        val inventory = inventoryOf(8)
        val baby = CurrentBaby.getInstance().id
        for (soiled in listOf("Wet", "BM")) {
            ModelMgr.save(DiaperCouchMgr.insertDiaper(Diaper(baby).apply {
                soiledType = soiled; brand = "Huggies"; diaperSize = "2"; inventoryTracked = true
            }))
        }
        val list = openList(DiaperActivity::class.java)

        assertEquals(listOf("Today", "Wet", "1", "BM", "1", "Total", "2"), todaysSection(list))
        val rows = diaperRows(list)
        // Both diaper rows show, in either order.
        assertEquals(setOf("Wet", "BM"), rows.map { soiled(it) }.toSet())
        // Each row shows brand and size joined with a dash.
        assertTrue(rows.all { it.findViewById<TextView>(R.id.diaperBrandTextView).text == "Huggies - 2" })

        // The swipe's red button dismisses the row; leaving the screen commits the pending delete.
        list.adapter.onItemDismiss(1)
        idle()
        list.onBackPressed()
        idle()

        // The swiped diaper was inventory-tracked, so the stock goes from 8 to 9.
        assertEquals(9, amountLeft(inventory))
        // Only one diaper remains; the range from epoch 0 to a minute ahead covers every entry.
        assertEquals(1, DiaperCouchMgr.diapers(baby, Date(0), Date(Date().time + 60_000)).size)
    }

    @Test
    fun inventoryIsAddedAndDeletedFromTheSettings() {
        val settings = Robolectric.buildActivity(DiaperTrackingSettingsActivity::class.java,
            Intent(app, DiaperTrackingSettingsActivity::class.java)).setup().get()
        // The inventory switch is turned on before the add link is tapped.
        settings.findViewById<View>(R.id.diaperInventorySwitch).performClick()
        settings.findViewById<View>(R.id.addDiaperTextView).performClick()
        // The editor is started for a result, and its intent is reused to hand the editor's result
        // back to the settings.
        val add = shadowOf(settings).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(DiaperInventoryActivity::class.java, add.intent).setup().get()

        // Brand and size come back from the custom type screen.
        for ((row, value) in listOf(R.id.diaperBrandTextView to "Huggies", R.id.diaperSizeTextView to "2")) {
            editor.findViewById<View>(row).performClick()
            val pick = shadowOf(editor).nextStartedActivityForResult
            // The custom type screen's answer is given directly: RESULT_OK with the value under
            // KEY_CUSTOM_TYPE.
            shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra(Extra.KEY_CUSTOM_TYPE.name, value))
        }
        editor.findViewById<EditText>(R.id.diaperAmountEditText).setText("10")
        editor.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        // The editor's result is passed back so the settings list shows the new stock.
        shadowOf(settings).receiveResult(add.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)

        val recycler = recycler(settings, R.id.diaperInventoryRecyclerView)
        // The new stock's row shows brand with size, then the count.
        assertEquals(listOf("Huggies - 2", "10 diapers"), texts(recycler.getChildAt(0)))
        // single fails unless exactly one inventory id is linked.
        val id = UserSettings.instance.diaperInventory.single()
        assertEquals(10, ModelMgr.modelForId(id, DiaperInventory::class.java)?.amount)

        // Tapping the row opens it again; Delete removes it from the list and the settings.
        recycler.getChildAt(0).performClick()
        val edit = shadowOf(settings).nextStartedActivityForResult
        val editor2 = Robolectric.buildActivity(DiaperInventoryActivity::class.java, edit.intent).setup().get()
        // This delete confirmation is cast to the androidx AlertDialog, unlike the framework
        // dialogs used elsewhere in this test.
        editor2.findViewById<View>(R.id.diaperDeleteButton).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        shadowOf(settings).receiveResult(edit.intent, shadowOf(editor2).resultCode, shadowOf(editor2).resultIntent)

        // The settings list is empty and the id is unlinked from UserSettings.
        assertEquals(0, recycler.adapter?.itemCount)
        assertTrue(UserSettings.instance.diaperInventory.isEmpty())
        settings.onBackPressed()
        // Leaving the settings keeps hasDiaperInventory on, even with no stock left.
        assertTrue(UserSettings.instance.hasDiaperInventory)
    }

    @Test
    fun todayPickedForYesterdaysLateDiaperIsRefused() {
        // An empty list; Add opens a new diaper's detail screen.
        val list = openList(DiaperActivity::class.java)
        tap(list, R.id.toolbarAddImageView)
        // a new diaper
        assertTodayRefusedAfterYesterdayLate(follow(list, DiaperDetailActivity::class.java), R.id.dateTextView, R.id.timeTextView)
    }
}
