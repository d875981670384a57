/*
 * Shows a two-wheel duration dialog of hours and minutes. newInstance fills in the inherited
 * ranges, starting selections and listener, and onCreateDialog reads them to build the label
 * arrays and EasyNumberPicker wheels. On Done, a zero or over-limit pick is adjusted first, and
 * then the label text and both numbers go to the listener.
 */
package com.galbetra.babynursing.pickers

import android.app.Dialog
import android.os.Bundle
import android.widget.Toast
import com.galbetra.babynursing.R
import com.galbetra.babynursing.nursing.NursingDetailActivity

class DurationNumberPickerDialogFragment: NumberPickerDialogFragment() {

    /**
     * Hour limit checked on Done; defaults to 2 and can be changed by chaining setMaxHours after
     * newInstance.
     */
    var maxHours = 2
    interface DurationNumberPickerDialogListener {
        fun onFinishedPickingDuration(result: String, hours: Int, minutes: Int)
    }

    /**
     * Assigned only by newInstance; Done throws UninitializedPropertyAccessException if it was
     * never set.
     */
    lateinit var listener: DurationNumberPickerDialogListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // HOURS
        // Add the picker for hours
        val h = max
        val newHours = Array(h) {""}
        // Only counts above 1 get the s, so 0 and 1 read "0 hour" and "1 hour", while 2 reads "2
        // hours".
        fun singularize(i: Int): String {
            return buildString {
                append("hour")
                if (i > 1) {
                    append('s')
                }
                insert(0, "${i} ")
            }
        }
        for (i in 0..<h) newHours[i] = singularize(i)
        displayedValues = newHours
        val hoursPicker = EasyNumberPicker(activity, min, max - 1, index, displayedValues)

        // MINUTES
        // Add the picker for minutes
        val m = maxTwo
        val newMinutes = Array(m) {""}
        fun singularize2(i: Int): String {
            return buildString {
                append("min")
                if (i > 1) {
                    append('s')
                }
                insert(0, "${i} ")
            }
        }
        for (i in 0..<m) newMinutes[i] =
             // This is so 1 is singular and 2 is plural etc.
            singularize2(i)
        displayedValues = newMinutes
        val minutesPicker = EasyNumberPicker(activity, minTwo, maxTwo - 1, indexTwo, displayedValues)
        // Only the minutes wheel wraps, so scrolling past 59 returns to 0; the hours wheel keeps
        // the constructor's non-wrapping setting.
        minutesPicker.wrapSelectorWheel = true

        numberPickerLayout.addView(hoursPicker, layoutParamsLeft)
        numberPickerLayout.addView(minutesPicker, layoutParamsRight)

        with(builder) {
            setView(numberPickerLayout)

            // Set up the buttons
            setPositiveButton("Done") { _, _ ->
                if (hoursPicker.value == 0 && minutesPicker.value == 0) {
                    hoursPicker.value = 0
                    minutesPicker.value = 1
                }
                // With maxHours 2, a pick of 3 hours 15 mins becomes 2 hours 0 mins, while 2 hours
                // 45 mins passes unchanged because only the hour is compared.
                if (hoursPicker.value > maxHours && minutesPicker.value >= 0) {
                    hoursPicker.value = maxHours
                    minutesPicker.value = 0
                    if (activity is NursingDetailActivity) {
                        Toast.makeText(
                            activity,
                            getString(R.string.max_nursing_duration_string),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                // Runs after the adjustments above, so the text and the numbers agree, e.g. "2
                // hours 0 min", 2, 0.
                listener.onFinishedPickingDuration(
                    "${hoursPicker.displayedValues[hoursPicker.value]} ${minutesPicker.displayedValues[minutesPicker.value]}",
                    hoursPicker.value,
                    minutesPicker.value
                )
            }
            // Cancel closes the dialog without calling the listener.
            setNegativeButton("Cancel") { _, _ ->
                dismiss()
            }
        }

        return builder.create()
    }


    companion object {
        /**
         * Hours cover 0..23 and minutes 0..59; index and indexTwo are the starting hour and
         * minute.
         */
        fun newInstance(
            index: Int,
            indexTwo: Int,
            listener: DurationNumberPickerDialogListener
        ): DurationNumberPickerDialogFragment {
            val frag = DurationNumberPickerDialogFragment()
            with(frag) {
                title = "Enter Duration"
                min = 0
                max = 24
                this.index = index
                minTwo = 0
                maxTwo = 60
                this.indexTwo = indexTwo
                this.listener = listener
            }
            return frag
        }
    }

    fun setMaxHours(maxHours: Int): DurationNumberPickerDialogFragment {
        this.maxHours = maxHours
        return this
    }


}
