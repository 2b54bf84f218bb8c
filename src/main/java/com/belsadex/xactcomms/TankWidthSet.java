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

/**
 * Lets the user enter the tank width as a major part (feet or meters) plus a minor part (inches or
 * centimeters). The width is checked against the other tank dimensions and saved in millimeters.
 */
public class TankWidthSet extends Fragment
{
	private UnitSetUp unitConf;			// the parent activity
    private EditText txtWidthMajor;		// editable major part (feet or meters) of the tank width
    private EditText txtWidth;          // editable minor part (inches or centimeters) of the tank width
    private RadioGroup rdgUnits;        // Radio group containing the measurement units buttons

    /**
     * Lower limit of 10 cm, which is 100 mm.
     */
    private final static double MIN_TANK_WIDTH_CM = 10.0;
    private final static boolean D = false;
    private final static String TAG = "TankWidthSet";
    /**
     * Bundle keys for the entries kept across a screen rotation.
     */
    private static final String SAVED_UNITS = "sun";
    private static final String SAVED_WIDTH_MAJOR = "svWidthMaj";
    private static final String SAVED_WIDTH_MINOR = "svWidthMin";

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        unitConf = (UnitSetUp)getActivity();
        return inflater.inflate(R.layout.tank_width, container, false);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        if(unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.TANK_WIDTH)
            unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.TANK_WIDTH);
    }
    
    // save the config values if the user switches screen orientation
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The checked button id is stored as is and passed back to check() on restore.
        outState.putInt(SAVED_UNITS, rdgUnits.getCheckedRadioButtonId());

        outState.putCharSequence(SAVED_WIDTH_MAJOR, txtWidthMajor.getText().toString());
        outState.putCharSequence(SAVED_WIDTH_MINOR, txtWidth.getText().toString());
    }

    // setup the activity
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        rdgUnits = (RadioGroup)unitConf.findViewById(R.id.rdgUnits); // determine which unit we are using (feet/inches or meters/cm)
        txtWidth = (EditText)unitConf.findViewById(R.id.txtTankWidth);                                              // Enter the width in appropriate units
        txtWidthMajor = (EditText)unitConf.findViewById(R.id.txtTankWidthMajor);

        ImageView imgTankWidth = (ImageView)unitConf.findViewById(R.id.imgTankWidth);
        // Only these three tank types get their own width picture; any other type keeps the
        // layout's default image.
        if(unitConf.getUnit().tankType == XactUnit.TANK_TYPE.ELLIPTICAL_TRANSPORT)
            imgTankWidth.setImageResource(R.drawable.tankwidth_ellipticaltransport);
        else if(unitConf.getUnit().tankType == XactUnit.TANK_TYPE.RECTANGULAR)
            imgTankWidth.setImageResource(R.drawable.tankwidth_rectangular);
        else if(unitConf.getUnit().tankType == XactUnit.TANK_TYPE.HORIZONTAL_OBROUND)
            imgTankWidth.setImageResource(R.drawable.tankwidth_horizontalobround);

        // when user selects inches or cm, change the unit labels to feet/inches or meters/centimeters
        rdgUnits.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Set before the preselection below, so a change of checked button there also updates
            // the unit labels.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(group.getCheckedRadioButtonId() == R.id.rdoInches) {
                    ((TextView)unitConf.findViewById(R.id.txtMajorUnits)).setText(R.string.feetShort);
                    ((TextView)unitConf.findViewById(R.id.txtMinorUnits)).setText(R.string.inchesShort);
                } else {
                    ((TextView)unitConf.findViewById(R.id.txtMajorUnits)).setText(R.string.metersShort);
                    ((TextView)unitConf.findViewById(R.id.txtMinorUnits)).setText(R.string.centimetersShort);
                }
            }
        });

        // preselect the units button matching the unit's measurement units
        if(unitConf.getUnit().measUnits == XactUnit.MEASUREMENT_UNITS.US_ENGLISH)
            rdgUnits.check(R.id.rdoInches);
        else
            rdgUnits.check(R.id.rdoCentimeters);

        // Entries saved across a rotation win over the unit's stored width. The restored units
        // button overrides the preselection above.
        if(savedInstanceState != null) {
            rdgUnits.check(savedInstanceState.getInt(SAVED_UNITS));
            txtWidth.setText(savedInstanceState.getCharSequence(SAVED_WIDTH_MINOR));
            txtWidthMajor.setText(savedInstanceState.getCharSequence(SAVED_WIDTH_MAJOR));
        }
        else if(unitConf.getUnit().tankWidth != -1) {
            if(unitConf.getUnit().measUnits == XactUnit.MEASUREMENT_UNITS.US_ENGLISH)
                txtWidth.setText(String.format(Locale.getDefault(), "%.1f", unitConf.getUnit().tankWidth / UnitConfigure.MM_PER_INCH));
            else
                txtWidth.setText(String.format(Locale.getDefault(), "%.2f", unitConf.getUnit().tankWidth / 10.0));
        }
    }

    // check if the tank width is valid
    // if either the major or minor width entries were left
    // blank, a zero will be assigned.  The total width must be
    // between 100mm and 65535mm; an elliptical transport tank
    // narrower than its diameter is suspicious, and a horizontal
    // obround tank fails if not narrower than its diameter and
    // is suspicious if not narrower than its length
    public UnitConfigure.VALIDATION validWidth()
    {
        // Every path below overwrites this starting value.
        UnitConfigure.VALIDATION retVal = UnitConfigure.VALIDATION.SUSPICIOUS;

        NumberFormat nf = NumberFormat.getInstance();
        try {
            // Only both fields blank fails; a single blank field counts as zero.
            if(txtWidth.length() == 0 && txtWidthMajor.length() == 0)
                retVal = UnitConfigure.VALIDATION.FAILED;
            else {
                double tempWidthCM = 0.0;

                if(txtWidth.length() != 0)              // read the minor dimension
                {
                    // NumberFormat.parse reads a leading number and ignores trailing text, so
                    // 12abc is read as 12. Text with no leading number throws and fails below.
                    double number = nf.parse(txtWidth.getText().toString()).doubleValue();
                    // Any checked id other than centimeters, including none, is treated as feet
                    // and inches.
                    if(rdgUnits.getCheckedRadioButtonId() != R.id.rdoCentimeters) // convert inches to cm
                        tempWidthCM = (number * UnitConfigure.MM_PER_INCH) / 10;
                    else
                        tempWidthCM = number;                   // already cm
                }
                // The major part is added to the minor part; for example, 1 m and 25 cm give 25 +
                // 100 = 125 cm.
                if(txtWidthMajor.length() != 0)  // read the major dimension
                {
                    double number = nf.parse(txtWidthMajor.getText().toString()).doubleValue();
                    if (rdgUnits.getCheckedRadioButtonId() != R.id.rdoCentimeters) // convert feet to cm
                        tempWidthCM += ((number * 12 * UnitConfigure.MM_PER_INCH) / 10);
                    else
                        tempWidthCM += (number * 100.0);
                }

                // Compared in millimeters: at least 100 mm and at most 65535 mm, the largest value
                // an unsigned 16-bit number holds.
                if(tempWidthCM < MIN_TANK_WIDTH_CM  ||  (tempWidthCM * 10) > 65535.0)
                    retVal = UnitConfigure.VALIDATION.FAILED;
                else {
                	if(unitConf.getUnit().tankType == XactUnit.TANK_TYPE.ELLIPTICAL_TRANSPORT) {
                		// tankDiameter and tankLength are compared in millimeters, hence the
                		// factor of 10.
                		if(tempWidthCM * 10 >= unitConf.getUnit().tankDiameter)
                			retVal = UnitConfigure.VALIDATION.PASSED;
                		else
                			retVal = UnitConfigure.VALIDATION.SUSPICIOUS;
                	}
                	else if(unitConf.getUnit().tankType == XactUnit.TANK_TYPE.HORIZONTAL_OBROUND) {
                		if(tempWidthCM * 10 >= unitConf.getUnit().tankDiameter)
                			retVal = UnitConfigure.VALIDATION.FAILED;
                		else if(tempWidthCM * 10 >= unitConf.getUnit().tankLength)
                			retVal = UnitConfigure.VALIDATION.SUSPICIOUS;
                		else
                			retVal = UnitConfigure.VALIDATION.PASSED;
                	}
                    else
                    	retVal = UnitConfigure.VALIDATION.PASSED;
                }
            }
        } catch(Exception e) {
            // Any exception during parsing or checking counts as a failed width.
            retVal = UnitConfigure.VALIDATION.FAILED;
        }
        return(retVal);
    }

    // save the tank width in mm
    public void saveWidth()
    {
        // Both fields blank saves 0.
        int widthMM = 0;

        NumberFormat nf = NumberFormat.getInstance();

        if(rdgUnits.getCheckedRadioButtonId() == R.id.rdoCentimeters)       // user entered value in cm
        {
            if(txtWidth.getText().toString().length() > 0) {        // width in cm
                // A failed parse leaves -1 in place, so the entries should have passed validWidth
                // before this is called.
                double number = -1;
                try {number = nf.parse(txtWidth.getText().toString()).doubleValue();} catch(ParseException e){}
                // Each part is rounded to whole millimeters on its own; for example, 182.96 cm
                // becomes 1830 mm.
                widthMM = (int)Math.round(number * 10);
            }
            if(txtWidthMajor.getText().toString().length() > 0) {    // width in m
                double number = -1;
                try {number = nf.parse(txtWidthMajor.getText().toString()).doubleValue();} catch(ParseException e){}
                // Meters times 1000; for example, 1.5 m adds 1500 mm.
                widthMM += (int)Math.round(number * 100 * 10);
            }
        }
        else                                    // user entered value in feet/inches
        {
            if(txtWidth.length() > 0) {
                double number = -1;
                try {number = nf.parse(txtWidth.getText().toString()).doubleValue();} catch(ParseException e){}
                widthMM = (int)Math.round(number * UnitConfigure.MM_PER_INCH);
            }
            if(txtWidthMajor.getText().toString().length() > 0) {
                double number = -1;
                try {number = nf.parse(txtWidthMajor.getText().toString()).doubleValue();} catch(ParseException e){}
                // Feet are converted through inches, at 12 inches per foot.
                widthMM += (int)Math.round(number * 12 * UnitConfigure.MM_PER_INCH);
            }
        }
        unitConf.saveTankWidth(widthMM);
    }

}
