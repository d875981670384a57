package com.galbetra.babynursing.diary

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.birth.BirthActivity
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.setup.SetupPresenter
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The baby's profile, opened from the main screen's cover page with startActivityForResult. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BirthTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        StartApp.context = app
        CouchLiteMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        CouchLiteMgr.getInstance(app).saveBaby("Emma", false, Date(System.currentTimeMillis() - 30L * 86_400_000), "O+")
        CurrentBaby.instance.load()
        SetupPresenter.setupSettings(UserSettings.instance)
    }

    private fun openProfile(): BirthActivity =
        Robolectric.buildActivity(BirthActivity::class.java, Intent(app, BirthActivity::class.java)).setup().get()

    private fun tapText(activity: BirthActivity, text: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text && view.hasOnClickListeners() -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(activity.window.decorView)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun renamingTheBabySavesTheNewNameAndBirthRecord() {
        val profile = openProfile()
        assertEquals("Emma", profile.findViewById<EditText>(R.id.nameEditText).text.toString())
        profile.findViewById<EditText>(R.id.nameEditText).setText("Lily")
        tapText(profile, app.getString(R.string.auto_done))

        assertTrue(profile.isFinishing)
        assertEquals("Lily", ModelMgr.modelForId(CurrentBaby.instance.id, Baby::class.java)!!.name)
        assertEquals("Lily was born!", DiaryPresenter.getIsBornRecord()!!.diary)
    }

    @Test
    fun addingABabyWhileUnpaidOffersPremium() {
        val profile = openProfile()
        tapText(profile, app.getString(R.string.auto_add))

        val offer = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(app.getString(R.string.mult_baby_body), offer.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Get Premium", offer.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals(1, CouchLiteMgr.getInstance(app).getBabyCount())
    }
}
