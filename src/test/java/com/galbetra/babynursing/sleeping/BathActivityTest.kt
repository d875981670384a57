package com.galbetra.babynursing.sleeping

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.bath.BathActivity
import com.galbetra.babynursing.bath.BathDetailActivity
import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.shared.CustomTypeActivity
import com.galbetra.babynursing.types.CustomTypes
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.types.TrackingType
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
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
class BathActivityTest : ListScreenTest() {

    @Before
    fun setUp() {
        startWithBaby()
        // What the first-run setup stores for bath time.
        val setting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeBath)
        UserSettings.instance.bathTimeTrackingSetting = setting
        UserSettings.instance.bathTimeSetting = setting.id
        UserSettings.instance.hasBathSettingsChanged = false
        ModelMgr.save(setting)
    }

    /** Types a new item on the item screen and takes Done, as the keyboard's Enter does. */
    private fun enterItem(detail: Activity, field: Int, name: String) {
        tap(detail, field)
        val items = follow(detail, CustomTypeActivity::class.java)
        items.findViewById<EditText>(R.id.customTypeEditText).setText(name)
        items.onDoneClick(items.findViewById(R.id.customTypeEditText))
        shadowOf(detail).receiveResult(Intent(detail, CustomTypeActivity::class.java), shadowOf(items).resultCode, shadowOf(items).resultIntent)
        settle()
    }

    @Test
    fun bathWithTwoItemsShowsThem() {
        val list = openList(BathActivity::class.java)
        tap(list, R.id.toolbarAddImageView)
        val detail = follow(list, BathDetailActivity::class.java)
        enterItem(detail, R.id.soapTextView, "Lavender")
        enterItem(detail, R.id.toysTextView, "Duck")
        tap(detail, R.id.toolbarDoneTextView)
        returnTo(list, detail)

        val rows = rows(list, R.id.bathRecyclerView)
        assertEquals("Today (daily averages) 1.0 baths 30.0 mins avg 30.0 mins total", rows[0])
        // the saved bath, opened again, shows both items
        list.findViewById<RecyclerView>(R.id.bathRecyclerView).getChildAt(1).performClick()
        val saved = follow(list, BathDetailActivity::class.java)
        assertEquals("Lavender", saved.findViewById<TextView>(R.id.soapTextView).text.toString())
        assertEquals("Duck", saved.findViewById<TextView>(R.id.toysTextView).text.toString())
        // the typed items are kept as bath types, offered again next time
        assertEquals(listOf("Lavender"), CustomTypesCouchMgr.customTypes(CustomTypes.BathSoap.ordinal).map { it.name })
        assertEquals(listOf("Duck"), CustomTypesCouchMgr.customTypes(CustomTypes.BathToy.ordinal).map { it.name })
    }
}
