package com.belsadex.xactcomms;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Represents all data collected from and about a unit.
 */
public class XactUnit implements Serializable
{

    // unit definitions
    public static final int MAX_UNIT_FREQUENCY = 1300;

    // values for the size of various strings
    public static final int UNIT_MAX_DESCRIPTION_CHARS = 19;

    // values for various gain limits
    public static final int UNIT_MINIMUM_GAIN = 0;
    public static final int MIN_UNIT_GAIN = 0;

    // temperature values
    public static final double DEFAULT_TEMPERATURE_C = 15.6;

    // fill percentage limits
    public static final int MAX_PLAUSIBLE_FILL_PCT = 95;
    public static final int MIN_PLAUSIBLE_FILL_PCT = 0;

    public static final int MIN_VERT_TANK_RANGE_PCT = 4;

    // maximum tank capacity in liters (largest unsigned 32-bit value)
    public static final long UNIT_MAXIMUM_TANK_CAPACITY_L = 4294967295L;

    // maximum tank dimensions in mm (largest unsigned 16-bit value)
    public static final double UNIT_MAX_TANK_DIAMETER_MM = 65535;
    public static final double UNIT_MAX_TANK_LENGTH_MM = 65535;
    public static final double UNIT_MAX_TANK_WIDTH_MM = 65535;

    public static final int UNIT_MAX_PLAUSIBLE_DIAMETER_MM = 3685;

    // maximum clamp time
    public final int maxClampTime = 5000;

    public static final int SMALL_TANK_CLAMP_NOMINAL_MIN = 100;
    public static final int LARGE_TANK_CLAMP_NOMINAL_MIN = 200;

    public static final int SMALL_TANK_DELAY_DEFAULT = 50;
    public static final int LARGE_TANK_DELAY_DEFAULT = 100;

    public static final int SMALL_TANK_CLAMP_DEFAULT = 275;
    public static final int LARGE_TANK_CLAMP_DEFAULT = 600;

    // transport tank defaults
    public static final int TRANSPORT_DEFAULT_DELAYTIME = 50;
    public static final int TRANSPORT_DEFAULT_CLAMPTIME = 225;
    public static final int TRANSPORT_DEFAULT_MEDIUM_ID = 22;

    private static final String TAG = "XactUnit";
    private static final boolean D = false;

    // flash utility version that cannot flash the unit
    public static final double BROKEN_FLASH_UPDATE_REV = 0.3;

    // digital firmware revision whose frequency command does not set the frequency
    private static final double BROKEN_FREQUENCY_COMMAND_DIG_REV = 2.4;

    private static final double MIN_MAGNETORESISTIVE_DIG_REV = 3.21;
    private static final double MIN_EARLY_NOISE_DIG_REV = 3.16;
    private static final double MIN_EARLY_NOISE_XDUCER_REV = 5.9;
    private static final double MIN_TANK_CONTENTS_DIG_REV = 2.51;
    private static final double MIN_EXTRA_MEASUREMENTS_DIG_REV = 3.00;
    private static final double MIN_CALIBRATION_INTERRUPT_DIG_REV = 2.4;
    private static final double MIN_SMALL_VERT_TANK_DIG_REV = 2.31;
    private static final double MIN_GAUGE_READER_DIG_REV = 2.11;
    private static final double MIN_EVENT_TANK_DIG_REV = 1.21;
    private static final double MIN_SMALL_TANK_DIG_REV = 2.0;

    /**
     * This is computed when the class is initialized, from UnitConfigure.MM_PER_INCH. If that is
     * 25.4, the result is about 0.457.
     */
    public static final double REFILL_TANK_EVENT_THRESHOLD_RATIO = ((0.11615 / UnitConfigure.MM_PER_INCH) * 100);

    public static final int SMALL_TANK_GAIN_LT_210_MAX = 2;
    public static final int SMALL_TANK_GAIN_DEFAULT = 0;
    public static final int SMALL_TANK_GAIN_MID = 2;

