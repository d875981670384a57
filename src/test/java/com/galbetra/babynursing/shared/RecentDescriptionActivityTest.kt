/*
 * Checks the recent-description picker: a tapped recent item and a tapped item from the full list
 * are both added to the description field, and closing the screen returns the joined description.
 * The activity is started with the intent extras the diaper detail screen sends, and rows are
 * found by their text in the adapter's list.
 */
package com.galbetra.babynursing.shared

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
// The description screen needs nothing from StartApp's set-up.
@Config(application = Application::class)
class RecentDescriptionActivityTest {

    private fun tapRow(recycler: RecyclerView, text: String) {
        // Measuring with spec 0 (unspecified size) and laying out at 480x2000 makes the
        // RecyclerView bind its rows, so view holders exist for the lookup below.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 480, 2000)
        val adapter = recycler.adapter as RecentDescriptionActivity.RecentDescriptionRecyclerAdapter
        // A text that is not in the list gives -1; there is then no view holder, and the `!!`
        // fails.
        val position = adapter.descriptionList.indexOf(text)
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun recentAndAllItemsBuildTheDescription() {
        // As the diaper detail screen starts it: recent descriptions, tracking type, current body.
        val intent = Intent(RuntimeEnvironment.getApplication(), RecentDescriptionActivity::class.java)
            .putStringArrayListExtra(Extra.KEY_DESCRIPTION.name, arrayListOf("Green"))
            .putExtra(Extra.KEY_TRACKING_TYPE.name, TrackingType.TrackingTypeDiaper.name)
            .putExtra(Extra.KEY_DESCRIPTION_BODY.name, "")
        val activity = Robolectric.buildActivity(RecentDescriptionActivity::class.java, intent).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recentDescriptionRecyclerView)
        assertEquals("Recent", activity.findViewById<TextView>(R.id.recentLabelTextView).text.toString())

        tapRow(recycler, "Green")
        activity.findViewById<Button>(R.id.allButton).performClick()
        tapRow(recycler, "Seedy")
        // Each tapped item is appended after a space and followed by a comma, so the field builds
        // up " Green, Seedy,".
        assertEquals(" Green, Seedy,", activity.findViewById<EditText>(R.id.descriptionEditText).text.toString())

        activity.findViewById<TextView>(R.id.toolbarCancelTextView).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The returned description is the field's text without the outer space and the trailing
        // comma.
        assertEquals("Green, Seedy", shadowOf(activity).resultIntent.getStringExtra(Extra.KEY_DESCRIPTION.name))
    }
}
