/*
 * Dialog fragment for entering an amount pumped, either in ounces or in millilitres. Ounces use a
 * whole-number picker (0 to 1599) plus a tenths picker (0 to 9), and millilitres use a single
 * picker (0 to 6399). newInstance stores the start indices, metric and listener and builds the
 * label arrays. onCreate restores what a recreated fragment lost, and onViewCreated binds the
 * views, shows the pickers for the current metric and wires the buttons. The oz and ml buttons
 * switch metric and visible pickers. The positive button reports the picked values and a label
 * string to the listener, then closes the dialog.
 */
package com.galbetra.babynursing.pickers;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.galbetra.babynursing.R;
import com.galbetra.babynursing.types.VolumeType;
import com.galbetra.babynursing.types.WeightType;

import timber.log.Timber;

public class PumpingNumberPickerDialogFragment extends DialogFragment {


    public interface PumpingNumberPickerListener {
        /**
         * For ounces, leftPump is the whole ounces and rightPump is the tenths digit. For
         * millilitres, leftPump is the ml value and rightPump is -1. pumpingString is the combined
         * label, for example "3.7 oz" or "250 ml".
         */
        void onPumpingFinished(int leftPump, int rightPump, String metricType, String pumpingString);

    }


    NumberPicker leftNumberPicker;
    NumberPicker rightNumberPicker;

    NumberPicker middleNumberPicker;
    String[] leftDisplayedValues;
    String[] rightDisplayedValues;
    String[] middleDisplayedValues;

    /**
     * Starting picker positions, applied at the end of onViewCreated once the picker ranges are
     * set.
     */
    int leftIndex;
    int rightIndex;

    int middleIndex;

    /**
     * Each constant sets the length of one label array and the size of its picker range: labels
     * "0." to "1599.", "0 oz" to "9 oz" and "0 ml" to "6399 ml".
     */
    private final int MAX_OZ_WHOLE = 1600;
    private final int MAX_OZ_DECIMAL = 10;
    private final int MAX_ML_WHOLE = 6400;

    /**
     * Compared against WeightType.Oz.getTypeName(). Any other value, including
     * VolumeType.Ml.name(), is treated as millilitres. It must be non-null by onViewCreated,
     * because equals is called on it there.
     */
    private String metric;

    private static final String KEY_METRIC = "metric";


    Button ozButton;
    Button mlButton;

    Button selectedButton;


    private boolean isInGoodState() {
        // True only when all five views were found in the inflated layout. Without it nothing is
        // wired and the positive button skips the callback.
        if (leftNumberPicker == null || rightNumberPicker == null || middleNumberPicker == null || ozButton == null || mlButton == null) {
            return false;
        }
        return true;
    }

    public static PumpingNumberPickerDialogFragment newInstance(int leftMl, int rightMl, String metric, PumpingNumberPickerListener pumpingListener) {
        PumpingNumberPickerDialogFragment frag = new PumpingNumberPickerDialogFragment();


        frag.leftIndex = leftMl;
        frag.rightIndex = rightMl;
        frag.metric = metric;
        frag.pumpingListener = pumpingListener;
        // Building the arrays here means onCreate skips rebuilding them for this instance.
        frag.setupNumberPickers();
        return frag;
    }


    public static PumpingNumberPickerDialogFragment newInstance(String metric, PumpingNumberPickerListener pumpingListener) {
        PumpingNumberPickerDialogFragment frag = new PumpingNumberPickerDialogFragment();
        frag.leftIndex = 0;
        frag.rightIndex = 0;
        frag.middleIndex = 0;
        frag.metric = metric;
        frag.pumpingListener = pumpingListener;
        frag.setupNumberPickers();
        return frag;
    }

