/*
 * Lets the user size a hemispherical-ended test tank with two seek bars and shows its dimensions
 * and calculated capacity in both US and metric units. The host activity, cast to UnitConfigure,
 * owns the shared unit record: this fragment writes diameter, length, end type, capacity and
 * medium into it and reads them back for display. onViewCreated picks millimetre ranges by tank
 * type, seeds defaults and attaches the seek listeners, which recompute through updateCapacity on
 * each user move. The activity drives the location test through testLocation, updateText,
 * doneTesting and ffsDone, while the options menu opens the contents dialog or, for admin users,
 * starts an FFS run.
 */
package com.belsadex.xactcomms;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belsadex.xactcomms.Geometry.TANK_END_TYPE;
import com.belsadex.xactcomms.MediaPhysics.Medium;
import com.belsadex.xactcomms.UnitConfigure.CONFIG_STEP;
import com.belsadex.xactcomms.XactUnit.MEASUREMENT_UNITS;

import static com.belsadex.xactcomms.UnitConfigure.LITERS_PER_GALLON;
import static com.belsadex.xactcomms.UnitSetUp.MM_PER_INCH;

/**
 * Implements MediumSelection so the contents dialog opened from the options menu can hand the
 * chosen medium and density back through setMedium.
 */
public class LocationTest extends Fragment implements MediaListAdapter.MediaClickListener.MediumSelection {
    private static final String TAG = "LocationTest";
    private static final boolean D = false;

    /*
     * below are in mm
     */
    private static final int SMALL_TANK_MIN_DIAMETER_MM = 787;
    /**
     * Small-tank seek range in millimetres; the minimum becomes the seek offset and the span to
     * the maximum sets the per-step factor.
     */
    private static final int SMALL_TANK_MAX_DIAMETER_MM = 2500;
    private static final int SMALL_TANK_MIN_LENGTH_MM = 914;
    private static final int SMALL_TANK_MAX_LENGTH_MM = 6172;
    private static final int SMALL_TANK_DEFAULT_DIAMETER_MM = 1016;
    private static final int SMALL_TANK_DEFAULT_LENGTH_MM = 3912;

    /**
     * Large-tank seek range in millimetres, used whenever the unit's tank type is not a small
     * type.
     */
    private static final int LARGE_TANK_MIN_LENGTH_MM = 4902;
    private static final int LARGE_TANK_MAX_LENGTH_MM = 33325;
    private static final int LARGE_TANK_MIN_DIAMETER_MM = 1829;
    private static final int LARGE_TANK_MAX_DIAMETER_MM = 3302;
    private static final int LARGE_TANK_DEFAULT_DIAMETER_MM = 2718;
    private static final int LARGE_TANK_DEFAULT_LENGTH_MM = 17272;

    private Button btnTestLocation;
    private Button btnTestFinish;
    private TextView pingRes;
    private UnitConfigure unitConf;
    private TankFillView tankFillView;

    private TextView txtTankCapacity;
    private TextView txtContents;
    private TextView txtDiameter;
    private TextView txtLength;

