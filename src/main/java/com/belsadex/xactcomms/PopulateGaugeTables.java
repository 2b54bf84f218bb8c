/*
 * Seeds and checks two gauge lookup tables in an SQLite database. The populateGauges methods write
 * one gauge_types row per gauge id, 0 through 10, holding that gauge's voltage and percent limits,
 * a supply value and a trigger value. The populateGaugeRanges methods write the matching
 * gauge_ranges rows, where each row is one voltage/percent segment tagged with the same id. The
 * numbered variants split the ids into groups 0–5, 6–7, 8–9 and 10, so each group is written by a
 * separate call. gaugeRangesTableInvalid and gaugeRecordMissing read gauge_ranges back through
 * compiled COUNT queries to tell whether rows must be added.
 */
package com.belsadex.xactcomms;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

class PopulateGaugeTables {

	private final static String TAG = "PopulateGauges";
	private final static boolean D = false;


	/**
	 * These ids are the gauge_type_id key in both tables, and ids 2 through 10 below are written
	 * as bare literals rather than constants. NONE (-1) is never written by this class.
	 */
	final static int UNIT_GAUGE_TYPE_NONE = -1;
	final static int UNIT_GAUGE_TYPE_ROCHESTER_HORIZ = 0;
	final static int UNIT_GAUGE_TYPE_ROCHESTER_VERT = 1;
	
	/**
	 * Writes the gauge_types rows for ids 0 to 5. The same five locals are reassigned before each
	 * call and passed by value, so each row gets exactly the values set just above its call plus
	 * the literal trigger value in the last argument.
	 */
	static void populateGauges(SQLiteDatabase theDB) {

        double minVolts;
        double maxVolts;
        int minPercent;
        int maxPercent;
        int supplyDeciVolts;

        minVolts = 0.3;
        maxVolts = 4.7;
        minPercent = 5;
        maxPercent = 95;
        supplyDeciVolts = 51;
        populateGauge(theDB, UNIT_GAUGE_TYPE_ROCHESTER_HORIZ, "rochesterHoriz", minVolts, maxVolts, minPercent, maxPercent, supplyDeciVolts, 733);

        minVolts = 0.318;
        maxVolts = 4.78;
        minPercent = 10;
        maxPercent = 81;
        supplyDeciVolts = 51;
        populateGauge(theDB, UNIT_GAUGE_TYPE_ROCHESTER_VERT, "rochesterVert", minVolts, maxVolts, minPercent, maxPercent, supplyDeciVolts, 930);

        minVolts = 0.18;
        maxVolts = 4.82;
        minPercent = 5;
        maxPercent = 95;
        supplyDeciVolts = 51;
        // Ids 3 and 5 below receive identical limits and trigger value (0.25–4.49 V, 5–95%, 707)
        // but are stored as separate rows under different names.
        populateGauge(theDB, 2, "magnetel2854_2086", minVolts, maxVolts, minPercent, maxPercent, supplyDeciVolts, 773);

        minVolts = 0.25;
        maxVolts = 4.49;
        minPercent = 5;
        maxPercent = 95;
        supplyDeciVolts = 51;
        populateGauge(theDB, 3, "magnetel2854_2757", minVolts, maxVolts, minPercent, maxPercent, supplyDeciVolts, 707);

        minVolts = 0.29;
        maxVolts = 4.71;
        minPercent = 5;
        maxPercent = 95;
        supplyDeciVolts = 51;
        populateGauge(theDB, 4, "magnetel2906_2086", minVolts, maxVolts, minPercent, maxPercent, supplyDeciVolts, 737);

        minVolts = 0.25;
        maxVolts = 4.49;
        minPercent = 5;
        maxPercent = 95;
        supplyDeciVolts = 51;
        populateGauge(theDB, 5, "magnetel2906_2757", minVolts, maxVolts, minPercent, maxPercent, supplyDeciVolts, 707);

	}

	/**
	 * Ids 6 and 7 get identical limits (0.15–4.9 V, 3–97%) and the same trigger value; only the id
	 * and the name differ.
	 */
	static void populateGauges2(SQLiteDatabase theDB) {

        double minVolts;
        double maxVolts;
        int minPercent;
        int maxPercent;
        int supplyDeciVolts;


        minVolts = 0.15;
		maxVolts = 4.9;
		minPercent = 3;
		maxPercent = 97;
		supplyDeciVolts = 51;

        populateGauge(theDB, 6, "magnetel2783_2086", minVolts, maxVolts, minPercent, maxPercent, supplyDeciVolts, 758);

        minVolts = 0.15;
        maxVolts = 4.9;
        minPercent = 3;
        maxPercent = 97;
        supplyDeciVolts = 51;

        populateGauge(theDB, 7, "magnetel2783_2757", minVolts, maxVolts, minPercent, maxPercent, supplyDeciVolts, 758);
	}

