// Stands in for the kotlinx.android.synthetic views of activity_visit_detail (no compiler plugin).
package kotlinx.android.synthetic.main.activity_visit_detail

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
val Activity.selectDoctorLayout: android.widget.LinearLayout get() = findViewById(R.id.selectDoctorLayout)
val Activity.showDoctorLayout: android.widget.LinearLayout get() = findViewById(R.id.showDoctorLayout)
val Activity.selectDoctorTextView: android.widget.TextView get() = findViewById(R.id.selectDoctorTextView)
val Activity.showDoctorTextView: android.widget.TextView get() = findViewById(R.id.showDoctorTextView)
val Activity.showSpecialtyTextView: android.widget.TextView get() = findViewById(R.id.showSpecialtyTextView)
val Activity.showPhoneTextView: android.widget.TextView get() = findViewById(R.id.showPhoneTextView)
val Activity.visitTextView: android.widget.TextView get() = findViewById(R.id.visitTextView)
val Activity.timeTextView: android.widget.TextView get() = findViewById(R.id.timeTextView)
val Activity.weightTextView: android.widget.TextView get() = findViewById(R.id.weightTextView)
val Activity.heightTextView: android.widget.TextView get() = findViewById(R.id.heightTextView)
val Activity.headSizeTextView: android.widget.TextView get() = findViewById(R.id.headSizeTextView)
val Activity.temperatureTextView: android.widget.TextView get() = findViewById(R.id.temperatureTextView)
val Activity.visitNotesTextView: android.widget.TextView get() = findViewById(R.id.visitNotesTextView)
val Activity.diagnosisTextView: android.widget.TextView get() = findViewById(R.id.diagnosisTextView)
val Activity.diagnosisRecyclerView: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.diagnosisRecyclerView)
val Activity.visitNotesRecyclerView: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.visitNotesRecyclerView)
