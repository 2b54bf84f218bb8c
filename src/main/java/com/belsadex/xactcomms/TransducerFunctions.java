/*
 * Runs the calibration, calibration-verify, fill-estimate and fine-frequency-search sequences for
 * a connected unit through UnitConfigureService. It sends commands, polls or waits on the
 * service's raw output buffer, parses the unit's text and fixed-column replies, and writes the
 * chosen frequency, gain, clamp and delay back. determineTankFillLevel finds a stable echo time
 * across guess frequencies and gains and stores calibrationTargetFill, which unitCalibration reads
 * to build its target TOF and bounds. verifyCalibration ranks frequencies against
 * calibrationResultTOF, and doFFS relays search output until it ends. Shared state lives in
 * XactUnit fields and in the service's unitRawOutput buffer, pauseConfig and cancel flags; the
 * polling loops read the buffer through duplicates so its write position is left alone.
 */
package com.belsadex.xactcomms;

import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class TransducerFunctions {

    private static final boolean D = false;
    private static final String TAG = "TransducerFunctions";

    /**
     * Timeout in milliseconds passed to getResponse for each ping or early-noise measurement
     * attempt.
     */
    private static final int PING_TIMEOUT                   = 4000;             // read timeout on unit
    /**
     * Limits both the calibration wait loop and the fine frequency search loop; both measure it
     * with SystemClock.uptimeMillis differences, so time in deep sleep is not counted.
     */
    private static final int FINE_FREQUENCY_SEARCH_TIMEOUT = 120000;      // 2 minutes

    /**
     * Fraction of the tank diameter used as the lowest accepted height in getMinTof, so echoes
     * from below 10% of the diameter are not taken as a fill.
     */
    private static final double MIN_CALIBRATION_FILL_RATIO  = 0.10;
    /**
     * Fraction of the full height used by getMaxTof; for a horizontal tank with a diameter of
     * 1000, the highest accepted height is 950.
     */
    private static final double MAX_CALIBRATION_FILL_RATIO  = 0.95;

    /**
     * The summed successes of all parsed "Good" progress records must exceed this before a
     * calibration with no frequency offers an alternative TOF.
     */
    private static final int ECHOES_TO_INDICATE_WRONG_TARGET = 40;

    /**
     * verifyCalibration reports success when the good pings over the kept frequencies reach this
     * share of the maximum; five frequencies give 40 possible pings and need at least 38.
     */
    private static final double MIN_CALIBRATION_VERIFY_COMPLETE_SUCCESS_RATIO = 0.95;           // 95%

    /**
     * A ping burst counts as fully good when goodPings returns this count; it is the threshold for
     * both gain sweeps and for the top-five count in verifyCalibration.
     */
    static final int MIN_GOOD_PINGS = 8;

    static final double MIN_CALIBRATION_VERIFY_SUCCESS_RATIO = 0.75;            // 75% good echoes post calibration verify


    /**
     * Candidate frequencies tried in list order by searchForTOF; any entry outside the unit's
     * minimum and maximum transducer frequency is skipped.
     */
    private static final List<Frequency> GOOD_GUESS_FREQS  = Arrays.asList( new Frequency((short)0x023A),
                new Frequency((short)0x262), new Frequency((short)0x29E), new Frequency((short)0x366),
                new Frequency((short)0x384), new Frequency((short)0x3B6), new Frequency((short)0x3CA), new Frequency((short)0x3FC));

    /**
     * determineTankFillLevel uses this so that a TOF above it that rounds to a 0 percent fill is
     * reported as 1 percent.
     */
    static final int MIN_READABLE_TOF     = 225;                  // smallest TOF treated as a non-zero fill

    static final double TOF_STABILITY_RANGE_COEFFICIENT = 0.05;    // allowed spread between the "best of 3" pings,
                                                                    //  as a fraction of their average
    static final int TOF_STABILITY_RANGE_MINIMUM_US = 30;
    /**
     * Floor for calibrationBounds; if the ten-point fill step maps to fewer than 100, then 100 is
     * sent instead.
     */
    static final int MIN_TOF_BOUNDS_US = 100;                       // minimum calibration bounds

    static final int TEST_PING_TRIES = 5;

    /**
     * Sends CALIBRATE with a target TOF and bounds taken from calibrationTargetFill. It polls the
     * unit's output every 500 ms, parsing "Good" progress records into theFrequencies, and after
     * the '*' terminator it reads a six-byte frequency field. A nonzero frequency is written to
     * the unit and reported with a pinged TOF; a zero one is reported with an alternative TOF vote
     * or with none. Throws XactCommunicationException on rejection, low fill, timeout or a missing
     * frequency field; otherwise it ends in IN_CONFIG state.
     */
    static void unitCalibration(XactUnit theUnit, UnitConfigureService unitConfigureService) throws Exception {

        byte[] response = new byte[1];
        // The '*' byte marks the end of the calibrate output; it is searched both to detect
        // completion and to locate the frequency field that follows it.
        response[0] = 0x2A; // indicates end of command *

        boolean waitForCalibrate  = true;
        int minTOF, maxTOF;
        String completeCalibration = null;
        int parsedUpTo = 0;
        int successes = 0;
        // altTOFVals holds in-range TOFs of fully successful records from the completion message,
        // and altTOFVotes counts the votes each slot receives; altTOFPos is the number stored.
        int altTOFVals[] = new int[175];
        int altTOFPos = 0;
        int altTOFVotes[] = new int[175];
        int topVote;
        int altTOF;
        // Frequencies captured from runs of five fully successful records; numExtraGood5 is the
        // index of the last stored entry, so -1 means none.
        short extraGood5[] = new short[60];
        int numExtraGood5 = -1;
        int i;
        short j, k;

        // Room for the command bytes plus two shorts: the target TOF and the bounds.
        ByteBuffer bb = ByteBuffer.allocate(UnitCommands.CALIBRATE.length + 4);

        // Start of the two-minute timeout, taken before the command is sent.
        long startWait = SystemClock.uptimeMillis();
        byte[] freqVal = new byte[6];

        // Cleared so that theFrequencies holds only records parsed from this run.
        theUnit.theFrequencies.clear();

        // Limits for the alternative TOF vote further down; completion-message TOFs outside them
        // are not collected.
        maxTOF = getMaxTof(theUnit);
        minTOF = getMinTof(theUnit);


        // The target fill percentage becomes a height through the tank geometry, then a TOF at the
        // current temperature.
        theUnit.calibrationTargetTOF = theUnit.tankMedium.calculateTOFfromHeight(
                (int)Math.round(Geometry.calcHeight(theUnit.calibrationTargetFill / 100.0, theUnit)),
                theUnit.currentTemperatureC);


        // Bounds are the TOF distance from the target fill to a fill ten percentage points higher;
        // a target TOF of 2000 and 2150 for the higher fill gives 150, while 2060 gives 60, which
        // the next line raises to 100.
        theUnit.calibrationBounds = (short)(theUnit.tankMedium.calculateTOFfromHeight(
                (int)Math.round(Geometry.calcHeight((theUnit.calibrationTargetFill + 10.0) / 100.0, theUnit)),
                theUnit.currentTemperatureC)
                - theUnit.calibrationTargetTOF);

        if (theUnit.calibrationBounds < MIN_TOF_BOUNDS_US)  theUnit.calibrationBounds = MIN_TOF_BOUNDS_US;

        // The target echo must come after the clamp and delay windows, so a target TOF below their
        // sum is refused before anything is sent.
        if (theUnit.calibrationTargetTOF < (theUnit.clampTime + theUnit.delayTime)) {
            throw new UnitConfigureService.XactCommunicationException("Unable to calibrate; detected fill too low");
        }

        // ByteBuffer writes shorts big-endian by default, so the unit receives the high byte of
        // each value first.
        bb.put(UnitCommands.CALIBRATE);
        bb.putShort(theUnit.calibrationTargetTOF);
        bb.putShort(theUnit.calibrationBounds);
        // flip sets the limit to the bytes written, so get copies exactly the command plus four
        // bytes.
        bb.flip();

        byte[] calibrateSettings = new byte[UnitCommands.CALIBRATE.length + 4];
        bb.get(calibrateSettings);


        unitConfigureService.sendMessage(calibrateSettings);



        // The loop ends when the '*' terminator is seen or pauseConfig is set; rejection and
        // timeout leave it by throwing.
        while (waitForCalibrate) {

            Thread.sleep(500);

            // A pause skips the completion parsing; the branch after the loop then turns
            // transducer power off.
            if (unitConfigureService.pauseConfig)  break;

            // Current fill level of the raw output, passed to the progress listener below.
            int calPos = unitConfigureService.unitRawOutput.position();


            ByteBuffer tmpBuff = unitConfigureService.unitRawOutput.duplicate();        // processed with a copy to avoid messing-up position
            // The copy's position equals the bytes received so far; flip then reads them all from
            // index 0.
            byte[] unitOutBytes = new byte[tmpBuff.position()];
            tmpBuff.flip();
            tmpBuff.get(unitOutBytes);


            // decode feedback from unit...

            if (new String(unitOutBytes).contains("Not big enough!")) {
                // The unit answers with this text when it refuses the target and bounds.
                throw new UnitConfigureService.XactCommunicationException("Calibration Parameters Rejected");
            }


            // process "good sensor values" strings from unit


            String tmpStr = new String(unitOutBytes, "US-ASCII");

            // Parses only when a "Good" appears beyond the last parsed point, so each record is
            // handled once across polls.
            if (parsedUpTo < tmpStr.lastIndexOf("Good")) {

                if (tmpStr.contains("Good Ranges")) {
                    // Cuts the text just after the "Good" of "Good Ranges", so the last split
                    // piece is a stub the loop ignores and the summary section is never parsed as
                    // a progress record.
                    tmpStr = tmpStr.substring(0, tmpStr.indexOf("Good Ranges") + 5);
                }

                // Each piece after "Good" reads as successes, "Freq" and the frequency, then "tof"
                // and the TOF; " 7 Freq 900 tof 1850" gives 7 successes, frequency 900 (450 on a
                // unit that doubles frequency) and TOF 1850.
                String calVals[] = tmpStr.substring(parsedUpTo).split("Good");
                for (i = 1; i < calVals.length - 1; i++) {          // first and last are incomplete, ignore

                    short theFrequency = Short.parseShort(calVals[i].split("Freq")[1].split("tof")[0].trim());
                    if (theUnit.doublesFrequency()) theFrequency /= 2;

                    Frequency thisFrequency = new Frequency(theFrequency);
                    thisFrequency.successes = Integer.parseInt(calVals[i].split("Freq")[0].trim());
                    // Running total across all records, compared with
                    // ECHOES_TO_INDICATE_WRONG_TARGET if the unit returns no frequency.
                    successes += thisFrequency.successes;
                    thisFrequency.timeOfFlight = Integer.parseInt(calVals[i].split("Freq")[1].split("tof")[1].trim());

                    theUnit.theFrequencies.add(thisFrequency);
                }
                // The next poll starts its substring at this "Good", so the record that was
                // incomplete becomes piece 1 and is parsed once another "Good" follows it.
                parsedUpTo = tmpStr.lastIndexOf("Good");        // prepare send next
            }


            // notify program (via UnitConfigService) of calibration process in progress

            unitConfigureService.sendCalProgress(calPos);

            // check for timeout

            if ((SystemClock.uptimeMillis() - startWait) >= FINE_FREQUENCY_SEARCH_TIMEOUT) {
                // The buffer is emptied before throwing, so later commands do not see this run's
                // output.
                unitConfigureService.unitRawOutput.clear();
                throw new UnitConfigureService.XactCommunicationException(
                        "Unit not responding. Calibration not complete.");
            }


            // look for command completion flag

            if (Utilities.hasSequence(unitConfigureService.unitRawOutput.duplicate(), response)) {

                // Kept for the alternative TOF vote, which runs only if the frequency read
                // afterwards is zero.
                completeCalibration = new String(unitOutBytes);


                // dissect the (long) completion message


                String[] values = new String(unitOutBytes).split("Good");

                // Counts consecutive records with 10 successes; any other count, including
                // unparsable text read as 0, resets it.
                byte inaRow = 0;
                short possibleFreq = 0;

                for (String value : values) {
                    // The completion message uses fixed columns: successes in characters 0 to 3,
                    // frequency in 10 to 15 and TOF in 21 to 26 of each piece.
                    String s = value.substring(0, 4).trim();

                    int freqSuccesses = 0;
                    try {
                        freqSuccesses = Short.parseShort(s);
                    } catch (NumberFormatException ignore) {}
                    if (freqSuccesses == 10) {
                        inaRow++;
                    } else {
                        inaRow = 0;
                    }

                    // On the third consecutive full-success record, its frequency is captured and
                    // halved when the unit doubles it; -1 remains if the column does not parse.
                    if (inaRow == 3) {                                                  // find three in a row...
                        String tempStr = value.substring(10, 16).trim();                //  ...(un-doubled) frequency
                        possibleFreq = -1;
                        try {
                            if (theUnit.doublesFrequency()) possibleFreq = (short)(Short.parseShort(tempStr)/2);
                            else possibleFreq = Short.parseShort(tempStr);
                        } catch (NumberFormatException ignore) {}
                    }

                    // The fifth consecutive full record stores the frequency captured at the third
                    // and restarts the count, so ten full records in a row store the frequencies
                    // of the third and eighth records.
                    if (inaRow == 5) {                                                  // after five in a row success, the
                                                                                        //  frequency is loaded into a list
                        extraGood5[++numExtraGood5] = possibleFreq;                     //  of possibles
                        inaRow = 0;

                    }
                }

                // Ends polling; the frequency is then taken from the live buffer.
                waitForCalibrate = false;

            }
        }


        if (unitConfigureService.pauseConfig) {     // turn transducer power back off when cancelled
            if (theUnit.hasCapability(XactUnit.CAPABILITY.TRANSDUCER_POWER)) {
                unitConfigureService.writeUnitValue(UnitCommands.SET_TRANSDUCER_POWER, 0L, 1);
            }
        } else {


            // find where frequency value is

            if ((unitConfigureService.unitRawOutput.position()
                    - Utilities.findFirst(unitConfigureService.unitRawOutput.duplicate(), response) - 1) == 0) {

                // Nothing follows the '*', so the buffer is emptied and the frequency is requested
                // as a fresh reply ending in " 0D 0A", waiting up to 8000 ms for one response.
                unitConfigureService.unitRawOutput.clear();

                // no frequency! get one...

                freqVal = unitConfigureService.getResponse(" 0D 0A", 8000, 1);


            } else if ((unitConfigureService.unitRawOutput.position()
                    - Utilities.findFirst(unitConfigureService.unitRawOutput.duplicate(), response) - 1) == 6) {

                // Exactly six bytes follow the '*': the live buffer's position is moved just past
                // it and those six bytes are copied into freqVal; the clear further down resets
                // that position.
                unitConfigureService.unitRawOutput.position(Utilities.findFirst(unitConfigureService.unitRawOutput.duplicate(), response) + 1);
                unitConfigureService.unitRawOutput.get(freqVal, 0, 6);


            } else {
                // try once more

                Thread.sleep(500);

                // The same six-byte test runs after a 500 ms wait for late bytes; any other count
                // fails with the '*' index and the buffer position in the message.
                if ((unitConfigureService.unitRawOutput.position()
                        - Utilities.findFirst(unitConfigureService.unitRawOutput.duplicate(), response) - 1) == 6) {

                    unitConfigureService.unitRawOutput.position(Utilities.findFirst(unitConfigureService.unitRawOutput.duplicate(), response) + 1);
                    unitConfigureService.unitRawOutput.get(freqVal, 0, 6);

                } else {
                    throw new UnitConfigureService.XactCommunicationException(
                            String.format(Locale.ENGLISH,
                                    "frequency not found %d / %d",
                                    Utilities.findFirst(unitConfigureService.unitRawOutput.duplicate(), response),
                                    unitConfigureService.unitRawOutput.position()));
                }
            }


            // Emptied before any further command is sent.
            unitConfigureService.unitRawOutput.clear();

            if (completeCalibration == null) completeCalibration = "";


            // A positive frequency is written as two bytes, stored on the unit and then checked by
            // pinging.
            if (UnitCommands.parseFrequency(freqVal).frequency > 0) {

                unitConfigureService.writeUnitValue(UnitCommands.SET_FREQUENCY,
                        UnitCommands.parseFrequency(freqVal).frequency, 2);

                theUnit.frequency = UnitCommands.parseFrequency(freqVal);


                // If the first response yields no TOF (-1), it pings again after 50 ms; if both
                // fail, the calibration target TOF is reported instead.
                byte[] pingResponse = pingTank(unitConfigureService);

                int bestTOF = UnitCommands.pingForTOF(pingResponse);

                if (bestTOF == -1) {
                    Thread.sleep(50);
                    bestTOF = UnitCommands.pingForTOF(pingTank(unitConfigureService));
                }

                if (bestTOF == -1) bestTOF = theUnit.calibrationTargetTOF;


                // Reports the extra good frequencies, the frequency and the measured TOF, with no
                // alternative TOF.
                unitConfigureService.sendCalPassComplete(extraGood5, UnitCommands.parseFrequency(freqVal), bestTOF, null);


            } else {

                // No frequency was returned. Collect the TOFs of the
                // frequencies that had full success and use the
                // predominant one as an alternative range.

                if (completeCalibration.length() > 0) {

                    // Skips the first and last pieces and keeps TOFs only from records with 10
                    // successes and at least 27 characters whose TOF column lies between getMinTof
                    // and getMaxTof; unparsable pieces are skipped.
                    String[] values = completeCalibration.split("Good");


                    for (i = 1; i < values.length - 1; i++) {

                        try {

                            if (values[i].substring(0, 4).trim().length() > 0) {
                                int freqSuccesses = Integer.parseInt(values[i].substring(0, 4).trim());

                                if (freqSuccesses == 10 && altTOFPos < altTOFVals.length && values[i].length() >= 27) {

                                    String tempStr = values[i].substring(21, 27).trim();
                                    if (Integer.parseInt(tempStr) >= minTOF && Integer.parseInt(tempStr) <= maxTOF) {
                                        // Stores at index altTOFPos and then advances it, so
                                        // altTOFPos stays the count of stored values.
                                        altTOFVals[++altTOFPos - 1] = Integer.parseInt(tempStr);

                                    }
                                }
                            }
                        } catch (NumberFormatException ignore) {}
                    }


                    // If enough echoes were accepted overall, vote for the
                    //  alternative range that most of the collected TOFs agree on.

                    if (successes > ECHOES_TO_INDICATE_WRONG_TARGET && altTOFPos !=0) {

                        topVote = 0;
                        altTOF = 0;

                        // Each value votes for the earliest stored value within 50 of it; k
                        // reaches j at worst, so every value votes exactly once. For TOFs 1000,
                        // 1020, 1500 and 1030, slot 0 gets 3 votes and slot 2 gets 1.
                        for (j = 0; j < altTOFPos; j++) {
                            for (k = 0; k <= j; k++) {
                                if (Math.abs(altTOFVals[j] - altTOFVals[k]) < 50) {
                                    altTOFVotes[k]++;
                                    break;
                                }
                            }
                        }

                        // Strict greater-than keeps the earliest slot on ties, so in the example
                        // above altTOF becomes 1000.
                        for (j = 0; j < altTOFPos; j++) {
                            if (altTOFVotes[j] > topVote) {
                                topVote = altTOFVotes[j];
                                altTOF = altTOFVals[j];
                            }
                        }


                        // send failed calibration pass complete with alternative range
                        unitConfigureService.sendCalPassComplete(extraGood5, UnitCommands.parseFrequency(freqVal), null, altTOF);

                    } else {
                        // With too few echoes overall, or no usable TOF, the TOF and the
                        // alternative are both reported as null.
                        unitConfigureService.sendCalPassComplete(extraGood5, UnitCommands.parseFrequency(freqVal), null, null);
                    }
                }
            }

            unitConfigureService.unitRawOutput.clear();         // clear any pending unit output
        }


        // When the parsed frequency is zero, transducer power is turned off where the unit
        // supports it, as on the pause path.
        if (UnitCommands.parseFrequency(freqVal).frequency == 0) {
            if (theUnit.hasCapability(XactUnit.CAPABILITY.TRANSDUCER_POWER)) {
                unitConfigureService.writeUnitValue(UnitCommands.SET_TRANSDUCER_POWER, 0L, 1);
            }
        }

        // Both the completed path and the paused path return the service to IN_CONFIG.
        unitConfigureService.setState(UnitConfigureService.CONFIG_STATE.IN_CONFIG);
    }


    /**
     * Reads the unit's good-five list and sets gain by a sweep against calibrationResultTOF. It
     * merges the extra and current good frequencies, fits a clamp to each one's early noise when
     * allowed, then pings each to rank them. The best five and the top frequency are written back.
     * It reports success or failure from the share of good pings; a cancel through
     * cancelCalClampDelayFlag restores the saved gain, clamp, delay and frequency.
     */
    static void verifyCalibration(UnitConfigureService unitConfigureService, XactUnit theUnit) throws Exception {

        byte i;
        int goods = 0, numGood = 0;
        Iterator<Frequency> itr;

        // The unit's current good five, read before any frequency is changed.
        short tmpGood5[] = UnitCommands.parseGoodBad5(unitConfigureService.valueRead(UnitCommands.GET_GOOD5_BAD5));

        itr = theUnit.extraGood5.iterator();

        int verifyResult;


        // Saved so that a cancel can restore them at the end.
        int origGain  = theUnit.gain;
        int origClamp = theUnit.clampTime;
        Frequency origFreq  = theUnit.frequency;
        int origDelay = theUnit.delayTime;


        theUnit.theFrequencies.clear();

        // Reset here so that only a cancel raised during this run stops the loops below.
        unitConfigureService.cancelCalClampDelayFlag = false;

        int theGain;

        // Lowers gain one step at a time from the current value until a burst gives fewer than
        // MIN_GOOD_PINGS good echoes at the result TOF.
        for (theGain = theUnit.gain; theGain >= 0; theGain--) {

            unitConfigureService.setGain(theGain);

            if (UnitCommands.goodPings(pingTank(unitConfigureService),
                    theUnit.calibrationResultTOF) < MIN_GOOD_PINGS) {
                break;
            }
        }

        // Gain ends two steps above the first failing gain, capped at maxGain, or at 1 when the
        // failure is at 0 or never happens; starting at 10 and first failing at 5 gives 7.
        if (theGain < 1) {
            theGain = 1;
        } else {
            theGain += 2;
            if (theGain > theUnit.maxGain) theGain = theUnit.maxGain;
        }

        unitConfigureService.setGain(theGain);


        // check through extra good5s and if they're now in the good
        // five, discard them...

        while(itr.hasNext()) {
            // Drops any extra frequency within 8 of one of the unit's good five; against 600, a
            // frequency of 608 is dropped and 609 is kept.
            Frequency testFreq = itr.next();
            for (i = 0; i < 5; i++) {
                if (testFreq.frequency < tmpGood5[i] +9 && testFreq.frequency > tmpGood5[i] - 9) {
                    itr.remove();
                    break;
                }
            }
        }

        itr = theUnit.extraGood5.iterator();            // reset the iterator
        while(itr.hasNext()) {                          // re-shuffle it...
            Frequency testFreq = itr.next();
            // New Frequency objects are added, so the successes and earlyNoise set below are not
            // stored on the extraGood5 entries.
            theUnit.theFrequencies.add(new Frequency(testFreq.frequency));
        }

        for (i = 0; i < 5; i++) {                       // add the unit's current good five to the running list too
            // Zero entries are empty slots and are skipped; each kept frequency carries its slot
            // index i.
            if (tmpGood5[i] > 0) {
                Frequency testFreq = new Frequency(tmpGood5[i], i);
                theUnit.theFrequencies.add(testFreq);
            }
        }

        // Order comes from Frequency's natural ordering.
        Collections.sort(theUnit.theFrequencies);


        // The early-noise clamp search runs only on units with EARLY_NOISE whose clamp and delay
        // still equal the defaults; otherwise the configured clamp and delay are kept.
        if (!theUnit.hasCapability(XactUnit.CAPABILITY.EARLY_NOISE) || theUnit.clampTime != theUnit.defaultClampTime
                || theUnit.delayTime != theUnit.defaultDelayTime) {

        } else {

            int minClamp = theUnit.nominalMinClampTime;
            int delay = 50;
            // The target is 98% of the result TOF by integer division, so 2500 gives 2450; noise
            // heard earlier than this is clamped out.
            int targetTOF = theUnit.calibrationResultTOF - theUnit.calibrationResultTOF / 50;           // allow two percent
            int earlyNoiseTime;
            int count = 0;


            theUnit.testedFrequencies = 0;
            // Phase marker for progress reporting; it moves to -1 when the ranking phase starts.
            theUnit.calibrationPass = -3;


            for (Frequency testFrequency : theUnit.theFrequencies) {


                // Count of frequencies processed so far, for progress reporting.
                theUnit.testedFrequencies ++;


                if (unitConfigureService.pauseConfig) break;
                if (unitConfigureService.cancelCalClampDelayFlag) break;


                // Each frequency is measured with the nominal minimum clamp and a delay of 50, so
                // its early noise is not masked.
                theUnit.frequency = testFrequency;
                unitConfigureService.writeUnitValue(UnitCommands.SET_FREQUENCY, theUnit.frequency.frequency, 2);

                unitConfigureService.setClampAndDelay(minClamp, delay);


                earlyNoiseTime = UnitCommands.getMinEarlyNoise(measureEarlyNoise(unitConfigureService));


                // For noise before the target, the clamp starts at 80% of the noise time and rises
                // by 10, up to 40 times, until the noise is heard after the target or not at all;
                // noise at 1000 starts at 800 and is first checked at 810. Noise already past the
                // target gives the nominal clamp.
                if (earlyNoiseTime < targetTOF) {
                    theUnit.clampTime = earlyNoiseTime - earlyNoiseTime / 5;
                    count = 0;
                    while (count < 40 && !unitConfigureService.cancelCalClampDelayFlag
                            && !unitConfigureService.pauseConfig) {
                        theUnit.clampTime += 10;
                        unitConfigureService.setClampAndDelay(theUnit.clampTime, theUnit.delayTime);
                        unitConfigureService.sendCalProgressUpdate();
                        earlyNoiseTime = UnitCommands.getMinEarlyNoise(measureEarlyNoise(unitConfigureService));
                        if (earlyNoiseTime > targetTOF || earlyNoiseTime == 0) {
                            // The clamp that cleared the noise is stored on this frequency.
                            testFrequency.earlyNoise = theUnit.clampTime;
                            break;
                        }
                        count++;
                    }
                } else {
                    testFrequency.earlyNoise = theUnit.nominalMinClampTime;
                }
            }

            if (!unitConfigureService.cancelCalClampDelayFlag) {

                // Ordered by the ClampTimeComparitor before the first five are examined.
                Collections.sort(theUnit.theFrequencies, new Frequency.ClampTimeComparitor());

                // The clamp becomes the largest earlyNoise among the first five frequencies and is
                // never below the nominal minimum.
                theUnit.clampTime = theUnit.nominalMinClampTime;
                i = 0;
                while (i < theUnit.theFrequencies.size() && i != 5) {
                    if (theUnit.theFrequencies.get(i).earlyNoise > theUnit.clampTime)
                        theUnit.clampTime = theUnit.theFrequencies.get(i).earlyNoise;
                    i ++;
                }

                unitConfigureService.setClampAndDelay(theUnit.clampTime, theUnit.delayTime);
            }
        }

        theUnit.calibrationPass = -1;           // decrement to signal we're on the next phase

        unitConfigureService.sendCalProgressUpdate();

        // Number of frequencies with a full burst; ranking stops once five are found.
        int topValues = 0;

        for (Frequency testFrequency : theUnit.theFrequencies) {

            if (unitConfigureService.cancelCalClampDelayFlag) break;

            // send most likely freq to unit ///////////////////////////////////////////////

            unitConfigureService.writeUnitValue(UnitCommands.SET_FREQUENCY, testFrequency.frequency, 2);


            byte[] pingResponse = pingTank(unitConfigureService);

            // Count of good echoes near calibrationResultTOF in this burst, stored as the
            // frequency's successes for the sort that follows.
            int testGoodPings = UnitCommands.goodPings(pingResponse, theUnit.calibrationResultTOF);

            testFrequency.successes = testGoodPings;

            // Only a score of exactly MIN_GOOD_PINGS counts toward the five.
            if (testGoodPings == MIN_GOOD_PINGS) {
                topValues++;
                if (topValues == 5) break;
            }
        }


        if (!unitConfigureService.cancelCalClampDelayFlag) {
            // Sorted again after successes are stored; the first five fill good5, and slots beyond
            // the list size get frequency 0.
            Collections.sort(theUnit.theFrequencies);

            i = 0;
            while (i < 5) {
                if (i < theUnit.theFrequencies.size()) {
                    theUnit.good5.get(i).frequency = theUnit.theFrequencies.get(i).frequency;
                    goods++;
                    // numGood sums the successes of the kept frequencies and goods counts them;
                    // both feed the success ratio and the final report.
                    numGood += theUnit.theFrequencies.get(i).successes;
                } else {
                    theUnit.good5.get(i).frequency = 0;
                }
                i++;
            }

            // Written as one good/bad-five value built from theUnit.
            unitConfigureService.writeUnitValue(UnitCommands.SET_GOOD5_BAD5, UnitCommands.generateGoodBad5(theUnit));

            // select best frequency in list for current

            unitConfigureService.writeUnitValue(UnitCommands.SET_FREQUENCY, theUnit.good5.get(0).frequency, 2);
            // The first entry after sorting becomes the current frequency on the unit and on
            // theUnit.
            theUnit.frequency = theUnit.good5.get(0);

            // set gain field with quick measurement..

            for (theGain = theUnit.gain; theGain >= 0; theGain--) {

                // The same sweep as before, now run on the chosen frequency.
                unitConfigureService.setGain(theGain);

                if (UnitCommands.goodPings(pingTank(unitConfigureService),
                        theUnit.calibrationResultTOF) < MIN_GOOD_PINGS) {
                    break;
                }
            }

            if (theGain < 1) {
                theGain = 1;
            } else {
                theGain += 2;
                if (theGain > theUnit.maxGain) theGain = theUnit.maxGain;
            }

            unitConfigureService.setGain(theGain);
        }

        // With goods at 5 the threshold is 38, so a numGood of 37 gives failure.
        if ((numGood) >= (goods * MIN_GOOD_PINGS * MIN_CALIBRATION_VERIFY_COMPLETE_SUCCESS_RATIO)) {
            verifyResult = UnitConfigureService.CALIBRATION_RESULT_SUCCESS;               // success
        } else {
            verifyResult = UnitConfigureService.CALIBRATION_RESULT_FAILURE;               // marginal
        }

        // A cancel restores the clamp, delay, gain and frequency saved at the start; the result is
        // still sent.
        if (unitConfigureService.cancelCalClampDelayFlag) {
            unitConfigureService.setClampAndDelay(origClamp, origDelay);
            unitConfigureService.setGain(origGain);
            theUnit.frequency = origFreq;
            unitConfigureService.writeUnitValue(UnitCommands.SET_FREQUENCY, theUnit.frequency.frequency, 2);
        }

        // Reports the result, the good pings and the maximum possible, which is goods times
        // MIN_GOOD_PINGS.
        unitConfigureService.sendVerificationComplete(verifyResult, numGood, goods * MIN_GOOD_PINGS);
    }

    /**
     * Relays the unit's output while a fine frequency search runs. Every 500 ms it forwards the
     * whole received buffer until the search finishes, times out or is cancelled, or until the
     * service pauses. Unless paused, it then sends a final snapshot after one second, clears the
     * buffer and signals completion; the state returns to NONE in each case that does not throw.
     */
    static void doFFS(UnitConfigureService unitConfigureService) throws Exception {

        int numChars;
        byte[] unitOutBytes;
        boolean waitForFFS = true;
        long startWait = SystemClock.uptimeMillis();

        while (waitForFFS) {

            Thread.sleep(500);


            if (unitConfigureService.pauseConfig) break;


            try {

                ByteBuffer tmpBuff = unitConfigureService.unitRawOutput.duplicate();    // uniBuff position unaffected
                // The copy's position is the byte count so far; the whole buffer from index 0 is
                // sent each time, not only the new bytes.
                numChars = tmpBuff.position();
                unitOutBytes = new byte[numChars];
                tmpBuff.flip();
                tmpBuff.get(unitOutBytes);

                unitConfigureService.sendFFSProgress(unitOutBytes);


                // The search counts as finished after 286 or more bytes, or when the output
                // contains "Best freq" or "No Pings".
                if (numChars >= 286 || new String(unitOutBytes).contains("Best freq")
                        || new String(unitOutBytes).contains("No Pings")) {
                    waitForFFS = false;
                }

                // A timeout clears the buffer and stops waiting; completion is still signalled
                // below.
                if (SystemClock.uptimeMillis() - startWait >= FINE_FREQUENCY_SEARCH_TIMEOUT) {
                    unitConfigureService.unitRawOutput.clear();
                    waitForFFS = false;
                }

                if (unitConfigureService.cancelFFSFlag) {
                    waitForFFS = false;
                }

            } catch (Exception e) {
                // Errors in one poll are printed and polling continues; checks not reached on that
                // pass run again on the next.
                e.printStackTrace();
            }
        }


        if (!unitConfigureService.pauseConfig) {

           // One more second lets trailing output arrive before the last snapshot.
           Thread.sleep(1000);

            ByteBuffer tmpBuff = unitConfigureService.unitRawOutput.duplicate();    // uniBuff position unaffected
            // The last snapshot is sent only when the copy's position is below its limit.
            if (tmpBuff.hasRemaining()) {
                numChars = tmpBuff.position();
                unitOutBytes = new byte[numChars];
                tmpBuff.flip();
                tmpBuff.get(unitOutBytes);
                unitConfigureService.sendFFSProgress(unitOutBytes);
            }

            // Emptied so that later commands start from an empty buffer.
            unitConfigureService.unitRawOutput.clear();

            unitConfigureService.sendFFSComplete();
        }


        unitConfigureService.setState(UnitConfigureService.CONFIG_STATE.NONE);
    }

    /**
     * Sets the minimum burst width and runs searchForTOF at default, mid and maximum gain,
     * stopping at the first stable TOF. A found TOF becomes calibrationTargetFill, a whole
     * percentage of tank capacity, by way of height and volume; the outcome and any cancel are
     * then reported.
     */
    static void determineTankFillLevel(UnitConfigureService unitConfigureService, XactUnit theUnit) throws Exception {

        boolean foundTOF = false;

        theUnit.burstWidth = theUnit.minBurstWidth;
        unitConfigureService.writeUnitValue(UnitCommands.SET_BURST_WIDTH, theUnit.burstWidth, 1);


        for (int j = 0; j < 3; j++) {

            if (j == 0) {
                unitConfigureService.setGain(theUnit.defaultGain);
            } else if (j == 1) {
                unitConfigureService.setGain(theUnit.midGain);
            } else if (j == 2) {
                unitConfigureService.setGain(theUnit.maxGain);
            }

            // Progress update sent before each gain attempt.
            unitConfigureService.sendGuessUpdate();

            foundTOF = searchForTOF(unitConfigureService, theUnit);

            if (foundTOF) break;
        }

        if (!foundTOF) unitConfigureService.setGain(theUnit.defaultGain);           // restore gain when all hope is lost


        if (foundTOF) {

            // Fill is the volume divided by tankCapacityL and by 1,000,000, as a percentage
            // rounded to a whole number; a ratio of 0.423 gives 42.
            theUnit.calibrationTargetFill = (int)Math.round((Geometry.calculateVolumeFromHeight(theUnit.tankMedium.calculateHeightFromTOF(theUnit.testTargetTOF, theUnit.currentTemperatureC), theUnit)
                    / theUnit.tankCapacityL / 1000000.0) * 100.0);

            if (theUnit.testTargetTOF > MIN_READABLE_TOF && theUnit.calibrationTargetFill == 0) theUnit.calibrationTargetFill = 1;        // equal to 0 only because of round off
        }

        // Sent whether or not a TOF was found, with the cancel state read at this point.
        unitConfigureService.sendGuessFillComplete(unitConfigureService.isCancelRequested(), foundTOF);

        if (unitConfigureService.isCancelRequested()) {
            unitConfigureService.guessFillCancelled();
        }
    }


    // Helping function for determineTankFillLevel() that cycles through test frequencies looking for
    //  TOFs in range...

    private static boolean searchForTOF(UnitConfigureService unitConfigureService, XactUnit theUnit) throws Exception {

        // Set once any frequency ran the auto clamp, so the clamp and delay saved before it are
        // restored on return.
        boolean doAutoClamp  = false;
        boolean foundTOF = false;

        // Holds up to three candidate TOFs; goodValues is the index of the last filled slot, and
        // -1 when empty.
        int tofTable[] = new int[GOOD_GUESS_FREQS.size()];
        int goodValues = -1;
        byte[] pingResponse;
        int candidateTOF;
        int range;
        int avgValue = 0;
        int origClamp = theUnit.clampTime;
        int origDelay = theUnit.delayTime;

        // Candidates from pingForGood must fall within these limits; minTOF is recomputed after
        // each auto clamp.
        int maxTOF = getMaxTof(theUnit);
        int minTOF = getMinTof(theUnit);


        for (Frequency guessFrequency : GOOD_GUESS_FREQS) {

            // Frequencies outside the unit's transducer range are skipped, and a cancel stops the
            // search.
            if (guessFrequency.frequency < theUnit.minTransducerFrequency || guessFrequency.frequency > theUnit.maxTransducerFrequency) continue;

            if (unitConfigureService.isCancelRequested()) break;

            unitConfigureService.writeUnitValue(UnitCommands.SET_FREQUENCY, guessFrequency.frequency, 2);

            // Auto clamp runs only while the unit has EARLY_NOISE and clamp and delay equal their
            // defaults; the values before it are saved for restoring.
            if (theUnit.hasCapability(XactUnit.CAPABILITY.EARLY_NOISE) && theUnit.clampTime == theUnit.defaultClampTime
                    && theUnit.delayTime == theUnit.defaultDelayTime) {
                doAutoClamp = true;
                origClamp = theUnit.clampTime;
                origDelay = theUnit.delayTime;
                doAutoClamp(unitConfigureService, theUnit, minTOF, maxTOF);
                minTOF = getMinTof(theUnit);
            }


            pingResponse = pingTank(unitConfigureService);

            candidateTOF = UnitCommands.pingForGood(pingResponse, minTOF, maxTOF);

            // A positive in-range TOF fills the next free slot; at most three are kept.
            if (candidateTOF > 0 && goodValues < tofTable.length - 1) tofTable[++goodValues] = candidateTOF;

            // With three values, the range is 5% of their integer average; 2000, 2040 and 2080
            // average 2040 for a range of 102, and both neighbouring differences of 40 pass.
            if (goodValues == 2) {


                avgValue = (tofTable[0] + tofTable[1] + tofTable[2]) / 3;

                range = (int)(avgValue * TOF_STABILITY_RANGE_COEFFICIENT);


                // Only neighbouring pairs are compared here; slots 0 and 2 are compared only when
                // choosing which value to drop.
                if (Math.abs(tofTable[0] - tofTable[1]) <= range && Math.abs(tofTable[1] - tofTable[2]) <= range) {
                    foundTOF = true;
                    break;
                } else {
                    // When exactly one pair agrees, the outlier is dropped and the agreeing pair
                    // kept in slots 0 and 1. When none agree, the oldest is dropped, so the next
                    // reading is compared with the two latest.
                    if (Math.abs(tofTable[0] - tofTable[1]) <= range && Math.abs(tofTable[1] - tofTable[2]) > range) {
                        tofTable[2] = 0;
                        goodValues--;
                    } else if (Math.abs(tofTable[1] - tofTable[2]) <= range && Math.abs(tofTable[0] - tofTable[1]) > range) {
                        tofTable[0] = tofTable[2];
                        tofTable[2] = 0;
                        goodValues--;
                    } else if (Math.abs(tofTable[0] - tofTable[2]) <= range && Math.abs(tofTable[0] - tofTable[1]) > range) {
                        tofTable[1] = tofTable[2];
                        tofTable[2] = 0;
                        goodValues--;
                    } else {
                        tofTable[0] = tofTable[1];
                        tofTable[1] = tofTable[2];
                        tofTable[2] = 0;
                        goodValues--;
                    }
                }
            }
        }

        // After the list is used up, two stored values within 5% of their average are accepted,
        // and a single stored value is accepted as it is.
        if (!foundTOF) {
            if (goodValues == 1) {

                avgValue = (tofTable[0] + tofTable[1]) / 2;

                range = (int)(avgValue * TOF_STABILITY_RANGE_COEFFICIENT);

                if (Math.abs(tofTable[0] - tofTable[1]) <= range) foundTOF = true;
            } else if (goodValues == 0) {
                avgValue = tofTable[0];
                foundTOF = true;
            }
        }


        // Restores the clamp and delay captured before the most recent auto clamp.
        if (doAutoClamp) {
            unitConfigureService.setClampAndDelay(origClamp, origDelay);
        }

        // Set even when nothing was found: it is 0 if no candidate was stored, and otherwise the
        // last average computed.
        theUnit.testTargetTOF = avgValue;

        return foundTOF;
    }


    /**
     * Measures early noise with the nominal minimum clamp and a delay of 50, then picks the clamp.
     * Nothing changes when no noise is heard; noise under 500 gets a clamp about 5% past it. Later
     * noise is handled only when an in-range echo arrives at or after it: under 1200 the clamp
     * goes about 5% past it, otherwise the defaults apply. Without that echo, the nominal clamp
     * stays. Noise at 400 gives 420; noise at 800 with an echo at 900 gives 840.
     */
    private static void doAutoClamp(UnitConfigureService unitConfigureService, XactUnit theUnit, int minTOF, int maxTOF) throws Exception {

        unitConfigureService.setClampAndDelay(theUnit.nominalMinClampTime, 50);         // use nominal minimum clamp

        int earlyNoiseTime = UnitCommands.getMinEarlyNoise(measureEarlyNoise(unitConfigureService));


        if (earlyNoiseTime == 0) {               // noise was not heard

        } else if (earlyNoiseTime < 500) {               // noise was heard early (under 500us)

            unitConfigureService.setClampAndDelay(earlyNoiseTime + earlyNoiseTime / 20, 50);          // about 5%


        } else {                                // noise was heard later (500us or after)

            if (UnitCommands.pingForGood(pingTank(unitConfigureService), minTOF, maxTOF) >= earlyNoiseTime) {           // in range echo at or after the noise

                if (earlyNoiseTime < 1200) {

                    unitConfigureService.setClampAndDelay(earlyNoiseTime + earlyNoiseTime / 20, 50);

                } else {                            // default clamp/delay...

                    unitConfigureService.setClampAndDelay(theUnit.defaultClampTime, theUnit.defaultDelayTime);
                }

            } else {
                // ...  use nominal setting, do nothing!!

            }
        }
    }


    /**
     * Sends PING up to three times, each time waiting up to PING_TIMEOUT for nine responses ending
     * in "0D 0A". It returns the first reply of exactly 54 bytes, and throws if the third try
     * still has another length. Being static synchronized, calls run one at a time on this class's
     * lock.
     */
    static synchronized byte[] pingTank(UnitConfigureService unitConfigureService) throws Exception {

        byte[] tempResponse = new byte[0];
        String response = "0D 0A";
        int responses = 9;
        int tries = 3;

        for (int i = 0; i < tries; i++) {
            unitConfigureService.sendMessage(UnitCommands.PING);
            tempResponse = unitConfigureService.getResponse(response, PING_TIMEOUT, responses);
            if (tempResponse.length == 54) break;
        }

        if (tempResponse.length != 54) {

            throw new UnitConfigureService.XactCommunicationException(
                    String.format(
                            Locale.ENGLISH,
                            "Ping command failed: response length %d bytes",
                            tempResponse.length));
        }

        return tempResponse;
    }

    /**
     * Uses the same retry scheme as pingTank with MEASURE_NOISE and a single response, accepting
     * only a 21-byte reply; callers pass it to getMinEarlyNoise.
     */
    private static byte[] measureEarlyNoise(UnitConfigureService unitConfigureService) throws Exception {

        byte[] tempResponse = new byte[0];
        String response = "0D 0A";
        int responses = 1;
        int tries = 3;

        for (int i = 0; i < tries; i++) {
            unitConfigureService.sendMessage(UnitCommands.MEASURE_NOISE);
            tempResponse = unitConfigureService.getResponse(response, PING_TIMEOUT, responses);
            if (tempResponse.length == 21) break;
        }

        if (tempResponse.length != 21) {
            throw new UnitConfigureService.XactCommunicationException(
                    String.format(
                            Locale.ENGLISH,
                            "Measure early noise command failed: response length %d bytes",
                            tempResponse.length));

        }

        return tempResponse;
    }

    /**
     * The minimum is 1.5 times the sum of minimum clamp, delay and burst width, so 200, 100 and 50
     * give 525. Except for the 0x0E64 diameter value, it is raised to the TOF of a height of 10%
     * of the tank diameter when that is larger.
     */
    private static int getMinTof(XactUnit theUnit) {

        int minTOF = (int)((theUnit.minClampTime + theUnit.minDelayTime + theUnit.minBurstWidth) * 1.5);

        if (theUnit.tankDiameter != 0x0E64) {
            if (minTOF < theUnit.tankMedium.calculateTOFfromHeight((int)(MIN_CALIBRATION_FILL_RATIO * theUnit.tankDiameter), theUnit.currentTemperatureC))
                minTOF = theUnit.tankMedium.calculateTOFfromHeight((int)(MIN_CALIBRATION_FILL_RATIO * theUnit.tankDiameter), theUnit.currentTemperatureC);
        }


        return minTOF;
    }

    /**
     * For the 0x0E64 diameter value, the maximum is the TOF of a 3500 height at the default
     * temperature. For vertical tanks it uses 95% of the length plus headLen (diameter times the
     * end type's ratio), and otherwise 95% of the diameter, both at the current temperature.
     */
    private static int getMaxTof(XactUnit theUnit) {

        int maxTOF;

        if (theUnit.tankDiameter == 0x0E64) {
            maxTOF = theUnit.tankMedium.calculateTOFfromHeight(3500, XactUnit.DEFAULT_TEMPERATURE_C);
        } else if (theUnit.tankType == XactUnit.TANK_TYPE.VERTICAL) {
            int headLen = (int) (theUnit.tankDiameter * theUnit.tankEndType.majorToMinorRadiusRatio);
            maxTOF = theUnit.tankMedium.calculateTOFfromHeight((int)((theUnit.tankLength + headLen) * MAX_CALIBRATION_FILL_RATIO), theUnit.currentTemperatureC);
        } else{
            maxTOF = theUnit.tankMedium.calculateTOFfromHeight((int)(theUnit.tankDiameter * MAX_CALIBRATION_FILL_RATIO), theUnit.currentTemperatureC);
        }

        return maxTOF;
    }
}
