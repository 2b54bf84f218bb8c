/*
 * Lets the user choose which of the 24 hours a scheduled unit measures in, using two parallel
 * rows: plain check boxes, and tappable labels that can also mark extra measurement hours.
 * onViewCreated loads the unit's stored hour masks from the host activity, where bit n stands for
 * hour n, or picks a default mask. It pushes them into both rows through doSelectHours. The flag
 * allowExtraMessages is set from stored data and toggled from the menu. It picks which row is
 * shown, checked by selectedHoursAreValid and written back by saveSelectedHours. The host activity
 * must be the UnitSetUp that supplies the unit and receives the saved masks.
 */
package com.belsadex.xactcomms;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/** Fragment representing screen for setting up measurement hours for a SCHEDULED transmission
 * Handles display of transmit frequency values and selection by the user
 *
 */
public class SchedMonitorHoursSet extends Fragment {

    /**
     * Host activity, cast in onCreateView. Every later callback reads the unit from it and finds
     * views through it, so it must be set before onViewCreated, onResume or the menu callbacks
     * run.
     */
    private UnitSetUp unitConf;

    //region Members for controlling display and operation of screen for Measurement times for SCHEDULED unit
    private HourMeasCheckBox h00;
    /**
     * h00 to h23 are the per-hour check boxes, with the field number matching the hour. They are
     * the row read and saved while allowExtraMessages is false.
     */
    private HourMeasCheckBox h01;
    private HourMeasCheckBox h02;
    private HourMeasCheckBox h03;
    private HourMeasCheckBox h04;
    private HourMeasCheckBox h05;
    private HourMeasCheckBox h06;
    private HourMeasCheckBox h07;
    private HourMeasCheckBox h08;
    private HourMeasCheckBox h09;
    private HourMeasCheckBox h10;
    private HourMeasCheckBox h11;
    private HourMeasCheckBox h12;
    private HourMeasCheckBox h13;
    private HourMeasCheckBox h14;
    private HourMeasCheckBox h15;
    private HourMeasCheckBox h16;
    private HourMeasCheckBox h17;
    private HourMeasCheckBox h18;
    private HourMeasCheckBox h19;
    private HourMeasCheckBox h20;
    private HourMeasCheckBox h21;
    private HourMeasCheckBox h22;
    private HourMeasCheckBox h23;
    /**
     * hp00 to hp23 are the per-hour labels for the same hours. Each click changes its own state
     * through doSwitchHourMeasLabel, and they are the row read and saved while allowExtraMessages
     * is true.
     */
    private HourMeasNumTextView hp00;
    private HourMeasNumTextView hp01;
    private HourMeasNumTextView hp02;
    private HourMeasNumTextView hp03;
    private HourMeasNumTextView hp04;
    private HourMeasNumTextView hp05;
    private HourMeasNumTextView hp06;
    private HourMeasNumTextView hp07;
    private HourMeasNumTextView hp08;
    private HourMeasNumTextView hp09;
    private HourMeasNumTextView hp10;
    private HourMeasNumTextView hp11;
    private HourMeasNumTextView hp12;
    private HourMeasNumTextView hp13;
    private HourMeasNumTextView hp14;
    private HourMeasNumTextView hp15;
    private HourMeasNumTextView hp16;
    private HourMeasNumTextView hp17;
    private HourMeasNumTextView hp18;
    private HourMeasNumTextView hp19;
    private HourMeasNumTextView hp20;
    private HourMeasNumTextView hp21;
    private HourMeasNumTextView hp22;
    private HourMeasNumTextView hp23;
    /**
     * Chooses the live row: true means the label row with extra hours, false the check box row.
     * onViewCreated sets it only when the unit has a stored extra mask above zero, and the menu
     * item flips it.
     */
    private boolean allowExtraMessages = false;
    //endregion

