/*
 * Drives CustomTypeActivity as the nursing detail screen does, for nursing positions, and checks
 * what CustomTypesCouchMgr stores and what result the screen returns. add() opens a new screen,
 * types a name and taps Done. laidOut() forces a layout so rows have view holders that can be
 * clicked. An empty name cancels, a new name is stored and returned, and dragging a row and then
 * picking one saves the new order. Dismissing a row removes it after its animation ends.
 */
package com.galbetra.babynursing.shared

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.types.CustomTypes
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomTypeActivityTest {

    // As the nursing detail screen opens its position picker.
    private fun start(): CustomTypeActivity {
        // The extra names the nursing tracking type, which selects the nursing-position list.
        val intent = Intent(RuntimeEnvironment.getApplication(), CustomTypeActivity::class.java)
            .putExtra(Extra.KEY_CUSTOM_TYPE.name, TrackingType.TrackingTypeNursing.name)
        return Robolectric.buildActivity(CustomTypeActivity::class.java, intent).setup().get()
    }

    /**
     * Uses a new screen for each name, so every call gets its own result code and intent.
     */
    private fun add(name: String): CustomTypeActivity = start().also {
        it.findViewById<EditText>(R.id.customTypeEditText).setText(name)
        it.findViewById<TextView>(R.id.toolbarDoneTextView).performClick()
    }

    /**
     * Names in stored order for the nursing-position list, including whatever it already held
     * before the test.
     */
    private fun storedNames() = CustomTypesCouchMgr.customTypes(CustomTypes.NursingPosition.ordinal).map { it.name }

    /**
     * Measures with unspecified sizes, then lays out at 480 × 2000. Without a layout there would
     * be no view holders for clicks.
     */
    private fun laidOut(activity: CustomTypeActivity) = activity.findViewById<RecyclerView>(R.id.customTypesRecyclerView).apply {
        measure(0, 0)
        layout(0, 0, 480, 2000)
    }

    @Test
    fun addsPicksReordersAndDeletesPositions() {
        val before = storedNames()
        // An empty name leaves a cancelled result and adds nothing to the store.
        val empty = add("")
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).resultCode)
        assertEquals(before, storedNames())

        val added = add("Cradle")
        assertEquals(Activity.RESULT_OK, shadowOf(added).resultCode)
        assertEquals("Cradle", shadowOf(added).resultIntent.getStringExtra(Extra.KEY_CUSTOM_TYPE.name))
        add("Football")
        // Newly added names come first, so Football, added last, comes before Cradle. The filter
        // leaves out any other stored positions.
        assertEquals(listOf("Football", "Cradle"), storedNames().filter { it in setOf("Cradle", "Football") })

        // Drag Football below Cradle, then pick it: the new order is saved with the pick.
        val picker = start()
        val recycler = laidOut(picker)
        val position = picker.adapter.mPositionList.indexOfFirst { it.name == "Football" }
        // Moves Football down one place, directly below Cradle.
        picker.adapter.onItemMove(position, position + 1)
        // Lays out again so the view holder at the new position shows Football.
        laidOut(picker)
        // The click both returns Football as the pick and saves the reordered list.
        recycler.findViewHolderForAdapterPosition(position + 1)!!.itemView.performClick()
        assertEquals("Football", shadowOf(picker).resultIntent.getStringExtra(Extra.KEY_CUSTOM_TYPE.name))
        assertEquals(listOf("Cradle", "Football"), storedNames().filter { it in setOf("Cradle", "Football") })

        // The swipe's delete button removes the row once its collapse animation ends.
        val deleter = start()
        laidOut(deleter)
        // Dismisses Cradle through the adapter, as the swipe's delete button does.
        deleter.adapter.onItemDismiss(deleter.adapter.mPositionList.indexOfFirst { it.name == "Cradle" })
        // Runs the clock two seconds ahead so the collapse animation can end and the row can be
        // removed from the store.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("Football"), storedNames().filter { it in setOf("Cradle", "Football") })
    }
}
