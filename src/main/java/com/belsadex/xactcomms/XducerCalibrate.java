/*
 * Runs the transducer calibration step of unit setup, using the host activity (cast to UnitSetUp)
 * as its source of unit state and settings. onViewCreated finds the views, wires the fill,
 * temperature and unknown-fill inputs to updateState, and builds a sonar plot with three
 * interleaved X/Y series (echoes, bad echoes and clamp noise). updateState switches the screen
 * between idle and calibrating, depending on the unit's inCalibration flag. The public methods
 * beginCalibration, calibrationNextPass, updateCalibrationState and finishCalibration reset or
 * refresh the plot and progress bar from the unit's frequency list. They rely on the lists and
 * series that onViewCreated creates.
 */
package com.belsadex.xactcomms;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Implements MediumSelection so that the media selection dialog opened from the options menu
 * reports its choice back through setMedium.
 */
public class XducerCalibrate extends Fragment
	implements MediaListAdapter.MediaClickListener.MediumSelection {
	private static final String TAG = "XducerCalibrate";
	private static final boolean D = false;
	/**
	 * Host activity, cast in onCreateView; every method reads unit state through it, so none of
	 * them may run before onCreateView has set it.
	 */
	private UnitSetUp unitConf;
	private TextView txtCalibrateStatus;
	private EditText txtFill;
	private CheckBox chkUnknownFill;
	/**
	 * Main calibration progress bar; its colour reflects echo quality and its maximum can grow,
	 * while progFindFill is only a visibility indicator for the fill-finding and verifying phases.
	 */
	private ProgressBar calibrateProgress;
	private EditText txtTemp;
	private TextView txtContents;
	private Button btnCancel;
	private Button startCalibration;
	private ProgressBar progFindFill;

	// XYPlot and series variables
	private XYPlot calibrationGraph = null;
	private SimpleXYSeries echoesPlotSeries = null;
	private SimpleXYSeries badEchoesPlotSeries = null;
	private SimpleXYSeries clampPlotSeries = null;
	/**
	 * Each list holds alternating X and Y values (frequency, then a count or scaled noise), which
	 * is why every setModel call uses XY_VALS_INTERLEAVED.
	 */
	private LinkedList<Number> echoesPlotData;
	private LinkedList<Number> clampPlotData;
	private LinkedList<Number> badEchoesPlotData;

	/**
	 * Thresholds on the summed in-window echo successes that pick the progress bar colour in
	 * updateCalibrationState; for example 120 successes is at least GOOD but below IDEAL, so the
	 * bar turns yellow.
	 */
	private static final int IDEAL_PING_SUCCESSES = 200;
	private static final int GOOD_PING_SUCCESSES = 100;
	private static final int MIN_PING_SUCCESSES = 50;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Force the fragment to survive orientation changes, so that Android doesn't
		// recreate and lose necessary global variables
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast throws ClassCastException if the hosting activity is not a UnitSetUp.
		unitConf = (UnitSetUp)getActivity();

		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.xducer_calibrate, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Move to the fill level step unless already in a calibration step
		if (unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.TRANSDUCER_CALIBRATE_FILL_LEVEL &&
			unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.CALIBRATION_FAILED &&
			unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.CALIBRATION_SUCCESS &&
			unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.FINISH_SETUP &&
			unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.CALIBRATION_WRONG_FILL &&
			unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.CANT_CALIBRATE &&
			unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.TRANSDUCER_CALIBRATE_ERROR &&
			unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.TRANSDUCER_CALIBRATE_PROCESS &&
			unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.TRANSDUCER_CALIBRATE_START) {
			unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.TRANSDUCER_CALIBRATE_FILL_LEVEL);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
		super.onCreateOptionsMenu(menu, mi);
		
		mi.inflate(R.menu.calibrate_contents_options, menu);

		// Add option for admin user
		if (unitConf.activityOptions.adminUser) {
			MenuItem item = menu.findItem(R.id.miChangeClampDelay);
			item.setVisible(true);

			item = menu.findItem(R.id.miCalAdvVal);
			item.setVisible(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch(item.getItemId()) {
			case R.id.miChangeContents:
				CommonDialogs.doMediaSelectDialog(unitConf, this);
				break;
				
			case R.id.miChangeClampDelay:
				// The admin check is repeated here, so selecting the item has no effect for a
				// non-admin user.
				if (unitConf.activityOptions.adminUser)
					CommonDialogs.doClampDelayDialog(unitConf, this);
				break;
				
			case R.id.miCalAdvVal:
				if (unitConf.activityOptions.adminUser)
					unitConf.goToAdvancedValidation();
				break;

			case R.id.miSetTempAvg:
				CommonDialogs.doSetTemperatureAveraging(unitConf);
				break;

			default:
				// Unhandled items go to the superclass, and its answer is returned as the result.
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	// Dialog box callback
	@Override
	public void setMedium(MediaPhysics.Medium theMedium, double theDensity) {
		// Stores the chosen medium and density, then sets the clamp delay to match before the UI
		// below is refreshed.
		unitConf.setUnitMedium(theMedium, theDensity);

		// Special clamp delay for this medium
		if (theMedium.id == 22) {
			unitConf.saveUnitClampDelay(200, 50);
		}
		else {
			unitConf.defaultUnitClampDelay();
		}

		// Update UI
		updateContents();
		// The contents label, minimum level text and start button state all read the unit's
		// current settings, so all three are refreshed after a change.
		updateMinPct();
		updateState();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Views are looked up through the activity rather than the inflated view argument, so each
		// lookup returns null unless that view is in the activity's current layout.
		txtFill = (EditText) unitConf.findViewById(R.id.txtCurrentFill);
		chkUnknownFill = (CheckBox) unitConf.findViewById(R.id.chkUnknownFill);
		calibrateProgress = (ProgressBar) unitConf.findViewById(R.id.progressBar1);
		txtTemp = (EditText) unitConf.findViewById(R.id.txtCurrentTemperature);
		TextView tempUnits = (TextView) unitConf.findViewById(R.id.txtTemperatureUnits);
		txtCalibrateStatus = (TextView) unitConf.findViewById(R.id.txtCalibrateStatus);
		startCalibration = (Button) unitConf.findViewById(R.id.btnBeginCalibration);
		btnCancel = (Button) unitConf.findViewById(R.id.btnCancelCalibration);
		calibrationGraph = (XYPlot) unitConf.findViewById(R.id.calibrationXYPlot);
		TextView tankCapacity = (TextView) unitConf.findViewById(R.id.txtTankCapacity);
		progFindFill = (ProgressBar)unitConf.findViewById(R.id.progressFindFill);
		txtContents = (TextView)unitConf.findViewById(R.id.txtContents);

		// These two calls run before the null check because they skip their own label when it is
		// missing.
		updateContents();
		updateMinPct();
		
		// All remaining setup, including the plot lists and series that updateState,
		// beginCalibration and updateCalibrationState use, happens only when the fill field is
		// found.
		if (txtFill != null) {
			// EditText for what the current fill is
			txtFill.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					updateState();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});

			// EditText for what the current temperature is
			txtTemp.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					updateState();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});

			// Checkbox for whether to find actual fill
			chkUnknownFill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				// Checking the box clears the fill text, so updateState cannot take its known-fill
				// branch and falls to the unknown-fill branch instead.
				@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						txtFill.setText("");
					updateState();
				}
			});
			
			// Setup the sonar plot
			calibrationGraph.setDomainValueFormat(new CalGraphFormat());
			// The X axis is fixed to the unit's frequency span, with a different lower bound for
			// small and large tank types.
			if (unitConf.getUnit().tankType.isSmallType)
				calibrationGraph.setDomainBoundaries(XactUnit.SMALL_TANK_FREQUENCY_MIN, XactUnit.MAX_UNIT_FREQUENCY, BoundaryMode.FIXED);
			else
				calibrationGraph.setDomainBoundaries(XactUnit.LARGE_TANK_FREQUENCY_MIN, XactUnit.MAX_UNIT_FREQUENCY, BoundaryMode.FIXED);

			// Initialize the plot data lists
			echoesPlotData = new LinkedList<>();
			clampPlotData = new LinkedList<>();
			badEchoesPlotData = new LinkedList<>();

			// Format the plots
			LineAndPointFormatter echoesPlotFormat = new LineAndPointFormatter(Color.rgb(0, 200, 0), null, Color.rgb(0, 80, 0), null);
			LineAndPointFormatter badEchoesPlotFormat = new LineAndPointFormatter(Color.rgb(255, 153, 0), null, Color.rgb(255, 204, 0), null);
			BarFormatter clampPlotFormat = new BarFormatter(Color.rgb(80, 0, 0), Color.rgb(200, 0, 0));
			
			// Create the series
			echoesPlotSeries = new SimpleXYSeries(unitConf.getResources().getString(R.string.calibrationGraphyLabel));
			badEchoesPlotSeries = new SimpleXYSeries(unitConf.getResources().getString(R.string.badEchoes));
			clampPlotSeries = new SimpleXYSeries(unitConf.getResources().getString(R.string.calibrationNoisyLabel));

			// Add to the plot
			calibrationGraph.addSeries(echoesPlotSeries, echoesPlotFormat);
			calibrationGraph.addSeries(badEchoesPlotSeries, badEchoesPlotFormat);
			calibrationGraph.addSeries(clampPlotSeries, clampPlotFormat);
			calibrationGraph.setTicksPerRangeLabel(2);
			// The Y axis is fixed at 0–10; clamp bars are scaled by 1/100 to fit, so a clampTime
			// of 500 draws a bar of height 5.
			calibrationGraph.setRangeBoundaries(0, 10, BoundaryMode.FIXED);
			calibrationGraph.setRangeValueFormat(new DecimalFormat("#"));
			
			// Start with editable fill and temperature
			unitConf.findViewById(R.id.txtCurrentTemperatureLabel).setEnabled(true);
			txtTemp.setEnabled(true);
			// Sets the initial enabled state of the start button and fill field from whatever fill
			// and temperature are already present.
			updateState();

			// Determine whether Fahrenheit or C is correct
			if (unitConf.getUnit().measUnits == XactUnit.MEASUREMENT_UNITS.US_ENGLISH)
				tempUnits.setText(R.string.degreesFShort);
			else
				tempUnits.setText(R.string.degreesCShort);

			// Show the capacity of the selected tank
			if (unitConf.getUnit().measUnits == XactUnit.MEASUREMENT_UNITS.US_ENGLISH)
				tankCapacity.setText(String.format(getResources().getString(R.string.calculatedTankCapacity),
						unitConf.getUnit().tankCapacityL / UnitConfigure.LITERS_PER_GALLON, getResources().getString(R.string.gallons),
						unitConf.getUnit().tankCapacityL, getResources().getString(R.string.liters)));
			else
				tankCapacity.setText(String.format(getResources().getString(R.string.calculatedTankCapacity),
						unitConf.getUnit().tankCapacityL, getResources().getString(R.string.liters),
						unitConf.getUnit().tankCapacityL / UnitConfigure.LITERS_PER_GALLON, getResources().getString(R.string.gallons)));

			// Update contents text
			updateContents();
		}
	}

	/**
	 * Labels domain ticks as whole kilohertz, so 41.6 becomes "42kHz". Parsing is not supported
	 * and returns null. The cast requires the plotted X values to be Doubles.
	 */
	private class CalGraphFormat extends Format {
		@Override
		public StringBuffer format(Object obj, @NonNull StringBuffer toAppendTo, @NonNull FieldPosition pos) {
			return new StringBuffer(String.format(Locale.ENGLISH, "%.0fkHz", (Double) obj));
		}

		@Override
		public Object parseObject(String source, @NonNull ParsePosition pos) {
			return null;
		}
	}
	
	/**
	 * Fills the temperature field only when it is empty, so a user entry is never overwritten.
	 * Nothing is filled when the unit reports -128.0. For Fahrenheit units the value is converted
	 * and rounded, so 20.0 °C becomes 68.
	 */
	public void initializeTemperature() {
		if (txtTemp.length() == 0) {
			// Make sure we have a temperature, but don't mislead the user if one isn't available
			if (unitConf.getUnit().currentTemperatureC != -128.0) {
				if (unitConf.getUnit().measUnits == XactUnit.MEASUREMENT_UNITS.US_ENGLISH)
					txtTemp.setText(String.valueOf(Math.round(unitConf.getUnit().currentTemperatureC * 1.8 + 32.0)));
				else
					txtTemp.setText(String.valueOf(Math.round(unitConf.getUnit().currentTemperatureC)));
			}
		}
	}

	/**
	 * Rebuilds the enabled, visible and text state of every control from the unit's inCalibration
	 * flag, and from the fill, temperature and checkbox inputs when idle.
	 */
	public void updateState() {
	  if (unitConf.getUnit().inCalibration) {
      /*************************************************************
       * This block is executed when we are currently calibrating. *
       *************************************************************/
		  txtFill.setEnabled(false);
		  // Removes the options menu while calibrating; the idle branch below restores it.
		  setHasOptionsMenu(false);
		  chkUnknownFill.setEnabled(false);
      btnCancel.setEnabled(true);
      btnCancel.setVisibility(View.VISIBLE);
      startCalibration.setEnabled(false);
		  txtTemp.setEnabled(false);
		  progFindFill.setVisibility(View.INVISIBLE);


      // Status text depends on calibrationPass: passes 1 to 3 and the phases -1, -2 and -3 each
      // have their own string, and admin users also see the gain through the calibrateStatusAdmin
      // format. Any other value leaves the status empty.
      String calibrateStatusText = "";
      if (unitConf.getUnit().calibrationPass == 1) {
        calibrateStatusText = getResources()
            .getString(R.string.calibratePass1);
        if (unitConf.activityOptions.adminUser)
          calibrateStatusText = String.format(
              getResources().getString(R.string.calibrateStatusAdmin),
              calibrateStatusText, unitConf.getUnit().gain_dB());
      } else if (unitConf.getUnit().calibrationPass == 2) {
        calibrateStatusText = getResources()
            .getString(R.string.calibratePass2);
        if (unitConf.activityOptions.adminUser)
          calibrateStatusText = String.format(
              getResources().getString(R.string.calibrateStatusAdmin),
              calibrateStatusText, unitConf.getUnit().gain_dB());
      } else if (unitConf.getUnit().calibrationPass == 3) {
        calibrateStatusText = getResources()
            .getString(R.string.calibratePass3);
        if (unitConf.activityOptions.adminUser)
          calibrateStatusText = String.format(
              getResources().getString(R.string.calibrateStatusAdmin),
              calibrateStatusText, unitConf.getUnit().gain_dB());
      } else if (unitConf.getUnit().calibrationPass == -1) {
        calibrateStatusText = getResources().getString(
            R.string.verifyingCalibration);
			  // The find-fill indicator is shown only in the negative phases -1, -2 and -3.
			  progFindFill.setVisibility(View.VISIBLE);
      } else if (unitConf.getUnit().calibrationPass == -2) {
        calibrateStatusText = getResources().getString(
            R.string.determineFill);
        if (unitConf.activityOptions.adminUser)
          calibrateStatusText = String.format(
              getResources().getString(R.string.calibrateStatusAdmin),
              calibrateStatusText, unitConf.getUnit().gain_dB());
			  progFindFill.setVisibility(View.VISIBLE);
      } else if (unitConf.getUnit().calibrationPass == -3) {
        calibrateStatusText = getResources().getString(
            R.string.optimizingCalibration);
        if (unitConf.activityOptions.adminUser)
          calibrateStatusText += " " + String.format(
						getResources()
										.getString(R.string.ffsCurrentFreq),
								unitConf.getUnit().frequency.frequency)
						+ String.format(Locale.ENGLISH, " - %d ", unitConf.getUnit().clampTime);
        // Adds a tested/total count of frequencies, for example "12 / 40" when 12 of 40
        // frequencies have been tried.
        calibrateStatusText += " "
            + String.valueOf(unitConf.getUnit().testedFrequencies) + " / "
            + String.valueOf(unitConf.getUnit().theFrequencies.size());
			  progFindFill.setVisibility(View.VISIBLE);

			  // Update the plots for noisy frequencies
			  // First add all of the noise bars
			  clampPlotData.clear();
			  for (int i=0;i<unitConf.getUnit().theFrequencies.size();i++) {
				  Frequency thisFrequency = unitConf.getUnit().theFrequencies.get(i);
				  clampPlotData.add(thisFrequency.frequency);
				  clampPlotData.add(thisFrequency.earlyNoise / 100.0f);
			  }
			  // Now add the current position
			  clampPlotData.add(unitConf.getUnit().frequency.frequency);
			  clampPlotData.add(unitConf.getUnit().clampTime / 100.0f);
			  clampPlotSeries.setModel(clampPlotData, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
			  calibrationGraph.redraw();
		  }
		  txtCalibrateStatus.setText(calibrateStatusText);
		  
		  // User has requested to cancel calibration, but we haven't gotten confirmation yet
		  if (unitConf.getUnit().requestCalibrationCancel) {
			  btnCancel.setText(R.string.pleaseWait);
			  btnCancel.setEnabled(false);
		  }
		} // End of in-calibration block of code
		else {
      /*************************************************************
       * This block is executed when we are not calibrating.       *
       *************************************************************/
		  txtCalibrateStatus.setText("");
		  calibrateProgress.setProgress(0);
		  calibrateProgress.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		  btnCancel.setVisibility(View.INVISIBLE);
		  txtFill.setEnabled(true);
		  chkUnknownFill.setEnabled(true);
			progFindFill.setVisibility(View.INVISIBLE);
			txtTemp.setEnabled(true);
			setHasOptionsMenu(true);
		  
		  // getTemperature also saves a valid entry and can enlarge the progress bar maximum, so
		  // this runs on every idle refresh.
		  boolean validTemp = getTemperature();
		  
		  // Start is enabled when the unit is ready, the temperature is valid and the entered fill
		  // is at least calculateMinPct(). For example, with a minimum of 15, a fill of 20 enables
		  // Start, while 10 shows the higher-fill warning instead.
		  if (unitConf.getUnit().readyToCalibrate && (txtFill.getText().length() > 0) && validTemp) {
			  unitConf.setUnknownFill(false);
			  
			  // TODO: what if the fill is now less than what is pumped?
			  if (Integer.parseInt(txtFill.getText().toString()) >= unitConf.getUnit().calculateMinPct()) {
				  startCalibration.setEnabled(true);
				  btnCancel.setText(R.string.btnCancelCalibration);
			  }
			  else {
				  // Make the calibrate status a warning
				  txtCalibrateStatus.setText(R.string.calibrateNeedHigherFillPct);
				  startCalibration.setEnabled(false);
			  }
		  }
			// We don't know what the fill is, but we can still calibrate
			else if (unitConf.getUnit().readyToCalibrate && chkUnknownFill.isChecked() && validTemp) {
				txtFill.setEnabled(false);
				startCalibration.setEnabled(true);
				unitConf.setUnknownFill(true);
			}
			else {
				// Start stays disabled, and the fill field is editable only when the unknown-fill
				// box is unchecked.
				startCalibration.setEnabled(false);
				
				if (chkUnknownFill.isChecked())
					txtFill.setEnabled(false);
				else
					txtFill.setEnabled(true);
			}
		}
	}
	
	/**
	 * Fills the progress bar to its current maximum and shows the completion text.
	 */
	public void finishCalibration() {
		calibrateProgress.setProgress(calibrateProgress.getMax());
		txtCalibrateStatus.setText(R.string.complete);
	}
	
	/**
	 * Parses the temperature field using the default locale's NumberFormat, converts Fahrenheit to
	 * Celsius where needed, and accepts only -40 to 60 °C. For example, 104 °F becomes 40 °C and
	 * is accepted, while 150 °F becomes about 65.6 °C and is rejected. An empty or unparsable
	 * entry throws ParseException, which leaves the result false.
	 */
	private boolean getTemperature() {
		double number = -128.0;
		NumberFormat nf = NumberFormat.getInstance();
		
		// If we switch from small to large tank, we need to increase progress bar size
		if (unitConf.getUnit().tankType.isSmallType == false) {
			calibrateProgress.setMax(6062);
		}
		
		boolean retVal = false;
		
		try {
			number = nf.parse(txtTemp.getText().toString()).doubleValue();
			
			// Handle differences in units
			if (unitConf.getUnit().measUnits == XactUnit.MEASUREMENT_UNITS.US_ENGLISH)
				number = (number - 32.0)*(5.0/9.0);
			
			retVal = true;
		} catch (ParseException e) {
			// Unparsable entry leaves the temperature invalid
		}

		// Verify a reasonable temperature
		if (number < -40.0 || number > 60.0)
			retVal = false;

		// Save a valid temperature entry
		if (retVal == true)
			unitConf.saveTemperatureEntry(number);
		
		return retVal;
	}
	
	/**
	 * Prepares a new run: disables Start, records the target fill only when it is known and
	 * entered, empties all three plots and redraws, and resets the cancel button label.
	 */
	public void beginCalibration() {
		startCalibration.setEnabled(false);
		
		// Set our calibration target if we have one...
		if (unitConf.getUnit().unknownFill == false && txtFill.getText().toString().length() > 0)
			unitConf.setCalibrationTargetFill(Integer.parseInt(txtFill.getText().toString()));
		
		// Make sure we start with empty graphs
		echoesPlotData.clear();
		badEchoesPlotData.clear();
		clampPlotData.clear();
		echoesPlotSeries.setModel(echoesPlotData, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
		badEchoesPlotSeries.setModel(badEchoesPlotData, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
		clampPlotSeries.setModel(clampPlotData, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
		calibrationGraph.redraw();
		btnCancel.setText(R.string.btnCancelCalibration);
	}
	
	/**
	 * Empties the backing lists without redrawing; updateCalibrationState refills the echo lists,
	 * and updateState refills the clamp list during phase -3.
	 */
	public void calibrationNextPass() {
		echoesPlotData.clear();
		badEchoesPlotData.clear();
		clampPlotData.clear();
	}
	
	// Refresh the plots and progress bar with the current calibration progress
	public void updateCalibrationState(int progress) {
		// Counts only successes from frequencies whose time of flight lies within
		// calibrationTargetTOF ± calibrationBounds. With a target of 1000 and bounds of 50, a
		// frequency at 1030 counts, while one at 1100 is drawn on the bad-echo plot with its
		// success count.
		int successes = 0;
		
		// Update the plots
		echoesPlotData.clear();
		badEchoesPlotData.clear();

		// Loop through all the frequencies
		for (Frequency thisFreq : unitConf.getUnit().theFrequencies) {
			// XY pairs for echoes
			echoesPlotData.add(thisFreq.frequency);
			echoesPlotData.add(thisFreq.successes);
			
			// Echoes within the TOF window count as successes.
			// Otherwise they go to the bad echoes plot.
			if (thisFreq.timeOfFlight <= unitConf.getUnit().calibrationTargetTOF + unitConf.getUnit().calibrationBounds
					&& thisFreq.timeOfFlight >= unitConf.getUnit().calibrationTargetTOF - unitConf.getUnit().calibrationBounds) {
				successes += thisFreq.successes;

				// No bad echoes at this frequency
				badEchoesPlotData.add(thisFreq.frequency);
				// An in-window frequency still gets a zero bad-echo point, so both echo series
				// have one point per frequency.
				badEchoesPlotData.add(0);
			}
			else {
				// This echo falls outside the valid calibration window.
				badEchoesPlotData.add(thisFreq.frequency);
				badEchoesPlotData.add(thisFreq.successes);
			}
		}

		echoesPlotSeries.setModel(echoesPlotData, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
		badEchoesPlotSeries.setModel(badEchoesPlotData, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
		calibrationGraph.redraw();
		
		// Update the status bar
		if (successes == 0)
			calibrateProgress.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		else if (successes < MIN_PING_SUCCESSES)
			calibrateProgress.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		else if (successes < GOOD_PING_SUCCESSES)
			calibrateProgress.getProgressDrawable().setColorFilter(Color.rgb(255, 136, 0), PorterDuff.Mode.MULTIPLY);
		else if (successes < IDEAL_PING_SUCCESSES)
			calibrateProgress.getProgressDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
		else if (successes >= IDEAL_PING_SUCCESSES)
			calibrateProgress.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
		// If progress passes the maximum, the maximum becomes progress + 10, so a maximum of 6062
		// with progress 6100 becomes 6110 and the bar is not full.
		if (progress > calibrateProgress.getMax())
		  calibrateProgress.setMax(progress + 10);
		calibrateProgress.setProgress(progress);
	}
	
	/**
	 * Shows one more than calculateMinPct() in the minimum-measurable label; the label is skipped
	 * if it is not in the layout.
	 */
	void updateMinPct() {
		// Generate the strings for the minimum measurable level
		TextView txtMinRead = (TextView)unitConf.findViewById(R.id.txtMinReadable);
		String strMinPct = String.format(getResources()
				.getString(R.string.tankMinMeas), unitConf.getUnit().calculateMinPct() + 1);

		// Modify the existing label
		if (txtMinRead != null)
			txtMinRead.setText(strMinPct);
	}
	
	/**
	 * For the LPG-by-density medium, the contents label also shows the density with its kg/L unit;
	 * any other medium shows only its name.
	 */
	private void updateContents() {
		String contentsStr;
		
		if (unitConf.getUnit().tankMedium.id ==	MediaPhysics.LPG_BY_DENSITY_CONTENTS_ID) {
			// Show the density along with the contents for this medium
			contentsStr = String.format(getResources()
							.getString(R.string.contentsDensityExtra),
						unitConf.getUnit().tankMedium.contentsName,
						unitConf.getUnit().tankMedium.getDensity(),
						getResources().getString(R.string.kg_per_liter));
		}
		else
			contentsStr = unitConf.getUnit().tankMedium.contentsName;
		
		if (txtContents != null)
			txtContents.setText(contentsStr);
	}
}
