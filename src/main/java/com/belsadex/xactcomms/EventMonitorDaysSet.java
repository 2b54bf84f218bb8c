package com.belsadex.xactcomms;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class EventMonitorDaysSet extends Fragment {
    private static final boolean D = false;
    private static final String TAG = "EventMonitorDays";
    private final List<DispHour> hourList = new ArrayList<>();
    private ToggleButton monTog, tueTog, wedTog, thuTog, friTog, satTog;
    private UnitSetUp unitConf; // This is the parent activity
    private ToggleButton sunTog;
    private Spinner spnHourSelect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained fragment keeps hourList across configuration changes. Because onCreate is
        // not repeated, the 24 entries are not added twice.
        setRetainInstance(true);
        DateFormat fmtHour = new SimpleDateFormat("h a", Locale.getDefault());
        fmtHour.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Create a list of available hours for the configuration
        // DateFormat gives us hour labels adapted to the default locale
        Date thisHour = new Date(0);
        Calendar theCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        theCal.setTime(thisHour);
        // Load the full 24 hr day to obtain the appropriate display labels
        for (int i = 0; i < 24; i++) {
            hourList.add(new DispHour(i, fmtHour.format(theCal.getTime())));
            theCal.add(Calendar.HOUR, 1); // Increase hour only by one
        }
    } // end onCreate method

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a UnitSetUp; the cast throws otherwise. It is taken each time the
        // view is made, so a retained instance follows the activity that now hosts it.
        unitConf = (UnitSetUp) getActivity();
        return inflater.inflate(R.layout.event_dates_pick, container, false);
    } // end onCreateView method

    @Override
    public void onResume() {
        super.onResume();
        if (unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.EVENT_SET_SCHEDULE) {
            unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.EVENT_SET_SCHEDULE);
        }
    } // end onResume method

    // Save the selected schedule whenever the fragment state is saved
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null toggle means the views were never bound. saveEventSched would then fail on the
        // unset buttons.
        if (sunTog != null) {
            // Save the currently selected values
            saveEventSched();
        }
    } // end onSaveInstanceState method

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        int transDays = -1;

        // Attach logic and default values for the transmit days selection toggle buttons and the hour selection spinner
        sunTog = (ToggleButton) unitConf.findViewById(R.id.tglSunday);
        monTog = (ToggleButton) unitConf.findViewById(R.id.tglMonday);
        tueTog = (ToggleButton) unitConf.findViewById(R.id.tglTuesday);
        wedTog = (ToggleButton) unitConf.findViewById(R.id.tglWednesday);
        thuTog = (ToggleButton) unitConf.findViewById(R.id.tglThursday);
        friTog = (ToggleButton) unitConf.findViewById(R.id.tglFriday);
        satTog = (ToggleButton) unitConf.findViewById(R.id.tglSaturday);
        spnHourSelect = (Spinner) unitConf.findViewById(R.id.spnEventHour);

        // -1 means no transmit days are stored yet, and the defaults below are used.
        if (unitConf.getUnit().transmitDays != -1) {
            transDays = unitConf.getUnit().transmitDays;
        }
        // If the views are present, set the toggle buttons from the stored
        // transmit days, otherwise from some reasonable defaults
        if (sunTog != null) {
            if (transDays != -1) {
                // Only the low byte holds the day flags
                sunTog.setChecked(((transDays & 0xff) & UnitCommands.UNIT_TRANSMIT_SUNDAY) != 0);
                monTog.setChecked(((transDays & 0xff) & UnitCommands.UNIT_TRANSMIT_MONDAY) != 0);
                tueTog.setChecked(((transDays & 0xff) & UnitCommands.UNIT_TRANSMIT_TUESDAY) != 0);
                wedTog.setChecked(((transDays & 0xff) & UnitCommands.UNIT_TRANSMIT_WEDNESDAY) != 0);
                thuTog.setChecked(((transDays & 0xff) & UnitCommands.UNIT_TRANSMIT_THURSDAY) != 0);
                friTog.setChecked(((transDays & 0xff) & UnitCommands.UNIT_TRANSMIT_FRIDAY) != 0);
                satTog.setChecked(((transDays & 0xff) & UnitCommands.UNIT_TRANSMIT_SATURDAY) != 0);
            } else {
                // Set some reasonable defaults
                sunTog.setChecked(true);
                monTog.setChecked(false);
                tueTog.setChecked(false);
                wedTog.setChecked(false);
                thuTog.setChecked(false);
                friTog.setChecked(false);
                satTog.setChecked(false);
            }
            // Set up the adapter for the hour spinner
            spnHourSelect.setAdapter(new HourListAdapter(unitConf, hourList));
            // The hour is not restored from the unit. A random index from 12 to 22 is chosen each
            // time, i.e. between 12 PM and 10 PM.
            spnHourSelect.setSelection(new Random().nextInt(11) + 12, true);
        }
    } // end onViewCreated method

    public void saveEventSched() {
        // Adds 128 (bit 7) to the day mask built by compileWeekDays. Requires the toggles and
        // spinner to be bound.
        unitConf.saveTransmitDays(UnitCommands.compileWeekDays(sunTog.isChecked(), monTog.isChecked(),
                tueTog.isChecked(), wedTog.isChecked(), thuTog.isChecked(), friTog.isChecked(), satTog.isChecked()) + 128);
        // The hour is stored as a single set bit, e.g. hour 14 gives 1 << 14 = 16384. Hours 0 to
        // 23 all fit in an int.
        unitConf.saveSelectedHours(1 << ((DispHour) (spnHourSelect.getSelectedItem())).hourVal);
    }

    // This method returns a result based on how well the tests for day validation were performed.
    public UnitConfigure.VALIDATION selectedDaysAreValid() {
        UnitConfigure.VALIDATION retVal = UnitConfigure.VALIDATION.SUSPICIOUS;
        int totalDays = 0;
        // Slots 1 to totalDays hold the chosen days in ascending order, Sunday = 0. Slot 0 is
        // never used.
        int[] selectedDays = new int[8];
        if (((ToggleButton) getActivity().findViewById(R.id.tglSunday)).isChecked()) {
            totalDays++;
            selectedDays[totalDays] = 0;
        }
        if (((ToggleButton) getActivity().findViewById(R.id.tglMonday)).isChecked()) {
            totalDays++;
            selectedDays[totalDays] = 1;
        }
        if (((ToggleButton) getActivity().findViewById(R.id.tglTuesday)).isChecked()) {
            totalDays++;
            selectedDays[totalDays] = 2;
        }
        if (((ToggleButton) getActivity().findViewById(R.id.tglWednesday)).isChecked()) {
            totalDays++;
            selectedDays[totalDays] = 3;
        }
        if (((ToggleButton) getActivity().findViewById(R.id.tglThursday)).isChecked()) {
            totalDays++;
            selectedDays[totalDays] = 4;
        }
        if (((ToggleButton) getActivity().findViewById(R.id.tglFriday)).isChecked()) {
            totalDays++;
            selectedDays[totalDays] = 5;
        }
        if (((ToggleButton) getActivity().findViewById(R.id.tglSaturday)).isChecked()) {
            totalDays++;
            selectedDays[totalDays] = 6;
        }
        // No days, or four to six days, fail outright. Spacings not matched below stay
        // SUSPICIOUS.
        if ((totalDays > 0 && totalDays <= 3) || totalDays == 7) {
            // Once a day or once a week has been chosen, it passes
            if (totalDays == 7 || totalDays == 1) {
                retVal = UnitConfigure.VALIDATION.PASSED;
            }
            if (totalDays == 2) {
                // If the days are suitably spaced, the validation passes
                if ((selectedDays[2] - selectedDays[1] >= 3) && (selectedDays[2] - selectedDays[1] <= 4)) {
                    retVal = UnitConfigure.VALIDATION.PASSED;
                }
            } else if (totalDays == 3) {
                // If the days are suitably spaced, the validation passes
                if (((selectedDays[2] - selectedDays[1] >= 2) && (selectedDays[2] - selectedDays[1] <= 3)) && ((selectedDays[3] - selectedDays[2] >= 2) && (selectedDays[3] - selectedDays[2] <= 3))) {
                    retVal = UnitConfigure.VALIDATION.PASSED;
                }
            }
        } else {
            retVal = UnitConfigure.VALIDATION.FAILED;
        } // end totalDays > 0 && totalDays <= 3, or 7

        return retVal;
    } // end selectedDaysAreValid method

    // Custom list adapter that shows the hour labels in the spinner
    public class HourListAdapter extends ArrayAdapter<DispHour> {

        HourListAdapter(Context context, List<DispHour> hourList) {
            super(context, android.R.layout.simple_spinner_item, hourList);
        } // end default constructor

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View retVal = convertView;
            TextView tv;

            if (convertView == null) {
                // Reuses convertView as a TextView. Only views created here are passed back as
                // convertView.
                tv = new TextView(unitConf);
            } else {
                tv = (TextView) convertView;
            }
            tv.setText(hourList.get(position).hourName);
            Utilities.setTextAppearanceCompat(tv, unitConf, android.R.style.TextAppearance_Medium);
            retVal = tv;
            return retVal;
        } // end getView method

    } // end HourListAdapter class

    // Support class to hold the strings for the hours displayed as well as the value written to the trailer's EEPROM
    private class DispHour {
        final String hourName;
        /**
         * The hour from 0 to 23. It is the bit index written by saveEventSched.
         */
        final int hourVal;

        DispHour(int thisHourVal, String thisHourName) {
            hourName = thisHourName;
            hourVal = thisHourVal;
        }

        @Override
        public String toString() {
            return hourName;
        } // toString() method overriden to allow spinner to display proper hours
    } // end standard DispHour class
} // end EventMonitorDaysSet class
