package com.galbetra.babynursing.diary

import android.app.Application
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.CurrentBaby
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
}
