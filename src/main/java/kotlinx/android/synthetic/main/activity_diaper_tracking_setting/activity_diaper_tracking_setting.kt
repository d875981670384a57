package kotlinx.android.synthetic.main.activity_diaper_tracking_setting

import com.galbetra.babynursing.R

val android.app.Activity.addDiaperTextView: android.widget.TextView get() = findViewById(R.id.addDiaperTextView)
val android.app.Activity.addDiaperImageView: android.widget.ImageView get() = findViewById(R.id.addDiaperImageView)
val android.app.Activity.addDiaperDivider: android.view.View get() = findViewById(R.id.addDiaperDivider)
val android.app.Activity.diaperInventorySwitch: android.widget.Switch get() = findViewById(R.id.diaperInventorySwitch)
val android.app.Activity.diaperInventoryRecyclerView: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.diaperInventoryRecyclerView)
