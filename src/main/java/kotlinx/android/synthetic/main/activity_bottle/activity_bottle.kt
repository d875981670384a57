// Stands in for the kotlinx.android.synthetic views of activity_bottle (no compiler plugin).
package kotlinx.android.synthetic.main.activity_bottle

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R

val Activity.bottleRecyclerView: RecyclerView get() = findViewById(R.id.bottleRecyclerView)
val Activity.noRecordsTextView: TextView get() = findViewById(R.id.noRecordsTextView)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
