/*
 * Lets a screen set its toolbar title and handle cancel taps.
 */
package com.galbetra.babynursing.shared

import android.view.View

interface ToolbarInterface {
    fun setToolbarTitle(title: String)
    fun onCancelClick(v: View?)
}
