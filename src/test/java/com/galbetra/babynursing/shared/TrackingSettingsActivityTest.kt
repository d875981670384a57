/*
 * Checks that a settings screen built on the shared base highlights the chosen date range and
 * summary buttons, and that pressing back returns OK and stores both choices. The bottle settings
 * screen is used, and the result is read back through the bottle settings manager.
 */
package com.galbetra.babynursing.shared

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.widget.Button
import com.galbetra.babynursing.R
import com.galbetra.babynursing.bottle.BottleTrackingSettingActivity
import com.galbetra.babynursing.bottle.BottleScreenTest
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.types.SummaryType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrackingSettingsActivityTest : BottleScreenTest() {

    @Test
    fun dateRangeAndSummaryChoicesAreSavedOnBack() {
        // Creates the bottle data and settings that the settings screen loads.
        startWithBottles()
        // A settings screen on the shared base, as the bottle list's settings button opens it.
        val settings = Robolectric.buildActivity(BottleTrackingSettingActivity::class.java,
            Intent(app, BottleTrackingSettingActivity::class.java)).setup().get()
        // Tapping this week and cumulative selects them in place of the screen's defaults.
        val week = settings.findViewById<Button>(R.id.thisWeekButton)
        week.performClick()
        settings.findViewById<Button>(R.id.cumulativeButton).performClick()
        // Selected buttons are filled and their text turns white; the others show the colour.
        assertEquals(Color.WHITE, week.currentTextColor)
        assertNotEquals(Color.WHITE, settings.findViewById<Button>(R.id.todayButton).currentTextColor)
        assertEquals(Color.WHITE, settings.findViewById<Button>(R.id.cumulativeButton).currentTextColor)

        // Back is where the choices are stored, so the saved setting is read only after it.
        settings.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        val saved = TrackingSettingsMgr.bottleTrackingSettings()
        assertEquals(TrackingSetting.DATE_SELECTION_THIS_WEEK, saved.dateSelectionData)
        // The cumulative button is stored as the `TodaysTotal` summary ordinal.
        assertEquals(SummaryType.TodaysTotal.ordinal, saved.summaryType)
    }
}
