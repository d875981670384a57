package kotlinx.android.synthetic.main.activity_setup5

import android.app.Activity
import android.widget.Button
import com.galbetra.babynursing.R

val Activity.amountConsumedMilliliterButton: Button get() = findViewById(R.id.amountConsumedMilliliterButton)
val Activity.amountConsumedOunceButton: Button get() = findViewById(R.id.amountConsumedOunceButton)
val Activity.continueButton: Button get() = findViewById(R.id.continueButton)
val Activity.headSizeCentimeterButton: Button get() = findViewById(R.id.headSizeCentimeterButton)
val Activity.headSizeInchButton: Button get() = findViewById(R.id.headSizeInchButton)
val Activity.heightCentimeterButton: Button get() = findViewById(R.id.heightCentimeterButton)
val Activity.heightFeetInchButton: Button get() = findViewById(R.id.heightFeetInchButton)
val Activity.heightInchButton: Button get() = findViewById(R.id.heightInchButton)
val Activity.temperatureCelsiusButton: Button get() = findViewById(R.id.temperatureCelsiusButton)
val Activity.temperatureFahrenheitButton: Button get() = findViewById(R.id.temperatureFahrenheitButton)
val Activity.weightKilogramButton: Button get() = findViewById(R.id.weightKilogramButton)
val Activity.weightOunceButton: Button get() = findViewById(R.id.weightOunceButton)
val Activity.weightPoundButton: Button get() = findViewById(R.id.weightPoundButton)
val Activity.weightPoundOunceButton: Button get() = findViewById(R.id.weightPoundOunceButton)