	/**
	 * Ids 8 and 9 differ: id 8 spans 0.25–4.8 V over 5–95%, while id 9 spans 0.15–4.9 V over
	 * 3–97%, the same limits as ids 6 and 7.
	 */
	static void populateGauges3(SQLiteDatabase theDB) {

		double minVolts;
		double maxVolts;
		int minPercent;
		int maxPercent;
		int supplyDeciVolts;


		minVolts = 0.25;
		maxVolts = 4.8;
		minPercent = 5;
		maxPercent = 95;
		supplyDeciVolts = 51;

		populateGauge(theDB, 8, "magnetel_5_3045", minVolts, maxVolts, minPercent, maxPercent, supplyDeciVolts, 758);

		minVolts = 0.15;
		maxVolts = 4.9;
		minPercent = 3;
		maxPercent = 97;
		supplyDeciVolts = 51;

		populateGauge(theDB, 9, "magnetel_5_3044", minVolts, maxVolts, minPercent, maxPercent, supplyDeciVolts, 758);
	}

	/**
	 * Writes the single gauge_types row for id 10, spanning 0.25–4.9 V and 7–94%.
	 */
	static void populateGauges4(SQLiteDatabase theDB ) {

		double minVolts;
		double maxVolts;
		int minPercent;
		int maxPercent;
		int supplyDeciVolts;

		minVolts = 0.25;
		maxVolts = 4.9;
		minPercent = 7;
		maxPercent = 94;
		supplyDeciVolts = 51;
		populateGauge(theDB, 10, "item_taylor_5AHXS02937", minVolts, maxVolts, minPercent, maxPercent, supplyDeciVolts, 758);
	}

