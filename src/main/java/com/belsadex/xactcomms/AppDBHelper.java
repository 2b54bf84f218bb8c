/*
 * Keeps the app's local SQLite store of tested units, the activation key, firmware update records
 * and gauge voltage tables, all behind one shared helper that holds a single open database handle.
 * createDatabase must run first: it opens the file under the app's files directory (or creates
 * it), brings the schema to version 10 through onUpgrade, and checks the gauge range table,
 * rebuilding it once if it is invalid. After that the unit methods read and write one row per ESN,
 * the firmware methods list, check and label update records, and the gauge methods convert between
 * gauge voltage and fill percentage. openDatabase and the guards in a few methods reopen the same
 * file if the handle was closed.
 */
package com.belsadex.xactcomms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Static Singleton class for use throughout the app
 */
class AppDBHelper extends SQLiteOpenHelper {
    /**
     * DB_NAME and DB_PATH are joined under the app's private files directory, giving filesDir +
     * /databases/ + xact_comms; checkDatabase, createDatabase and doOpenDB each build this same
     * path, so changing either constant moves the file for all three.
     */
    private final static String DB_NAME = "xact_comms";
    private final static String DB_PATH = "/databases/";
    /**
     * Schema version stamped on a fresh file by createDatabase and the target of every onUpgrade
     * call. Raising it needs both a new oldVersion step in onUpgrade and the matching column in
     * createDatabase's CREATE TABLE, or new and upgraded installs end up with different columns.
     */
    final private static int APP_DATABASE_VERSION = 10;
    final private static String TAG = "AppDatabaseHelper";
    private final static boolean D = false;
    /**
     * 2,700,000 ms is 45 minutes, the window after commissioning in which
     * UnitStatus.getVerificationStatus reports TOO_SOON for a unit that is still NOT_VERIFIED.
     */
    private final static long COMMISSION_DELAY_TIME_MS = 2700000L;
    /**
     * 300,000 ms is 5 minutes; saveCommissionedDate subtracts the 45-minute delay and adds this
     * back for commissioning without the radio, so that unit's TOO_SOON window lasts about 5
     * minutes instead of 45.
     */
    private final static long COMMISSION_PUSH_DELAY_TIME_MS = 300000L;
    /**
     * 5,184,000,000 ms is 60 days; the L suffix is required because the value is larger than the
     * int maximum of 2,147,483,647.
     */
    final static long COMMISSION_RECHECK_TIME_MS = 5184000000L;

    //region DB Table definitions and Columns
    // App Data Table and Columns
    private final static String APP_TABLE = "app_data";
    /**
     * app_data holds the activation key; updateActivationString inserts it when the table is empty
     * and otherwise overwrites the key in every row, and isAppActive reads it back with
     * simpleQueryForString.
     */
    private final static String APP_KEY_COL = "app_key";
    // Unit Table
    private final static String UNIT_DATA_TABLE = "unit_data";
    /**
     * The ESN column is declared TEXT and is the lookup key of every unit method: each one binds
     * String.valueOf(esn) against it, and the unique index named below allows only one row per
     * ESN.
     */
    private final static String ESN_COL = "ESN";
    private final static String CUST_ID_COL = "custID";
    private final static String DESCRIPTION_COL = "description";
    private final static String NOTES_COL = "unitNotes";
    private final static String CREATE_DATE_COL = "creationDate";
    private final static String COMMISSION_DATE_COL = "commissionedDate";
    /**
     * Holds a COMMISSION_STATUS id; addESN starts each new row at NOT_VERIFIED,
     * updateCommissionVerification moves it, and getUnitList sorts on it ascending.
     */
    private final static String WEB_VERIFIED_COL = "webVerified";
    private final static String TRANSDUCER_VER_COL = "xducerVer";
    private final static String DIGITAL_VER_COL = "digitalVer";
    private final static String VOLTAGE_COL = "lastVoltage";
    private final static String CHANNEL_COL = "channel";
    private final static String MEASUREMENT_UNITS_COL = "measurementUnits";
    private final static String TANK_TYPE_COL = "tankType";
    private final static String GAUGE_TYPE_COL = "gaugeMfr";
    private final static String SENSOR_TYPE_COL = "sensorType";
    /**
     * Gauge maximum voltage and voltage offset are written by saveGaugeSettings, saveUnitSettings
     * and saveUnitNewSettings together with the gauge type.
     */
    private final static String GAUGE_MAX_VOLTS_COL = "gaugeMaxVolt";
    private final static String GAUGE_VOLT_OFFSET_COL = "gaugeVoltOffset";
    private final static String CLAMP_TIME_COL = "clampTime";
    private final static String DELAY_TIME_COL = "delayTime";
    private final static String TANK_DIAMETER_COL = "tankDiameter";
    private final static String TANK_LENGTH_COL = "tankLength";
    private final static String TANK_END_COL = "tankEndType";
    private final static String TANK_CAPACITY_COL = "tankCapacityL";
    private final static String GAIN_COL = "gain";
    private final static String BURST_WIDTH_COL = "burstWidth";
    private final static String FREQUENCY_COL = "frequency";
    private final static String GOOD_5_COL = "good5";
    private final static String BAD_5_COL = "bad5";
    private final static String TRANSDUCER_SN_COL = "transducerSN";
    /**
     * Transmit days, hours and minutes hold the unit's reporting schedule; hours is read back as a
     * long by getCommissionUnit, while days and minutes are read as ints.
     */
    private final static String TRANSMIT_HOURS_COL = "transmitHours";
    private final static String EXTRA_TRANSMIT_HOURS_COL = "extraTransmitHours";
    private final static String TRANSMIT_MINUTES_COL = "transmitMinutes";
    private final static String TRANSMIT_DAYS_COL = "transmitDays";
    private final static String TEMP_AVG_HOURS_COL = "hoursToAvgTemp";
    private final static String SMALL_TANK_MON_TYPE_COL = "smallTankMonType";
    private final static String REFILL_ALARM_COL = "minAlarmPct";
    private final static String REFILL_ALARM_HEIGHT_COL = "minAlarmHeight";
    private final static String EVENT_CHANGE_HEIGHT_COL = "eventChangeHeight";
    private final static String CRIT_ALARM_COL = "critAlarmPct";
    private final static String CRIT_ALARM_HEIGHT_COL = "critAlarmHeight";
    private final static String POST_COMM_MESSAGES_COL = "postCommMsgs";
    private final static String LATITUDE_COL = "latitude";
    private final static String LONGITUDE_COL = "longitude";
    private final static String LOCATION_ACCURACY_COL = "locationAccuracyKM";
    private final static String CALIBRATE_DATE_COL = "calibratedDate";
    private final static String CALIBRATION_SUCCESS_COL = "calibrationSuccess";
    private final static String CALIBRATION_TOF_COL = "calibrationTOF";
    /**
     * Daylight-saving parameters: saveDSTString writes them as hex text, while saveUnitNewSettings
     * and saveChangeBatterySettings put the dstParams field as it is.
     */
    private final static String DST_SETTINGS_COL = "unitDSTString";
    private final static String BATTERY_REPLACE_DATE_COL = "batteryReplaceDate";
    private final static String TANK_MEDIUM_COL = "tankMedium";
    private final static String TANK_MEDIUM_DENSITY_COL = "tankMediumDensity";
    /**
     * Added by the version 3 upgrade step with default -1; getAlarmTimeQuadrant and
     * getCommissionUnit read it back as the unit's measurement time quadrant.
     */
    private final static String ALARM_TIME_QUADRANT_COL = "alarmTimeQuadrant";
    /**
     * Vertical gauge range start and end percentages, added by the version 10 step with default
     * -1; they are written and read only for gauge-reader units on vertical tanks.
     */
    private final static String VERTICAL_RANGE_START_COL = "vertGaugeRangeStart";
    private final static String VERTICAL_RANGE_END_COL = "vertGaugeRangeEnd";
    private final static String TANK_WIDTH_COL = "tankWidth";
    // Gauge Types Table
    final static String GAUGE_TYPES_TABLE = "gauge_types";
    /**
     * Gauge type id, shared by gauge_types and gauge_ranges so each range row belongs to one gauge
     * type; the conversion methods match the caller's gaugeMfr value against it.
     */
    final static String GAUGE_TYPE_ID_COL = "gauge_type_id";
    final static String GAUGE_TYPE_NAME_COL = "gauge_type_name";
    final static String GAUGE_TYPE_MIN_VOLTS_COL = "min_voltage";
    final static String GAUGE_TYPE_MAX_VOLTS_COL = "max_voltage";
    final static String GAUGE_TYPE_MIN_PCT_COL = "min_pct";
    final static String GAUGE_TYPE_MAX_PCT_COL = "max_pct";
    /**
     * Supply voltage in tenths of a volt, carried into Gauge.supply_decivolts by getGaugeList.
     */
    final static String GAUGE_TYPE_SUPPLY_V_COL = "supply_decivolts";
    /**
     * Event trigger level in millivolts, carried into Gauge.refill_millivolts by getGaugeList.
     */
    final static String GAUGE_TYPE_EVENT_TRIGGER_MV_COL = "event_trigger_millivolts";
    //Gauge Ranges Table
    final static String GAUGE_RANGES_TABLE = "gauge_ranges";
    /**
     * Each gauge_ranges row maps one voltage span of a gauge type onto one fill-percentage span;
     * both conversion methods interpolate linearly inside a single row.
     */
    final static String GAUGE_RANGES_MIN_VOLTS_COL = "volt_min";
    final static String GAUGE_RANGES_MAX_VOLTS_COL = "volt_max";
    final static String GAUGE_RANGES_MIN_PCT_COL = "pct_min";
    final static String GAUGE_RANGES_MAX_PCT_COL = "pct_max";
    //Firmware Updates Table
    private final static String FIRMWARE_TABLE = "fw_updates";
    private final static String FIRMWARE_ID_COL = "fw_id";
    /**
     * 1 while an update is on offer, 0 after deactivateFW; every query that lists or counts
     * offered updates filters on the value 1.
     */
    private final static String FIRMWARE_ACTIVE_COL = "fw_active";
    private final static String FIRMWARE_VERSION_COL = "fw_version";
    private final static String FIRMWARE_FILENAME_COL = "fw_file_name";
    /**
     * The valid-from and valid-to values bound the unit firmware versions an update applies to:
     * fwUpdateOptions keeps a row only when from is at most, and to is at least, the unit's
     * current version.
     */
    private final static String FIRMWARE_VALID_FROM_COL = "fw_valid_from";
    private final static String FIRMWARE_VALID_TO_COL = "fw_valid_to";
    private final static String FIRMWARE_TYPE_COL = "fw_type";
    /**
     * Tank type of digital firmware; getFlashCommand chooses a different command byte for type 4,
     * and Firmware prefixes labels for types 4 and 5.
     */
    private final static String FIRMWARE_TANK_TYPE_COL = "fw_tank_type";
    /**
     * Sensor type id of the firmware, or -1 to match every sensor type in fwUpdateOptions.
     */
    private final static String FIRMWARE_SENSOR_TYPE_COL = "fw_sensor_type";
    private final static String FIRMWARE_CRC_COL = "fw_crc";
    //ESN Customer Change Table
    private final static String CHANGE_ESN_TABLE = "change_esn";
    // Unit Table Indices
    private final static String UNIT_TABLE_IDX = "ESN_idx";
    private final static String UNIT_TABLE_IDX_COL_STR = ESN_COL + " ASC";
    //endregion

    //region Private Member Fields

    private static AppDBHelper appDBInstance = null;
    /**
     * The single handle used by every query in this class. checkDatabase, createDatabase and
     * doOpenDB assign it, and the other methods dereference it directly, so createDatabase has to
     * succeed before any of them are called.
     */
    private SQLiteDatabase xactDB;


    //endregion

    //region Constructor

    /**
     * This method is called to retrieve an instance of the database helper class, it calls the private
     * constructor which will create the class on the first invocation but return the extant class on each
     * subsequent invocation.
     *
     * @param theContext The context of the activity class
     * @return an instance of the AppDBHelper
     */
    public static AppDBHelper getInstance(Context theContext) {
        if (appDBInstance == null) {
            appDBInstance = new AppDBHelper(theContext);
        }
        return (appDBInstance);
    }

    /**
     * This method is a private constructor to ensure only one instance of the class it created, and is invoked
     * by getInstance if and only if there is no extant instance of the class.
     *
     * @param context The context of the activity class
     */
    private AppDBHelper(Context context) {
        // SQLiteOpenHelper is given no database name; the app's file is instead opened by path in
        // checkDatabase, createDatabase and doOpenDB, and checkDatabase calls onUpgrade itself.
        super(context, null, null, APP_DATABASE_VERSION);
    }

    //endregion

    //region Superclass Overrdies

