package kotlinx.android.synthetic.main.activity_solids

import android.app.Activity
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R

val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val Activity.solidsRecyclerView: RecyclerView get() = findViewById(R.id.solidsRecyclerView)
val Activity.solidsSearchView: SearchView get() = findViewById(R.id.solidsSearchView)
val Activity.adLayout: android.widget.RelativeLayout get() = findViewById(R.id.adLayout)
val Activity.chartImageView: android.widget.ImageView get() = findViewById(R.id.chartImageView)
val Activity.nextDateTextView: android.widget.TextView get() = findViewById(R.id.nextDateTextView)
val Activity.noRecordsTextView: android.widget.TextView get() = findViewById(R.id.noRecordsTextView)
val Activity.prevDateTextView: android.widget.TextView get() = findViewById(R.id.prevDateTextView)
val Activity.solidsCoordinatorLayout: androidx.coordinatorlayout.widget.CoordinatorLayout get() = findViewById(R.id.solidsCoordinatorLayout)
val Activity.toolbarAddImageView: android.widget.ImageView get() = findViewById(R.id.toolbarAddImageView)
val Activity.toolbarCancelTextView: android.widget.TextView get() = findViewById(R.id.toolbarCancelTextView)
val Activity.toolbarDoneTextView: android.widget.TextView get() = findViewById(R.id.toolbarDoneTextView)
val Activity.toolbarTitleTextView: android.widget.TextView get() = findViewById(R.id.toolbarTitleTextView)