	/**
	 * Writes the segment rows for ids 0 to 5. Within each id the rows chain: every row starts at
	 * the previous row's end voltage and percent, so together they cover one continuous span with
	 * no gaps or overlaps. The row counts written here, 10, 16, 10, 10, 10 and 10, are the exact
	 * counts gaugeRangesTableInvalid demands, so adding or removing a row means changing that
	 * check too.
	 */
	static void populateGaugeRanges( SQLiteDatabase theDB ) {

		//	Rochester Horizontal
		long gauge_id = UNIT_GAUGE_TYPE_ROCHESTER_HORIZ;
		// For id 0 the segments are 10 percent wide except the first (5→10) and the last (90→95).
		// The ten rows run from 0.3 V/5% to 4.7 V/95%, the same bounds given to id 0's gauge_types
		// row.
		populateGaugeRange( theDB, gauge_id, 0.3, 5, 0.6, 10 );
		populateGaugeRange( theDB, gauge_id, 0.6, 10, 1.1, 20 );
		populateGaugeRange( theDB, gauge_id, 1.1, 20, 1.5, 30 );
		populateGaugeRange( theDB, gauge_id, 1.5, 30, 2.0, 40 );
		populateGaugeRange( theDB, gauge_id, 2.0, 40, 2.5, 50 );
		populateGaugeRange( theDB, gauge_id, 2.5, 50, 3.1, 60 );
		populateGaugeRange( theDB, gauge_id, 3.1, 60, 3.6, 70 );
		populateGaugeRange( theDB, gauge_id, 3.6, 70, 4.0, 80 );
		populateGaugeRange( theDB, gauge_id, 4.0, 80, 4.5, 90 );
		populateGaugeRange( theDB, gauge_id, 4.5, 90, 4.7, 95 );

		//	Rochester Vertical
		gauge_id = UNIT_GAUGE_TYPE_ROCHESTER_VERT;
		// Id 1 uses 5 percent steps from 10 up to 80. It then adds two 1 percent steps, 80→81 and
		// 81→82, which gives the 16 rows the validity check looks for.
		populateGaugeRange( theDB, gauge_id, 0.318, 10, 0.5, 15 );
		populateGaugeRange( theDB, gauge_id, 0.5, 15, 0.8, 20 );
		populateGaugeRange( theDB, gauge_id, 0.8, 20, 1.05, 25 );
		populateGaugeRange( theDB, gauge_id, 1.05, 25, 1.375, 30 );
		populateGaugeRange( theDB, gauge_id, 1.375, 30, 1.7, 35 );
		populateGaugeRange( theDB, gauge_id, 1.7, 35, 2.075, 40 );
		populateGaugeRange( theDB, gauge_id, 2.075, 40, 2.425, 45 );
		populateGaugeRange( theDB, gauge_id, 2.425, 45, 2.8, 50 );
		populateGaugeRange( theDB, gauge_id, 2.8, 50, 3.15, 55 );
		populateGaugeRange( theDB, gauge_id, 3.15, 55, 3.5, 60 );
		populateGaugeRange( theDB, gauge_id, 3.5, 60, 3.8, 65 );
		populateGaugeRange( theDB, gauge_id, 3.8, 65, 4.1, 70 );
		populateGaugeRange( theDB, gauge_id, 4.1, 70, 4.375, 75 );
		populateGaugeRange( theDB, gauge_id, 4.375, 75, 4.675, 80 );
		populateGaugeRange( theDB, gauge_id, 4.675, 80, 4.75, 81 );
		populateGaugeRange( theDB, gauge_id, 4.75, 81, 4.78, 82 );

		//		magnetel 2854
		gauge_id = 2;
		populateGaugeRange( theDB, gauge_id, 0.18, 5, 0.52, 10 );
		populateGaugeRange( theDB, gauge_id, 0.52, 10, 1.03, 20 );
		populateGaugeRange( theDB, gauge_id, 1.03, 20, 1.39, 30 );
		populateGaugeRange( theDB, gauge_id, 1.39, 30, 1.88, 40 );
		populateGaugeRange( theDB, gauge_id, 1.88, 40, 2.44, 50 );
		populateGaugeRange( theDB, gauge_id, 2.44, 50, 3.03, 60 );
		populateGaugeRange( theDB, gauge_id, 3.03, 60, 3.57, 70 );
		populateGaugeRange( theDB, gauge_id, 3.57, 70, 4.02, 80 );
		populateGaugeRange( theDB, gauge_id, 4.02, 80, 4.47, 90 );
		populateGaugeRange( theDB, gauge_id, 4.47, 90, 4.82, 95 );

		//		magnetel 2854
		gauge_id = 3;
		populateGaugeRange( theDB, gauge_id, 0.25, 5, 0.68, 10 );
		populateGaugeRange( theDB, gauge_id, 0.68, 10, 1.19, 20 );
		populateGaugeRange( theDB, gauge_id, 1.19, 20, 1.56, 30 );
		populateGaugeRange( theDB, gauge_id, 1.56, 30, 2.01, 40 );
		populateGaugeRange( theDB, gauge_id, 2.01, 40, 2.5, 50 );
		populateGaugeRange( theDB, gauge_id, 2.5, 50, 3.0, 60 );
		populateGaugeRange( theDB, gauge_id, 3.0, 60, 3.44, 70 );
		populateGaugeRange( theDB, gauge_id, 3.44, 70, 3.82, 80 );
		populateGaugeRange( theDB, gauge_id, 3.82, 80, 4.32, 90 );
		populateGaugeRange( theDB, gauge_id, 4.32, 90, 4.49, 95 );

		//		magnetel 2906
		gauge_id = 4;
		populateGaugeRange( theDB, gauge_id, 0.29, 5, 0.69, 10 );
		populateGaugeRange( theDB, gauge_id, 0.69, 10, 1.1, 20 );
		populateGaugeRange( theDB, gauge_id, 1.1, 20, 1.45, 30 );
		populateGaugeRange( theDB, gauge_id, 1.45, 30, 1.91, 40 );
		populateGaugeRange( theDB, gauge_id, 1.91, 40, 2.44, 50 );
		populateGaugeRange( theDB, gauge_id, 2.44, 50, 3.0, 60 );
		populateGaugeRange( theDB, gauge_id, 3.0, 60, 3.5, 70 );
		populateGaugeRange( theDB, gauge_id, 3.5, 70, 3.89, 80 );
		populateGaugeRange( theDB, gauge_id, 3.89, 80, 4.3, 90 );
		populateGaugeRange( theDB, gauge_id, 4.3, 90, 4.71, 95 );

		//		magnetel 2906
		gauge_id = 5;
		populateGaugeRange( theDB, gauge_id, 0.25, 5, 0.82, 10 );
		populateGaugeRange( theDB, gauge_id, 0.82, 10, 1.26, 20 );
		populateGaugeRange( theDB, gauge_id, 1.26, 20, 1.6, 30 );
		populateGaugeRange( theDB, gauge_id, 1.6, 30, 2.01, 40 );
		populateGaugeRange( theDB, gauge_id, 2.01, 40, 2.5, 50 );
		populateGaugeRange( theDB, gauge_id, 2.5, 50, 2.98, 60 );
		populateGaugeRange( theDB, gauge_id, 2.98, 60, 3.4, 70 );
		populateGaugeRange( theDB, gauge_id, 3.4, 70, 3.74, 80 );
		populateGaugeRange( theDB, gauge_id, 3.74, 80, 4.18, 90 );
		populateGaugeRange( theDB, gauge_id, 4.18, 90, 4.49, 95 );

	}

