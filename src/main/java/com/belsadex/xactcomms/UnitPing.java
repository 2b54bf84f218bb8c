/*
 * Ping step of unit configuration, run as a fragment inside the UnitConfigure activity, which it
 * casts and reaches through unitConf. onCreateView stores the host. onViewCreated then finds the
 * gain and frequency spinners and ten good/bad frequency fields, fills the spinner lists by tank
 * type and gain capability, and loads the unit's saved values; onResume reloads those values. The
 * host reads the user's choices back through getTestGain, getTestFreq and saveGoodBad5. The
 * options menu offers a contents dialog, whose result comes back through setMedium, and admin-only
 * clamp-delay and FFS actions.
 */
package com.belsadex.xactcomms;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user specify pings and save information about the unit based on tech's opinion
 */

public class UnitPing extends Fragment implements MediaListAdapter.MediaClickListener.MediumSelection {
    // for debugging
    private static final boolean D = false;
    // for Logcat
    private static final String TAG = "UnitPing";

    /**
     * Step between frequency spinner entries. populateLists, the rounding in setFreqDefault and
     * the position arithmetic there all use it, so they stay consistent if it changes.
     */
    private static final int FREQUENCY_STEP=5;  // Interval in kHz

    /**
     * Set in onCreateView; every other method reads it, so none may run before the view is
     * created.
     */
    private UnitConfigure unitConf;

    // Lists for the gain and frequency spinners
    private final List<String> gainList = new ArrayList<>();
    /**
     * FreqListAdapter reads this outer list directly by position, so it must stay the same list
     * object given to that adapter.
     */
    private final List<Frequency> freqList = new ArrayList<>();    // To be used for frequency spinner

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes and onCreate is not rerun then, so
        // unitConf is set in onCreateView.
        setRetainInstance(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        super.onCreateOptionsMenu(menu,mi);

        mi.inflate(R.menu.calibrate_contents_options,menu);
        // Enable/disable these items based on user permissions
        if(unitConf.activityOptions.adminUser){
            MenuItem clampDelayItem=menu.findItem(R.id.miChangeClampDelay);
            clampDelayItem.setVisible(true);
            MenuItem  ffsItem=menu.findItem(R.id.miDoFFS);
            ffsItem.setVisible(true);
        }
    }

    // call back from dialog to pick contents
    @Override
    public void setMedium(MediaPhysics.Medium theMedium, double theDensity){
        // Callback from the media select dialog; the chosen medium and density go straight to the
        // host.
        unitConf.setUnitMedium(theMedium,theDensity);
    }