    public static final int MIN_UNIT_SAVED_GAIN = 1;
    public static final int LARGE_TANK_GAIN_DEFAULT = 0;
    public static final int LARGE_TANK_GAIN_MID = 4;
    public static final int SMALL_TANK_GAIN_MAX = 5;
    public static final int LARGE_TANK_GAIN_MAX = 6;

    public static final byte[] DEFAULT_POST_COMMISSION_MESSAGES = {2};

    public static final int SMALL_TANK_FREQUENCY_MIN = 750;
    public static final int LARGE_TANK_FREQUENCY_MIN = 450;

    public long commissionDate;

    public String description;

    // digital card metadata
    /**
     * ESN is the Electronic Serial Number of a transmitter unit.
     */
    public int esn = -1;
    public int cust_id = -1;
    public boolean previouslyCommissioned = false;
    public String notes = "";
    /**
     * digitalFWVer is the firmware version of the transmitter.
     */
    public double digitalFWVer = -1;
    /**
     * transducerFWVer is the firmware version of the connected transducer.
     */
    public double transducerFWVer = -1;
    public double unitVoltage = 0;
    /**
     * measurement units used by the unit
     */
    public MEASUREMENT_UNITS measUnits = MEASUREMENT_UNITS.NOT_SET;
    public SENSOR_TYPE sensorType = SENSOR_TYPE.NA;
    public int gaugeMfr = -1;
    public int gaugeMaxVolt = -1;
    public short gaugeVoltOffset = -1;

    public int clampTime = -1;
    public int delayTime = -1;
    public int tankDiameter = -1;
    public int tankLength = -1;
    public int tankWidth = -1;
    public Geometry.TANK_END_TYPE tankEndType = Geometry.TANK_END_TYPE.NOT_SET;
    /**
     * tankCapacityL is the tank capacity in Liters, -1 when not set.
     */
    public double tankCapacityL = -1;
    public int gain = -1;
    public int burstWidth = -1;
    public Frequency frequency = new Frequency((short) -1);
    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException. Entries are only updated in place through their frequency
     * field, which keeps exactly 5 entries.
     */
    public final List<Frequency> good5 = Arrays.asList(
            new Frequency((short) 0), new Frequency((short) 0), new Frequency((short) 0), new Frequency((short) 0), new Frequency((short) 0));
    public final List<Frequency> bad5 = Arrays.asList(
            new Frequency((short) 0), new Frequency((short) 0), new Frequency((short) 0), new Frequency((short) 0), new Frequency((short) 0));
    public long transducerSN = -1;
    /**
     * Refill alarm as the user inputs it (percentage); the height is the calculated
     * level that causes that alarm
     */
    public int refillAlarmPct = -1;
    public short refillAlarmHeight = -1;
    /**
     * Critical alarm as the user inputs it (percentage); the height is the calculated
     * level that causes that alarm
     */
    public int critAlarmPct = -1;
    public short critAlarmHeight = -1;
    public short refillEventHeightChange = -1;
    public int postCommMsgs = -1;
    public int hoursToAvgTemp = -1;
    public TANK_TYPE tankType = TANK_TYPE.NOT_SET;
    public MONITOR_TYPE smallTankMonType = MONITOR_TYPE.UNKNOWN;
    public int minBurstWidth = -1;
    public int maxGain = -1;
    public int midGain = -1;
    public int minClampTime = -1;
    public int minDelayTime = -1;
    /**
     * The fixed maximum delay is the same for every tank type. Only the minimum and the default
     * come from setTransducerDefaults.
     */
    public final int maxDelayTime = 200;
    public int defaultClampTime = -1;
    public int nominalMinClampTime = -1;
    public int defaultDelayTime = -1;
    public int defaultGain = -1;
    public int minTransducerFrequency = -1;
    public int maxTransducerFrequency = -1;
    public int transmitDays = -1;
    public long transmitHours = -1;
    public long extraTransmitHours = -1;
    public int transmitMinute = -1;
    public double longitude = -1;
    public double latitude = -1;
    // location accuracy in km, 9999 when unknown
    public double locationAccuracyKM = 9999;
    public RADIO_CHANNEL channel = RADIO_CHANNEL.A;

