/*
 * Shows the tank capacity entry page with a liters or gallons choice, preset from the unit's
 * measurement units and any stored capacity. The page marks itself as the TANK_CAPACITY step on
 * resume and passes the typed number and chosen unit to the hosting UnitSetUp when its state is
 * saved. It grades the entry as FAILED when it is empty, unparseable, not positive or too large,
 * as SUSPICIOUS outside the normal liter range, and otherwise as PASSED.
 */
package com.belsadex.xactcomms;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class TankCapacitySet extends Fragment {
    private static final boolean D = false;

    private UnitSetUp unitConf;;
    private EditText txtCapacity;
    private RadioGroup rdgUnits;
    private static final String TAG = "TankCapacitySet";

    // capacities outside this range are treated as suspicious
    public static final double MIN_NORMATIVE_TANK_CAPACITY_L = 120.0; // ~ 32 Gallons
    public static final double MAX_NORMATIVE_TANK_CAPACITY_L = 350000.0; // ~ 92460 Gallons

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        unitConf = (UnitSetUp)getActivity();
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.tank_capacity, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the activity's step whenever this page resumes, so the step matches the page on
        // screen.
        if (unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.TANK_CAPACITY) {
            unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.TANK_CAPACITY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pushes the entry to the activity whenever state is saved.
        saveCapacity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rdgUnits = (RadioGroup)unitConf.findViewById(R.id.rdgCapacityUnits);
        txtCapacity = (EditText)unitConf.findViewById(R.id.txtTankCapacity);

        if (rdgUnits != null) {
            if (unitConf.getUnit().measUnits == XactUnit.MEASUREMENT_UNITS.US_ENGLISH) {
                rdgUnits.check(R.id.rdoGallons);
            } else {
                rdgUnits.check(R.id.rdoLiters);
            }

            // A capacity of -1 means none is stored, so the field is left empty.
            if (unitConf.getUnit().tankCapacityL != -1) {
                if (unitConf.getUnit().measUnits == XactUnit.MEASUREMENT_UNITS.US_ENGLISH) {
                    // Stored liters are shown as gallons for US_ENGLISH units, with two decimals
                    // and the device locale's separator, which the parser below reads.
                    txtCapacity.setText(String.format(Locale.getDefault(), "%.2f", (unitConf.getUnit().tankCapacityL / UnitConfigure.LITERS_PER_GALLON)));
                } else {
                    txtCapacity.setText(String.format(Locale.getDefault(), "%.2f", unitConf.getUnit().tankCapacityL));
                }
            }
        }
    }

    public UnitConfigure.VALIDATION validCapacity() {
        double number=-1;
        TextView txtCapacity = (TextView)unitConf.findViewById(R.id.txtTankCapacity);
        // Parsing uses the default locale, which matches the separator written in onViewCreated.
        // NumberFormat.parse reads a leading number and ignores trailing text, so "12abc" parses
        // as 12.
        NumberFormat nf = NumberFormat.getInstance();
        try {
            number = nf.parse(txtCapacity.getText().toString()).doubleValue();
        } catch (ParseException e) {
            //failure just leaves the tank capacity = -1
        }
        // Example: empty text fails here, "abc" stays -1 and fails the range check, and 0 fails
        // too.
        if (txtCapacity.length()>0) {
            if (number > 0 && number < 4294967295.0) { // fits in an unsigned 32 bit value
                // The upper bound applies to the typed number before any gallons-to-liters
                // conversion.
                double liters = rdgUnits.getCheckedRadioButtonId() == R.id.rdoLiters ? number : number * UnitConfigure.LITERS_PER_GALLON;
                if (liters < MIN_NORMATIVE_TANK_CAPACITY_L || liters > MAX_NORMATIVE_TANK_CAPACITY_L)  { // outside normal limits
                    // With the 120 to 350000 L range, 100 L is SUSPICIOUS and 100 gal PASSED;
                    // SUSPICIOUS values can still be saved.
                    return UnitConfigure.VALIDATION.SUSPICIOUS;  // we allow the user to push anyway
                } else {
                    return UnitConfigure.VALIDATION.PASSED;
                }
            } else {
                return UnitConfigure.VALIDATION.FAILED;
            }
        } else { // no capacity entered
            return UnitConfigure.VALIDATION.FAILED;
        }
    }

    /**
     * The typed number is passed unconverted, together with the unit chosen in the radio group. An
     * unparseable entry is passed as -1.
     */
    public void saveCapacity() {
        double number=-1;
        NumberFormat nf = NumberFormat.getInstance();
        try {
            number = nf.parse(txtCapacity.getText().toString()).doubleValue();
        } catch (ParseException e) {
            //failure just saves a -1
        }


        // Any selection other than liters, including none, is saved as US_ENGLISH.
        if (rdgUnits.getCheckedRadioButtonId()==R.id.rdoLiters) {
            unitConf.saveTankCapacity(number, XactUnit.MEASUREMENT_UNITS.METRIC);
        } else {
            unitConf.saveTankCapacity(number, XactUnit.MEASUREMENT_UNITS.US_ENGLISH);
        }
    }
}
