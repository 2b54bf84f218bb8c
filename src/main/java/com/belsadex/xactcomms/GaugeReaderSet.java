/*
 * Builds one radio button per gauge from the activity's gauge list and writes the checked gauge's
 * id, supply decivolts and refill millivolts back through UnitSetUp in saveGaugeType, which
 * onSaveInstanceState calls. Each button's view id is its gauge_id, which is how the checked
 * button is mapped back to a gauge.
 */
package com.belsadex.xactcomms;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

/** 
 * 
 * 	Sets type of sensor used to read tank.
 * 
 */
public class GaugeReaderSet extends Fragment {
	private static final String TAG = "GaugeTypeSet";
	private static final boolean D = false;
	
	private RadioGroup	rdgGauges;
	/**
	 * Static, so every instance shares it; it is refreshed from the activity before each use.
	 */
	private static List<AppDBHelper.Gauge> gaugeList;
	
	private UnitSetUp unitConf;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setRetainInstance (true);
}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		unitConf = (UnitSetUp) getActivity();

		return inflater.inflate (R.layout.gauge_picker, container, false);
	}
	
	@Override
	public void onResume () {
		super.onResume();
		
		if (unitConf.getCurrentStep () != UnitConfigure.CONFIG_STEP.GAUGE_SET_TYPE) unitConf.setCurrentStep (UnitConfigure.CONFIG_STEP.GAUGE_SET_TYPE);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		rdgGauges = (RadioGroup) unitConf.findViewById (R.id.rdgGaugeType);
		gaugeList = unitConf.getGaugeList ();
		
		// Dynamically add gauge type options
		RadioButton newOption;
		for (int i = 0; i < gaugeList.size (); i++) {
			newOption = new RadioButton (unitConf);
			newOption.setText (gaugeList.get (i).gauge_name);
			Utilities.setTextAppearanceCompat (newOption, unitConf, android.R.style.TextAppearance_Large);
			// Using gauge_id as the view id lets saveGaugeType match the checked button back to
			// its gauge, so gauge ids must be unique within the group.
			newOption.setId (gaugeList.get (i).gauge_id);
			rdgGauges.addView (newOption);
		}
		// -1 means no gauge chosen yet, so nothing is preselected.
		if (unitConf.getUnit ().gaugeMfr != -1) rdgGauges.check (unitConf.getUnit ().gaugeMfr);
		
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);
		saveGaugeType ();
	}
	
	/**
	 * With no button checked the id is -1, no gauge matches and nothing is saved; with duplicate
	 * ids the last match wins. refill_millivolts is narrowed to short.
	 */
	public void saveGaugeType () {
		AppDBHelper.Gauge theGauge = null;
		gaugeList = unitConf.getGaugeList ();

		for (int i = 0; i < gaugeList.size (); i++) {
			if (gaugeList.get (i).gauge_id == rdgGauges.getCheckedRadioButtonId()) {
				theGauge = gaugeList.get (i); 
			}
		}
		if (theGauge != null) 
			unitConf.saveGauge (theGauge.gauge_id, theGauge.supply_decivolts,  (short) theGauge.refill_millivolts);
	}
	
	public static final int	GAUGE_MIN_OFFSET = -2;
	public static final int	GAUGE_MAX_OFFSET = 2;

}
