package kotlinx.android.synthetic.main.recycler_add_diaper.view

import com.galbetra.babynursing.R

val android.view.View.diaperBrandAndSizeTextView: android.widget.TextView get() = findViewById(R.id.diaperBrandAndSizeTextView)
val android.view.View.diaperAmountTextView: android.widget.TextView get() = findViewById(R.id.diaperAmountTextView)
