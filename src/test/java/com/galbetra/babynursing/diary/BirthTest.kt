package com.galbetra.babynursing.diary

import android.app.Application
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.CurrentBaby
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The baby's profile, opened from the main screen's cover page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowUriImageView::class])
class BirthTest : CoverScreenTest() {
    @Test
    fun renamingTheBabySavesTheNewNameAndBirthRecordAndTheCoverShowsIt() {
        val main = openMain()
        val profile = openProfile(main)
        assertEquals("Emma", profile.findViewById<EditText>(R.id.nameEditText).text.toString())
        profile.findViewById<EditText>(R.id.nameEditText).setText("Lily")
        tapIn(profile.window.decorView, app.getString(R.string.auto_done))

        assertTrue(profile.isFinishing)
        assertEquals("Lily", ModelMgr.modelForId(CurrentBaby.instance.id, Baby::class.java)!!.name)
        assertEquals("Lily was born!", DiaryPresenter.getIsBornRecord()!!.diary)
        returnTo(main, profile)
        assertEquals("Lily", cover(main).nameTextView.text.toString())
    }

    @Test
    fun addingABabyWhileUnpaidOffersPremium() {
        val profile = openProfile(openMain())
        tapIn(profile.window.decorView, app.getString(R.string.auto_add))

        val offer = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(app.getString(R.string.mult_baby_body), offer.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Get Premium", offer.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals(1, CouchLiteMgr.getInstance(app).getBabyCount())
    }

    @Test
    fun aFutureBirthTimeIsRefusedAndAPastOneSavedAfterIt() {
        val profile = openProfile(openMain())
        val today = Calendar.getInstance()
        profile.findViewById<View>(R.id.birthdayDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        fun birthTime(hour: Int) {
            profile.findViewById<View>(R.id.birthdayTime).performClick()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, 0) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // it is local noon: 6 PM today is still ahead
        birthTime(18)
        tapIn(profile.window.decorView, app.getString(R.string.auto_done))
        val refusal = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("You cannot enter a time in the future.", refusal.findViewById<TextView>(android.R.id.message)!!.text.toString())
        refusal.dismiss()

        birthTime(11)
        tapIn(profile.window.decorView, app.getString(R.string.auto_done))
        assertTrue(profile.isFinishing)
        val saved = Calendar.getInstance().apply { time = ModelMgr.modelForId(CurrentBaby.instance.id, Baby::class.java)!!.birthday }
        assertEquals(listOf(today.get(Calendar.DAY_OF_YEAR), 11, 0), listOf(saved.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.HOUR_OF_DAY), saved.get(Calendar.MINUTE)))
    }
}