    // last measured temperature
    public double currentTemperatureC = -128;

    // the calibration states
    public boolean readyToCalibrate = false;
    public boolean inCalibration = false;
    public boolean requestCalibrationCancel = false;
    public int calibrationPass = 0;
    public int calibrationTargetFill = -1;
    public int calibrationResultTOF = -1;
    public short calibrationTargetTOF = -1;
    public short calibrationBounds = -1;
    public boolean calibrationVerifyFailed = false;
    public int calibrationVerifyTries = -1;
    public int calibrationVerifyGood = -1;

    /**
     * A flag to indicate if the tank fill is unknown.
     */
    public boolean unknownFill = false;

    public int testGain = -1;
    public Frequency testFreq = new Frequency((short) -1);
    public int testTargetTOF = -1;
    public byte vertGaugeRangeStart = 10;
    public byte vertGaugeRangeEnd = 0;

    /**
     * Unlike good5, this list can grow, and nothing here limits how many it holds.
     */
    public final ArrayList<Frequency> extraGood5 = new ArrayList<>();
    public MediaPhysics.Medium tankMedium = null;
    public RECTOVAL_TYPE rectovalType = RECTOVAL_TYPE.NONE;
    public double flashUtilityVersion = 0;
    public byte[] dstParams = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public final ArrayList<Frequency> theFrequencies = new ArrayList<>();

    public int testedFrequencies = 0;
    public int measurementTimeQuadrant = -1;
    public boolean mustReCommission = false;
    public boolean valuesWritten = false;

    // test ping results
    public int testPingNumTries = -1;
    public int testPingNumGood = -1;
    public boolean testPingPass = false;

    /**
     * Creates a unit with the default tank medium for the given context.
     */
    public XactUnit(Context theContext) {
        // The default medium is set at construction so the fill calculations have a medium before
        // setUnitDefaults runs.
        tankMedium = MediaPhysics.getDefaultMedium(theContext);
    }

    // These determine what functions are available
    enum CAPABILITY {
        SMALL_TANK, DST_SUPPORT, EVENT_MODE, GAUGE_READER, VERTICAL, INTERRUPT, CONTENTS,
        MAGNETORESISTIVE, EARLY_NOISE, TIME_ZONE, EXTRA_MEASUREMENTS, MEASUREMENT_TIME_COMMAND,
        TRANSDUCER_POWER, SMALL_TANK_HIGH_GAIN, SMALL_TANK_TYPES
    }