	/**
	 * Ids 6 and 7 get identical 12-row tables running from 0.15 V/3% to 4.9 V/97%, which matches
	 * their gauge_types limits. The extra 3→5 and 95→97 end segments are what raise the count from
	 * 10 to 12.
	 */
	static void populateGaugeRanges2( SQLiteDatabase theDB ) {

		//		2783		magnetel
		long gauge_id = 6;
		populateGaugeRange( theDB, gauge_id, 0.15, 3, 0.25, 5 );
		populateGaugeRange( theDB, gauge_id, 0.25, 5, 0.5, 10 );
		populateGaugeRange( theDB, gauge_id, 0.5, 10, 1.0, 20 );
		populateGaugeRange( theDB, gauge_id, 1.0, 20, 1.5, 30 );
		populateGaugeRange( theDB, gauge_id, 1.5, 30, 2.0, 40 );
		populateGaugeRange( theDB, gauge_id, 2.0, 40, 2.5, 50 );
		populateGaugeRange( theDB, gauge_id, 2.5, 50, 3.0, 60 );
		populateGaugeRange( theDB, gauge_id, 3.0, 60, 3.5, 70 );
		populateGaugeRange( theDB, gauge_id, 3.5, 70, 4.0, 80 );
		populateGaugeRange( theDB, gauge_id, 4.0, 80, 4.5, 90 );
		populateGaugeRange( theDB, gauge_id, 4.5, 90, 4.8, 95 );
		populateGaugeRange( theDB, gauge_id, 4.8, 95, 4.9, 97);

		//		2783		magnetel
		gauge_id = 7;
		populateGaugeRange( theDB, gauge_id, 0.15, 3, 0.25, 5 );
		populateGaugeRange( theDB, gauge_id, 0.25, 5, 0.5, 10 );
		populateGaugeRange( theDB, gauge_id, 0.5, 10, 1.0, 20 );
		populateGaugeRange( theDB, gauge_id, 1.0, 20, 1.5, 30 );
		populateGaugeRange( theDB, gauge_id, 1.5, 30, 2.0, 40 );
		populateGaugeRange( theDB, gauge_id, 2.0, 40, 2.5, 50 );
		populateGaugeRange( theDB, gauge_id, 2.5, 50, 3.0, 60 );
		populateGaugeRange( theDB, gauge_id, 3.0, 60, 3.5, 70 );
		populateGaugeRange( theDB, gauge_id, 3.5, 70, 4.0, 80 );
		populateGaugeRange( theDB, gauge_id, 4.0, 80, 4.5, 90 );
		populateGaugeRange( theDB, gauge_id, 4.5, 90, 4.8, 95 );
		populateGaugeRange( theDB, gauge_id, 4.8, 95, 4.9, 97);
	}

