/*
 * Robolectric tests that run the app's portal jobs, firmware download, commissioning verification
 * and ESN change download, against a PortalStandIn started before and stopped after each test.
 * Each test builds the database through AppDBHelper, seeds the portal with firmware records,
 * commissioning states or ESN changes, then runs the activity until it finishes or a list update
 * arrives, and checks rows, files and toasts. runToFinish and intent pass ActivityOptions under
 * the actOpts key. addUnit saves transducer units as the settings gathering would, a second apart
 * in looper time so their creation times differ.
 */
package com.belsadex.xactcomms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belsadex.xactcomms.MainMenuTest.idleUntil;
import static com.belsadex.xactcomms.MainMenuTest.query;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The portal jobs against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {
    /**
     * File content served for each firmware record and compared byte for byte with the saved file.
     */
    private static final byte[] HEX = ":0400000001020304F2\n:00000001FF\n".getBytes(StandardCharsets.US_ASCII);
    private Context ctx;
    private AppDBHelper db;
    private PortalStandIn portal;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        db = AppDBHelper.getInstance(ctx);
        // Builds the database before each test.
        db.createDatabase(ctx);
        portal = new PortalStandIn().start();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void checkForFirmwareAddsVerifiesAndDeactivates() throws Exception {
        PortalStandIn.Firmware good = portal.addFirmware(1, "xact_3_30.hex", "DIGITAL", 3.30, 3.0, 3.29, 4, -1, HEX);
        // The second record's CRC is overwritten so it no longer matches the served bytes.
        portal.addFirmware(2, "xact_3_31.hex", "DIGITAL", 3.31, 3.0, 3.30, 5, 3, HEX).crc = "1234abcd";
        File fwDir = new File(ctx.getFilesDir(), "fw");

        runToFinish(DownloadFirmware.class, Host.options(1001, false));
        // The toast comes from the second record; the checks below show the first was still stored
        // active with its CRC and file.
        assertEquals(ctx.getString(R.string.internetError), ShadowToast.getTextOfLatestToast());
        assertTrue(db.isFWActive(1));
        assertEquals(good.crc, db.fwCRC(1));
        assertArrayEquals(HEX, Files.readAllBytes(new File(fwDir, "xact_3_30.hex").toPath()));
        // The listed CRC does not match the file: removed, and the run reports an error
        assertFalse(db.checkForFW(2));
        assertFalse(new File(fwDir, "xact_3_31.hex").exists());

        // Marking the record inactive on the portal makes the next run keep the row but flag it
        // inactive and delete its file.
        good.active = 0;
        runToFinish(DownloadFirmware.class, Host.options(1001, false));
        assertTrue(db.checkForFW(1));
        assertFalse(db.isFWActive(1));
        assertFalse(new File(fwDir, "xact_3_30.hex").exists());
    }

    @Test
    public void verifyCommissioningListsPortalStatusesAndRefreshes() throws Exception {
        addUnit(500001, 1001);
        addUnit(500002, 1001);
        addUnit(500003, 1001); // created last, so listed and checked first
        portal.commission(500001, 1001);
        // rmaRemove and down are set for the same unit: its check fails for now, and the removal
        // takes effect only after the refresh.
        portal.rmaRemove(500003);
        portal.down.add(500003);
        // Counts adapter change notifications; the test treats each one as a finished verification
        // run.
        int[] runs = {0};
        ActivityController<UnitCommVerify> controller =
                Robolectric.buildActivity(UnitCommVerify.class, intent(UnitCommVerify.class, Host.options(1001, false))).create();
        UnitCommVerify verify = controller.get();
        // Registered before start and resume so the first run cannot notify before it is counted.
        verify.unitCommissionListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                runs[0]++;
            }
        });
        controller.start().resume().visible();
        idleUntil(() -> runs[0] == 1);
        // The portal failing one unit's check leaves it to the next run; the others are checked
        assertEquals(AppDBHelper.COMMISSION_STATUS.CHECKING, status(verify, 500003));
        assertEquals(AppDBHelper.COMMISSION_STATUS.VERIFIED, status(verify, 500001));
        assertEquals(AppDBHelper.COMMISSION_STATUS.NOT_VERIFIED, status(verify, 500002));
        assertEquals("1", query(ctx, "SELECT webVerified FROM unit_data WHERE ESN = '500001'"));
        assertEquals("0", query(ctx, "SELECT webVerified FROM unit_data WHERE ESN = '500002'"));

        portal.down.clear();
        portal.commission(500002, 1001);
        // The refresh item is back once the run has ended; paused while the refresh runs, no next one is set
        verify.onOptionsItemSelected(shadowOf(verify).getOptionsMenu().findItem(R.id.miRefresh));
        controller.pause();
        idleUntil(() -> runs[0] == 2);
        // getNextScheduledTaskTime returns ZERO when the main looper has nothing queued.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertEquals(AppDBHelper.COMMISSION_STATUS.VERIFIED, status(verify, 500002));
        assertEquals("1", query(ctx, "SELECT webVerified FROM unit_data WHERE ESN = '500002'"));
        // The unit the portal marked removed is deleted from unit_data once its check succeeds.
        assertEquals("0", query(ctx, "SELECT count(*) FROM unit_data WHERE ESN = '500003'"));
    }

    @Test
    public void pushCommissionFromNotVerifiedRow() throws Exception {
        addUnit(500005, 1001);
        UnitCommVerify verify = Robolectric.buildActivity(UnitCommVerify.class,
                intent(UnitCommVerify.class, Host.options(1001, false))).setup().get();
        idleUntil(() -> status(verify, 500005) == AppDBHelper.COMMISSION_STATUS.NOT_VERIFIED);

        // Position 0 holds the only unit, and 500005 is passed as the row id.
        verify.getListView().performItemClick(null, 0, 500005);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> status(verify, 500005) == AppDBHelper.COMMISSION_STATUS.VERIFIED);
        assertEquals("1", query(ctx, "SELECT webVerified FROM unit_data WHERE ESN = '500005'"));
        java.util.Map<String, String> pushed = portal.commissionRecord(500005);
        // The pushed record carries the customer plus the hoursToAvgTemp and extraTransmitHours
        // values addUnit saved, 6 and 2048.
        assertEquals("1001 6 2048", pushed.get("cust") + " " + pushed.get("hoursToAvgTemperature") + " " + pushed.get("extraTransmitHours"));
        // The commission date pushed to the portal must equal the one stored locally.
        assertEquals(query(ctx, "SELECT commissionedDate FROM unit_data WHERE ESN = '500005'"), pushed.get("commissionDate"));
    }

    @Test
    public void verifiedRowShowsDetailsAndRestartsForAdmin() throws Exception {
        addUnit(500004, 1001);
        db.updateCommissionVerification(500004, AppDBHelper.COMMISSION_STATUS.VERIFIED);
        UnitCommVerify verify = Robolectric.buildActivity(UnitCommVerify.class,
                intent(UnitCommVerify.class, Host.options(1, true))).setup().get();

        verify.getListView().performItemClick(null, 0, 500004);
        AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(details).getMessage().toString().contains("Column ESN = 500004"));
        // The trailing newline checks that the creationDate line ends right after the stored
        // value.
        assertTrue(shadowOf(details).getMessage().toString().contains("Column creationDate = " + query(ctx, "SELECT creationDate FROM unit_data WHERE ESN = '500004'") + "\n"));
        details.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppDBHelper.COMMISSION_STATUS.NOT_VERIFIED, status(verify, 500004));
        assertEquals("0", query(ctx, "SELECT webVerified FROM unit_data WHERE ESN = '500004'"));
    }

    @Test
    public void downloadEsnActivityStoresTheCustomersChanges() throws Exception {
        portal.changeEsn(35, "991589", 37);
        portal.changeEsn(35, "968838", 38);
        // Customer 36's change must not reach the table when downloading for customer 35.
        portal.changeEsn(36, "123456", 40);

        runToFinish(DownloadESN.class, Host.options(35, false));
        assertEquals(ctx.getString(R.string.complete), ShadowToast.getTextOfLatestToast());
        // changes lists rows by _ID, so the portal's order is kept.
        assertEquals("991589:37,968838:38", changes());
    }

    @Test
    public void downloadEsnTaskReplacesTheStoredChanges() throws Exception {
        // Starts from one stored change so the test shows it is replaced, not appended to.
        db.clearChangeESNTable();
        db.updateChangeEsn("111111", 5);
        portal.changeEsn(35, "990498", 40);

        DownloadESNClass task = new DownloadESNClass();
        task.context(ctx);
        task.CustomerID(35);
        task.UserID(12);
        task.execute();
        // The downloading toast is already the latest when execute returns, so it is shown before
        // the background work.
        assertEquals(ctx.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
        idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(ctx.getString(R.string.complete), ShadowToast.getTextOfLatestToast());
        assertEquals("990498:40", changes());
    }

    @Test
    public void portalErrorKeepsStoredChangesAndToastsInternetError() throws Exception {
        db.clearChangeESNTable();
        db.updateChangeEsn("111111", 5);
        portal.changeEsn(35, "990498", 40);
        // fault makes the portal answer with an error; the stored change list is left untouched.
        portal.fault = "Error";

        runToFinish(DownloadESN.class, Host.options(35, false));
        assertEquals(ctx.getString(R.string.internetError), ShadowToast.getTextOfLatestToast());
        assertEquals("111111:5", changes());

        // A portal that answers nothing: the firmware check adds nothing
        portal.addFirmware(1, "xact_3_30.hex", "DIGITAL", 3.30, 3.0, 3.29, 4, -1, HEX);
        portal.fault = "";
        runToFinish(DownloadFirmware.class, Host.options(35, false));
        assertEquals(ctx.getString(R.string.internetError), ShadowToast.getTextOfLatestToast());
        assertFalse(db.checkForFW(1));
    }

    /**
     * Puts the options in a bundle under actOpts, as the jobs read them.
     */
    private Intent intent(Class<? extends Activity> activity, ActivityOptions opts) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("actOpts", opts);
        return new Intent(ctx, activity).putExtras(bundle);
    }

    private void runToFinish(Class<? extends Activity> activity, ActivityOptions opts) throws InterruptedException {
        Activity started = Robolectric.buildActivity(activity, intent(activity, opts)).setup().get();
        // Waits on isFinishing, so the job must finish itself or idleUntil fails at its deadline.
        idleUntil(started::isFinishing);
    }

    /** A transducer unit as the settings gathering stores it. */
    private void addUnit(int esn, int cust) {
        XactUnit unit = new XactUnit(ctx);
        unit.esn = esn;
        unit.cust_id = cust;
        unit.description = "Tank " + esn;
        unit.digitalFWVer = 3.3;
        unit.tankType = XactUnit.TANK_TYPE.LARGE;
        unit.sensorType = XactUnit.SENSOR_TYPE.TRANSDUCER;
        unit.measUnits = XactUnit.MEASUREMENT_UNITS.METRIC;
        unit.tankEndType = Geometry.TANK_END_TYPE.HEMISPHERICAL;
        unit.tankDiameter = 1000;
        unit.tankLength = 3000;
        unit.clampTime = 600;
        unit.delayTime = 100;
        unit.gain = 2;
        unit.transmitDays = 127;
        unit.transmitHours = 65600;
        unit.postCommMsgs = 2;
        unit.hoursToAvgTemp = 6;
        unit.extraTransmitHours = 2048;
        db.saveUnitSettings(unit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next unit is created later
    }

    private static AppDBHelper.COMMISSION_STATUS status(UnitCommVerify verify, int esn) {
        // Reads the adapter's list directly; null means the unit is not listed.
        for (AppDBHelper.UnitStatus unit : verify.unitCommissionListAdapter.theUnits) {
            if (unit.esn == esn) {
                return unit.getVerificationStatus();
            }
        }
        return null;
    }

    private String changes() {
        // group_concat over the rows ordered by _ID joins them as ESN:custID pairs separated by
        // commas, for example 991589:37,968838:38.
        return query(ctx, "SELECT group_concat(ESN || ':' || custID) FROM (SELECT * FROM change_esn ORDER BY _ID)");
    }
}
