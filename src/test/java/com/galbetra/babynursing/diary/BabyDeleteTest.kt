package com.galbetra.babynursing.diary

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.model.CurrentBaby
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Deleting a baby on its profile, opened from the main screen's cover. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowUriImageView::class])
class BabyDeleteTest : CoverScreenTest() {

    @Test
    fun theOnlyBabyCannotBeDeleted() {
        val profile = openProfile(openMain())
        tap(profile, R.id.deleteButton)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(1, CouchLiteMgr.getInstance(app).getBabyCount())
    }

    @Test
    fun withTwoBabiesTheShownOneIsDeletedAndTheOtherShows() {
        CouchLiteMgr.getInstance(app).saveBaby("Noah", true, Date(System.currentTimeMillis() - 5L * 86_400_000), "A+")
        CurrentBaby.instance.load()
        val main = openMain()
        val shown = CurrentBaby.instance.name
        val profile = openProfile(main)
        tap(profile, R.id.deleteButton)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(profile.isFinishing)
        returnTo(main, profile)

        assertEquals(1, CouchLiteMgr.getInstance(app).getBabyCount())
        val other = if (shown == "Emma") "Noah" else "Emma"
        assertEquals(other, CurrentBaby.instance.name)
        assertEquals(other, cover(main).nameTextView.text.toString())
    }
}
