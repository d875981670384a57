/*
 * Keeps one shared, in-memory list of Locations that refuses duplicates by Locations.equals, saves
 * it whole to an app-private file with Java object serialization and reads it back. The list is
 * replaced, not merged, by setLocationList, the two-argument serializeList and a successful
 * deserializeList. The class also drives choosing the weather location. A menu either starts a
 * device location lookup, whose result comes back through the local broadcast receiver, or opens a
 * text dialog. The receiver pulls one token out of the broadcast address, stores it in shared
 * preferences and asks WeatherManager for weather data.
 */
package com.galbetra.babynursing.managers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galbetra.babynursing.R;
import com.galbetra.babynursing.model.Locations;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import timber.log.Timber;

public class LocationListManager {

    private static final String TAG = "LocationListManager";

    /**
     * The file every save and load uses; each save rewrites it completely, so it only ever holds
     * the latest list.
     */
    private static final String fileName = "locationsList";

    /**
     * Set to the full "message" extra of the last location broadcast that had more than two
     * comma-separated parts; it stays null until such a broadcast arrives.
     */
    public String locationString;


    /**
     * These overrides make contains and indexOf match only Locations arguments, using
     * Locations.equals; any other argument gives false or -1. They hold only while this first list
     * is in use, since setLocationList, the two-argument serializeList and deserializeList can
     * swap in another list.
     */
    private ArrayList<Locations> locationsList = new ArrayList<Locations>() {
        @Override
        public boolean contains(Object object) {
            // Compare using the Locations class's own equals()

            if (object instanceof Locations) {

                for (Object o : this.toArray()) {
                    if (o instanceof Locations)
                        if (object.equals(o)) {
                            return true;
                        }

                }
            }

            return false;

        }

        @Override
        public int indexOf(Object object) {

            int index = -1;

            Object[] array = this.toArray();

            for (int i = 0; i < array.length; i++) {

                Object value = array[i];

                // Compare using the Locations class's own equals()
                if ((object instanceof Locations) && (value instanceof Locations)) {

                    // The break keeps the first match, so with equal items the lowest index is
                    // returned; with no match index stays -1.
                    if (object.equals(value)) {
                        index = i;
                        break;
                    }

                }

            }

            return index;

        }

    };

    // Volatile to ensure different threads are dealing with same value
    // If a thread updates ourInstance then all other threads should reflect the change
    private static volatile LocationListManager ourInstance;

    // Lazy initialization with double-checked locking
    public static LocationListManager getInstance() {
        if (ourInstance == null) {
            synchronized (LocationListManager.class) {
                if (ourInstance == null) {
                    ourInstance = new LocationListManager();
                }
            }
        }
        return ourInstance;
    }

    public void setLocationList(ArrayList<Locations> list){
        // Stores the caller's list reference itself, so later changes made through either
        // reference show up here.
        locationsList = list;
    }

    public boolean addToList(Locations location) {
        // A location already present by equals is rejected and the list is left unchanged. Changes
        // stay in memory until serializeList is called.
        if (!locationsList.contains(location)) {
            locationsList.add(location);
            return true;
        }
        Timber.i("addToList: failed, item exists");
        return false;
    }

