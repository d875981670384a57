/*
 * Checks that the bottle type filter picked on the bottle settings screen is stored in the bottle
 * tracking settings, and that picking "All Bottle Types" clears it. Each screen is built straight
 * from an intent. The stored list is read only after onBackPressed, which is when the screen
 * writes its choice.
 */
package com.galbetra.babynursing.bottle

import android.app.Application
import android.content.Intent
import android.widget.TextView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BottleSettingsTest : BottleScreenTest() {
    @Before
    fun setUp() = startWithBottles()

    // BottleActivity.settingsTapped opens the settings for a result.
    private fun openSettings() = Robolectric.buildActivity(BottleTrackingSettingActivity::class.java,
        Intent(app, BottleTrackingSettingActivity::class.java)).setup().get()

    @Test
    fun filterPickedInSettingsIsSavedAndAllClearsIt() {
        val settings = openSettings()
        val typeText = settings.findViewById<TextView>(R.id.bottleTypeTextView)
        // With no filter stored, the row reads "All".
        assertEquals("All", typeText.text.toString())
        pickBottleFilter(settings, "Formula")
        assertEquals("Formula", typeText.text.toString())
        settings.onBackPressed()
        // stringData1 holds the filter's type names; one pick gives a one-item list.
        assertEquals(listOf("Formula"), TrackingSettingsMgr.bottleTrackingSettings().stringData1.toList())

        val again = openSettings()
        // A new screen reads the saved filter back into its label.
        assertEquals("Formula", again.findViewById<TextView>(R.id.bottleTypeTextView).text.toString())
        pickBottleFilter(again, "All Bottle Types")
        again.onBackPressed()
        // An empty list means no filter, which the next screen shows as "All".
        assertEquals(emptyList<String>(), TrackingSettingsMgr.bottleTrackingSettings().stringData1.toList())
        assertEquals("All", openSettings().findViewById<TextView>(R.id.bottleTypeTextView).text.toString())
    }
}