    /**
     * hasCapability
     *
     * @param checkSupported capability to check if supported for this unit instance
     * @return result of the check
     */
    public boolean hasCapability(CAPABILITY checkSupported) {
        // The fields start at -1, so a unit whose firmware versions were never read fails every
        // version check here.
        boolean retVal = false;
        switch (checkSupported) {
            case SMALL_TANK:
                retVal = this.digitalFWVer >= MIN_SMALL_TANK_DIG_REV;
                break;
            case EVENT_MODE:
                // Only LARGE is excluded, so NOT_SET still passes when the firmware is new enough.
                retVal = ((this.tankType != TANK_TYPE.LARGE) && (this.digitalFWVer >= MIN_EVENT_TANK_DIG_REV));
                break;
            case DST_SUPPORT:
                retVal = this.digitalFWVer >= MIN_EVENT_TANK_DIG_REV;
                break;
            case GAUGE_READER:
                retVal = this.digitalFWVer >= MIN_GAUGE_READER_DIG_REV;
                break;
            case VERTICAL:
                retVal = this.digitalFWVer >= MIN_SMALL_VERT_TANK_DIG_REV;
                break;
            case MAGNETORESISTIVE:
                retVal = this.digitalFWVer >= MIN_MAGNETORESISTIVE_DIG_REV;
                break;
            case EARLY_NOISE:
                retVal = (this.digitalFWVer >= MIN_EARLY_NOISE_DIG_REV) && (this.transducerFWVer >= MIN_EARLY_NOISE_XDUCER_REV);
                break;
            case INTERRUPT:
                retVal = this.digitalFWVer >= MIN_CALIBRATION_INTERRUPT_DIG_REV;
                break;
            case CONTENTS:
                retVal = this.digitalFWVer >= MIN_TANK_CONTENTS_DIG_REV;
                break;
            case TIME_ZONE:
                retVal = this.digitalFWVer >= MIN_TANK_CONTENTS_DIG_REV;
                break;
            case EXTRA_MEASUREMENTS:
                retVal = this.digitalFWVer >= MIN_EXTRA_MEASUREMENTS_DIG_REV;
                break;
            case MEASUREMENT_TIME_COMMAND:
                retVal = this.digitalFWVer >= MIN_TANK_CONTENTS_DIG_REV;
                break;
            case SMALL_TANK_HIGH_GAIN:
                retVal = this.digitalFWVer >= MIN_GAUGE_READER_DIG_REV;
                break;
            case TRANSDUCER_POWER:
                // This needs both a small tank type and the early-noise digital revision. The
                // transducer revision is not checked here.
                retVal = (this.tankType.isSmallType) && (this.digitalFWVer >= MIN_EARLY_NOISE_DIG_REV);
                break;
            case SMALL_TANK_TYPES:
                retVal = (this.tankType.isSmallType) && (this.digitalFWVer >= MIN_TANK_CONTENTS_DIG_REV);
                break;
            default:
                break;
        }
        return retVal;
    }

    /**
     * hasBrokenFlashUtility - does the flash utility not work on this unit?
     *
     * @return result of the check
     */
    public boolean hasBrokenFlashUtility() {
        // This is an exact double comparison, so only a stored value equal to 0.3 matches. The
        // default 0 never matches.
        return (this.flashUtilityVersion == XactUnit.BROKEN_FLASH_UPDATE_REV);
    }

    /**
     * hasBrokenFrequencyCommand - does the frequency command fail to actually work on this unit?
     *
     * @return result of the check
     */
    public boolean hasBrokenFrequencyCommand() {
        // This is an exact comparison against 2.4. Newer and older revisions both return false.
        return (this.digitalFWVer == XactUnit.BROKEN_FREQUENCY_COMMAND_DIG_REV);
    }

    public boolean doublesFrequency() {
        // This is true below 2.51, including the -1 unset value.
        return this.digitalFWVer < MIN_TANK_CONTENTS_DIG_REV;
    }

    public int gain_dB() {
        return UnitCommands.getGainDB(this.gain);
    }

    /**
     * setTransducerDefaults
     * Sets the gain, clamp, delay, burst width and frequency limits and defaults
     * for the tank type and firmware revision.
     */
    public void setTransducerDefaults() {
        // Limits depend on both tankType and digitalFWVer, so set both before calling.
        // setUnitDefaults copies defaultClampTime and defaultDelayTime, so this has to run first,
        // or clampTime and delayTime stay at -1.
        if (this.tankType.isSmallType) {
            if (!this.hasCapability(CAPABILITY.SMALL_TANK_HIGH_GAIN)) {
                midGain = 1;
                maxGain = SMALL_TANK_GAIN_LT_210_MAX;
            } else {
                midGain = SMALL_TANK_GAIN_MID;
                maxGain = SMALL_TANK_GAIN_MAX;
            }
            defaultGain = SMALL_TANK_GAIN_DEFAULT;
            minClampTime = 50;
            defaultClampTime = SMALL_TANK_CLAMP_DEFAULT;
            nominalMinClampTime = SMALL_TANK_CLAMP_NOMINAL_MIN;
            defaultDelayTime = SMALL_TANK_DELAY_DEFAULT;
            minDelayTime = 50;
            minBurstWidth = 8;
            minTransducerFrequency = SMALL_TANK_FREQUENCY_MIN;
        } else {
            midGain = LARGE_TANK_GAIN_MID;
            maxGain = LARGE_TANK_GAIN_MAX;
            defaultGain = LARGE_TANK_GAIN_DEFAULT;
            minClampTime = 100;
            defaultClampTime = LARGE_TANK_CLAMP_DEFAULT;
            defaultDelayTime = LARGE_TANK_DELAY_DEFAULT;
            nominalMinClampTime = LARGE_TANK_CLAMP_NOMINAL_MIN;
            minDelayTime = 50;
            minBurstWidth = 50;
            minTransducerFrequency = LARGE_TANK_FREQUENCY_MIN;
        }
        maxTransducerFrequency = MAX_UNIT_FREQUENCY;
    }

