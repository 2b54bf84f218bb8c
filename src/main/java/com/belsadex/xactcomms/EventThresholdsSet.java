/*
 * Lets the user pick a critical and a refill alarm percentage on two seek bars that move in 5%
 * steps. Critical is kept at least one step below refill, and both stay above a floor derived from
 * the tank medium. initEventThresholds loads stored or default percents from the host UnitSetUp
 * activity, computes that floor and replays both listeners to apply clamping and labels; it runs
 * from onViewCreated and again on every onResume. The listeners keep critVal and refillVal in
 * percent, and the Accept button and onSaveInstanceState hand those values back to the activity.
 */
package com.belsadex.xactcomms;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

/** 
 * 
 *	Establishes Final Fill and Critical Level event thresholds for Event Monitor
 *	Units. Calculation of these is critically dependent on medium density.
 * 
 */
public class EventThresholdsSet extends Fragment {
	private static final String TAG = "Event Thresholds Set";
	private static final boolean D = false;
	
	/**
	 * Argument key: when true, the floor is computed from the activity's new medium instead of the
	 * unit's tank medium; initEventThresholds reads it with getArguments, which must not be null.
	 */
	public static final String	USE_NEW_MEDIUM = "useNewMedium";

	
	/**
	 * One seek bar step equals this many percent, so progress 3 means 15%.
	 */
	private static final int SEEK_BAR_FACTOR = 5;
	private static final int EVENT_CRITICAL_THRESHOLD_MAX = 14;
	/**
	 * Integer division gives a starting floor of 3 steps (15%), which initEventThresholds replaces
	 * with a medium-based value.
	 */
	private static final int EVENT_CRITICAL_THRESHOLD_MIN = 15 / SEEK_BAR_FACTOR;
	private static final int EVENT_THRESHOLD_MIN_DIFF = 1;
	/**
	 * User drags are clamped to these maxima (14 steps = 70%, 15 steps = 75%), although both bars
	 * allow up to 20.
	 */
	private static final int EVENT_REFILL_THRESHOLD_MAX = 15;
	private static final int EVENT_REFILL_THRESHOLD_MIN = EVENT_CRITICAL_THRESHOLD_MIN + EVENT_THRESHOLD_MIN_DIFF;
	
	private SeekBar	refillSeek;
	private SeekBar	criticalSeek;
	private TextView	refPctLabel;
	private TextView	critPctLabel;
	
	/**
	 * Current thresholds in percent, not steps; -1 until initEventThresholds fills them.
	 */
	private int	critVal = -1;
	private int	refillVal = -1;
	/**
	 * Floors in seek bar steps; the refill floor is set one step above the critical floor here and
	 * in initEventThresholds.
	 */
	private int critMinVal = EVENT_CRITICAL_THRESHOLD_MIN;
	private int	refillMinVal = EVENT_REFILL_THRESHOLD_MIN;
	
	private RefillSeekBarListener	refillListener;
	private CriticalSeekBarListener	criticalListener;
	