    /*
    * Decides which button was pressed on a menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.miChangeContents:
                // This fragment is passed as the MediumSelection listener, so the dialog's choice
                // returns through setMedium.
                CommonDialogs.doMediaSelectDialog(unitConf,this);
                return true;
            case R.id.miChangeClampDelay:
                // The admin check is repeated at selection time, not just when the item is made
                // visible.
                if(unitConf.activityOptions.adminUser) {
                    CommonDialogs.doClampDelayDialog(unitConf, null);
                }
                return true;

            case R.id.miDoFFS:
                if(unitConf.activityOptions.adminUser) {
                    Spinner    spnGain= unitConf.findViewById(R.id.spnGain);
                    //Get proper value for unitConf.testGain by looking up text in table
                    unitConf.saveUnitTestGain(UnitCommands.getGainIndex(Integer.parseInt((String) spnGain.getSelectedItem())));
                    // The spinner's gain is stored on the host first, then FFS is started and its
                    // dialog opened with this fragment.
                    unitConf.doFFS();
                    unitConf.openFFSDialog(this);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Populate the two spinner lists
    private void populateLists() {
        // Cleared first because a retained instance can run onViewCreated again, which would
        // otherwise append duplicate entries.
        gainList.clear();
        freqList.clear();
        if(!unitConf.getUnit().tankType.isSmallType) {
            // Gain indices start at 0 with step 1, so a spinner position equals the gain index;
            // setGainDefault relies on this when it selects unit.gain directly.
            for (int i = 0; i <= XactUnit.LARGE_TANK_GAIN_MAX; i++) {
                gainList.add(String.valueOf(UnitCommands.getGainDB(i)));
            }
            // frequency in kHz
            for (int i = XactUnit.LARGE_TANK_FREQUENCY_MIN; i <= XactUnit.MAX_UNIT_FREQUENCY; i += FREQUENCY_STEP) {
                freqList.add(new Frequency((short) i));
            }
        } else {
            // Small tanks without the high-gain capability get the shorter gain range.
            if(!unitConf.getUnit().hasCapability(XactUnit.CAPABILITY.SMALL_TANK_HIGH_GAIN)) {
                for (int i = 0; i <= XactUnit.SMALL_TANK_GAIN_LT_210_MAX; i++) {
                    gainList.add(String.valueOf(UnitCommands.getGainDB(i)));
                }
            }else{ // For high gain small tank units
                for (int i = 0; i <= XactUnit.SMALL_TANK_GAIN_MAX; i++) {
                    gainList.add(String.valueOf(UnitCommands.getGainDB(i)));
                }
            }
            // frequency in kHz
            for (int i = XactUnit.SMALL_TANK_FREQUENCY_MIN; i <= XactUnit.MAX_UNIT_FREQUENCY; i += FREQUENCY_STEP) {
                freqList.add(new Frequency((short) i));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a UnitConfigure or this cast throws; it is set here because a retained
        // fragment's onCreate does not rerun.
        unitConf=(UnitConfigure) getActivity();
        return inflater.inflate(R.layout.ping_tool, container, false);
    }

    @Override
    public void onResume(){
        super.onResume();
        // The step is written only when it differs from the current one.
        if(unitConf.getCurrentStep()!= UnitConfigure.CONFIG_STEP.PING_UNIT) {
            unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.PING_UNIT);
        }
        // Refreshes the fields and selections from the unit each time the fragment resumes, e.g.
        // after returning from another screen.
        setGoodBadFive();
        setFreqDefault();
        setGainDefault();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Views are found through the host activity, not the view argument; fields not found stay
        // null, which the later null checks tolerate.
        goodFive1 = (EditText) unitConf.findViewById(R.id.goodFive1);
        goodFive2 = (EditText) unitConf.findViewById(R.id.goodFive2);
        goodFive3 = (EditText) unitConf.findViewById(R.id.goodFive3);
        goodFive4 = (EditText) unitConf.findViewById(R.id.goodFive4);
        goodFive5 = (EditText) unitConf.findViewById(R.id.goodFive5);
        badFive1 = (EditText) unitConf.findViewById(R.id.badFive1);
        badFive2 = (EditText) unitConf.findViewById(R.id.badFive2);
        badFive3 = (EditText) unitConf.findViewById(R.id.badFive3);
        badFive4 = (EditText) unitConf.findViewById(R.id.badFive4);
        badFive5 = (EditText) unitConf.findViewById(R.id.badFive5);

        spnGain = (Spinner) unitConf.findViewById(R.id.spnGain);
        spnFreq = (Spinner) unitConf.findViewById(R.id.spnFrequency);

        populateLists();
        GainListAdapter gainListAdapter = new GainListAdapter(unitConf, gainList);
        FreqListAdapter freqListAdapter = new FreqListAdapter(unitConf, freqList);

        // The gain spinner stands for both: the two adapters are attached together when it is
        // found.
        if (spnGain != null) {
            spnGain.setAdapter(gainListAdapter);
            spnFreq.setAdapter(freqListAdapter);
        }
        // Values are loaded after the adapters are set, so setSelection and getCount see the
        // filled lists; with no adapter, getCount is 0 and any gain falls back to index 0.
        setGoodBadFive();

        setGainDefault();
        setFreqDefault();
    }

    /**
     * Passed to setSelection to animate the gain change.
     */
    private static final boolean ANIMATE      = true;

