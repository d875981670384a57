/*
 * Tests the pumping settings screen. Turning inventory tracking on sums the saved pumpings into
 * the stock, and turning it off after the confirm dialog sets the stock to zero. A stock set by
 * hand is saved along with the amount data type. Settings are written when the screen is left, so
 * checks through TrackingSettingsMgr come after onBackPressed.
 */
package com.galbetra.babynursing.bottle

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.pumping.PumpingCouchMgr
import com.galbetra.babynursing.pumping.PumpingTrackingSettingActivity
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.types.DataType
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PumpingSettingsTest : BottleScreenTest() {
    @Before
    fun setUp() = startWithBottles()

    // PumpingActivity.settingsTapped opens the settings for a result.
    private fun open() = Robolectric.buildActivity(PumpingTrackingSettingActivity::class.java,
        Intent(app, PumpingTrackingSettingActivity::class.java)).setup().get()

    @Test
    fun inventorySwitchRecountsPumpingsAndTurningItOffClearsIt() {
        // Two pumpings, 3.5 + 2 = 5.5 oz, are dated an hour ago so they are already in the past.
        for (oz in listOf(3.5f, 2f)) {
            val pumping = PumpingCouchMgr.insertPumping(Pumping(CurrentBaby.instance.id))
            pumping.amountFedInOz = oz
            pumping.startTime = Date(System.currentTimeMillis() - 3_600_000)
            ModelMgr.save(pumping)
        }
        val settings = open()
        val switch = settings.findViewById<Switch>(R.id.pumpingSettingSwitch)
        // startWithBottles was called without a stock, so tracking starts off.
        assertFalse(switch.isChecked)

        switch.performClick()
        // Turning tracking on fills the stock with the sum of the saved pumpings, 5.5 oz.
        assertEquals("5.5 ozs", settings.findViewById<TextView>(R.id.pumpingSettingInventoryTextView).text.toString())
        settings.onBackPressed()
        assertTrue(TrackingSettingsMgr.pumpingTrackingSettings().isTrackingInventory)
        assertEquals(5.5f, TrackingSettingsMgr.pumpingTrackingSettings().breastMilkInventoryAmountInOzData, 0.001f)

        val again = open()
        again.findViewById<Switch>(R.id.pumpingSettingSwitch).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The stock is cleared, shown with the singular "oz".
        assertEquals("0.0 oz", again.findViewById<TextView>(R.id.pumpingSettingInventoryTextView).text.toString())
        again.onBackPressed()
        assertFalse(TrackingSettingsMgr.pumpingTrackingSettings().isTrackingInventory)
        assertEquals(0f, TrackingSettingsMgr.pumpingTrackingSettings().breastMilkInventoryAmountInOzData, 0.001f)
    }

    @Test
    fun inventoryEditedByHandAndAmountChosenAreSaved() {
        val settings = open()
        // amountButton picks the amount data type, which is checked after saving.
        settings.findViewById<View>(R.id.amountButton).performClick()
        // Picker values 12 and 5 give 12.5 oz.
        pickInDialog(settings, R.id.pumpingSettingsInventoryRelativeLayout, 12, 5)
        assertEquals("12.5 ozs", settings.findViewById<TextView>(R.id.pumpingSettingInventoryTextView).text.toString())
        settings.onBackPressed()
        val saved = TrackingSettingsMgr.pumpingTrackingSettings()
        assertEquals(12.5f, saved.breastMilkInventoryAmountInOzData, 0.001f)
        assertEquals(DataType.Amount.ordinal, saved.dataType)
    }
}