	/**
	 * Id 8 has ten rows from 0.25 V/5% to 4.8 V/95%, matching its gauge_types limits. Id 9 has
	 * twelve rows from 0.15 V/3% to 4.9 V/97%. These counts, 10 and 12, are the ones
	 * gaugeRangesTableInvalid expects.
	 */
	static void populateGaugeRanges3( SQLiteDatabase theDB ) {

		//		magnetel
		long gauge_id = 8;
		populateGaugeRange( theDB, gauge_id, 0.25, 5, 0.5, 10 );
		populateGaugeRange( theDB, gauge_id, 0.5, 10, 1.0, 20 );
		populateGaugeRange( theDB, gauge_id, 1.0, 20, 1.5, 30 );
		populateGaugeRange( theDB, gauge_id, 1.5, 30, 2.0, 40 );
		populateGaugeRange( theDB, gauge_id, 2.0, 40, 2.5, 50 );
		populateGaugeRange( theDB, gauge_id, 2.5, 50, 3.0, 60 );
		populateGaugeRange( theDB, gauge_id, 3.0, 60, 3.5, 70 );
		populateGaugeRange( theDB, gauge_id, 3.5, 70, 4.0, 80 );
		populateGaugeRange( theDB, gauge_id, 4.0, 80, 4.5, 90 );
		populateGaugeRange( theDB, gauge_id, 4.5, 90, 4.8, 95 );

		//		magnetel
		gauge_id = 9;
		populateGaugeRange( theDB, gauge_id, 0.15, 3, 0.25, 5 );
		populateGaugeRange( theDB, gauge_id, 0.25, 5, 0.5, 10 );
		populateGaugeRange( theDB, gauge_id, 0.5, 10, 1.0, 20 );
		populateGaugeRange( theDB, gauge_id, 1.0, 20, 1.5, 30 );
		populateGaugeRange( theDB, gauge_id, 1.5, 30, 2.0, 40 );
		populateGaugeRange( theDB, gauge_id, 2.0, 40, 2.5, 50 );
		populateGaugeRange( theDB, gauge_id, 2.5, 50, 3.0, 60 );
		populateGaugeRange( theDB, gauge_id, 3.0, 60, 3.5, 70 );
		populateGaugeRange( theDB, gauge_id, 3.5, 70, 4.0, 80 );
		populateGaugeRange( theDB, gauge_id, 4.0, 80, 4.5, 90 );
		populateGaugeRange( theDB, gauge_id, 4.5, 90, 4.8, 95 );
		populateGaugeRange( theDB, gauge_id, 4.8, 95, 4.9, 97);
	}

	/**
	 * Id 10 uses uneven steps. There is a 7→10 segment at the bottom, then 10 percent segments up
	 * to 70, 5 percent segments from 70 to 90, and 90→94 at the top, for 12 rows in all.
	 */
	static void populateGaugeRanges4( SQLiteDatabase theDB ) {

		long gauge_id = 10;
		populateGaugeRange( theDB, gauge_id, 0.75, 7, 0.862375, 10 );
		populateGaugeRange( theDB, gauge_id, 0.862375, 10, 1.26275, 20 );
		populateGaugeRange( theDB, gauge_id, 1.26275, 20, 1.619875, 30 );
		populateGaugeRange( theDB, gauge_id, 1.619875, 30, 2.049, 40 );

		populateGaugeRange( theDB, gauge_id, 2.049, 40, 2.508625, 50 );
		populateGaugeRange( theDB, gauge_id, 2.508625, 50, 2.97325, 60 );
		populateGaugeRange( theDB, gauge_id, 2.97325, 60, 3.4225, 70 );
		populateGaugeRange( theDB, gauge_id, 3.4225, 70, 3.615875, 75 );

		populateGaugeRange( theDB, gauge_id, 3.615875, 75, 3.79475, 80 );
		populateGaugeRange( theDB, gauge_id, 3.79475, 80, 3.965625, 85 );
		populateGaugeRange( theDB, gauge_id, 3.965625, 85, 4.183625, 90 );
		populateGaugeRange( theDB, gauge_id, 4.183625, 90, 4.2925, 94 );
	}

	/**
	 * Builds one gauge_types row keyed by gauge_id. The parameter is named as a string resource
	 * name, but it is stored as plain text in gauge_type_name.
	 */
	private static void populateGauge( SQLiteDatabase theDB, int gauge_id, String gauge_string_resource_name,
										double minVolts, double maxVolts, int minPercent, int maxPercent, int supplyDeciVolts,
									   int eventTriggerMilliVolts ) {
		ContentValues insVals = new ContentValues();
		insVals.put( "gauge_type_id", gauge_id );
		insVals.put( "gauge_type_name", gauge_string_resource_name );
		insVals.put( "min_voltage", minVolts );
		insVals.put( "max_voltage", maxVolts );
		insVals.put( "min_pct", minPercent );
		insVals.put( "max_pct", maxPercent );
		insVals.put( "supply_decivolts", supplyDeciVolts );
		insVals.put( "event_trigger_millivolts", eventTriggerMilliVolts );
		// SQLiteDatabase.insert uses the default conflict handling and reports a rejected row by
		// returning -1 rather than throwing. That result is discarded here, so the caller gets no
		// signal.
		theDB.insert( "gauge_types", null, insVals );
	}
	
