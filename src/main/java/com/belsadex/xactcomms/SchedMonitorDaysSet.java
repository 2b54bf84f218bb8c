/*
 * Shows seven day toggles for picking the days the unit transmits. They are preset from the unit's
 * stored transmitDays bit mask, or all switched on when none is stored. The page marks itself as
 * the SCHED_SET_DAYS step on resume and writes the chosen days back to the hosting UnitSetUp as a
 * compiled mask when its state is saved. It also grades the spacing of the chosen days as PASSED,
 * SUSPICIOUS or FAILED.
 */
package com.belsadex.xactcomms;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

public class SchedMonitorDaysSet extends Fragment {
    private static final String TAG = "SchedMonitorDays";
    private static final boolean D = false;


    private UnitSetUp unitConf;;
    private ToggleButton sunTog, monTog, tueTog, wedTog, thuTog, friTog, satTog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance when the activity is recreated; onCreateView then picks up
        // the new activity as unitConf.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        unitConf = (UnitSetUp)getActivity();
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.sched_dates_pick, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the activity's step from the page on screen, so the step matches this page each
        // time it resumes.
        if (unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.SCHED_SET_DAYS) {
            unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.SCHED_SET_DAYS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pushes the current toggle choices to the activity whenever state is saved.
        saveSelectedDays();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        sunTog = (ToggleButton) unitConf.findViewById(R.id.tglSunday);
        monTog = (ToggleButton) unitConf.findViewById(R.id.tglMonday);
        tueTog = (ToggleButton) unitConf.findViewById(R.id.tglTuesday);
        wedTog = (ToggleButton) unitConf.findViewById(R.id.tglWednesday);
        thuTog = (ToggleButton) unitConf.findViewById(R.id.tglThursday);
        friTog = (ToggleButton) unitConf.findViewById(R.id.tglFriday);
        satTog = (ToggleButton) unitConf.findViewById(R.id.tglSaturday);
        // A transmitDays of -1 means no days are stored yet, and every toggle then starts checked.
        int transDays = -1;
        if (unitConf.getUnit().transmitDays != -1) {
            transDays = unitConf.getUnit().transmitDays;
        }
        if (transDays != -1) {
            // Only the low byte is tested; each day is checked when its UnitCommands bit is set.
            sunTog.setChecked( (transDays & 0xff & UnitCommands.UNIT_TRANSMIT_SUNDAY) != 0x00);
            monTog.setChecked( (transDays & 0xff & UnitCommands.UNIT_TRANSMIT_MONDAY) != 0x00);
            tueTog.setChecked( (transDays & 0xff & UnitCommands.UNIT_TRANSMIT_TUESDAY) != 0x00);
            wedTog.setChecked( (transDays & 0xff & UnitCommands.UNIT_TRANSMIT_WEDNESDAY) != 0x00);
            thuTog.setChecked( (transDays & 0xff & UnitCommands.UNIT_TRANSMIT_THURSDAY) != 0x00);
            friTog.setChecked( (transDays & 0xff & UnitCommands.UNIT_TRANSMIT_FRIDAY) != 0x00);
            satTog.setChecked( (transDays & 0xff & UnitCommands.UNIT_TRANSMIT_SATURDAY) != 0x00);
        } else {
            sunTog.setChecked(true);
            monTog.setChecked(true);
            tueTog.setChecked(true);
            wedTog.setChecked(true);
            thuTog.setChecked(true);
            friTog.setChecked(true);
            satTog.setChecked(true);
        }
    }

    public void saveSelectedDays() {
        // only save once the toggles have been found in the view
        if (sunTog != null) {
            unitConf.saveTransmitDays(UnitCommands.compileWeekDays(sunTog.isChecked(), monTog.isChecked(), tueTog.isChecked(), wedTog.isChecked(), thuTog.isChecked(), friTog.isChecked(), satTog.isChecked()));
        }
    }


    public UnitConfigure.VALIDATION selectedDaysAreValid() {
        UnitConfigure.VALIDATION retVal = UnitConfigure.VALIDATION.SUSPICIOUS; // default
        int totalDays = 0;
        // Day numbers run from 0 for Sunday to 6 for Saturday. Because ++totalDays increments
        // before storing, slot 0 stays unused and the chosen days fill slots 1 to totalDays in
        // week order, hence eight slots.
        final int[] selectedDays = new int[8];
        // The toggles are read from the activity's views, not from the cached fields.
        if ( ((ToggleButton)getActivity().findViewById(R.id.tglSunday)).isChecked()) { selectedDays[++totalDays] = 0; }
        if ( ((ToggleButton)getActivity().findViewById(R.id.tglMonday)).isChecked()) { selectedDays[++totalDays] = 1; }
        if ( ((ToggleButton)getActivity().findViewById(R.id.tglTuesday)).isChecked()) { selectedDays[++totalDays] = 2; }
        if ( ((ToggleButton)getActivity().findViewById(R.id.tglWednesday)).isChecked()) { selectedDays[++totalDays] = 3; }
        if ( ((ToggleButton)getActivity().findViewById(R.id.tglThursday)).isChecked()) { selectedDays[++totalDays] = 4; }
        if ( ((ToggleButton)getActivity().findViewById(R.id.tglFriday)).isChecked()) { selectedDays[++totalDays] = 5; }
        if ( ((ToggleButton)getActivity().findViewById(R.id.tglSaturday)).isChecked()) { selectedDays[++totalDays] = 6; }

        // Four to six days, or two or three days with a gap out of range, stay SUSPICIOUS.
        if (totalDays > 0) {
            if (totalDays == 7 || totalDays == 1 )   {
                retVal = UnitConfigure.VALIDATION.PASSED;
            }
            if (totalDays == 2) {  // 3 to 4 day spacing
                // Example: Monday and Thursday store 1 and 4, a gap of 3, so PASSED. Sunday and
                // Saturday give a gap of 6, so SUSPICIOUS. Gaps are measured forward within one
                // week, not across the weekend.
                if ((selectedDays[2] - selectedDays[1] >= 3) && (selectedDays[2] - selectedDays[1] <=4)) retVal = UnitConfigure.VALIDATION.PASSED;
            } else if (totalDays == 3) { // 2 or 3 day spacing
                // Example: Monday, Wednesday and Friday store 1, 3 and 5, with gaps of 2 and 2, so
                // PASSED. Monday, Tuesday and Friday fail on the first gap of 1.
                if ((selectedDays[2] - selectedDays[1] >= 2) && (selectedDays[2] - selectedDays[1] <=3) &&
                        (selectedDays[3] - selectedDays[2] >= 2) && (selectedDays[3] - selectedDays[2] <=3)) retVal = UnitConfigure.VALIDATION.PASSED;
            }
        } else {
            retVal = UnitConfigure.VALIDATION.FAILED; // no day selected
        }

        return retVal;
    }
}
