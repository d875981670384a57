package kotlinx.android.synthetic.main.activity_generate

import android.app.Activity
import com.galbetra.babynursing.R

val Activity.customButton: android.widget.Button get() = findViewById(R.id.customButton)
val Activity.fifthLoadingBar: android.widget.ProgressBar get() = findViewById(R.id.fifthLoadingBar)
val Activity.firstLoadingBar: android.widget.ProgressBar get() = findViewById(R.id.firstLoadingBar)
val Activity.floatingIcon: android.widget.ImageView get() = findViewById(R.id.floatingIcon)
val Activity.flyingBabyButton: android.widget.Button get() = findViewById(R.id.flyingBabyButton)
val Activity.fourthLoadingBar: android.widget.ProgressBar get() = findViewById(R.id.fourthLoadingBar)
val Activity.generateRelativeLayout: android.widget.RelativeLayout get() = findViewById(R.id.generateRelativeLayout)
val Activity.oneMonthButton: android.widget.Button get() = findViewById(R.id.oneMonthButton)
val Activity.progressText: android.widget.TextView get() = findViewById(R.id.progressText)
val Activity.secondLoadingBar: android.widget.ProgressBar get() = findViewById(R.id.secondLoadingBar)
val Activity.sixMonthButton: android.widget.Button get() = findViewById(R.id.sixMonthButton)
val Activity.statusTextView: android.widget.TextView get() = findViewById(R.id.statusTextView)
val Activity.thirdLoadingBar: android.widget.ProgressBar get() = findViewById(R.id.thirdLoadingBar)
val Activity.threeMonthButton: android.widget.Button get() = findViewById(R.id.threeMonthButton)