	/**
	 * Inserts one gauge_ranges segment. The arguments alternate voltage and percent, start pair
	 * first and end pair second. Every argument is numeric, so swapping two of them compiles and
	 * stores a percent as a voltage without any error.
	 */
	static void populateGaugeRange( SQLiteDatabase theDB, long gauge_id, double startVoltage, long startPercent, double endVoltage, long endPercent ) {
		ContentValues insVals = new ContentValues();
		insVals.put( "gauge_type_id", gauge_id );
		insVals.put( "volt_min", startVoltage );
		insVals.put( "pct_min", startPercent );
		insVals.put( "volt_max", endVoltage );
		insVals.put( "pct_max", endPercent );
		theDB.insert( "gauge_ranges", null, insVals );
	}
	
	// false if record exists, true if we need to add it
	static boolean gaugeRecordMissing(SQLiteDatabase db, int gauge_id, int startPercent, int endPercent) {
		// Matches on id, start percent and end percent only, so a row counts as present even when
		// its voltages differ.
		String sqlStr = "SELECT COUNT(*) FROM gauge_ranges WHERE gauge_type_id = ? AND pct_min = ? AND pct_max = ?";
		// The statement is compiled on each call and closed before returning, so nothing is held
		// between calls.
		SQLiteStatement sqlStatement = db.compileStatement(sqlStr);
		sqlStatement.bindLong(1, gauge_id);
		sqlStatement.bindLong(2, startPercent);
		sqlStatement.bindLong(3, endPercent);
		long count = sqlStatement.simpleQueryForLong();
		sqlStatement.close();
		// A count of 0 returns true (the row is missing). Any count of 1 or more, including
		// duplicates, returns false.
		return (count == 0);
	}

	/**
	 * Returns false only when each id from 0 to 10 has exactly its expected row count: 10, 16, 10,
	 * 10, 10, 10, 12, 12, 10, 12, 12. Any shortfall or surplus for any id returns true. Only
	 * counts are checked, never voltages or percents.
	 */
	static boolean gaugeRangesTableInvalid(SQLiteDatabase db) {
		String sqlStr = "SELECT COUNT(*) FROM gauge_ranges WHERE gauge_type_id = ?";
		// One compiled statement is reused. Each bindLong replaces parameter 1 before the next
		// simpleQueryForLong, so the nested checks run in id order and stop at the first id whose
		// count differs.
		SQLiteStatement sqlStatement = db.compileStatement(sqlStr);
		sqlStatement.bindLong(1, UNIT_GAUGE_TYPE_ROCHESTER_HORIZ);
		if (sqlStatement.simpleQueryForLong() == 10) {
			sqlStatement.bindLong(1, UNIT_GAUGE_TYPE_ROCHESTER_VERT);
			if (sqlStatement.simpleQueryForLong() == 16) {
				sqlStatement.bindLong(1, 2);
				if (sqlStatement.simpleQueryForLong() == 10) {
					sqlStatement.bindLong(1, 3);
					if (sqlStatement.simpleQueryForLong() == 10) {
						sqlStatement.bindLong(1, 4);
						if (sqlStatement.simpleQueryForLong() == 10) {
							sqlStatement.bindLong(1, 5);
							if (sqlStatement.simpleQueryForLong() == 10) {
								sqlStatement.bindLong(1, 6);
								if (sqlStatement.simpleQueryForLong() == 12) {
									sqlStatement.bindLong(1, 7);
									if (sqlStatement.simpleQueryForLong() == 12) {
										sqlStatement.bindLong(1, 8);
										if (sqlStatement.simpleQueryForLong() == 10) {
											sqlStatement.bindLong(1, 9);
											if (sqlStatement.simpleQueryForLong() == 12) {
												sqlStatement.bindLong(1, 10);
												if (sqlStatement.simpleQueryForLong() == 12) {
													return false;	//	all rows present and accounted for
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Reached as soon as any nested count fails. For example, if id 1 has 15 rows, ids 2 to 10
		// are never queried.
		return true;
	}

}
