package com.galbetra.babynursing.bottle

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.types.CustomTypes
import com.galbetra.babynursing.types.TrackingType
import java.util.Date
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A fresh database with one baby, the bottle and pumping settings setup makes, and two bottle types. */
fun freshBaby(): Application {
    val app = RuntimeEnvironment.getApplication()
    StartApp.context = app
    CouchLiteMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    val us = UserSettings()
    UserSettings.instance = us
    CouchLiteMgr.getInstance(app).saveBaby("Emma", false, Date(System.currentTimeMillis() - 30L * 86_400_000), "O+")
    CurrentBaby.instance.load()
    us.bottleTrackingSetting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeBottle)
    us.bottleSetting = us.bottleTrackingSetting!!.id
    us.pumpingTrackingSetting = SettingsCouchMgr.insertPumpingTrackingSetting()
    us.pumpingSetting = us.pumpingTrackingSetting!!.id
    ModelMgr.save(us.bottleTrackingSetting)
    ModelMgr.save(us.pumpingTrackingSetting)
    for (name in listOf("Breast Milk", "Formula")) {
        ModelMgr.save(CustomTypesCouchMgr.insertNewCustomType(name, CustomTypes.BottleType.ordinal, 1.0))
    }
    return app
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The on-screen TextViews under [view] whose text matches, e.g. a recycler row's name. */
fun textViews(view: View, text: String): List<TextView> = when (view) {
    is TextView -> if (view.text.toString() == text) listOf(view) else emptyList()
    is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it), text) }
    else -> emptyList()
}

fun allTexts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { allTexts(view.getChildAt(it)) }
    else -> emptyList()
}

fun pickers(v: View): List<NumberPicker> = when (v) {
    is NumberPicker -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { pickers(v.getChildAt(it)) }
    else -> emptyList()
}

/** The on-screen views under [view] with this id, e.g. the total of each pumping row. */
fun viewsWithId(view: View, id: Int): List<View> =
    (if (view.id == id) listOf(view) else emptyList()) +
        (if (view is ViewGroup) (0 until view.childCount).flatMap { viewsWithId(view.getChildAt(it), id) } else emptyList())

/** Taps the filter row of the bottle settings, then the named type on the filter screen, and hands its result back. */
fun pickBottleFilter(settings: BottleTrackingSettingActivity, name: String) {
    settings.findViewById<View>(R.id.filterByBottleLinearLayout).performClick()
    val started = shadowOf(settings).nextStartedActivityForResult
    val filter = Robolectric.buildActivity(BottleFilterActivity::class.java, started.intent).setup().get()
    idle()
    val list = filter.findViewById<RecyclerView>(R.id.bottleFilterRecyclerView)
    val rows = allTexts(list)
    assertEquals("All Bottle Types", rows.first())
    assertEquals(listOf("Breast Milk", "Formula"), rows.drop(1).sorted())
    list.findContainingItemView(textViews(list, name).single())!!.performClick()
    assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
    shadowOf(settings).receiveResult(started.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
}
