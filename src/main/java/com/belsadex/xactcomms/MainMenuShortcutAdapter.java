/*
 * Builds the list of shortcut cells shown on the main menu and draws each one as a white label
 * with its icon above it. The constructor fixes the entries once, adding firmware update only when
 * the menu's activityOptions.firmwarePermission is set. getCount and getItemId read that list, so
 * each cell's item id is one of MainMenu's MMENU_ constants. getItem returns only the position.
 */
package com.belsadex.xactcomms;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class MainMenuShortcutAdapter extends BaseAdapter {
    
    private static final boolean D = false;
    // Debugging
    @SuppressWarnings("unused")
    private static final String TAG = "Main Menu";
    
    /**
     * Holds resource ids for the icon and label, plus the MainMenu command id that getItemId
     * reports.
     */
    private class MenuItem {
        final int menuIcon, menuText, menuId;
        MenuItem(int iconId, int txtId, int itemId) {
            menuIcon = iconId;
            menuText = txtId;
            menuId = itemId;
        }
    }
    
    private final Context context;
    private final List<MenuItem> menuItems = new ArrayList<>();
    
    /**
     * The order of the adds is the display order. Seven entries are always added and the eighth
     * depends on the permission, so getCount returns 7 or 8.
     */
    MainMenuShortcutAdapter(MainMenu theMenu) {
        context = theMenu;
        menuItems.add(new MenuItem(android.R.drawable.ic_input_add, R.string.menuProgramNewUnit, MainMenu.MMENU_PROGRAM_UNIT));
        menuItems.add(new MenuItem(android.R.drawable.ic_lock_idle_low_battery, R.string.menuBatteryChange, MainMenu.MMENU_BATTERY_CHANGE));
        menuItems.add(new MenuItem(android.R.drawable.ic_dialog_alert, R.string.menuTroubleshootUnit, MainMenu.MMENU_TROUBLESHOOT));
        menuItems.add(new MenuItem(android.R.drawable.ic_dialog_info, R.string.menuViewUnit, MainMenu.MMENU_VIEW_TANK));
        menuItems.add(new MenuItem(android.R.drawable.ic_dialog_map, R.string.menuVerifyCommission, MainMenu.MMENU_VERIFY_COMMISSION));
        menuItems.add(new MenuItem(android.R.drawable.ic_menu_my_calendar, R.string.menuSetTime, MainMenu.MMENU_UPDATE_TIME));
        menuItems.add(new MenuItem(android.R.drawable.ic_menu_search, R.string.menuLocateSensor, MainMenu.MMENU_LOCATION_FINDER));
        if (theMenu.activityOptions.firmwarePermission) {
            menuItems.add(new MenuItem(android.R.drawable.ic_menu_save, R.string.menuFirmwareUpdate, MainMenu.MMENU_UPDATE_FIRMWARE));
        }
    }
    
    @Override public int getCount() {
        return menuItems.size();
    }

    /**
     * Returns the boxed position rather than the entry, so callers that need the command must use
     * getItemId.
     */
    @Override public Object getItem(int position) { return position; }

    /**
     * For example, position 0 gives MainMenu.MMENU_PROGRAM_UNIT.
     */
    @Override public long getItemId(int position) { return menuItems.get(position).menuId; }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        final TextView tv;
        // Line count, width, gravity and id are set only when a view is created; a recycled view
        // keeps them, and only its icon, text and style are refreshed below.
        if (convertView == null) {
            tv = new TextView(context);
            tv.setLines(3); // Ensures fixed spacing
            // Each cell gets half the parent's width at creation time, e.g. a 800 px parent gives
            // 400 px cells.
            tv.setWidth(parent.getWidth() / 2);
            tv.setGravity(Gravity.CENTER);
            tv.setId(position);
        } else {
            tv = (TextView) convertView;
        }
        
        final Drawable menuIcon = ResourcesCompat.getDrawable(context.getResources(),menuItems.get(position).menuIcon, null);
        final int menuText = menuItems.get(position).menuText;
        tv.setCompoundDrawablesWithIntrinsicBounds(null, menuIcon, null, null);
        tv.setText(menuText);
        Utilities.setTextAppearanceCompat(tv, context, android.R.style.TextAppearance_Medium);
        
        // White is set after the appearance style so the style's own text color does not replace
        // it.
        tv.setTextColor(Color.WHITE);
        return tv;
    }
    
}
