/*
 * Collects a tank's cross-section size and wall thickness during unit setup, grades the entries,
 * and hands the host activity an inner diameter in millimetres. The host activity is cast to
 * UnitSetUp in onCreateView and supplies the unit being configured, its tank type, its stored
 * diameter, the current step and the save call. onViewCreated looks up the views and fills them
 * from saved instance state, then the stored diameter, then the last-used unit preference, in that
 * priority; onSaveInstanceState writes the same fields back. validDiameter grades the entries as
 * PASSED, SUSPICIOUS or FAILED, and saveDiameter turns them into a rounded millimetre value and
 * remembers the measurement system.
 */
package com.belsadex.xactcomms;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class TankDiameterSet extends Fragment {
	private static final boolean D = false;
	private static final String TAG = "TankDiameterSet";
	/**
	 * Host activity, assigned in onCreateView; every later lifecycle method and both public
	 * methods reach the unit through it, so none of them can run before the view has been created.
	 */
	private UnitSetUp unitConf;
	private ImageView helpfulImage;
	/**
	 * Minor size field, in inches or centimetres; it is added to the major field below.
	 */
	private EditText txtCrossSection;
	/**
	 * Major size field, in feet or metres.
	 */
	private EditText txtCrossSectionMajor;
	/**
	 * Wall thickness, always entered in the minor unit.
	 */
	private EditText txtWallThickness;
	private RadioGroup rdgProperty, rdgUnits;

	/**
	 * Normative bounds apply to the inner diameter (outer minus two wall thicknesses); falling
	 * outside them only downgrades the result to SUSPICIOUS.
	 */
	private static final double MIN_NORMATIVE_TANK_DIAMETER_CM = 60.0;
	private static final double MAX_NORMATIVE_TANK_DIAMETER_CM = 350.0;
	/**
	 * Hard bounds; entries outside them make validDiameter return FAILED.
	 */
	private static final double MIN_TANK_DIAMETER_CM = 5.0;
	private static final double MIN_TANK_WALL_THICKNESS_CM = .01;
	private static final double MAX_NORMATIVE_TANK_WALL_THICKNESS_CM = 3.82;
	private static final double MAX_TANK_WALL_THICKNESS_CM = 5.1;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onViewCreated.
	 */
	private static final String SAVED_DIMENSION = "sdm";	// saved diameter measurement
	private static final String SAVED_UNITS = "sun";		// saved units
	private static final String SAVED_VAL_MINOR = "smi";	// saved value in inches or centimeters
	private static final String SAVED_VAL_MAJOR = "sma";	// saved value in feet or meters
	private static final String SAVED_WALL_THICKNESS = "swt";	// saved wall thickness


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this fragment instance across configuration changes, so its fields survive them.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		unitConf = (UnitSetUp)getActivity();
		return inflater.inflate(R.layout.tank_diameter, container, false);
	}

	@Override
	public void onResume () {
		super.onResume();
		// Tells the host which configuration step is on screen, only when its recorded step
		// differs.
		if (unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.TANK_DIAMETER)
			unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.TANK_DIAMETER);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// rdgProperty is still null if onViewCreated never ran; all the view fields are assigned
		// together there, so this one check covers them all.
		if (rdgProperty != null) {
			outState.putInt(SAVED_DIMENSION, rdgProperty.getCheckedRadioButtonId());
			outState.putInt(SAVED_UNITS, rdgUnits.getCheckedRadioButtonId());
			outState.putCharSequence(SAVED_VAL_MINOR, txtCrossSection.getText().toString());
			outState.putCharSequence(SAVED_VAL_MAJOR, txtCrossSectionMajor.getText().toString());
			outState.putCharSequence(SAVED_WALL_THICKNESS, txtWallThickness.getText().toString());
		}
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		// Holds the last-used measurement system under "measureUnits", written by saveDiameter and
		// used below as the default when nothing else is stored.
		SharedPreferences msrUnit = unitConf.getSharedPreferences("XactPrefs", Context.MODE_PRIVATE);
		// Views are looked up through the activity, not through the view passed to this method.
		txtCrossSection = (EditText)unitConf.findViewById(R.id.txtTankCrossSection);
		txtCrossSectionMajor = (EditText)unitConf.findViewById(R.id.txtTankCrossSectionMajor);
		txtWallThickness = (EditText)unitConf.findViewById(R.id.txtTankWallThickness);
		rdgProperty = (RadioGroup)unitConf.findViewById(R.id.rdgProperty);
		rdgUnits = (RadioGroup)unitConf.findViewById(R.id.rdgUnits);
		helpfulImage = (ImageView)unitConf.findViewById(R.id.imgHelpfulImage);

		TextView txtHeightLabel = (TextView)unitConf.findViewById(R.id.txtHeightLabel);

		// Rectangular, horizontal obround and elliptical transport tanks show a height label and
		// hide the circumference/diameter choice; vertical and every other type show the choice,
		// with a listener swapping the helper image.
		switch (unitConf.getUnit().tankType) {
			case RECTANGULAR:
				txtHeightLabel.setVisibility(View.VISIBLE);
				rdgProperty.setVisibility(View.INVISIBLE);
				helpfulImage.setImageResource(R.drawable.tankheight_rectangular);
				break;
			case HORIZONTAL_OBROUND:
				txtHeightLabel.setVisibility(View.VISIBLE);
				rdgProperty.setVisibility(View.INVISIBLE);
				helpfulImage.setImageResource(R.drawable.tankheight_horizontalobround);
				break;
			case ELLIPTICAL_TRANSPORT:
				txtHeightLabel.setVisibility(View.VISIBLE);
				rdgProperty.setVisibility(View.INVISIBLE);
				helpfulImage.setImageResource(R.drawable.tankheight_ellipticaltransport);
				break;
			case VERTICAL:
				rdgProperty.setVisibility(View.VISIBLE);
				helpfulImage.setImageResource(R.drawable.tankcircumference_vertical);
				rdgProperty.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (group.getCheckedRadioButtonId() == R.id.rdoCircumference) {
							helpfulImage.setImageResource(R.drawable.tankcircumference_vertical);
						} else {
							helpfulImage.setImageResource(R.drawable.tankdiameter_vertical);
						}
					}
				});
				break;
			default:
				rdgProperty.setVisibility(View.VISIBLE);
				// Swap the helpful image when switching between circumference and diameter
				rdgProperty.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (group.getCheckedRadioButtonId() == R.id.rdoCircumference) {
							helpfulImage.setImageResource(R.drawable.tank_circumference);
						} else {
							helpfulImage.setImageResource(R.drawable.tank_diameter);
						}
					}
				});
				break;
		}

		// Relabels the major, minor and wall-thickness unit captions between feet/inches and
		// metres/centimetres; the check() calls below trigger it, so the captions match the
		// restored units.
		rdgUnits.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (group.getCheckedRadioButtonId() == R.id.rdoInches) {
					((TextView)unitConf.findViewById(R.id.txtMajorUnits)).setText(R.string.feetShort);
					((TextView)unitConf.findViewById(R.id.txtMinorUnits)).setText(R.string.inchesShort);
					((TextView)unitConf.findViewById(R.id.txtMinorUnitsWT)).setText(R.string.inchesShort);
				} else {
					((TextView)unitConf.findViewById(R.id.txtMajorUnits)).setText(R.string.metersShort);
					((TextView)unitConf.findViewById(R.id.txtMinorUnits)).setText(R.string.centimetersShort);
					((TextView)unitConf.findViewById(R.id.txtMinorUnitsWT)).setText(R.string.centimetersShort);
				}
			}
		});

		// Priority: saved instance state, then the unit's stored diameter (-1 means none), then
		// the remembered unit preference.
		if (savedInstanceState != null) {
			rdgUnits.check(savedInstanceState.getInt(SAVED_UNITS));
			// The property choice is restored only for these three tank types.
			if (unitConf.getUnit().tankType == XactUnit.TANK_TYPE.LARGE ||
					unitConf.getUnit().tankType == XactUnit.TANK_TYPE.SMALL_HORIZONTAL ||
					unitConf.getUnit().tankType == XactUnit.TANK_TYPE.VERTICAL) {
				rdgProperty.check(savedInstanceState.getInt(SAVED_DIMENSION));
			}

			txtCrossSection.setText(savedInstanceState.getCharSequence(SAVED_VAL_MINOR));
			txtCrossSectionMajor.setText(savedInstanceState.getCharSequence(SAVED_VAL_MAJOR));
			txtWallThickness.setText(savedInstanceState.getCharSequence(SAVED_WALL_THICKNESS));
		} else if (unitConf.getUnit().tankDiameter != -1) {
			// tankDiameter contains the stored value in MM
			if (unitConf.getUnit().tankType == XactUnit.TANK_TYPE.LARGE ||
					unitConf.getUnit().tankType == XactUnit.TANK_TYPE.SMALL_HORIZONTAL ||
					unitConf.getUnit().tankType == XactUnit.TANK_TYPE.VERTICAL ||
					unitConf.getUnit().tankType == XactUnit.TANK_TYPE.RECTOVAL_TRANSPORT)
			{
				// The stored value is a diameter, so the choice is set to diameter before showing
				// it.
				rdgProperty.check(R.id.rdoDiameter);
			}

			if (unitConf.getUnit().measUnits == XactUnit.MEASUREMENT_UNITS.US_ENGLISH) {
				rdgUnits.check(R.id.rdoInches);
				// Stored values are in mm. The default locale writes the separator the parser
				// reads, and only the minor field is filled, with the major field left empty.
				txtCrossSection.setText(String.format(Locale.getDefault(), "%.1f", ((double)unitConf.getUnit().tankDiameter)/UnitConfigure.MM_PER_INCH));
			} else {
				rdgUnits.check(R.id.rdoCentimeters);
				// Stored millimetres become centimetres with two decimals, for example 1524 mm
				// shows as "15.24" in the minor field.
				txtCrossSection.setText(String.format(Locale.getDefault(), "%.2f", ((double)unitConf.getUnit().tankDiameter)/10.0));
			}
		} else {
			// Falls back to US English when the preference has never been written.
			if (msrUnit.getInt("measureUnits", XactUnit.MEASUREMENT_UNITS.US_ENGLISH.id) == XactUnit.MEASUREMENT_UNITS.US_ENGLISH.id) {
				rdgUnits.check(R.id.rdoInches);
			} else {
				rdgUnits.check(R.id.rdoCentimeters);
			}
		}


		// Accept the locale's decimal separator for the wall thickness outside the US locale
		if (Locale.getDefault() != Locale.US) {
			// Lets the wall-thickness field accept digits plus the default locale's decimal
			// separator.
			txtWallThickness.setKeyListener(new DecimalKeyListener());
		}

		txtCrossSection.clearFocus();
	}



	/**
	 * Starts at SUSPICIOUS; any failed hard check sets FAILED, which makes the final block skip,
	 * while a run with no failure is overwritten there with PASSED or SUSPICIOUS. An unparseable
	 * field becomes -1, which fails the lower bounds. Any exception thrown along the way also
	 * gives FAILED.
	 */
	public UnitConfigure.VALIDATION validDiameter() {
		UnitConfigure.VALIDATION retVal = UnitConfigure.VALIDATION.SUSPICIOUS;
		double tempDiameterCM  = -1.0;
		double tempWallThickness = 0.0;

		NumberFormat nf = NumberFormat.getInstance();

		try {
			if ((txtCrossSection.length() > 0) || (txtCrossSectionMajor.length() > 0)) {
				// full or part inches or centimeters.

				// <DIAMETER or CIRCUMFERENCE> <IN|CM>
				if (txtCrossSection.length() > 0) {
					double number;
					try {
						// The default-locale parser reads the same decimal separator that
						// onViewCreated writes.
						number = nf.parse(txtCrossSection.getText().toString()).doubleValue();
					} catch(ParseException pe) {
						number = -1;
					}
					if (rdgUnits.getCheckedRadioButtonId() != R.id.rdoCentimeters) {
						// Inches are converted to millimetres and then to centimetres, so every
						// check below works in centimetres.
						tempDiameterCM = (number * UnitConfigure.MM_PER_INCH) / 10.0;
					} else {
						tempDiameterCM = number; // already centimeters
					}
				} else {
					// Lets a value in only the major field count on its own.
					tempDiameterCM = 0.0;
				}

				if (txtCrossSectionMajor.length() > 0) {
					double number;
					try {
						number = nf.parse(txtCrossSectionMajor.getText().toString()).doubleValue();
					} catch(ParseException pe) {
						number = -1;
					}
					if (rdgUnits.getCheckedRadioButtonId() != R.id.rdoCentimeters) {
						// A foot is twelve inches and a metre is 100 cm; for example 10 ft plus 6
						// in gives 126 inches, converted to centimetres.
						tempDiameterCM += (12.0 * number * UnitConfigure.MM_PER_INCH) / 10.0;
					} else {
						tempDiameterCM += (100.0 * number); // already centimeters
					}
				}

				// Switch from Circumference to Diameter if need be
				if ((unitConf.getUnit().tankType == XactUnit.TANK_TYPE.LARGE ||
						unitConf.getUnit().tankType == XactUnit.TANK_TYPE.SMALL_HORIZONTAL ||
						unitConf.getUnit().tankType == XactUnit.TANK_TYPE.VERTICAL) &&
						rdgProperty.getCheckedRadioButtonId() == R.id.rdoCircumference) {
					// A circumference is turned into a diameter, for example 314.16 cm becomes 100
					// cm.
					tempDiameterCM /= Math.PI;
				}

				// Validate Diameter against Max Diameter (below 65535 mm) and Min Diameter (5 cm)
				if ((65535.0 > (tempDiameterCM * 10)) && (tempDiameterCM >= MIN_TANK_DIAMETER_CM)) {
					// This is "passed if we don't derive the other pass or suspect conditions
				}
				else {
					// Reached when the outer diameter is 6553.5 cm or more, or below 5 cm,
					// including the -1 produced by an unparseable entry.
					retVal = UnitConfigure.VALIDATION.FAILED;
				}

				// Wall thickness checking
				if (txtWallThickness.length() > 0) {
					double number;
					try {
						number = nf.parse(txtWallThickness.getText().toString()).doubleValue();
					} catch(ParseException pe) {
						number = -1;
					}

					// Measured Wall Thickness in centimeter
					if (rdgUnits.getCheckedRadioButtonId() != R.id.rdoCentimeters) {
						// Converted the same way as the diameter so the two can be subtracted
						// later.
						tempWallThickness = (number * UnitConfigure.MM_PER_INCH) / 10.0;
					} else {
						tempWallThickness = number; // already centimeters
					}

					// Validate Wall against Min Wall thickness(0.01 cm) and Max (5.1)
					if ((tempWallThickness <= MAX_TANK_WALL_THICKNESS_CM) && (tempWallThickness > MIN_TANK_WALL_THICKNESS_CM)) {
						// This is "passed if we don't derive the other pass or suspect conditions
					}
					else {
						// The thickness must be above 0.01 cm and at most 5.1 cm.
						retVal = UnitConfigure.VALIDATION.FAILED;
					}
				} else {
					// Wall thickness is required unless a diameter is given for a large, small horizontal or vertical tank
					if (!(unitConf.getUnit().tankType == XactUnit.TANK_TYPE.LARGE ||
							unitConf.getUnit().tankType == XactUnit.TANK_TYPE.SMALL_HORIZONTAL ||
							unitConf.getUnit().tankType == XactUnit.TANK_TYPE.VERTICAL) ||
							rdgProperty.getCheckedRadioButtonId() == R.id.rdoCircumference) {
						// An empty thickness fails unless the tank is large, small horizontal or
						// vertical and the diameter option is selected, in which case the
						// thickness stays 0.
						retVal = UnitConfigure.VALIDATION.FAILED;
					}
				}
			} else {
				// Both size fields are empty.
				retVal = UnitConfigure.VALIDATION.FAILED;
			}

			// Check the inner diameter and wall thickness against the normative ranges in CM
			if(retVal != UnitConfigure.VALIDATION.FAILED) {
				// Example: 200 cm outer with a 1 cm wall gives 198 cm, inside 60–350 with the wall
				// under 3.82, so PASSED; 61 cm outer with a 1 cm wall gives 59 cm, so SUSPICIOUS.
				tempDiameterCM -= (2 * tempWallThickness);
				if ((tempDiameterCM < MIN_NORMATIVE_TANK_DIAMETER_CM) || (tempDiameterCM > MAX_NORMATIVE_TANK_DIAMETER_CM) || (tempWallThickness > MAX_NORMATIVE_TANK_WALL_THICKNESS_CM))
					retVal = UnitConfigure.VALIDATION.SUSPICIOUS;
				else
					retVal = UnitConfigure.VALIDATION.PASSED;
			}
	    }
		catch (Exception e) {
			// Any exception from the steps above ends in FAILED.
			retVal = UnitConfigure.VALIDATION.FAILED;
		}

		return retVal;
	}


	/**
	 * Works in the entered units until the end: major times 100 (metres) or 12 (feet), plus minor,
	 * circumference divided by pi, minus twice the wall thickness, then converted to millimetres
	 * and rounded. Example: 2 m plus 5 cm with a 0.5 cm wall gives 204 cm, stored as 2040 mm. No
	 * range checks are made here, and an unparseable field contributes -1.
	 */
	public void saveDiameter() {
		NumberFormat nf = NumberFormat.getInstance();
		double tempDiameter;

		if (txtCrossSectionMajor.length()>0) {
			double number = -1;
			try {
				number = nf.parse(txtCrossSectionMajor.getText().toString()).doubleValue();
			} catch(ParseException pe) { }
			if (rdgUnits.getCheckedRadioButtonId() == R.id.rdoCentimeters)
				tempDiameter = 100.0 * number;
			else
				tempDiameter = 12.0 * number;
		} else
			tempDiameter = 0.0;

		if (txtCrossSection.length() > 0) {
			double number = -1;
			try {
				number = nf.parse(txtCrossSection.getText().toString()).doubleValue();
			} catch (ParseException pe) { }
			tempDiameter += number;
		}

		// Switch from Circumference to Diameter
		if ((unitConf.getUnit().tankType == XactUnit.TANK_TYPE.LARGE ||
				unitConf.getUnit().tankType == XactUnit.TANK_TYPE.SMALL_HORIZONTAL ||
				unitConf.getUnit().tankType == XactUnit.TANK_TYPE.VERTICAL) &&
				rdgProperty.getCheckedRadioButtonId() == R.id.rdoCircumference) {
			tempDiameter /= Math.PI;
		}

		// The wall thickness shares the minor unit, so it can be subtracted before conversion.
		if (txtWallThickness.getText().length() > 0) {
			double number = -1;
			try {
				number = nf.parse(txtWallThickness.getText().toString()).doubleValue();
			} catch(ParseException pe) { }
			tempDiameter -= (2 * number);
		}

		double diameterMM;
		if (rdgUnits.getCheckedRadioButtonId() == R.id.rdoCentimeters) {
			diameterMM = tempDiameter * 10.0;
		} else {
			diameterMM = tempDiameter * UnitConfigure.MM_PER_INCH;
		}
        //Store user preferences here
        // variables for MRU measurement units
        SharedPreferences msrUnit = unitConf.getSharedPreferences("XactPrefs", Context.MODE_PRIVATE);
		// The diameter is saved together with the chosen system, which is also remembered as the
		// default for the next visit.
		if (rdgUnits.getCheckedRadioButtonId() == R.id.rdoCentimeters) {
            unitConf.saveTankDiameter((int) Math.round(diameterMM), XactUnit.MEASUREMENT_UNITS.METRIC);
            msrUnit.edit().putInt("measureUnits", XactUnit.MEASUREMENT_UNITS.METRIC.id).apply();
        } else {
            unitConf.saveTankDiameter((int) Math.round(diameterMM), XactUnit.MEASUREMENT_UNITS.US_ENGLISH);
            msrUnit.edit().putInt("measureUnits", XactUnit.MEASUREMENT_UNITS.US_ENGLISH.id).apply();
        }
    }

	/**
	 * Key listener accepting digits and the locale's decimal separator
	 *
	 */
	public class DecimalKeyListener extends DigitsKeyListener {
		/**
		 * The decimal separator comes from DecimalFormatSymbols for the default locale, matching
		 * what NumberFormat.getInstance parses.
		 */
		private final char[] acceptedCharacters = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				(new DecimalFormatSymbols()).getDecimalSeparator() };
		@Override
		protected char[] getAcceptedChars() {
			return acceptedCharacters;
		}
		@Override
		public int getInputType() {
			// Reports a phone-class input type, so a keypad-style keyboard is requested.
			return InputType.TYPE_CLASS_PHONE;
		}
	}
}
