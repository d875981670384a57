/*
 * Lets the user choose, add, rename or delete a saved location, and returns the choice through the
 * launching intent. The presenter owns the location list. The adapter shows only the entries that
 * are not deleted, and refreshList rebuilds it and saves the list after each change. The map
 * fragment reports the detected place through updateListView, which keeps it in current for
 * onDoneClick and onCurrentLocationTapped. Every path that ends the screen goes through
 * returnLocation or onCancelClick.
 */
package com.galbetra.babynursing.shared

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.model.LatLng
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.GoogleApiManager
import com.galbetra.babynursing.managers.LocationListManager
import com.galbetra.babynursing.model.Locations
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * Picks the location of an entry: a saved one from the list, the place the map detects, or a
 * typed name (placed at the last known coordinates). Returns KEY_LOCATION_NAME and
 * KEY_LOCATION_INDEX, the position in the saved location list, for REQ_CODE_LOCATION.
 */
class LocationActivity : AppCompatActivity(), MapFragment.MapListener, ToolbarInterface {
    lateinit var presenter: LocationPresenter
    lateinit var adapter: ArrayAdapter<Locations>
    private var mapFragment: MapFragment? = null
    private var current: Locations? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The caller's module colours the screen; other callers (birth) get the app theme.
        setTheme(themes[intent.getStringExtra(Extra.KEY_TRACKING_TYPE.name)] ?: R.style.AppTheme_NoActionBar)
        // The theme set just above must come before this inflation for the views to take its
        // colours.
        setContentView(R.layout.activity_location)
        setToolbarTitle(getString(R.string.shared_location))
        findViewById<TextView>(R.id.toolbarCancelTextView).text = getString(R.string.shared_back)
        findViewById<View>(R.id.toolbarAddImageView).visibility = View.GONE