    private void setGoodBadFive(){
        // Only goodFive1 is tested for all ten fields. good5 and bad5 each need at least five
        // entries, or get throws.
        if(goodFive1!=null){
            goodFive1.setText(String.valueOf(unitConf.getUnit().good5.get(0).frequency));
            goodFive2.setText(String.valueOf(unitConf.getUnit().good5.get(1).frequency));
            goodFive3.setText(String.valueOf(unitConf.getUnit().good5.get(2).frequency));
            goodFive4.setText(String.valueOf(unitConf.getUnit().good5.get(3).frequency));
            goodFive5.setText(String.valueOf(unitConf.getUnit().good5.get(4).frequency));

            badFive1.setText(String.valueOf(unitConf.getUnit().bad5.get(0).frequency));
            badFive2.setText(String.valueOf(unitConf.getUnit().bad5.get(1).frequency));
            badFive3.setText(String.valueOf(unitConf.getUnit().bad5.get(2).frequency));
            badFive4.setText(String.valueOf(unitConf.getUnit().bad5.get(3).frequency));
            badFive5.setText(String.valueOf(unitConf.getUnit().bad5.get(4).frequency));
        }
    }

    /**
     * Assigned in onViewCreated; null until then.
     */
    private EditText   goodFive1,goodFive2,goodFive3,goodFive4,goodFive5;
    private EditText   badFive1,badFive2,badFive3,badFive4,badFive5;
    private Spinner spnGain;
    private Spinner spnFreq;

    private void setGainDefault(){
        int defGain=unitConf.getUnit().gain;
        // check for any stored value
        if(spnGain!=null && (defGain<0 || defGain>=spnGain.getCount())) { defGain = 0;}

        if(spnGain!=null) {
            spnGain.setSelection(defGain, ANIMATE);  // Set valid index
        }
    }

    private void setFreqDefault(){
        int defFreq=unitConf.getUnit().frequency.frequency;
        // round to the nearest frequency step
        if(defFreq%FREQUENCY_STEP!=0){
            if(defFreq%FREQUENCY_STEP<=(FREQUENCY_STEP/2)){
                defFreq=defFreq-defFreq%FREQUENCY_STEP;
            }else{
                defFreq=defFreq+FREQUENCY_STEP-defFreq%FREQUENCY_STEP;
            }
        }
        // check for any stored value
        if (spnFreq != null) {
            // Small and large tanks start their lists at different minimums, so the index is
            // computed against the matching one; a rounded value outside the range leaves the
            // current selection unchanged.
            if (unitConf.getUnit().tankType.isSmallType) {
                if (defFreq >= XactUnit.SMALL_TANK_FREQUENCY_MIN && defFreq <= XactUnit.MAX_UNIT_FREQUENCY) {
                    spnFreq.setSelection((defFreq - XactUnit.SMALL_TANK_FREQUENCY_MIN) / FREQUENCY_STEP);           // Set valid index
                }
            } else {
                if (defFreq >= XactUnit.LARGE_TANK_FREQUENCY_MIN && defFreq <= XactUnit.MAX_UNIT_FREQUENCY) {
                    spnFreq.setSelection((defFreq - XactUnit.LARGE_TANK_FREQUENCY_MIN) / FREQUENCY_STEP);           // Set valid index
                }
            }
        }
    }

    public static void setPingButtonEnabled(Activity theActivity, boolean enabled){
        // Static and given the activity, so callers without this fragment can toggle the button;
        // nothing happens if the layout has no ping button.
        Button pingBtn = (Button) theActivity.findViewById(R.id.btnPing);
        if(pingBtn!=null){
            pingBtn.setEnabled(enabled);
        }
    }

    public int getTestGain(){
        // get the selected gain
        Spinner spnGain= unitConf.findViewById(R.id.spnGain);
        //Get proper value for unitConf.testGain by looking up text in table
        return(UnitCommands.getGainIndex(Integer.parseInt((String) spnGain.getSelectedItem())));
    }
    public Frequency getTestFreq(){
        // Returns the Frequency object from freqList itself; the spinner gives null when nothing
        // is selected.
        return((Frequency)spnFreq.getSelectedItem());
    }

