// Stands in for the kotlinx.android.synthetic views of activity_medication_detail (no compiler plugin).
package kotlinx.android.synthetic.main.activity_medication_detail

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.galbetra.babynursing.R

val Activity.firstReminderTimeTextView: TextView get() = findViewById(R.id.firstReminderTimeTextView)
val Activity.secondReminderTimeTextView: TextView get() = findViewById(R.id.secondReminderTimeTextView)
val Activity.thirdReminderTimeTextView: TextView get() = findViewById(R.id.thirdReminderTimeTextView)
val Activity.fourthReminderTimeTextView: TextView get() = findViewById(R.id.fourthReminderTimeTextView)
val Activity.dosePerDayTextView: TextView get() = findViewById(R.id.dosePerDayTextView)
val Activity.durationTextView: TextView get() = findViewById(R.id.durationTextView)
val Activity.howOftenTextView: TextView get() = findViewById(R.id.howOftenTextView)
val Activity.firstDoseDateTextView: TextView get() = findViewById(R.id.firstDoseDateTextView)
val Activity.firstDoseTimeTextView: TextView get() = findViewById(R.id.firstDoseTimeTextView)
val Activity.dailyStartTextView: TextView get() = findViewById(R.id.dailyStartTextView)
val Activity.notesTextView: TextView get() = findViewById(R.id.notesTextView)
val Activity.toolbarCancelTextView: TextView get() = findViewById(R.id.toolbarCancelTextView)
val Activity.toolbarTitleTextView: TextView get() = findViewById(R.id.toolbarTitleTextView)
val Activity.toolbarDoneTextView: TextView get() = findViewById(R.id.toolbarDoneTextView)
val Activity.nameEditText: EditText get() = findViewById(R.id.nameEditText)
val Activity.dosageEditText: EditText get() = findViewById(R.id.dosageEditText)
val Activity.reminderSwitch: Switch get() = findViewById(R.id.reminderSwitch)
val Activity.frequencyRelativeLayout: RelativeLayout get() = findViewById(R.id.frequencyRelativeLayout)
val Activity.detailDeleteButton: Button get() = findViewById(R.id.detailDeleteButton)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.toolbarCancelButton: ImageButton get() = findViewById(R.id.toolbarCancelButton)
