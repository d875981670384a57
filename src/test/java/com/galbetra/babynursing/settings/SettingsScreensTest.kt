package com.galbetra.babynursing.settings

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.gdpr.GDPRActivity2
import com.galbetra.babynursing.gdpr.GdprActivity1
import com.galbetra.babynursing.main.MainActivity
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.types.WeightType
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreensTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        StartApp.context = app
        // CouchLiteMgr keeps the first database it opens for the whole process; each test opens its own.
        CouchLiteMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        CouchLiteMgr.getInstance(app).saveBaby("Emma", false, Date(System.currentTimeMillis() - 30L * 86_400_000), "O+")
        CurrentBaby.instance.load()
        UserSettings.setInstance(UserSettings())
        SettingsCouchMgr.saveOrUpdate(UserSettings.instance)
    }

    private fun settle() {
        val pool = DefaultExecutorSupplier.getInstance().forBackgroundTasks()
        for (i in 0 until 3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (pool.activeCount == 0 && pool.queue.isEmpty()) break
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { settle() }

    /** The settings as the main screen loads them at start. */
    private fun stored(): UserSettings = SettingsCouchMgr.userSettingInstance()!!

    @Test
    fun unitChoiceIsSavedWhenLeavingThroughTheBottomBar() {
        // the main screen's bar starts Settings this way
        val settings = open(SettingsActivity::class.java,
            Intent(app, SettingsActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        settings.findViewById<View>(R.id.weightKilogramButton).performClick()
        settings.findViewById<View>(R.id.amountConsumedMilliliterButton).performClick()

        settings.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_home

        assertEquals(WeightType.Kg.typeName, stored().weightMetric)
        assertEquals(VolumeType.Ml.typeName, stored().volumeMetric)
        assertTrue(settings.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
    }
}
