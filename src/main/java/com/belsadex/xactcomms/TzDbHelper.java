/*
 * Keeps a read-only SQLite copy of a time-zone rules database under the app's files directory and
 * answers lookups on it. createDatabase has to run first. It makes the folder if needed and opens
 * any existing file to compare its stored version with DB_VER. If the file is missing or the
 * version differs, it streams in the bundled asset of the same name. openDatabase then opens that
 * file into tzDB, which getDSTCommand queries and close releases. getTimeZoneID is a static table
 * from zone IDs to small numeric codes and needs no database.
 */
package com.belsadex.xactcomms;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The helper is built with no database name and version 1. Its onCreate and onUpgrade do nothing,
 * and the data lives in the file handled by the methods below.
 */
class TzDbHelper extends SQLiteOpenHelper{

    /**
     * Set only by openDatabase and closed by close; getDSTCommand queries it, so openDatabase must
     * come before any lookup.
     */
    private SQLiteDatabase tzDB;

    private final Context myContext;
    private static final String TAG = "TZ Database Helper";
    private static final String DB_NAME = "android_tzdb";
    private static final String DB_VER = "2016d";
    private static final boolean D = false;
    private static final String DB_PATH = "/databases/";

    TzDbHelper(Context context) {
        // A null name makes SQLiteOpenHelper's own database an in-memory one, so nothing the
        // helper itself opens is the file at DB_PATH.
        super(context,null,null,1);
        this.myContext = context;
    }

    void createDatabase() throws Exception{
        boolean dbExists = checkDatabase();

        // The file opened, so its single Version value is read and compared case-insensitively
        // with DB_VER. A different version deletes the file and clears dbExists, so the copy below
        // replaces it.
        if (dbExists) {
            String dbPath = myContext.getFilesDir() + DB_PATH + DB_NAME;
            SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            SQLiteStatement dbSt = checkDB.compileStatement("SELECT Version from tzdb_version");
            // simpleQueryForString returns the first column of the first row and throws if the
            // table has no rows.
            String existDBVer = dbSt.simpleQueryForString();
            dbSt.close();
            checkDB.close();
            if (!existDBVer.equalsIgnoreCase(DB_VER)) {
               myContext.deleteDatabase(dbPath);
               dbExists = false;
            }
        }
        if (!dbExists) {
            // Opens only the helper's in-memory database; the file at the database path is written
            // by copyDatabase.
            this.getReadableDatabase();
            try {
                copyDatabase();
            } catch (IOException e) {
                // The IOException is rethrown as an Error carrying its message, and Error is not
                // an Exception, so a caller catching Exception does not catch it.
                throw new Error("Error: Can't copy database" + e.getMessage());
            }
        }
    }