    // Seek bar vars
    private int seekDiameterOffset;
    /**
     * A seek bar value maps to millimetres as progress * factor + offset; the factor is an integer
     * quotient, so the top step can fall short of the listed maximum.
     */
    private int seekDiameterFactor;
    private int seekLengthOffset;
    private int seekLengthFactor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Fragment will retain instance on rotation
         */
        setRetainInstance(true);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a UnitConfigure, or this cast throws; every later method
        // reaches the shared unit through unitConf.
        unitConf = (UnitConfigure) getActivity();
        return inflater.inflate(R.layout.locate_tool, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        /*
         * Get current display preferences;
         * measUnits defaults to US Standard if not set for some reason
         */
        SharedPreferences msrUnit = getActivity().getSharedPreferences("XactPrefs",
                Context.MODE_PRIVATE);
        // Read the stored unit system on each view creation, falling back to US_ENGLISH when no
        // "measureUnits" preference is saved.
        unitConf.getUnit().measUnits =
                MEASUREMENT_UNITS.getById(msrUnit.getInt("measureUnits", MEASUREMENT_UNITS.US_ENGLISH.id));

        btnTestLocation = getActivity().findViewById(R.id.btnTestLocation);
        pingRes = getActivity().findViewById(R.id.txtLocationResults);
        btnTestFinish = getActivity().findViewById(R.id.btnFinish);
        tankFillView = getActivity().findViewById(R.id.tankFillView);
        txtTankCapacity = getActivity().findViewById(R.id.txtTankCapacity);
        txtContents = getActivity().findViewById(R.id.txtContents);
        txtDiameter = getActivity().findViewById(R.id.txtTankDiameter);
        txtLength = getActivity().findViewById(R.id.txtTankLength);
        SeekBar seekTankDiameter = getActivity().findViewById(R.id.seekDiameter);
        SeekBar seekTankLength = getActivity().findViewById(R.id.seekLength);

        /*
         * Seek is scale 0-100 always; each step is scaled
         * to the size range of the tank type.
         */
        seekTankDiameter.setMax(100);
        seekTankLength.setMax(100);

        // The instance is retained, yet each new view resets diameter and length to the defaults
        // of the current tank type.
        if (unitConf.getUnit().tankType.isSmallType) {
            seekDiameterOffset = SMALL_TANK_MIN_DIAMETER_MM;
            // Small diameter: (2500 - 787) / 100 = 17 mm per step, so progress 100 gives 100 * 17
            // + 787 = 2487 mm.
            seekDiameterFactor = (SMALL_TANK_MAX_DIAMETER_MM - seekDiameterOffset) / 100;
            // Default progress is (1016 - 787) / 17 = 13, which maps back to 1008 mm, so the exact
            // default is stored separately below.
            seekTankDiameter.setProgress((SMALL_TANK_DEFAULT_DIAMETER_MM - seekDiameterOffset) / seekDiameterFactor);
            seekLengthOffset = SMALL_TANK_MIN_LENGTH_MM;
            seekLengthFactor = (SMALL_TANK_MAX_LENGTH_MM - seekLengthOffset) / 100;
            // Small length: factor (6172 - 914) / 100 = 52, default progress (3912 - 914) / 52 =
            // 57.
            seekTankLength.setProgress((SMALL_TANK_DEFAULT_LENGTH_MM - seekLengthOffset) / seekLengthFactor);

            // Store the exact defaults rather than the value rebuilt from the truncated progress,
            // so the first capacity shown matches the nominal tank.
            unitConf.getUnit().tankDiameter = SMALL_TANK_DEFAULT_DIAMETER_MM;
            unitConf.getUnit().tankLength = SMALL_TANK_DEFAULT_LENGTH_MM;
        } else {
            seekDiameterOffset = LARGE_TANK_MIN_DIAMETER_MM;
            // Large diameter: factor (3302 - 1829) / 100 = 14 and default progress (2718 - 1829) /
            // 14 = 63; large length uses factor 284 and default progress 43.
            seekDiameterFactor = (LARGE_TANK_MAX_DIAMETER_MM - seekDiameterOffset) / 100;
            seekTankDiameter.setProgress((LARGE_TANK_DEFAULT_DIAMETER_MM - seekDiameterOffset) / seekDiameterFactor);
            seekLengthOffset = LARGE_TANK_MIN_LENGTH_MM;
            seekLengthFactor = (LARGE_TANK_MAX_LENGTH_MM - seekLengthOffset) / 100;
            seekTankLength.setProgress((LARGE_TANK_DEFAULT_LENGTH_MM - seekLengthOffset) / seekLengthFactor);

            unitConf.getUnit().tankDiameter = LARGE_TANK_DEFAULT_DIAMETER_MM;
            unitConf.getUnit().tankLength = LARGE_TANK_DEFAULT_LENGTH_MM;
        }

        /*
         * Assume hemispherical ends for location tests
         */
        unitConf.getUnit().tankEndType = TANK_END_TYPE.HEMISPHERICAL;

        // Attached after the setProgress calls above, so those initial positions never reach the
        // listeners and the exact defaults stay in place.
        seekTankLength.setOnSeekBarChangeListener(new TankLengthSeekListener());
        seekTankDiameter.setOnSeekBarChangeListener(new TankDiameterSeekListener());

        // Fill the dimension and capacity text from the defaults just stored.
        updateCapacity();
    }