    /**
     * setUnitDefaults
     *
     * @param theContext Android context
     * @param theDefaults default unit settings
     */
    public void setUnitDefaults(Context theContext, UnitDefaults theDefaults) {
        smallTankMonType = MONITOR_TYPE.UNKNOWN;
        // These override the field initializers of 10 and 0 with a full 0 to 100 range.
        vertGaugeRangeStart = 0;
        vertGaugeRangeEnd = 100;

        clampTime = defaultClampTime;
        delayTime = defaultDelayTime;
        refillAlarmPct = theDefaults.refill_alarm;
        critAlarmPct = theDefaults.critical_alarm;
        gaugeVoltOffset = 0;
        gaugeMfr = -1;
        // The location is cut to descriptionBytes characters. Because the comparison uses
        // String.length(), it counts chars, not encoded bytes.
        if (theDefaults.location.length() > UnitCommands.descriptionBytes(this)) {
            this.description = theDefaults.location.substring(0, UnitCommands.descriptionBytes(this));
        } else {
            this.description = theDefaults.location;
        }
        this.transmitDays = theDefaults.scheduled_days;
        this.transmitHours = theDefaults.scheduled_hours;
        this.extraTransmitHours = theDefaults.scheduled_extra_hours;
        this.tankCapacityL = -1;
        this.tankDiameter = -1;
        this.tankEndType = Geometry.TANK_END_TYPE.NOT_SET;
        this.tankLength = -1;
        this.tankWidth = -1;
        // Every small tank type falls back to SMALL_HORIZONTAL. LARGE and NOT_SET are left as they
        // are.
        if (this.tankType.isSmallType) {
            this.tankType = TANK_TYPE.SMALL_HORIZONTAL;
        }
        this.tankMedium = MediaPhysics.getDefaultMedium(theContext);

        this.gaugeMfr = theDefaults.gauge_type;
    }

    /**
     * calculatePctFillFromTOF - calculates the fill percentage of the tank from a time of flight
     *
     * @param timeOfFlightUS  time of flight in microseconds
     * @param temperatureC    current temperature in celsius
     * @param theMedium medium used to calculate the fluid height for the temperature
     * @return The calculated fill percentage, rounded to the nearest int.
     */
    public int calculatePctFillFromTOF(int timeOfFlightUS, double temperatureC, MediaPhysics.Medium theMedium) {
        int liquidHeight = theMedium.calculateHeightFromTOF(timeOfFlightUS, temperatureC);
        // The volume is divided by 1,000,000 so it matches tankCapacityL in liters. For example,
        // 500,000,000 for a 1000 L tank gives 100 * 500,000,000 / 1,000,000,000 = 50.
        // tankCapacityL must be set first, because the -1 default gives a negative percentage.
        return (int) Math.round((100d * Geometry.calculateVolumeFromHeight(liquidHeight, this)) / (1000000 * this.tankCapacityL));
    }

    /**
     * calculateMinPct
     * calculate the minimum fill percentage from clamp time set in the transducer that is recognizable
     *
     * @return minimum calculated fill for tank
     */
    public int calculateMinPct() {
       return this.calculateMinPct(this.tankMedium);
    }

