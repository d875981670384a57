/*
 * Collects the baby's birthday as the last data step and then creates the baby record. Picking
 * runs as a chain: tapping the birthday opens a date picker, its result opens a time picker, and
 * the time result calls updateModel. updateModel joins the two formatted strings, parses them back
 * into a Date and stores it in CurrentBaby.instance.birthday. The finish button saves the baby
 * through CouchLiteMgr, adds a birth entry to the diary, sets up custom types and moves to
 * SetupActivity5. The datePicked and timePicked fields carry the two halves of the birthday
 * between the dialogs.
 */
package com.galbetra.babynursing.setup

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diary
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.utils.DateUtility
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import timber.log.Timber

class SetupActivity4 : AppCompatActivity() {

    /**
     * All three formats use Locale.US, so the month and AM/PM text written by sdf and stf is
     * exactly what sdtf expects when parsing, whatever the device language.
     */
    val sdf = SimpleDateFormat("MMM d, yyyy", Locale.US)
    val stf = SimpleDateFormat("hh:mm a", Locale.US)
    val sdtf = SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.US)
    var datePicked: String = ""
    var timePicked: String = ""
    /**
     * Goes false on the first finish tap and never back, so a second tap before the screen closes
     * cannot save the baby twice.
     */
    var firstTap = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup4)

        Timber.d(" *** Setup Activity 4 - Birthday ***")
        setupText()
        slide()
        showExisting()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            ViewPumpContextWrapper.wrap(newBase)
        )
    }

    fun setupText() {
        // Only an explicit true gives "his"; false and null both give "her".
        if (CurrentBaby.instance.isBoy == true) {
            (findViewById<View>(R.id.birthdayLabel) as TextView).text = "When is his birthday?"
        } else {
            (findViewById<View>(R.id.birthdayLabel) as TextView).text = "When is her birthday?"
        }
    }

    fun slide() {
        val dir = intent.getStringExtra(Extra.KEY_SETUP_SLIDE.name) ?: "Left"
        if (dir == "Left") {
            overridePendingTransition(
                R.animator.animator_slide_left,
                R.animator.animator_slide_left_half
            )
        } else {
            overridePendingTransition(
                R.animator.animator_slide_right_start,
                R.animator.animator_slide_right
            )
        }
    }

    fun showExisting() {
        // If the user hits the back button we want to show the birthday
        val epoch = DateUtility.afterEpoch
        // The saved birthday is shown only when it is later than DateUtility.afterEpoch. Otherwise
        // the labels and the finish button keep their layout state.
        if (CurrentBaby.instance.birthday > epoch) {
            Timber.d(CurrentBaby.instance.birthday.toString() + " is greater than " + epoch)
            (findViewById<View>(R.id.birthdateTextview) as TextView).setTextColor(
                ContextCompat.getColor(
                    this, R.color.gray
                )
            )
            (findViewById<View>(R.id.birthdateTextview) as TextView).text =
                sdf.format(CurrentBaby.instance.birthday)
            (findViewById<View>(R.id.birthtimeTextview) as TextView).text =
                stf.format(CurrentBaby.instance.birthday)

            val saveButton = findViewById<View>(R.id.finishButton) as Button
            saveButton.visibility = View.VISIBLE
        }
    }

    fun onFinishClick(view: View) {
        if (firstTap) {
            firstTap = false

            createBaby()

            startActivity(

                Intent(this, SetupActivity5::class.java).putExtra(
                    Extra.KEY_SETUP_SLIDE.name,
                    "Left"
                )

            )

            finish()
        }

    }

    fun createBaby() {

        val couchLiteMgr = CouchLiteMgr.getInstance(StartApp.context)
        val name = CurrentBaby.instance.name
        // A sex that was never chosen is saved as false.
        val boy = CurrentBaby.instance.isBoy ?: false
        val baby = couchLiteMgr.saveBaby(name, boy, CurrentBaby.instance.birthday, "Unknown")

        // Runs after saveBaby because the diary entry needs the id of the returned Baby.
        createDiaryEntry(baby)
        CustomTypesCouchMgr.setupCustomTypes()
    }

    fun createDiaryEntry(baby: Baby) {
        Timber.d(" ****************** Create Diary Entry ******************")
        val diary = Diary(baby.id)
        // The entry text is the name followed by " was born!", and it is dated at the birthday
        // itself.
        diary.diary = CurrentBaby.instance.name + " was born!"
        diary.startTime = CurrentBaby.instance.birthday
        ModelMgr.save(diary)
    }

    fun onBirthdayClick(view: View) {
        datePick()
    }

    fun datePick() {
        val newCalendar = Calendar.getInstance()
        val fromDatePickerDialog = DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                newCalendar[year, monthOfYear] = dayOfMonth
                // The listener sets only year, month and day, so the calendar keeps the current
                // time of day. Only the date part reaches datePicked.
                datePicked = sdf.format(newCalendar.time)
                timePick() // call time picker when date picker done
            },
            newCalendar.get(Calendar.YEAR),
            newCalendar.get(Calendar.MONTH),
            newCalendar.get(Calendar.DAY_OF_MONTH)
        )
        fromDatePickerDialog.datePicker.minDate
        // Capping at the current moment keeps future dates out of the picker.
        fromDatePickerDialog.datePicker.maxDate = newCalendar.timeInMillis
        fromDatePickerDialog.show()
    }

    fun timePick() {
        val mcurrentTime = Calendar.getInstance()
        // Zeroing hour and minute makes the time picker open at midnight, shown as 12:00 AM in its
        // 12-hour mode, rather than at the current time.
        mcurrentTime.set(Calendar.MINUTE, 0)
        mcurrentTime.set(Calendar.HOUR_OF_DAY, 0)
        val hour = mcurrentTime.get(Calendar.HOUR_OF_DAY)
        val minute = mcurrentTime.get(Calendar.MINUTE)
        val mTimePicker: TimePickerDialog
        mTimePicker = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { timePicker, selectedHour, selectedMinute ->
            mcurrentTime[Calendar.HOUR_OF_DAY] = selectedHour
            mcurrentTime[Calendar.MINUTE] = selectedMinute
            // The pattern hh:mm a gives two-digit 12-hour text, so hour 14 and minute 5 become
            // 02:05 PM.
            timePicked = stf.format(mcurrentTime.time)
            updateModel()

            val saveButton = findViewById<View>(R.id.finishButton) as Button
            saveButton.visibility = View.VISIBLE
        }, hour, minute, false) // 12 hour time
        mTimePicker.show()

    }

    fun updateModel() {
        (findViewById<View>(R.id.birthdateTextview) as TextView).setTextColor(
            ContextCompat.getColor(
                this, R.color.gray
            )
        )
        (findViewById<View>(R.id.birthdateTextview) as TextView).text = datePicked
        (findViewById<View>(R.id.birthtimeTextview) as TextView).text = timePicked

        // The joined string has the form MMM d, yyyy hh:mm a, which matches sdtf. For example, a
        // date string followed by a space and 02:05 PM parses to that day at 14:05 in the default
        // time zone.
        val date = sdtf.parse(datePicked + " " + timePicked)
        CurrentBaby.instance.birthday = date
        Timber.d(" CurrentBaby.getInstance().birthday = " + CurrentBaby.instance.birthday)
    }

    fun onBackClick(view: View?) {
        startActivity(
            Intent(this, SetupActivity3::class.java).putExtra(
                Extra.KEY_SETUP_SLIDE.name,
                "Right"
            )
        )
        finish()
    }

    override fun onBackPressed() {
        onBackClick(null)
    }
}