    /**
     * Not used; the database is created and opened directly by createDatabase and openDatabase.
     *
     * @param sqLiteDatabase A reference to the database
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * This method upgrades the database schema and gauge data from oldVersion to newVersion.
     *
     * @param db         A reference to the database
     * @param oldVersion Version before change
     * @param newVersion Version to change to
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs only for files older than its version, so an old file passes through
        // every later step in order; a version 4 file, for example, gets the steps for 5 through
        // 10. ALTER failures are caught and ignored, so re-running a step on a column that already
        // exists does not abort the upgrade.
        if (oldVersion < 2) {
            try {
                // The default of 1 fills tankMedium on every row already present, so units saved
                // before this column existed read back medium id 1.
                db.execSQL("ALTER TABLE " + UNIT_DATA_TABLE + " ADD COLUMN " + TANK_MEDIUM_COL + " NUMERIC DEFAULT 1");
            } catch (SQLiteException e) {
            }
        }

        if (oldVersion < 3) {
            try {
                // Existing rows get -1 here, the value that marks no quadrant chosen.
                db.execSQL("ALTER TABLE " + UNIT_DATA_TABLE + " ADD COLUMN " + ALARM_TIME_QUADRANT_COL + " NUMERIC DEFAULT -1");
            } catch (SQLiteException e) {
            }
        }

        if (oldVersion < 4) {
            try {
                // Existing rows get -1 for tank width; saveUnitSettings and saveUnitNewSettings
                // only overwrite it for tank types that have a width.
                db.execSQL("ALTER TABLE " + UNIT_DATA_TABLE + " ADD COLUMN " + TANK_WIDTH_COL + " NUMERIC DEFAULT -1");
            } catch (SQLiteException e) {
            }
        }

        if (oldVersion < 5) {
            try {
                db.execSQL("ALTER TABLE " + UNIT_DATA_TABLE + " ADD COLUMN " + TANK_MEDIUM_DENSITY_COL + " NUMERIC DEFAULT -1");
            } catch (SQLiteException e) {
            }
        }

        if (oldVersion < 6) {
            try {
                // Existing rows get -1 for extra transmit hours; only units with the
                // EXTRA_MEASUREMENTS capability have it overwritten.
                db.execSQL("ALTER TABLE " + UNIT_DATA_TABLE + " ADD COLUMN " + EXTRA_TRANSMIT_HOURS_COL + " NUMERIC DEFAULT -1");
            } catch (SQLiteException e) {
            }
        }

        // The version 7 step adds the third gauge and range sets; unlike the ALTER steps these
        // calls are not wrapped, so a failure here leaves onUpgrade and reaches createDatabase,
        // which rethrows it as an Error.
        if (oldVersion < 7) {
            PopulateGaugeTables.populateGauges3(db);
            PopulateGaugeTables.populateGaugeRanges3(db);
        }

        if (oldVersion < 8) {
            // needTable reads xactDB rather than the db parameter, so this step relies on db being
            // that same handle, which holds for the call made from checkDatabase.
            if (needTable(GAUGE_RANGES_TABLE) || needTable(GAUGE_TYPES_TABLE))
                addGaugesTable(db);
            // One extra range for the Rochester horizontal gauge (passing 1.1, 20, 1.5 and 30) is
            // inserted only when gaugeRecordMissing reports it absent, so a file that already has
            // it does not hit the unique range indexes.
            if (PopulateGaugeTables.gaugeRecordMissing(db, PopulateGaugeTables.UNIT_GAUGE_TYPE_ROCHESTER_HORIZ, 20, 30))
                PopulateGaugeTables.populateGaugeRange(db, PopulateGaugeTables.UNIT_GAUGE_TYPE_ROCHESTER_HORIZ, 1.1, 20l, 1.5, 30l);
        }

        if (oldVersion < 9) {
            // The version 9 step adds the fourth gauge and range sets.
            PopulateGaugeTables.populateGauges4(db);
            PopulateGaugeTables.populateGaugeRanges4(db);
        }

        if (oldVersion < 10) {
            // Both ALTERs share one try, so if the first fails because its column already exists,
            // the second is skipped as well.
            try {
                db.execSQL("ALTER TABLE " + UNIT_DATA_TABLE + " ADD COLUMN " + VERTICAL_RANGE_START_COL + " NUMERIC DEFAULT -1");
                db.execSQL("ALTER TABLE " + UNIT_DATA_TABLE + " ADD COLUMN " + VERTICAL_RANGE_END_COL + " NUMERIC DEFAULT -1");
            } catch (SQLiteException e) {
            }
        }

        // Stamping the target version means the next checkDatabase finds the file current and runs
        // none of these steps again.
        db.setVersion(newVersion);
    }
   //endregion

    //region Database housekeeping

    /**
     * This method is called to create the database if it doesn't exist.
     *
     * @throws Exception Thrown if the database can't be created or validated
     */
    void createDatabase(Context c) throws Exception {
        // Every failure inside, including checkDatabase's "Database Validation Error", is rethrown
        // as a java.lang.Error carrying the original message; a caller's catch of Exception does
        // not catch it.
        try {
            String tableSQL;
            String indexSQL;
            xactDB = null;
            // Check if we need to create the database
            if (!checkDatabase(c)) {
                String dbPath = c.getFilesDir().getAbsolutePath() + DB_PATH + DB_NAME;
                File dbFolder = new File(c.getFilesDir().getAbsolutePath() + DB_PATH);
                // A failed mkdir here is only reported to crash reporting; execution goes on to
                // openDatabase on the same path.
                if (!dbFolder.exists())
                    if (!dbFolder.mkdir()) {
                        FirebaseCrash.report(new Exception("Cannot create folder for database"));
                    }
                xactDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            }
            // app_data stands for the whole schema: when it is missing every table and the ESN
            // index are created and the file is stamped version 10, so onUpgrade never runs on it.
            // A file that already has app_data keeps its tables and depends on checkDatabase's
            // upgrade.
            if (needTable(APP_TABLE)) {
                tableSQL = "CREATE TABLE " + APP_TABLE + " (_ID INTEGER PRIMARY KEY, " +
                        APP_KEY_COL + " TEXT )";
                // The firmware table and both gauge tables, with all four gauge and range sets,
                // are created before app_data and unit_data.
                addFWTable(xactDB);
                addGaugesTable(xactDB);
                xactDB.execSQL(tableSQL);
                // This list has to contain every column any onUpgrade step adds, since a fresh
                // file is stamped at version 10 and never passes through those ALTER statements.
                tableSQL = "CREATE TABLE " + UNIT_DATA_TABLE +
                        " (_ID INTEGER PRIMARY KEY, " +
                        ESN_COL + " TEXT, " +
                        CUST_ID_COL + " NUMERIC, " +
                        CREATE_DATE_COL + " NUMERIC, " +
                        COMMISSION_DATE_COL + " NUMERIC, " +
                        WEB_VERIFIED_COL + " NUMERIC, " +
                        DESCRIPTION_COL + " TEXT, " +
                        NOTES_COL + " TEXT, " +
                        DIGITAL_VER_COL + " TEXT, " +
                        TRANSDUCER_VER_COL + " TEXT, " +
                        VOLTAGE_COL + " NUMERIC, " +
                        MEASUREMENT_UNITS_COL + " NUMERIC, " +
                        SENSOR_TYPE_COL + " NUMERIC, " +
                        GAUGE_TYPE_COL + " NUMERIC, " +
                        GAUGE_MAX_VOLTS_COL + " NUMERIC, " +
                        GAUGE_VOLT_OFFSET_COL + " NUMERIC, " +
                        CLAMP_TIME_COL + " NUMERIC, " +
                        DELAY_TIME_COL + " NUMERIC, " +
                        TANK_DIAMETER_COL + " NUMERIC, " +
                        TANK_LENGTH_COL + " NUMERIC, " +
                        TANK_END_COL + " NUMERIC, " +
                        TANK_CAPACITY_COL + " NUMERIC, " +
                        GAIN_COL + " NUMERIC, " +
                        BURST_WIDTH_COL + " NUMERIC, " +
                        FREQUENCY_COL + " NUMERIC, " +
                        GOOD_5_COL + " TEXT, " +
                        BAD_5_COL + " TEXT, " +
                        TRANSDUCER_SN_COL + " NUMERIC, " +
                        REFILL_ALARM_COL + " NUMERIC, " +
                        REFILL_ALARM_HEIGHT_COL + " NUMERIC, " +
                        CRIT_ALARM_COL + " NUMERIC, " +
                        CRIT_ALARM_HEIGHT_COL + " NUMERIC, " +
                        EVENT_CHANGE_HEIGHT_COL + " NUMERIC, " +
                        POST_COMM_MESSAGES_COL + " NUMERIC, " +
                        TEMP_AVG_HOURS_COL + " NUMERIC, " +
                        TANK_TYPE_COL + " NUMERIC, " +
                        SMALL_TANK_MON_TYPE_COL + " NUMERIC, " +
                        TRANSMIT_DAYS_COL + " NUMERIC, " +
                        TRANSMIT_HOURS_COL + " NUMERIC, " +
                        TRANSMIT_MINUTES_COL + " NUMERIC, " +
                        LONGITUDE_COL + " NUMERIC, " +
                        LATITUDE_COL + " NUMERIC, " +
                        LOCATION_ACCURACY_COL + " NUMERIC, " +
                        CHANNEL_COL + " TEXT, " +
                        CALIBRATE_DATE_COL + " NUMERIC, " +
                        CALIBRATION_SUCCESS_COL + " NUMERIC, " +
                        CALIBRATION_TOF_COL + " NUMERIC, " +
                        DST_SETTINGS_COL + " TEXT, " +
                        BATTERY_REPLACE_DATE_COL + " NUMERIC, " +
                        TANK_MEDIUM_COL + " NUMERIC, " +
                        ALARM_TIME_QUADRANT_COL + " NUMERIC DEFAULT -1, " +
                        TANK_WIDTH_COL + " NUMERIC, " +
                        TANK_MEDIUM_DENSITY_COL + " NUMERIC, " +
                        EXTRA_TRANSMIT_HOURS_COL + " NUMERIC, " +
                        VERTICAL_RANGE_START_COL + " NUMERIC, " +
                        VERTICAL_RANGE_END_COL + " NUMERIC)";
                xactDB.execSQL(tableSQL);
                // Unique index on ESN, one row per unit; addESN counts first and inserts only when
                // the ESN is absent.
                indexSQL = "CREATE UNIQUE INDEX " + UNIT_TABLE_IDX + " ON " + UNIT_DATA_TABLE + "(" + UNIT_TABLE_IDX_COL_STR + ")";
                xactDB.execSQL(indexSQL);
                // Stamping the version right after creation keeps the next checkDatabase from
                // replaying the upgrade steps on the new tables.
                xactDB.setVersion(APP_DATABASE_VERSION);
            }
        } catch (Exception e) {
            throw (new Error("Error: Can't create database" + "- " + e.getMessage()));
        }
    }

    /**
     * Returns true when the named table does not exist yet: it counts sqlite_master rows of type
     * table with that name, so a count of 1 gives false and 0 gives true. The name is concatenated
     * into the SQL, and every call here passes one of the class's table-name constants.
     */
    private boolean needTable(String tableName) {
        boolean res = true;
        SQLiteStatement sqlStatement;
        String countAppSQL = "SELECT count(*) FROM sqlite_master WHERE type='table' and name='" + tableName + "'";
        sqlStatement = xactDB.compileStatement(countAppSQL);
        res = (sqlStatement.simpleQueryForLong() == 1l) ? true : false;
        sqlStatement.close();
        // the table is needed when it does not exist yet
        return (res) ? false : true;
    }

    /**
     * This method is used to ensure the firmware table exists since it is a new feature.
     */
    void checkForFWTable() {
        // Creates the firmware table on an existing file that lacks it; later calls find it and do
        // nothing.
        if (needTable(FIRMWARE_TABLE)) {
            addFWTable(xactDB);
        }
    }

    private void addFWTable(SQLiteDatabase theDB) {
        String tableSQL = "CREATE TABLE " + FIRMWARE_TABLE +
                " (_ID INTEGER PRIMARY KEY, " +
                FIRMWARE_ID_COL + " NUMERIC, " +
                FIRMWARE_ACTIVE_COL + " NUMERIC, " +
                FIRMWARE_VERSION_COL + " NUMERIC, " +
                FIRMWARE_FILENAME_COL + " TEXT, " +
                FIRMWARE_VALID_FROM_COL + " NUMERIC, " +
                FIRMWARE_VALID_TO_COL + " NUMERIC, " +
                FIRMWARE_TYPE_COL + " TEXT, " +
                FIRMWARE_TANK_TYPE_COL + " NUMERIC, " +
                FIRMWARE_SENSOR_TYPE_COL + " NUMERIC, " +
                FIRMWARE_CRC_COL + " TEXT)";
        theDB.execSQL(tableSQL);
    }

