/*
 * Robolectric tests that start a TakeMeasurement job through the Host rule and run it until the
 * settings read from the host's unit are stored. measure sets that unit's customer to match the
 * job's options, and assertGathered waits for the EXIT step and checks the unit fields, the title,
 * the idle status text and the unit_data row. The tests cover the single-dongle path, the picker
 * after an added BLE pairing, a BLE unit refusing the password, and a silent unit whose config
 * thread must end with the job.
 */
package com.belsadex.xactcomms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * Connecting a unit job to the unit: one paired dongle, the picker with a dongle and a BLE unit, and a unit that
 * doesn't answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Rule
    public final Host host = new Host();

    private TakeMeasurement measure() {
        host.unit.custId = 4242;
        return host.start(TakeMeasurement.class, Host.options(4242, false));
    }

    private void assertGathered(TakeMeasurement job) {
        // 60000 is the limit handed to runUntil for the whole gathering run.
        host.runUntil(() -> job.getCurrentStep() == UnitConfigure.CONFIG_STEP.EXIT, 60000);
        XactUnit unit = job.getUnit();
        assertEquals(991000, unit.esn);
        assertEquals(3.21, unit.digitalFWVer, 0);
        assertEquals(5.0, unit.transducerFWVer, 0);
        assertEquals(1000, unit.tankDiameter);
        assertEquals(50, unit.currentFillPct);
        assertEquals("ESN: 991000", job.getTitle().toString());
        assertEquals(job.getString(R.string.configIdle), job.<TextView>findViewById(R.id.title_right_text).getText().toString());
        // The SQL joins five columns into one string so query's single getString(0) compares them
        // at once; 4242 is the customer id set in measure.
        assertEquals("4242 3.21 5.0 1000 3000", MainMenuTest.query(host.context, "SELECT custID || ' ' || digitalVer || ' ' || xducerVer"
                + " || ' ' || tankDiameter || ' ' || tankLength FROM unit_data WHERE ESN = '991000'"));
    }

    @Test
    public void oneDongleConnectsThroughBtComService() {
        TakeMeasurement job = measure();
        // With only the default pairing the job connects without the picker, through BtComService.
        assertTrue(job.unitComService instanceof BtComService);
        assertGathered(job);
    }

    @Test
    public void pickerListsDongleAndBleUnitAndConnectsTheChosenOne() {
        host.pairBle();
        TakeMeasurement job = measure();
        Activity picker = host.child(job);
        // The list fills as devices are added, so the click waits for both entries.
        host.runUntil(() -> picker.<ListView>findViewById(R.id.dongles).getCount() == 2, 1000);
        host.clickItem(picker, R.id.dongles, "Xact BLE");
        // The service is created after the picker result returns, so its type is checked only once
        // it exists.
        host.runUntil(() -> job.unitComService != null, 1000);
        assertTrue(job.unitComService instanceof BleCommService);
        assertGathered(job);
    }

    @Test
    public void bleUnitRefusingThePasswordIsReportedLost() {
        host.pairBle();
        host.unit.refusesPassword = true;
        TakeMeasurement job = measure();
        Activity picker = host.child(job);
        host.runUntil(() -> picker.<ListView>findViewById(R.id.dongles).getCount() == 2, 1000);
        host.clickItem(picker, R.id.dongles, "Xact BLE");
        // Passes once the latest dialog shows the connection-lost text; nothing else is asserted.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && job.getString(R.string.connectionLost).equals(host.dialogText()), 60000);
    }

    @Test
    public void silentUnitEndsInNoUnitError() throws Exception {
        host.unit.silent = true;
        TakeMeasurement job = measure();
        host.runUntil(() -> job.getCurrentStep() == UnitConfigure.CONFIG_STEP.EXIT, 60000);
        assertEquals(job.getString(R.string.connectErrorNoUnit), host.dialogText());
        // mConfigThread is private, so it is read by reflection before the dialog is dismissed,
        // while the job still holds it.
        Field configThread = UnitConfigureService.class.getDeclaredField("mConfigThread");
        configThread.setAccessible(true);
        Thread config = (Thread) configThread.get(job.unitConfService);
        host.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(job.isFinishing());
        // join waits at most 5000 ms; isAlive then tells whether the thread ended within that
        // time.
        config.join(5000); // stopped with the job
        assertFalse(config.isAlive());
    }
}
