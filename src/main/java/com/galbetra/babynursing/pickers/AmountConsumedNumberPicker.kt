/*
 * Shows an amount dialog in millilitres, with one column, or in ounces, with whole and tenth
 * columns, and reports the pick to AmountConsumedListener. Each factory sets metric, and
 * onCreateDialog reads it to choose the builder. For ounces, setZero decides whether an all-zero
 * pick is kept or raised.
 */
package com.galbetra.babynursing.pickers

import android.app.Dialog
import android.os.Bundle
import com.galbetra.babynursing.types.VolumeType

class AmountConsumedNumberPicker : NumberPickerDialogFragment() {

    lateinit var listener: AmountConsumedListener
    lateinit var metric: VolumeType
    /**
     * Read only when Done is pressed in the ounce dialog. It is false by default, so 0.0 oz
     * becomes 0.1 oz unless setZero(true) was called.
     */
    private var canSetZero: Boolean = false;

    companion object {
        /**
         * The millilitre column covers 0 to 299 because buildMlDialog stops at max - 1.
         */
        fun newInstanceMl(
            index: Int,
            listener: AmountConsumedListener
        ):
                AmountConsumedNumberPicker {
            val f =
                AmountConsumedNumberPicker()
            f.title2 = "Enter Amount Consumed"

            f.min = 0
            f.max = 300
            f.index = index
            f.minTwo = 0
            f.maxTwo = 16
            f.indexTwo = 0
            f.metric =
                VolumeType.Ml
            f.listener =
                listener

            return f
        }

        /**
         * Whole ounces run from 0 to 499 and tenths from 0 to 9, opening at index and indexTwo.
         */
        fun newInstanceOz(
            index: Int,
            indexTwo: Int,
            listener: AmountConsumedListener
        ):
                AmountConsumedNumberPicker {
            val f =
                AmountConsumedNumberPicker()
            f.title2 = "Enter Amount Consumed"

            f.min = 0
            f.max = 500
            f.index = index
            f.minTwo = 0
            f.maxTwo = 10
            f.indexTwo = indexTwo
            f.metric =
                VolumeType.Oz
            f.listener =
                listener

            return f
        }
    }

    interface AmountConsumedListener {
        fun onFinishedPickingMl(result: String, ml: Int, metric: VolumeType)

        fun onFinishedPickingOz(
            result: String, ozWhole: Float, ozDecimal: Float, metric: VolumeType
        )
    }

    /**
     * Makes one label for each slot, from min to min + max - 1, and adds an 's' to any value above
     * zero; for example, "0 ml" and "5 mls".
     */
    private fun buildArrayWithSuffix(suffix: String, min: Int, max: Int): Array<String?> {
        return Array(max) { val x = it + min
            var text = "$x $suffix"
            if (x > 0) text += 's';
            text
        }
    }

    /**
     * Whole-ounce labels end in the suffix, such as "3." for 3, so they read as a decimal once a
     * tenths label is joined on.
     */
    private fun buildArrayAsPrefixWithSuffix(
        suffix: String, min: Int, max: Int
    ): Array<String?> {
        return Array(max) { val x = it + min
            "$x$suffix"
        }
    }


    /**
     * Only VolumeType.Oz gives the two-column dialog; any other metric, Ml included, gets the
     * millilitre one.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return when (metric) {
            VolumeType.Oz -> buildOzDialog()
            else -> buildMlDialog()
        }

    }

    private fun buildOzDialog(): Dialog {
        val wholePicker =
            EasyNumberPicker(
                activity,
                min,
                max - 1,
                index,
                buildArrayAsPrefixWithSuffix(".", min, max)
            )

        val decimalPicker =
            EasyNumberPicker(
                activity,
                minTwo,
                maxTwo - 1,
                indexTwo,
                buildArrayWithSuffix("oz", minTwo, maxTwo)
            )

        numberPickerLayout.addView(wholePicker, layoutParamsLeft)
        numberPickerLayout.addView(decimalPicker, layoutParamsRight)

        builder.setView(numberPickerLayout)
        builder.setPositiveButton("Done") { dialogInterface, which ->
            if (!canSetZero && wholePicker.value == 0 && decimalPicker.value == 0) {
                // An all-zero pick is moved to 0 whole and 1 tenth, reported as 0.1 oz, unless
                // canSetZero is true.
                wholePicker.value = 0
                decimalPicker.value = 1
            }

            // Labels are read at value - min, which is their array slot. For example, whole 3 and
            // tenths 5 give "3." + "5 ozs" = "3.5 ozs", with the floats 3.0 and 5.0.
            listener.onFinishedPickingOz(
                wholePicker.displayedValues[wholePicker.value - min] +
                        decimalPicker.displayedValues[decimalPicker.value],
                wholePicker.value.toFloat(),
                decimalPicker.value.toFloat(),
                VolumeType.Oz
            )
        }
            .setNegativeButton("Cancel") { dialogInterface, i -> dismiss() }


        val dialog = builder.create()
        return dialog
    }

    private fun buildMlDialog(): Dialog {
        val mlPicker = EasyNumberPicker(
            activity,
            min,
            max - 1,
            index,
            buildArrayWithSuffix("ml", min, max)
        )

        numberPickerLayout.addView(mlPicker, layoutParamsLeft)
        builder.setView(numberPickerLayout)
        // This path has no zero check, so 0 ml is reported as picked.
        builder.setPositiveButton("Done") { dialogInterface, which ->
            listener.onFinishedPickingMl(
                mlPicker.displayedValues[mlPicker.value - min],
                mlPicker.value,
                VolumeType.Ml
            )
        }
            .setNegativeButton("Cancel") { dialogInterface, i -> dismiss() }


        val dialog = builder.create()
        return dialog
    }

    /**
     * Returns this so the call can be chained after a factory. The flag is read only when Done is
     * pressed.
     */
    fun setZero(canSetZero: Boolean): AmountConsumedNumberPicker {
        this.canSetZero = canSetZero
        return this
    }
}
