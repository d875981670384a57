/*
 * Shows an editable form for one doctor's name, specialty and phone. The form starts empty for a
 * new doctor, or is filled from storage when a doctor id arrives in the intent. onCreate sets up
 * the toolbar, then loadModel picks the mode. Done copies the fields back through updateModel,
 * inserts a new doctor to obtain an id, saves, and returns that id as an OK result.
 */
package com.galbetra.babynursing.doctor

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Doctor
import com.galbetra.babynursing.types.Extra

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import timber.log.Timber

class NewDoctorActivity : AppCompatActivity() {

    private lateinit var doctor: Doctor
    /**
     * Holds "add" as the new-doctor marker until onDoneClick replaces it with the id returned by
     * insertDoctor.
     */
    private var doctorId: String = ""

    private fun displayModel() {
        findViewById<EditText>(R.id.nameEditText).setText(doctor.name)
        findViewById<EditText>(R.id.specialtyEditText).setText(doctor.specialty)
        findViewById<EditText>(R.id.phoneEditText).setText(doctor.phone)
    }

    private fun loadModel() {
        // A missing extra means create mode; any other value is treated as an existing doctor's
        // id, and that doctor's stored fields are shown.
        doctorId = intent.getStringExtra(Extra.KEY_DOCTOR_ID.name) ?: "add"
        if (doctorId != "add") {
            doctor = VisitCouchMgr.getDoctor(doctorId)
            displayModel()
        } else {
            doctor = Doctor()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<TextView>(R.id.toolbarTitleTextView).text = "New Doctor"
        findViewById<TextView>(R.id.toolbarCancelTextView).text = "Cancel"
        findViewById<TextView>(R.id.toolbarDoneTextView).text = "Done"
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    fun onCancelClick(v: View) {
        setResult(AppCompatActivity.RESULT_CANCELED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doctor_add)

        Timber.d(" *** New Doctor Activity ***")

        setupToolbar()
        loadModel()

        findViewById<EditText>(R.id.phoneEditText).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_CLASS_PHONE
    }

    /**
     * Fields are read into the model before the insert, so a new doctor is stored with the typed
     * values. The id goes back under KEY_CUSTOM_TYPE, the same key SelectDoctorActivity uses when
     * a row is tapped, so a caller reads both results the same way.
     */
    fun onDoneClick(view: View) {
        Timber.d("onDoneClick")
        updateModel()
        if (doctorId == "add") {
            doctorId = VisitCouchMgr.insertDoctor(doctor)
        }
        doctor.id = doctorId
        ModelMgr.save(doctor)

        intent.putExtra(Extra.KEY_CUSTOM_TYPE.name, doctorId)
        setResult(AppCompatActivity.RESULT_OK, intent)
        finish()
    }

    fun updateModel() {
        doctor.name = findViewById<EditText>(R.id.nameEditText).text.toString()
        doctor.specialty = findViewById<EditText>(R.id.specialtyEditText).text.toString()
        doctor.phone = findViewById<EditText>(R.id.phoneEditText).text.toString()
    }
}
