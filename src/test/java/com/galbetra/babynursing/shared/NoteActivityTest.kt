/*
 * Checks that the note screen shows the title and body passed in its intent and, when its toolbar
 * cancel item is tapped, returns the edited body as an OK result under the body extra. The bath
 * tracking type stands in for any detail screen that opens notes.
 */
package com.galbetra.babynursing.shared

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// The note screen needs nothing from StartApp's set-up.
@Config(application = Application::class)
class NoteActivityTest {

    private fun start(): NoteActivity {
        // The detail screens start the note screen with these three extras.
        val intent = Intent(RuntimeEnvironment.getApplication(), NoteActivity::class.java)
            .putExtra(Extra.KEY_NOTE_TITLE.name, "Notes")
            .putExtra(Extra.KEY_TRACKING_TYPE.name, TrackingType.TrackingTypeBath.name)
            .putExtra(Extra.KEY_NOTE_BODY.name, "first bath")
        // `setup` runs the activity through create, start and resume, so its views are filled from
        // the extras.
        return Robolectric.buildActivity(NoteActivity::class.java, intent).setup().get()
    }

    @Test
    fun editedNoteComesBackThroughTheBackButton() {
        val activity = start()
        val editText = activity.findViewById<EditText>(R.id.editText)
        assertEquals("first bath", editText.text.toString())
        assertEquals("Notes", activity.findViewById<TextView>(R.id.toolbarTitleTextView).text.toString())

        editText.setText("first bath, loved the water")
        // The toolbar's cancel item ends the screen the way the back button does, handing back the
        // edited text rather than throwing it away.
        activity.findViewById<TextView>(R.id.toolbarCancelTextView).performClick()

        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals("first bath, loved the water",
            shadow.resultIntent.extras?.get(Extra.KEY_NOTE_BODY.name).toString())
    }
}
