/*
 * Keeps an in-memory list of saved places, loaded from LocationListManager when constructed.
 * Deleting a place appends "DELETED" to its name and keeps the entry in the list. The list's own
 * add restores a matching marked entry instead of adding a second copy, so a delete followed by a
 * re-add ends with one entry. getListWithoutDeletes sets a one-shot flag, so the next
 * getLocationList call returns a filtered copy. Every other call returns the live list, which
 * deleteLocation and replaceLocation change in place.
 */
package com.galbetra.babynursing.shared

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.galbetra.babynursing.managers.LocationListManager
import com.galbetra.babynursing.model.Locations
import timber.log.Timber

class LocationPresenter(context: Context) {
    private var withDeletes = true
    private val locationList: ArrayList<Locations> = object : ArrayList<Locations>() {
        override fun contains(element: Locations): Boolean {
            for (locations in this) {
                if (locations == element) {
                    return true
                }
            }
            return false
        }

        // A location that was marked deleted is restored instead of being added twice
        override fun add(element: Locations): Boolean {
            for (locations in this) {
                if (locations == element) {
                    // Only a stored entry that equals the new one and still carries the marker is
                    // revived. For example, "ParkDELETED" becomes "Park" and true is returned,
                    // while an unmarked match returns false and leaves the list unchanged.
                    return if (locations.name.contains("DELETED")) {
                        locations.name = locations.name.replace("DELETED", "")
                        Timber.d("locationList: REPLACED")
                        true
                    } else {
                        Timber.d("already exists")
                        false
                    }
                }
            }
            Timber.d("locationList: ADDED NEW")
            return super.add(element)
        }
    }

    init {
        getLocationList().addAll(LocationListManager.getInstance().deserializeList(context))
    }

    fun addLocation(name: String, address: String, latLng: LatLng): Locations {
        val locations = Locations(name.trim(), address.trim(), latLng.latitude, latLng.longitude)
        getLocationList().add(locations)
        return locations
    }

    fun deleteLocation(location: Locations) {
        for (locations in getLocationList()) {
            if (locations.name == location.name) {
                // Matching is by name alone, so every entry with that name is marked; for example,
                // "Home" becomes "HomeDELETED".
                locations.name = String.format("%sDELETED", locations.name)
                Timber.d("found item, deleted, ${locations.name}")
                Timber.d("newList: ${getLocationList()}")
            }
        }
    }

    fun getListWithoutDeletes(): ArrayList<Locations> {
        withDeletes = false
        return getLocationList()
    }

    fun getLocationList(): ArrayList<Locations> {
        return if (withDeletes) locationList else {
            // The size is only an initial capacity; the copy holds every unmarked entry whatever
            // their number.
            val list = ArrayList<Locations>(locationList.size / 2)
            for (locations in locationList) {
                if (!locations.name.contains("DELETED")) {
                    list.add(locations)
                }
            }
            // Resetting the flag keeps the filter one-shot, so the next call returns the live list
            // again.
            withDeletes = true
            list
        }
    }

    fun replaceLocation(location: Locations, newName: String) {
        for (locations in getLocationList()) {
            if (locations.name == location.name) {
                locations.name = newName
                Timber.d("found item ${locations.name}, replacing with $newName")
                Timber.d("newList: ${getLocationList()}")
            }
        }
    }

}
