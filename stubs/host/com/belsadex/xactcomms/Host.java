package com.belsadex.xactcomms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone around the app under Robolectric, shared by StartApp and the job tests: Bluetooth on
 * with a paired serial dongle (and on request the BLE unit "AIRseria"), a UnitStandIn at their far end (UnitLink),
 * GPS through the location shadow, the app database prepared as MainMenu does, and a driver that keeps the main
 * looper idled while a ticker thread moves the clock whenever the main thread waits (the config thread waits on
 * SystemClock holding its lock, so the clock must also move while the main thread is blocked on that lock).
 * <pre>
 * new Host() / @Rule Host host        Bluetooth on, dongle DONGLE paired, unit served; the rule closes it
 * host.unit                           the UnitStandIn: its fields are the unit's settings
 * host.pairBle()                      also pairs the BLE unit BLE (which advertises too); FEATURE_BLUETOOTH_LE on
 * host.gps(lat, lon) / gpsOff()       a GPS fix for whoever asks / GPS off (default: on, no fix)
 * Host.options(custId, admin)         ActivityOptions for the "actOpts" extra
 * host.start(cls, opts)               creates and resumes the activity with "actOpts"
 * host.recreate(activity)             the phone turned: the activity is destroyed and made again
 * host.runUntil(done, ms)             idles the main looper until done, failing after ms of unit time; done runs
 *                                     on the main thread, so it must not call UnitConfigureService's synchronized
 *                                     methods (getConfigState...): replies would wait behind it
 * host.child(parent)                  starts the activity parent started (for a result), pausing parent; when it
 *                                     finishes, runUntil hands its result back and resumes parent
 * host.dialog() / dialogText()        the latest dialog / its message
 * host.click(which)                   clicks a button (DialogInterface.BUTTON_*) of the latest dialog
 * host.click(activity, id)            clicks a view; host.clickItem(activity, listId, text): the row showing text
 * host.dropLink()                     the unit drops the Bluetooth link
 * host.close()                        destroys the started activities, stops the threads and the clock
 * </pre>
 */
class Host extends ExternalResource {
    static final String DONGLE = "00:11:22:33:44:55", BLE = "C0:FF:EE:00:00:01";
    /** Unit-time ms the clock moves per real ms while the main thread waits (it stands still while that works). */
    static final int CLOCK_RATE = 10;

    final Application context = RuntimeEnvironment.getApplication();
    final UnitStandIn unit = new UnitStandIn();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Set<BluetoothDevice> bonded = new LinkedHashSet<>();
    private final UnitLink link = new UnitLink(unit);
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private final List<Child> children = new ArrayList<>();
    private final Set<BluetoothAdapter.LeScanCallback> scanned = new HashSet<>();
    private final ShadowLocationManager location = shadowOf(context.getSystemService(LocationManager.class));
    private Location fix = null;
    private boolean bleUnit = false;
    private volatile boolean ticking = true;
    private final Thread main = Looper.getMainLooper().getThread();
    private final Thread ticker = new Thread(() -> {
        while (ticking) {
            if (main.getState() != Thread.State.RUNNABLE) {
                ShadowSystemClock.advanceBy(CLOCK_RATE, TimeUnit.MILLISECONDS);
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }, "host clock");

    /**
     * An activity started by another one.
     */
    private static class Child {
        final ActivityController<? extends Activity> parent, controller;
        final ShadowActivity.IntentForResult request;

        Child(ActivityController<? extends Activity> parent, ActivityController<? extends Activity> controller, ShadowActivity.IntentForResult request) {
            this.parent = parent;
            this.controller = controller;
            this.request = request;
        }
    }

    Host() {
        shadowOf(adapter).setEnabled(true);
        link.serveRfcomm(pair(DONGLE, "Serial dongle"));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        try {
            AppDBHelper.getInstance(context).createDatabase(context);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ticker.setDaemon(true);
        ticker.start();
    }

    private BluetoothDevice pair(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(bonded));
        return device;
    }

    void pairBle() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        link.serveGatt(pair(BLE, "AIRseria"));
        bleUnit = true;
    }

    void gps(double latitude, double longitude) {
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    void gpsOff() {
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    static ActivityOptions options(int customerId, boolean admin) {
        ActivityOptions opts = new ActivityOptions();
        opts.customerId = customerId;
        opts.adminUser = admin;
        opts.serialNumber = 1;
        opts.webUserId = 1;
        opts.firmwarePermission = admin;
        return opts;
    }

    <T extends Activity> T start(Class<T> cls, ActivityOptions opts) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(context, cls).putExtra(MainMenu.ACTIVITY_OPTIONS, opts));
        started.add(controller);
        return controller.setup().get();
    }

    /** A configuration change (the phone turned): the started activity is destroyed and made again. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T recreate(T activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) {
                return (T) controller.recreate().get();
            }
        }
        throw new AssertionError("not started here");
    }

    /**
     * Keeps the main looper idled, and hands scan results, GPS fixes and finished children's results to whoever
     * waits for them, until done; fails when maxMs of unit time pass first.
     */
    void runUntil(BooleanSupplier done, long maxMs) {
        long end = SystemClock.uptimeMillis() + maxMs;
        while (!idle(done)) {
            if (SystemClock.uptimeMillis() > end) {
                throw new AssertionError("not done within " + maxMs + " ms of unit time");
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean idle(BooleanSupplier done) {
        shadowOf(Looper.getMainLooper()).idle();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            if (bleUnit && scanned.add(callback)) {
                callback.onLeScan(adapter.getRemoteDevice(BLE), -60, new byte[0]);
            }
        }
        for (String provider : fix == null ? new ArrayList<String>() : context.getSystemService(LocationManager.class).getAllProviders()) {
            if (!location.getLocationUpdateListeners(provider).isEmpty()) {
                location.simulateLocation(provider, fix);
            }
        }
        for (Child child : new ArrayList<>(children)) {
            Activity activity = child.controller.get();
            if (activity.isFinishing()) {
                if (child.request.requestCode >= 0) {
                    shadowOf(child.parent.get()).receiveResult(child.request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                child.parent.resume();
                children.remove(child);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    Activity child(Activity parent) {
        ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
        ActivityController<? extends Activity> parentController = null, controller;
        for (ActivityController<? extends Activity> c : started) {
            parentController = c.get() == parent ? c : parentController;
        }
        try {
            controller = Robolectric.buildActivity(context.getClassLoader().loadClass(request.intent.getComponent().getClassName()).asSubclass(Activity.class), request.intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        parentController.pause();
        children.add(new Child(parentController, controller, request));
        started.add(controller);
        return controller.setup().get();
    }

    AlertDialog dialog() {
        idle(() -> true);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    String dialogText() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    void click(int which) {
        dialog().getButton(which).performClick();
        idle(() -> true);
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(() -> true);
    }

    void clickItem(Activity activity, int listId, String text) {
        ListView list = activity.findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).equals(text)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                idle(() -> true);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    void dropLink() {
        link.drop();
    }

    void close() {
        for (ActivityController<? extends Activity> c : started) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        link.close();
        ticking = false;
    }

    @Override
    protected void after() {
        close();
    }
}
