/*
 * Sets the sheet's peek height to the content's natural height, measured once when content is set
 * through this overload.
 */
package com.galbetra.babynursing.utils

import android.content.Context
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A bottom sheet whose peek height is its content's height, so short lists show whole.
 */
class FittedBottomSheetDialog(context: Context) : BottomSheetDialog(context) {
    override fun setContentView(view: View) {
        super.setContentView(view)
        // Unspecified specs measure the natural size without limits, so long content may peek
        // taller than the screen.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        behavior.peekHeight = view.measuredHeight
    }
}
