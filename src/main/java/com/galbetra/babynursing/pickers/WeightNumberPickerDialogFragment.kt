/*
 * Shows a two-wheel weight picker dialog whose ranges, labels and result callback depend on a
 * WeightType. A companion factory fills in the inherited ranges, starting positions, listener and
 * metric. onCreateDialog then picks one builder by metric, and that builder fills both wheels with
 * label arrays, puts them into the inherited layout and builder, and wires Done to the matching
 * PickerListener method. Each Done handler raises an all-zero choice to 0 and 1, joins the two
 * displayed labels into the result text, and reports the numbers. onSaveInstanceState saves metric
 * and onCreate restores it, taking listener from the host activity.
 */
package com.galbetra.babynursing.pickers

import android.app.Dialog
import android.os.Bundle
import com.galbetra.babynursing.types.WeightType

class WeightNumberPickerDialogFragment : NumberPickerDialogFragment() {

    /**
     * Receives the Done result. The Oz, Lb and Kg builders pass the raw left and right wheel
     * values. The LbOz builder passes one total in ounces.
     */
    interface PickerListener {
        fun onFinishedPickingDialogForOz(result: String, oz1: Float, oz2: Float)
        fun onFinishedPickingDialogForLbOz(result: String, ounces: Float)
        fun onFinishedPickingDialogForLb(result: String, weight1: Float, weight2: Float)
        fun onFinishedPickingDialogForKg(result: String, kg1: Float, kg2: Float)
    }

    //region class variables
    lateinit var listener: PickerListener
    /**
     * lateinit, set by the newInstance factories, or by onCreate when the system recreates the
     * dialog. The label builders read it, so it must be set before onCreateDialog runs.
     */
    lateinit var metric: WeightType
    //endregion

    private fun buildArrayWithSuffix(suffix: String, min: Int, max: Int): Array<String?> {
        // Builds max labels, where position it shows value it + min. With metric Kg, positions
        // below 10 get a leading zero, so suffix "kg" gives "05 kg" at 5 and "12 kg" at 12. The
        // right wheel then reads as two digits after the point.
        return Array(max)
        {
            val i = it + min
            StringBuilder("$i $suffix").apply {
                if (metric == WeightType.Kg && it < 10) {
                    insert(0, '0')
                }
            }.toString()
        }
    }

    private fun buildArrayAsPrefixWithSuffix(suffix: String, min: Int, max: Int): Array<String?> {
        // Puts the suffix right after the value with no space, so min 1 and suffix "." give "1."
        // at position 0. That label is the left half of a reading like "1.5 lb".
        return Array(max)
        {
            val i = it + min
            "$i$suffix"
        }
    }

    //region criteria variations
    // Generic pounds/ounces style dialog built from explicit ranges and labels
    private fun buildDialogWithArgs(min: Int, max: Int, minTwo: Int, maxTwo: Int, prefix: String, suffix: String): Dialog {
        val wholeNumberPicker = EasyNumberPicker(activity, min, max - 1, index,
                buildArrayWithSuffix(prefix, min, max))
        val decimalNumberPicker = EasyNumberPicker(activity, minTwo, maxTwo - 1, indexTwo,
                buildArrayWithSuffix(suffix, minTwo, maxTwo))

        numberPickerLayout.apply {
            addView(wholeNumberPicker, layoutParamsLeft)
            addView(decimalNumberPicker, layoutParamsRight)
        }

        builder.setView(numberPickerLayout)
        builder.setPositiveButton("Done") { _, _ ->
            if (wholeNumberPicker.value == 0 && decimalNumberPicker.value == 0) {
                wholeNumberPicker.value = 0
                decimalNumberPicker.value = 1
            }
            listener.onFinishedPickingDialogForLbOz(wholeNumberPicker.displayedValues[wholeNumberPicker.value - min] + ", " + decimalNumberPicker.displayedValues[decimalNumberPicker.value], wholeNumberPicker.value * 16f + decimalNumberPicker.value)
        }
        builder.setNegativeButton("Cancel") { _, _ ->
            dismiss()
        }

        return builder.create()
    }

    private fun buildKgDialog(): Dialog {
        // The left wheel spans min to max - 1 with "N." labels. The right wheel spans minTwo to
        // maxTwo - 1 with zero-padded "kg" labels, because metric is Kg.
        val wholeNumberPicker = EasyNumberPicker(activity, min, max - 1, index,
                buildArrayAsPrefixWithSuffix(".", min, max))
        val decimalNumberPicker = EasyNumberPicker(activity, minTwo, maxTwo - 1, indexTwo,
                buildArrayWithSuffix("kg", minTwo, maxTwo))

        numberPickerLayout.apply {
            addView(wholeNumberPicker, layoutParamsLeft)
            addView(decimalNumberPicker, layoutParamsRight)
        }

        builder.setView(numberPickerLayout)
        // On Done, a choice of 0 and 0 is moved to 0 and 1 before reporting.
        builder.setPositiveButton("Done") { _, _ ->
            if (wholeNumberPicker.value == 0 && decimalNumberPicker.value == 0) {
                wholeNumberPicker.value = 0
                decimalNumberPicker.value = 1
            }
            // Left labels are looked up by value - min and right labels by value alone, which
            // matches the arrays because every factory sets minTwo to 0. For example, with min 1,
            // left 3 and right 5 give "3." + "05 kg" = "3.05 kg", with kg1 3f and kg2 5f.
            listener.onFinishedPickingDialogForKg(wholeNumberPicker.displayedValues[wholeNumberPicker.value - min] + decimalNumberPicker.displayedValues[decimalNumberPicker.value], wholeNumberPicker.value.toFloat(), decimalNumberPicker.value.toFloat())
        }
        builder.setNegativeButton("Cancel") { _, _ ->
            dismiss()
        }

        return builder.create()
    }