    // Copy the entered good/bad frequencies into the unit, empty fields become 0
    public void saveGoodBad5(XactUnit theUnit){
        // Each value is written in place into the unit's existing list entries. Text that is not a
        // number, or is above 32767 such as "40000", makes Short.parseShort throw partway through.
        if(goodFive1.length()!=0){ theUnit.good5.get(0).frequency =Short.parseShort(goodFive1.getText().toString());}else{ theUnit.good5.get(0).frequency =0;}
        if(goodFive2.length()!=0){ theUnit.good5.get(1).frequency =Short.parseShort(goodFive2.getText().toString());}else{ theUnit.good5.get(1).frequency =0;}
        if(goodFive3.length()!=0){ theUnit.good5.get(2).frequency =Short.parseShort(goodFive3.getText().toString());}else{ theUnit.good5.get(2).frequency =0;}
        if(goodFive4.length()!=0){ theUnit.good5.get(3).frequency =Short.parseShort(goodFive4.getText().toString());}else{ theUnit.good5.get(3).frequency =0;}
        if(goodFive5.length()!=0){ theUnit.good5.get(4).frequency =Short.parseShort(goodFive5.getText().toString());}else{ theUnit.good5.get(4).frequency =0;}

        if(badFive1.length()!=0){ theUnit.bad5.get(0).frequency =Short.parseShort(badFive1.getText().toString());}else{ theUnit.bad5.get(0).frequency =0;}
        if(badFive2.length()!=0){ theUnit.bad5.get(1).frequency =Short.parseShort(badFive2.getText().toString());}else{ theUnit.bad5.get(1).frequency =0;}
        if(badFive3.length()!=0){ theUnit.bad5.get(2).frequency =Short.parseShort(badFive3.getText().toString());}else{ theUnit.bad5.get(2).frequency =0;}
        if(badFive4.length()!=0){ theUnit.bad5.get(3).frequency =Short.parseShort(badFive4.getText().toString());}else{ theUnit.bad5.get(3).frequency =0;}
        if(badFive5.length()!=0){ theUnit.bad5.get(4).frequency =Short.parseShort(badFive5.getText().toString());}else{ theUnit.bad5.get(4).frequency =0;}
    }

    // simple helper for disabling the button
    public static void disableSaveButton(Activity theActivity){
        // Unlike setPingButtonEnabled there is no null check, so the activity's layout must
        // contain this button.
        Button btn=theActivity.findViewById(R.id.btnSaveAndExit);
        btn.setEnabled(false);
    }

    /**
     * Shows the dB strings through the plain spinner item layout.
     */
    public class GainListAdapter extends ArrayAdapter<String>
    {
        GainListAdapter(Context context, List<String> gainsList)
        {
            super(context, android.R.layout.simple_spinner_item, gainsList);
        }
    }

    /**
     * Inner, non-static class, so it can use the fragment's unitConf and freqList.
     */
    public class FreqListAdapter extends ArrayAdapter<Frequency> {
        FreqListAdapter(Context context, List<Frequency> freqList) {
            super(context, android.R.layout.simple_spinner_item, freqList);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // For the actual text seen on the main spinner
            TextView tv;
            if (convertView == null) {
                // A TextView is created in code, so the layout given to super is not used for the
                // closed spinner view; a recycled view is assumed to be such a TextView.
                tv = new TextView(unitConf);
            } else {
                tv = (TextView) convertView;
            }

            // Reads the outer freqList, the same list the adapter holds, so position and item
            // agree.
            tv.setText(String.valueOf(freqList.get(position).frequency));
            // The medium text appearance is set only here, on the closed view.
            Utilities.setTextAppearanceCompat(tv,unitConf,android.R.style.TextAppearance_Medium);
            return tv;
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            TextView tv;

            if (convertView == null) {
                tv = new TextView(unitConf);
            } else {
                tv = (TextView) convertView;
            }

            // Drop-down rows use the frequencyFormat string resource with the frequency value and
            // keep the default text appearance.
            tv.setText(String.format(unitConf.getResources().getString(R.string.frequencyFormat), freqList.get(position).frequency));

            return tv;
        }
    }
}