	private UnitSetUp unitConf;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setRetainInstance (true);
}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host activity must be a UnitSetUp, or this cast throws ClassCastException.
		unitConf = (UnitSetUp) getActivity();

		return inflater.inflate (R.layout.event_threshold_select, container, false);
	}
	
	@Override
	public void onResume () {
		super.onResume();
		// Forces the wizard step to EVENT_SET_THRESHOLDS unless it is already that, TANK_SANITY or
		// SAVE_NEW_MEDIUM, so those steps are kept on resume.
		if ((unitConf.getCurrentStep () != UnitConfigure.CONFIG_STEP.EVENT_SET_THRESHOLDS) &&
				(unitConf.getCurrentStep () != UnitConfigure.CONFIG_STEP.TANK_SANITY) &&
				(unitConf.getCurrentStep () != UnitConfigure.CONFIG_STEP.SAVE_NEW_MEDIUM)) unitConf.setCurrentStep (UnitConfigure.CONFIG_STEP.EVENT_SET_THRESHOLDS);
		// Re-reads thresholds on each resume so a medium change moves the floor; it needs the seek
		// bars and listeners set in onViewCreated.
		initEventThresholds ();
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		final Activity theActivity = getActivity ();
		
		refPctLabel = (TextView) theActivity.findViewById (R.id.alarmRefillPctLabel);
		critPctLabel = (TextView) theActivity.findViewById (R.id.alarmCriticalPctLabel);
		refillSeek = (SeekBar) theActivity.findViewById (R.id.seekBarAlarmRefill);
		criticalSeek = (SeekBar) theActivity.findViewById (R.id.seekBarAlarmCritical);
		refillSeek.setMax (20);
		criticalSeek.setMax (20);
		refillListener = new RefillSeekBarListener ();
		criticalListener = new CriticalSeekBarListener ();
		
		refillSeek.setOnSeekBarChangeListener (refillListener);
		criticalSeek.setOnSeekBarChangeListener (criticalListener);
		
		// Listeners must be attached first because initEventThresholds calls them directly.
		initEventThresholds ();
		
		// Dynamically add listener to Next / Finish button
		Button btnAccept = (Button) theActivity.findViewById (R.id.btnAccept);
		btnAccept.setOnClickListener (new View.OnClickListener () {

			@Override
			public void onClick(View arg0) {
				// Saves percents such as 15 and 20, not seek bar steps, then advances the wizard.
				unitConf.saveEventThresholds (critVal, refillVal);
				
				unitConf.configProcessNextStep (null);
			}
		});
	}

	private class CriticalSeekBarListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			SeekBar refBar;
			View parent = (View) seekBar.getParent ();
			if (fromUser) {
				if (progress < critMinVal) {
					seekBar.setProgress (critMinVal);
					progress = critMinVal;
				}
				if (progress > EVENT_CRITICAL_THRESHOLD_MAX) {
					seekBar.setProgress (EVENT_CRITICAL_THRESHOLD_MAX);
					progress = EVENT_CRITICAL_THRESHOLD_MAX;
				}
				refBar = (SeekBar) parent.findViewById (R.id.seekBarAlarmRefill);
				// If critical is not at least one step below refill, refill is pushed to critical
				// + 1 unless it is already at 15; e.g. critical 8 and refill 8 move refill to 9.
				// That setProgress reaches the refill listener with fromUser false, which only
				// updates refillVal and its label.
				if ((progress > (refBar.getProgress () - EVENT_THRESHOLD_MIN_DIFF)) &&
						(refBar.getProgress () < EVENT_REFILL_THRESHOLD_MAX)) {
					refBar.setProgress (progress + EVENT_THRESHOLD_MIN_DIFF);
				}
			}
			// Runs for programmatic changes too, so progress 3 always yields critVal 15.
			critVal = progress * SEEK_BAR_FACTOR;
			critPctLabel.setText (
					String.format (
							getActivity().getResources().getString (R.string.percentFormatter),
							critVal));

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {	}
		
	}
	
	private class RefillSeekBarListener implements SeekBar.OnSeekBarChangeListener  {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			SeekBar critBar;
			View parent = (View) seekBar.getParent ();
			if (fromUser) {
				if (progress < refillMinVal) {
					seekBar.setProgress (refillMinVal);
					progress = refillMinVal;
				}
				if (progress > EVENT_REFILL_THRESHOLD_MAX) {
					seekBar.setProgress (EVENT_REFILL_THRESHOLD_MAX);
					progress = EVENT_REFILL_THRESHOLD_MAX;
				}
				critBar = (SeekBar) parent.findViewById (R.id.seekBarAlarmCritical);
				// If refill is not above critical, critical is pulled to refill - 1 unless it
				// already sits at its floor; e.g. refill 5 and critical 5 with floor 3 move
				// critical to 4.
				if ((progress < (critBar.getProgress () + EVENT_THRESHOLD_MIN_DIFF)) &&
						(critBar.getProgress () > critMinVal)) {
					critBar.setProgress (progress - EVENT_THRESHOLD_MIN_DIFF);
				}
			}
			refillVal = progress * SEEK_BAR_FACTOR;
			refPctLabel.setText (
					String.format (
							getActivity().getResources().getString (R.string.percentFormatter),
							refillVal));

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {	}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {	}
		
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);
		unitConf.saveEventThresholds (critVal, refillVal);
	}

	private void initEventThresholds () {
		// In case there's a medium change, reset default based on new medium as calculated.
		MediaPhysics.Medium useMedium;
		Bundle args = getArguments ();
		
		if (args.getBoolean (USE_NEW_MEDIUM)) useMedium = unitConf.getNewMedium ();
		else useMedium = unitConf.getUnit ().tankMedium;
		
		// -1 in either stored percent means unset. Defaults are percents, e.g. 20%.
		if ((unitConf.getUnit ().critAlarmPct == -1) || (unitConf.getUnit ().refillAlarmPct == -1)) {
			refillVal = unitConf.unitDefaults.refill_alarm;
			critVal = unitConf.unitDefaults.critical_alarm;
		} else {
			critVal = unitConf.getUnit ().critAlarmPct;
			refillVal = unitConf.getUnit ().refillAlarmPct;
		}
		// Rounds calculateMinPct + 1 up to the next multiple of 5 and converts it to steps; an
		// exact multiple still moves up a full step. E.g. min 12 gives (13 + 2) / 5 = 3 steps, and
		// min 14 gives (15 + 5) / 5 = 4 steps.
		critMinVal = (unitConf.getUnit ().calculateMinPct (useMedium) + 1 + (SEEK_BAR_FACTOR - (unitConf.getUnit ().calculateMinPct (useMedium) + 1) % SEEK_BAR_FACTOR)) / SEEK_BAR_FACTOR; 
		refillMinVal = critMinVal + EVENT_THRESHOLD_MIN_DIFF;
		
		// Only when critical is below the floor, it is raised to the floor and refill is lifted to
		// at least 5% above it; e.g. floor 3 steps with 10%/15% becomes 15%/20%.
		if (critVal < (critMinVal * SEEK_BAR_FACTOR)) {
			critVal = (critMinVal * SEEK_BAR_FACTOR);
			if (refillVal < (critVal + EVENT_THRESHOLD_MIN_DIFF * SEEK_BAR_FACTOR))
				refillVal = critVal + EVENT_THRESHOLD_MIN_DIFF * SEEK_BAR_FACTOR;
		}
		
		// Integer division drops any remainder, e.g. 17% becomes step 3, and the listener calls
		// below then reset critVal to 15.
		refillSeek.setProgress (refillVal / SEEK_BAR_FACTOR);
		criticalSeek.setProgress (critVal / SEEK_BAR_FACTOR);
		// Calling the listeners with fromUser true applies clamping, the one-step gap and the
		// labels; critical runs first, so refill is then checked against the adjusted critical
		// bar.
		criticalListener.onProgressChanged (criticalSeek, critVal / SEEK_BAR_FACTOR, true);
		refillListener.onProgressChanged (refillSeek, refillVal / SEEK_BAR_FACTOR, true);
		
	}
}
