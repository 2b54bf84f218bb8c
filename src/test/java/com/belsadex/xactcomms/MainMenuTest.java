/*
 * Robolectric tests for the main menu activity: first-run activation, the job grid, the options
 * menu, and how remote customer and user settings shape the menu. start launches the activity and
 * idles the main looper until its private initApp AsyncTask has finished. startActive goes
 * further, setting the activity options and calling private parts by reflection to reach the menu
 * an activated app shows. query, setOnline and started are shared helpers that read the app's
 * SQLite file, switch the shadow network between wifi-connected and none, and return the class of
 * the next started activity; query and idleUntil are also used by the other test classes.
 */
package com.belsadex.xactcomms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /** Idles the main looper until done holds, for work on other threads (AsyncTask) that posts back to it. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The 20000 ms deadline turns a condition that never holds into an assertion failure
        // instead of a hung test.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs whatever the background thread has posted so far; the short sleep gives
            // that thread time to post more before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle drains tasks queued at the moment done became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(MainMenu menu, String name) throws Exception {
        Field f = MainMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(menu);
    }

    /** Launches MainMenu and waits until its InitAppTask has run onPostExecute. */
    private static MainMenu start(Intent intent, boolean visible) throws Exception {
        // setup() runs the activity through create, start, resume and visible; create() alone
        // stops after onCreate, which the restarted menu uses since it need not be shown.
        MainMenu menu = visible ? Robolectric.buildActivity(MainMenu.class, intent).setup().get()
                : Robolectric.buildActivity(MainMenu.class, intent).create().get();
        // initApp is private and read by reflection; the wait relies on that field holding the
        // task started in onCreate.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field(menu, "initApp");
        idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return menu;
    }

    private static ValueEventListener listener(MainMenu menu, String name) throws Exception {
        // The listeners are inner classes named by the given suffix, built with the enclosing
        // MainMenu as their only constructor argument, as Java requires for non-static inner
        // classes.
        Constructor<?> c = Class.forName(MainMenu.class.getName() + "$" + name).getDeclaredConstructor(MainMenu.class);
        c.setAccessible(true);
        return (ValueEventListener) c.newInstance(menu);
    }

    /**
     * Behind the activation check: fills in what isAppActive would, attaches runApp's two listeners
     * to MainMenu's own references, then runs runMain's generateMenu and delivers the callbacks.
     */
    private static MainMenu startActive(int customerId, int webUserId, boolean admin) throws Exception {
        MainMenu menu = start(null, true);
        // A fresh database has no activation key, so the activation prompt is showing and is
        // dismissed first.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        menu.activityOptions.customerId = customerId;
        menu.activityOptions.serialNumber = 900;
        menu.activityOptions.webUserId = webUserId;
        menu.activityOptions.adminUser = admin;
        menu.activityOptions.firmwarePermission = admin;
        ((DatabaseReference) field(menu, "customerConfigDatabaseReference"))
                .child(String.valueOf(customerId)).addValueEventListener(listener(menu, "ConfigEventListener"));
        ((DatabaseReference) field(menu, "firmwarePermissionDatabaseReference"))
                .addValueEventListener(listener(menu, "UserEventListener"));
        Method generateMenu = MainMenu.class.getDeclaredMethod("generateMenu");
        generateMenu.setAccessible(true);
        generateMenu.invoke(menu);
        // Idles so the callbacks queued on the main looper run before the menu is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    static String query(Context c, String sql) {
        // Opens the database file read-only by path, so reads see what the app committed; both the
        // database and the cursor close when the try ends.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(c.getFilesDir() + "/databases/xact_comms", null,
                SQLiteDatabase.OPEN_READONLY); Cursor cur = db.rawQuery(sql, null)) {
            // Returns only the first column of the first row, or null when there are no rows, so
            // callers write SQL that yields one value.
            return cur.moveToFirst() ? cur.getString(0) : null;
        }
    }

    private static void setOnline(Context c, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static Class<?> started(MainMenu menu) throws Exception {
        Intent intent = shadowOf(menu).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // Every job the menu starts must carry ActivityOptions with the menu's customer id; the
        // assertion fails on any launch that drops it.
        ActivityOptions options = (ActivityOptions) intent.getSerializableExtra(MainMenu.ACTIVITY_OPTIONS);
        assertEquals(menu.activityOptions.customerId, options.customerId);
        return Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void freshInstallBuildsDatabaseAndKeepsAskingForActivation() throws Exception {
        MainMenu menu = start(null, true);
        // These counts are what the database build is expected to load; changing the seeded tables
        // changes them.
        assertEquals("11", query(menu, "SELECT count(*) FROM gauge_types"));
        assertEquals("124", query(menu, "SELECT count(*) FROM gauge_ranges"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.applicationNotActive), shadowOf(prompt).getTitle().toString());

        ((EditText) shadowOf(prompt).getView()).setText("WRONGCODE");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Even a wrong code is written to app_data before it is rejected, and a new prompt
        // replaces the old one.
        assertEquals("WRONGCODE", query(menu, "SELECT app_key FROM app_data"));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(prompt, again);
        assertTrue(again.isShowing());

        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void gridOpensEachJobWithActivityOptions() throws Exception {
        MainMenu menu = startActive(1001, 7, true);
        GridView grid = menu.findViewById(R.id.mainGrid);
        // null marks the grid position that starts no activity.
        Class<?>[] expected = {UnitSetUp.class, ReplaceBattery.class, null, TakeMeasurement.class,
                UnitCommVerify.class, SetDateTimeDST.class, LocationFinder.class, UpdateFirmware.class};
        assertEquals(expected.length, grid.getCount());
        setOnline(menu, true);
        for (int p = 0; p < expected.length; p++) {
            grid.performItemClick(null, p, grid.getAdapter().getItemId(p));
            assertEquals("position " + p, expected[p], started(menu));
        }
        setOnline(menu, false);
        // With no network the verify item starts nothing and only toasts.
        grid.performItemClick(null, 4, MainMenu.MMENU_VERIFY_COMMISSION);
        assertNull(started(menu));
        assertEquals(menu.getString(R.string.cantVerifyNoInternet), ShadowToast.getTextOfLatestToast());

        Menu options = shadowOf(menu).getOptionsMenu();
        TextView version = options.findItem(R.id.action_status).getActionView().findViewById(R.id.title_version);
        assertEquals(menu.getPackageManager().getPackageInfo(menu.getPackageName(), 0).versionName,
                version.getText().toString());
    }

    @Test
    public void optionsMenuOpensJobsAndDeactivates() throws Exception {
        MainMenu menu = startActive(1001, 7, true);
        assertTrue(shadowOf(menu).getOptionsMenu().findItem(R.id.miCheckForFW).isVisible());
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.miSetChannel));
        assertEquals(UpdateRadioChannel.class, started(menu));
        setOnline(menu, false);
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.miCheckForFW));
        assertNull(started(menu));
        assertEquals(menu.getString(R.string.cantCheckFWNoInternet), ShadowToast.getTextOfLatestToast());
        setOnline(menu, true);
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.miCheckForFW));
        assertEquals(DownloadFirmware.class, started(menu));

        menu.onOptionsItemSelected(new RoboMenuItem(R.id.miSetTheme));
        // The negative button picks the dark theme; the menu saves it, finishes and starts itself
        // again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainMenu.APP_THEME_DARK, menu.getSharedPreferences("XactPrefs", Context.MODE_PRIVATE)
                .getInt(MainMenu.APP_THEME, 0));
        assertTrue(menu.isFinishing());
        Intent restart = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), restart.getComponent().getClassName());
        MainMenu restarted = start(restart, false);
        // The restarted menu reads the saved preference and applies the Holo theme.
        assertEquals(android.R.style.Theme_Holo, (int) shadowOf(restarted).callGetThemeResId());

        // Clears the finishing flag left by the theme restart so deactivation can be checked on
        // the same activity.
        shadowOf(menu).resetIsFinishing();
        menu.appDBHelper.updateActivationString("WRONGCODE", menu);
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.miDeactivate));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deactivation clears the stored key and finishes the menu.
        assertEquals("", query(menu, "SELECT app_key FROM app_data"));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void remoteSettingsGiveUnitDefaultsAndFirmwarePermission() throws Exception {
        MainMenu menu = startActive(1001, 34, false);
        GridView grid = menu.findViewById(R.id.mainGrid);
        // Web user 34 is not admin, so the firmware item at position 7 and the firmware menu entry
        // can come only from the remote permission data.
        assertEquals(MainMenu.MMENU_UPDATE_FIRMWARE, grid.getAdapter().getItemId(7));
        assertTrue(shadowOf(menu).getOptionsMenu().findItem(R.id.miCheckForFW).isVisible());

        Intent intent = new Intent(menu, UnitSetUp.class).putExtra(MainMenu.ACTIVITY_OPTIONS, menu.activityOptions);
        UnitSetUp setUp = Robolectric.buildActivity(UnitSetUp.class, intent).create().get();
        // The location comes from the customer's remote settings that the menu saved.
        assertEquals("Depot 7", setUp.unitDefaults.location);
    }

    @Test
    public void unknownCustomerAndUnlistedUserKeepDefaultsWithoutFirmware() throws Exception {
        MainMenu menu = startActive(1002, 3, false);
        // Seven items instead of eight: without firmware permission the update item is left out.
        assertEquals(7, ((GridView) menu.findViewById(R.id.mainGrid)).getCount());
        assertFalse(shadowOf(menu).getOptionsMenu().findItem(R.id.miCheckForFW).isVisible());
        // For a customer with no remote config the stored preference is the string null, and
        // UnitSetUp falls back to new UnitDefaults.
        assertEquals("null", menu.getSharedPreferences("XactPrefs", Context.MODE_PRIVATE).getString(MainMenu.UNIT_DEFAULTS, ""));

        Intent intent = new Intent(menu, UnitSetUp.class).putExtra(MainMenu.ACTIVITY_OPTIONS, menu.activityOptions);
        UnitSetUp setUp = Robolectric.buildActivity(UnitSetUp.class, intent).create().get();
        assertEquals(new UnitDefaults().location, setUp.unitDefaults.location);
    }
}
