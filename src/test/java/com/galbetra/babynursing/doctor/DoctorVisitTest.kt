/*
 * Robolectric tests for the doctor-visit screens: the visits list, the visit detail form, the
 * doctor list and the new-doctor form. Each test starts from a baby prepared by the ListScreenTest
 * base, with kg as the weight unit. Tests either tap through the screens or seed records through
 * VisitCouchMgr, MeasureCouchMgr and ModelMgr. Screens are built one at a time, so each activity
 * result is handed back by hand: the started intent is popped with nextStartedActivityForResult
 * and passed to receiveResult. Assertions check both what the screens show and what the stores
 * hold afterwards, including that a visit and its weight record point at each other.
 */
package com.galbetra.babynursing.doctor

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.measurement.MeasureCouchMgr
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Doctor
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.MeasureType
import com.galbetra.babynursing.types.WeightType
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DoctorVisitTest : ListScreenTest() {
    /**
     * Runs before every test. Replacing the shared UserSettings.instance with a kg setting is what
     * makes weights read back as "5.2 kg" below.
     */
    @Before
    fun setUp() {
        startWithBaby()
        UserSettings.instance = UserSettings().apply { weightMetric = WeightType.Kg.typeName }
    }

    /** Runs NewDoctorActivity started by [from] and returns its result to [from]. */
    private fun newDoctor(from: Activity, name: String) {
        // Pops the intent the caller launched for a result, so this must run right after the click
        // that opened NewDoctorActivity. The same intent is given back to receiveResult so the
        // caller can match its request.
        val started = shadowOf(from).nextStartedActivityForResult
        val add = Robolectric.buildActivity(NewDoctorActivity::class.java, started.intent).setup().get()
        add.findViewById<EditText>(R.id.nameEditText).setText(name)
        add.findViewById<EditText>(R.id.specialtyEditText).setText("Pediatrics")
        add.findViewById<EditText>(R.id.phoneEditText).setText("5550100")
        // Done must end the form with RESULT_OK. Its result intent is then delivered to the
        // caller's onActivityResult by receiveResult, since the two activities are not linked by a
        // real task.
        add.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        shadowOf(from).receiveResult(started.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
    }

    /** A visit with a new doctor and 5.2 kg shows in the visits list, and its weight in the measurement records. */
    @Test
    fun visitWithNewDoctorAndWeight() {
        val list = openList(VisitsActivity::class.java)
        tap(list, R.id.toolbarAddImageView)
        val detail = follow(list, VisitDetailActivity::class.java)

        detail.findViewById<View>(R.id.selectDoctorLayout).performClick()
        // "Create my own", the first choice offered while no doctor is saved.
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        // Lets the list choice's handling run before newDoctor looks for the activity it started.
        idle()
        newDoctor(detail, "Dr. Lee")
        assertEquals("Dr. Lee", detail.findViewById<TextView>(R.id.showDoctorTextView).text.toString())

        detail.findViewById<View>(R.id.visitTextView).performClick()
        val type = shadowOf(detail).nextStartedActivityForResult
        // The visit-type chooser is not run; its reply is faked with "Checkup" under
        // KEY_CUSTOM_TYPE, the same key the doctor list answers with.
        shadowOf(detail).receiveResult(type.intent, Activity.RESULT_OK, Intent().putExtra(Extra.KEY_CUSTOM_TYPE.name, "Checkup"))
        // The kg picker's answer: 5 kg and 20 hundredths.
        detail.onFinishedPickingDialogForKg("5.2 kg", 5f, 20f)
        // Done stores the visit and finishes only when the input is accepted;
        // visitBeforeBirthIsRejected covers the case where the screen stays open.
        detail.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        assertTrue(detail.isFinishing)

        // single() fails unless exactly one visit was stored, and getVisit reloads it by id, so
        // the stored fields are checked rather than the screen's object.
        val visit = VisitCouchMgr.getVisit(VisitCouchMgr.getDoctorVisits(CurrentBaby.instance.id).single().id)
        assertEquals("Dr. Lee", visit.drName)
        // The weight is stored as a measurement of type Weight, and it is linked both ways: the
        // BabySize's weightDrVisit holds the visit id, and the visit's drVisitWeight holds the
        // weight record's id.
        val weights = MeasureCouchMgr.getMeasureBySizeType(CurrentBaby.instance.id, MeasureType.Weight.ordinal)
            .map { ModelMgr.docToModel(it, BabySize::class.java) as BabySize }
        assertEquals(visit.id, weights.single().weightDrVisit)
        assertEquals(visit.drVisitWeight, weights.single().id)
        // The presenter turns the stored 5 and 20 back into the text "5.2 kg".
        assertEquals("5.2 kg", VisitDetailPresenter().getWeight(weights.single()))

        // Pausing and resuming the list screen makes it load again with the new visit.
        screen!!.pause().resume()
        var shown = emptyList<String>()
        // The list may fill in after the main looper goes idle, so this polls up to 200 times,
        // idling and sleeping 10 ms per round, which is about 2 s at most. return@repeat ends only
        // the current round, so once the name shows, the later rounds just read it again without
        // sleeping.
        repeat(200) { idle(); shown = texts(list.findViewById<RecyclerView>(R.id.recyclerView)); if (shown.contains("Dr. Lee")) return@repeat; Thread.sleep(10) }
        // The rows that were read are passed as the failure message, so a failing run prints what
        // the list did show.
        assertTrue(shown.toString(), shown.contains("Dr. Lee"))
    }

    /** The temperature picker open while the visit screen rotates still hands 99.2 °F to the rebuilt screen. */
    @Test
    fun temperaturePickerOpenWhileTheScreenRotatesReportsToTheRebuiltScreen() {
        // The detail screen is opened on its own with a plain intent; setup() takes it through
        // create, start and resume.
        val detail = Robolectric.buildActivity(VisitDetailActivity::class.java, Intent(app, VisitDetailActivity::class.java)).setup()
        detail.get().findViewById<View>(R.id.temperatureTextView).performClick()
        // Commits the picker's dialog fragment now. Otherwise it would still be pending when the
        // activity is rebuilt, and there would be no dialog to restore.
        detail.get().fragmentManager.executePendingTransactions()
        // Destroys and rebuilds the activity the way a rotation does; after this, detail.get()
        // returns the new instance.
        detail.recreate()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // The picker wheels are set in order, the first to 99 and the second to 2, which the
        // rebuilt screen shows as "99.2 °F".
        pickers(dialog.window!!.decorView).zip(listOf(99, 2)).forEach { (wheel, value) -> wheel.value = value }
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("99.2 °F", detail.get().findViewById<TextView>(R.id.temperatureTextView).text.toString())
    }

    /** The doctor list returns the tapped doctor's id under KEY_CUSTOM_TYPE. */
    @Test
    fun pickDoctorReturnsItsId() {
        val a = Doctor().apply { name = "Dr. Adams"; specialty = "GP"; phone = "1" }
        // insertDoctor returns the new id, which must be on the model before ModelMgr.save stores
        // it. Two doctors are saved so that tapping the wrong row would fail the id check.
        a.id = VisitCouchMgr.insertDoctor(a); ModelMgr.save(a)
        val b = Doctor().apply { name = "Dr. Brown"; specialty = "ENT"; phone = "2" }
        b.id = VisitCouchMgr.insertDoctor(b); ModelMgr.save(b)
        // The extra "TrackingTypeDoctor" goes in under KEY_CUSTOM_TYPE; the answer comes back
        // under the same key.
        val select = Robolectric.buildActivity(SelectDoctorActivity::class.java,
            Intent(app, SelectDoctorActivity::class.java).putExtra(Extra.KEY_CUSTOM_TYPE.name, "TrackingTypeDoctor")).setup().get()
        idle()
        val rows = select.findViewById<RecyclerView>(R.id.customTypesRecyclerView)
        // The row is found by its text rather than its position, so the list order does not
        // matter; first() throws if no row shows "Dr. Brown".
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains("Dr. Brown") }
        row.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        // The result carries the doctor's id string, not its name.
        assertEquals(b.id, shadowOf(select).resultIntent.getStringExtra(Extra.KEY_CUSTOM_TYPE.name))
    }

    /** Opening a saved visit from the list and deleting it removes the visit and its linked weight. */
    @Test
    fun deleteVisitRemovesItsWeight() {
        // A saved visit linked both ways to a 5.2 kg weight, as the detail screen stores it.
        val visit = DrVisit(CurrentBaby.instance.id).apply { drName = "Dr. Lee"; visitType = "Checkup"; startTime = Date() }
        // saveVisit returns the stored id, which the weight needs for its weightDrVisit link.
        visit.id = VisitCouchMgr.saveVisit(visit)
        val weight = BabySize(CurrentBaby.instance.id).apply { weight1 = 5f; weight2 = 20f; weightType = WeightType.Kg.typeName; weightDrVisit = visit.id }
        // weight1 = 5 and weight2 = 20 in kg make 5.2 kg. addWeightRecord stores the weight and
        // returns its id, which the visit then gets. The visit is saved again on the next line so
        // that this back link is stored too.
        visit.drVisitWeight = VisitDetailPresenter().addWeightRecord(weight, visit.startTime)
        ModelMgr.save(visit)

        val list = openList(VisitsActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains("Dr. Lee") }.performClick()
        // The row click started the detail screen without asking for a result, so the intent comes
        // from nextStartedActivity.
        val open = Robolectric.buildActivity(VisitDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        assertEquals("5.2 kg", open.findViewById<TextView>(R.id.weightTextView).text.toString())
        // Deleting asks for confirmation; the dialog's positive button confirms it.
        open.findViewById<View>(R.id.detailDeleteButton).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(open.isFinishing)
        // Both sides of the link are gone: no visit remains, and no weight measurement either.
        assertTrue(VisitCouchMgr.getDoctorVisits(CurrentBaby.instance.id).isEmpty())
        assertTrue(MeasureCouchMgr.getMeasureBySizeType(CurrentBaby.instance.id, MeasureType.Weight.ordinal).isEmpty())
    }

    /** A visit cannot be saved before the baby's birth. */
    @Test
    fun visitBeforeBirthIsRejected() {
        val detail = Robolectric.buildActivity(VisitDetailActivity::class.java, Intent(app, VisitDetailActivity::class.java)).setup().get()
        // A doctor with empty specialty and phone is enough here; the picker's reply below passes
        // only its id.
        val d = Doctor().apply { name = "Dr. Lee"; specialty = ""; phone = "" }
        d.id = VisitCouchMgr.insertDoctor(d); ModelMgr.save(d)
        detail.findViewById<View>(R.id.selectDoctorLayout).performClick()
        val pick = shadowOf(detail).nextStartedActivityForResult
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra(Extra.KEY_CUSTOM_TYPE.name, d.id))
        val type = Intent().putExtra(Extra.KEY_CUSTOM_TYPE.name, "Checkup")
        detail.findViewById<View>(R.id.visitTextView).performClick()
        shadowOf(detail).receiveResult(shadowOf(detail).nextStartedActivityForResult.intent, Activity.RESULT_OK, type)
        // Puts the epoch date, Date(0), into the date field, so the visit falls before the baby's
        // birth.
        detail.findViewById<TextView>(R.id.dateTextView).text = com.galbetra.babynursing.utils.DateUtility.getDateString(Date(0))
        detail.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        // The refused save leaves the screen open and stores nothing.
        assertEquals(false, detail.isFinishing)
        assertTrue(VisitCouchMgr.getDoctorVisits(CurrentBaby.instance.id).isEmpty())
    }
}
