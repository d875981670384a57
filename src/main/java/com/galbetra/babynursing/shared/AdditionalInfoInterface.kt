/*
 * Declares the callbacks a screen provides for its extra-info section: media, location, notes and
 * delete taps, setup, and a location permission check. It also takes image-overlay selections and
 * finished audio recordings.
 */
package com.galbetra.babynursing.shared

import android.content.Context
import android.view.View
import com.galbetra.babynursing.utils.ImageOverlayView

interface AdditionalInfoInterface : ImageOverlayView.OnItemSelectedListener, AudioRecordingDialog.AudioCompletedListener {

    fun setupAdditionalInfoRecyclerView()
    fun setupLocations()
    fun onMediaTapped(v:View)
    fun onLocationTapped (v: View)
    fun onNotesTapped (v: View)
    fun onDeleteTapped (v: View)
    fun checkLocationPermission(context: Context)

}