    public int calculateMinPct(MediaPhysics.Medium theMedium) {
        // The time of flight is at least TRANSPORT_DEFAULT_CLAMPTIME. For example, clamp 100 plus
        // delay 50 gives 150, so 225 is used, while clamp 275 plus delay 50 gives 325. The height
        // uses DEFAULT_TEMPERATURE_C, not the measured temperature.
        int minUSTOF = ((XactUnit.TRANSPORT_DEFAULT_CLAMPTIME <= (this.clampTime + this.delayTime)) ? (this.clampTime + this.delayTime) : XactUnit.TRANSPORT_DEFAULT_CLAMPTIME);
        int minHeight = theMedium.calculateHeightFromTOF(minUSTOF, DEFAULT_TEMPERATURE_C);
        // This uses the same 1,000,000 scaling as calculatePctFillFromTOF, and it also needs
        // tankCapacityL to be set.
        return (int) Math.round((Geometry.calculateVolumeFromHeight(minHeight, this) / 1000000.0) / this.tankCapacityL * 100);
    }

    /**
     * isUnitCommissioned
     *
     * @param isAdmin whether customer id 1 counts as commissioned
     * @return is the unit commissioned
     */
    public boolean isUnitCommissioned(boolean isAdmin) {
        // An id of -1, 0, 25 or 65535 always counts as not commissioned. An id of 1 counts only
        // when isAdmin is true.
        return !((this.cust_id == -1) || (this.cust_id == 0) ||
                ((this.cust_id == 1) && !isAdmin) ||
                (this.cust_id == 25) ||
                (this.cust_id == 65535));
    }

    /**
     * getGood5Str
     *
     * @return String of a list of 5 known good frequencies
     */
    public String getGood5Str() {
        String g5str = "";
        // Exactly 5 entries are read, and every value is followed by a comma, so the result looks
        // like "800,820,0,0,0,".
        for (byte j = 0; j < 5; j++) {
            g5str += String.format(Locale.ENGLISH, "%d,", this.good5.get(j).frequency);
        }
        return g5str;
    }

    /**
     * getBad5Str
     *
     * @return String of list of 5 known bad frequencies
     */
    public String getBad5Str() {
        String b5str = "";
        for (byte j = 0; j < 5; j++) {
            b5str += String.format(Locale.ENGLISH, "%d,", this.bad5.get(j).frequency);
        }
        return b5str;
    }

    /**
     * getRadioChannel - Determine if Channel A can be selected
     *
     * @return channel to use
     */
    public RADIO_CHANNEL getRadioChannel() {
        RADIO_CHANNEL retVal;
        // Channel A is used only inside its polygon and when the RAS proximity check passes.
        // Everywhere else Channel C is used, including an unset location of -1, -1.
        if (ChannelSelect.inChannelAPolygon(latitude, longitude)) {
            // is Channel A inhibited by RAS proximity?
            if (RAS_Proximity.areWeTooClose(latitude, longitude, locationAccuracyKM)) {
                // use Channel C
                retVal = RADIO_CHANNEL.C;
            } else {
                // no, use Channel A
                retVal = RADIO_CHANNEL.A;
            }
        } else {
            // default to Channel C
            retVal = RADIO_CHANNEL.C;
        }
        return retVal;
    }

    /**
     * checkSpecialCase - maps customer 35 to another customer id for specific ESNs.
     *
     * @param cust_id customer id from commissioning DB
     * @param esn     unit ESN
     * @return customer id unchanged unless customer 35 and the ESN is one of the listed units
     */
    public static int checkSpecialCase(int cust_id, int esn) {
        int retVal = cust_id;
        // Only customer 35 is remapped. Every other id is returned as it was passed in.
        if (cust_id == 35) {
            if (esn == 991589) {
                retVal = 37;
            } else if ((esn == 968838) ||
                    (esn == 977252) ||
                    (esn == 959168) ||
                            ( esn == 988242 ) ||
                            ( esn == 991365 ) ||
                            ( esn == 989518 ) ) {
                retVal = 38;
            } else if ((esn == 970254) ||
                    (esn == 977243) ||
                    (esn == 959240) ||
                    (esn == 977353) ||
                    (esn == 959222) ||
                            ( esn == 985102 ) ||
                            ( esn == 988240 ) ||
                            ( esn == 988170 ) ||
                            ( esn == 988162 ) ) {
                retVal = 39;
            }
            else if ( esn == 990498 ||
                    esn == 991649 ||
                    esn == 989750 ||
                    esn == 990629 ) {
                retVal = 40;
            }
        }
        return retVal;
    }