    //region General Fragment lifecycle handlers
    private static final boolean D = false;
    private static final String TAG = "SchedMonitorHours";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps fields such as allowExtraMessages across a configuration
        // change. onCreateView and onViewCreated still run again for the new views, which is why
        // every view reference is fetched anew there.
        setRetainInstance(true);  // Ask fragment to stick around if caught in a rotation change.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        this.unitConf = (UnitSetUp)this.getActivity();   // Store pointer to activity
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.sched_hours_pick, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

     /* If coming back to Activity - wire all events again, also...,
        If we're coming back to this state from scheduled duration selection -
        then now we need to check and set defined measurement hours for unit.
     */

        long hours = -1;
        long extraHours = -1;

        // -1 means nothing stored. Any other value is copied as is, so a stored 0 selects no hours
        // instead of falling back to the defaults.
        if (unitConf.getUnit().transmitHours != -1) {
            hours = unitConf.getUnit().transmitHours;
        }

        // Only a positive extra mask turns the label row on. Zero or a negative value leaves
        // extraHours at -1 and leaves allowExtraMessages as it was.
        if (unitConf.getUnit().extraTransmitHours > 0) {
            extraHours = unitConf.getUnit().extraTransmitHours;
            allowExtraMessages = true;
        }

        //region Get references to fields and array of time markers
        h00 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk00h);
        // Views are looked up through the activity, so these ids must be unique in its whole view
        // tree. hourVal ties each view to its hour, 0 to 23.
        h00.hourVal = 0;
        h01 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk01h);
        h01.hourVal = 1;
        h02 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk02h);
        h02.hourVal = 2;
        h03 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk03h);
        h03.hourVal = 3;
        h04 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk04h);
        h04.hourVal = 4;
        h05 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk05h);
        h05.hourVal = 5;
        h06 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk06h);
        h06.hourVal = 6;
        h07 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk07h);
        h07.hourVal = 7;
        h08 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk08h);
        h08.hourVal = 8;
        h09 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk09h);
        h09.hourVal = 9;
        h10 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk10h);
        h10.hourVal = 10;
        h11 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk11h);
        h11.hourVal = 11;
        h12 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk12h);
        h12.hourVal = 12;
        h13 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk13h);
        h13.hourVal = 13;
        h14 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk14h);
        h14.hourVal = 14;
        h15 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk15h);
        h15.hourVal = 15;
        h16 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk16h);
        h16.hourVal = 16;
        h17 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk17h);
        h17.hourVal = 17;
        h18 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk18h);
        h18.hourVal = 18;
        h19 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk19h);
        h19.hourVal = 19;
        h20 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk20h);
        h20.hourVal = 20;
        h21 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk21h);
        h21.hourVal = 21;
        h22 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk22h);
        h22.hourVal = 22;
        h23 = (HourMeasCheckBox)unitConf.findViewById(R.id.chk23h);
        h23.hourVal = 23;

        hp00 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt00h);
        // Each label gets its own listener instance. The listener holds no state and only forwards
        // the click to the label it is attached to.
        hp00.setOnClickListener(new HourMeasNumClickListener());
        hp00.hourVal = 0;
        hp01 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt01h);
        hp01.setOnClickListener(new HourMeasNumClickListener());
        hp01.hourVal = 1;
        hp02 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt02h);
        hp02.setOnClickListener(new HourMeasNumClickListener());
        hp02.hourVal = 2;
        hp03 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt03h);
        hp03.setOnClickListener(new HourMeasNumClickListener());
        hp03.hourVal = 3;
        hp04 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt04h);
        hp04.setOnClickListener(new HourMeasNumClickListener());
        hp04.hourVal = 4;
        hp05 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt05h);
        hp05.setOnClickListener(new HourMeasNumClickListener());
        hp05.hourVal = 5;
        hp06 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt06h);
        hp06.setOnClickListener(new HourMeasNumClickListener());
        hp06.hourVal = 6;
        hp07 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt07h);
        hp07.setOnClickListener(new HourMeasNumClickListener());
        hp07.hourVal = 7;
        hp08 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt08h);
        hp08.setOnClickListener(new HourMeasNumClickListener());
        hp08.hourVal = 8;
        hp09 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt09h);
        hp09.setOnClickListener(new HourMeasNumClickListener());
        hp09.hourVal = 9;
        hp10 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt10h);
        hp10.setOnClickListener(new HourMeasNumClickListener());
        hp10.hourVal = 10;
        hp11 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt11h);
        hp11.setOnClickListener(new HourMeasNumClickListener());
        hp11.hourVal = 11;
        hp12 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt12h);
        hp12.setOnClickListener(new HourMeasNumClickListener());
        hp12.hourVal = 12;
        hp13 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt13h);
        hp13.setOnClickListener(new HourMeasNumClickListener());
        hp13.hourVal = 13;
        hp14 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt14h);
        hp14.setOnClickListener(new HourMeasNumClickListener());
        hp14.hourVal = 14;
        hp15 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt15h);
        hp15.setOnClickListener(new HourMeasNumClickListener());
        hp15.hourVal = 15;
        hp16 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt16h);
        hp16.setOnClickListener(new HourMeasNumClickListener());
        hp16.hourVal = 16;
        hp17 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt17h);
        hp17.setOnClickListener(new HourMeasNumClickListener());
        hp17.hourVal = 17;
        hp18 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt18h);
        hp18.setOnClickListener(new HourMeasNumClickListener());
        hp18.hourVal = 18;
        hp19 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt19h);
        hp19.setOnClickListener(new HourMeasNumClickListener());
        hp19.hourVal = 19;
        hp20 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt20h);
        hp20.setOnClickListener(new HourMeasNumClickListener());
        hp20.hourVal = 20;
        hp21 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt21h);
        hp21.setOnClickListener(new HourMeasNumClickListener());
        hp21.hourVal = 21;
        hp22 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt22h);
        hp22.setOnClickListener(new HourMeasNumClickListener());
        hp22.hourVal = 22;
        hp23 = (HourMeasNumTextView)unitConf.findViewById(R.id.txt23h);
        hp23.setOnClickListener(new HourMeasNumClickListener());
        hp23.hourVal = 23;
        //endregion

        if (allowExtraMessages) {
            // Only one of the two table rows is visible at a time, matching the row that
            // selectedHoursAreValid and saveSelectedHours will read.
            unitConf.findViewById(R.id.trAllowExtraMeasurements).setVisibility(View.VISIBLE);
            unitConf.findViewById(R.id.trNoExtraMeasurements).setVisibility(View.GONE);
        } else {
            unitConf.findViewById(R.id.trAllowExtraMeasurements).setVisibility(View.GONE);
            unitConf.findViewById(R.id.trNoExtraMeasurements).setVisibility(View.VISIBLE);
        }

        if (hours != -1) {

            // extraHours is still -1 when no extra mask was stored. -1 has every bit set, so
            // passing it on would flag all 24 hours as extra; it is reset to 0 to avoid that.
            if (extraHours == -1) {
                extraHours = 0;
            }

            doSelectHours(hours, extraHours);
        } else {
            // With no stored mask, the default depends on cust_id alone, and the extra mask is 0
            // in every one of these branches.
            if (unitConf.getUnit().cust_id == 20) {
                // Default of 4am
                doSelectHours(16L, 0L);
            } else {

                if (unitConf.getUnit().cust_id == 67) {
                    // Default of 3am
                    doSelectHours(8L, 0L);
                } else {
                    // Default measurement time of 6am and 4pm
                    doSelectHours(65600L, 0L);
                }
            }
        }
    }

    /**
     * Counts the selected hours of the live row and grades their spacing: FAILED when none is
     * selected, otherwise PASSED or SUSPICIOUS. Only gaps between consecutive hours within one day
     * are compared; the gap from the last hour round to the first is never checked.
     */
    public UnitConfigure.VALIDATION selectedHoursAreValid() {

        // TODO: deal with NPE here when cannot find *hp00* etc.

        UnitConfigure.VALIDATION retVal = UnitConfigure.VALIDATION.SUSPICIOUS;
        int numSelected = 0;
        // Hours are stored from index 1 upward by pre-incrementing numSelected, so
        // hourHist[1..numSelected] holds them in ascending order and index 0 stays unused. 25
        // slots fit all 24 hours.
        int[] hourHist = new int[25];

        if (allowExtraMessages) {

            // Here a label counts when its numSelected is above zero, and the check boxes are
            // ignored.
            if (hp00.numSelected > 0) hourHist[++numSelected] = 0;
            if (hp01.numSelected > 0) hourHist[++numSelected] = 1;
            if (hp02.numSelected > 0) hourHist[++numSelected] = 2;
            if (hp03.numSelected > 0) hourHist[++numSelected] = 3;
            if (hp04.numSelected > 0) hourHist[++numSelected] = 4;
            if (hp05.numSelected > 0) hourHist[++numSelected] = 5;
            if (hp06.numSelected > 0) hourHist[++numSelected] = 6;
            if (hp07.numSelected > 0) hourHist[++numSelected] = 7;
            if (hp08.numSelected > 0) hourHist[++numSelected] = 8;
            if (hp09.numSelected > 0) hourHist[++numSelected] = 9;
            if (hp10.numSelected > 0) hourHist[++numSelected] = 10;
            if (hp11.numSelected > 0) hourHist[++numSelected] = 11;
            if (hp12.numSelected > 0) hourHist[++numSelected] = 12;
            if (hp13.numSelected > 0) hourHist[++numSelected] = 13;
            if (hp14.numSelected > 0) hourHist[++numSelected] = 14;
            if (hp15.numSelected > 0) hourHist[++numSelected] = 15;
            if (hp16.numSelected > 0) hourHist[++numSelected] = 16;
            if (hp17.numSelected > 0) hourHist[++numSelected] = 17;
            if (hp18.numSelected > 0) hourHist[++numSelected] = 18;
            if (hp19.numSelected > 0) hourHist[++numSelected] = 19;
            if (hp20.numSelected > 0) hourHist[++numSelected] = 20;
            if (hp21.numSelected > 0) hourHist[++numSelected] = 21;
            if (hp22.numSelected > 0) hourHist[++numSelected] = 22;
            if (hp23.numSelected > 0) hourHist[++numSelected] = 23;

        } else {

            // Here only the check boxes count, and any changes made on the labels are ignored.
            if (h00.isChecked()) hourHist[++numSelected] = 0;
            if (h01.isChecked()) hourHist[++numSelected] = 1;
            if (h02.isChecked()) hourHist[++numSelected] = 2;
            if (h03.isChecked()) hourHist[++numSelected] = 3;
            if (h04.isChecked()) hourHist[++numSelected] = 4;
            if (h05.isChecked()) hourHist[++numSelected] = 5;
            if (h06.isChecked()) hourHist[++numSelected] = 6;
            if (h07.isChecked()) hourHist[++numSelected] = 7;
            if (h08.isChecked()) hourHist[++numSelected] = 8;
            if (h09.isChecked()) hourHist[++numSelected] = 9;
            if (h10.isChecked()) hourHist[++numSelected] = 10;
            if (h11.isChecked()) hourHist[++numSelected] = 11;
            if (h12.isChecked()) hourHist[++numSelected] = 12;
            if (h13.isChecked()) hourHist[++numSelected] = 13;
            if (h14.isChecked()) hourHist[++numSelected] = 14;
            if (h15.isChecked()) hourHist[++numSelected] = 15;
            if (h16.isChecked()) hourHist[++numSelected] = 16;
            if (h17.isChecked()) hourHist[++numSelected] = 17;
            if (h18.isChecked()) hourHist[++numSelected] = 18;
            if (h19.isChecked()) hourHist[++numSelected] = 19;
            if (h20.isChecked()) hourHist[++numSelected] = 20;
            if (h21.isChecked()) hourHist[++numSelected] = 21;
            if (h22.isChecked()) hourHist[++numSelected] = 22;
            if (h23.isChecked()) hourHist[++numSelected] = 23;
        }

        if (numSelected > 0) {
            if (numSelected == 1) {
                retVal = UnitConfigure.VALIDATION.PASSED;
            } else {
                if (numSelected == 2) {
                    // Two hours pass when they are at least 8 apart. For example, 6 and 16 give a
                    // gap of 10 and pass, while 6 and 12 give 6 and stay SUSPICIOUS.
                    if (hourHist[2] - hourHist[1] >= 8) {
                        retVal = UnitConfigure.VALIDATION.PASSED;
                    }
                } else {
                    if (numSelected == 3) {
                        // Three hours need both gaps to be at least 6. For example, 2, 8 and 20
                        // give gaps of 6 and 12 and pass.
                        if (hourHist[2] - hourHist[1] >= 6 &&
                                hourHist[3] - hourHist[2] >= 6) {
                            retVal = UnitConfigure.VALIDATION.PASSED;
                        }
                    } else if (numSelected > 3 && numSelected < 6) {
                        retVal = UnitConfigure.VALIDATION.PASSED;
                        // For four or five hours, every gap must lie within one of 24/numSelected,
                        // using integer division. With 4 hours the target is 6, so gaps of 5 to 7
                        // pass; with 5 it is 4, so gaps of 3 to 5 pass. The first gap outside
                        // these bounds stops the loop as SUSPICIOUS; for example, 0, 4, 12, 18
                        // fails on the gap of 4.
                        for (int i = 1; i < numSelected; i++) {

                            if (hourHist[i + 1] - hourHist[i] > (24/numSelected) + 1) {
                                retVal = UnitConfigure.VALIDATION.SUSPICIOUS;
                                break;
                            } else if (hourHist[i + 1] - hourHist[i] < (24/numSelected) - 1) {
                                retVal = UnitConfigure.VALIDATION.SUSPICIOUS;
                                break;
                            }
                        }
                    } else {
                        // Six or more selected hours pass with no spacing check.
                        retVal = UnitConfigure.VALIDATION.PASSED;
                    }
                }
            }
        } else {
            // No selected hour at all is the only case that yields FAILED.
            retVal = UnitConfigure.VALIDATION.FAILED;
        }

        return retVal;

    }

    /**
     * Writes the live row back to the activity as hour masks. The label row gives a regular mask
     * and an extra mask; the check box row gives only a regular mask and makes no extra call. The
     * view fields are null until onViewCreated has run, and then nothing is saved.
     */
    public void saveSelectedHours() {

        if (allowExtraMessages && hp00 != null) {
            // The per-hour values are added rather than ORed. The total matches the bit n layout
            // that doSelectHours reads only while each view yields zero or its own single hour
            // bit.
            unitConf.saveSelectedHours(hp00.regHoursBit + hp01.regHoursBit + hp02.regHoursBit + hp03.regHoursBit +
                    hp04.regHoursBit + hp05.regHoursBit + hp06.regHoursBit + hp07.regHoursBit + hp08.regHoursBit +
                    hp09.regHoursBit + hp10.regHoursBit + hp11.regHoursBit + hp12.regHoursBit + hp13.regHoursBit +
                    hp14.regHoursBit + hp15.regHoursBit + hp16.regHoursBit + hp17.regHoursBit + hp18.regHoursBit +
                    hp19.regHoursBit + hp20.regHoursBit + hp21.regHoursBit + hp22.regHoursBit + hp23.regHoursBit);

            unitConf.saveExtraMeasurementHours(hp00.extHoursBit + hp01.extHoursBit + hp02.extHoursBit + hp03.extHoursBit +
                    hp04.extHoursBit + hp05.extHoursBit + hp06.extHoursBit + hp07.extHoursBit + hp08.extHoursBit +
                    hp09.extHoursBit + hp10.extHoursBit + hp11.extHoursBit + hp12.extHoursBit + hp13.extHoursBit +
                    hp14.extHoursBit + hp15.extHoursBit + hp16.extHoursBit + hp17.extHoursBit + hp18.extHoursBit +
                    hp19.extHoursBit + hp20.extHoursBit + hp21.extHoursBit + hp22.extHoursBit + hp23.extHoursBit);
        } else {
            if (h00 != null) {
                unitConf.saveSelectedHours(h00.hourBit() + h01.hourBit() + h02.hourBit() + h03.hourBit() +
                        h04.hourBit() + h05.hourBit() + h06.hourBit() + h07.hourBit() + h08.hourBit() +
                        h09.hourBit() + h10.hourBit() + h11.hourBit() + h12.hourBit() + h13.hourBit() +
                        h14.hourBit() + h15.hourBit() + h16.hourBit() + h17.hourBit() + h18.hourBit() +
                        h19.hourBit() + h20.hourBit() + h21.hourBit() + h22.hourBit() + h23.hourBit());
            }
        }
    }

    /**
     * Pushes a regular and an extra mask into both rows, with bit n (value 1 << n) for hour n;
     * only the low 24 bits are read. Both rows start from the same regular mask, so switching rows
     * from the menu shows matching regular hours until one row is edited. For example, 65600 is
     * 0x10040, which checks h06 and h16 and clears every other hour.
     */
    private void doSelectHours(long hours, long extraHours) {
        h00.setChecked( (hours & 0x000001) != 0);
        h01.setChecked( (hours & 0x000002) != 0);
        h02.setChecked( (hours & 0x000004) != 0);
        h03.setChecked( (hours & 0x000008) != 0);
        h04.setChecked( (hours & 0x000010) != 0);
        h05.setChecked( (hours & 0x000020) != 0);
        h06.setChecked( (hours & 0x000040) != 0);
        h07.setChecked( (hours & 0x000080) != 0);
        h08.setChecked( (hours & 0x000100) != 0);
        h09.setChecked( (hours & 0x000200) != 0);
        h10.setChecked( (hours & 0x000400) != 0);
        h11.setChecked( (hours & 0x000800) != 0);
        h12.setChecked( (hours & 0x001000) != 0);
        h13.setChecked( (hours & 0x002000) != 0);
        h14.setChecked( (hours & 0x004000) != 0);
        h15.setChecked( (hours & 0x008000) != 0);
        h16.setChecked( (hours & 0x010000) != 0);
        h17.setChecked( (hours & 0x020000) != 0);
        h18.setChecked( (hours & 0x040000) != 0);
        h19.setChecked( (hours & 0x080000) != 0);
        h20.setChecked( (hours & 0x100000) != 0);
        h21.setChecked( (hours & 0x200000) != 0);
        h22.setChecked( (hours & 0x400000) != 0);
        h23.setChecked( (hours & 0x800000) != 0);

        // Each label gets both flags for its hour. The extra flag comes from the second mask,
        // which onViewCreated passes as 0 when nothing is stored.
        hp00.initState((hours & 0x000001) != 0, (extraHours & 0x000001) != 0);
        hp01.initState((hours & 0x000002) != 0, (extraHours & 0x000002) != 0);
        hp02.initState((hours & 0x000004) != 0, (extraHours & 0x000004) != 0);
        hp03.initState((hours & 0x000008) != 0, (extraHours & 0x000008) != 0);
        hp04.initState((hours & 0x000010) != 0, (extraHours & 0x000010) != 0);
        hp05.initState((hours & 0x000020) != 0, (extraHours & 0x000020) != 0);
        hp06.initState((hours & 0x000040) != 0, (extraHours & 0x000040) != 0);
        hp07.initState((hours & 0x000080) != 0, (extraHours & 0x000080) != 0);
        hp08.initState((hours & 0x000100) != 0, (extraHours & 0x000100) != 0);
        hp09.initState((hours & 0x000200) != 0, (extraHours & 0x000200) != 0);
        hp10.initState((hours & 0x000400) != 0, (extraHours & 0x000400) != 0);
        hp11.initState((hours & 0x000800) != 0, (extraHours & 0x000800) != 0);
        hp12.initState((hours & 0x001000) != 0, (extraHours & 0x001000) != 0);
        hp13.initState((hours & 0x002000) != 0, (extraHours & 0x002000) != 0);
        hp14.initState((hours & 0x004000) != 0, (extraHours & 0x004000) != 0);
        hp15.initState((hours & 0x008000) != 0, (extraHours & 0x008000) != 0);
        hp16.initState((hours & 0x010000) != 0, (extraHours & 0x010000) != 0);
        hp17.initState((hours & 0x020000) != 0, (extraHours & 0x020000) != 0);
        hp18.initState((hours & 0x040000) != 0, (extraHours & 0x040000) != 0);
        hp19.initState((hours & 0x080000) != 0, (extraHours & 0x080000) != 0);
        hp20.initState((hours & 0x100000) != 0, (extraHours & 0x100000) != 0);
        hp21.initState((hours & 0x200000) != 0, (extraHours & 0x200000) != 0);
        hp22.initState((hours & 0x400000) != 0, (extraHours & 0x400000) != 0);
        hp23.initState((hours & 0x800000) != 0, (extraHours & 0x800000) != 0);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen as the activity's current configuration step, writing only when the
        // activity holds a different step.
        if (unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.SCHED_SET_HOURS) {
            unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.SCHED_SET_HOURS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // Copies the current selection into the activity when state is saved, so the chosen hours
        // reach the unit settings; the Bundle itself does not carry them.
        saveSelectedHours();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.scheduled_time_options, menu);

        // The extra measurement item is made visible here only when the unit reports the
        // EXTRA_MEASUREMENTS capability. Otherwise it keeps whatever visibility the menu resource
        // gives it.
        if (unitConf.getUnit().hasCapability(XactUnit.CAPABILITY.EXTRA_MEASUREMENTS)) {
            MenuItem item = menu.findItem(R.id.miAllowExtraMeasurements);
            item.setVisible(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.miSetMeasurementTime:
                // Opens the shared transmit time dialog on the activity. For this item the
                // fragment changes no selection itself.
                CommonDialogs.doTransmitTimeQuadrantSelect(unitConf);
                break;

            case R.id.miAllowExtraMeasurements:
                // Toggles the live row and swaps the two table rows. No selection is copied
                // between the rows, so whatever the newly shown row already holds is what gets
                // validated and saved next.
                if (allowExtraMessages) {
                    allowExtraMessages = false;
                    unitConf.findViewById(R.id.trAllowExtraMeasurements).setVisibility(View.GONE);
                    unitConf.findViewById(R.id.trNoExtraMeasurements).setVisibility(View.VISIBLE);
                } else {
                    allowExtraMessages = true;
                    unitConf.findViewById(R.id.trAllowExtraMeasurements).setVisibility(View.VISIBLE);
                    unitConf.findViewById(R.id.trNoExtraMeasurements).setVisibility(View.GONE);
                }
                break;
        }

        // The result of the superclass is returned for every item, including the two handled
        // above.
        return super.onOptionsItemSelected(item);
    }


    //endregion

    //region Internal class to implement click handler for HourMeasNumTextView
    private class HourMeasNumClickListener implements View.OnClickListener {

        /**
         * The cast relies on this listener being attached only to HourMeasNumTextView labels, as
         * onViewCreated does.
         */
        @Override
        public void onClick(View view) {

            ((HourMeasNumTextView)view).doSwitchHourMeasLabel();
        }
    }
    //endregion

}
