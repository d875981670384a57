/*
 * Runs LocationActivity as a detail screen's location row does: it types a padded name, taps Done
 * and reads the result. The result carries the trimmed name and its index in the saved location
 * list. Reloading LocationListManager from storage then shows that the index points to the same
 * name. The Play services version meta-data is added to the package info first, so the screen's
 * map fragment can start under Robolectric.
 */
package com.galbetra.babynursing.shared

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.LocationListManager
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationActivityTest {

    @Test
    fun typedLocationIsSavedAndReturnedWithItsIndex() {
        // Gradle's manifest merger would bring play-services-basement's gms.version meta-data into
        // the app manifest; this build has no merger, so the test adds it for the map fragment.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.apply {
            metaData = (metaData ?: Bundle()).apply { putInt("com.google.android.gms.version", app.resources.getInteger(com.google.android.gms.common.R.integer.google_play_services_version)) }
        }
        // As a detail screen's location row starts it.
        val intent = Intent(RuntimeEnvironment.getApplication(), LocationActivity::class.java)
            .putExtra(Extra.KEY_TRACKING_TYPE.name, TrackingType.TrackingTypeBath.name)
        // The meta-data is set before the activity is built, because the map fragment reads it
        // during setup.
        val activity = Robolectric.buildActivity(LocationActivity::class.java, intent).setup().get()

        // The spaces before and after the name are removed before it is saved and returned.
        activity.findViewById<EditText>(R.id.locationEditText).setText("  Grandma's house ")
        activity.findViewById<TextView>(R.id.toolbarDoneTextView).performClick()

        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("Grandma's house", result.getStringExtra(Extra.KEY_LOCATION_NAME.name))
        // The default of -1 appears only if the index extra is missing.
        val index = result.getIntExtra(Extra.KEY_LOCATION_INDEX.name, -1)
        // The detail screen shows the name stored at that index of the saved list.
        LocationListManager.getInstance().deserializeList(activity)
        // The reloaded list has the trimmed name at the returned index.
        assertEquals("Grandma's house", LocationListManager.getInstance().getLocationNameAtIndex(index))
    }
}
