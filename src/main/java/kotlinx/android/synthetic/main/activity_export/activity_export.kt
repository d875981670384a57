// Stands in for the kotlinx.android.synthetic views of activity_export (no compiler plugin).
package kotlinx.android.synthetic.main.activity_export

import android.app.Activity
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
import com.google.android.material.bottomnavigation.BottomNavigationView

val Activity.allDateRangeSwitchButton: Switch get() = findViewById(R.id.allDateRangeSwitchButton)
val Activity.bottomNavigationView: BottomNavigationView get() = findViewById(R.id.bottomNavigationView)
val Activity.exportFormatTextView: TextView get() = findViewById(R.id.exportFormatTextView)
val Activity.exportProgressBar: ProgressBar get() = findViewById(R.id.exportProgressBar)
val Activity.fromDateTextView: TextView get() = findViewById(R.id.fromDateTextView)
val Activity.fromRelativeLayout: RelativeLayout get() = findViewById(R.id.fromRelativeLayout)
val Activity.fromTimeTextView: TextView get() = findViewById(R.id.fromTimeTextView)
val Activity.loadImageView: ImageView get() = findViewById(R.id.loadImageView)
val Activity.loadingTextView: TextView get() = findViewById(R.id.loadingTextView)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.toDateTextView: TextView get() = findViewById(R.id.toDateTextView)
val Activity.toolbarCancelButton: ImageButton get() = findViewById(R.id.toolbarCancelButton)
val Activity.toolbarCancelTextView: TextView get() = findViewById(R.id.toolbarCancelTextView)
val Activity.toolbarDoneTextView: TextView get() = findViewById(R.id.toolbarDoneTextView)
val Activity.toolbarTitleTextView: TextView get() = findViewById(R.id.toolbarTitleTextView)
val Activity.toRelativeLayout: RelativeLayout get() = findViewById(R.id.toRelativeLayout)
val Activity.toTimeTextView: TextView get() = findViewById(R.id.toTimeTextView)