    /**
     * MEASUREMENT_UNITS - english or metric (as used in codes)
     */
    enum MEASUREMENT_UNITS {
        NOT_SET(-1),
        US_ENGLISH(0),
        METRIC(1);
        public final int id;

        private MEASUREMENT_UNITS(int th_id) {
            this.id = th_id;
        }

        /**
         * An id with no match returns NOT_SET instead of throwing.
         */
        public static MEASUREMENT_UNITS getById(int id) {
            MEASUREMENT_UNITS retType = NOT_SET;
            for (MEASUREMENT_UNITS val : values()) {
                if (val.id == id) {
                    retType = val;
                    break;
                }
            }
            return retType;
        }
    }

    /**
     * SENSOR_TYPE
     */
    enum SENSOR_TYPE {
        NA(-1),
        NOT_CONNECTED(1),
        TRANSDUCER(3),
        GAUGE_READER(2);
        public final int id;

        private SENSOR_TYPE(int th_id) {
            this.id = th_id;
        }

        /**
         * An id with no match returns NA. The ids are not in declaration order.
         */
        public static SENSOR_TYPE getById(int id) {
            SENSOR_TYPE retType = NA;
            for (SENSOR_TYPE val : values()) {
                if (val.id == id) {
                    retType = val;
                    break;
                }
            }
            return retType;
        }
    }

    /**
     * TANK_TYPE
     */
    enum TANK_TYPE {
        //                 id, hasWidth, firmwareType, isSmallType
        NOT_SET(-1, false, -1, false),
        /**
         * firmwareType is the value sent to the unit, and every small type shares 5. isSmallType
         * decides which defaults and capabilities apply.
         */
        LARGE(4, false, 4, false),
        SMALL_HORIZONTAL(5, false, 5, true),
        VERTICAL(6, false, 5, true),
        RECTANGULAR(7, true, 5, true),
        ELLIPTICAL_TRANSPORT(8, true, 5, true),
        HORIZONTAL_OBROUND(9, true, 5, true),
        RECTOVAL_TRANSPORT(10, false, 5, true);
        public final int id;
        public final boolean hasWidth;
        public final int firmwareType;
        public final boolean isSmallType;

        private TANK_TYPE(int th_id, boolean hasWidth, int firmwareType, boolean isSmallType) {
            this.id = th_id;
            this.hasWidth = hasWidth;
            this.firmwareType = firmwareType;
            this.isSmallType = isSmallType;
        }

        /**
         * An id with no match returns NOT_SET.
         */
        public static TANK_TYPE getById(int id) {
            TANK_TYPE retType = NOT_SET;
            for (TANK_TYPE val : values()) {
                if (val.id == id) {
                    retType = val;
                    break;
                }
            }
            return retType;
        }
    }

    /**
     * MONITOR_TYPE is for small tanks
     */
    enum MONITOR_TYPE {
        UNKNOWN(-1),
        /**
         * The ids are the character codes of 'S' and 'E', so getById expects those codes and not
         * ordinals.
         */
        SCHEDULED('S'),
        EVENT('E');
        public final int id;

        private MONITOR_TYPE(int th_id) {
            this.id = th_id;
        }

        /**
         * An id with no match returns UNKNOWN.
         */
        public static MONITOR_TYPE getById(int id) {
            MONITOR_TYPE retType = UNKNOWN;
            for (MONITOR_TYPE val : values()) {
                if (val.id == id) {
                    retType = val;
                    break;
                }
            }
            return retType;
        }
    }

    /**
     * radio channels
     */
    enum RADIO_CHANNEL {
        A("A", UnitCommands.SET_CHANNEL_A),
        C("C", UnitCommands.SET_CHANNEL_C);

