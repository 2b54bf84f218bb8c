/*
 * Shows the tank-type choices as seven image-and-label pairs and records the one the user taps.
 * onCreateView takes the hosting UnitSetUp activity. onViewCreated finds each pair in the
 * activity's views and gives both members a click listener, and every listener calls
 * selectTankType. That method saves the choice through the activity and then repaints the
 * highlight. highlightSelection clears all fourteen backgrounds and colours the pair matching the
 * tank type, using the unit's rectoval variant to choose between the two rectoval transport
 * entries.
 */
package com.belsadex.xactcomms;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

// Display list of tank types for selection and save selection
public class TankTypeSet extends Fragment 
{
    /**
     * Assigned in onCreateView from getActivity. View lookups, reads of the unit being configured
     * and the colour context for highlighting all go through it, so onCreateView must run before
     * the other callbacks use it.
     */
    private UnitSetUp unitConf;				// The main activity for the application
    /**
     * Each tank type appears as an image plus a text label. Both are clickable, act the same and
     * are highlighted together. These fields are filled in onViewCreated and stay null if the
     * horizontal image is not found.
     */
    private TextView horizTxt;
    private ImageView horizImg;
    private TextView vertTxt;
    private ImageView vertImg;
    private TextView rectTxt;
    private ImageView rectImg;
    private TextView transTxt;
    private ImageView transImg;
    private TextView txtObround;
    private ImageView imgObround;
    private ImageView trans7500;
    private TextView trans7500Txt;
    private ImageView trans15k;
    private TextView txttrans15k;

