package kotlinx.android.synthetic.main.activity_birth

import android.app.Activity
import com.galbetra.babynursing.R

val Activity.birthdayDate: android.widget.TextView get() = findViewById(R.id.birthdayDate)
val Activity.birthdayTime: android.widget.TextView get() = findViewById(R.id.birthdayTime)
val Activity.birthplaceTextView: android.widget.TextView get() = findViewById(R.id.birthplaceTextView)
val Activity.bloodTextView: android.widget.TextView get() = findViewById(R.id.bloodTextView)
val Activity.boyButton: android.widget.Button get() = findViewById(R.id.boyButton)
val Activity.coverPhotoImageView: android.widget.ImageView get() = findViewById(R.id.coverPhotoImageView)
val Activity.deleteButton: android.widget.Button get() = findViewById(R.id.deleteButton)
val Activity.girlButton: android.widget.Button get() = findViewById(R.id.girlButton)
val Activity.headSizeTextView: android.widget.TextView get() = findViewById(R.id.headSizeTextView)
val Activity.lengthTextView: android.widget.TextView get() = findViewById(R.id.lengthTextView)
val Activity.nameEditText: android.widget.EditText get() = findViewById(R.id.nameEditText)
val Activity.toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.toolbar)
val Activity.toolbarCancelButton: android.widget.ImageButton get() = findViewById(R.id.toolbarCancelButton)
val Activity.toolbarCancelTextView: android.widget.TextView get() = findViewById(R.id.toolbarCancelTextView)
val Activity.toolbarDoneTextView: android.widget.TextView get() = findViewById(R.id.toolbarDoneTextView)
val Activity.toolbarTitleTextView: android.widget.TextView get() = findViewById(R.id.toolbarTitleTextView)
val Activity.weightTextView: android.widget.TextView get() = findViewById(R.id.weightTextView)
