/*
 * A fragment for entering a tank length as a major part (metres or feet) plus a minor part
 * (centimetres or inches), with a radio group choosing metric or US units. onViewCreated picks an
 * illustration by tank type, preselects units from the unit's measurement units, and then restores
 * typed text from saved state or prefills the stored length. validLength converts both fields to
 * centimetres and grades them PASSED, SUSPICIOUS or FAILED, and saveLength converts them to whole
 * millimetres for saveTankLength. Both read the view fields set in onViewCreated, so they need the
 * view to exist.
 */
package com.belsadex.xactcomms;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class TankLengthSet extends Fragment {
    private static final String TAG = "TankLengthSet";
    private static final boolean D = false;

    /**
     * Centimetre bounds: for large, small horizontal and vertical tanks, a length strictly between
     * 122 and 3000 passes, while one that is in range but outside these bounds stays SUSPICIOUS.
     */
    private static final double MIN_NORMATIVE_TANK_LENGTH_CM = 122.0;
    private static final double MAX_NORMATIVE_TANK_LENGTH_CM = 3000.0;
    /**
     * Below this many centimetres a length fails for every tank type.
     */
    private static final double MIN_TANK_LENGTH_CM = 10.0;
    /**
     * Bundle keys for the checked unit button and the raw text of both fields.
     */
    private static final String SAVED_UNITS = "sun";
    private static final String SAVED_LEN_MINOR = "smi";
    private static final String SAVED_LEN_MAJOR = "sma";

    private UnitSetUp unitConf;
    private EditText txtLength;
    private EditText txtLengthMajor;
    private RadioGroup rdgUnits;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        unitConf = (UnitSetUp) getActivity();
        return inflater.inflate(R.layout.tank_length, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.TANK_LENGTH) {
            unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.TANK_LENGTH);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // The typed text is saved as is, so a recreated view shows what the user entered rather
        // than the unit's stored length.
        outState.putInt(SAVED_UNITS, rdgUnits.getCheckedRadioButtonId());
        outState.putCharSequence(SAVED_LEN_MAJOR, txtLengthMajor.getText().toString());
        outState.putCharSequence(SAVED_LEN_MINOR, txtLength.getText().toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rdgUnits = (RadioGroup) unitConf.findViewById(R.id.rdgUnits);
        txtLength = (EditText) unitConf.findViewById(R.id.txtTankLength);
        txtLengthMajor = (EditText) unitConf.findViewById(R.id.txtTankLengthMajor);

        if(unitConf.getUnit().tankType == XactUnit.TANK_TYPE.RECTANGULAR)
            ((ImageView) unitConf.findViewById (R.id.imgTankLength)).setImageResource(R.drawable.tanklength_rectangular);
        else if (unitConf.getUnit().tankType == XactUnit.TANK_TYPE.VERTICAL)
            ((ImageView) unitConf.findViewById (R.id.imgTankLength)).setImageResource(R.drawable.tankheight_vertical);
        else if (unitConf.getUnit().tankType == XactUnit.TANK_TYPE.ELLIPTICAL_TRANSPORT)
            ((ImageView) unitConf.findViewById (R.id.imgTankLength)).setImageResource(R.drawable.tanklength_ellipticaltransport);
        else if (unitConf.getUnit().tankType == XactUnit.TANK_TYPE.HORIZONTAL_OBROUND)
            ((ImageView) unitConf.findViewById (R.id.imgTankLength)).setImageResource(R.drawable.tanklength_horizontalobround);

        // Selecting inches shows feet and inches labels, and any other selection shows metres and
        // centimetres; the listener is registered before the check calls below so that they update
        // the labels when they change the selection.
        rdgUnits.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if(group.getCheckedRadioButtonId() == R.id.rdoInches) {
                    ((TextView) unitConf.findViewById (R.id.txtMajorUnits)).setText(R.string.feetShort);
                    ((TextView) unitConf.findViewById (R.id.txtMinorUnits)).setText(R.string.inchesShort);
                }
                else
                {
                    ((TextView) unitConf.findViewById (R.id.txtMajorUnits)).setText(R.string.metersShort);
                    ((TextView) unitConf.findViewById (R.id.txtMinorUnits)).setText(R.string.centimetersShort);
                }
            }
        });

        if(unitConf.getUnit().measUnits == XactUnit.MEASUREMENT_UNITS.US_ENGLISH) {
            rdgUnits.check(R.id.rdoInches);
        } else {
            rdgUnits.check(R.id.rdoCentimeters);
        }

        // Saved state wins over both the unit's default units and its stored length.
        if(savedInstanceState != null) {
            rdgUnits.check(savedInstanceState.getInt(SAVED_UNITS));
            txtLength.setText(savedInstanceState.getCharSequence(SAVED_LEN_MINOR));
            txtLengthMajor.setText(savedInstanceState.getCharSequence(SAVED_LEN_MAJOR));
        } else if (unitConf.getUnit().tankLength != -1) { //length already set on the unit
            if(unitConf.getUnit().measUnits == XactUnit.MEASUREMENT_UNITS.US_ENGLISH) {
                txtLength.setText(String.format(Locale.getDefault(), "%.1f", (unitConf.getUnit().tankLength / UnitConfigure.MM_PER_INCH)));
            } else {
                txtLength.setText(String.format(Locale.getDefault(), "%.2f", (unitConf.getUnit().tankLength / 10.0)));
            }
        }
    }

    /**
     * The result starts as SUSPICIOUS and stays so unless a branch sets PASSED or FAILED; the
     * minor and major fields are summed, so either or both may be filled.
     */
    public UnitConfigure.VALIDATION validLength() {
        UnitConfigure.VALIDATION retVal = UnitConfigure.VALIDATION.SUSPICIOUS;
        double number;
        NumberFormat nf = NumberFormat.getInstance();

        //convert to centimeters for checking
        try {
            double tempLengthCM;
            if (txtLength.length() == 0 && txtLengthMajor.length() == 0) { //both empty
                retVal = UnitConfigure.VALIDATION.FAILED;
            }
            else
            {
                if (txtLength.length() != 0) { //minor - cm
                    number = nf.parse(txtLength.getText().toString()).doubleValue();

                    // Any selection other than centimetres, including none, is read as inches.
                    if (rdgUnits.getCheckedRadioButtonId() != R.id.rdoCentimeters)
                        tempLengthCM = (number * UnitConfigure.MM_PER_INCH) / 10.0; //inches -> cm

                    else
                        tempLengthCM = number; //already cm
                }
                else
                    tempLengthCM = 0.0; //no minor - cm

                if (txtLengthMajor.length() != 0) { //major - m
                    number = nf.parse(txtLengthMajor.getText().toString()).doubleValue();

                    // Feet become centimetres through 12 inches per foot.
                    if (rdgUnits.getCheckedRadioButtonId() != R.id.rdoCentimeters)
                        tempLengthCM += (12 * number * UnitConfigure.MM_PER_INCH) / 10;
                    else
                        tempLengthCM += (number * 100);

                }

                // 65535 mm (6553.5 cm) is the largest unsigned 16-bit value. For example, 2 m plus
                // 50 cm gives 250 cm, which is PASSED for a vertical tank, while 100 cm gives
                // SUSPICIOUS and 5 cm gives FAILED.
                if (tempLengthCM < TankLengthSet.MIN_TANK_LENGTH_CM || (tempLengthCM * 10) > 65535) { //too small, or too big in millimeters
                    retVal = UnitConfigure.VALIDATION.FAILED;
                } else if (unitConf.getUnit().tankType == XactUnit.TANK_TYPE.LARGE || unitConf.getUnit().tankType == XactUnit.TANK_TYPE.SMALL_HORIZONTAL || unitConf.getUnit().tankType == XactUnit.TANK_TYPE.VERTICAL) {
                    if (tempLengthCM > TankLengthSet.MIN_NORMATIVE_TANK_LENGTH_CM && tempLengthCM < TankLengthSet.MAX_NORMATIVE_TANK_LENGTH_CM)
                        retVal = UnitConfigure.VALIDATION.PASSED;
                } else
                    retVal = UnitConfigure.VALIDATION.PASSED;
            }
        } catch (Exception e) {
            // Text that the default-locale NumberFormat cannot parse lands here and fails.
            retVal = UnitConfigure.VALIDATION.FAILED;
        }

        return retVal;
    }

    /**
     * Performs no range check of its own, and a field that fails to parse counts as -1 of its
     * unit, so the saved value matches the input only for text that validLength would pass. Each
     * field is rounded to millimetres separately and then summed; for example, 1 m plus 25.5 cm
     * gives 1000 + 255 = 1255 mm.
     */
    public void saveLength() {
        int lengthMM = 0;
        double number;
        NumberFormat nf = NumberFormat.getInstance();

        //save length
        if (rdgUnits.getCheckedRadioButtonId() == R.id.rdoCentimeters) {
            if (txtLength.getText().toString().length() > 0) {
                try {
                    number = nf.parse(txtLength.getText().toString()).doubleValue();
                } catch (ParseException pe) {
                    number = -1;
                }
                lengthMM = (int) Math.round(number * 10);
            }

            if (txtLengthMajor.getText().toString().length() > 0) { //metric
                try {
                    number = nf.parse(txtLengthMajor.getText().toString()).doubleValue();
                } catch (ParseException pe) {
                    number = -1;
                }
                lengthMM += (int) Math.round(number * 1000);
            }
        } else {
            if (txtLength.length() > 0) {
                //treat inches as decimals
                try {
                    number = nf.parse(txtLength.getText().toString()).doubleValue();
                } catch (ParseException pe) {
                    number = -1;
                }
                lengthMM = (int) Math.round(number * UnitConfigure.MM_PER_INCH);
            }

            if (txtLengthMajor.getText().toString().length() > 0) {
                try {
                    number = nf.parse(txtLengthMajor.getText().toString()).doubleValue();
                } catch (ParseException pe) {
                    number = -1;
                }
                // Feet become millimetres through 12 inches per foot.
                lengthMM += (int) Math.round(number * 12 * UnitConfigure.MM_PER_INCH);
            }
        }

        // When both fields are empty, 0 is saved.
        unitConf.saveTankLength(lengthMM);
    }

}
