/*
 * Drives UnitSetUp page by page, waiting on getCurrentStep for each page, filling fields and
 * answering dialogs. Each run ends by checking the fields programmed on host.unit and the
 * unit_data row for ESN 991000. The helpers build on each other: start opens the activity, await
 * and shown wait for pages and dialogs, answer, press, type and menu act and then call idle.
 * connect, schedule, hoursAndTank and keptPages replay common runs of pages. The answered field
 * carries the last dialog across helpers, so each shown() returns a new one. The last tests host a
 * single page, or build an XactUnit directly, to check the validation rules case by case.
 */
package com.belsadex.xactcomms;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.belsadex.xactcomms.XactUnit.SENSOR_TYPE.GAUGE_READER;
import static com.belsadex.xactcomms.XactUnit.SENSOR_TYPE.TRANSDUCER;
import static com.belsadex.xactcomms.XactUnit.TANK_TYPE.ELLIPTICAL_TRANSPORT;
import static com.belsadex.xactcomms.XactUnit.TANK_TYPE.HORIZONTAL_OBROUND;
import static com.belsadex.xactcomms.XactUnit.TANK_TYPE.SMALL_HORIZONTAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belsadex.xactcomms.UnitConfigure.CONFIG_STEP;
import com.belsadex.xactcomms.UnitConfigure.VALIDATION;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * UnitSetUp, started as MainMenu starts it, programs a unit through its pages; each job ends by
 * checking what the unit stand-in and unit_data hold. Then the rules the pages rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitSetUpTest {
    /**
     * CUSTOMER is the id the set-up is started with; CONTINUE is the label used to find Continue
     * buttons by their text.
     */
    private static final int CUSTOMER = 4242, CONTINUE = R.string.btnContinue;

    @Rule
    public final Host host = new Host();
    /**
     * The same object host holds, so the set-up's writes can be read straight off it.
     */
    private final UnitStandIn unit = host.unit;
    private UnitSetUp app;
    /**
     * The last dialog handed out by shown(); a dialog that is the same object is not returned
     * again.
     */
    private Dialog answered;

    private void start(boolean admin) {
        // Tank type 5 is put on the unit before every start, so a different tankType at the end
        // shows what the pages wrote.
        unit.tankType = 5;
        app = host.start(UnitSetUp.class, Host.options(CUSTOMER, admin));
    }

    private void await(CONFIG_STEP step) {
        host.runUntil(() -> app.getCurrentStep() == step, 60000);
    }

    /** The next dialog shown, once. */
    private Dialog shown() {
        // Waits for a showing dialog that is not the one last answered.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != answered && ShadowDialog.getLatestDialog().isShowing(), 60000);
        answered = ShadowDialog.getLatestDialog();
        return answered;
    }

    /** Clicks a button of the next dialog and returns its message. */
    private String answer(int which) {
        AlertDialog dialog = (AlertDialog) shown();
        // The message is read before the click, because the click can close the dialog and move to
        // the next page.
        String text = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(which).performClick();
        idle();
        return text;
    }

    private void idle() {
        // Hands host.runUntil a condition that already holds; the action helpers call this after
        // each click, text change or menu item before anything is checked.
        host.runUntil(() -> true, 1);
    }

    private void click(int id) {
        host.click(app, id);
    }

    private void type(int id, String text) {
        ((TextView) app.findViewById(id)).setText(text);
        idle();
    }

    /** Clicks the page's button that reads text (the Continue buttons have no id). */
    private void press(int text) {
        find(app.findViewById(R.id.mainFrame), Button.class, app.getString(text)).performClick();
        idle();
    }

    private void menu(int item) {
        shadowOf(app).clickMenuItem(item);
        idle();
    }

    /**
     * Depth-first search for the first shown view of the class whose text contains text. A null
     * text matches any such view; a non-null text needs a kind of TextView, as the cast assumes.
     */
    private static <T extends View> T find(View view, Class<T> cls, String text) {
        // isShown() is false inside a hidden parent, so buttons on pages that were left are
        // skipped.
        if (cls.isInstance(view) && view.isShown() && (text == null || ((TextView) view).getText().toString().contains(text))) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String db(String column) {
        // The set-up's unit is looked up by its ESN, 991000.
        return MainMenuTest.query(host.context, "SELECT " + column + " FROM unit_data WHERE ESN = '991000'");
    }

    /** Date check, connect and fill check. */
    private void connect() {
        // Accepting the time starts the connection; the set-up then stops at VERIFY_FILL with a
        // dialog, and the positive answer moves on.
        click(R.id.btnAcceptTime);
        await(CONFIG_STEP.VERIFY_FILL);
        answer(BUTTON_POSITIVE);
    }

    /** Leaves each of these pages as it shows. */
    private void next(CONFIG_STEP... steps) {
        for (CONFIG_STEP step : steps) {
            await(step);
            // Each listed page is left through its Continue button, unchanged.
            press(CONTINUE);
        }
    }

    private void describe(String text) {
        await(CONFIG_STEP.UNIT_DESCRIPTION);
        type(R.id.txtDescription, text);
        // An empty text is refused with a toast and the page stays; errorsTheCodeChecksFor relies
        // on this before describing again.
        press(CONTINUE);
    }

    /** Scheduled on Monday and Thursday; the hours page shows (6 and 16 ticked). */
    private void schedule() {
        // A positive answer to the dialog after the description picks scheduled monitoring; the
        // event tests answer negative here.
        answer(BUTTON_POSITIVE);
        await(CONFIG_STEP.SCHED_SET_DAYS);
        // Clicking these five days turns them off and leaves Monday and Thursday. With Sunday as
        // bit 0 that is bits 1 and 4, the 0x12 that assertProgrammed expects.
        for (int day : new int[]{R.id.tglSunday, R.id.tglTuesday, R.id.tglWednesday, R.id.tglFriday, R.id.tglSaturday}) {
            click(day);
        }
        press(CONTINUE);
        await(CONFIG_STEP.SCHED_SET_HOURS);
    }

    /** At 6 and 18, a horizontal tank 100 cm by 300 cm with hemispherical ends. */
    private void hoursAndTank() {
        // 16 is turned off and 18 turned on, so with 6 already on the hours become 1 << 6 | 1 <<
        // 18.
        click(R.id.chk16h);
        click(R.id.chk18h);
        press(CONTINUE);
        await(CONFIG_STEP.TANK_TYPE);
        click(R.id.imgHorizontal);
        await(CONFIG_STEP.TANK_DIAMETER);
        // Centimetres and diameter are chosen before typing, so 100 is read as a 100 cm diameter
        // and saved as 1000 mm.
        click(R.id.rdoCentimeters);
        click(R.id.rdoDiameter);
        type(R.id.txtTankCrossSection, "100");
        press(CONTINUE);
        await(CONFIG_STEP.TANK_LENGTH);
        type(R.id.txtTankLength, "300");
        press(CONTINUE);
        await(CONFIG_STEP.TANK_HEAD_TYPE);
        click(R.id.imgHemispherical);
    }

    /** The pages of a kept unit, each left as it shows the unit's settings, but for the tank type picked. */
    private void keptPages(int tankType) {
        // On a commissioned unit, positive after the fill check keeps its settings;
        // startedFreshWithoutGpsFixPicksChannel answers negative at this point.
        answer(BUTTON_POSITIVE);
        await(CONFIG_STEP.UNIT_DESCRIPTION);
        // The description page comes filled in with the unit's own description.
        assertEquals("Stand-in tank", ((TextView) app.findViewById(R.id.txtDescription)).getText().toString());
        press(CONTINUE);
        // Positive again keeps scheduled mode.
        answer(BUTTON_POSITIVE);
        next(CONFIG_STEP.SCHED_SET_DAYS, CONFIG_STEP.SCHED_SET_HOURS);
        await(CONFIG_STEP.TANK_TYPE);
        click(tankType);
        // Only a horizontal tank goes through the diameter, length and end pages; the other choice
        // used here goes straight to the calibration choice.
        if (tankType == R.id.imgHorizontal) {
            next(CONFIG_STEP.TANK_DIAMETER, CONFIG_STEP.TANK_LENGTH);
            await(CONFIG_STEP.TANK_HEAD_TYPE);
            click(R.id.imgHemispherical);
        }
        await(CONFIG_STEP.CALIBRATION_CHOICE);
    }

    private void readyToCalibrate() {
        await(CONFIG_STEP.TRANSDUCER_CALIBRATE_FILL_LEVEL);
        // The page can show before the unit is ready, so the wait goes on until readyToCalibrate
        // is true.
        host.runUntil(() -> app.getUnit().readyToCalibrate, 60000);
    }

    /** Calibrates at a fill typed in %: the stand-in's liquid is 500 mm deep, half its 1000 mm tank. */
    private void calibrateAt(String fill) {
        readyToCalibrate();
        // The fill is typed as a percentage: 50 matches the liquid, and 80 leads to the wrong-fill
        // page.
        type(R.id.txtCurrentFill, fill);
        click(R.id.btnBeginCalibration);
    }

    private void assertCommissioned() {
        host.runUntil(() -> app.isFinishing(), 60000);
        assertTrue(unit.commissioned);
        // A commissioning date above 0 and the unit's customer id in unit_data show that the row
        // was written.
        assertTrue(Long.parseLong(db("commissionedDate")) > 0);
        assertEquals(String.valueOf(unit.custId), db("custID"));
    }

    /** A new unit, scheduled, calibrated and commissioned: everything written is on the unit and in unit_data. */
    private void assertProgrammed(char channel, double latitude) {
        assertCommissioned();
        assertEquals(CUSTOMER, unit.custId);
        // The description bytes are decoded as ISO-8859-1 and trimmed, since the field can carry
        // padding past the text.
        assertEquals("North yard", new String(unit.description, StandardCharsets.ISO_8859_1).trim());
        assertEquals(0x12, unit.days);
        assertEquals(1 << 6 | 1 << 18, unit.hours);
        assertEquals(1000, unit.diameterMm);
        assertEquals(3000, unit.lengthMm);
        // 275 and 50 come out without being set on any page, unlike the 300 and 60 that
        // advancedValidation sets.
        assertEquals(275, unit.clampUs);
        assertEquals(50, unit.delayUs);
        // The operating frequency is the first good frequency.
        assertEquals(unit.goodBad5[0], unit.frequency);
        assertEquals(String.valueOf(unit.gain), db("gain"));
        // good5 is saved with a comma after each good frequency, as in 700,750,800,850,900,.
        assertEquals(unit.goodBad5[0] + "," + unit.goodBad5[1] + "," + unit.goodBad5[2] + "," + unit.goodBad5[3] + "," + unit.goodBad5[4] + ",", db("good5"));
        assertEquals(channel, unit.channel);
        assertEquals(latitude, unit.latitude, 1e-4);
        assertEquals(String.valueOf(channel), db("channel"));
        assertEquals("North yard", db("description"));
        // 18 is 0x12 in decimal, the Monday-and-Thursday day mask.
        assertEquals("18", db("transmitDays"));
        assertEquals("3000", db("tankLength"));
    }

    /**
     * The hours page's menu: measurements in the hour's third quarter, and extra measurements, where each hour's label
     * cycles through none, one and two a day. A rectangular tank 100 cm high inside its walls, 300 long, 150 wide.
     */
    @Test
    public void newTransducerUnitWithGpsFix() {
        host.gps(38.5, -98.0);
        start(false);
        connect();
        describe("North yard");
        schedule();
        menu(R.id.miSetMeasurementTime);
        // The third-quarter option: the unit's minute must fall from 30 to 44, and the database
        // saves quadrant 2.
        shown().findViewById(R.id.rdo30to44).performClick();
        assertTrue(shadowOf(app).getOptionsMenu().findItem(R.id.miAllowExtraMeasurements).isVisible());
        menu(R.id.miAllowExtraMeasurements);
        // Each label cycles through none, one and two. 16 starts at one, and two clicks take it to
        // none. 18 goes from none to one, and 6 goes from one to two. That gives hours 6 and 18
        // with extra hour 6, the 1 << 6 = 64 asserted.
        for (int label : new int[]{R.id.txt16h, R.id.txt16h, R.id.txt18h, R.id.txt06h}) {
            click(label);
        }
        press(CONTINUE);
        await(CONFIG_STEP.TANK_TYPE);
        click(R.id.imgRectangular);
        await(CONFIG_STEP.TANK_DIAMETER);
        click(R.id.rdoCentimeters);
        // 101 cm across with 0.5 cm walls leaves 100 cm inside, the 1000 mm that assertProgrammed
        // checks.
        type(R.id.txtTankCrossSection, "101");
        type(R.id.txtTankWallThickness, "0.5");
        press(CONTINUE);
        await(CONFIG_STEP.TANK_LENGTH);
        type(R.id.txtTankLength, "300");
        press(CONTINUE);
        await(CONFIG_STEP.TANK_WIDTH);
        type(R.id.txtTankWidth, "150");
        press(CONTINUE);
        // 50% matches the liquid, so no wrong-fill page comes before success.
        calibrateAt("50");
        await(CONFIG_STEP.CALIBRATION_SUCCESS);
        answer(BUTTON_POSITIVE);
        assertProgrammed('A', 38.5);
        assertEquals(1 << 6, unit.extraHours);
        assertTrue(String.valueOf(unit.minute), unit.minute >= 30 && unit.minute < 45);
        assertEquals(7, unit.tankType);
        assertEquals(1500, unit.widthMm);
        assertEquals(Geometry.TANK_END_TYPE.FLAT.id, unit.endType);
        assertEquals("2", db("tankEndType"));
        assertEquals("2", db("alarmTimeQuadrant"));
        assertEquals("64", db("extraTransmitHours"));
        assertEquals("1500", db("tankWidth"));
    }

    /**
     * Without a GPS fix the user picks the channel. The unit was commissioned before and is started fresh; the fill
     * typed is wrong, and the calibration continues at the fill it found.
     */
    @Test
    public void startedFreshWithoutGpsFixPicksChannel() {
        unit.custId = CUSTOMER;
        start(false);
        connect();
        // Negative here starts the commissioned unit fresh instead of keeping its settings.
        answer(BUTTON_NEGATIVE);
        describe("North yard");
        schedule();
        hoursAndTank();
        calibrateAt("80");
        await(CONFIG_STEP.CALIBRATION_WRONG_FILL);
        answer(BUTTON_POSITIVE);
        await(CONFIG_STEP.CALIBRATION_SUCCESS);
        answer(BUTTON_POSITIVE);
        await(CONFIG_STEP.CHANNEL_SELECT);
        // Negative on the channel page picks C; with no fix the latitude stays at -1.
        answer(BUTTON_NEGATIVE);
        assertProgrammed('C', -1);
        assertEquals(5, unit.tankType);
        assertEquals(Geometry.TANK_END_TYPE.HEMISPHERICAL.id, unit.endType);
    }

    /**
     * Sends the key-down to the seek bar the given number of times; how far each press moves
     * follows the bar's key increment.
     */
    private void key(int seekBar, int keyCode, int times) {
        SeekBar bar = app.findViewById(seekBar);
        for (int i = 0; i < times; i++) {
            bar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
    }

    /** Turned on a page: the activity is made again, and the set-up starts again at the time check and connects. */
    @Test
    public void turnedOnAPageStartsAgain() {
        start(false);
        connect();
        describe("Field 7");
        answer(BUTTON_POSITIVE);
        await(CONFIG_STEP.SCHED_SET_DAYS);
        // host.recreate returns the new activity, and every later helper uses it through app.
        app = host.recreate(app);
        idle();
        // Right after recreation, with no dialog answered, the step is back at the time check.
        assertEquals(CONFIG_STEP.VERIFY_DATETIME, app.getCurrentStep());
        connect();
        await(CONFIG_STEP.UNIT_DESCRIPTION);
    }

    /** Event mode: thresholds (pushed past their limits), check-in days and hour; the fill is found by the fill search. */
    @Test
    public void eventUnitWithUnknownFill() {
        host.gps(38.5, -98.0);
        start(false);
        connect();
        describe("Field 7");
        // Negative after the description picks event mode.
        answer(BUTTON_NEGATIVE);
        await(CONFIG_STEP.EVENT_SET_THRESHOLDS);
        // 15 steps right take critical to 70%, and refill is carried along to 75%, still 5 above
        // it.
        key(R.id.seekBarAlarmCritical, KeyEvent.KEYCODE_DPAD_RIGHT, 15);
        assertEquals("70%", ((TextView) app.findViewById(R.id.alarmCriticalPctLabel)).getText().toString());
        assertEquals("75%", ((TextView) app.findViewById(R.id.alarmRefillPctLabel)).getText().toString());
        // Six steps left on refill: the values end with refill at 45 and critical at 40, so
        // lowering refill pulled critical down and kept the 5-point gap.
        key(R.id.seekBarAlarmRefill, KeyEvent.KEYCODE_DPAD_LEFT, 6);
        click(R.id.btnAccept);
        await(CONFIG_STEP.EVENT_SET_SCHEDULE);
        // Tapping Wednesday adds it to the check-in days: the end asserts 0x80 | 1 | 1 << 3, which
        // is Sunday and Wednesday plus the 0x80 bit.
        click(R.id.tglWednesday);
        ((Spinner) app.findViewById(R.id.spnEventHour)).setSelection(15);
        click(R.id.btnAccept);
        await(CONFIG_STEP.TANK_TYPE);
        click(R.id.imgVertical);
        await(CONFIG_STEP.TANK_DIAMETER);
        click(R.id.rdoCentimeters);
        // A 314.16 cm circumference is 100 cm across; less two 0.5 cm walls that is 99 cm, the 990
        // mm asserted.
        click(R.id.rdoCircumference);
        type(R.id.txtTankCrossSection, "314.16");
        type(R.id.txtTankWallThickness, "0.5");
        press(CONTINUE);
        await(CONFIG_STEP.TANK_LENGTH);
        type(R.id.txtTankLength, "200");
        press(CONTINUE);
        await(CONFIG_STEP.TANK_HEAD_TYPE);
        click(R.id.imgFlat);
        readyToCalibrate();
        // With unknown fill ticked, no percentage is typed before calibration begins.
        click(R.id.chkUnknownFill);
        click(R.id.btnBeginCalibration);
        await(CONFIG_STEP.CALIBRATION_SUCCESS);
        answer(BUTTON_POSITIVE);
        assertCommissioned();
        assertEquals('E', unit.monitorType);
        assertEquals(0x80 | 1 | 1 << 3, unit.days);
        assertEquals(1 << 15, unit.hours);
        assertEquals(45, unit.alarms[0]);
        assertEquals(40, unit.alarms[3]);
        // critAlarmHeight in the database matches the big-endian short at byte 4 of the alarm
        // bytes.
        assertEquals(db("critAlarmHeight"), String.valueOf(ByteBuffer.wrap(unit.alarms).getShort(4)));
        assertEquals(6, unit.tankType);
        assertEquals(990, unit.diameterMm);
        assertEquals(2000, unit.lengthMm);
        assertEquals(Geometry.TANK_END_TYPE.FLAT.id, unit.endType);
        assertEquals("40", db("critAlarmPct"));
        assertEquals("45", db("minAlarmPct"));
        assertEquals(String.valueOf((int) 'E'), db("smallTankMonType"));
    }

    /**
     * An event-mode gauge reader: default thresholds, check-ins every day, capacity, gauge type (its table gives the
     * alarm voltages), the part of a vertical tank it covers, and its calibration (an offset that puts the reading
     * outside the gauge's range is refused).
     */
    @Test
    public void gaugeReaderUnit() {
        unit.sensorType = 2;
        host.gps(38.5, -98.0);
        start(false);
        // No connect() here: this gauge reader goes from the time check straight to the
        // description page.
        click(R.id.btnAcceptTime);
        describe("Gauge tank");
        answer(BUTTON_NEGATIVE);
        await(CONFIG_STEP.EVENT_SET_THRESHOLDS);
        click(R.id.btnAccept);
        await(CONFIG_STEP.EVENT_SET_SCHEDULE);
        // Turning on Monday to Saturday, with Sunday already on, gives all seven day bits plus
        // 0x80, the 0xFF asserted.
        for (int day : new int[]{R.id.tglMonday, R.id.tglTuesday, R.id.tglWednesday, R.id.tglThursday, R.id.tglFriday, R.id.tglSaturday}) {
            click(day);
        }
        click(R.id.btnAccept);
        // A positive answer after the schedule leads to the capacity page.
        answer(BUTTON_POSITIVE);
        await(CONFIG_STEP.TANK_CAPACITY);
        click(R.id.rdoGallons);
        type(R.id.txtTankCapacity, "100");
        press(CONTINUE);
        await(CONFIG_STEP.GAUGE_SET_TYPE);
        // The gauge type is clicked by a view id kept in PopulateGaugeTables.
        click(PopulateGaugeTables.UNIT_GAUGE_TYPE_ROCHESTER_VERT);
        press(CONTINUE);
        await(CONFIG_STEP.VERTICAL_GAUGE_CHOICE);
        // Negative on the vertical-gauge question opens the dialog for the part of the tank the
        // gauge covers.
        answer(BUTTON_NEGATIVE);
        AlertDialog range = (AlertDialog) shown();
        ((NumberPicker) range.findViewById(R.id.lowNP)).setValue(10);
        ((NumberPicker) range.findViewById(R.id.highNP)).setValue(80);
        // The range 10 to 80 is kept in description bytes 17 and 18, and in vertGaugeRangeStart
        // and vertGaugeRangeEnd.
        range.getButton(BUTTON_POSITIVE).performClick();
        await(CONFIG_STEP.GAUGE_CALIBRATE);
        // Waits for Finish to be enabled, then keeps the shown fill to compare after the offset
        // changes.
        host.runUntil(() -> app.findViewById(R.id.btnFinish).isEnabled(), 60000);
        String before = ((TextView) app.findViewById(R.id.txtCurrentGaugeFill)).getText().toString();
        // An offset of -3000 puts the reading out of the gauge's range: a dialog reports it, and
        // Finish then refuses with a toast.
        type(R.id.edtGaugeOffset, "-3000");
        assertEquals(app.getString(R.string.tankMeasurementInvalid), answer(BUTTON_POSITIVE));
        click(R.id.btnFinish);
        assertEquals(app.getString(R.string.gaugeOffsetError), ShadowToast.getTextOfLatestToast());
        type(R.id.edtGaugeOffset, "-400");
        // -400 is accepted, and the shown fill differs from the one kept before.
        assertFalse(before.equals(((TextView) app.findViewById(R.id.txtCurrentGaugeFill)).getText().toString()));
        click(R.id.btnReadGauge);
        host.runUntil(() -> app.findViewById(R.id.btnReadGauge).isEnabled(), 60000);
        click(R.id.btnFinish);
        // Negative on the finish question stays on the calibration page.
        answer(BUTTON_NEGATIVE);
        assertEquals(CONFIG_STEP.GAUGE_CALIBRATE, app.getCurrentStep());
        // With 150, the positive answer commissions, and the offset reaches both the unit and
        // gaugeVoltOffset.
        type(R.id.edtGaugeOffset, "150");
        click(R.id.btnFinish);
        answer(BUTTON_POSITIVE);
        assertCommissioned();
        assertEquals(0xFF, unit.days);
        assertEquals(1, unit.gaugeMfr);
        // The alarm values are big-endian shorts at byte offsets 1 and 4: 2075 and 800 for this
        // gauge type.
        assertEquals(2075, ByteBuffer.wrap(unit.alarms).getShort(1));
        assertEquals(800, ByteBuffer.wrap(unit.alarms).getShort(4));
        assertEquals("800", db("critAlarmHeight"));
        assertEquals(51, unit.gaugeMaxVolt);
        assertEquals(150, unit.gaugeOffsetMv);
        assertEquals(6, unit.tankType);
        assertEquals(100, unit.capacity);
        assertEquals(10, unit.description[17]);
        assertEquals(80, unit.description[18]);
        assertEquals("150", db("gaugeVoltOffset"));
        assertEquals("1", db("gaugeMfr"));
        assertEquals("10", db("vertGaugeRangeStart"));
        assertEquals("80", db("vertGaugeRangeEnd"));
        assertEquals(100 * UnitConfigure.LITERS_PER_GALLON, Double.parseDouble(db("tankCapacityL")), 0.01);
    }

    /**
     * A unit commissioned before, now on a 7,500 L transport tank: its settings are kept, the tank's fixed dimensions,
     * diesel and clamp/delay written, and it is commissioned again without calibrating.
     */
    @Test
    public void keptUnitCommissionedWithoutCalibrating() {
        unit.custId = CUSTOMER;
        unit.units = 1;
        host.gps(38.5, -98.0);
        start(false);
        connect();
        keptPages(R.id.imgTransport7500);
        // The chosen tank image has the selected colour as its background.
        assertEquals(UnitConfigure.SELECTED_ITEM_COLOR, ((ColorDrawable) app.findViewById(R.id.imgTransport7500).getBackground()).getColor());
        // Positive at the calibration choice commissions without calibrating.
        answer(BUTTON_POSITIVE);
        assertCommissioned();
        assertEquals(2, unit.gain);
        assertEquals(700, unit.frequency);
        assertArrayEquals(new short[]{700, 750, 800, 850, 900, 0, 0, 0, 0, 0}, unit.goodBad5);
        assertEquals("Stand-in tank", db("description"));
        assertEquals(0x22, unit.days);
        assertEquals(10, unit.tankType);
        assertEquals(1500, unit.diameterMm);
        assertEquals(2050, unit.lengthMm);
        assertEquals(Geometry.TANK_END_TYPE.FLAT.id, unit.endType);
        assertEquals(22, unit.contentsId);
        assertEquals(225, unit.clampUs);
        assertEquals(50, unit.delayUs);
        assertEquals(7500, unit.capacity, 75);
    }

    /**
     * An admin re-calibrates a kept unit: contents, clamp/delay and temperature averaging, then the ping page, left
     * by Go back and opened again after calibrating once more.
     */
    @Test
    public void advancedValidation() {
        unit.custId = CUSTOMER;
        unit.units = 1;
        host.gps(38.5, -98.0);
        start(true);
        click(R.id.btnAcceptTime);
        await(CONFIG_STEP.VERIFY_FILL);
        // The fill-check dialog has an edit box for the customer id; typing 4243 there changes the
        // id that is written, as the end asserts.
        find(CommonDialogs.alertDialog.getWindow().getDecorView(), EditText.class, null).setText("4243");
        CommonDialogs.alertDialog.getButton(BUTTON_POSITIVE).performClick();
        answer(BUTTON_POSITIVE);
        // A comma-decimal locale: the prefilled dimensions must read back as they were written.
        Locale.setDefault(Locale.GERMANY);
        keptPages(R.id.imgHorizontal);
        // Back to US before the menus, where 0.55 is typed with a decimal point.
        Locale.setDefault(Locale.US);
        // Negative at the calibration choice goes on to calibrate.
        answer(BUTTON_NEGATIVE);
        readyToCalibrate();
        menu(R.id.miChangeContents);
        ListView media = ((AlertDialog) shown()).getListView();
        // Finds the LPG-by-density entry by its label, so the test does not depend on the list
        // order.
        for (int i = 0; i < media.getCount(); i++) {
            if (app.getString(R.string.item_lpg_by_density).equals(media.getItemAtPosition(i))) {
                media.performItemClick(null, i, media.getItemIdAtPosition(i));
            }
        }
        AlertDialog density = (AlertDialog) shown();
        // Density 0.55 is stored on the unit as 550 − 480 = 70, and in the database as 0.55.
        find(density.getWindow().getDecorView(), EditText.class, null).setText("0.55");
        density.getButton(BUTTON_POSITIVE).performClick();
        menu(R.id.miChangeClampDelay);
        Dialog clampDelay = shown();
        ((EditText) clampDelay.findViewById(R.id.txtClampTime)).setText("300");
        ((EditText) clampDelay.findViewById(R.id.txtDelayTime)).setText("60");
        clampDelay.findViewById(R.id.btnAcceptClampDelay).performClick();
        menu(R.id.miSetTempAvg);
        // Three-hour temperature averaging, checked at the end as 3 on the unit and in
        // hoursToAvgTemp.
        shown().findViewById(R.id.rdoThreeHours).performClick();
        calibrateAt("50");
        await(CONFIG_STEP.CALIBRATION_SUCCESS);
        // Neutral on success opens the ping page. Cancel there returns to the success dialog, and
        // negative on that dialog goes back to calibrate again.
        answer(BUTTON_NEUTRAL);
        await(CONFIG_STEP.PING_UNIT);
        click(R.id.btnCancel);
        await(CONFIG_STEP.CALIBRATION_SUCCESS);
        answer(BUTTON_NEGATIVE);
        click(R.id.btnBeginCalibration);
        answer(BUTTON_NEUTRAL);
        await(CONFIG_STEP.PING_UNIT);
        assertEquals(6, ((Spinner) app.findViewById(R.id.spnGain)).getCount());
        menu(R.id.miDoFFS);
        AlertDialog ffs = (AlertDialog) shown();
        // Waits until the search dialog's negative button reads the accept label, then looks for
        // 850 as the best frequency.
        host.runUntil(() -> ffs.getButton(BUTTON_NEGATIVE).getText().toString().equals(app.getString(R.string.btnAccept)), 60000);
        assertTrue(find(ffs.getWindow().getDecorView(), TextView.class, "Best freq 850") != null);
        ffs.getButton(BUTTON_NEGATIVE).performClick();
        click(R.id.btnPing);
        assertTrue(answer(BUTTON_POSITIVE).startsWith("Test passed: 40 of 40"));
        // 880 in the fifth good box lands in goodBad5[4], and 1200 in the first bad box lands in
        // goodBad5[5].
        type(R.id.goodFive5, "880");
        type(R.id.badFive1, "1200");
        click(R.id.btnSaveAndExit);
        // Waiting for 1200 on the unit confirms that Save and exit wrote before Cancel returns to
        // the success dialog.
        host.runUntil(() -> unit.goodBad5[5] == 1200, 60000);
        click(R.id.btnCancel);
        await(CONFIG_STEP.CALIBRATION_SUCCESS);
        answer(BUTTON_POSITIVE);
        assertCommissioned();
        assertEquals(4243, unit.custId);
        assertEquals(1000, unit.diameterMm);
        assertEquals(3000, unit.lengthMm);
        assertEquals(23, unit.contentsId);
        assertEquals(550 - 480, unit.density);
        assertEquals(300, unit.clampUs);
        assertEquals(60, unit.delayUs);
        assertEquals(3, unit.hoursToAvgTemp);
        assertEquals(880, unit.goodBad5[4]);
        assertEquals(unit.goodBad5[0], unit.frequency);
        assertEquals("23", db("tankMedium"));
        assertEquals(0.55, Double.parseDouble(db("tankMediumDensity")), 1e-9);
        assertEquals("300", db("clampTime"));
        assertEquals("3", db("hoursToAvgTemp"));
        assertEquals("1200,0,0,0,0,", db("bad5"));
    }

    /** A unit of another customer, a flat battery, an empty description, dimensions out of range, a dropped link. */
    @Test
    public void errorsTheCodeChecksFor() {
        // Each block starts the set-up again on the same unit with one field changed; the last run
        // reaches calibration.
        unit.custId = 777;
        start(false);
        click(R.id.btnAcceptTime);
        assertEquals(app.getString(R.string.errorDifferentCustomerId), answer(BUTTON_POSITIVE));
        assertTrue(app.isFinishing());
        // A foreign unit leaves no custID in unit_data.
        assertEquals(null, db("custID"));

        unit.custId = 0;
        // 4800 mV is refused as 4.8 V, and 4.8 is still saved as lastVoltage.
        unit.batteryMv = 4800;
        start(false);
        click(R.id.btnAcceptTime);
        assertEquals(String.format(app.getString(R.string.voltageTooLow), 4.8), answer(BUTTON_POSITIVE));
        assertTrue(app.isFinishing());
        assertEquals("4.8", db("lastVoltage"));

        // 6200 mV passes the battery check.
        unit.batteryMv = 6200;
        start(false);
        connect();
        describe("");
        assertEquals(app.getString(R.string.notesEntryFailed), ShadowToast.getTextOfLatestToast());
        describe("Yard 3");
        answer(BUTTON_POSITIVE);
        next(CONFIG_STEP.SCHED_SET_DAYS, CONFIG_STEP.SCHED_SET_HOURS);
        await(CONFIG_STEP.TANK_TYPE);
        click(R.id.imgHorizontal);
        await(CONFIG_STEP.TANK_DIAMETER);
        click(R.id.rdoCentimeters);
        click(R.id.rdoDiameter);
        // 4 cm is refused with a toast. 59 cm asks for confirmation, and the negative answer lets
        // it be retyped. 100 cm goes on.
        type(R.id.txtTankCrossSection, "4");
        press(CONTINUE);
        assertEquals(app.getString(R.string.tankDiameterFail), ShadowToast.getTextOfLatestToast());
        type(R.id.txtTankCrossSection, "59");
        press(CONTINUE);
        assertEquals(app.getString(R.string.tankDiameterVerifyMessage), answer(BUTTON_NEGATIVE));
        type(R.id.txtTankCrossSection, "100");
        press(CONTINUE);
        await(CONFIG_STEP.TANK_LENGTH);
        // A 5 cm length is refused with a toast; 300 goes on.
        type(R.id.txtTankLength, "5");
        press(CONTINUE);
        assertEquals(app.getString(R.string.tankLengthFail), ShadowToast.getTextOfLatestToast());
        type(R.id.txtTankLength, "300");
        press(CONTINUE);
        await(CONFIG_STEP.TANK_HEAD_TYPE);
        click(R.id.imgHemispherical);
        readyToCalibrate();
        // The link drops and the unit's customer id is cleared. After the connection-lost dialog,
        // the wait below expects the customer, description and dimensions to be on the unit again
        // and the unit ready to calibrate.
        host.dropLink();
        unit.custId = 0;
        assertEquals(app.getString(R.string.connectionLost), answer(BUTTON_POSITIVE));
        host.runUntil(() -> unit.custId == CUSTOMER && app.getUnit().readyToCalibrate, 60000);
        assertEquals("Yard 3", new String(unit.description, StandardCharsets.ISO_8859_1).trim());
        assertEquals(1000, unit.diameterMm);
        assertEquals(3000, unit.lengthMm);
        assertEquals("Yard 3", db("description"));
    }

    /** Hosts a page in UnitSetUp as the flow does, before any unit is connected. */
    private <T extends Fragment> T page(T page) {
        start(false);
        // commitNow attaches the page at once, so its views can be found as soon as this returns.
        app.getFragmentManager().beginTransaction().replace(R.id.mainFrame, page).commitNow();
        return page;
    }

    private void check(int[] ids, String on) {
        // Box i is checked when ",i," occurs in on; the surrounding commas keep 1 from matching
        // 13.
        for (int i = 0; i < ids.length; i++) {
            ((CompoundButton) app.findViewById(ids[i])).setChecked(on.contains("," + i + ","));
        }
    }

    @Test
    public void dayRules() {
        SchedMonitorDaysSet days = page(new SchedMonitorDaysSet());
        int[] ids = {R.id.tglSunday, R.id.tglMonday, R.id.tglTuesday, R.id.tglWednesday, R.id.tglThursday, R.id.tglFriday, R.id.tglSaturday};
        String[][] cases = {{"", "FAILED"}, {"3", "PASSED"}, {"13", "SUSPICIOUS"}, {"15", "PASSED"},
                {"036", "PASSED"}, {"124", "SUSPICIOUS"}, {"0246", "SUSPICIOUS"}};
        for (String[] c : cases) {
            // "036".split("") gives 0, 3 and 6, so on becomes ,0,3,6,. The empty case gives ,, and
            // ticks nothing.
            check(ids, "," + String.join(",", c[0].split("")) + ",");
            // Indexes follow ids, from Sunday as 0 to Saturday as 6; the case string is the
            // assertion message.
            assertEquals(c[0], VALIDATION.valueOf(c[1]), days.selectedDaysAreValid());
        }
    }

    @Test
    public void hourRules() {
        SchedMonitorHoursSet hours = page(new SchedMonitorHoursSet());
        int[] ids = new int[24];
        for (int h = 0; h < 24; h++) {
            // Ids are looked up by the resource names chk00h to chk23h, so index h is hour h.
            ids[h] = app.getResources().getIdentifier(String.format("chk%02dh", h), "id", app.getPackageName());
        }
        String[][] cases = {{"", "FAILED"}, {"6", "PASSED"}, {"6,13", "SUSPICIOUS"}, {"6,14", "PASSED"}, {"0,6,12", "PASSED"},
                {"0,6,11", "SUSPICIOUS"}, {"0,5,12,18", "PASSED"}, {"0,8,14,20", "SUSPICIOUS"}, {"0,2,10,15,20", "SUSPICIOUS"},
                {"0,1,2,3,4,5", "PASSED"}};
        for (String[] c : cases) {
            // The hour lists are already comma-separated, so "6,13" becomes ,6,13,.
            check(ids, "," + c[0] + ",");
            assertEquals(c[0], VALIDATION.valueOf(c[1]), hours.selectedHoursAreValid());
        }
    }

    @Test
    public void tankSanityRules() {
        // A bare XactUnit on the test context; each row overwrites the same six fields before the
        // check.
        XactUnit tank = new XactUnit(host.context);
        // type, sensor, diameter, length, width (mm), capacity (L), expected
        Object[][] cases = {
                {SMALL_HORIZONTAL, TRANSDUCER, 1000, 1000, 0, 800.0, VALIDATION.SUSPICIOUS},
                {SMALL_HORIZONTAL, TRANSDUCER, 0, 1000, 0, 800.0, VALIDATION.FAILED},
                {ELLIPTICAL_TRANSPORT, TRANSDUCER, 1000, 3000, 1500, 3000.0, VALIDATION.SUSPICIOUS},
                {HORIZONTAL_OBROUND, TRANSDUCER, 1000, 3000, 1500, 3000.0, VALIDATION.FAILED},
                {HORIZONTAL_OBROUND, TRANSDUCER, 1500, 3000, 1000, 3000.0, VALIDATION.PASSED},
                {SMALL_HORIZONTAL, GAUGE_READER, -1, -1, 0, 100.0, VALIDATION.SUSPICIOUS},
                {SMALL_HORIZONTAL, GAUGE_READER, -1, -1, 0, 0.5, VALIDATION.FAILED}};
        // The obround rows swap diameter and width (1000/1500 fails, 1500/1000 passes). The two
        // gauge reader rows differ only in capacity (100 L against 0.5 L) and give SUSPICIOUS and
        // FAILED.
        for (Object[] c : cases) {
            tank.tankType = (XactUnit.TANK_TYPE) c[0];
            tank.sensorType = (XactUnit.SENSOR_TYPE) c[1];
            tank.tankDiameter = (int) c[2];
            tank.tankLength = (int) c[3];
            tank.tankWidth = (int) c[4];
            tank.tankCapacityL = (double) c[5];
            assertEquals(c[0] + " " + c[2] + "x" + c[3], c[6], Geometry.thisTankIsSane(tank));
        }
    }
}