    private fun buildLbDialog(): Dialog {
        val wholeNumberPicker = EasyNumberPicker(activity, min, max - 1, index,
                buildArrayAsPrefixWithSuffix(".", min, max))
        val decimalNumberPicker = EasyNumberPicker(activity, minTwo, maxTwo - 1, indexTwo,
                buildArrayWithSuffix("lb", minTwo, maxTwo))

        numberPickerLayout.apply {
            addView(wholeNumberPicker, layoutParamsLeft)
            addView(decimalNumberPicker, layoutParamsRight)
        }

        builder.setView(numberPickerLayout)
        builder.setPositiveButton("Done") { _, _ ->
            if (wholeNumberPicker.value == 0 && decimalNumberPicker.value == 0) {
                wholeNumberPicker.value = 0
                decimalNumberPicker.value = 1
            }
            // Lb labels have no zero padding, so left 7 and right 4 give "7." + "4 lb" = "7.4 lb",
            // with weight1 7f and weight2 4f.
            listener.onFinishedPickingDialogForLb(wholeNumberPicker.displayedValues[wholeNumberPicker.value - min] + decimalNumberPicker.displayedValues[decimalNumberPicker.value], wholeNumberPicker.value.toFloat(), decimalNumberPicker.value.toFloat())
        }
        builder.setNegativeButton("Cancel") { _, _ ->
            dismiss()
        }

        return builder.create()
    }

    private fun buildOzDialog(): Dialog {
        val wholeNumberPicker = EasyNumberPicker(activity, min, max - 1, index,
                buildArrayAsPrefixWithSuffix(".", min, max))
        val decimalNumberPicker = EasyNumberPicker(activity, minTwo, maxTwo - 1, indexTwo,
                buildArrayWithSuffix("oz", minTwo, maxTwo))

        numberPickerLayout.apply {
            addView(wholeNumberPicker, layoutParamsLeft)
            addView(decimalNumberPicker, layoutParamsRight)
        }

        builder.setView(numberPickerLayout)
        builder.setPositiveButton("Done") { _, _ ->
            if (wholeNumberPicker.value == 0 && decimalNumberPicker.value == 0) {
                wholeNumberPicker.value = 0
                decimalNumberPicker.value = 1
            }
            // Here min is 0, so a left value of 0 maps to label 0. A choice of 0 and 0 is reported
            // as "0." + "1 oz" = "0.1 oz", with oz1 0f and oz2 1f.
            listener.onFinishedPickingDialogForOz(wholeNumberPicker.displayedValues[wholeNumberPicker.value - min] + decimalNumberPicker.displayedValues[decimalNumberPicker.value], wholeNumberPicker.value.toFloat(), decimalNumberPicker.value.toFloat())
        }
        builder.setNegativeButton("Cancel") { _, _ ->
            dismiss()
        }

        return builder.create()
    }

    private fun buildPluralArrayWithSuffix(suffix: String, min: Int, max: Int): Array<String?> {
        // Works like buildArrayWithSuffix, but adds 's' after values above 1, giving "1 lb" and
        // then "2 lbs".
        return Array(max)
        {
            val i = it + min
            StringBuilder("$i $suffix").apply {
                if (metric == WeightType.Kg && it < 10) {
                    insert(0, '0')
                }
                if (i > 1) {
                    append('s')
                }
            }.toString()
        }
    }

