/*
 * Screen for viewing and editing a note sent in through intent extras, which hands the edited text
 * back as its result. onCreate reads the title, body and tracking type, filling in defaults for
 * any that are missing. It then picks a theme from the tracking type before inflating the layout,
 * and fills in the toolbar and editor. save puts the text into the launching intent, sets
 * RESULT_OK and finishes. finish plays a slide-right exit that mirrors the slide-left entry played
 * in onCreate.
 */
package com.galbetra.babynursing.shared

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.galbetra.babynursing.R
import com.galbetra.babynursing.types.Extra.*
import com.galbetra.babynursing.types.TrackingType.*
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import timber.log.Timber

class NoteActivity : AppCompatActivity() {
    /**
     * The init values are replaced by getExtras in onCreate before any of these fields is read.
     */
    private var title: String?
    private var note: String?
    private var trackingType: String?

    private fun getExtras() {
        // get notes and Activity title from calling Activity
        title = intent.getStringExtra(KEY_NOTE_TITLE.name)
        // A missing title falls back to "Notes", a missing body to an empty string, and a missing
        // tracking type to "Unknown".
        if (title == null) {
            title = "Notes"
        }
        note = intent.getStringExtra(KEY_NOTE_BODY.name)
        if (note == null) {
            note = ""
        }
        trackingType = intent.getStringExtra(KEY_TRACKING_TYPE.name)
        if (trackingType == null) {
            trackingType = "Unknown"
        }
    }

    private fun setupNoteBody() {
        val noteEditText = findViewById<EditText>(R.id.editText)
        noteEditText.setText(note)
    }

    private fun setupTheme() {
        val theme: Int
        // Matches the names of the TrackingType constants, so any other string, including the
        // "Unknown" default, selects UnknownTheme.
        theme = when (trackingType) {
            TrackingTypeDiary.name -> R.style.DiaryTheme_NoActionBar
            TrackingTypeSize.name -> R.style.MeasureTheme_NoActionBar
            TrackingTypeNursing.name -> R.style.AppTheme_NoActionBar
            TrackingTypePumping.name -> R.style.PumpingTheme_NoActionBar
            TrackingTypeBottle.name -> R.style.BottleTheme_NoActionBar
            TrackingTypeSleeping.name -> R.style.SleepingTheme_NoActionBar
            TrackingTypeBath.name -> R.style.BathTimeTheme_NoActionBar
            TrackingTypeActivity.name -> R.style.ActivityTheme_NoActionBar
            TrackingTypeDiaper.name -> R.style.DiaperTheme_NoActionBar
            TrackingTypeDrVisit.name -> R.style.DrVisitTheme_NoActionBar
            TrackingTypeSolids.name -> R.style.SolidsTheme_NoActionBar
            TrackingTypeMedication.name -> R.style.MedicationTheme_NoActionBar
            TrackingTypeVaccination.name -> R.style.VaccineTheme_NoActionBar
            else -> R.style.UnknownTheme_NoActionBar
        }
        // Takes effect only for views inflated afterwards, which is why onCreate calls this before
        // setContentView.
        setTheme(theme)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Makes the custom toolbar the action bar; the title is then shown through
        // toolbarTitleTextView rather than through the action bar.
        setSupportActionBar(toolbar)

        (findViewById<View>(R.id.toolbarCancelTextView) as TextView).text = "Back"
        // Hides the done and add buttons, leaving only the back label and the title.
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.GONE
        findViewById<ImageView>(R.id.toolbarAddImageView).visibility = View.GONE

        (findViewById<View>(R.id.toolbarTitleTextView) as TextView).text = title
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the context with ViewPump so that view inflation in this activity goes through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.animator.animator_slide_right_half,
            R.animator.animator_slide_right
        )
    }

    override fun onBackPressed() {
        // The result is set before the back press finishes the activity, or the caller gets none.
        save()
        super.onBackPressed()
        Timber.d("Overridden Back button press")
    }

    fun onCancelClick(view: View) {
        save()
    }

    /**
     * Empties only the field; the caller sees the change only once save runs.
     */
    fun onClearClick(view: View) {
        val noteEditText = findViewById<EditText>(R.id.editText)
        noteEditText.setText("")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getExtras()
        // Needs trackingType, so getExtras must run first.
        setupTheme()
        setContentView(R.layout.activity_note)
        Timber.d(" *** Note Activity *** ")
        setupToolbar()
        setupNoteBody()
        overridePendingTransition(
            R.animator.animator_slide_left,
            R.animator.animator_slide_left_half
        )
    }

    fun onDoneClick(view: View) {
        save()
    }

    fun save() {
        val noteEditText = findViewById<EditText>(R.id.editText)
        // Reuses the launching intent, so the result keeps its original extras and only the body
        // is replaced by the edited text.
        val editIntent = intent
        editIntent.putExtra(KEY_NOTE_BODY.name, noteEditText.text)
        setResult(RESULT_OK, editIntent)
        // Goes through the overridden finish, so the exit animation plays.
        finish()
    }

    init {
        title = ""
        note = ""
        trackingType = TrackingTypeDiary.name
    }
}