    /**
     * Returns true only if the file at the database path opens read-only; an SQLiteException while
     * opening counts as absent. The databases folder is created first, throwing if mkdir fails, so
     * copyDatabase has a directory to write into.
     */
    private boolean checkDatabase() throws Exception {
        SQLiteDatabase checkDB = null;
        try {
            String dbPath = myContext.getFilesDir() + DB_PATH + DB_NAME;
            File dbFolder = new File(myContext.getFilesDir() + DB_PATH);
            if (!dbFolder.exists()) {
                // mkdir creates only the last level; the files directory above it is supplied by
                // getFilesDir.
                if (!dbFolder.mkdir()) {
                    throw new Exception("Error Creating Folder for App Database");
                }
            }
            checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            //database doesn't exist yet.
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Streams the asset named DB_NAME to the database path in 1 KB chunks, overwriting any file
     * already there.
     */
    private void copyDatabase() throws IOException {
        //Open your local db as the input stream
        InputStream inDB = myContext.getAssets().open(DB_NAME);
        //Open the empty db as the output stream
        String outPath = myContext.getFilesDir() + DB_PATH + DB_NAME;
        OutputStream outDB = new FileOutputStream(outPath);
        //transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
        // actually read.
        while ((length = inDB.read(buffer)) > 0){
            outDB.write(buffer, 0, length);
        }
        outDB.flush();
        //Close the streams
        outDB.close();
        inDB.close();
    }

    void openDatabase() throws SQLException {
        //Open the database
        String myPath = myContext.getFilesDir() + DB_PATH + DB_NAME;
        // Opened read-only. If the file is missing, this throws SQLiteException, which is an
        // SQLException, so createDatabase should run first.
        tzDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

    }

    /**
     * Closes the file database opened by openDatabase as well as the helper's own database.
     */
    public synchronized void close() {
        if(tzDB != null) {
            tzDB.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {} //Enforces behavior of not letting this be used to create db
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {} //Enforces behavior of not letting this be used to create db

    /**
     * Looks up unit_program_value for the zone name, bound as a parameter. If the query throws, as
     * it does when no row matches, a fixed string of zeros is returned instead.
     */
    String getDSTCommand(String olsonDbZone) {
        String sqlStatement = "SELECT unit_program_value FROM tz_rules WHERE Olson_tz_name = ?";
        SQLiteStatement selectStatement = tzDB.compileStatement(sqlStatement);

        selectStatement.bindString(1,olsonDbZone);
              String retVal;
              try {
                  retVal = selectStatement.simpleQueryForString();
              } catch (Exception e) {retVal = "0000000000000000000000";}
        // Reached on both the found and the fallback path, so the compiled statement is always
        // released.
        selectStatement.close();
        return retVal;
    }

    /**
     * Maps 35 zone IDs to codes 1 to 35 by exact, case-sensitive match, so America/Chicago gives
     * 21. Any other ID, including a listed one in different case, gives -1. A null ID throws
     * NullPointerException from the string switch.
     */
    static byte getTimeZoneID(String olsonDBZone) {
        byte retVal;

        switch (olsonDBZone) {
            case "America/Phoenix":
                retVal = 1;
                break;
            case "America/Bogota":
                retVal = 2;
                break;
            case "America/New_York":
                retVal = 3;
                break;
            case "America/Costa_Rica":
                retVal = 4;
                break;
            case "America/Tijuana":
                retVal = 5;
                break;
            case "America/Sao_Paulo":
                retVal = 6;
                break;
            case "America/Whitehorse":
                retVal = 7;
                break;
            case "America/Lima":
                retVal = 8;
                break;
            case "America/Los_Angeles":
                retVal = 9;
                break;
            case "America/Monterrey":
                retVal = 10;
                break;
            case "America/Tegucigalpa":
                retVal = 11;
                break;
            case "America/St_Johns":
                retVal = 12;
                break;
            case "America/Denver":
                retVal = 13;
                break;
            case "America/Guatemala":
                retVal = 14;
                break;
            case "America/Vancouver":
                retVal = 15;
                break;
            case "America/Mexico_City":
                retVal = 16;
                break;
            case "America/Goose_Bay":
                retVal = 17;
                break;
            case "America/Santo_Domingo":
                retVal = 18;
                break;
            case "America/Winnipeg":
                retVal = 19;
                break;
            case "America/Indiana/Indianapolis":
                retVal = 20;
                break;
            case "America/Chicago":
                retVal = 21;
                break;
            case "America/Edmonton":
                retVal = 22;
                break;
            case "America/Toronto":
                retVal = 23;
                break;
            case "America/Santiago":
                retVal = 24;
                break;
            case "America/Panama":
                retVal = 25;
                break;
            case "America/Regina":
                retVal = 26;
                break;
            case "America/Belize":
                retVal = 27;
                break;
            case "America/Montreal":
                retVal = 28;
                break;
            case "America/Mazatlan":
                retVal = 29;
                break;
            case "America/Boise":
                retVal = 30;
                break;
            case "America/Anchorage":
                retVal = 31;
                break;
            case "America/Halifax":
                retVal = 32;
                break;
            case "America/Moncton":
                retVal = 33;
                break;
            case "America/Cambridge_Bay":
                retVal = 34;
                break;
            case "America/Dawson_Creek":
                retVal = 35;
                break;
            // -1 fits in a byte and is sent as -1 when UnitCommVerify formats it with %d.
            default:
                retVal = -1;
                break;
        }
        return retVal;
    }


}
