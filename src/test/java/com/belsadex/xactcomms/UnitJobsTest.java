/*
 * Starts each unit job activity through host.start with a customer id and an admin flag, then
 * drives it as a user would. It clicks buttons, menu items and dialog buttons, and finally checks
 * the fields of host.unit and the unit_data row read straight from the app database. The default
 * time zone is America/Chicago during each test and is restored after it, so clock and DST values
 * are worked out in that zone. next() remembers the dialog it returned, so the following call
 * waits for a new one; tap waits for a view to exist and be enabled before clicking. Some tests
 * start several jobs one after another and change the unit's fields between starts.
 */
package com.belsadex.xactcomms;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The unit jobs besides set-up: each started as MainMenu starts it, driven through its pages as a person
 * does, against the unit stand-in; each test checks what the stand-in and the app database hold at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitJobsTest {
    /**
     * Written to host.unit.custId before each test and passed to every job, so the jobs see a unit
     * of their own customer unless a test changes custId.
     */
    private static final int CUST = 4242;
    // The asset's DST rule row for America/Chicago: March, 2nd Sunday, 2:00 to November, 1st Sunday, 2:00; 60 min; -24 quarter hours.
    private static final byte[] CHICAGO = {3, 2, 1, 2, 11, 1, 1, 2, 0, 60, (byte) 0xE8};

    @Rule
    public final Host host = new Host();
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * The dialog next() returned last; the following next() skips it so the same dialog is not
     * read twice.
     */
    private Dialog last;

    @Before
    public void chicago() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        host.unit.custId = CUST;
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private <T extends Activity> T start(Class<T> job, boolean admin) {
        return host.start(job, Host.options(CUST, admin));
    }

    private void tap(Activity job, int id) {
        // The view may not exist yet while the job is still connecting, so the click waits until
        // the view is found and enabled.
        host.runUntil(() -> job.findViewById(id) != null && job.findViewById(id).isEnabled(), 60000);
        host.click(job, id);
    }

    /** Waits for the next dialog and returns all the text it shows. */
    private String next() {
        // Accepts only a showing dialog that differs from the one already read.
        host.runUntil(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown != null && shown != last && shown.isShowing();
        }, 60000);
        last = ShadowDialog.getLatestDialog();
        return texts(last.getWindow().getDecorView());
    }

    private static String texts(View view) {
        // Depth-first: a TextView's text and a newline, then the texts of its children in order. A
        // TextView with no text still adds an empty line.
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** The unit's row in the app database, or null. */
    private ContentValues dbRow() {
        // Opens the database file under filesDir/databases directly, read-only; the try block
        // closes both the cursor and the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(host.context.getFilesDir() + "/databases/xact_comms", null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = db.query("unit_data", null, "ESN = ?", new String[]{String.valueOf(host.unit.esn)}, null, null, null)) {
            // No row for this ESN gives null, which the refusal test uses to show that nothing was
            // saved.
            if (!row.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(row, values);
            return values;
        }
    }

    /** The DST rules, time zone id and clock the stand-in was given. */
    private void assertClockSet() {
        assertArrayEquals(CHICAGO, host.unit.dstParams);
        assertEquals(TzDbHelper.getTimeZoneID("America/Chicago"), host.unit.timeZoneId);
        byte[] c = host.unit.clock;
        Calendar now = Calendar.getInstance();
        // The clock bytes are: the year as two big-endian bytes, the month counted from 1
        // (Calendar counts from 0, hence -1), the day, the hour with 100 added in DST, and the
        // minute. An hour byte of 114 reads back as 14 through % 100 and marks DST through >= 100.
        Calendar sent = new GregorianCalendar((c[0] & 0xFF) << 8 | c[1] & 0xFF, c[2] - 1, c[3], c[4] % 100, c[5]);
        // Allows three minutes between the time the unit was given and now, since the job ran
        // before this check.
        assertEquals(now.getTimeInMillis(), sent.getTimeInMillis(), 180000);
        assertEquals(TimeZone.getDefault().inDaylightTime(now.getTime()), c[4] >= 100);
        // The seventh byte is compared with Calendar's day-of-week numbering, where Sunday is 1.
        assertEquals(now.get(Calendar.DAY_OF_WEEK), c[6]);
    }

    @Test
    public void replaceBattery() {
        ReplaceBattery job = start(ReplaceBattery.class, false);
        tap(job, R.id.btnAcceptTime);
        assertTrue(next().contains(job.getString(R.string.batteryReplacedVerifyMessage)));
        host.click(BUTTON_NEGATIVE); // Go back: the check is asked again
        tap(job, R.id.btnAcceptTime);
        assertTrue(next().contains(job.getString(R.string.batteryReplacedVerifyMessage)));
        host.click(BUTTON_POSITIVE);
        assertTrue(next().contains(job.getString(R.string.completeBatteryReplace)));
        host.click(BUTTON_POSITIVE);
        assertTrue(job.isFinishing());
        assertTrue(host.unit.batteryChanged);
        assertClockSet();
        ContentValues row = dbRow();
        assertArrayEquals(CHICAGO, row.getAsByteArray("unitDSTString"));
        assertTrue(row.getAsLong("batteryReplaceDate") > 0);
    }

    @Test
    public void setDateTimeAndDst() {
        SetDateTimeDST job = start(SetDateTimeDST.class, false);
        tap(job, R.id.btnAcceptTime);
        assertTrue(next().contains(job.getString(R.string.unitDateTimeSetSucceed)));
        host.click(BUTTON_POSITIVE);
        assertTrue(job.isFinishing());
        assertClockSet();
        // The database keeps the DST row as lower-case hex bytes, each followed by a space: 11
        // becomes 0b, 60 becomes 3c, and the last byte is e8.
        assertEquals("03 02 01 02 0b 01 01 02 00 3c e8 ", dbRow().getAsString("unitDSTString"));
    }

    @Test
    public void measureTransducerThenPingPageFfsClampDelayAndContents() {
        TakeMeasurement job = start(TakeMeasurement.class, true);
        // The stand-in's tank: 1000 mm hemispherical-ended, 3000 mm long, propane 500 mm deep: half of 1,440 L.
        String status = next();
        assertTrue(status, status.contains(" 50%") && status.contains("380\u00a0G") && status.contains("1,440\u00a0L")
                && status.contains(job.getString(R.string.item_n_american_propane)));
        host.click(BUTTON_NEGATIVE);
        ((Spinner) job.findViewById(R.id.spnGain)).setSelection(5);
        tap(job, R.id.btnPing);
        assertTrue(next().contains("Test passed: 40 of 40 good"));
        host.click(BUTTON_POSITIVE);
        shadowOf(job).clickMenuItem(R.id.miDoFFS);
        // Waits until the search dialog's negative button reads the accept label, and only then
        // checks the dialog's text for the best frequency.
        host.runUntil(() -> job.getString(R.string.btnAccept).equals(String.valueOf(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).getText())), 60000);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Best freq 775"));
        host.click(BUTTON_NEGATIVE);
        shadowOf(job).clickMenuItem(R.id.miChangeClampDelay);
        Dialog clampDelay = ShadowDialog.getLatestDialog();
        ((EditText) clampDelay.findViewById(R.id.txtClampTime)).setText("700");
        ((EditText) clampDelay.findViewById(R.id.txtDelayTime)).setText("120");
        clampDelay.findViewById(R.id.btnAcceptClampDelay).performClick();
        // Waits for the 700 typed above to reach the unit before opening the next menu; the 120
        // delay is checked at the end.
        host.runUntil(() -> host.unit.clampUs == 700, 60000);
        shadowOf(job).clickMenuItem(R.id.miChangeContents);
        next();
        // Item 1 of the contents list; the end checks contents id 22 and speed coefficient 1445.3
        // in slot 3.
        shadowOf((AlertDialog) last).clickOnItem(1);
        // Waits until the fourth speed coefficient is nonzero, the sign used here that the new
        // contents reached the unit.
        host.runUntil(() -> host.unit.speedCoeffs[3] != 0, 60000);
        ((EditText) job.findViewById(R.id.goodFive1)).setText("720");
        ((EditText) job.findViewById(R.id.badFive1)).setText("1000");
        tap(job, R.id.btnSaveAndExit);
        host.runUntil(() -> job.isFinishing() && host.unit.frequency == 720, 60000);
        assertEquals(120, host.unit.delayUs);
        assertEquals(22, host.unit.contentsId);
        assertEquals(1445.3f, host.unit.speedCoeffs[3], 0);
        // The first five entries are the good frequencies, with 720 typed into the first one. The
        // sixth is the first bad one (1000), and the rest stay 0.
        assertArrayEquals(new short[]{720, 750, 800, 850, 900, 1000, 0, 0, 0, 0}, host.unit.goodBad5);
        assertEquals(5, host.unit.gain);
        ContentValues row = dbRow();
        // good5 and bad5 are stored as lists with a comma after each value, so the joined string
        // has a comma before each of those spaces.
        assertEquals("700 120 22 720,750,800,850,900, 1000,0,0,0,0, 5", row.getAsString("clampTime") + " " + row.getAsString("delayTime") + " "
                + row.getAsString("tankMedium") + " " + row.getAsString("good5") + " " + row.getAsString("bad5") + " " + row.getAsString("gain"));
    }

    @Test
    public void measureGaugeReader() {
        // Set before start so the job finds a gauge reader unit with a 2250 mV reading and a
        // capacity of 200.
        host.unit.sensorType = 2;
        host.unit.tankType = 5;
        host.unit.gaugeMfr = 0;
        host.unit.hallMv = 2250;
        host.unit.capacity = 200;
        TakeMeasurement job = start(TakeMeasurement.class, false);
        // 2.25 V on the horizontal Rochester gauge is 45% of 200 gal.
        String status = next();
        // 90 G is 45% of 200, and 90 gal at about 3.785 L each rounds to 341 L.
        assertTrue(status, status.contains(" 45%") && status.contains("90\u00a0G") && status.contains("341\u00a0L"));
        // For a gauge reader the status dialog hides its negative button, so only the positive
        // button ends the job.
        assertEquals(View.GONE, ((AlertDialog) last).getButton(BUTTON_NEGATIVE).getVisibility());
        host.click(BUTTON_POSITIVE);
        assertTrue(job.isFinishing());
        ContentValues row = dbRow();
        assertEquals(2, (int) row.getAsInteger("sensorType"));
        assertEquals(0, (int) row.getAsInteger("gaugeMfr"));
        // 200 gal × 3.7854 L per gal = 757.08 L, which is the capacity the database keeps.
        assertEquals(757.08, row.getAsDouble("tankCapacityL"), 0.01);
    }

    /**
     * Builds an Intel HEX record: byte count, four-digit address, record type, data, then a
     * checksum that makes all the bytes sum to 0 mod 256. record(4, 0, "01020304") adds up
     * 4+0+4+0+1+2+3+4 = 18 and ends in EE; record(0, 1, "") gives :00000001FF.
     */
    private static String record(int address, int type, String data) {
        String body = String.format("%02X%04X%02X%s", data.length() / 2, address, type, data);
        int sum = 0;
        for (int i = 0; i < body.length(); i += 2) {
            sum += Integer.parseInt(body.substring(i, i + 2), 16);
        }
        return ":" + body + String.format("%02X", -sum & 0xFF);
    }

    /** Puts a firmware file and its fw_updates row in place as DownloadFirmware leaves them, then flashes it. */
    private void flash() throws IOException {
        List<String> image = new ArrayList<>();
        // Twelve four-byte data records at addresses 0, 4, … 44, each holding a × 0x01020304 (a =
        // 2 gives 02040608).
        for (int a = 0; a < 12; a++) {
            image.add(record(a * 4, 0, String.format("%08X", a * 0x01020304)));
        }
        // The type-1 record ends the image.
        image.add(record(0, 1, ""));
        File file = new File(host.context.getFilesDir(), "fw/xact330.hex");
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            // The lines are joined with CRLF and the file ends with one; the unit must receive
            // exactly these lines, in this order.
            out.write(String.join("\r\n", image) + "\r\n");
        }
        AppDBHelper db = AppDBHelper.getInstance(host.context);
        db.openDatabase(host.context);
        // The row names the file written above and the DIGITAL target that the unit is later
        // checked for.
        db.addFW(7, "xact330.hex", "DIGITAL", 3.30, 3.00, 3.25, 4, -1, "0");
        UpdateFirmware job = start(UpdateFirmware.class, true);
        assertTrue(next().contains("Digital firmware 3.30"));
        // Item 0 of the offered list, the entry that reads Digital firmware 3.30.
        shadowOf((AlertDialog) last).clickOnItem(0);
        host.runUntil(job::isFinishing, 60000);
        assertEquals(image, host.unit.hexLines);
        assertEquals("DIGITAL", host.unit.flashTarget);
        // After flashing, the unit is out of flash mode, even in the test that puts it there
        // first.
        assertFalse(host.unit.flashMode);
        ViewGroup frame = (ViewGroup) job.findViewById(R.id.progressBar1).getParent();
        // The bar checked is the last child of the frame that holds progressBar1.
        ProgressBar bar = (ProgressBar) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(file.length(), bar.getMax());
        // Max is the file length in characters. Each data record is 19 characters long, so the
        // expected progress is 10 × 19 = 190.
        assertEquals(10 * image.get(0).length(), bar.getProgress());
    }

    @Test
    public void updateFirmware() throws IOException {
        flash();
        // The database reads 3.21 for digitalVer after the flash, not the 3.30 listed for the
        // file.
        assertEquals("3.21", dbRow().getAsString("digitalVer"));
    }

    @Test
    public void updateFirmwareOfUnitInItsFlashUpdater() throws IOException {
        // The unit starts already in flash mode; flash() expects the same lines and flash mode off
        // at the end.
        host.unit.flashMode = true;
        flash();
    }

    @Test
    public void radioChannelFromGpsFix() {
        // The channel starts at C so that the change to A can be seen.
        host.unit.channel = 'C';
        host.gps(41.8781, -87.6298);
        UpdateRadioChannel job = start(UpdateRadioChannel.class, false);
        String shown = next();
        assertTrue(shown, shown.contains("41.8781") && shown.contains("-87.6298") && shown.contains(job.getString(R.string.channelA)));
        host.click(BUTTON_POSITIVE);
        host.runUntil(job::isFinishing, 60000);
        assertEquals(41.8781, host.unit.latitude, 1e-9);
        assertEquals(-87.6298, host.unit.longitude, 1e-9);
        assertEquals('A', host.unit.channel);
        ContentValues row = dbRow();
        assertEquals("41.8781 -87.6298 A", row.getAsString("latitude") + " " + row.getAsString("longitude") + " " + row.getAsString("channel"));
    }

    @Test
    public void radioChannelWithoutFixWaitsThenIsChosenByHand() {
        UpdateRadioChannel job = start(UpdateRadioChannel.class, false);
        // With no fix, the wait message shows, and the positive button brings it back while there
        // is still no fix.
        assertTrue(next().contains(job.getString(R.string.noGPSWaitMessage)));
        host.click(BUTTON_POSITIVE);
        assertTrue(next().contains(job.getString(R.string.noGPSWaitMessage)));
        // A fix arrives between the two waits, and the next positive answer reads it.
        host.gps(44.6488, -63.5752);
        host.click(BUTTON_POSITIVE);
        String shown = next();
        assertTrue(shown, shown.contains("44.6488") && shown.contains("-63.5752") && shown.contains(job.getString(R.string.channelA)));
        // Neutral turns down the suggested A and leads to picking the channel by hand.
        host.click(BUTTON_NEUTRAL);
        assertTrue(next().contains(job.getString(R.string.selectChannel)));
        // The negative button of the selection dialog leaves the unit on C, while the fix's
        // latitude is still written.
        host.click(BUTTON_NEGATIVE);
        host.runUntil(job::isFinishing, 60000);
        assertEquals('C', host.unit.channel);
        assertEquals(44.6488, host.unit.latitude, 1e-9);
        ContentValues row = dbRow();
        assertEquals("44.6488 C", row.getAsString("latitude") + " " + row.getAsString("channel"));
    }

    /** Drags the slider to the given step as a finger does. */
    private void slide(SeekBar bar, int progress) {
        // Maps a step to a touch x inside the padded track. With a width of 100, padding of 10 on
        // each side and a max of 100, step 49 falls at 10 + 80 × 49 / 100 = 49.2.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        // A press and a release at the same spot, halfway up the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /** What the tank picture draws (TankFillView keeps it to itself). */
    private static Object drawn(View view, String field) throws ReflectiveOperationException {
        Field f = TankFillView.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(view);
    }

    @Test
    public void locationFinder() throws Exception {
        // Sets the liquid depth on the unit before the job starts.
        host.unit.liquidMm = 1257;
        LocationFinder job = start(LocationFinder.class, false);
        // The diameter slider is waited for before any dragging.
        host.runUntil(() -> job.findViewById(R.id.seekDiameter) != null, 60000);
        // Large-tank sliders: diameter 1829 + 14 mm a step, length 4902 + 284 mm a step.
        slide(job.findViewById(R.id.seekDiameter), 49);
        slide(job.findViewById(R.id.seekLength), 0);
        assertEquals(2515, job.getUnit().tankDiameter);
        assertEquals(4902, job.getUnit().tankLength);
        tap(job, R.id.btnTestLocation);
        TextView result = job.findViewById(R.id.txtLocationResults);
        host.runUntil(() -> result.getText().length() > 0, 60000);
        assertEquals(job.getString(R.string.locationEchoesFound), result.getText().toString());
        // The picture's private fields: it has a fill, and that fill is 50%.
        assertEquals("true 50", drawn(job.findViewById(R.id.tankFillView), "hasFill") + " " + drawn(job.findViewById(R.id.tankFillView), "fillPercent"));
        shadowOf(job).clickMenuItem(R.id.miChangeContents);
        next();
        // Item 1 of the contents list shows as diesel on this page.
        shadowOf((AlertDialog) last).clickOnItem(1);
        assertEquals(job.getString(R.string.item_diesel), ((TextView) job.findViewById(R.id.txtContents)).getText().toString());
        host.runUntil(() -> host.unit.speedCoeffs[3] != 0, 60000);
        tap(job, R.id.btnFinish);
        assertTrue(job.isFinishing());
        assertEquals(22, host.unit.contentsId);
        assertEquals(1445.3f, host.unit.speedCoeffs[3], 0);
        assertEquals(0, host.unit.gain);
        assertEquals(22, (int) dbRow().getAsInteger("tankMedium"));
    }

    @Test
    public void refusesUncommissionedForeignAndGaugeUnits() {
        // A customer id of 0 is a unit that was never commissioned.
        host.unit.custId = 0;
        SetDateTimeDST clock = start(SetDateTimeDST.class, false);
        tap(clock, R.id.btnAcceptTime);
        assertTrue(next().contains(clock.getString(R.string.errorNotCommissioned)));
        host.click(BUTTON_POSITIVE);
        assertTrue(clock.isFinishing());
        // The time zone id stays at -1, so no clock settings reached the unit, yet a row with
        // custID 0 is saved.
        assertEquals(-1, host.unit.timeZoneId);
        assertEquals(0, (int) dbRow().getAsInteger("custID"));

        // Another customer's unit: the radio job refuses it before any position is written.
        host.unit.custId = 777;
        UpdateRadioChannel radio = start(UpdateRadioChannel.class, false);
        assertTrue(next().contains(radio.getString(R.string.errorDifferentCustomerId)));
        host.click(BUTTON_POSITIVE);
        assertTrue(radio.isFinishing());
        assertEquals(0, host.unit.latitude, 0);
        assertNull(dbRow());

        host.unit.custId = CUST;
        // A gauge reader unit, which LocationFinder turns away because it needs a transducer.
        host.unit.sensorType = 2;
        host.unit.tankType = 5;
        LocationFinder finder = start(LocationFinder.class, false);
        assertTrue(next().contains(finder.getString(R.string.featureRequiresTransducer)));
        host.click(BUTTON_POSITIVE);
        assertTrue(finder.isFinishing());
        assertNull(dbRow());
    }
}