    private fun buildLbOzDialog(): Dialog {
        // The pounds wheel uses plural labels, and the ounces wheel spans minTwo to maxTwo - 1
        // with "oz" labels.
        val poundsNumberPicker = EasyNumberPicker(activity, min, max - 1, index,
                buildPluralArrayWithSuffix("lb", min, max))
        val ouncesNumberPicker = EasyNumberPicker(activity, minTwo, maxTwo - 1, indexTwo,
                buildArrayWithSuffix("oz", minTwo, maxTwo))

        numberPickerLayout.apply {
            addView(poundsNumberPicker, layoutParamsLeft)
            addView(ouncesNumberPicker, layoutParamsRight)
        }

        builder.setView(numberPickerLayout)
        builder.setPositiveButton("Done") { _, _ ->
            if (poundsNumberPicker.value == 0 && ouncesNumberPicker.value == 0) {
                poundsNumberPicker.value = 0
                ouncesNumberPicker.value = 1
            }
            // The result is the total in ounces. For example, 2 pounds and 3 ounces give "2 lbs, 3
            // oz" and 2 * 16 + 3 = 35f.
            listener.onFinishedPickingDialogForLbOz(poundsNumberPicker.displayedValues[poundsNumberPicker.value - min] + ", " + ouncesNumberPicker.displayedValues[ouncesNumberPicker.value], (poundsNumberPicker.value * 16).toFloat() + ouncesNumberPicker.value.toFloat())
        }
        builder.setNegativeButton("Cancel") { _, _ ->
            dismiss()
        }

        return builder.create()
    }
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system: the metric comes from the saved state, and the listener is the
        // host activity, which every caller passes.
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState. The !! throws if the
            // bundle lacks "metric", and valueOf throws for a name that is not a WeightType
            // constant.
            metric = WeightType.valueOf(savedInstanceState.getString("metric")!!)
            // The cast throws ClassCastException if the host activity does not implement
            // PickerListener.
            listener = activity as PickerListener
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the enum name so that onCreate can rebuild it with valueOf. Only metric is
        // written here.
        outState.putString("metric", metric.name)
    }

    //region build base class
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog returned by the base class is discarded, and only the one built below is
        // returned.
        super.onCreateDialog(savedInstanceState)
        // This when has no else branch, so it must cover every WeightType constant. Adding a
        // constant stops compilation until a builder branch is added here.
        return when (metric) {
            WeightType.LbOz -> this.buildLbOzDialog()
            WeightType.Lb -> this.buildLbDialog()
            WeightType.Oz -> this.buildOzDialog()
            WeightType.Kg -> this.buildKgDialog()
        }
    }
    //endregion

    //region instantiating
    companion object {
        /**
         * Ounces picker with a left wheel from 0 to 99 and a right wheel from 0 to 9, giving
         * readings like "12.3 oz".
         */
        fun newInstanceOz(index: Int, indexTwo: Int, listener: PickerListener): WeightNumberPickerDialogFragment {
            val frag = WeightNumberPickerDialogFragment()
            frag.title2 = "Enter Weight"
            frag.min = 0
            frag.max = 100         // 1 exclusive, so will display 0 to 99
            // A starting index of 0 is raised to 1. Every factory applies the same rule to index
            // but leaves indexTwo as passed.
            frag.index = if (index == 0) 1 else index
            frag.minTwo = 0
            frag.maxTwo = 10        // 1 exclusive, so will display 0 to 9
            frag.indexTwo = indexTwo
            // The listener is set directly here. After the system recreates the dialog, onCreate
            // takes it from the activity instead.
            frag.listener = listener
            frag.metric = WeightType.Oz
            return frag
        }

        /**
         * Pounds picker with a left wheel from 1 to 100 and a right wheel from 0 to 9, giving
         * readings like "7.4 lb".
         */
        fun newInstanceLb(index: Int, indexTwo: Int, listener: PickerListener): WeightNumberPickerDialogFragment {
            val frag = WeightNumberPickerDialogFragment()
            frag.title2 = "Enter Weight"
            frag.min = 1
            frag.max = 101         // 1 exclusive, so will display 1 to 100
            frag.index = if (index == 0) 1 else index
            frag.minTwo = 0
            frag.maxTwo = 10        // 1 exclusive, so will display 0 to 9
            frag.indexTwo = indexTwo
            frag.listener = listener
            frag.metric = WeightType.Lb
            return frag
        }

        /**
         * Pounds-and-ounces picker with pounds from 1 to 100 and ounces from 0 to 15, since 16
         * ounces make a pound.
         */
        fun newInstanceLbOz(index: Int, indexTwo: Int, listener: PickerListener): WeightNumberPickerDialogFragment {
            val frag = WeightNumberPickerDialogFragment()
            frag.title2 = "Enter Weight"
            frag.min = 1
            frag.max = 101         // 1 exclusive, so will display 1 to 100
            frag.index = if (index == 0) 1 else index
            frag.minTwo = 0
            frag.maxTwo = 16        // 1 exclusive, so will display 0 to 15
            frag.indexTwo = indexTwo
            frag.metric = WeightType.LbOz
            frag.listener = listener
            return frag
        }

        /**
         * Kilogram picker with whole kilograms from 1 to 50 and two digits after the point from 0
         * to 99.
         */
        fun newInstanceKg(index: Int, indexTwo: Int, listener: PickerListener): WeightNumberPickerDialogFragment {
            val frag = WeightNumberPickerDialogFragment()
            frag.title2 = "Enter Weight"
            frag.min = 1
            frag.max = 51         // 1 exclusive, so will display 1 to 50
            frag.index = if (index == 0) 1 else index
            frag.minTwo = 0
            frag.maxTwo = 100        // 1 exclusive, so will display 0 to 99
            frag.indexTwo = indexTwo
            frag.metric = WeightType.Kg
            frag.listener = listener
            return frag
        }
    }
    //endregion
}
