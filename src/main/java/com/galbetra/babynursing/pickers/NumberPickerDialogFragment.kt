package com.galbetra.babynursing.pickers

import android.app.AlertDialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.LinearLayout

// This is an abstract, partly implemented class for choosing number of units
abstract class NumberPickerDialogFragment : DialogFragment() {
    /**
     * These are set by the subclass factory methods before the fragment is shown, and kept in the
     * saved state for when the system recreates it. The *Two fields describe the second column.
     */
    protected var min = 0
    protected var max = 0
    protected var minTwo = 0
    protected var maxTwo = 0
    protected var index = 0
    protected var indexTwo = 0
    protected lateinit var mNumberPickerLayout: LinearLayout
    protected lateinit var mLayoutParamsLeft: LinearLayout.LayoutParams
    protected lateinit var mLayoutParamsRight: LinearLayout.LayoutParams
    protected val numberPickerLayout get() = mNumberPickerLayout
    protected val layoutParamsLeft get() = mLayoutParamsLeft
    protected val layoutParamsRight get() = mLayoutParamsRight
    protected lateinit var builder: AlertDialog.Builder
    /**
     * The title has to be set (title, title2 or setTitle2) before onCreate, because onCreate hands it to the
     * builder.
     */
    protected var title = ""
    @set:JvmName("assignTitle2") protected var title2 by this::title

    protected var displayedValues = Array(max) { "$it" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment the system recreates comes through the no-arg constructor, not a factory.
        if (savedInstanceState != null) {
            min = savedInstanceState.getInt("min")
            max = savedInstanceState.getInt("max")
            minTwo = savedInstanceState.getInt("minTwo")
            maxTwo = savedInstanceState.getInt("maxTwo")
            index = savedInstanceState.getInt("index")
            indexTwo = savedInstanceState.getInt("indexTwo")
            title = savedInstanceState.getString("title", "")
        }

        // Dividing the width of the dialog into 8 parts with
        // 3 parts for the first column and 5 for the second.
        mLayoutParamsLeft = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            3f
        )
        mLayoutParamsRight = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            5f
        )

        // The layout, params and builder are made here so that subclasses can use them in
        // onCreateDialog, which runs after onCreate.
        mNumberPickerLayout = LinearLayout(activity)
        mNumberPickerLayout.orientation = LinearLayout.HORIZONTAL

        builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("min", min)
        outState.putInt("max", max)
        outState.putInt("minTwo", minTwo)
        outState.putInt("maxTwo", maxTwo)
        outState.putInt("index", index)
        outState.putInt("indexTwo", indexTwo)
        outState.putString("title", title)
    }

    protected fun setTitle2(value: String) {
        title = value
    }
}
