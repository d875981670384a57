/*
 * Shows a two-wheel temperature dialog, whole degrees on the left and tenths on the right, and
 * reports the choice to a listener as a label plus two floats. A caller creates it through
 * newInstanceF or newInstanceC, which fill the parent's ranges, starting indices, listener and
 * metric. onCreateDialog then picks the Fahrenheit or Celsius builder by metric. The metric
 * survives recreation through onSaveInstanceState and onCreate, while the listener is then taken
 * from the host activity.
 */
package com.galbetra.babynursing.pickers

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import com.galbetra.babynursing.types.TemperatureType

class TemperatureNumberPicker : NumberPickerDialogFragment() {
    lateinit var listener: PickerListener
    /**
     * Both must be assigned before the dialog is built; newInstanceF and newInstanceC set them, and
     * onCreate sets them again when the system recreates the dialog.
     */
    lateinit var metric: TemperatureType

    interface PickerListener {
        fun onTemperaturePickerResult(result: String, temp1: Float, temp2: Float)
    }

    // Builds "max" labels, the first one showing "min", each followed by the suffix
    private fun buildArrayWithSingularUnits(suffix: String, min: Int, max: Int): Array<String> {
        // Each label adds the index to min, so with min 85, index 13 gives "98.".
        val label = { index: Int -> StringBuilder("${min + index}$suffix").toString() }
        return Array(max) { label(it) }
    }

    private fun buildFDialog(): Dialog {
        // The whole-degree labels start at min, so that wheel's value must be shifted by min to
        // index them. The tenths labels start at 0 and are indexed by value directly.
        val np1 = EasyNumberPicker(activity, min, max - 1, index, buildArrayWithSingularUnits(".", min, max))
        val np2 = EasyNumberPicker(activity, minTwo, maxTwo - 1, indexTwo, buildArrayWithSingularUnits(" °F", minTwo, maxTwo))

        numberPickerLayout.addView(np1, layoutParamsLeft)
        numberPickerLayout.addView(np2, layoutParamsRight)

        builder.setView(numberPickerLayout)
        builder.setPositiveButton("Done",
            DialogInterface.OnClickListener { dialog, id ->
                if(np1.value == 0 && np2.value == 0){
                    np1.value = 0
                    np2.value = 1
                }
                // With np1 at 98 and np2 at 6, labels[98 - 85] gives "98." and labels[6] gives "6
                // °F", so the listener gets "98.6 °F", 98f and 6f.
                listener.onTemperaturePickerResult("${np1.getDisplayedValues()[np1.value - min]}${np2.getDisplayedValues()[np2.value]}", np1.value.toFloat(), np2.value.toFloat())
            })
        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, id ->
            dismiss()
        })

        val dialog = builder.create()

        return dialog
    }

    private fun buildCDialog(): Dialog {
        // Same as the Fahrenheit dialog except for the tenths suffix; the whole-degree range comes
        // from newInstanceC.
        val np1 = EasyNumberPicker(activity, min, max - 1, index, buildArrayWithSingularUnits(".", min, max))
        val np2 = EasyNumberPicker(activity, minTwo, maxTwo - 1, indexTwo, buildArrayWithSingularUnits(" °C", minTwo, maxTwo))

        numberPickerLayout.addView(np1, layoutParamsLeft)
        numberPickerLayout.addView(np2, layoutParamsRight)

        builder.setView(numberPickerLayout)
        builder.setPositiveButton("Done",
            DialogInterface.OnClickListener { dialog, id ->
                if(np1.value == 0 && np2.value == 0){
                    np1.value = 0
                    np2.value = 1
                }
                listener.onTemperaturePickerResult("${np1.getDisplayedValues()[np1.value - min]}${np2.getDisplayedValues()[np2.value]}", np1.value.toFloat(), np2.value.toFloat())
            })
        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, id ->
            dismiss()
        })

        val dialog = builder.create()

        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system: the metric comes from the saved state, and the listener is the
        // host activity, which every caller passes.
        if (savedInstanceState != null) {
            // getString returns null when the key is absent, and !! then throws. valueOf throws on
            // a name that is not a TemperatureType.
            metric = TemperatureType.valueOf(savedInstanceState.getString("metric")!!)
            // The cast throws ClassCastException if the host activity does not implement
            // PickerListener.
            listener = activity as PickerListener
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("metric", metric.name)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // Used as an expression, this when must cover every TemperatureType value to compile.
        val dialog: Dialog = when(metric) {
            TemperatureType.F ->
                buildFDialog()
            TemperatureType.C ->
                buildCDialog()
        }
        return dialog
    }

    companion object {

        fun newInstanceF(index: Int, indexTwo: Int, listener: PickerListener): TemperatureNumberPicker {
            val df = TemperatureNumberPicker()

            df.setTitle2("Enter Temperature")

            // Fahrenheit whole degrees start at 85, and the wheel's upper bound is max - 1 = 114.
            df.min = 85
            df.max = 115
            // A starting index of 0 is replaced by 1; any other value passes through unchanged.
            df.index = if (index == 0) 1 else index

            df.minTwo = 0
            // maxTwo 10 gives a tenths wheel from 0 to 9 with ten labels.
            df.maxTwo = 10
            df.indexTwo = indexTwo

            df.listener = listener
            df.metric = TemperatureType.F

            return df
        }

        fun newInstanceC(index: Int, indexTwo: Int, listener: PickerListener): TemperatureNumberPicker {
            val df = TemperatureNumberPicker()

            df.setTitle2("Enter Temperature")

            // Celsius whole degrees start at 25, and the wheel's upper bound is 44.
            df.min = 25
            df.max = 45
            df.index = if (index == 0) 1 else index

            df.minTwo = 0
            df.maxTwo = 10
            df.indexTwo = indexTwo

            df.listener = listener
            df.metric = TemperatureType.C

            return df
        }

    }
}
