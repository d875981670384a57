package com.galbetra.babynursing.bottle

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BottleSettingsTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = freshBaby()
    }

    // BottleActivity.settingsTapped opens the settings for a result.
    private fun openSettings() = Robolectric.buildActivity(BottleTrackingSettingActivity::class.java,
        Intent(app, BottleTrackingSettingActivity::class.java)).setup().get()

    /** Taps the filter row, then the named row of the filter screen, and hands its result back. */
    private fun pick(settings: BottleTrackingSettingActivity, name: String) {
        settings.findViewById<View>(R.id.filterByBottleLinearLayout).performClick()
        val started = shadowOf(settings).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(BottleFilterActivity::class.java, started.intent).setup().get()
        idle()
        val list = filter.findViewById<RecyclerView>(R.id.bottleFilterRecyclerView)
        assertEquals(listOf("All Bottle Types", "Breast Milk", "Formula"), allTexts(list))
        (textViews(list, name).single().parent as View).performClick()
        val filterShadow = shadowOf(filter)
        assertEquals(Activity.RESULT_OK, filterShadow.resultCode)
        shadowOf(settings).receiveResult(started.intent, filterShadow.resultCode, filterShadow.resultIntent)
    }

    @Test
    fun filterPickedInSettingsIsSavedAndAllClearsIt() {
        val settings = openSettings()
        val typeText = settings.findViewById<TextView>(R.id.bottleTypeTextView)
        assertEquals("All", typeText.text.toString())
        pick(settings, "Formula")
        assertEquals("Formula", typeText.text.toString())
        settings.onBackPressed()
        assertEquals(listOf("Formula"), TrackingSettingsMgr.bottleTrackingSettings().stringData1.toList())

        val again = openSettings()
        assertEquals("Formula", again.findViewById<TextView>(R.id.bottleTypeTextView).text.toString())
        pick(again, "All Bottle Types")
        again.onBackPressed()
        assertEquals(emptyList<String>(), TrackingSettingsMgr.bottleTrackingSettings().stringData1.toList())
        assertEquals("All", openSettings().findViewById<TextView>(R.id.bottleTypeTextView).text.toString())
    }
}
