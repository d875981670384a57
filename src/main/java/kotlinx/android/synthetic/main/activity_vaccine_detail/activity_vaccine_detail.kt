// Stands in for the kotlinx.android.synthetic views of activity_vaccine_detail (no compiler plugin).
package kotlinx.android.synthetic.main.activity_vaccine_detail

import android.app.Activity
import com.galbetra.babynursing.R

val Activity.toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.toolbar)
val Activity.toolbarCancelButton: android.widget.ImageButton get() = findViewById(R.id.toolbarCancelButton)
val Activity.toolbarCancelTextView: android.widget.TextView get() = findViewById(R.id.toolbarCancelTextView)
val Activity.toolbarTitleTextView: android.widget.TextView get() = findViewById(R.id.toolbarTitleTextView)
val Activity.toolbarDoneTextView: android.widget.TextView get() = findViewById(R.id.toolbarDoneTextView)
val Activity.notesTextView: android.widget.TextView get() = findViewById(R.id.notesTextView)
val Activity.dateTextView: android.widget.TextView get() = findViewById(R.id.dateTextView)
val Activity.detailDeleteButton: android.widget.Button get() = findViewById(R.id.detailDeleteButton)
val Activity.dateLayout: android.widget.LinearLayout get() = findViewById(R.id.dateLayout)
val Activity.ignoredLayout: android.widget.LinearLayout get() = findViewById(R.id.ignoredLayout)
val Activity.vaccinatedLayout: android.widget.LinearLayout get() = findViewById(R.id.vaccinatedLayout)
val Activity.ignoredSwitch: android.widget.Switch get() = findViewById(R.id.ignoredSwitch)
val Activity.vaccinatedSwitch: android.widget.Switch get() = findViewById(R.id.vaccinatedSwitch)
val Activity.descriptionTextView: android.widget.TextView get() = findViewById(R.id.descriptionTextView)
val Activity.childAgeTextView: android.widget.TextView get() = findViewById(R.id.childAgeTextView)
val Activity.nameEditText: android.widget.EditText get() = findViewById(R.id.nameEditText)
val Activity.clearImageView: android.widget.ImageView get() = findViewById(R.id.clearImageView)