        presenter = LocationPresenter(this)
        // The adapter holds only the entries that are not deleted, so a row's position here can
        // differ from the index returned. returnLocation looks the index up in the full list
        // instead.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, presenter.getListWithoutDeletes())
        val listView = findViewById<ListView>(R.id.locationListView)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ -> returnLocation(adapter.getItem(position)!!) }
        findViewById<EditText>(R.id.locationEditText).setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) onDoneClick(v)
            // Returns true only for Done, which consumes that action; other IME actions keep their
            // default handling.
            actionId == EditorInfo.IME_ACTION_DONE
        }
        // as? leaves mapFragment null if the layout holds another fragment type. In that case no
        // place is detected and current stays null.
        mapFragment = supportFragmentManager.findFragmentById(R.id.locationMapFragment) as? MapFragment
        mapFragment?.mapListener = this
        // When mapFragment is null, the safe call skips this whole line, so the !! is never
        // reached. The fragment itself serves as the map-ready callback.
        mapFragment?.getMapAsync(mapFragment!!)
    }

    override fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }

    override fun onCancelClick(v: View?) {
        // onDoneClick also ends here when nothing is typed and no place has been detected.
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * A typed name is saved as a new location at the detected (or last known) coordinates; with
     * nothing typed the detected place is used, and with neither the screen just closes.
     */
    fun onDoneClick(v: View) {
        // Because of trim, a name made only of spaces counts as nothing typed.
        val typed = findViewById<EditText>(R.id.locationEditText).text.toString().trim()
        when {
            typed.isNotEmpty() -> {
                // The coordinates fall back from the detected place to the device's last known
                // location, and then to 0,0 when neither is known.
                val latLng = mapFragment?.latLng ?: GoogleApiManager.lastLocation?.let { LatLng(it.latitude, it.longitude) } ?: LatLng(0.0, 0.0)
                // The name is its own address: Locations match on either, so the detected address
                // would fold a new name into a saved place there.
                returnLocation(presenter.addLocation(typed, typed, latLng))
            }
            // With no typed text, the detected place is saved just as a tap on it would save it.
            current != null -> onCurrentLocationTapped(v)
            else -> onCancelClick(v)
        }
    }

    fun onCurrentLocationTapped(v: View) {
        // Does nothing until the map has reported a place.
        current?.let { returnLocation(presenter.addLocation(it.name, it.address, LatLng(it.latitude, it.longitude))) }
    }

    /**
     * Saves the whole list, deleted entries included, so that stored indices keep pointing at the
     * same places, and returns the chosen entry's name and index.
     */
    private fun returnLocation(location: Locations) {
        // Copies the presenter's list, so the saved file and the lookups below use the same
        // snapshot.
        val list = ArrayList(presenter.getLocationList())
        LocationListManager.getInstance().serializeList(this, list)
        // Looks the chosen entry up by equality, so the name and index returned come from the
        // stored entry. If no entry matches, the chosen entry itself is used and indexOf gives -1.
        val saved = list.firstOrNull { it == location } ?: location
        // The text DELETED is stripped from the returned name, so a deleted entry comes back under
        // its plain name.
        intent.putExtra(Extra.KEY_LOCATION_NAME.name, saved.name.replace("DELETED", ""))
        // The index is a position in the full list, deleted entries included, not the adapter's
        // position.
        intent.putExtra(Extra.KEY_LOCATION_INDEX.name, list.indexOf(saved))
        // The extras go on this activity's own launch intent, which then serves as the result
        // data.
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun refreshList() {
        adapter.clear()
        adapter.addAll(presenter.getListWithoutDeletes())
        // Each edit is saved at once, so a rename or a delete persists even if the user then backs
        // out.
        LocationListManager.getInstance().serializeList(this, ArrayList(presenter.getLocationList()))
    }

    // MapFragment.MapListener
    override fun updateListView(name: String, address: String, latLng: LatLng) {
        // Only the latest detected place is kept, and the label shows its name.
        current = Locations(name, address, latLng.latitude, latLng.longitude)
        findViewById<TextView>(R.id.currentLocationTextView).apply {
            text = name
            visibility = View.VISIBLE
        }
    }

    override fun removeFromList(location: Locations?) {
        // A null location is ignored.
        location?.let { presenter.deleteLocation(it); refreshList() }
    }

    override fun editNameFromList(location: Locations?) {
        location ?: return
        val input = EditText(this).apply { setText(location.name) }
        AlertDialog.Builder(this).setTitle(R.string.dialog_title_location).setView(input)
            .setPositiveButton(R.string.shared_done) { _, _ ->
                input.text.toString().trim().takeIf { it.isNotEmpty() }?.let { presenter.replaceLocation(location, it); refreshList() }
            }
            .setNegativeButton(R.string.shared_cancel, null).show()
    }

    /**
     * Keys are TrackingType names matched against the KEY_TRACKING_TYPE extra. The map is built
     * with the instance, so it is ready before onCreate reads it.
     */
    private val themes = mapOf(
        TrackingType.TrackingTypeNursing.name to R.style.AppTheme_NoActionBar,
        TrackingType.TrackingTypeDiaper.name to R.style.DiaperTheme_NoActionBar,
        TrackingType.TrackingTypePumping.name to R.style.PumpingTheme_NoActionBar,
        TrackingType.TrackingTypeDiary.name to R.style.DiaryTheme_NoActionBar,
        TrackingType.TrackingTypeBottle.name to R.style.BottleTheme_NoActionBar,
        TrackingType.TrackingTypeSize.name to R.style.MeasureTheme_NoActionBar,
        TrackingType.TrackingTypeSolids.name to R.style.SolidsTheme_NoActionBar,
        TrackingType.TrackingTypeSleeping.name to R.style.SleepingTheme_NoActionBar,
        TrackingType.TrackingTypeDrVisit.name to R.style.DrVisitTheme_NoActionBar,
        TrackingType.TrackingTypeMedication.name to R.style.MedicationTheme_NoActionBar,
        TrackingType.TrackingTypeVaccination.name to R.style.VaccineTheme_NoActionBar,
        TrackingType.TrackingTypeBath.name to R.style.BathTimeTheme_NoActionBar,
        TrackingType.TrackingTypeActivity.name to R.style.ActivityTheme_NoActionBar
    )
}
