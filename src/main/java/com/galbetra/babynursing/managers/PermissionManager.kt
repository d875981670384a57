/*
 * Wraps ContextCompat checks and ActivityCompat requests. A caller checks a permission group
 * first; when not all of it is granted, it requests the same group with one of these codes, then
 * matches that code in its result callback. Location has a request here but no check.
 */
package com.galbetra.babynursing.managers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Checks and requests runtime permissions. Every code lies above the TrackingType and Extra
 * ordinals and AdditionalInfoPresenter.REQ_CODE_NOTES (345), which share onActivityResult.
 * The result handlers read grants by position, so the permission arrays keep their order.
 */
object PermissionManager {
    /**
     * The 100x codes name activity results for camera, video and gallery. The 101x codes, ten
     * higher, name the permission requests for the same three sources, plus audio.
     */
    const val REQUEST_CODE_FOR_CAMERA = 1001
    const val REQUEST_CODE_FOR_CAMERA_VIDEO = 1002
    const val REQUEST_CODE_FOR_GALLERY = 1003
    const val PERMISSION_REQUEST_CODE_CAMERA = 1011
    const val PERMISSION_REQUEST_CODE_CAMERA_VIDEO = 1012
    const val PERMISSION_REQUEST_CODE_READ_GALLERY = 1013
    const val PERMISSION_REQUEST_CODE_AUDIO = 1014
    const val REQUEST_PERMISSION_CODE = 1015

    /**
     * Camera access also asks for both storage permissions, so a denied storage grant makes
     * checkCameraPermission false.
     */
    private val cameraPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    private val audioPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)

    /**
     * True only when every listed permission is granted; an empty array gives true.
     */
    private fun hasAll(context: Context, permissions: Array<String>) =
            permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    fun checkCameraPermission(context: Context) = hasAll(context, cameraPermissions)
    fun checkReadDataPermission(context: Context) = hasAll(context, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
    fun checkAudioPermission(context: Context) = hasAll(context, audioPermissions)

    fun requestCameraPermission(activity: Activity, requestCode: Int) =
            ActivityCompat.requestPermissions(activity, cameraPermissions, requestCode)
    fun requestReadDataPermission(activity: Activity, requestCode: Int) =
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
    fun requestAudioPermission(activity: Activity, requestCode: Int) =
            ActivityCompat.requestPermissions(activity, audioPermissions, requestCode)
    /**
     * Coarse comes before fine, so the results hold them at positions 0 and 1.
     */
    fun requestNormalLocationPermission(activity: Activity, requestCode: Int) =
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
    /** The context must be an Activity; the result arrives with REQUEST_PERMISSION_CODE. */
    fun requestPermissionFor(context: Context, permissions: Array<String>) =
            ActivityCompat.requestPermissions(context as Activity, permissions, REQUEST_PERMISSION_CODE)
}
