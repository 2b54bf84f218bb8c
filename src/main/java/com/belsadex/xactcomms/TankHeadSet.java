/*
 * A fragment that lets the user pick a tank end type from three images (elliptical, hemispherical,
 * flat) and stores the choice on the hosting UnitSetUp activity. onCreateView caches the activity,
 * which onResume uses to mark the tank-head step as current and onViewCreated uses to find the
 * images and attach click listeners. Each click repaints the options through highlightSelection
 * and then passes the choice to saveTankHead. When the unit already holds an end type, that choice
 * is highlighted as soon as the view is created.
 */
package com.belsadex.xactcomms;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class TankHeadSet extends Fragment {
    private static final String TAG = "TankHeadSet";
    private static final boolean D = false;

    private UnitSetUp unitConf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is kept across configuration changes, so the cast activity reference is
        // taken again each time its view is made.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the fragment is hosted by any other activity;
        // every later method reads unitConf, so this must run before onViewCreated and onResume.
        unitConf = (UnitSetUp) getActivity();
        return inflater.inflate(R.layout.tank_head_type, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks this screen as the active configuration step each time it becomes visible,
        // including when the user navigates back to it; the check skips writing an unchanged step.
        if(unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.TANK_HEAD_TYPE) {
            unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.TANK_HEAD_TYPE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are looked up through the activity rather than the view argument, so these ids
        // must be unique in the activity's current layout.
        ImageView ellipseImg = (ImageView) unitConf.findViewById (R.id.imgElliptical);
        ellipseImg.setOnClickListener (new View.OnClickListener() {
            public void onClick(View theView)
            {
                // The highlight is applied before the choice is saved, and a repeated click on the
                // same image simply saves the same value again.
                highlightSelection(Geometry.TANK_END_TYPE.ELLIPTICAL);
                unitConf.saveTankHead(Geometry.TANK_END_TYPE.ELLIPTICAL);
            }
        });

        ImageView hemisphericalImg = ((ImageView) unitConf.findViewById (R.id.imgHemispherical));
        hemisphericalImg.setOnClickListener (new View.OnClickListener() {
            public void onClick(View theView)
            {
                highlightSelection(Geometry.TANK_END_TYPE.HEMISPHERICAL);
                unitConf.saveTankHead(Geometry.TANK_END_TYPE.HEMISPHERICAL);
            }
        });

        ImageView flatImg = ((ImageView) unitConf.findViewById (R.id.imgFlat));
        flatImg.setOnClickListener (new View.OnClickListener() {
            public void onClick(View theView)
            {
                highlightSelection(Geometry.TANK_END_TYPE.FLAT);
                unitConf.saveTankHead(Geometry.TANK_END_TYPE.FLAT);
            }
        });

        // NOT_SET means no end type has been chosen yet, so nothing is highlighted for a new tank.
        if(unitConf.getUnit().tankEndType != Geometry.TANK_END_TYPE.NOT_SET) { //Editing Tank
            highlightSelection(unitConf.getUnit().tankEndType);
        } //Editing Tank
    }

    /**
     * Gives the chosen option's image and label SELECTED_ITEM_COLOR and makes the other two
     * transparent, so exactly one option looks selected; for example, FLAT highlights imgFlat and
     * txtFlat and clears the elliptical and hemispherical ones. Any other value, such as NOT_SET,
     * matches no branch and leaves every background unchanged.
     */
    private void highlightSelection(Geometry.TANK_END_TYPE endType) {
        if(endType == Geometry.TANK_END_TYPE.ELLIPTICAL) {
            unitConf.findViewById (R.id.imgElliptical).setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
            unitConf.findViewById(R.id.txtElliptical).setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);

            unitConf.findViewById (R.id.imgHemispherical).setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
            unitConf.findViewById(R.id.txtHemispherical).setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));

            unitConf.findViewById(R.id.imgFlat).setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
            unitConf.findViewById(R.id.txtFlat).setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
        } else if(endType == Geometry.TANK_END_TYPE.HEMISPHERICAL) {
            unitConf.findViewById (R.id.imgElliptical).setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
            unitConf.findViewById(R.id.txtElliptical).setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));

            unitConf.findViewById (R.id.imgHemispherical).setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
            unitConf.findViewById(R.id.txtHemispherical).setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);

            unitConf.findViewById(R.id.imgFlat).setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
            unitConf.findViewById(R.id.txtFlat).setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
        } else if(endType == Geometry.TANK_END_TYPE.FLAT) {
            unitConf.findViewById (R.id.imgElliptical).setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
            unitConf.findViewById(R.id.txtElliptical).setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));

            unitConf.findViewById (R.id.imgHemispherical).setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
            unitConf.findViewById(R.id.txtHemispherical).setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));

            unitConf.findViewById(R.id.imgFlat).setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
            unitConf.findViewById(R.id.txtFlat).setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
        }
    }
}