    View.OnClickListener ozClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switching units changes only which pickers are visible; each picker keeps its own
            // value.
            metric = WeightType.Oz.getTypeName();
            leftNumberPicker.setVisibility(View.VISIBLE);
            rightNumberPicker.setVisibility(View.VISIBLE);
            middleNumberPicker.setVisibility(View.INVISIBLE);
            setButtonColors();
        }
    };

    View.OnClickListener mlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            metric = VolumeType.Ml.name();

            leftNumberPicker.setVisibility(View.INVISIBLE);
            rightNumberPicker.setVisibility(View.INVISIBLE);
            middleNumberPicker.setVisibility(View.VISIBLE);
            setButtonColors();


        }
    };

    private void setButtonColors() {
        // Both button backgrounds must be GradientDrawable instances, and the fragment must be
        // attached, because getActivity supplies the colour context. The selected unit gets the
        // filled colour and the other button gets a white fill.
        if (metric.equals(WeightType.Oz.getTypeName())) {
            ((GradientDrawable) ozButton.getBackground()).setColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryPumping));
            ozButton.setTextColor(Color.WHITE);
            ((GradientDrawable) mlButton.getBackground()).setColor(Color.WHITE);
            mlButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryPumping));
        } else {
            ((GradientDrawable) mlButton.getBackground()).setColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryPumping));
            mlButton.setTextColor(Color.WHITE);
            ((GradientDrawable) ozButton.getBackground()).setColor(Color.WHITE);
            ozButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryPumping));
        }

    }

    /**
     * The third argument sets middleIndex. Takes effect only if called before the view is created.
     */
    public void setIndices(int frontIndex, int backIndex, int non) {
        leftIndex = frontIndex;
        rightIndex = backIndex;
        middleIndex = non;
    }

    /**
     * Leaves middleIndex as it is.
     */
    public void reset() {
        leftIndex = 0;
        rightIndex = 0;
    }


    PumpingNumberPickerListener pumpingListener;


    private void setupNumberPickers() {
        leftDisplayedValues = new String[MAX_OZ_WHOLE];
        rightDisplayedValues = new String[MAX_OZ_DECIMAL];

        middleDisplayedValues = new String[MAX_ML_WHOLE];

        // Each pass fills four quarters of the ml labels
        for (int j = 0; j < MAX_OZ_WHOLE; j++) {
            // Each j fills four slots, so the 1600 passes cover all 6400 labels. For example, j =
            // 0 fills 0, 1600, 3200 and 6399, and j = 1599 fills 1599, 3199, 4799 and 4800.
            middleDisplayedValues[j] = j + " ml";
            middleDisplayedValues[j + 1600] = (j + 1600) + " ml";
            middleDisplayedValues[j + 3200] = (j + 3200) + " ml";
            middleDisplayedValues[6399 - j] = (6399 - j) + " ml";

            if (j < MAX_OZ_WHOLE) {
                leftDisplayedValues[j] = j + ".";
            }
            if (j < MAX_OZ_DECIMAL) {
                rightDisplayedValues[j] = j + " oz";
            }
        }
        Timber.d("setup number pickers");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A metric already set by newInstance wins over the saved one.
        if (savedInstanceState != null && metric == null) {
            metric = savedInstanceState.getString(KEY_METRIC);
        }
        // A fragment recreated by the system skips newInstance, so its label arrays and listener
        // are missing and must be rebuilt here.
        if (leftDisplayedValues == null) {
            setupNumberPickers();
        }
        // When recreated, the listener can only be recovered if the hosting activity implements
        // it.
        if (pumpingListener == null && getActivity() instanceof PumpingNumberPickerListener) {
            pumpingListener = (PumpingNumberPickerListener) getActivity();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the metric is saved; the start indices are not kept across recreation.
        outState.putString(KEY_METRIC, metric);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // White window background behind the custom layout.
            window.setBackgroundDrawable(getActivity().getDrawable(android.R.color.white));

        }
        dialog.setTitle("Enter Amount Pumped");
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Timber.d("onCreateView called");
        return inflater.inflate(R.layout.content_amount_consumed_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Timber.d("onViewCreated called");

        leftNumberPicker = view.findViewById(R.id.leftNumberPicker);
        rightNumberPicker = view.findViewById(R.id.rightNumberPicker);

        middleNumberPicker = view.findViewById(R.id.middleNumberPicker);

        TextView positiveButton = view.findViewById(R.id.dialogPositiveButton);

        TextView negativeButton = view.findViewById(R.id.dialogNegativeButton);

        ozButton = (Button) view.findViewById(R.id.ozButton);
        mlButton = (Button) view.findViewById(R.id.mlButton);

        if (isInGoodState()) {

            ozButton.setOnClickListener(ozClickListener);
            mlButton.setOnClickListener(mlClickListener);
            Timber.d("inside onview created");


            // The picker visibility and the selected button follow the metric chosen at creation
            // or restored in onCreate.
            if (metric.equals(WeightType.Oz.getTypeName())) {
                selectedButton = ozButton;
                leftNumberPicker.setVisibility(View.VISIBLE);
                rightNumberPicker.setVisibility(View.VISIBLE);
                middleNumberPicker.setVisibility(View.INVISIBLE);
            } else {
                selectedButton = mlButton;
                leftNumberPicker.setVisibility(View.INVISIBLE);
                rightNumberPicker.setVisibility(View.INVISIBLE);
                middleNumberPicker.setVisibility(View.VISIBLE);
            }
            setButtonColors();

            // Each range is 0 to length - 1 of its label array, so every value has a displayed
            // label.
            leftNumberPicker.setMaxValue(MAX_OZ_WHOLE - 1);
            leftNumberPicker.setMinValue(0);


            leftNumberPicker.setDisplayedValues(leftDisplayedValues);

            rightNumberPicker.setMaxValue(MAX_OZ_DECIMAL - 1);
            rightNumberPicker.setMinValue(0);
            rightNumberPicker.setDisplayedValues(rightDisplayedValues);


            middleNumberPicker.setMaxValue(MAX_ML_WHOLE - 1);
            middleNumberPicker.setMinValue(0);
            middleNumberPicker.setDisplayedValues(middleDisplayedValues);






            // Wrapping is off, so scrolling stops at 0 and at the maximum instead of jumping
            // between them.
            leftNumberPicker.setWrapSelectorWheel(false);
            middleNumberPicker.setWrapSelectorWheel(false);

            rightNumberPicker.setWrapSelectorWheel(false);


            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isInGoodState()) {
                        if (metric.equals(WeightType.Oz.getTypeName())) {
                            // Left value 3 with right value 7 gives "3." + "7 oz" = "3.7 oz".
                            pumpingListener.onPumpingFinished(leftNumberPicker.getValue(),
                                    rightNumberPicker.getValue(), metric, leftDisplayedValues[leftNumberPicker.getValue()] + rightDisplayedValues[rightNumberPicker.getValue()]);

                        } else {
                            // Picker value 250 reports 250, -1 and the label "250 ml".
                            pumpingListener.onPumpingFinished(middleNumberPicker.getValue(),
                                    -1, metric, middleDisplayedValues[middleNumberPicker.getValue()]);

                        }
                    }
                    // The dialog closes even when the callback was skipped.
                    dismiss();
                }
            });



            // The values are set after the ranges because NumberPicker clamps to its current
            // range; an earlier call would pin them to 0.
            rightNumberPicker.setValue(rightIndex);
            middleNumberPicker.setValue(middleIndex);
            leftNumberPicker.setValue(leftIndex);

        }
    }


}