        public final String str;
        public final byte[] command;

        private RADIO_CHANNEL(String th_str, byte[] th_command) {
            this.str = th_str;
            this.command = th_command;
        }

        /**
         * The match ignores case. A name with no match returns A, and so does null, because
         * equalsIgnoreCase(null) is false.
         */
        public static RADIO_CHANNEL getByName(String name) {
            RADIO_CHANNEL retType = A;
            for (RADIO_CHANNEL val : values()) {
                if (val.str.equalsIgnoreCase(name)) {
                    retType = val;
                    break;
                }
            }
            return retType;
        }
    }

    int generateTransmitMinute() {
        // Generate the minutes after the hour to transmit,
        // within the measurement time quadrant when one is set
        Random randMinute = new Random();
        // nextInt(59) gives minutes 0 through 58. With a quadrant, the minute is quadrant * 15
        // plus 0 through 13, so quadrant 2 gives 30 through 43.
        return (this.measurementTimeQuadrant == -1) ? randMinute.nextInt(59) : (this.measurementTimeQuadrant * 15) + randMinute.nextInt(14);
    }

    public void setTransmitMinute() {
        this.transmitMinute = generateTransmitMinute();
    }

    enum RECTOVAL_TYPE {
        NONE,
        TRANSPORT_7500,
        TRANSPORT_15K
    }

    /**
     * assimilateBundle() - store the data from command responses in
     * the object so calibration has access.
     *
     * @param data the bundle that is the base to assimilate
     */
    public void assimilateBundle(Bundle data) {
        if (data.containsKey("tTyp")) {
            // An id with no matching TANK_TYPE turns into NOT_SET.
            this.tankType = TANK_TYPE.getById(data.getByte("tTyp"));
        }
        if (data.containsKey("gb5")) {
            short[] tmpVals = data.getShortArray("gb5");
            if (tmpVals != null) {
                // "gb5" must hold at least 10 shorts. Indexes 0 to 4 are the good frequencies and
                // 5 to 9 are the bad ones. A shorter array throws ArrayIndexOutOfBoundsException
                // after some entries have already been overwritten.
                for (int i = 0; i < 5; i++) {
                    this.good5.get(i).frequency = tmpVals[i];
                }
                for (int i = 0; i < 5; i++) {
                    this.bad5.get(i).frequency = tmpVals[i + 5];
                }
            }
        }
        if (data.containsKey("MsTOF")) {
            // The temperature is read and stored before the fill is calculated because the fill,
            // the volume and the height all use currentTemperatureC. If the bundle has "MsTOF" but
            // no "MsTmp", Bundle.getInt returns 0, and that raw 0 is what gets converted.
            this.currentTemperatureC = UnitCommands.getTempFromInt(data.getInt("MsTmp"));
            this.currentFillPct = this.calculatePctFillFromTOF(data.getInt("MsTOF"), this.currentTemperatureC, this.tankMedium);
            this.currentFillVolumeL = (Geometry.calculateVolumeFromHeight(this.tankMedium.calculateHeightFromTOF(data.getInt("MsTOF"), this.currentTemperatureC), this) / 1000000.0);
            this.calibrationResultTOF = data.getInt("MsTOF");
        }
        if (data.containsKey("MsHV")) {
            this.currentGaugeReadingmV = data.getInt("MsHV");
        }
        if (data.containsKey("TNTs")) {
            this.testPingNumTries = data.getInt("TNTs");
        }
        if (data.containsKey("TNGd")) {
            this.testPingNumGood = data.getInt("TNGd");
        }
        if (data.containsKey("TRP")) {
            this.testPingPass = data.getBoolean("TRP");
        }
    }

    /**
     * These are filled only by assimilateBundle when "MsTOF" or "MsHV" is present. Until then they
     * keep the Java default of 0.
     */
    public double currentFillVolumeL;
    public int currentGaugeReadingmV;
    public int currentFillPct;
}
