/*
 * Converts between the unit's raw byte replies and XactUnit values, and packs XactUnit settings
 * into the byte payloads the unit is sent. Opcode constants name each request; static parse
 * methods turn replies into numbers, enums and XactUnit fields; generate methods build big-endian
 * payloads. Most fixed-length replies begin with an acknowledgement byte, and their parsers check
 * the exact length and throw XactCommunicationException before reading anything. Several
 * generate/parse pairs share a byte layout, so a change to one side must be matched on the other:
 * clamp/delay times, good/bad frequencies, alarm thresholds, gauge values, transmit
 * days/hours/minute, and the hour+100 DST flag. The class holds no mutable state; its other inputs
 * are the default time zone and clock, a TzDbHelper and an Android Context.
 */
package com.belsadex.xactcomms;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UnitCommands {
	private static final boolean D = false;
	private static final String TAG = "UnitCommands";
	
	/**
	 * Single-byte charset, so each description byte maps to exactly one character in both
	 * parseDescription and getDescriptionBytes.
	 */
	private static final String DESCRIPTION_ENCODING = "ISO_8859_1";
	
	static final int MAIN_FFS_OUTPUT_LENGTH = 286;
	static final int FREQUENCIES_REPORTED_FROM_CALIBRATION = 60;
	static final int UNIT_FLASH_VERS_COMMAND_TIMEOUT = 12000;
	static final int UNIT_FIRST_COMMAND_DELAY_MS = 10000;
	static final int ESN_READ_ERROR_CUT_OFF = 4194302 + 1;
	static final int LARGE_TANK_EXPECTED_CAL_LENGTH = 6062;
	/**
	 * goodPings, pingForGood and pingForTOF each walk this many ping records, each
	 * PING_RESPONSE_SIZE bytes long, so a full ping reply holds 8 × 6 = 48 record bytes.
	 */
	static final int PINGS_PER_PING_COMMAND = 8;
	static final int TEMPERATURE_RECORD_SIZE = 6;
	/**
	 * One record is a preamble byte, a status byte that should equal ACK, a big-endian
	 * time-of-flight short, and two peak bytes (threshold, hits).
	 */
	static final int PING_RESPONSE_SIZE = 6;
	
	static final String FFS_DONE_BEST = "Best freq";
	static final String FFS_DONE_NOPINGS = "No Pings";
	
	/*
	 * R E S P O N S E S (From Unit)
	 */
	static final byte ACK = 0x06;
	/**
	 * Public, unlike ACK.
	 */
	public static final byte NACK = 0x15;
	
	/*
	 * COMMANDS (to Unit)
	 */
	//	Readouts

	static final byte[]
			GET_BATT_VOLTAGE = new byte[] { (byte) 0x5A },
			GET_ESN = new byte[] { (byte) 0x79 },
			GET_CUST = new byte[] { (byte) 0x2A },
			GET_DIG_VER = new byte[] { (byte) 0x56 },
			GET_TIME = new byte[] { (byte) 0x4E },
			GET_SENSOR_TYPE = new byte[] { (byte) 0x60 },
			GET_GAUGE_TYPE = new byte[] { (byte) 0x2C },
			GET_CLAMP_DELAY_TIMES = new byte[] { (byte) 0x6A },
			GET_TANK_DIAMETER = new byte[] { (byte) 0x6B },
			GET_TANK_LENGTH = new byte[] { (byte) 0x6C },
			GET_TANK_END_CAP_TYPE = new byte[] { (byte) 0x65 },
			GET_TANK_WIDTH = new byte[] { (byte) 0x73 },
			GET_GAIN = new byte[] { (byte) 0x67 },
			GET_FREQUENCY = new byte[] { (byte) 0x52 },
			GET_GOOD5_BAD5 = new byte[] { (byte) 0x54 },
			GET_TRANSDUCER_SERIAL_NO = new byte[] { (byte) 0x28 };
	public static final byte[]
			GET_LATITUDE_LONGITUDE = new byte[] { (byte) 0x69 },
			GET_REPORT_PERIOD = new byte[] { (byte) 0x6D } ,
			GET_VOLUME = new byte[] { (byte) 0x3E } ;
	static final byte[]
			GET_DESCRIPTION = new byte[] { (byte) 0x7A } ,
			GET_POST_COMM_MEASURES = new byte[] { (byte) 0x64 } ,
			GET_CONSEC_HOURS_TEMP = new byte[] { (byte) 0x62 } ;
	public static final byte[]
			GET_LATEST_TEMPS = new byte[] { (byte) 0x68 } ;
	static final byte[]
			GET_TANK_TYPE = new byte[] { (byte) 0x61 } ,
			GET_ALARM_THRESHOLDS = new byte[] { (byte) 0x5B } ,
			GET_SMALL_TANK_MONITOR_TYPE = new byte[] { (byte) 0x7b } ,
			GET_FLASH_UPDATER_VERS = new byte[] { (byte) 0x71 } ;
	public static final byte[]
			GET_GAIN_INDEXES = new byte[] { (byte) 0x73 } ;
	static final byte[]
			GET_MEASUREMENT_UNITS = new byte[] { (byte) 0x75 } ,
			GET_TANK_CAPACITY = new byte[] { (byte) 0x3e } ;
	public static final byte[]
			GET_DST_PARAMETERS = new byte[] { (byte) 0x3d, (byte) '1' } ;
	static final byte[]
			GET_TANK_CONTENTS_ID = new byte[] { (byte) 0x3d, (byte) 'c' } ,
			GET_TANK_CONTENTS_DENSITY = new byte[] { (byte) 0x3d, (byte) 'd' } ;
	public static final byte[]
			GET_TIME_ZONE_ID = new byte[] { (byte) 0x3d, (byte) 't' } ;
	static final byte[]
			GET_EXTRA_MEASURE_HOURS = new byte[] { (byte) 0x22 };
	
	//	Commands
	static final byte[]
			INITIALIZE = new byte[] { (byte) 0x5A, (byte) 0xA5 },
			TEST_MODE_INITIALIZE = new byte[] { (byte) 0x5A, (byte) 0x96 };
	public static final byte[]
			SILENT_FREQ_SEARCH = new byte[] { (byte) 0x66 };
	static final byte[]
			FINE_FREQ_SEARCH = new byte[] { (byte) 0x46 },
			SEND_BATT_CHANGE = new byte[] { (byte) 0x6E },
			PING = new byte[] { (byte) 0x70 };
	public static final byte[]
			VERBOSE_PING = new byte[] { (byte) 0x50 };
	static final byte[]
			QUIT_SETUP = new byte[] { (byte) 0x51 },
			CALIBRATE = new byte[] { (byte) 0x74 };
	public static final byte[]
			PING_200 = new byte[] { (byte) 0x23 };
	static final byte[]
			READ_HALL_VOLTAGE = new byte[] { (byte) 0x7E },
			ENTER_FLASH_UPDATE = new byte[] { (byte) 0x78, (byte) 0x14, (byte) 0x19 };
	public static final byte[]
			TEST_PWR_XDUCER = new byte[] { (byte) 0x6F, (byte) 0x03, (byte) 0x00 };
	/**
	 * COMMAND_COMPLETE is a carriage return and line feed, the same line break that getFwVers
	 * counts and parseTransducerVer splits on.
	 */
	static final byte[]
			SET_TRANSDUCER_POWER = new byte[] { (byte) 0x3D, (byte) 'X' },
			TRANSDUCER_TEST_MODE = new byte[] { (byte) 0x40 },
			MEASURE_NOISE = new byte[] { (byte) 0x3D, (byte) 'N' },
			COMMAND_COMPLETE = new byte[] { (byte) 0x0D, (byte) 0x0A } ;
	
			/**
			 * Several two-byte set opcodes share their first byte with a get opcode and differ
			 * only in the second byte, e.g. SET_TANK_CONTENTS_ID uses 'C' where
			 * GET_TANK_CONTENTS_ID uses 'c', and SET_DST_PARAMETERS uses '0' where
			 * GET_DST_PARAMETERS uses '1'.
			 */
			static final byte[]
			SET_CHANNEL_A = new byte[] { (byte) 0x41 },
			SET_CONSEC_HOURS_TEMP = new byte[] { (byte) 0x42 },
			SET_TANK_TYPE = new byte[] { (byte) 0x63 },
			SET_CHANNEL_C = new byte[] { (byte) 0x43 },
			SET_POST_COMM_MEASURES = new byte[] { (byte) 0x44 },
			SET_END_CAP_TYPE = new byte[] { (byte) 'E' },
			SET_GAIN = new byte[] { (byte) 0x47 },
			SET_TIME = new byte[] { (byte) 0x48 },
			SET_LATITUDE_LONGITUDE = new byte[] { (byte) 0x49 },
			SET_CLAMP_DELAY_TIMES = new byte[] { (byte) 'J' },
			SET_TANK_DIAMETER = new byte[] { (byte) 'K' },
			SET_TANK_LENGTH = new byte[] { (byte) 'L' },
			SET_TANK_WIDTH = new byte[] { (byte) 'S' },
			SET_REPORT_PERIOD = new byte[] { (byte) 'M' },
			SET_TRANSMIT_ALARM_TIME = new byte[] { (byte) 'O' },
			SET_FREQUENCY = new byte[] { (byte) 0x72 },
			SET_GAIN_INDEXES = new byte[] { (byte) 0x53 },
			SET_MEASUREMENT_UNITS = new byte[] { (byte) 0x55 },
			SET_GOOD5_BAD5 = new byte[] { (byte) 0x76 },
			SET_BURST_WIDTH = new byte[] { (byte) 0x77 },
			SET_DESCRIPTION = new byte[] { (byte) 'Y' },
			SET_CUST = new byte[] { (byte) '%' },
			SET_TANK_CAPACITY = new byte[] { (byte) '&' },
			SET_SMALL_TANK_TYPE = new byte[] { (byte) '}' },
			SET_ALARM_THRESHOLDS = new byte[] { (byte) 0x5D },
			SET_VIRTUAL_REPORT_PERIOD = new byte[] { (byte) '<' },
			SET_DST_PARAMETERS = new byte[] { (byte) 0x3D, (byte) '0' },
			SET_GAUGE_TYPE = new byte[] { (byte) '.' },
			SET_TANK_CONTENTS_ID = new byte[] { (byte) 0x3D, (byte) 'C' },
			SET_TANK_CONTENTS_DENSITY = new byte[] { (byte) 0x3D, (byte) 'D' },
			SET_TIME_ZONE_ID = new byte[] { (byte) 0x3D, (byte) 'T' },
			SET_TRANSMIT_ALARM_TIME_MINUTE = new byte[] { (byte) 0x3D, (byte) 'O' },
			SET_SPEED_COEFFICIENTS = new byte[] { (byte) 0x3D, (byte) 'M' },
			SET_EXTRA_MEASURE_HOURS = new byte[] { (byte) 0x20 } ;

		static final byte[]
				CANCEL_PROCESS = new byte[] { (byte) 0x1B },
				UNIT_SEND_COMMISSION = new byte[] { (byte) 0x1 },
				UNIT_DONT_SEND_COMMISSION = new byte[] { (byte) 0x0 };
				
	public final static int UNIT_REPORT_PERIOD_MINUTELY = 0;
	static final int UNIT_REPORT_PERIOD_HOURLY = 1;
	public final static int UNIT_REPORT_PERIOD_DAILY = 2;
	public final static int UNIT_REPORT_PERIOD_WEEKLY = 3;
	public final static int UNIT_REPORT_PERIOD_MONTHLY = 4;
	static final int UNIT_MEASUREMENT_UNIT_ENGLISH = 0;
	static final int UNIT_MEASUREMENT_UNIT_METRIC = 1;
	/**
	 * One bit per weekday, Sunday in bit 0 through Saturday in bit 6, combined by compileWeekDays
	 * and stored as the first byte of the transmit-time payloads.
	 */
	static final byte UNIT_TRANSMIT_SUNDAY = 0x01;
	static final byte UNIT_TRANSMIT_MONDAY = 0x02;
	static final byte UNIT_TRANSMIT_TUESDAY = 0x04;
	static final byte UNIT_TRANSMIT_WEDNESDAY = 0x08;
	static final byte UNIT_TRANSMIT_THURSDAY = 0x10;
	static final byte UNIT_TRANSMIT_FRIDAY = 0x20;
	static final byte UNIT_TRANSMIT_SATURDAY = 0x40;
	/**
	 * Uses the same bit value as UNIT_TRANSMIT_SUNDAY.
	 */
	static final byte UNIT_TRANSMIT_EVENT_MODE_DAY = 0x01;
	static final byte UNIT_TANK_TYPE_LARGE = 4;
	static final byte UNIT_TANK_TYPE_SMALL_VERTICAL = 6;
	static final byte UNIT_TANK_TYPE_SMALL_HORIZONTAL = 5;
	static final byte UNIT_TANK_TYPE_SMALL_ELLIPTICAL_TRANSPORT = 8;
	static final byte UNIT_TANK_TYPE_SMALL_HORIZONTAL_OBROUND = 9;
	static final byte UNIT_TANK_TYPE_SMALL_RECTANGULAR = 7;
	static final byte UNIT_TANK_TYPE_TRANSPORT_RECTOVAL = 10;
	static final int UNIT_SMALL_TANK_MONITOR_TYPE_EVENT = 69;
	static final int UNIT_SMALL_TANK_MONITOR_TYPE_SCHED = 83;
	static final int SENSOR_TYPE_NOT_DEFINED = -1;
	static final int SENSOR_TYPE_NOT_CONNECTED = 1;
	static final int SENSOR_TYPE_GAUGE_READER = 2;
	static final int SENSOR_TYPE_TRANSDUCER = 3;
	static final int UNIT_END_CAP_TYPE_HEMISPHERICAL = 0;
	static final int UNIT_END_CAP_TYPE_ELLIPTICAL = 1;
	static final int UNIT_END_CAP_TYPE_FLAT = 2;
	/**
	 * Offsets within the description bytes, before the leading ACK is counted, where a vertical
	 * tank with a gauge reader stores its gauge range start and end.
	 */
	private static final int VERT_TANK_RANGE_START_CHAR = 17;
	private static final int VERT_TANK_RANGE_END_CHAR = 18;
	
	/**
	 * Decodes a 12-bit two's-complement reading in sixteenths: values of 2048 and above are
	 * negative. E.g. 400 → 25.0 and 4056 → -(4096 - 4056) / 16 = -2.5.
	 */
	static double getTempFromInt(int tempTempValue) {
		double tempTheTemp;
		if(tempTempValue >= 2048) {
			tempTheTemp = (((4096 - tempTempValue) * -1) / 16.0);
		} else {
			tempTheTemp = (tempTempValue / 16.0);
		}
		return tempTheTemp;
	}
	
	/**
	 * Index to decibels in 3 dB steps from 24: index 0 → 24 dB, index 4 → 36 dB.
	 */
	static int getGainDB(int gain) {
		return (gain * 3) + 24;
	}
	
	/**
	 * Inverse of getGainDB; integer division truncates, so 37 dB maps to index 4 just as 36 does.
	 */
	static int getGainIndex(int gainDB) {
		return (gainDB - 24) / 3;
	}
	/**
	 * ORs one bit per selected day into a mask, e.g. Monday and Friday → 0x02 | 0x20 = 0x22 (34);
	 * no days selected gives 0.
	 */
	static int compileWeekDays(boolean sunday, boolean monday, boolean tuesday, boolean wednesday,
			boolean thursday, boolean friday, boolean saturday) {
		int days = 0;
		if (sunday) {
			days = days | UNIT_TRANSMIT_SUNDAY;
		}
		if (monday) {
			days = days | UNIT_TRANSMIT_MONDAY;
		}
		if (tuesday) {
			days = days | UNIT_TRANSMIT_TUESDAY;
		}
		if (wednesday) {
			days = days | UNIT_TRANSMIT_WEDNESDAY;
		}
		if (thursday) {
			days = days | UNIT_TRANSMIT_THURSDAY;
		}
		if (friday) {
			days = days | UNIT_TRANSMIT_FRIDAY;
		}
		if (saturday) {
			days = days | UNIT_TRANSMIT_SATURDAY;
		}
		return days;
	}
	
	/**
	 * Expects 7 bytes: ACK, then a big-endian signed 4-byte ESN; the last two bytes are not read.
	 */
	static int parseESN(byte[] unitSent) throws Exception {
		if(unitSent.length != 7) {
			throw new UnitConfigureService.XactCommunicationException("Can't read ESN");
		}
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		tempRaw.get(); //Remove the ACK
		int theESN = (tempRaw.getInt());
		return theESN;
	}
	
	static int parseCustID(byte[] unitSent) throws Exception {
		if(unitSent.length != 5) {
			throw new UnitConfigureService.XactCommunicationException("Can't read customer");
		}
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		tempRaw.get(); //Remove the ACK
		// Masking widens the 16-bit value as unsigned, e.g. bytes FF FE give 65534 rather than -2.
		int theCustID = (tempRaw.getShort() & 0xffff); //to unsigned
		return theCustID;
	}
	
	/**
	 * Returns the text after the first colon of the second CRLF-separated line, parsed as a
	 * double, but only when the first line contains " ACK"; otherwise -1. getFwVers calls it only
	 * when the reply has exactly three CRLFs.
	 */
	private static double parseTransducerVer(byte[] unitSentRaw) {
		double theVersion;
		String temp[] = (new String(unitSentRaw)).split("\r\n");
		if (temp[0].contains(" ACK")) {
			String tempRaw = (temp[1]).substring(temp[1].indexOf(":") + 1, temp[1].length());
			theVersion = Double.parseDouble(tempRaw.trim());
		} else {
			theVersion = -1;
		}
		return theVersion; 
	}
	
	/**
	 * Locates the 27-character marker and parses the 5 characters after it, e.g. "...version:
	 * 12.34..." gives 12.34. A missing marker, too short a reply or unparseable text leaves -1,
	 * which is turned into an exception.
	 */
	private static double parseDigitalVer(byte[] unitSentRaw) throws Exception {
		double theVersion = -1;
		String unitSent = new String(unitSentRaw);
		int digPos = unitSent.indexOf("Digital Board F/W version: ");
		// Requires at least one character past the 5-digit field so the substring can't run off
		// the end.
		if(digPos != -1 && unitSent.length() > (digPos + 32)){
			String tmpVer = unitSent.substring(digPos + 27, digPos + 32);
			try {
				theVersion = (Double.parseDouble(tmpVer));
			} catch (Exception e) {
				/* Leave theVersion at -1 */
			}
		}
		if(theVersion == -1) {
			throw new UnitConfigureService.XactCommunicationException("Can't read firmware revision");
		}
		return theVersion;
	}
	
	/**
	 * Accepts 15 or 16 bytes: ACK, year as a short, then single bytes for month (1-based), day,
	 * hour and minute; later bytes are not read here. The result is milliseconds in the default
	 * time zone.
	 */
	static long parseUnitTime(byte[] unitSent) throws Exception {
		if(unitSent.length != 15 && unitSent.length != 16) {
			String unitVals = new String("");
			throw new UnitConfigureService.XactCommunicationException(String.format("Can't read unit time %s", unitVals));
		}
		ByteBuffer temp = ByteBuffer.wrap(unitSent);
		temp.get();
		int unitYear = temp.getShort();
		int unitMonth = temp.get();
		int unitDay = temp.get();
		int unitHour = temp.get();
		// The unit flags daylight time by adding 100 to the hour, as generateUnitDateTime does,
		// e.g. 114 → 14.
		if(unitHour > 24) {
			unitHour -= 100;
		}
		int unitMinute = temp.get();
		// GregorianCalendar months are 0-based, hence the minus one.
		GregorianCalendar unitTime = new GregorianCalendar(unitYear, unitMonth - 1, unitDay, unitHour, unitMinute);
		return unitTime.getTimeInMillis();
	}
	
	/**
	 * Expects 7 bytes; the signed short right after the ACK is the reading and the remaining bytes
	 * are ignored.
	 */
	static int parseHallVoltage(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 7) {
			throw new UnitConfigureService.XactCommunicationException("Can't read gauge voltage");
		}
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		tempRaw.get(); //Remove the ACK
		int theHallVoltage = tempRaw.getShort();
		return theHallVoltage;
	}
	
	/**
	 * Clamp and delay times share one 7-byte reply: ACK, clamp short, delay short, two unread
	 * bytes; the same order generateClampDelay writes.
	 */
	private static int parseClampTime(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 7) {
			throw new UnitConfigureService.XactCommunicationException("error reading clamp");
		}
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		tempRaw.get(); //Remove the ACK
		int theClampTime = tempRaw.getShort();
		return theClampTime;
	}
	
	/**
	 * Reads the second short of the reply that parseClampTime reads.
	 */
	private static int parseDelayTime(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 7) {
			throw new UnitConfigureService.XactCommunicationException("error reading delay time");
		}
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		tempRaw.get(); //Remove the ACK
		tempRaw.getShort(); //Skip the clamp time
		int theDelayTime = tempRaw.getShort();
		return theDelayTime;
	}
	
	/**
	 * Expects 6 bytes: ACK, a type byte that is skipped, then the frequency as a signed short; the
	 * last byte is not read.
	 */
	static Frequency parseFrequency(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 6) {
			throw new UnitConfigureService.XactCommunicationException("error reading frequency");
		}
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		tempRaw.get(); //Remove the ACK
		tempRaw.get(); //Remove the type byte
		short theFrequency = tempRaw.getShort();
		return new Frequency(theFrequency);
	}
	
	/**
	 * Expects 23 bytes: ACK, then ten big-endian shorts (five good, then five bad, as getGoodBad5
	 * assigns them); the two trailing bytes are ignored.
	 */
	static short[] parseGoodBad5(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		short[] goodbad5 = new short[]{0,0,0,0,0,0,0,0,0,0};
		if(unitSent.length != 23) {
			throw new UnitConfigureService.XactCommunicationException("error reading good/bad 5");
		}
		ByteBuffer buff = ByteBuffer.wrap(unitSent);
		buff.get(); //Reads the ACK
		for(int i = 0 ; i < 10 ; i++) {
			goodbad5[i] = buff.getShort();
		}
		return goodbad5;
	}
	
	/**
	 * Expects 4 bytes; only the byte after the ACK is used, as an id passed to TANK_TYPE.getById.
	 */
	static XactUnit.TANK_TYPE parseTankType(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 4) {
			throw new UnitConfigureService.XactCommunicationException("error reading tank type");
		}
		byte theTankType = unitSent[1]; //After the ACK
		return XactUnit.TANK_TYPE.getById(theTankType);
	}
	
	static XactUnit.SENSOR_TYPE parseSensorType(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 4) {
			throw new UnitConfigureService.XactCommunicationException("error reading sensor type");
		}
		byte theSensorType = unitSent[1]; //After the ACK
		return XactUnit.SENSOR_TYPE.getById(theSensorType);
	}
	
	/**
	 * Alarm-threshold reply layout (11 bytes): [0] ACK, [1] refill %, [2-3] refill height, [4]
	 * critical %, [5-6] critical height, [7-8] refill height change; bytes 9 and 10 are not read.
	 * generateEventsValues writes the same fields without the ACK.
	 */
	private static int parseEventMonMinPct(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 11) {
			throw new UnitConfigureService.XactCommunicationException("error reading event min %");
		}
		int thePercent = unitSent[1];
		return thePercent;
	}
	
	/**
	 * Heights are read as signed shorts at absolute positions, so the ACK is skipped by offset
	 * rather than by a read.
	 */
	private static short parseEventMonMinHeight(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 11) {
			throw new UnitConfigureService.XactCommunicationException("error reading event min height");
		} 
		ByteBuffer bb = ByteBuffer.wrap(unitSent);
		bb.position(2);
		short theHeight = bb.getShort();
		return theHeight;
	}
	
	private static int parseEventMonCritPct(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 11) {
			throw new UnitConfigureService.XactCommunicationException("error reading event crit %");
		}
		int thePercent = unitSent[4];
		return thePercent;
	}
	
	private static short parseEventMonCritHeight(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 11) {
			throw new UnitConfigureService.XactCommunicationException("error reading event crit height");
		} 
		ByteBuffer bb = ByteBuffer.wrap(unitSent);
		bb.position(5);
		short theHeight = bb.getShort();
		return theHeight;
	}
	
	private static short parseEventMonHeightChange(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 11) {
			throw new UnitConfigureService.XactCommunicationException("error reading event refill height");
		} 
		ByteBuffer bb = ByteBuffer.wrap(unitSent);
		bb.position(7);
		short theHeight = bb.getShort();
		return theHeight;
	}
	
	/**
	 * Builds the DST parameter payload from a 22-hex-character rule string looked up by the
	 * default time-zone ID. The database is opened and closed around the single query and is
	 * consulted only when the default zone observes daylight time.
	 */
	static byte[] generateUnitDSTRules(TzDbHelper tzDbHelper) {
		String tempCommand = "";
		String tempDSTValue = "";
		if(TimeZone.getDefault().useDaylightTime()) {
			tzDbHelper.openDatabase();
			tempDSTValue = tzDbHelper.getDSTCommand(TimeZone.getDefault().getID());
			tzDbHelper.close();
		}
		// Anything other than exactly 22 characters, including the empty string left when the zone
		// has no DST, is replaced by 22 zeros, so the converted payload always comes from a
		// 22-character string.
		if(tempDSTValue.length() == 22) {
			tempCommand += tempDSTValue;		
		} else {
			tempCommand += "0000000000000000000000";
		}
		return Utilities.hexToByte(tempCommand);
	}
	
	/**
	 * Returns the smallest positive value among eight big-endian shorts that follow three header
	 * bytes, or 0 when none is positive. E.g. 0, 120, 95, -3, ... gives 95. The buffer needs at
	 * least 19 bytes.
	 */
	static int getMinEarlyNoise(byte[] measureResults) {

		int retVal = 65535;
		ByteBuffer tempRaw = ByteBuffer.wrap(measureResults);
		tempRaw.get(); //Remove the inital ACK;
		tempRaw.get(); //Remove the preamble ACK;
		if(tempRaw.get() != ACK) {
			//Noise measurements may not include an ACK (6)
		}
		// The third header byte has already been consumed by the status check, whatever its value,
		// so the shorts start at byte 3.
		for(int i = 0 ; i < 8 ; i++) {
			int tempEN = tempRaw.getShort();
			if(tempEN > 0 && tempEN < retVal) retVal = tempEN;
		}
		// 65535 is the sentinel for no positive reading; a short can't exceed 32767, so it
		// survives only when every value was zero or negative.
		if(retVal == 65535) retVal = 0;
		return retVal;
	}

	/**
	 * Counts the pings whose time of flight lies within ±5% of targetTOF, with the margin at least
	 * 30. E.g. target 400 → 20, raised to 30 → window 370..430; target 2000 → window 1900..2100.
	 */
	static int goodPings(byte[] pingResults, int targetTOF) throws UnitConfigureService.XactCommunicationException {
		int successes = 0;
		int bufferOverUnder = (int) (targetTOF * 0.05);
		int skipError = 1;	//Tolerate one NACK
		if(bufferOverUnder < 30) bufferOverUnder = 30;
		ByteBuffer tempRaw = ByteBuffer.wrap(pingResults);
		int minGoodTOF = targetTOF - bufferOverUnder;
		int maxGoodTOF = targetTOF + bufferOverUnder;
		for(int i = 0 ; i < PINGS_PER_PING_COMMAND ; i++) {
			tempRaw.get(); //Remove the preamble ACK;
			// One non-ACK status is tolerated across the eight records; a second throws. The
			// tolerated record's time of flight is still checked and can count.
			if(tempRaw.get() != ACK) {
				if(skipError == 0) throw new UnitConfigureService.XactCommunicationException("Ping command failed with NACK from sensor");
				else skipError--;
			}
			int tempVal = tempRaw.getShort();
			// A record that was skipped advances the buffer by all 6 bytes, so the loop stays
			// aligned on record boundaries.
			if(tempVal > 0 && tempVal >= minGoodTOF && tempVal <= maxGoodTOF) successes++;
			tempRaw.get(); //Peak (Threshold)
			tempRaw.get(); //Peak (Hits)
		}
		return successes;
	}

	/**
	 * Returns the integer mean of time-of-flight values that lie strictly between tankMinTOF and
	 * tankMaxTOF, but only when all eight pings fall in that range and their spread is at most 5%
	 * of the mean; otherwise 0.
	 */
	static int pingForGood(byte[] bs, int tankMinTOF, int tankMaxTOF) throws UnitConfigureService.XactCommunicationException {

		int totalTOF = 0, measures = 0, minTOF = 0, maxTOF = 0, retVal = 0;
		int skipNack = 1;	//Tolerate one NACK
		ByteBuffer tempRaw = ByteBuffer.wrap(bs);
		for(int i = 0 ; i < PINGS_PER_PING_COMMAND ; i++) {
			tempRaw.get(); //Remove the inital ACK;
			if(tempRaw.get() != ACK) {
				if(skipNack == 0) throw new UnitConfigureService.XactCommunicationException("Ping command failed with NACK from sensor");
				else skipNack--;
			}
			int tempTOF = tempRaw.getShort();
			// minTOF starts at 0, so the first accepted value seeds it; later values only lower
			// it.
			if(tempTOF > 0 && tempTOF > tankMinTOF && tempTOF < tankMaxTOF) {
				totalTOF += tempTOF;
				measures++;
				if(minTOF == 0) minTOF = tempTOF;
				if(tempTOF < minTOF) minTOF = tempTOF;
				if(tempTOF > maxTOF) maxTOF = tempTOF;
			}
			tempRaw.get(); //Peak (Threshold)
			tempRaw.get(); //Peak (Hits)
		}
		// E.g. eight readings from 1000 to 1040 with mean 1020: 40 / 1020 ≈ 0.039, accepted. With
		// one reading outside the range, measures is 7 and the result is 0.
		if(measures >= PINGS_PER_PING_COMMAND && ((double) (maxTOF - minTOF) / ((double) totalTOF / (double) measures)) <= 0.05) {
			retVal = totalTOF / measures;
		}
		return retVal;
	}

	/**
	 * Averages every positive time of flight, with no range limits. Returns 0 when no ping is
	 * positive, -1 when the spread exceeds 5% of the largest value, else the integer mean.
	 */
	static int pingForTOF(byte[] pingResults) throws UnitConfigureService.XactCommunicationException {
		int totalTOF = 0, measures = 0, tempTOF = 65535, minTOF = 65535, maxTOF = 0, retVal = 0;
		int skipNack = 1; //Tolerate one NACK
		ByteBuffer tempRaw = ByteBuffer.wrap(pingResults);
		for(int i = 0 ; i < PINGS_PER_PING_COMMAND ; i++) {
			tempRaw.get(); //Remove the inital ACK;
			if(tempRaw.get() != ACK) {
				if(skipNack == 0) throw new UnitConfigureService.XactCommunicationException("Ping command failed with NACK From sensor");
				else skipNack--;
			}
			tempTOF = tempRaw.getShort();
			if(tempTOF > 0) {
				totalTOF += tempTOF;
				measures++;
				if(tempTOF > maxTOF) maxTOF = tempTOF;
				if(tempTOF < minTOF) minTOF = tempTOF;
			}
			tempRaw.get(); //Peak (Threshold)
			tempRaw.get(); //Peak (Hits)
		}
		// E.g. readings 500 and 530: 30 / 530 ≈ 0.057 > 0.05, so -1; readings 500 and 520: 20 /
		// 520 ≈ 0.038, so the mean 510 is returned.
		if(measures == 0) {
			retVal = 0;
		} else if(((double) (maxTOF - minTOF) / maxTOF) > 0.05) {
			retVal = -1;
		} else {
			retVal = totalTOF / measures;
		}
		return retVal;
	}
	
	/**
	 * Bytes 0-47 hold the eight 6-byte ping records; byte 49 must be ACK and bytes 50-51 hold a
	 * signed temperature short, returned undecoded.
	 */
	static int pingTankForTemp(byte[] bs) throws UnitConfigureService.XactCommunicationException {		//Ping tank command returns the temperature on it, the last two bytes
		ByteBuffer tempRaw = ByteBuffer.wrap(bs);
		tempRaw.position(49); //Status byte after the ping results
		if(tempRaw.get() != ACK) {
			throw new UnitConfigureService.XactCommunicationException("Temperature command failed with NACK From sensor");
		}
		tempRaw.position(50); //Need to advance to the last 2 bytes;
		return tempRaw.getShort();
	}
	
	/**
	 * Usable description length: a vertical tank with a gauge reader gives up its last two bytes
	 * to the gauge range.
	 */
	static int descriptionBytes(XactUnit theUnit) {
		int maxLen = XactUnit.UNIT_MAX_DESCRIPTION_CHARS; //max description length
		if(theUnit.tankType == XactUnit.TANK_TYPE.VERTICAL && theUnit.sensorType == XactUnit.SENSOR_TYPE.GAUGE_READER) {
			maxLen -= 2;//Last two bytes hold the gauge range start and end
		}
		return maxLen;
	}
	/**
	 * Expects 22 bytes. For a vertical tank with a gauge reader, the range bytes are read first
	 * and the description buffer is two bytes shorter, so the text never includes them. The text
	 * ends at the first zero byte or at the buffer end.
	 */
	static String parseDescription(byte[] unitSent, XactUnit theUnit) throws UnitConfigureService.XactCommunicationException, UnsupportedEncodingException {
		byte[] theDescription;
		if(unitSent.length != 22) {
			throw new UnitConfigureService.XactCommunicationException("Error in unit description length");
		}
		// theUnit.sensorType and tankType must already be set before this runs, since they decide
		// both the text length and whether the range fields are written.
		if(theUnit.sensorType == XactUnit.SENSOR_TYPE.GAUGE_READER && theUnit.tankType == XactUnit.TANK_TYPE.VERTICAL) {
			theDescription = new byte[XactUnit.UNIT_MAX_DESCRIPTION_CHARS - 2];
			//Offset by one for the leading ACK
			theUnit.vertGaugeRangeStart = unitSent[VERT_TANK_RANGE_START_CHAR + 1];
			theUnit.vertGaugeRangeEnd = unitSent[VERT_TANK_RANGE_END_CHAR + 1];
		} else {
			theDescription = new byte[XactUnit.UNIT_MAX_DESCRIPTION_CHARS];
		}
		ByteBuffer bb = ByteBuffer.wrap(unitSent);
		bb.get();	 //Throw out ACK;
		bb.get(theDescription);
		String res = "";
		// Bytes are decoded one at a time; with a single-byte charset this yields the same
		// characters as decoding the whole array.
		for (byte descriptionByte : theDescription) {
			if (descriptionByte == 0)
				break;
			res += new String(new byte[]{descriptionByte}, DESCRIPTION_ENCODING);
		}
		return res;
	}
	
	/**
	 * Returns a fixed-size, zero-padded array, so shorter text ends with the zero that
	 * parseDescription stops at. Text whose encoding exceeds UNIT_MAX_DESCRIPTION_CHARS bytes
	 * makes arraycopy throw IndexOutOfBoundsException.
	 */
	static byte[] getDescriptionBytes(XactUnit theUnit) throws UnsupportedEncodingException {
		byte[] res = new byte[XactUnit.UNIT_MAX_DESCRIPTION_CHARS];
		System.arraycopy(theUnit.description.getBytes(DESCRIPTION_ENCODING), 0, res, 0, theUnit.description.getBytes(DESCRIPTION_ENCODING).length);
		// The range bytes overwrite whatever text occupied those positions; descriptionBytes gives
		// the length that avoids the overlap.
		if(theUnit.tankType == XactUnit.TANK_TYPE.VERTICAL && theUnit.sensorType == XactUnit.SENSOR_TYPE.GAUGE_READER) {
			res[VERT_TANK_RANGE_START_CHAR] = theUnit.vertGaugeRangeStart;
			res[VERT_TANK_RANGE_END_CHAR] = theUnit.vertGaugeRangeEnd;
		}
		return res;
	}
	
	/**
	 * Writes five good then five bad frequencies as big-endian shorts, 20 bytes in all, the order
	 * parseGoodBad5 reads them. Both lists need at least five entries or get throws.
	 */
	static byte[] generateGoodBad5(XactUnit theUnit) {
		ByteBuffer bb = ByteBuffer.allocate(20);
		byte[] goodBad5Vals = new byte[20];
		bb.putShort(theUnit.good5.get(0).frequency);
		bb.putShort(theUnit.good5.get(1).frequency);
		bb.putShort(theUnit.good5.get(2).frequency);
		bb.putShort(theUnit.good5.get(3).frequency);
		bb.putShort(theUnit.good5.get(4).frequency);
		bb.putShort(theUnit.bad5.get(0).frequency);
		bb.putShort(theUnit.bad5.get(1).frequency);
		bb.putShort(theUnit.bad5.get(2).frequency);
		bb.putShort(theUnit.bad5.get(3).frequency);
		bb.putShort(theUnit.bad5.get(4).frequency);
		bb.flip();
		bb.get(goodBad5Vals);
		return goodBad5Vals;
	}
	
	/**
	 * Copies the ten shorts from parseGoodBad5 into existing Frequency objects, so good5 and bad5
	 * must already hold at least five entries each.
	 */
	static void getGoodBad5(short[] goodBad5, XactUnit theUnit) {
		for(int i = 0 ; i < 5 ; i++) {
			theUnit.good5.get(i).frequency = goodBad5[i];
		}
		for(int i = 0 ; i < 5 ; i++) {
			theUnit.bad5.get(i).frequency = goodBad5[i + 5];
		}
	}
	
	/**
	 * Packs the transmit days into byte 0 and the low 24 bits of transmitHours into bytes 1-3.
	 * E.g. days 0x03 and hours 0x000F00 → 03 00 0F 00.
	 */
	static byte[] generateUnitAlarmTimes(XactUnit theUnit) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		byte[] transmitDaysHours = new byte[4];
		// Writing the whole int first and then overwriting its top byte with the day mask drops
		// hour bits 24-31.
		bb.putInt(0, (int) (theUnit.transmitHours));
		// Absolute puts leave the position at 0, so the following relative get copies the buffer
		// from its start.
		bb.put(0, (byte) (theUnit.transmitDays & 0xff));
		bb.get(transmitDaysHours, 0, 4);
		return transmitDaysHours;
	}
	
	/**
	 * Same layout as generateUnitAlarmTimes plus the minute in byte 4; parseTransmitDays reads
	 * these five fields from offset 8 of its reply.
	 */
	static byte[] generateUnitAlarmTimesMinute(XactUnit theUnit) {
		ByteBuffer bb = ByteBuffer.allocate(5);
		byte[] transmitDaysHours = new byte[5];
		bb.putInt(0, (int) (theUnit.transmitHours));
		bb.put(0, (byte) (theUnit.transmitDays & 0xff));
		bb.put(4, (byte) theUnit.transmitMinute);
		bb.get(transmitDaysHours, 0, 5);
		return transmitDaysHours;
	}
	
	/**
	 * Produces 7 bytes: latitude × 10000 rounded, in 3 bytes, then longitude × 10000 rounded, in 4
	 * bytes. E.g. latitude 45.5 → 455000 = 0x06F158 → 06 F1 58.
	 */
	static byte[] generateLatLong(XactUnit theUnit) {
		ByteBuffer bb = ByteBuffer.allocate(8);
		byte[] latLongVals = new byte[7];
		// The mask keeps the low 24 bits, so a negative latitude keeps its two's-complement form
		// in 3 bytes.
		bb.putInt(((int) Math.round((theUnit.latitude * 10000))) & 0x00ffffff);
		bb.putInt((int) Math.round((theUnit.longitude * 10000)));
		bb.flip();
		// Dropping the first (zeroed) byte turns the 8-byte buffer into the 7-byte payload.
		bb.get();
		bb.get(latLongVals);
		return latLongVals;
	}
	
	/**
	 * Writes refill %, refill height, critical %, critical height and refill height change, the
	 * field order of the alarm-threshold reply after its ACK.
	 */
	static byte[] generateEventsValues(XactUnit theUnit) {
		ByteBuffer bb = ByteBuffer.allocate(8);
		byte[] alarmsVals = new byte[8];
		bb.put((byte) theUnit.refillAlarmPct);
		bb.putShort(theUnit.refillAlarmHeight);
		bb.put((byte) theUnit.critAlarmPct);
		bb.putShort(theUnit.critAlarmHeight);
		bb.putShort(theUnit.refillEventHeightChange);
		bb.flip();
		bb.get(alarmsVals);
		return alarmsVals;
	}
	
	/**
	 * Each time is truncated to 16 bits, so values above 65535 wrap.
	 */
	static byte[] generateClampDelay(XactUnit theUnit) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		byte[] clampDelayVals = new byte[4];
		bb.putShort((short) theUnit.clampTime);
		bb.putShort((short) theUnit.delayTime);
		bb.flip();
		bb.get(clampDelayVals);
		return clampDelayVals;
	}
	
	/**
	 * Gauge manufacturer byte, maximum-voltage byte, then the voltage offset short: the order
	 * parseGaugeType reads after the ACK.
	 */
	static byte[] generateGaugeVals(XactUnit theUnit) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		byte[] gaugeVals = new byte[4];
		bb.put((byte) theUnit.gaugeMfr);
		bb.put((byte) theUnit.gaugeMaxVolt);
		bb.putShort(theUnit.gaugeVoltOffset);
		bb.flip();
		bb.get(gaugeVals);
		return gaugeVals;
	}
	
	/**
	 * Builds the 7-byte clock payload from the current local time: year (short), month (1-based),
	 * day, hour (+100 under DST), minute, and Calendar day of week (Sunday = 1).
	 */
	static byte[] generateUnitDateTime(XactUnit theUnit) {
		GregorianCalendar timeVal = new GregorianCalendar();
		byte[] tempCommand = new byte[7];
		int dstFlag = 0;
		
		// For units without MEASUREMENT_TIME_COMMAND whose measurementTimeQuadrant is set, the
		// clock sent is shifted so the minute derived from the ESN lands on the target transmit
		// minute.
		if(!theUnit.hasCapability(XactUnit.CAPABILITY.MEASUREMENT_TIME_COMMAND) && theUnit.measurementTimeQuadrant != -1) {
			//find minute quadrant
			int targetTransmitTime = theUnit.generateTransmitMinute();
			//find unit minute
			int theUnitAlarmMinute = theUnit.esn & 0x1F; //lowest 5 bits
			// The low 5 bits (0-31) map to an even minute: values 0 and 1 → 0, otherwise (v - 2) ×
			// 2, e.g. 11 → 18 and 31 → 58.
			if(theUnitAlarmMinute > 1) {
				theUnitAlarmMinute -= 2;
				theUnitAlarmMinute *= 2;
			} else {
				theUnitAlarmMinute = 0;
			}
			// E.g. alarm minute 18 and target 30 → -12, so the unit is given a time 12 minutes
			// earlier than now.
			int timeDiff = theUnitAlarmMinute - targetTransmitTime;
			timeVal.add(Calendar.MINUTE, timeDiff);
		}
		
		ByteBuffer bb = ByteBuffer.allocate(tempCommand.length);
		bb.putShort((short) timeVal.get(Calendar.YEAR));
		bb.put((byte) (timeVal.get(Calendar.MONTH) + 1));
		bb.put((byte) timeVal.get(Calendar.DATE));
		// The DST check uses the shifted time, so a shift across a DST change takes the flag of
		// the shifted moment.
		if(theUnit.hasCapability(XactUnit.CAPABILITY.DST_SUPPORT)) {
			if(TimeZone.getDefault().inDaylightTime(timeVal.getTime())) {
				//DST is flagged by adding 100 to the hour
				dstFlag = 100;
			}
		}
		// The +100 flag is what parseUnitTime strips when the hour exceeds 24.
		bb.put((byte) (timeVal.get(Calendar.HOUR_OF_DAY) + dstFlag));
		bb.put((byte) timeVal.get(Calendar.MINUTE));
		bb.put((byte) timeVal.get(Calendar.DAY_OF_WEEK));
		bb.flip();
		bb.get(tempCommand);
		return tempCommand;
	}

	/**
	 * Expects 5 bytes: ACK then a signed millivolt short, e.g. 3700 → 3.7 V.
	 */
	static double parseVoltage(byte[] unitSent) throws Exception {
		if(unitSent.length != 5) {
			throw new UnitConfigureService.XactCommunicationException("Can't read voltage");
		}
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		tempRaw.get(); //Remove the ACK
		int theVoltage = tempRaw.getShort();
		return theVoltage / 1000.0; //Unit reports millivolts
	}

	/**
	 * The transducer version is updated only when the reply has exactly three CRLFs; the digital
	 * version is always parsed and throws if unreadable, leaving transducerFWVer possibly already
	 * updated.
	 */
	static void getFwVers(byte[] unitSentRaw, XactUnit theUnit) throws Exception {
		if(Utilities.countCRLF(unitSentRaw) == 3) {
			theUnit.transducerFWVer = parseTransducerVer(unitSentRaw);
		}
		theUnit.digitalFWVer = parseDigitalVer(unitSentRaw);
	}

	/**
	 * Empty input returns 0 without parsing.
	 */
	static double parseFlashUtilityVer(byte[] unitSentRaw) throws Exception {
		double theVersion = 0;
		if(unitSentRaw.length > 0) {
			String unitSent = new String(unitSentRaw);
			Log.d(TAG, String.format("Parsing '%s' ", new String(unitSentRaw)));
			// The last space-separated word is parsed; text that isn't a number makes
			// Double.parseDouble throw NumberFormatException.
			theVersion = Double.parseDouble(unitSent.split(" ")[unitSent.split(" ").length - 1]); //Just get the last word
			Log.d(TAG, String.format("Flash Utility version: %.1f", theVersion));
			// Throws only if the parsed text is itself -1.
			if(theVersion == -1) throw new UnitConfigureService.XactCommunicationException("Can't read Flash Utility revision");
		}
		return theVersion;
	}

	/**
	 * Expects 4 bytes; the signed byte after the ACK is passed to MEASUREMENT_UNITS.getById.
	 */
	static XactUnit.MEASUREMENT_UNITS parseMeasurementUnits(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 4) {
			throw new UnitConfigureService.XactCommunicationException("Can't read measurement units");
		}
		int theMeasurementUnits = unitSent[1];
		return XactUnit.MEASUREMENT_UNITS.getById(theMeasurementUnits);
	}

	/**
	 * Expects 7 bytes: ACK, manufacturer, maximum voltage, signed offset short; the two trailing
	 * bytes are unread. All three fields are set only after the length check passes.
	 */
	static void parseGaugeType(byte[] unitSent, XactUnit theUnit) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 7) {
			throw new UnitConfigureService.XactCommunicationException("Can't read gauge type");
		}
		int theGaugeType = unitSent[1];
		int theGaugeVoltMax = unitSent[2];
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		tempRaw.get(); //Remove the ACK
		tempRaw.get(); //Gauge type
		tempRaw.get(); //Gauge max voltage
		short theGaugeOffset = tempRaw.getShort();
		theUnit.gaugeMfr = theGaugeType;
		theUnit.gaugeMaxVolt = theGaugeVoltMax;
		theUnit.gaugeVoltOffset = theGaugeOffset;
	}

	/**
	 * Expects 7 bytes; the 4-byte value after the ACK is read as unsigned, e.g. FF FF FF FF →
	 * 4294967295.0.
	 */
	static double parseCapacity(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 7) {
			throw new UnitConfigureService.XactCommunicationException("Can't read tank capacity");
		}
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		tempRaw.get(); //Remove the ACK
		double theCapacity = (tempRaw.getInt() & 0xffffffffL); //to unsigned
		return theCapacity;
	}

	/**
	 * Both helpers check the length before any assignment, so a wrong-length reply throws before
	 * theUnit is changed.
	 */
	static void parseClampDelay(byte[] unitSent, XactUnit theUnit) throws UnitConfigureService.XactCommunicationException {
		theUnit.clampTime = parseClampTime(unitSent);
		theUnit.delayTime = parseDelayTime(unitSent);
	}

	/**
	 * Expects 5 bytes; the value after the ACK is a signed short, so raw values above 32767 come
	 * out negative.
	 */
	static int parseTankDiameter(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 5) {
			throw new UnitConfigureService.XactCommunicationException("error reading delay time");
		}
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		tempRaw.get(); //Remove the ACK
		int theDiameter = tempRaw.getShort();
		return theDiameter;
	}

	/**
	 * Expects 4 bytes; the byte after the ACK is passed to TANK_END_TYPE.getById.
	 */
	static Geometry.TANK_END_TYPE parseTankEndType(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 4) {
			throw new UnitConfigureService.XactCommunicationException("error reading end type");
		}
		int theEndType = unitSent[1]; //After the ACK
		return Geometry.TANK_END_TYPE.getById(theEndType);
	}

	static int parseTankLength(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 5) {
			throw new UnitConfigureService.XactCommunicationException("error reading length");
		}
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		tempRaw.get(); //Remove the ACK
		// Casting to char reads the short as unsigned, e.g. 0x9C40 → 40000 rather than -25536.
		int theLength = (char) tempRaw.getShort();
		return theLength;
	}

	static int parseTankWidth(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 5) {
			throw new UnitConfigureService.XactCommunicationException("error reading width");
		}
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		tempRaw.get(); //Remove the ACK
		int theWidth = (char) tempRaw.getShort();
		return theWidth;
	}

	/**
	 * Returns the signed byte after the ACK; getGainDB converts an index to decibels.
	 */
	static int parseGain(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 4) {
			throw new UnitConfigureService.XactCommunicationException("error reading gain");
		}
		int theGain = (unitSent[1]);
		return theGain;
	}
	
	/**
	 * Expects 8 bytes: ACK, a second header byte, an unsigned 32-bit serial number, and one unread
	 * trailing byte.
	 */
	static long parseTransducerSerNo(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {		//The transducer serial number is separate from the unit ESN
		if(unitSent.length != 8) {
			throw new UnitConfigureService.XactCommunicationException("error reading sensor serial no");
		}
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		tempRaw.get(); //Skip the ack
		tempRaw.get(); //Skip the second header byte
		long theSerNo = (tempRaw.getInt() & 0xffffffffL);
		return theSerNo;
	}

	/**
	 * Accepts the same 15- or 16-byte length as parseUnitTime; bytes 8-12 carry the day mask,
	 * three hour bytes and the minute, the layout generateUnitAlarmTimesMinute writes.
	 */
	static void parseTransmitDays(byte[] unitSent, XactUnit theUnit) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 15 && unitSent.length != 16) {
			throw new UnitConfigureService.XactCommunicationException("error reading transmit days");
		}
		// Masked so Saturday's bit and any higher bit read as positive.
		int theDays = unitSent[8] & 0XFF;
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		tempRaw.position(8);
		// Reading an int at 8 and keeping the low 24 bits drops the day byte and keeps bytes 9-11
		// as the hours.
		long theHours = tempRaw.getInt() & 0x00FFFFFF;
		int theMinute = unitSent[12];
		theUnit.transmitDays = theDays;
		theUnit.transmitHours = theHours;
		theUnit.transmitMinute = theMinute;
	}

	/**
	 * Expects 6 bytes. The int read at offset 0 includes the leading byte, which the 24-bit mask
	 * removes, leaving bytes 1-3.
	 */
	static long parseExtraTransmitHours(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 6) {
			throw new UnitConfigureService.XactCommunicationException("error reading transmit hours");
		}
		ByteBuffer tempRaw = ByteBuffer.wrap(unitSent);
		long theHours = tempRaw.getInt() & 0x00FFFFFF;
		return theHours;
	}

	/**
	 * Returns the signed byte after the ACK of a 4-byte reply.
	 */
	static int parsePostCommMsgs(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 4) {
			throw new UnitConfigureService.XactCommunicationException("error reading post comm msgs");
		}
		int thePostCommMsgs = unitSent[1];
		return thePostCommMsgs;
	}

	static int parseHoursToAvgTemp(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 4) {
			throw new UnitConfigureService.XactCommunicationException("error reading hours to avg temp");
		}
		int theHoursToAvgTemp = unitSent[1];
		return theHoursToAvgTemp;
	}

	/**
	 * Expects 5 bytes; the id is at index 2. An id of 0xFF yields the default medium from the
	 * Context instead of a lookup.
	 */
	static MediaPhysics.Medium parseTankContents(byte[] unitSent,Context c) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 5) {
			throw new UnitConfigureService.XactCommunicationException("error reading tank contents");
		}
		byte theTankContents = unitSent[2];
		MediaPhysics.Medium tankMedium;
		if(theTankContents != (byte) 0xFF){
			tankMedium = MediaPhysics.getMedium(theTankContents,c);
		} else {
			tankMedium = MediaPhysics.getDefaultMedium(c);
		}
		return tankMedium;
	}

	/**
	 * The unsigned byte at index 2 is an offset from 480, e.g. 20 → 0.5. The range runs from 0.48
	 * to 0.735.
	 */
	static double parseTankContentsDensity(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 5) {
			throw new UnitConfigureService.XactCommunicationException("error reading tank contents density");
		}
		// The mask keeps bytes above 127 positive, so 0xFF gives 255 and the top of the documented
		// range.
		return ((unitSent[2] & 0xFF) + MediaPhysics.BASE_GRAMS_PER_LITER_LPG_OFFSET) / 1000.0;
	}

	/**
	 * Expects 4 bytes; the signed byte after the ACK is passed to MONITOR_TYPE.getById.
	 */
	static XactUnit.MONITOR_TYPE parseSmallTankMonitorType(byte[] unitSent) throws UnitConfigureService.XactCommunicationException {
		if(unitSent.length != 4) {
			throw new UnitConfigureService.XactCommunicationException("error reading small tank monitor type");
		}
		int theMonitorType = unitSent[1];
		return XactUnit.MONITOR_TYPE.getById(theMonitorType);
	}

	/**
	 * Each helper checks the 11-byte length itself, so a wrong length throws on the first call
	 * before any field is assigned.
	 */
	static void parseAlarmThresholds(byte[] unitSent, XactUnit theUnit) throws UnitConfigureService.XactCommunicationException {
		theUnit.refillAlarmPct = parseEventMonMinPct(unitSent);
		theUnit.refillAlarmHeight = parseEventMonMinHeight(unitSent);
		theUnit.critAlarmPct = parseEventMonCritPct(unitSent);
		theUnit.critAlarmHeight = parseEventMonCritHeight(unitSent);
		theUnit.refillEventHeightChange = parseEventMonHeightChange(unitSent);
	}
	
}