    private final static boolean D = false;
    private final static String TAG = "TankTypeSet";

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment and its fields alive when the activity is
        // recreated on a configuration change such as a rotation.
        setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cast ties this fragment to a UnitSetUp host; any other activity throws
        // ClassCastException here.
        unitConf = (UnitSetUp)getActivity();
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.tank_type, container, false);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Marks this screen as the current configuration step each time it comes to the
        // foreground, and skips the setter when the step already matches.
        if(unitConf.getCurrentStep() != UnitConfigure.CONFIG_STEP.TANK_TYPE)
            unitConf.setCurrentStep(UnitConfigure.CONFIG_STEP.TANK_TYPE);
    }
    
    // setup the activity
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Views are looked up through the activity rather than the view argument, so these IDs
        // must be unique across the activity's whole hierarchy.
        horizImg = (ImageView)unitConf.findViewById(R.id.imgHorizontal);
        // All the setup depends on the horizontal image being present. If it is missing, no
        // listener is attached and highlightSelection is never reached, so the remaining null
        // fields are not touched.
        if(horizImg != null) {
	        horizImg.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                // Tank types other than rectoval transport pass NONE as their variant.
	                selectTankType(XactUnit.TANK_TYPE.SMALL_HORIZONTAL, XactUnit.RECTOVAL_TYPE.NONE);
	            }
	        });
	        horizTxt = (TextView)unitConf.findViewById(R.id.txtHorizontal);
	        horizTxt.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                selectTankType(XactUnit.TANK_TYPE.SMALL_HORIZONTAL, XactUnit.RECTOVAL_TYPE.NONE);
	            }
	        });
	
	        vertImg = (ImageView)unitConf.findViewById(R.id.imgVertical);
	        vertImg.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                selectTankType(XactUnit.TANK_TYPE.VERTICAL, XactUnit.RECTOVAL_TYPE.NONE);
	            }
	        });
			vertTxt = (TextView)unitConf.findViewById(R.id.txtVertical);
	        vertTxt.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                selectTankType(XactUnit.TANK_TYPE.VERTICAL, XactUnit.RECTOVAL_TYPE.NONE);
	            }
	        });
	
	        rectImg = (ImageView)unitConf.findViewById(R.id.imgRectangular);
	        rectImg.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                selectTankType(XactUnit.TANK_TYPE.RECTANGULAR, XactUnit.RECTOVAL_TYPE.NONE);
	            }
	        });
	        rectTxt = (TextView)unitConf.findViewById(R.id.txtRectangular);
	        rectTxt.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                selectTankType(XactUnit.TANK_TYPE.RECTANGULAR, XactUnit.RECTOVAL_TYPE.NONE);
	            }
	        });
	
	        transImg = (ImageView)unitConf.findViewById(R.id.imgTransport);
	        transImg.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                selectTankType(XactUnit.TANK_TYPE.ELLIPTICAL_TRANSPORT, XactUnit.RECTOVAL_TYPE.NONE);
	            }
	        });
	        transTxt = (TextView)unitConf.findViewById(R.id.txtTransport);
	        transTxt.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                selectTankType(XactUnit.TANK_TYPE.ELLIPTICAL_TRANSPORT, XactUnit.RECTOVAL_TYPE.NONE);
	            }
	        });
	
	        imgObround = (ImageView)unitConf.findViewById(R.id.imgHorizontalObround);
	        imgObround.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                selectTankType(XactUnit.TANK_TYPE.HORIZONTAL_OBROUND, XactUnit.RECTOVAL_TYPE.NONE);
	            }
	        });
	        txtObround = (TextView)unitConf.findViewById(R.id.txtHorizontalObround);
	        txtObround.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                selectTankType(XactUnit.TANK_TYPE.HORIZONTAL_OBROUND, XactUnit.RECTOVAL_TYPE.NONE);
	            }
	        });

	        trans7500 = (ImageView)unitConf.findViewById(R.id.imgTransport7500);
	        trans7500.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                // Both rectoval transport entries share one tank type and differ only in the
	                // variant. saveTankType writes the variant onto the unit, and
	                // highlightSelection reads it to tell the two entries apart.
	                selectTankType(XactUnit.TANK_TYPE.RECTOVAL_TRANSPORT, XactUnit.RECTOVAL_TYPE.TRANSPORT_7500);
	                // Also assigns the variant directly on the unit returned by getUnit, after
	                // selectTankType has already saved and highlighted.
	                unitConf.getUnit().rectovalType = XactUnit.RECTOVAL_TYPE.TRANSPORT_7500;
	            }
	        });
	        trans7500Txt = (TextView)unitConf.findViewById(R.id.txtTransport7500);
	        trans7500Txt.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                selectTankType(XactUnit.TANK_TYPE.RECTOVAL_TRANSPORT, XactUnit.RECTOVAL_TYPE.TRANSPORT_7500);
	                unitConf.getUnit().rectovalType = XactUnit.RECTOVAL_TYPE.TRANSPORT_7500;
	            }
	        });

	        trans15k = (ImageView)unitConf.findViewById(R.id.imgTransport15k);
	        trans15k.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                // Same pattern as the 7500 entry, with the 15K variant passed to the save and
	                // assigned on the unit.
	                selectTankType(XactUnit.TANK_TYPE.RECTOVAL_TRANSPORT, XactUnit.RECTOVAL_TYPE.TRANSPORT_15K);
	                unitConf.getUnit().rectovalType = XactUnit.RECTOVAL_TYPE.TRANSPORT_15K;
	            }
	        });
	        txttrans15k = (TextView)unitConf.findViewById(R.id.txtTransport15k);
	        txttrans15k.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                selectTankType(XactUnit.TANK_TYPE.RECTOVAL_TRANSPORT, XactUnit.RECTOVAL_TYPE.TRANSPORT_15K);
	                unitConf.getUnit().rectovalType = XactUnit.RECTOVAL_TYPE.TRANSPORT_15K;
	            }
	        });
	
	        // Redraws the stored choice whenever the view is rebuilt, for example on returning to
	        // this step. With NOT_SET nothing is called, and every option keeps the layout's own
	        // background.
	        if(unitConf.getUnit().tankType != XactUnit.TANK_TYPE.NOT_SET )
	            highlightSelection(unitConf.getUnit().tankType);
        }
    }

    // save user's tank type selection
    private void selectTankType(XactUnit.TANK_TYPE tankType, XactUnit.RECTOVAL_TYPE rectovalType)
    {
        // The highlight is drawn after the selection is saved, so it reads the rectoval variant
        // just chosen.
        unitConf.saveTankType(tankType, rectovalType);
        highlightSelection(tankType);
    }

    // highlight the currently selected tank type
    private void highlightSelection(XactUnit.TANK_TYPE tankType)
    {
        // disable highlights on all images
       horizImg.setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
       // Clearing all fourteen views, labels included, makes the highlight exclusive: a pair
       // chosen earlier loses its colour before the new one is painted.
       horizTxt.setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
       vertImg.setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
       vertTxt.setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
       rectImg.setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
       rectTxt.setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
       transImg.setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
       transTxt.setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
       imgObround.setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
       txtObround.setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
       trans7500.setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
       trans7500Txt.setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
       trans15k.setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
       txttrans15k.setBackgroundColor(ContextCompat.getColor(unitConf, android.R.color.transparent));
               
       // highlight the selected tank type image
       if(tankType == XactUnit.TANK_TYPE.SMALL_HORIZONTAL) {
           // Each branch colours exactly one image-label pair. A tank type not listed here, such
           // as NOT_SET, leaves every view transparent.
           horizImg.setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
           horizTxt.setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
       }
       else if(tankType == XactUnit.TANK_TYPE.VERTICAL) {
           vertImg.setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
           vertTxt.setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
       }
       else if(tankType == XactUnit.TANK_TYPE.RECTANGULAR) {
           rectImg.setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
           rectTxt.setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
       }
       else if(tankType == XactUnit.TANK_TYPE.ELLIPTICAL_TRANSPORT) {
           transImg.setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
           transTxt.setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
       }
       else if(tankType == XactUnit.TANK_TYPE.HORIZONTAL_OBROUND) {
           imgObround.setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
           txtObround.setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
       }
       else if(tankType == XactUnit.TANK_TYPE.RECTOVAL_TRANSPORT) {
          // Both rectoval entries share RECTOVAL_TRANSPORT, so the variant the unit holds when
          // this runs decides which pair lights up; if it is neither TRANSPORT_7500 nor
          // TRANSPORT_15K, neither pair does. For example, tapping the 15K label saves
          // RECTOVAL_TRANSPORT with TRANSPORT_15K, and this branch then colours trans15k and
          // txttrans15k.
          if(unitConf.getUnit().rectovalType == XactUnit.RECTOVAL_TYPE.TRANSPORT_7500) {
              trans7500.setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
              trans7500Txt.setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
          }
          else if(unitConf.getUnit().rectovalType == XactUnit.RECTOVAL_TYPE.TRANSPORT_15K) {
              trans15k.setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
              txttrans15k.setBackgroundColor(UnitConfigure.SELECTED_ITEM_COLOR);
          }
       }
    }
}