    /**
     * Empties the ESN to customer change table, creating it first if this install lacks it.
     */
    void clearChangeESNTable() {
        // The ESN column is UNIQUE in this table, which gives updateChangeEsn its
        // replace-on-conflict behaviour.
        if (needTable(CHANGE_ESN_TABLE)) {
            xactDB.execSQL("CREATE TABLE " + CHANGE_ESN_TABLE + " (_ID INTEGER PRIMARY KEY, " +
                    ESN_COL + " TEXT UNIQUE, " + CUST_ID_COL + " NUMERIC)");
        }
        // Deletes every row, so the table is empty after each call whether it was just created or
        // already existed.
        xactDB.delete(CHANGE_ESN_TABLE, null, null);
    }

    /**
     * Upserts one ESN-to-customer pair: the ESN column is UNIQUE and CONFLICT_REPLACE removes the
     * old row before inserting, so calls with 123456 and 5, then 123456 and 7, leave a single row
     * with customer 7. clearChangeESNTable must have created the table first.
     */
    void updateChangeEsn(String esn, Integer custId) {
        ContentValues insValues = new ContentValues();
        insValues.put(ESN_COL, esn);
        insValues.put(CUST_ID_COL, custId);
        xactDB.insertWithOnConflict(CHANGE_ESN_TABLE, null, insValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * This method is used to ensure the gauges table exists since it is a new feature, and that
     * gauge types 6 and 7 are present.
     */
    void checkForGaugesTable() {
        // addGaugesTable checks each of the two gauge tables itself, so a file missing only the
        // ranges table is also completed.
        if (needTable(GAUGE_TYPES_TABLE)) {
            addGaugesTable(xactDB);
        }
        SQLiteStatement sqlStatement;
        // Counts gauge types with id 6 or 7; only when neither is present are the second gauge set
        // and its ranges inserted, so a file holding either one is left alone.
        String checkIdsSql = "SELECT count(*) FROM " + GAUGE_TYPES_TABLE + " WHERE " + GAUGE_TYPE_ID_COL +
                " = 6 or " + GAUGE_TYPE_ID_COL + " = 7";
        sqlStatement = xactDB.compileStatement(checkIdsSql);
        if (sqlStatement.simpleQueryForLong() == 0) {
            PopulateGaugeTables.populateGauges2(xactDB);
            PopulateGaugeTables.populateGaugeRanges2(xactDB);
        }
        sqlStatement.close();
    }

    /**
     * Creates each gauge table only when it is absent, adding its indexes and then all four
     * population sets in order; a table that already exists is never refilled here. The needTable
     * checks read xactDB, so theDB must be that same handle.
     */
    private void addGaugesTable(SQLiteDatabase theDB) {
        if (needTable(GAUGE_TYPES_TABLE)) {
            String gaugesTableSQL = "CREATE TABLE " + GAUGE_TYPES_TABLE +
                    " (_ID INTEGER PRIMARY KEY, " +
                    GAUGE_TYPE_ID_COL + " NUMERIC, " +
                    GAUGE_TYPE_NAME_COL + " TEXT, " +
                    GAUGE_TYPE_MIN_VOLTS_COL + " NUMERIC, " +
                    GAUGE_TYPE_MAX_VOLTS_COL + " NUMERIC, " +
                    GAUGE_TYPE_MIN_PCT_COL + " NUMERIC, " +
                    GAUGE_TYPE_MAX_PCT_COL + " NUMERIC, " +
                    GAUGE_TYPE_SUPPLY_V_COL + " NUMERIC, " +
                    GAUGE_TYPE_EVENT_TRIGGER_MV_COL + " NUMERIC)";
            theDB.execSQL(gaugesTableSQL);
            // Unique index on gauge type id: each gauge type can appear only once in gauge_types.
            String gaugesTableIdx = "CREATE UNIQUE INDEX gauges_idx ON " + GAUGE_TYPES_TABLE + "(" + GAUGE_TYPE_ID_COL + " ASC)";
            theDB.execSQL(gaugesTableIdx);

            PopulateGaugeTables.populateGauges(theDB);
            PopulateGaugeTables.populateGauges2(theDB);
            PopulateGaugeTables.populateGauges3(theDB);
            PopulateGaugeTables.populateGauges4(theDB);
        }
        if (needTable(GAUGE_RANGES_TABLE)) {
            String gaugeRangesTableSQL = "CREATE TABLE " + GAUGE_RANGES_TABLE +
                    " (_ID INTEGER PRIMARY KEY, " +
                    GAUGE_TYPE_ID_COL + " NUMERIC, " +
                    GAUGE_RANGES_MIN_VOLTS_COL + " NUMERIC, " +
                    GAUGE_RANGES_MIN_PCT_COL + " NUMERIC, " +
                    GAUGE_RANGES_MAX_VOLTS_COL + " NUMERIC, " +
                    GAUGE_RANGES_MAX_PCT_COL + " NUMERIC)";
            theDB.execSQL(gaugeRangesTableSQL);
            // These two unique indexes forbid two ranges of one gauge type starting at the same
            // voltage or at the same percentage; the conversion methods read only the first
            // matching row.
            String gaugeRangesTableIdx = "CREATE UNIQUE INDEX gaugeRanges_idx ON " + GAUGE_RANGES_TABLE + "(" + GAUGE_TYPE_ID_COL +
                    " ASC, " + GAUGE_RANGES_MIN_VOLTS_COL + " ASC)";
            String gaugeRangesTableIdx2 = "CREATE UNIQUE INDEX gaugeRanges_idx2 ON " + GAUGE_RANGES_TABLE + "(" + GAUGE_TYPE_ID_COL +
                    " ASC, " + GAUGE_RANGES_MIN_PCT_COL + " ASC)";
            theDB.execSQL(gaugeRangesTableIdx);
            theDB.execSQL(gaugeRangesTableIdx2);
            PopulateGaugeTables.populateGaugeRanges(theDB);
            PopulateGaugeTables.populateGaugeRanges2(theDB);
            PopulateGaugeTables.populateGaugeRanges3(theDB);
            PopulateGaugeTables.populateGaugeRanges4(theDB);
        }
    }

    /**
     * Opens the existing file read-write and returns whether that worked; a missing or unopenable
     * file raises SQLiteException, which is caught so the result is false and createDatabase
     * creates the file instead. A file that opens is upgraded to version 10 and its gauge ranges
     * are validated before returning.
     */
    private boolean checkDatabase(Context c) throws Exception {
        xactDB = null;

        try {
            String dbPath = c.getFilesDir().getAbsolutePath() + DB_PATH + DB_NAME;
            File dbFolder = new File(c.getFilesDir().getAbsolutePath() + DB_PATH);
            // Unlike createDatabase, a failed mkdir here throws; that Exception is not a
            // SQLiteException, so it leaves this method and createDatabase turns it into an Error.
            if (!dbFolder.exists())
                if (!dbFolder.mkdir()) {
                    String msg = "Unable to create app database folder";
                    FirebaseCrash.report(new Exception(msg));
                    throw new Exception(msg);
                }
            xactDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
        }

        if (xactDB != null) {
            // if database is version 2, check for newly added column
            boolean hasMedium = false;
            if (xactDB.getVersion() == 2) {
                Cursor cur = xactDB.rawQuery("select * from " + UNIT_DATA_TABLE + " limit 1", null);
                List<String> cols = new ArrayList<String>(Arrays.asList(cur.getColumnNames()));
                for (int i = 0; i < cols.size(); i++) {
                    if (cols.get(i).contains("tankMedium")) {
                        hasMedium = true;
                    }
                }
                cur.close();
            }
            // Any file below version 10 is upgraded from its own stored version, so only the steps
            // it has not had are run.
            if (xactDB.getVersion() < APP_DATABASE_VERSION) {
                onUpgrade(xactDB, xactDB.getVersion(), APP_DATABASE_VERSION);
            } else if (xactDB.getVersion() == 2 && !hasMedium) {
                Log.d(TAG, "Adding missing column to ver 2 db");
                onUpgrade(xactDB, 1, APP_DATABASE_VERSION);
            }

            // Gauge ranges are validated on every open, not only after an upgrade: an invalid
            // table is emptied and refilled from all four range sets, and if it is still invalid
            // the method throws so createDatabase reports failure.
            if (PopulateGaugeTables.gaugeRangesTableInvalid(xactDB)) {
                xactDB.execSQL("DELETE FROM " + GAUGE_RANGES_TABLE);
                PopulateGaugeTables.populateGaugeRanges(xactDB);
                PopulateGaugeTables.populateGaugeRanges2(xactDB);
                PopulateGaugeTables.populateGaugeRanges3(xactDB);
                PopulateGaugeTables.populateGaugeRanges4(xactDB);
                if (PopulateGaugeTables.gaugeRangesTableInvalid(xactDB)) {
                    throw new Exception("Database Validation Error");
                }
            }
        }
        // True exactly when the file could be opened read-write.
        return (xactDB != null) ? true : false;
    }

    /**
     * Reopens only when the handle is missing or closed, so calling it before each use costs
     * little; unlike checkDatabase it neither upgrades nor validates the file.
     */
    void openDatabase(Context c) throws SQLException {
        if (xactDB == null) {
            doOpenDB(c);
        } else if (!xactDB.isOpen()) {
            doOpenDB(c);
        }
    }

    private void doOpenDB(Context c) {
        String dbPath = c.getFilesDir() + DB_PATH + DB_NAME;
        // OPEN_READWRITE does not create the file, so a missing database makes this call throw
        // rather than producing an empty file.
        xactDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    //endregion

    //region Activation Key Methods

    /**
     * This method returns True if the app has been activated, and as a side-effect- in an unorthodox
     * program design, fills in the web user ID, the Customer ID, the HT-100 Serial number and the admin
     * flag into the class fields of the activityOptions object so that the code does not have to execute
     * another SQL query to get the same information
     *
     * @param theActivationOptions object that receives the decoded activation details
     * @return True if the app is activated
     */
    boolean isAppActive(ActivityOptions theActivationOptions) {
        boolean activeState = false;
        CRC32 activationCRC = new CRC32();
        String sqlStatement;
        SQLiteStatement stmt;
        String appActivationString;
        String tmpCRC;
        String tmpCustID;
        String tmpSerial;
        String tmpWebUserID;
        byte[] tempBytes;

        // Reads the key of the first app_data row; with no rows simpleQueryForString throws, and
        // the catch leaves the result false.
        sqlStatement = "SELECT " + APP_KEY_COL + " FROM " + APP_TABLE;
        try {
            stmt = xactDB.compileStatement(sqlStatement);
            appActivationString = stmt.simpleQueryForString();
            // Only a 16-character key is examined: characters 0, 7, 11 and 15 form a four-digit
            // check value, the customer id is characters 4 to 6 followed by 1, the serial 8 to 10
            // followed by 2, and the web user id 12 to 14 followed by 3, each read as four hex
            // digits. Any other length leaves activeState false.
            if (appActivationString.length() == 16) {
                tmpCRC = appActivationString.substring(0, 1) +
                        appActivationString.substring(7, 8) +
                        appActivationString.substring(11, 12) +
                        appActivationString.substring(15, 16);
                tmpCustID = appActivationString.substring(4, 7) + appActivationString.substring(1, 2);
                tmpSerial = appActivationString.substring(8, 11) + appActivationString.substring(2, 3);
                tmpWebUserID = appActivationString.substring(12, 15) + appActivationString.substring(3, 4);
                // The twelve id digits become bytes in the order customer, serial, web user, and
                // CRC32 is taken over those bytes.
                tempBytes = Utilities.hexToByte(tmpCustID + tmpSerial + tmpWebUserID);
                activationCRC.update(tempBytes);
                // The check value must equal hex digits 3 to 6 of the CRC, ignoring case;
                // Long.toHexString drops leading zeros, so a CRC with fewer than seven hex digits
                // makes substring throw and the key counts as inactive.
                if (Long.toHexString(activationCRC.getValue()).substring(3, 7).equalsIgnoreCase(tmpCRC)) {
                    theActivationOptions.webUserId = Integer.parseInt(tmpWebUserID, 16);
                    theActivationOptions.customerId = Integer.parseInt(tmpCustID, 16);
                    theActivationOptions.serialNumber = Integer.parseInt(tmpSerial, 16);
                    // check for admin mode
                    if ((Integer.parseInt(tmpSerial, 16) & 32768) > 0) {
                        theActivationOptions.adminUser = true;
                        theActivationOptions.serialNumber -= 32768;
                    }

                    activeState = true;
                }
                // reject these web user IDs
                if (theActivationOptions.webUserId == 227 || theActivationOptions.webUserId == 1436) {
                    activeState = false;
                }
            }
            stmt.close();
        } catch (Exception e) {
            // - do nothing, just return false and let the user re-type the key.
        }
        return activeState;
    }

    /**
     * This method is used to activate the application by saving the activation key in the database so
     * it doesn't need to be retyped every time the application is opened.
     *
     * @param activationString the activation key to store
     * @param c                context used to reopen the database if needed
     */
    void updateActivationString(String activationString, Context c) {
        // The handle may have been closed elsewhere, so it is reopened before the statements are
        // compiled.
        if (!xactDB.isOpen()) {
            openDatabase(c);
        }
        String addKeySQL;
        String sqlStatement = "SELECT COUNT(*) FROM " + APP_TABLE;
        long appKeys;
        SQLiteStatement stmt = xactDB.compileStatement(sqlStatement);
        appKeys = stmt.simpleQueryForLong();
        stmt.close();
        // The first activation inserts a row; every later one overwrites the key in all rows,
        // leaving one current key.
        if (appKeys == 0) {
            addKeySQL = "INSERT INTO " + APP_TABLE + "(" + APP_KEY_COL + ") VALUES (?)";
        } else {
            addKeySQL = "UPDATE app_data SET app_key = ?";
        }
        SQLiteStatement addKeyStatement = xactDB.compileStatement(addKeySQL);
        addKeyStatement.bindString(1, activationString);
        addKeyStatement.execute();
        addKeyStatement.close();
    }
    //endregion

    //region Unit Table Methods
    XactUnit getCommissionUnit(int esn, Context c) {
        // Loads the commissioning fields of one unit into a new XactUnit. The ESN must already
        // have a row, because the reads follow moveToFirst without checking its result; stored
        // enum ids are turned back into enums through each type's getById.
        XactUnit theUnit = new XactUnit(c);

        String[] dataFields = {TANK_TYPE_COL,
                ESN_COL,
                CUST_ID_COL,
                CHANNEL_COL,
                POST_COMM_MESSAGES_COL,
                MEASUREMENT_UNITS_COL,
                TANK_DIAMETER_COL,
                TANK_LENGTH_COL,
                TANK_CAPACITY_COL,
                TANK_END_COL,
                CLAMP_TIME_COL,
                DELAY_TIME_COL,
                GAIN_COL,
                TRANSMIT_HOURS_COL,
                TRANSMIT_MINUTES_COL,
                TRANSMIT_DAYS_COL,
                LATITUDE_COL,
                LONGITUDE_COL,
                DESCRIPTION_COL,
                TRANSDUCER_SN_COL,
                SMALL_TANK_MON_TYPE_COL,
                REFILL_ALARM_COL,
                CRIT_ALARM_COL,
                SENSOR_TYPE_COL,
                GAUGE_TYPE_COL,
                ALARM_TIME_QUADRANT_COL,
                TANK_WIDTH_COL,
                TANK_MEDIUM_COL,
                TANK_MEDIUM_DENSITY_COL,
                VERTICAL_RANGE_START_COL,
                VERTICAL_RANGE_END_COL,
                COMMISSION_DATE_COL,
                TEMP_AVG_HOURS_COL,
                EXTRA_TRANSMIT_HOURS_COL};

        Cursor rslt = xactDB.query(UNIT_DATA_TABLE, dataFields, ESN_COL + " = ?",
                new String[]{String.valueOf(esn)},
                null,
                null,
                null);
        rslt.moveToFirst();
        theUnit.tankType = XactUnit.TANK_TYPE.getById(rslt.getInt(rslt.getColumnIndex(TANK_TYPE_COL)));
        // The ESN is stored as text and parsed back to an int here.
        theUnit.esn = Integer.parseInt(rslt.getString(rslt.getColumnIndex(ESN_COL)));
        theUnit.cust_id = rslt.getInt(rslt.getColumnIndex(CUST_ID_COL));
        // A unit with no stored channel keeps the channel the new XactUnit was constructed with.
        if (rslt.getString(rslt.getColumnIndex(CHANNEL_COL)) != null) {
            theUnit.channel = XactUnit.RADIO_CHANNEL.getByName(rslt.getString(rslt.getColumnIndex(CHANNEL_COL)));
        }
        theUnit.postCommMsgs = rslt.getInt(rslt.getColumnIndex(POST_COMM_MESSAGES_COL));
        theUnit.measUnits = XactUnit.MEASUREMENT_UNITS.getById(rslt.getInt(rslt.getColumnIndex(MEASUREMENT_UNITS_COL)));
        theUnit.tankDiameter = rslt.getInt(rslt.getColumnIndex(TANK_DIAMETER_COL));
        theUnit.tankLength = rslt.getInt(rslt.getColumnIndex(TANK_LENGTH_COL));
        theUnit.tankWidth = rslt.getInt(rslt.getColumnIndex(TANK_WIDTH_COL));
        theUnit.tankCapacityL = rslt.getDouble(rslt.getColumnIndex(TANK_CAPACITY_COL));
        theUnit.tankEndType = Geometry.TANK_END_TYPE.getById(rslt.getInt(rslt.getColumnIndex(TANK_END_COL)));
        theUnit.clampTime = rslt.getInt(rslt.getColumnIndex(CLAMP_TIME_COL));
        theUnit.delayTime = rslt.getInt(rslt.getColumnIndex(DELAY_TIME_COL));
        theUnit.gain = rslt.getInt(rslt.getColumnIndex(GAIN_COL));
        theUnit.transmitHours = rslt.getLong(rslt.getColumnIndex(TRANSMIT_HOURS_COL));
        theUnit.transmitMinute = rslt.getInt(rslt.getColumnIndex(TRANSMIT_MINUTES_COL));
        theUnit.transmitDays = rslt.getInt(rslt.getColumnIndex(TRANSMIT_DAYS_COL));
        theUnit.latitude = rslt.getDouble(rslt.getColumnIndex(LATITUDE_COL));
        theUnit.longitude = rslt.getDouble(rslt.getColumnIndex(LONGITUDE_COL));
        theUnit.description = rslt.getString(rslt.getColumnIndex(DESCRIPTION_COL));
        theUnit.transducerSN = rslt.getLong(rslt.getColumnIndex(TRANSDUCER_SN_COL));
        theUnit.smallTankMonType = XactUnit.MONITOR_TYPE.getById(rslt.getInt(rslt.getColumnIndex(SMALL_TANK_MON_TYPE_COL)));
        // Alarm percentages are read only in EVENT monitoring; other modes get 0 even when old
        // thresholds remain in the row.
        if (theUnit.smallTankMonType == XactUnit.MONITOR_TYPE.EVENT) {
            theUnit.refillAlarmPct = rslt.getInt(rslt.getColumnIndex(REFILL_ALARM_COL));
            theUnit.critAlarmPct = rslt.getInt(rslt.getColumnIndex(CRIT_ALARM_COL));
        } else {
            theUnit.refillAlarmPct = 0;
            theUnit.critAlarmPct = 0;
        }
        theUnit.sensorType = XactUnit.SENSOR_TYPE.getById(rslt.getInt(rslt.getColumnIndex(SENSOR_TYPE_COL)));
        // Gauge fields are read only for gauge-reader units, and the vertical range only on
        // vertical tanks; the range is narrowed to byte, so percentages 0 to 100 and the -1
        // default come through unchanged while any value above 127 would wrap.
        if (theUnit.sensorType == XactUnit.SENSOR_TYPE.GAUGE_READER) {
            if (theUnit.tankType == XactUnit.TANK_TYPE.VERTICAL) {
                theUnit.vertGaugeRangeStart = (byte) rslt.getInt(rslt.getColumnIndex(VERTICAL_RANGE_START_COL));
                theUnit.vertGaugeRangeEnd = (byte) rslt.getInt(rslt.getColumnIndex(VERTICAL_RANGE_END_COL));
            }
            theUnit.gaugeMfr = rslt.getInt(rslt.getColumnIndex(GAUGE_TYPE_COL));
        } else {
            theUnit.gaugeMfr = 0;
        }
        // An unknown medium id makes getMedium return null, and tankMedium keeps its constructed
        // value; the LPG-by-density medium also takes its density from the stored column.
        if (MediaPhysics.getMedium(rslt.getInt(rslt.getColumnIndex(TANK_MEDIUM_COL)), c) != null) {
            theUnit.tankMedium = MediaPhysics.getMedium(rslt.getInt(rslt.getColumnIndex(TANK_MEDIUM_COL)), c);
            if (theUnit.tankMedium.id == MediaPhysics.LPG_BY_DENSITY_CONTENTS_ID)
                theUnit.tankMedium.setDensity(rslt.getDouble(rslt.getColumnIndex(TANK_MEDIUM_DENSITY_COL)));
        }
        // Defaults to -1 on upgraded rows; the extra transmit hours read below default the same
        // way.
        theUnit.measurementTimeQuadrant = rslt.getInt(rslt.getColumnIndex(ALARM_TIME_QUADRANT_COL));
        theUnit.commissionDate = rslt.getLong(rslt.getColumnIndex(COMMISSION_DATE_COL));
        theUnit.hoursToAvgTemp = rslt.getInt(rslt.getColumnIndex(TEMP_AVG_HOURS_COL));
        theUnit.extraTransmitHours = rslt.getLong(rslt.getColumnIndex(EXTRA_TRANSMIT_HOURS_COL));
        rslt.close();
        return theUnit;
    }

    //region Testing and Debugging Methods

    String getAllDetails(int esn) {
        // Builds one "Column name = value" line per unit_data column of the given ESN, picking the
        // format from SQLite's typeof() on that row, since a NUMERIC column can hold an integer, a
        // real or text in different rows.
        Cursor rslt;
        Cursor typeCursor;
        int i;
        String colType;
        StringBuilder unitDetails = new StringBuilder(2000);
        rslt = xactDB.rawQuery("select * from " + UNIT_DATA_TABLE + " where " + ESN_COL + " = ?", new String[]{String.valueOf(esn)});
        rslt.moveToFirst();
        for (i = 0; i < rslt.getColumnCount(); i++) {
            // One typeof query is run per column, so the cost grows with the column count.
            typeCursor = xactDB.rawQuery("SELECT typeof(" + rslt.getColumnName(i) + ") from " +
                    UNIT_DATA_TABLE + " where " + ESN_COL + " = ?", new String[]{String.valueOf(esn)});
            typeCursor.moveToFirst();
            colType = typeCursor.getString(0);
            unitDetails.append(String.format("Column %s = ", rslt.getColumnName(i)));
            if (colType.equalsIgnoreCase("text")) {
                unitDetails.append(String.format("%s\n", rslt.getString(i)));
            }
            if (colType.equalsIgnoreCase("real")) {
                unitDetails.append(String.format(Locale.ENGLISH, "%f\n", rslt.getDouble(i)));
            }
            if (colType.equalsIgnoreCase("integer")) {
                unitDetails.append(String.format(Locale.ENGLISH, "%d\n", rslt.getLong(i)));
            }
            // A NULL value prints as the word null; a blob value adds only the column label.
            if (colType.equalsIgnoreCase("null")) {
                unitDetails.append("null\n");
            }
            typeCursor.close();
        }
        rslt.close();
        return (unitDetails.toString());
    }
    //endregion

    //region Unit Status Methods


    private void dbCleanUp() {
        // Deletes rows whose ESN is numerically zero, which with SQLite's abs() includes text that
        // does not convert to a number, and rows whose ESN is at or above 0x3fffff, that is
        // 4,194,303.
        xactDB.delete(UNIT_DATA_TABLE, "abs(" + ESN_COL + ") = 0.0", null);
        xactDB.delete(UNIT_DATA_TABLE, "CAST(" + ESN_COL + " as INTEGER) >= ?", new String[]{String.valueOf(0x3fffff)});
    }

    /**
     * Get a List of Units and their Commissioning status
     *
     * @return a List of UnitStatus class objects containing this information of the unit
     */
    List<UnitStatus> getUnitList() {
        // Returns a status entry for each listed unit, after dbCleanUp has deleted out-of-range
        // ESNs from the table itself.
        List<UnitStatus> theUnits = new ArrayList<UnitStatus>();
        Cursor rslt;
        UnitStatus aUnit;
        int esnCol;
        int descCol;
        int webVCol;
        int commissionDateCol;
        int custIDCol;
        dbCleanUp();
        // Sorting by webVerified ascending puts NOT_VERIFIED (0) first and VERIFIED (1) next, and
        // within each status the newest creation date comes first.
        rslt = xactDB.query(UNIT_DATA_TABLE,
                new String[]{ESN_COL, DESCRIPTION_COL, WEB_VERIFIED_COL, COMMISSION_DATE_COL, CUST_ID_COL},
                null, // selection
                null, // selection args
                null, // group by
                null, // having
                WEB_VERIFIED_COL + " asc, " + CREATE_DATE_COL + " desc"); // order by
        esnCol = rslt.getColumnIndex(ESN_COL);
        descCol = rslt.getColumnIndex(DESCRIPTION_COL);
        webVCol = rslt.getColumnIndex(WEB_VERIFIED_COL);
        commissionDateCol = rslt.getColumnIndex(COMMISSION_DATE_COL);
        custIDCol = rslt.getColumnIndex(CUST_ID_COL);
        rslt.moveToFirst();
        while (!rslt.isAfterLast()) {
            try {
                // skip records whose ESN is not above 100000
                if (Integer.parseInt(rslt.getString(esnCol)) > 100000) {
                    aUnit = new UnitStatus();
                    aUnit.esn = Integer.parseInt(rslt.getString(esnCol));
                    aUnit.description = rslt.getString(descCol);
                    // NOT_VERIFIED and CHECK_FAIL are both reported as CHECKING; an unknown stored
                    // id such as 9 maps to NOT_VERIFIED in getById and so is also shown as
                    // CHECKING.
                    if (COMMISSION_STATUS.getById(rslt.getInt(webVCol)) == COMMISSION_STATUS.NOT_VERIFIED || COMMISSION_STATUS.getById(rslt.getInt(webVCol)) == COMMISSION_STATUS.CHECK_FAIL)
                        aUnit.verificationStatus = COMMISSION_STATUS.CHECKING;
                    else
                        aUnit.verificationStatus = COMMISSION_STATUS.getById(rslt.getInt(webVCol));
                    aUnit.commissionedDate = rslt.getLong(commissionDateCol);
                    // The customer id is read as a long and narrowed to int.
                    aUnit.cust_id = (int) rslt.getLong(custIDCol);
                    theUnits.add(aUnit);
                }
            } catch (Exception e) {
                Log.d(TAG, String.format("Skipping record with ESN %s", rslt.getString(esnCol)));
                Log.e(TAG, String.format("esnCol: %d, descCol: %d, webVCol: %d, commDtCol: %d, custIdCol: %d", esnCol, descCol, webVCol, commissionDateCol, custIDCol));
                Log.e(TAG, String.format("col: %s", CUST_ID_COL));
                for (int i = 0; i < rslt.getColumnNames().length; i++)
                    Log.e(TAG, rslt.getColumnName(i));
            }
            rslt.moveToNext();
        }
        rslt.close();
        return theUnits;
    }

    /**
     * Add an ESN to the Database list of unit ESNs if it wasn't there previously
     *
     * @param esn ESN to add
     */
    private void addESN(int esn) {
        String sqlStr;
        SQLiteStatement sqlStatement;
        ContentValues insValues;
        sqlStr = "SELECT COUNT(*) FROM " + UNIT_DATA_TABLE + " WHERE " + ESN_COL + " = ?";
        sqlStatement = xactDB.compileStatement(sqlStr);
        sqlStatement.bindString(1, String.valueOf(esn));
        // Inserts only a new ESN, with the current time as creation date and NOT_VERIFIED status;
        // an existing row is left untouched, so the save methods that call this can then update
        // it. The int ESN is stored as text by the column's affinity, matching the string
        // comparisons used elsewhere.
        if (sqlStatement.simpleQueryForLong() == 0) {
            insValues = new ContentValues();
            insValues.put(ESN_COL, esn);
            insValues.put(CREATE_DATE_COL, System.currentTimeMillis());
            insValues.put(WEB_VERIFIED_COL, COMMISSION_STATUS.NOT_VERIFIED.id);
            xactDB.insert(UNIT_DATA_TABLE, null, insValues);
        }
        sqlStatement.close();
    }

    /**
     * This is used to save the verification code from the server to prevent rechecking the ESN repeatedly
     *
     * @param esn           the ESN of the device to update
     * @param webVerified   the updated status of the ESN as verified from the website
     */
    void updateCommissionVerification(int esn, COMMISSION_STATUS webVerified) {
        ContentValues updValues;
        // Only VERIFIED and NOT_VERIFIED are stored; CHECKING, SENDING, TOO_SOON and CHECK_FAIL
        // leave the row unchanged.
        if (webVerified == COMMISSION_STATUS.VERIFIED || webVerified == COMMISSION_STATUS.NOT_VERIFIED) {
            updValues = new ContentValues();
            updValues.put(WEB_VERIFIED_COL, webVerified.id);
            xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(esn)});
        }
    }

    /**
     * This is used to remove a device from the device list/database, it should probably be beefed up to include all associated
     * information in additional tables, however, whacking all the ESN information is adequate for debugging.
     *
     * @param esn the ESN of the device to remove
     */
    void rmESN(int esn) {
        // Removes only the unit_data row; entries for the same ESN in change_esn stay.
        xactDB.delete(UNIT_DATA_TABLE, ESN_COL + " = ?", new String[]{String.valueOf(esn)});
    }

    /**
     * This is used to keep track of when the device was commissioned so it isn't checked each time it is opened
     */
    void saveCommissionedDate(int esn, boolean using_radio) {
        ContentValues updValues = new ContentValues();
        // With the radio the commission time is now; otherwise it is backdated by 40 minutes
        // (minus 45, plus 5), so for a save at time T the 45-minute TOO_SOON window of
        // getVerificationStatus ends at T plus 5 minutes.
        if (using_radio)
            updValues.put(COMMISSION_DATE_COL, System.currentTimeMillis());
        else
            updValues.put(COMMISSION_DATE_COL, System.currentTimeMillis() - COMMISSION_DELAY_TIME_MS + COMMISSION_PUSH_DELAY_TIME_MS);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(esn)});
    }

    //endregion

    //region UnitData

    /**
     * This method is used to save the gauge settings to the Unit table. It is the same as saveUnitSettings
     * but only contains the gauge fields.
     *
     * @param theUnit is an instance of XactUnit that has already been filled with the settings saved to
     *                the Unit table for the unit
     */
    void saveGaugeSettings(XactUnit theUnit) {
        // Like the other single-purpose savers that follow, it only updates; an ESN with no row is
        // left with nothing written.
        ContentValues updValues = new ContentValues();
        updValues.put(GAUGE_TYPE_COL, theUnit.gaugeMfr);
        updValues.put(GAUGE_MAX_VOLTS_COL, theUnit.gaugeMaxVolt);
        updValues.put(GAUGE_VOLT_OFFSET_COL, theUnit.gaugeVoltOffset);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(theUnit.esn)});
    }

    void saveClampDelay(XactUnit theUnit) {
        ContentValues updValues = new ContentValues();
        // Clamp and delay times are saved as a pair from the same XactUnit.
        updValues.put(CLAMP_TIME_COL, theUnit.clampTime);
        updValues.put(DELAY_TIME_COL, theUnit.delayTime);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(theUnit.esn)});
    }

    void saveGain(int esn, int gain) {
        ContentValues updValues = new ContentValues();
        updValues.put(GAIN_COL, gain);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(esn)});
    }

    void saveFrequency(int esn, Frequency frequency) {
        ContentValues updValues = new ContentValues();
        // Stores the numeric frequency of the given Frequency object; a null object throws here.
        updValues.put(FREQUENCY_COL, frequency.frequency);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(esn)});
    }

    void saveGood5(XactUnit theUnit) {
        ContentValues updValues = new ContentValues();
        // The good and bad ping lists are stored as the strings XactUnit builds for them.
        updValues.put(GOOD_5_COL, theUnit.getGood5Str());
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(theUnit.esn)});
    }

    void saveBad5(XactUnit theUnit) {
        ContentValues updValues = new ContentValues();
        updValues.put(BAD_5_COL, theUnit.getBad5Str());
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(theUnit.esn)});
    }

    void saveHoursToAvgTemp(int esn, int hoursToAvgTemp) {
        ContentValues updValues = new ContentValues();
        updValues.put(TEMP_AVG_HOURS_COL, hoursToAvgTemp);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(esn)});
    }

    void saveLatLongChannel(XactUnit theUnit) {
        ContentValues updValues = new ContentValues();
        updValues.put(LATITUDE_COL, theUnit.latitude);
        updValues.put(LONGITUDE_COL, theUnit.longitude);
        updValues.put(LOCATION_ACCURACY_COL, theUnit.locationAccuracyKM);
        // The channel's str form is stored, which getCommissionUnit turns back into a channel by
        // name; the channel must not be null.
        updValues.put(CHANNEL_COL, theUnit.channel.str);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(theUnit.esn)});
    }

    void saveCalibrationInfo(XactUnit theUnit, int calResult) {
        ContentValues updValues = new ContentValues();
        // The calibration time is taken from the clock at the moment of saving, together with the
        // caller's result code and the unit's time-of-flight value.
        updValues.put(CALIBRATE_DATE_COL, System.currentTimeMillis());
        updValues.put(CALIBRATION_SUCCESS_COL, calResult);
        updValues.put(CALIBRATION_TOF_COL, theUnit.calibrationResultTOF);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(theUnit.esn)});
    }

    void saveDSTString(XactUnit theUnit) {
        ContentValues updValues = new ContentValues();
        // The whole dstParams array is written as hex text.
        updValues.put(DST_SETTINGS_COL, Utilities.byteToHex(theUnit.dstParams, theUnit.dstParams.length));
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(theUnit.esn)});
    }

    String getNotes(int esn) {
        SQLiteStatement sqlStatement;
        String sqlStr;
        String retVal;
        sqlStr = "SELECT " + NOTES_COL + " FROM " + UNIT_DATA_TABLE + " WHERE " + ESN_COL + " = ?";
        sqlStatement = xactDB.compileStatement(sqlStr);
        sqlStatement.bindString(1, String.valueOf(esn));
        // An ESN with no row makes simpleQueryForString throw; the catch leaves the empty string
        // as the result.
        retVal = "";
        try {
            retVal = sqlStatement.simpleQueryForString();
        } catch (Exception e) {
        }
        sqlStatement.close();
        return retVal;
    }

    void saveTankMedium(int esn, int mediumID) {
        SQLiteStatement sqlStatement;
        String sqlStr;
        sqlStr = "UPDATE " + UNIT_DATA_TABLE + " SET " +
                TANK_MEDIUM_COL + " = ? WHERE " + ESN_COL + " = ?";
        sqlStatement = xactDB.compileStatement(sqlStr);
        // The medium id is bound as a long and the ESN as text, matching how ESN is stored.
        sqlStatement.bindLong(1, mediumID);
        sqlStatement.bindString(2, String.valueOf(esn));
        sqlStatement.execute();
        sqlStatement.close();
    }

    void saveTankMediumDensity(int esn, double density) {
        SQLiteStatement sqlStatement;
        String sqlStr;
        sqlStr = "UPDATE " + UNIT_DATA_TABLE + " SET " +
                TANK_MEDIUM_DENSITY_COL + " = ? WHERE " + ESN_COL + " = ?";
        sqlStatement = xactDB.compileStatement(sqlStr);
        sqlStatement.bindDouble(1, density);
        sqlStatement.bindString(2, String.valueOf(esn));
        sqlStatement.execute();
        sqlStatement.close();
    }

    MediaPhysics.Medium getTankMedium(int esn, Context c) {
        MediaPhysics.Medium theMedium;
        SQLiteStatement sqlStatement;
        String sqlStr;
        sqlStr = "SELECT " + TANK_MEDIUM_COL + " FROM " + UNIT_DATA_TABLE + " WHERE " + ESN_COL + " = ?";
        sqlStatement = xactDB.compileStatement(sqlStr);
        sqlStatement.bindString(1, String.valueOf(esn));
        try {
            // An unknown medium id, or a failed query such as an ESN without a row, falls back to
            // the default medium, so the result is never the null that getMedium can return.
            theMedium = MediaPhysics.getMedium((int) sqlStatement.simpleQueryForLong(), c);
            if (theMedium == null) {
                theMedium = MediaPhysics.getDefaultMedium(c);
            }
        } catch (Exception e) {
            theMedium = MediaPhysics.getDefaultMedium(c);
        }
        sqlStatement.close();
        return theMedium;
    }

    Double getTankMediumDensity(int esn) {
        Cursor rslt;
        Double retVal;
        rslt = xactDB.rawQuery("select " + TANK_MEDIUM_DENSITY_COL + " from " + UNIT_DATA_TABLE + " where " + ESN_COL + " = ?", new String[]{String.valueOf(esn)});
        // With no row the cursor is empty, getDouble throws and -1.0 is returned.
        rslt.moveToFirst();
        try {
            retVal = rslt.getDouble(rslt.getColumnIndex(TANK_MEDIUM_DENSITY_COL));
        } catch (Exception e) {
            retVal = -1.0;
        }
        rslt.close();
        return retVal;
    }

    void saveAlarmTimeQuadrant(int timeQuadrant, int esn) {
        ContentValues updValues = new ContentValues();
        updValues.put(ALARM_TIME_QUADRANT_COL, timeQuadrant);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(esn)});
    }

    int getAlarmTimeQuadrant(int esn) {
        SQLiteStatement sqlStatement;
        String sqlStr;
        int retVal;
        sqlStr = "SELECT " + ALARM_TIME_QUADRANT_COL + " FROM " + UNIT_DATA_TABLE + " WHERE " + ESN_COL + " = ?";
        sqlStatement = xactDB.compileStatement(sqlStr);
        sqlStatement.bindString(1, String.valueOf(esn));
        // There is no catch here, so an ESN without a row throws out of this method; upgraded rows
        // that were never set return -1.
        retVal = (int) sqlStatement.simpleQueryForLong();
        sqlStatement.close();
        return retVal;
    }

    void saveVerticalGaugeRanges(int esn, int startPercent, int endPercent) {
        ContentValues updValues = new ContentValues();
        // Start and end percentages are written together; getCommissionUnit reads them back only
        // for gauge readers on vertical tanks.
        updValues.put(VERTICAL_RANGE_START_COL, startPercent);
        updValues.put(VERTICAL_RANGE_END_COL, endPercent);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(esn)});

    }

    void saveUnitSettings(XactUnit theUnit) {
        // The row is created first if needed, so the update below always has a row to change.
        addESN(theUnit.esn);
        ContentValues updValues;
        updValues = new ContentValues();
        updValues.put(VOLTAGE_COL, theUnit.unitVoltage);
        updValues.put(CUST_ID_COL, theUnit.cust_id);
        // The transducer firmware version is stored only for transducer units; the digital version
        // is stored for every unit.
        if (theUnit.sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER) {
            updValues.put(TRANSDUCER_VER_COL, theUnit.transducerFWVer);
        }
        updValues.put(DIGITAL_VER_COL, theUnit.digitalFWVer);
        updValues.put(MEASUREMENT_UNITS_COL, theUnit.measUnits.id);
        updValues.put(TANK_TYPE_COL, theUnit.tankType.id);
        // The sensor type is stored as reported only when the unit has the gauge-reader
        // capability; otherwise it is forced to the transducer id. Gauge fields and tank capacity
        // are written only for gauge-reader units.
        if (theUnit.hasCapability(XactUnit.CAPABILITY.GAUGE_READER)) {
            updValues.put(SENSOR_TYPE_COL, theUnit.sensorType.id);
            if (theUnit.sensorType == XactUnit.SENSOR_TYPE.GAUGE_READER) {
                updValues.put(GAUGE_TYPE_COL, theUnit.gaugeMfr);
                updValues.put(GAUGE_MAX_VOLTS_COL, theUnit.gaugeMaxVolt);
                updValues.put(GAUGE_VOLT_OFFSET_COL, theUnit.gaugeVoltOffset);
                updValues.put(TANK_CAPACITY_COL, theUnit.tankCapacityL);
                if (theUnit.tankType == XactUnit.TANK_TYPE.VERTICAL) {
                    updValues.put(VERTICAL_RANGE_START_COL, theUnit.vertGaugeRangeStart);
                    updValues.put(VERTICAL_RANGE_END_COL, theUnit.vertGaugeRangeEnd);
                }
            }
        } else {
            updValues.put(SENSOR_TYPE_COL, XactUnit.SENSOR_TYPE.TRANSDUCER.id);
        }
        // Transducer geometry, ping lists and frequency are written only for transducer units;
        // tank width only for tank types that have one.
        if (theUnit.sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER) {
            updValues.put(CLAMP_TIME_COL, theUnit.clampTime);
            updValues.put(DELAY_TIME_COL, theUnit.delayTime);
            updValues.put(TANK_DIAMETER_COL, theUnit.tankDiameter);
            updValues.put(TANK_END_COL, theUnit.tankEndType.id);
            updValues.put(TANK_LENGTH_COL, theUnit.tankLength);
            if (theUnit.tankType.hasWidth)
                updValues.put(TANK_WIDTH_COL, theUnit.tankWidth);
            updValues.put(GAIN_COL, theUnit.gain);
            updValues.put(GOOD_5_COL, theUnit.getGood5Str());
            updValues.put(BAD_5_COL, theUnit.getBad5Str());
            // When the unit's frequency command is broken, the frequency of the first good-ping
            // entry is stored instead, so good5 must then hold at least one entry.
            if (theUnit.hasBrokenFrequencyCommand()) {
                updValues.put(FREQUENCY_COL, theUnit.good5.get(0).frequency);
            } else {
                updValues.put(FREQUENCY_COL, theUnit.frequency.frequency);
            }
            updValues.put(TRANSDUCER_SN_COL, theUnit.transducerSN);
        }
        updValues.put(TRANSMIT_DAYS_COL, theUnit.transmitDays);
        updValues.put(TRANSMIT_HOURS_COL, theUnit.transmitHours);
        updValues.put(TRANSMIT_MINUTES_COL, theUnit.transmitMinute);
        updValues.put(DESCRIPTION_COL, theUnit.description);
        updValues.put(POST_COMM_MESSAGES_COL, theUnit.postCommMsgs);
        updValues.put(TEMP_AVG_HOURS_COL, theUnit.hoursToAvgTemp);
        // Monitor type is stored only for small tanks with event capability, and thresholds only
        // in EVENT mode; leaving EVENT mode keeps old thresholds in the row, which
        // getCommissionUnit then reads as 0.
        if (theUnit.tankType.isSmallType && theUnit.hasCapability(XactUnit.CAPABILITY.EVENT_MODE)) {
            updValues.put(SMALL_TANK_MON_TYPE_COL, theUnit.smallTankMonType.id);
            if (theUnit.smallTankMonType == XactUnit.MONITOR_TYPE.EVENT) {
                updValues.put(REFILL_ALARM_COL, theUnit.refillAlarmPct);
                updValues.put(REFILL_ALARM_HEIGHT_COL, theUnit.refillAlarmHeight);
                updValues.put(CRIT_ALARM_COL, theUnit.critAlarmPct);
                updValues.put(CRIT_ALARM_HEIGHT_COL, theUnit.critAlarmHeight);
                updValues.put(EVENT_CHANGE_HEIGHT_COL, theUnit.refillEventHeightChange);
            }
        }
        // The medium is stored only with the CONTENTS capability, and its density only for the
        // LPG-by-density medium.
        if (theUnit.hasCapability(XactUnit.CAPABILITY.CONTENTS)) {
            updValues.put(TANK_MEDIUM_COL, theUnit.tankMedium.id);
            if (theUnit.tankMedium.id == MediaPhysics.LPG_BY_DENSITY_CONTENTS_ID)
                updValues.put(TANK_MEDIUM_DENSITY_COL, theUnit.tankMedium.getDensity());
        }
        if (theUnit.hasCapability(XactUnit.CAPABILITY.EXTRA_MEASUREMENTS))
            updValues.put(EXTRA_TRANSMIT_HOURS_COL, theUnit.extraTransmitHours);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(theUnit.esn)});
    }

    void saveLocationSettings(XactUnit theUnit) {
        // As in saveUnitSettings, the row is created first so that customer and description always
        // land.
        addESN(theUnit.esn);
        ContentValues updValues = new ContentValues();
        updValues.put(CUST_ID_COL, theUnit.cust_id);
        updValues.put(DESCRIPTION_COL, theUnit.description);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(theUnit.esn)});
    }

    void saveMinSettings(XactUnit theUnit) {
        // The row is created first; the transducer firmware version is written only for transducer
        // units.
        addESN(theUnit.esn);
        ContentValues updValues = new ContentValues();
        updValues.put(VOLTAGE_COL, theUnit.unitVoltage);
        updValues.put(CUST_ID_COL, theUnit.cust_id);
        updValues.put(TANK_TYPE_COL, theUnit.tankType.id);
        updValues.put(DESCRIPTION_COL, theUnit.description);
        updValues.put(SENSOR_TYPE_COL, theUnit.sensorType.id);
        if (theUnit.sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER) {
            updValues.put(TRANSDUCER_VER_COL, theUnit.transducerFWVer);
        }
        updValues.put(DIGITAL_VER_COL, theUnit.digitalFWVer);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(theUnit.esn)});
    }

    void savePingSettings(XactUnit theUnit) {
        // The row is created first, then the ping lists and tank type are written.
        addESN(theUnit.esn);
        ContentValues updValues = new ContentValues();
        updValues.put(GOOD_5_COL, theUnit.getGood5Str());
        updValues.put(BAD_5_COL, theUnit.getBad5Str());
        updValues.put(TANK_TYPE_COL, theUnit.tankType.id);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(theUnit.esn)});
    }

    /**
     * Does not call addESN, so it changes only an existing row.
     */
    void saveUnitNewSettings(XactUnit theUnit) {
        ContentValues updValues = new ContentValues();
        updValues.put(CUST_ID_COL, theUnit.cust_id);
        updValues.put(NOTES_COL, theUnit.notes);
        updValues.put(MEASUREMENT_UNITS_COL, theUnit.measUnits.id);
        updValues.put(TANK_CAPACITY_COL, theUnit.tankCapacityL);
        updValues.put(DESCRIPTION_COL, theUnit.description);
        if (theUnit.hasCapability(XactUnit.CAPABILITY.DST_SUPPORT))
            updValues.put(DST_SETTINGS_COL, theUnit.dstParams);
        if (theUnit.hasCapability(XactUnit.CAPABILITY.EXTRA_MEASUREMENTS))
            updValues.put(EXTRA_TRANSMIT_HOURS_COL, theUnit.extraTransmitHours);
        updValues.put(TRANSMIT_DAYS_COL, theUnit.transmitDays);
        updValues.put(TRANSMIT_HOURS_COL, theUnit.transmitHours);
        updValues.put(TRANSMIT_MINUTES_COL, theUnit.transmitMinute);
        // Tank type, monitor type and thresholds are saved here only for small tank types;
        // thresholds only in EVENT mode.
        if (theUnit.tankType.isSmallType) {
            updValues.put(TANK_TYPE_COL, theUnit.tankType.id);
            updValues.put(SMALL_TANK_MON_TYPE_COL, theUnit.smallTankMonType.id);
            if (theUnit.smallTankMonType == XactUnit.MONITOR_TYPE.EVENT) {
                updValues.put(REFILL_ALARM_COL, theUnit.refillAlarmPct);
                updValues.put(REFILL_ALARM_HEIGHT_COL, theUnit.refillAlarmHeight);
                updValues.put(CRIT_ALARM_COL, theUnit.critAlarmPct);
                updValues.put(CRIT_ALARM_HEIGHT_COL, theUnit.critAlarmHeight);
                updValues.put(EVENT_CHANGE_HEIGHT_COL, theUnit.refillEventHeightChange);
            }
        }
        // Any sensor type other than transducer takes the gauge branch.
        if (theUnit.sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER) {
            updValues.put(TANK_DIAMETER_COL, theUnit.tankDiameter);
            updValues.put(TANK_LENGTH_COL, theUnit.tankLength);
            if (theUnit.tankType.hasWidth)
                updValues.put(TANK_WIDTH_COL, theUnit.tankWidth);
            updValues.put(TANK_END_COL, theUnit.tankEndType.id);
            updValues.put(BURST_WIDTH_COL, theUnit.burstWidth);
            updValues.put(CLAMP_TIME_COL, theUnit.clampTime);
            updValues.put(DELAY_TIME_COL, theUnit.delayTime);
            updValues.put(GAIN_COL, theUnit.gain);
        } else {
            updValues.put(GAUGE_TYPE_COL, theUnit.gaugeMfr);
            updValues.put(GAUGE_MAX_VOLTS_COL, theUnit.gaugeMaxVolt);
            updValues.put(GAUGE_VOLT_OFFSET_COL, theUnit.gaugeVoltOffset);
        }
        updValues.put(LATITUDE_COL, theUnit.latitude);
        updValues.put(LONGITUDE_COL, theUnit.longitude);
        updValues.put(LOCATION_ACCURACY_COL, theUnit.locationAccuracyKM);
        updValues.put(CHANNEL_COL, theUnit.channel.str);
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(theUnit.esn)});
    }


    void saveChangeBatterySettings(XactUnit theUnit) {
        // The row is created first, and the battery replacement date is set to the current time.
        addESN(theUnit.esn);
        ContentValues updValues = new ContentValues();
        updValues.put(DST_SETTINGS_COL, theUnit.dstParams);
        updValues.put(BATTERY_REPLACE_DATE_COL, System.currentTimeMillis());
        xactDB.update(UNIT_DATA_TABLE, updValues, ESN_COL + " = ?", new String[]{String.valueOf(theUnit.esn)});
    }

    //endregion

    //region FW Updates
    boolean checkForFW(int fwId) {
        // True only when exactly one row has this id; no row, duplicate rows or a query error all
        // give false.
        boolean retVal = true;
        SQLiteStatement sqlStatement;
        String countAppSQL = "SELECT count(*) FROM " + FIRMWARE_TABLE + " WHERE " + FIRMWARE_ID_COL + " = ?";
        sqlStatement = xactDB.compileStatement(countAppSQL);
        sqlStatement.bindLong(1, fwId);
        try {
            retVal = (sqlStatement.simpleQueryForLong() == 1) ? true : false;
        } catch (Exception e) {
            retVal = false;
        }
        sqlStatement.close();
        return retVal;
    }

    boolean isFWActive(int fwId) {
        boolean retVal = true;
        SQLiteStatement sqlStatement;
        // Reads the active flag of the first matching row; with no row simpleQueryForLong throws
        // and the catch returns false.
        String countAppSQL = "SELECT " + FIRMWARE_ACTIVE_COL + " FROM " + FIRMWARE_TABLE + " WHERE " + FIRMWARE_ID_COL + " = ?";
        sqlStatement = xactDB.compileStatement(countAppSQL);
        sqlStatement.bindLong(1, fwId);
        try {
            retVal = (sqlStatement.simpleQueryForLong() == 1) ? true : false;
        } catch (Exception e) {
            retVal = false;
        }
        sqlStatement.close();
        return retVal;
    }

    void deactivateFW(int fwId) {
        ContentValues updValues = new ContentValues();
        // The row stays, so checkForFW still finds the id while every listing query, which
        // requires the flag to be 1, skips it.
        updValues.put(FIRMWARE_ACTIVE_COL, 0);
        xactDB.update(FIRMWARE_TABLE, updValues, FIRMWARE_ID_COL + " = ?", new String[]{String.valueOf(fwId)});
    }

    void removeFW(int fwId) {
        // Deletes the record outright, after which checkForFW returns false for this id.
        xactDB.delete(FIRMWARE_TABLE, FIRMWARE_ID_COL + " = ?", new String[]{String.valueOf(fwId)});
    }


    /**
     * Inserts a new record already active; insert returns -1 on failure, which is reported as
     * false. Version and range bounds are stored as doubles.
     */
    boolean addFW(int fwId, String fwName, String fwType, double fwVer, double fwFrom, double fwTo, int fwTankType, int fwSensorType, String fwCRC) {
        long recordID;
        ContentValues insValues;
        insValues = new ContentValues();
        insValues.put(FIRMWARE_ID_COL, fwId);
        insValues.put(FIRMWARE_ACTIVE_COL, 1);
        insValues.put(FIRMWARE_VERSION_COL, fwVer);
        insValues.put(FIRMWARE_FILENAME_COL, fwName);
        insValues.put(FIRMWARE_VALID_FROM_COL, fwFrom);
        insValues.put(FIRMWARE_VALID_TO_COL, fwTo);
        insValues.put(FIRMWARE_TYPE_COL, fwType);
        insValues.put(FIRMWARE_TANK_TYPE_COL, fwTankType);
        insValues.put(FIRMWARE_SENSOR_TYPE_COL, fwSensorType);
        insValues.put(FIRMWARE_CRC_COL, fwCRC);
        recordID = xactDB.insert(FIRMWARE_TABLE, null, insValues);
        return (recordID != -1) ? true : false;
    }

    String fwCRC(int fwId) {
        SQLiteStatement sqlStatement;
        String countAppSQL = "SELECT " + FIRMWARE_CRC_COL + " FROM " + FIRMWARE_TABLE + " WHERE " + FIRMWARE_ID_COL + " = ?";
        String retVal;
        sqlStatement = xactDB.compileStatement(countAppSQL);
        sqlStatement.bindLong(1, fwId);
        retVal = "";
        // An id with no row leaves the empty string as the result.
        try {
            retVal = sqlStatement.simpleQueryForString();
        } catch (Exception e) {
        }
        sqlStatement.close();
        return retVal;
    }

    void setFirmwareCRC(int id, String crc) {
        ContentValues updValues = new ContentValues();
        updValues.put(FIRMWARE_CRC_COL, crc);
        // Replaces the stored CRC text of every row with this id.
        xactDB.update(FIRMWARE_TABLE, updValues, FIRMWARE_ID_COL + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * This routine tells whether or not there are active firmware updates to write to the unit.
     *
     * @return boolean result indicating if there are updates to write
     */
    boolean fwUpdatesExist() {
        SQLiteStatement sqlStatement;
        String countAppSQL = "SELECT count(*) FROM " + FIRMWARE_TABLE + " WHERE " +
                FIRMWARE_ACTIVE_COL + " = 1";
        boolean retVal = false;
        sqlStatement = xactDB.compileStatement(countAppSQL);
        try {
            // True when at least one record is active, whatever its version window, sensor or tank
            // type.
            retVal = (sqlStatement.simpleQueryForLong() != 0) ? true : false;
        } catch (Exception e) {
            retVal = false;
        }
        sqlStatement.close();
        return retVal;
    }

    String getFWName(int fwId) {
        String sqlStatement = "SELECT " + FIRMWARE_FILENAME_COL + " FROM " + FIRMWARE_TABLE + " WHERE " + FIRMWARE_ID_COL + " = ?";
        SQLiteStatement stmt = xactDB.compileStatement(sqlStatement);
        stmt.bindLong(1, fwId);
        // There is no catch here, so an unknown id throws out of this method.
        String retVal = stmt.simpleQueryForString();
        stmt.close();
        return retVal;
    }

    /**
     * This method is used to create the command string used by the bootloader to enable flashing
     * :050A000958616374[CMD]CC
     * A9 - Transducer
     * 59 - Digital firmware for tank type 4
     * 39 - All Other Tanks
     *
     * @param fwId - the ID of the Firmware for which to get the update command
     * @return flash enable command, or an empty string on error
     */
    String getFlashCommand(int fwId) {
        // Appends one type byte to the fixed prefix and then a checksum byte; any failure, such as
        // an unknown id, returns the empty string.
        String theCommand = "";
        String fwType;
        try {
            String tempCommand = ":050A000958616374";
            // create flash enable command if firmware is transducer
            SQLiteStatement stmt = xactDB.compileStatement("SELECT " + FIRMWARE_TYPE_COL + " FROM " + FIRMWARE_TABLE + " WHERE " + FIRMWARE_ID_COL + " = ?");
            stmt.bindLong(1, fwId);
            fwType = stmt.simpleQueryForString();
            stmt.close();
            // The type comparison is case-sensitive: only the exact text TRANSDUCER takes this
            // branch, and every other type is handled as digital.
            if (fwType.equals("TRANSDUCER")) {
                tempCommand += "A9";
            }
            // create flash enable command if firmware is digital
            else {
                stmt = xactDB.compileStatement("SELECT " + FIRMWARE_TANK_TYPE_COL + " FROM " + FIRMWARE_TABLE + " WHERE " + FIRMWARE_ID_COL + " = ?");
                stmt.bindLong(1, fwId);
                long fwTankType = stmt.simpleQueryForLong();
                stmt.close();
                // Digital firmware for tank type 4 gets 59; every other tank type gets 39.
                if (fwTankType == 4) {
                    tempCommand += "59";
                } else {
                    tempCommand += "39";
                }
            }
            // create final flash enable command
            byte cc = 0;
            for (int i = 0; i < Utilities.hexToByte(tempCommand.substring(1)).length; i++) {
                cc -= Utilities.hexToByte(tempCommand.substring(1))[i];
            }
            // Integer.toHexString drops leading zeros and uses lowercase, so a single digit is
            // padded with 0 to keep the checksum two characters long, for example 0a.
            if (Integer.toHexString(cc & 0xFF).length() == 1) {
                theCommand = tempCommand + "0" + Integer.toHexString(cc & 0xFF);
            } else {
                theCommand = tempCommand + Integer.toHexString(cc & 0xFF);
            }

        } catch (Exception e) {

        }
        return theCommand;
    }

    /**
     * This is the FWUpdate class that represents an update
     */
    class Firmware {
        /**
         * Id, version and tank type are fixed at construction; only the label is assigned
         * afterwards.
         */
        final int fw_id;
        final double fw_version;
        String fw_label;
        final int fw_tank_type;

        /**
         * Builds the label from the fwLabel resource by replacing $type and $ver; digital versions
         * show two decimals and transducer versions one, so 2.5 reads 2.50 or 2.5. Tank type 4
         * adds a LARGE prefix and 5 a SMALL prefix; any other firmware type leaves fw_label unset.
         */
        Firmware(int fwId, double fwVersion, String fwType, Context c, int tank_type) {
            fw_id = fwId;
            fw_version = fwVersion;
            fw_tank_type = tank_type;
            if (fwType.equalsIgnoreCase("DIGITAL")) {
                fw_label = c.getResources().getString(R.string.fwLabel).replace("$type", c.getResources().getString(R.string.digitalLabel)).replace("$ver", String.format(Locale.ENGLISH, "%.2f", fw_version));
                if (fw_tank_type == 4) {
                    fw_label = "LARGE " + fw_label;
                } else if (fw_tank_type == 5) {
                    fw_label = "SMALL " + fw_label;
                }
            } else if (fwType.equalsIgnoreCase("TRANSDUCER")) {
                fw_label = c.getResources().getString(R.string.fwLabel).replace("$type", c.getResources().getString(R.string.transducerLabel)).replace("$ver", String.format(Locale.ENGLISH, "%.1f", fw_version));
            }

        }
    }

    boolean fwUpdateAvailable(XactUnit theUnit, Context c) {
        // Runs the full fwUpdateOptions queries and only checks whether the list is non-empty.
        return ((fwUpdateOptions(theUnit, c).size() > 0) ? true : false);
    }

    /**
     * This method is used to return a list of firmware updates for the specified device.
     *
     * @param theUnit This is the details of the Unit, including
     *                Digital Version, Transducer Version, and Sensor Type
     * @param c       The current context
     * @return a list of <code>Firmware</code> objects representing current firmware updates for the selected unit
     */
    List<Firmware> fwUpdateOptions(XactUnit theUnit, Context c) {
        // Gathers updates whose version window contains the unit's current version, sorted by
        // version ascending, digital first and then transducer updates for transducer units.
        List<Firmware> fwList = new ArrayList<Firmware>();
        Firmware theFW;
        int fwIdCol;
        int fwVerCol;
        int fwTypeCol;

        // A digital update is kept when active, its window contains the unit's digital version,
        // its sensor type matches or is -1, and its tank type equals the unit's tank firmware
        // type; with digital version 1.2, a window of 1.0 to 1.5 qualifies.
        Cursor rslt = xactDB.query(FIRMWARE_TABLE,
                new String[]{FIRMWARE_ID_COL, FIRMWARE_TYPE_COL, FIRMWARE_VERSION_COL, FIRMWARE_TANK_TYPE_COL},
                FIRMWARE_VALID_FROM_COL + " <= ? AND " + FIRMWARE_VALID_TO_COL + " >= ? AND " + FIRMWARE_ACTIVE_COL + " = 1 AND " + FIRMWARE_TYPE_COL + " = ? AND (" + FIRMWARE_SENSOR_TYPE_COL + " = ? OR " + FIRMWARE_SENSOR_TYPE_COL + " = -1) and " + FIRMWARE_TANK_TYPE_COL + " = ?",
                // where clause parms
                new String[]{String.valueOf(theUnit.digitalFWVer), String.valueOf(theUnit.digitalFWVer), "DIGITAL", String.valueOf(theUnit.sensorType.id), String.valueOf(theUnit.tankType.firmwareType)},
                null, // - unused groupby
                null, // - unused having
                FIRMWARE_VERSION_COL); // Sort Order
        fwIdCol = rslt.getColumnIndex(FIRMWARE_ID_COL);
        fwVerCol = rslt.getColumnIndex(FIRMWARE_VERSION_COL);
        fwTypeCol = rslt.getColumnIndex(FIRMWARE_TYPE_COL);
        rslt.moveToFirst();
        while (!rslt.isAfterLast()) {
            // Tank type 0 is passed, so these labels carry no LARGE or SMALL prefix.
            theFW = new Firmware(rslt.getInt(fwIdCol), rslt.getDouble(fwVerCol), rslt.getString(fwTypeCol), c, 0);
            if (theFW.fw_label.length() > 0) {
                fwList.add(theFW);
            }
            rslt.moveToNext();
        }
        rslt.close();

        // Transducer updates are looked up only for transducer units and are matched on version
        // window and type alone.
        if (theUnit.sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER) {
            rslt = xactDB.query(FIRMWARE_TABLE,
                    new String[]{FIRMWARE_ID_COL, FIRMWARE_TYPE_COL, FIRMWARE_VERSION_COL},
                    FIRMWARE_VALID_FROM_COL + " <= ? AND " + FIRMWARE_VALID_TO_COL + " >= ? AND " + FIRMWARE_ACTIVE_COL + " = 1 AND " + FIRMWARE_TYPE_COL + " = ?",
                    // where clause parms
                    new String[]{String.valueOf(theUnit.transducerFWVer), String.valueOf(theUnit.transducerFWVer), "TRANSDUCER"},
                    null, // - unused groupby
                    null, // - unused having
                    FIRMWARE_VERSION_COL); // Sort Order
            fwIdCol = rslt.getColumnIndex(FIRMWARE_ID_COL);
            fwVerCol = rslt.getColumnIndex(FIRMWARE_VERSION_COL);
            fwTypeCol = rslt.getColumnIndex(FIRMWARE_TYPE_COL);
            rslt.moveToFirst();
            while (!rslt.isAfterLast()) {
                theFW = new Firmware(rslt.getInt(fwIdCol), rslt.getDouble(fwVerCol), rslt.getString(fwTypeCol), c, 0);
                if (theFW.fw_label.length() > 0) {
                    fwList.add(theFW);
                }
                rslt.moveToNext();
            }
            rslt.close();
        }
        return (fwList);
    }

    List<Firmware> fwUpdateDefaultOptions(Context c) {
        List<Firmware> fwList = new ArrayList<Firmware>();
        Firmware theFW;
        int fwIdCol;
        int fwVerCol;
        int fwTypeCol;
        int fwTankTypeCol;
        // Lists every active digital update, ignoring version window, sensor and tank type, and
        // passes each tank type so labels carry LARGE or SMALL.
        Cursor rslt = xactDB.query(FIRMWARE_TABLE,
                new String[]{FIRMWARE_ID_COL, FIRMWARE_TYPE_COL, FIRMWARE_VERSION_COL, FIRMWARE_TANK_TYPE_COL},
                // where clause
                FIRMWARE_ACTIVE_COL + " = 1 AND " + FIRMWARE_TYPE_COL + " = ?",
                // where clause parms
                new String[]{"DIGITAL"},
                null, // - unused groupby
                null, // - unused having
                FIRMWARE_VERSION_COL); // Sort Order
        fwIdCol = rslt.getColumnIndex(FIRMWARE_ID_COL);
        fwVerCol = rslt.getColumnIndex(FIRMWARE_VERSION_COL);
        fwTypeCol = rslt.getColumnIndex(FIRMWARE_TYPE_COL);
        fwTankTypeCol = rslt.getColumnIndex(FIRMWARE_TANK_TYPE_COL);
        rslt.moveToFirst();
        while (!rslt.isAfterLast()) {
            theFW = new Firmware(rslt.getInt(fwIdCol), rslt.getDouble(fwVerCol), rslt.getString(fwTypeCol), c, rslt.getInt(fwTankTypeCol));
            if (theFW.fw_label.length() > 0) {
                fwList.add(theFW);
            }
            rslt.moveToNext();
        }
        rslt.close();
        return (fwList);
    }

    //endregion

    //region Gauge Settings

    /**
     * This is the gauge class that represents the capabilities of a gauge type
     * Unlike the <code>Firmware</code> class it isn't expected this will be
     * instantiated widely or for extended periods of time, therefore all of its
     * fields are final so they can be accessed directly
     */
    class Gauge {
        /**
         * Id, display name and two voltage levels of one gauge type, as read by getGaugeList.
         */
        final int gauge_id;
        final String gauge_name;
        final int refill_millivolts;
        final int supply_decivolts;

        /**
         * The stored name is a string resource name, so the label shown comes from the app's
         * resources through Utilities.getStringResIdFromName.
         */
        Gauge(int id, String name, int refill_mv, int supply_dv, Context c) {
            this.gauge_id = id;
            this.gauge_name = c.getResources().getString(Utilities.getStringResIdFromName(name, c));
            this.refill_millivolts = refill_mv;
            this.supply_decivolts = supply_dv;
        }
    }

    /**
     * This method is used to return a list of supported gauge types in the database along with their
     * standardized supply voltage and event trigger voltage.
     *
     * @param c                       context
     * @param excludeMagnetoresistive true to leave out gauge types 8 and 9
     * @return List of Gauges which should be suitable to allow the database to be populated or accessed for
     * further details
     */
    List<Gauge> getGaugeList(Context c, boolean excludeMagnetoresistive) {
        // The handle may have been closed elsewhere, so it is reopened before querying.
        if (!xactDB.isOpen()) {
            openDatabase(c);
        }
        List<Gauge> gaugeList = new ArrayList<Gauge>();
        Gauge theGauge;
        int typeIdCol;
        int nameCol;
        int supplyDVCol;
        int eventMVCol;
        // No sort order is given, so the list follows whatever order SQLite returns.
        Cursor rslt = xactDB.query(GAUGE_TYPES_TABLE,
                new String[]{GAUGE_TYPE_ID_COL, GAUGE_TYPE_NAME_COL, GAUGE_TYPE_SUPPLY_V_COL, GAUGE_TYPE_EVENT_TRIGGER_MV_COL},
                null, // where clause
                null, // where clause parms
                null, // - unused groupby
                null, // - unused having
                null); // Sort Order
        typeIdCol = rslt.getColumnIndex(GAUGE_TYPE_ID_COL);
        nameCol = rslt.getColumnIndex(GAUGE_TYPE_NAME_COL);
        supplyDVCol = rslt.getColumnIndex(GAUGE_TYPE_SUPPLY_V_COL);
        eventMVCol = rslt.getColumnIndex(GAUGE_TYPE_EVENT_TRIGGER_MV_COL);
        rslt.moveToFirst();
        while (!rslt.isAfterLast()) {
            // Gauge types 8 and 9 are left out when excludeMagnetoresistive is true; every other
            // type is always included.
            if (!((excludeMagnetoresistive && (rslt.getInt(typeIdCol) == 8 || rslt.getInt(typeIdCol) == 9)))) {
                theGauge = new Gauge(rslt.getInt(typeIdCol), rslt.getString(nameCol), rslt.getInt(eventMVCol), rslt.getInt(supplyDVCol), c);
                gaugeList.add(theGauge);
            }
            rslt.moveToNext();
        }
        rslt.close();
        return(gaugeList);
    }

    /**
     * Method to calculate fill percentage from voltage supplied by AMT Unit, interpolating within the
     * matching range of the gauge ranges table.
     *
     * @param c           context used to reopen the database if needed
     * @param milliVolts  The voltage returned by the Gauge used by the AMT Unit in millivolts
     * @param gaugeMfr    The manufacturer of the Gauge
     * @return Percent fill of the tank as an integer 0-100, or -1 if no range matches
     */
    int calculatePctFillFromHallVoltage(Context c, int milliVolts, int gaugeMfr) {
        int retVal;
        double volts = milliVolts / 1000.0;
        if (!xactDB.isOpen()) {
            openDatabase(c);
        }
        // A range matches when volts is above its minimum and at most its maximum, so a voltage
        // equal to a range's minimum belongs to the range below it; if several rows match, the
        // first one is used.
        Cursor rslt = xactDB.rawQuery("select " + GAUGE_RANGES_MIN_VOLTS_COL + ", " +
                        GAUGE_RANGES_MAX_VOLTS_COL + ", " +
                        GAUGE_RANGES_MIN_PCT_COL + ", " +
                        GAUGE_RANGES_MAX_PCT_COL +
                        " from " + GAUGE_RANGES_TABLE +
                        " where " + GAUGE_TYPE_ID_COL + " = ? and ? " +
                        "> " + GAUGE_RANGES_MIN_VOLTS_COL +
                        " and ? <= " + GAUGE_RANGES_MAX_VOLTS_COL
                , new String[]{Integer.toString(gaugeMfr), Double.toString(volts), Double.toString(volts)});
        // Interpolates inside the matched range: for 1.0 to 1.5 V mapped to 20 to 30 percent, 1250
        // mV gives 10 / 0.5 = 20 percent per volt, times 0.25 V is 5, plus 20 is 25. The int cast
        // truncates before the minimum is added, and -1 means no range matched.
        if (rslt.moveToFirst()) {
            double pct_range = rslt.getInt(rslt.getColumnIndex(GAUGE_RANGES_MAX_PCT_COL)) -
                    rslt.getInt(rslt.getColumnIndex(GAUGE_RANGES_MIN_PCT_COL));
            double volt_range = rslt.getDouble(rslt.getColumnIndex(GAUGE_RANGES_MAX_VOLTS_COL)) -
                    rslt.getDouble(rslt.getColumnIndex(GAUGE_RANGES_MIN_VOLTS_COL));
            double pct_per_volt = pct_range / volt_range;
            double volts_in_range = volts - rslt.getDouble(rslt.getColumnIndex(GAUGE_RANGES_MIN_VOLTS_COL));
            retVal = ((int) (volts_in_range * pct_per_volt)) + rslt.getInt(rslt.getColumnIndex(GAUGE_RANGES_MIN_PCT_COL));
        } else
            retVal = -1;
        rslt.close();
        return retVal;
    }

    short calculateVoltageFromPctFill(int pct, int gaugeMfr) throws Exception {
        // The reverse lookup: a range matches when pct is above its minimum percentage and at most
        // its maximum, so a percentage equal to the lowest minimum matches nothing and the method
        // throws.
        Cursor rslt = xactDB.rawQuery("select " + GAUGE_RANGES_MIN_VOLTS_COL + ", " +
                        GAUGE_RANGES_MAX_VOLTS_COL + ", " +
                        GAUGE_RANGES_MIN_PCT_COL + ", " +
                        GAUGE_RANGES_MAX_PCT_COL +
                        " from " + GAUGE_RANGES_TABLE +
                        " where " + GAUGE_TYPE_ID_COL + " = ? and ? " +
                        "> " + GAUGE_RANGES_MIN_PCT_COL +
                        " and ? <= " + GAUGE_RANGES_MAX_PCT_COL
                , new String[]{Integer.toString(gaugeMfr), Integer.toString(pct), Integer.toString(pct)});
        // For 1.0 to 1.5 V mapped to 20 to 30 percent, 25 percent gives 500 mV / 10 = 50 mV per
        // percent, times 5 is 250, plus 1000 is 1250 mV, truncated to a short.
        if (rslt.moveToFirst()) {
            double pct_range = rslt.getInt(rslt.getColumnIndex(GAUGE_RANGES_MAX_PCT_COL)) -
                    rslt.getInt(rslt.getColumnIndex(GAUGE_RANGES_MIN_PCT_COL));
            double volt_range = (rslt.getDouble(rslt.getColumnIndex(GAUGE_RANGES_MAX_VOLTS_COL)) -
                    rslt.getDouble(rslt.getColumnIndex(GAUGE_RANGES_MIN_VOLTS_COL))) * 1000.0;
            double volts_per_pct = volt_range / pct_range;
            double pct_in_range = pct - rslt.getInt(rslt.getColumnIndex(GAUGE_RANGES_MIN_PCT_COL));
            short retVal = (short) (pct_in_range * volts_per_pct + (rslt.getDouble(rslt.getColumnIndex(GAUGE_RANGES_MIN_VOLTS_COL))) * 1000.0);
            rslt.close();
            return (retVal);
        } else {
            rslt.close();
            throw new Exception("Gauge Range Missing");
        }
    }

    //endregion

    //region Inner Class Definitions

    /**
     * This class is used as a wrapper for the Unit List to store commissioning status and the
     * user readable string describing the unit's location and any important (or unimportant)
     * information about it.
     */
    class UnitStatus {
        /**
         * One row of getUnitList: ESN, customer, commission time, description and the display
         * status chosen there.
         */
        public int esn;
        int cust_id;
        long commissionedDate;
        String description;
        COMMISSION_STATUS verificationStatus;

        /**
         * NOT_VERIFIED less than 45 minutes after commissioning reads as TOO_SOON: commissioned 30
         * minutes ago gives TOO_SOON, 50 minutes ago gives NOT_VERIFIED. Every other status is
         * returned as stored.
         */
        COMMISSION_STATUS getVerificationStatus() {
            if (verificationStatus == COMMISSION_STATUS.NOT_VERIFIED && (System.currentTimeMillis() - commissionedDate) < COMMISSION_DELAY_TIME_MS)
                return (COMMISSION_STATUS.TOO_SOON);
            else
                return (verificationStatus);
        }

    }

    //endregion

    //region UnitData Data Structure Definitions

    enum COMMISSION_STATUS {
        /**
         * The ids are what the webVerified column stores, so changing a number changes the meaning
         * of rows already saved.
         */
        NOT_VERIFIED(0x00),
        VERIFIED(0x01),
        CHECKING(0x02),
        SENDING(0x03),
        TOO_SOON(0x04),
        CHECK_FAIL(0x05);

        final int id;

        COMMISSION_STATUS(int theId) {
            id = theId;
        }

        /**
         * Walks the values in order and returns the first with a matching id; an unknown id, and a
         * NULL column read as 0, both give NOT_VERIFIED.
         */
        public static COMMISSION_STATUS getById(int id) {
            for (COMMISSION_STATUS status : values()) {
                if (status.id == id) {
                    return status;
                }
            }
            return NOT_VERIFIED;
        }

    }

    //endregion

}
//endregion
