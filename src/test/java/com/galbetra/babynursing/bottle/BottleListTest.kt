package com.galbetra.babynursing.bottle

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import java.time.Duration
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.CustomTypeActivity
import com.galbetra.babynursing.types.TrackingType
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
class BottleListTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = freshBaby()
        val pumping = TrackingSettingsMgr.pumpingTrackingSettings()
        pumping.isTrackingInventory = true
        pumping.breastMilkInventoryAmountInOzData = 10f
        ModelMgr.save(pumping)
    }

    private val inventory get() = TrackingSettingsMgr.pumpingTrackingSettings().breastMilkInventoryAmountInOzData

    /** Opens the bottle list the way the dashboard does and waits for its sections. */
    private fun openList(): BottleActivity {
        val list = Robolectric.buildActivity(BottleActivity::class.java, Intent(app, BottleActivity::class.java)).setup().get()
        settle(list)
        return list
    }

    private fun settle(list: BottleActivity) {
        repeat(200) {
            idle()
            if (!list.presenter.loadingAtomicBoolean.get()) { idle(); return }
            Thread.sleep(10)
        }
    }

    /** Runs the started detail screen, lets [act] fill it, and hands its result back to the list. */
    private fun detail(list: BottleActivity, act: (BottleDetailActivity) -> Unit) {
        // Skips the location permission requests earlier detail screens made.
        val started = generateSequence { shadowOf(list).nextStartedActivityForResult }.first { it.intent.action == null }
        val detail = Robolectric.buildActivity(BottleDetailActivity::class.java, started.intent).setup().get()
        act(detail)
        val shadow = shadowOf(detail)
        assertTrue(detail.isFinishing)
        shadowOf(list).receiveResult(started.intent, shadow.resultCode, shadow.resultIntent)
        settle(list)
    }

    /** The filled-in texts of the bottle rows' views with this id (the summary rows leave theirs empty). */
    private fun shown(recycler: View, id: Int) = viewsWithId(recycler, id).map { (it as TextView).text.toString() }.filter { it.isNotEmpty() }

    private fun rows(list: BottleActivity) = allTexts(list.findViewById<RecyclerView>(R.id.bottleRecyclerView))

    @Test
    fun breastMilkBottleShowsInTheListTakesFromTheInventoryAndDeletingGivesItBack() {
        val list = openList()
        list.findViewById<View>(R.id.toolbarAddImageView).performClick()
        detail(list) { d ->
            // The type comes from the custom type screen, which shows what is left of the breast milk.
            d.findViewById<View>(R.id.bottleTypeTextView).performClick()
            val typeStarted = shadowOf(d).nextStartedActivityForResult
            val types = Robolectric.buildActivity(CustomTypeActivity::class.java, typeStarted.intent).setup().get()
            idle()
            val typeRows = types.findViewById<RecyclerView>(R.id.customTypesRecyclerView)
            assertTrue(allTexts(typeRows).contains("(10 oz left)"))
            (textViews(typeRows, "Breast Milk").single().parent as View).performClick()
            shadowOf(d).receiveResult(typeStarted.intent, shadowOf(types).resultCode, shadowOf(types).resultIntent)

            d.findViewById<View>(R.id.amountFedTextView).performClick()
            d.fragmentManager.executePendingTransactions()
            val dialog = (d.fragmentManager.findFragmentByTag("oz_picker") as DialogFragment).dialog as AlertDialog
            val wheels = pickers(dialog.window!!.decorView)
            wheels[0].value = 4
            wheels[1].value = 0
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals("4.0 oz", d.findViewById<TextView>(R.id.amountFedTextView).text.toString())
            d.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        }
        assertTrue(rows(list).containsAll(listOf("Breast Milk", "4.0")))
        assertEquals(6f, inventory, 0.001f)

        // Tapping the row opens it again; deleting it there puts the 4 oz back.
        val recycler = list.findViewById<RecyclerView>(R.id.bottleRecyclerView)
        recycler.findContainingItemView(textViews(recycler, "Breast Milk").single())!!.performClick()
        detail(list) { d ->
            d.findViewById<View>(R.id.detailDeleteButton).performClick()
            (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        assertTrue(!rows(list).contains("Breast Milk"))
        assertEquals(10f, inventory, 0.001f)
    }

    @Test
    fun filterFromTheSettingsShowsOnlyThatTypeInTheList() {
        for ((type, oz) in listOf("Breast Milk" to 4, "Formula" to 3)) {
            val bottle = BottleCouchMgr.insertBottle(Bottle(CurrentBaby.instance.id))
            bottle.bottleType = type
            bottle.amountFedInOz = oz
            ModelMgr.save(bottle)
        }
        val list = openList()
        val recycler = list.findViewById<RecyclerView>(R.id.bottleRecyclerView)
        assertEquals(listOf("Breast Milk", "Formula"), shown(recycler, R.id.recyclerBottleTypeTextView).sorted())

        textViews(list.window.decorView, app.getString(R.string.bottle_settings)).single().performClick()
        val started = shadowOf(list).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(BottleTrackingSettingActivity::class.java, started.intent).setup().get()
        pickBottleFilter(settings, "Formula")
        settings.onBackPressed()
        shadowOf(list).receiveResult(started.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        settle(list)
        assertEquals(listOf("Formula"), shown(recycler, R.id.recyclerBottleTypeTextView))
        assertEquals(listOf("3.0"), shown(recycler, R.id.recyclerBottleTotalTextView))
    }

    @Test
    fun swipeDeleteGivesBackOnlyBreastMilkAndUndoKeepsTheBottle() {
        for ((type, oz) in listOf("Breast Milk" to 4, "Formula" to 3)) {
            val bottle = BottleCouchMgr.insertBottle(Bottle(CurrentBaby.instance.id))
            bottle.bottleType = type
            bottle.amountFedInOz = oz
            ModelMgr.save(bottle)
        }
        var list = openList()
        fun swipeDelete(type: String) {
            val recycler = list.findViewById<RecyclerView>(R.id.bottleRecyclerView)
            val row = recycler.findContainingItemView(textViews(recycler, type).single())!!
            list.mAdapter.onItemDismiss(recycler.getChildAdapterPosition(row))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        swipeDelete("Formula")
        // Undo on the snackbar brings the row back and deletes nothing.
        val snackbar = textViews(list.window.decorView, "Undo").single()
        snackbar.performClick()
        settle(list)
        assertEquals(listOf("Breast Milk", "Formula"), shown(list.findViewById(R.id.bottleRecyclerView), R.id.recyclerBottleTypeTextView).sorted())

        // Leaving the list commits the pending delete; formula does not go into the breast milk stock.
        swipeDelete("Formula")
        list.onBackPressed()
        assertEquals(10f, inventory, 0.001f)
        list = openList()
        swipeDelete("Breast Milk")
        list.onBackPressed()
        assertEquals(14f, inventory, 0.001f)
        assertEquals(emptyList<String>(), shown(openList().findViewById(R.id.bottleRecyclerView), R.id.recyclerBottleTypeTextView))
    }
}