    /**
     * Rebuilds the diameter, length and capacity text from the unit's millimetre values, puts the
     * user's unit system first with the other in parentheses, and stores the new capacity on the
     * unit.
     */
    private void updateCapacity() {
        String diameterStr = getResources().getString(R.string.diameter) + " ";
        String lengthStr = getResources().getString(R.string.enterLength) + " ";
        // Truncate to whole inches, then split into feet and inches; 154 inches gives 12 ft and 10
        // in.
        int tempInches = (int) (unitConf.getUnit().tankLength / MM_PER_INCH);
        int tempFeet = tempInches / 12;
        String lengthStrEng = String.format(getResources().getString(R.string.lengthFormatUS), tempFeet, tempInches % 12);
        tempInches = (int) (unitConf.getUnit().tankDiameter / MM_PER_INCH);
        tempFeet = tempInches / 12;
        String diameterStrEng = String.format(getResources().getString(R.string.lengthFormatUS), tempFeet, tempInches % 12);

        // The quotient by 1000 gives metres and the remainder divided by 10 gives centimetres for
        // the metric format.
        String lengthStrMet = String.format(getResources().getString(R.string.lengthFormatMetric),
                unitConf.getUnit().tankLength / 1000,
                ((unitConf.getUnit().tankLength % 1000) / 10));
        String diameterStrMet = String.format(getResources().getString(R.string.lengthFormatMetric),
                unitConf.getUnit().tankDiameter / 1000,
                ((unitConf.getUnit().tankDiameter % 1000) / 10));

        if (unitConf.getUnit().measUnits == MEASUREMENT_UNITS.US_ENGLISH) {
            diameterStr = diameterStr + diameterStrEng + " ( " + diameterStrMet + " )";
            lengthStr = lengthStr + lengthStrEng + " ( " + lengthStrMet + " )";
        } else {
            diameterStr = diameterStr + diameterStrMet + " ( " + diameterStrEng + " )";
            lengthStr = lengthStr + lengthStrMet + " ( " + lengthStrEng + " )";
        }

        txtDiameter.setText(diameterStr);
        txtLength.setText(lengthStr);
        // Dimensions are held in millimetres and 1e6 cubic millimetres make one litre; the litre
        // figure is kept on the unit for later steps.
        unitConf.getUnit().tankCapacityL = Geometry.calculateTankCapacity(unitConf.getUnit()) / 1e6;
        // Gallons are derived from the stored litres with LITERS_PER_GALLON, and the argument
        // order swaps so the user's unit system leads.
        if (unitConf.getUnit().measUnits == MEASUREMENT_UNITS.US_ENGLISH) {
            txtTankCapacity.setText(String.format(getResources().getString(R.string.calculatedTankCapacity),
                    unitConf.getUnit().tankCapacityL / LITERS_PER_GALLON,
                    getResources().getString(R.string.gallons),
                    unitConf.getUnit().tankCapacityL,
                    getResources().getString(R.string.liters)));
        } else {
            txtTankCapacity.setText(String.format(getResources().getString(R.string.calculatedTankCapacity),
                    unitConf.getUnit().tankCapacityL,
                    getResources().getString(R.string.liters),
                    unitConf.getUnit().tankCapacityL / LITERS_PER_GALLON,
                    getResources().getString(R.string.gallons)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Record this screen as the current configuration step whenever the fragment resumes, so
        // the activity knows where the user is.
        if (unitConf.getCurrentStep() != CONFIG_STEP.TEST_LOCATION) {
            unitConf.setCurrentStep(CONFIG_STEP.TEST_LOCATION);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        super.onCreateOptionsMenu(menu, mi);
        mi.inflate(R.menu.locate_options, menu);
        // The FFS item is only made visible for admin users; menu resources not shown here decide
        // its default visibility.
        if (unitConf.activityOptions.adminUser) {
            MenuItem ffsItem = menu.findItem(R.id.miDoFFS);
            ffsItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.miChangeContents:
                // The dialog returns its choice through setMedium on this fragment.
                CommonDialogs.doMediaSelectDialog(unitConf, this);
                break;
            case R.id.miDoFFS:
                // The admin check is repeated here so the FFS steps run only for admin users.
                if (unitConf.activityOptions.adminUser) {
                    if (unitConf.getUnit().tankType.isSmallType) {
                        // Order matters: zero the test gain, run FFS, then open the dialog that
                        // waits for it, which is expected to end in ffsDone.
                        unitConf.saveUnitTestGain(0);
                    } else {
                        unitConf.saveUnitTestGain(0);
                    }
                    unitConf.doFFS();
                    unitConf.openFFSDialog(this);
                }
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    public void setMedium(Medium theMedium, double theDensity) {
        // Save the medium on the unit first, since updateContents reads it back from there.
        unitConf.setUnitMedium(theMedium, theDensity);
        updateContents();
    }

    private void updateContents() {
        String contentsStr;

        // Density-based LPG contents also show the density with its kg per litre unit; any other
        // medium shows just its name.
        if (unitConf.getUnit().tankMedium.id == MediaPhysics.LPG_BY_DENSITY_CONTENTS_ID) {
            // Show the density along with the contents name
            contentsStr = String.format(getResources().getString(R.string.contentsDensityExtra),
                    unitConf.getUnit().tankMedium.contentsName,
                    unitConf.getUnit().tankMedium.getDensity(),
                    getResources().getString(R.string.kg_per_liter));
        } else {
            contentsStr = unitConf.getUnit().tankMedium.contentsName;
        }

        txtContents.setText(contentsStr);
    }

    /**
     * Called with the test outcome: restores the test button, then shows a black found message
     * with the calibration target fill, or a red not-found message with the fill cleared.
     */
    void updateText(boolean foundEchoes) {
        if (btnTestLocation != null) {
            btnTestLocation.setText(R.string.btnTestLocation);
            btnTestLocation.setEnabled(true);
        }

        if (pingRes != null) {
            if (foundEchoes) {
                pingRes.setText(R.string.locationEchoesFound);
                pingRes.setTextColor(Color.BLACK);
                tankFillView.setFillPercent(unitConf.getUnit().calibrationTargetFill);
            } else {
                pingRes.setText(R.string.locationNoEchoesFound);
                pingRes.setTextColor(Color.RED);
                tankFillView.clearFillPercent();
            }
        }
    }

    /**
     * Puts the screen into its waiting state: clears the previous result and disables the test
     * button with a wait label until updateText restores it.
     */
    public void testLocation() {
        if (btnTestLocation != null) {
            pingRes.setText("");
            btnTestLocation.setText(R.string.pleaseWait);
            btnTestLocation.setEnabled(false);
        }
    }

    /**
     * Disables both buttons; ffsDone enables them again.
     */
    public void doneTesting() {
        if (btnTestLocation != null) {
            btnTestLocation.setEnabled(false);
        }
        if (btnTestFinish != null) {
            btnTestFinish.setEnabled(false);
        }
    }

    /**
     * Notifies the activity that FFS has finished, then enables both buttons that doneTesting
     * disabled.
     */
    public void ffsDone() {
        unitConf.callFFSDone();
        if (btnTestLocation != null) {
            btnTestLocation.setEnabled(true);
        }
        if (btnTestFinish != null) {
            btnTestFinish.setEnabled(true);
        }
    }

    private class TankLengthSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the tank; programmatic progress changes are ignored so they
            // cannot overwrite the exact defaults.
            if (fromUser) {
                // With the small range, progress 57 gives 57 * 52 + 914 = 3878 mm.
                unitConf.getUnit().tankLength = (progress * seekLengthFactor) + seekLengthOffset;
                updateCapacity();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class TankDiameterSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // With the large range, progress 63 gives 63 * 14 + 1829 = 2711 mm.
                unitConf.getUnit().tankDiameter = (progress * seekDiameterFactor) + seekDiameterOffset;
                updateCapacity();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
