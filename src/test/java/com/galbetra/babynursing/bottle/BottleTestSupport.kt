/*
 * Holds the setup and view helpers shared by the bottle and pumping tests. startWithBottles builds
 * a baby, links new bottle and pumping tracking settings into a fresh UserSettings, adds two
 * bottle types and, when a stock is given, turns on a breast milk inventory. detail and
 * pickBottleFilter stand in for the Android result round trip: they build the started activity
 * from the popped intent, drive it, and feed its result code and intent back through
 * receiveResult. The free functions walk view trees depth first to find texts and views by id, and
 * idle runs the main looper's due work so posted UI updates land before assertions.
 */
package com.galbetra.babynursing.bottle

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.types.CustomTypes
import com.galbetra.babynursing.types.TrackingType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the bottle and pumping tests share: [ListScreenTest]'s fresh database, and the screens they open for a result. */
abstract class BottleScreenTest : ListScreenTest() {
    /** A fresh baby with the bottle and pumping settings setup makes, and two bottle types; with a [stock], pumping keeps a breast milk inventory of that many ounces. */
    protected fun startWithBottles(stock: Float? = null) {
        startWithBaby()
        // A fresh UserSettings replaces any earlier test's, so the settings below belong to the
        // new baby.
        UserSettings.instance = UserSettings()
        val us = UserSettings.instance
        us.bottleTrackingSetting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeBottle)
        // Both the setting object and its id are stored, so the two stay in step.
        us.bottleSetting = us.bottleTrackingSetting!!.id
        us.pumpingTrackingSetting = SettingsCouchMgr.insertPumpingTrackingSetting()
        us.pumpingSetting = us.pumpingTrackingSetting!!.id
        ModelMgr.save(us.bottleTrackingSetting)
        ModelMgr.save(us.pumpingTrackingSetting)
        for (name in listOf("Breast Milk", "Formula")) {
            ModelMgr.save(CustomTypesCouchMgr.insertNewCustomType(name, CustomTypes.BottleType.ordinal, 1.0))
        }
        if (stock != null) {
            // The inventory lives in the stored pumping settings, so it is read, changed and saved
            // back; inventory reads the same record later.
            val pumping = TrackingSettingsMgr.pumpingTrackingSettings()
            pumping.isTrackingInventory = true
            pumping.breastMilkInventoryAmountInOzData = stock
            ModelMgr.save(pumping)
        }
    }

    /** The breast milk inventory, in ounces. */
    protected val inventory get() = TrackingSettingsMgr.pumpingTrackingSettings().breastMilkInventoryAmountInOzData

    /** Runs the detail screen the list started, lets [act] fill it, and hands its result back to the list. */
    protected fun <T : Activity> detail(list: Activity, cls: Class<T>, act: (T) -> Unit) {
        // Skips the location permission requests earlier detail screens made.
        val started = generateSequence { shadowOf(list).nextStartedActivityForResult }.first { it.intent.action == null }
        // Builds the detail screen from the popped request's intent, carrying whatever extras the
        // list set.
        val detail = Robolectric.buildActivity(cls, started.intent).setup().get()
        act(detail)
        // act must end the detail screen, for example with Done or a confirmed delete, or there is
        // no result to hand back.
        assertTrue(detail.isFinishing)
        shadowOf(list).receiveResult(started.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        // Lets the list apply the result and redraw before the caller checks it.
        settle()
    }
}

/**
 * Runs the tasks on the main looper that are due now; delayed tasks wait until the clock is
 * advanced.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The on-screen TextViews under [view] whose text matches, e.g. a recycler row's name. */
fun textViews(view: View, text: String): List<TextView> = when (view) {
    is TextView -> if (view.text.toString() == text) listOf(view) else emptyList()
    is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it), text) }
    else -> emptyList()
}

/**
 * Every text under the view in depth-first order, empty ones included, unlike textViews, which
 * keeps only matches.
 */
fun allTexts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { allTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The on-screen views under [view] with this id, e.g. the total of each pumping row. */
fun viewsWithId(view: View, id: Int): List<View> =
    (if (view.id == id) listOf(view) else emptyList()) +
        (if (view is ViewGroup) (0 until view.childCount).flatMap { viewsWithId(view.getChildAt(it), id) } else emptyList())

/** Taps the filter row of the bottle settings, then the named type on the filter screen, and hands its result back. */
fun pickBottleFilter(settings: BottleTrackingSettingActivity, name: String) {
    // Taps the filter row, which starts the filter screen for a result.
    settings.findViewById<View>(R.id.filterByBottleLinearLayout).performClick()
    val started = shadowOf(settings).nextStartedActivityForResult
    val filter = Robolectric.buildActivity(BottleFilterActivity::class.java, started.intent).setup().get()
    idle()
    val list = filter.findViewById<RecyclerView>(R.id.bottleFilterRecyclerView)
    val rows = allTexts(list)
    // "All Bottle Types" is always the first row, and the two types follow in either order.
    assertEquals("All Bottle Types", rows.first())
    assertEquals(listOf("Breast Milk", "Formula"), rows.drop(1).sorted())
    list.findContainingItemView(textViews(list, name).single())!!.performClick()
    // The tap must set RESULT_OK before the result is handed back to the settings screen.
    assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
    shadowOf(settings).receiveResult(started.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
}