    /**
     * Writes the current location list to a private file.
     */
    public void serializeList(Context context) {
        Timber.d("Saving the list.");
        try {
            // Any exception is printed and swallowed, so the caller gets no sign that the write
            // failed.
            FileOutputStream fos =
                    context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(locationsList);
            fos.close();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Timber.d("serialized list:%s", locationsList.toString());
    }

    public void serializeList(Context context, ArrayList<Locations> locationsList) {
        Timber.d("Saving the list.");
        try {
            FileOutputStream fos =
                    context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(locationsList);
            fos.close();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Timber.d("serialized list:%s", locationsList.toString());

        // The given list becomes the in-memory list even when the write above failed.
        this.locationsList = locationsList;
    }


    /**
     * Reads the location list back from its private file.
     *
     * @param context application context
     * @return full deserialized list
     */
    public ArrayList<Locations> deserializeList(Context context) {
        Timber.d("Loading the list.");
        try (FileInputStream fis = context.openFileInput(fileName);
             ObjectInputStream in = new ObjectInputStream(fis)) {
            Object o = in.readObject();
            // Anything that is not an ArrayList is ignored and the current list is kept. Element
            // types are not checked here.
            if (o instanceof ArrayList<?>) {
                locationsList = (ArrayList<Locations>) o;
            }
            fis.close();
            in.close();
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            ex.printStackTrace();
        }

        // A null list, which setLocationList(null) can leave, becomes an empty list, so callers
        // always get a non-null result.
        if (locationsList == null) {
            locationsList = new ArrayList<>();
        }
        Timber.d("deserialized list:%s", locationsList.toString());

        // Returns the live list, so changes the caller makes also change this manager's list.
        return locationsList;
    }

    public int getIndexOf(Locations locations) {
        int index = locationsList.indexOf(locations);
        return index;
    }

    public String getLocationNameAtIndex(int index) {
        // Out-of-range indexes, including -1 from getIndexOf, give "". The "DELETED" marker is
        // removed from the name, so "HomeDELETED" returns "Home".
        if (locationsList.size() > index && index > -1) {
            String nameOfLocation = locationsList.get(index).getName();
            if (nameOfLocation.contains("DELETED")) {
                nameOfLocation = nameOfLocation.replace("DELETED", "");
            }
            return nameOfLocation;
        }
        return "";
    }

    private String url = "http://maps.googleapis.com/maps/api/geocode/json?address=";


    public BroadcastReceiver getReceiver() {
        // Returns the same receiver instance that openMenuForWeatherLocation registers, so callers
        // can unregister it.
        return mMessageReceiver;
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            try {
                String loc = intent.getStringExtra("message");
                // For the message "A, B, C D" the parts are "A", " B" and " C D". parts[2] trims
                // to "C D" and city[1] gives "D", which is the value stored.
                String[] parts = loc.split(",");
                if (parts.length > 2) {
                    String part = parts[2].trim();
                    locationString = loc;
                    String[] city = part.split(" ");
                    // When the third part has no space, city[1] throws. The catch below absorbs it
                    // and nothing is stored.
                    part = city[1];
                    SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor preferencesEditor = prefs.edit();
                    preferencesEditor.putString("WEATHER_LOCATION_STRING", part).apply();

                    // Without observers the location is only saved, and no weather request is
                    // made.
                    if (WeatherManager.INSTANCE.countObservers() > 0) {
                        WeatherManager.INSTANCE.getWeatherDataFromLocation(part);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    };


    public String getCurrentLocationStringIfExists(Context context) {
        SharedPreferences defaultPrefs = SharedPreferencesMgr.INSTANCE.getPreferences(context);

        // Returns null when no location has been saved.
        String savedLocation = defaultPrefs.getString("WEATHER_LOCATION_STRING", null);
        return savedLocation;
    }


    /**
     * Order matters: the click handler treats index 0 as the current-location choice and every
     * other index as manual entry.
     */
    CharSequence weatherMenuItems[] = new CharSequence[]{"Use Current Location", "Enter My Location"};

    public void openMenuForWeatherLocation(final Context context) {
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.settings_weather_menu_title);

// add a list
        builder.setItems(weatherMenuItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Set for both choices and before the permission checks, even if the permission is
                // later refused.
                WeatherManager.INSTANCE.setWillRequestWeather(true);
                if (which == 0) {

                    GoogleApiManager.INSTANCE.checkLocationPermission(context);
                    int permissionCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        // Start it up
                        GoogleApiManager.INSTANCE.findUserLocation(context.getApplicationContext());

                        // Unregistering first means repeated choices leave one registration
                        // instead of stacking receivers.
                        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(mMessageReceiver);
                        LocalBroadcastManager.getInstance(context.getApplicationContext())
                                .registerReceiver(mMessageReceiver, new IntentFilter("location"));
                    } else {
                        // No lookup runs in this case; the user must choose the menu item again
                        // after granting permission.
                        PermissionManager.INSTANCE.requestPermissionFor(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
                    }

                } else {
                    GoogleApiManager.INSTANCE.checkLocationPermission(context);
                    int permissionCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    // Manual entry is also gated on the coarse location permission.
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        showEnterLocationDialogForWeather(context);

                    } else {
                        PermissionManager.INSTANCE.requestPermissionFor(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
                    }
                }


            }
        });

// create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public void showEnterLocationDialogForWeather(final Context context) {

        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = "Enter Location";

        builder.setTitle(title);

        // Set up the input
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout must contain an EditText with id input, or the next line's cast target is
        // null.
        View view = inflater.inflate(R.layout.text_input_edit_name, null, false);
        final EditText input = (EditText) view.findViewById(R.id.input);
        String inputHint = "e.g. 90001, San Francisco";
        input.setHint(inputHint);

        builder.setView(view);

        // Set up the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String URL;
                if (input.getText().toString().contains(" ")) {
                    URL = url + input.getText().toString().replace(" ", "+");
                } else {
                    URL = url + input.getText().toString();
                }

                // The text is passed exactly as typed, spaces and empty input included.
                WeatherManager.INSTANCE.getWeatherDataFromLocation(input.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
}
