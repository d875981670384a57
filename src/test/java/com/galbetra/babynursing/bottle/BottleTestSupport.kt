package com.galbetra.babynursing.bottle

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
