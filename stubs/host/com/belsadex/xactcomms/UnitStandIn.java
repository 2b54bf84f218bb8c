package com.belsadex.xactcomms;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Xact tank unit, which can't be had here. It reads the commands the app writes, framed by
 * their lengths, and answers each as the app's UnitCommands reads it, keeping the unit's state: a SET stores its value
 * and the matching GET returns it; a ping answers from the tank it sits on (liquid height, temperature and the
 * liquid's speed of sound); calibration and the fine-frequency search stream their text; a firmware update takes
 * the hex lines. Its fields are its settings (identity, starting state, tank); UnitLink puts it at the far end of
 * Robolectric's Bluetooth shadows.
 */
class UnitStandIn {
    private static final byte[] CRLF = {0x0D, 0x0A};

    // Identity; silent: the unit never answers; refusesPassword: over BLE it refuses the app's password.
    int esn = 991000, batteryMv = 6200, custId = 0, sensorType = 3;
    String digitalFw = "3.21", transducerFw = "5.00", flashUpdaterFw = "1.1";
    boolean silent = false, refusesPassword = false;
    // Tank (ids as GET_TANK_TYPE, GET_TANK_END_CAP_TYPE), capacity in gallons (litres when units is 1).
    int tankType = 4, units = 0, endType = 0, diameterMm = 1000, lengthMm = 3000, widthMm = 0;
    long capacity = 0;
    int contentsId = 1, density = 0;
    float[] speedCoeffs = new float[4];
    // What the tank holds: liquid height, temperature, speed of sound in m/s = A·t³ + B·t² + C·t + D (propane).
    int liquidMm = 500;
    double temperatureC = 15.6;
    double[] liquidSpeed = {0, 0, -6.434305541, 879.7263691};
    // Transducer: echoes are heard at frequencies in the band, at gains of at least minEchoGain, and beyond the
    // clamp and delay; noiseUs is when its ringing ends (0: none).
    int gain = 2, minEchoGain = 0, burstWidth = 50, frequency = 700, bandLowKHz = 600, bandHighKHz = 950;
    int clampUs = 600, delayUs = 100, noiseUs = 0, transducerPower = 0;
    long transducerSn = 123456;
    short[] goodBad5 = {700, 750, 800, 850, 900, 0, 0, 0, 0, 0};
    // Clock as SET_TIME's 7 bytes; schedule: days mask, 24-bit hours mask, minute.
    byte[] clock = {0x07, (byte) 0xE8, 1, 1, 12, 0, 2};
    int days = 0x22, hours = 0x80, minute = 0;
    long extraHours = 0;
    byte[] description = pad("Stand-in tank", 19), alarms = new byte[8], dstParams = new byte[11];
    int postComm = 2, hoursToAvgTemp = 12, monitorType = 'S', virtualReportPeriod = 6, reportPeriod = 1;
    int timeZoneId = -1;
    // Gauge reader.
    int gaugeMfr = 1, gaugeMaxVolt = 50, gaugeOffsetMv = 0, hallMv = 2500;
    // Location and radio channel as last set.
    double latitude = 0, longitude = 0;
    char channel = 'A';
    // Set by the app: QUIT_SETUP 01, SEND_BATT_CHANGE, flash updater mode, the hex lines of the last update.
    boolean commissioned = false, batteryChanged = false, flashMode = false;
    String flashTarget = "";
    final List<String> hexLines = new ArrayList<>();

    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private boolean erased = false;

    static byte[] pad(String text, int n) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), n);
    }

    /**
     * Takes bytes the app wrote and returns the unit's replies to every command they complete.
     */
    synchronized List<byte[]> take(byte[] in) {
        List<byte[]> replies = new ArrayList<>();
        input.write(in, 0, in.length);
        byte[] buf = input.toByteArray();
        int pos = 0, len;
        while ((len = frameLength(buf, pos)) >= 0 && pos + len + 2 <= buf.length) {
            byte[] reply = silent || len == 0 ? new byte[0] : answer(Arrays.copyOfRange(buf, pos, pos + len));
            if (reply.length > 0) {
                replies.add(reply);
            }
            pos += len + 2;
        }
        input.reset();
        input.write(buf, pos, buf.length - pos);
        return replies;
    }

    /**
     * Length of the command at pos, without its CR LF: fixed for binary commands, to the CR LF for text lines;
     * -1 when not yet known.
     */
    private int frameLength(byte[] b, int pos) {
        if (b.length - pos < 2) {
            return -1;
        }
        int c = b[pos], c2 = b[pos + 1] & 0xFF;
        if (flashMode || c == ':') {
            for (int i = pos; i < b.length - 1; i++) {
                if (b[i] == 0x0D && b[i + 1] == 0x0A) {
                    return i - pos;
                }
            }
            return -1;
        }
        switch (c) {
            case '=':
                return c2 == '0' ? 13 : c2 == 'O' ? 7 : c2 == 'M' ? 18 : c2 == 'N' || c2 == 'c' || c2 == 'd' ? 2 : 3;
            case 0x5A:
                return c2 == 0xA5 || c2 == 0x96 ? 2 : 1;
            case 'U': case '<': case 'M': case 'D': case 'c': case '}': case 'E': case 'G': case 'w': case 'B': case 'Q':
                return 2;
            case '%': case 'K': case 'L': case 'S': case 'r': case 0x78:
                return 3;
            case '&': case 'O': case 'J': case '.': case 't':
                return 5;
            case ' ':
                return 4;
            case 'H': case 'I':
                return 8;
            case ']':
                return 9;
            case 'Y':
                return 20;
            case 'v':
                return 21;
            default:
                return 1;
        }
    }

    private byte[] answer(byte[] c) {
        if (flashMode) {
            return flash(new String(c, StandardCharsets.ISO_8859_1));
        }
        ByteBuffer v = ByteBuffer.wrap(c);
        v.position(c[0] == '=' ? 2 : 1);
        switch (c[0]) {
            case 0x5A:
                return c.length == 2 ? echo(c) : get(c, 2, batteryMv);
            case 'y':
                return get(c, 4, esn);
            case '*':
                return get(c, 2, custId);
            case 'V':
                return text("V ACK\r\nXducer F/W version: " + transducerFw + "\r\nDigital Board F/W version: " + digitalFw + "\r\n");
            case 'q':
                return text("q ACK\r\nFlash updater\r\nversion " + flashUpdaterFw + "\r\n");
            case 'u':
                return get(c, 1, units);
            case 'a':
                return get(c, 1, tankType);
            case '`':
                return get(c, 1, sensorType);
            case ',':
                return get(c, 1, gaugeMfr, 1, gaugeMaxVolt, 2, gaugeOffsetMv);
            case '>':
                return get(c, 4, capacity);
            case 'j':
                return get(c, 2, clampUs, 2, delayUs);
            case 'k':
                return get(c, 2, diameterMm);
            case 'e':
                return get(c, 1, endType);
            case 'l':
                return get(c, 2, lengthMm);
            case 's':
                return get(c, 2, widthMm);
            case 'g':
                return get(c, 1, gain);
            case 'T':
                ByteBuffer gb = ByteBuffer.allocate(20);
                for (short f : goodBad5) {
                    gb.putShort(f);
                }
                return echo(c, gb.array());
            case 'R':
                return get(c, 1, 6, 2, frequency);
            case '(':
                return get(c, 1, 6, 4, transducerSn);
            case 'N':
                return echo(c, clock, ByteBuffer.allocate(5).putInt(days << 24 | hours & 0xFFFFFF).put((byte) minute).array());
            case 'z':
                return echo(c, description);
            case 'd':
                return get(c, 1, postComm);
            case 'b':
                return get(c, 1, hoursToAvgTemp);
            case '{':
                return get(c, 1, monitorType);
            case '[':
                return echo(c, alarms);
            case '"':
                return get(c, 3, extraHours);
            case '~':
                return get(c, 2, hallMv, 2, 0);
            case 'p':
                return ping();
            case 't':
                return calibrate(v.getShort(), v.getShort());
            case 'F':
                return search();
            case 0x78:
                flashMode = true;
                return text("N");
            case 'G':
                gain = v.get();
                return ack(c);
            case 'w':
                burstWidth = v.get() & 0xFF;
                return ack(c);
            case 'J':
                clampUs = v.getShort();
                delayUs = v.getShort();
                return ack(c);
            case 'r':
                frequency = v.getShort();
                return ack(c);
            case '=':
                return c[1] == 'c' ? get(c, 1, contentsId) : c[1] == 'd' ? get(c, 1, density) : c[1] == 'N' ? noise() : set(c, v);
            default:
                return set(c, v);
        }
    }

    /**
     * Stores a SET's value and echoes it; commands the unit doesn't know go unanswered.
     */
    private byte[] set(byte[] c, ByteBuffer v) {
        switch (c[0] == '=' ? 0x100 | c[1] : c[0]) {
            case '%': custId = v.getShort() & 0xFFFF; break;
            case 'U': units = v.get(); break;
            case '&': capacity = v.getInt() & 0xFFFFFFFFL; break;
            case '<': virtualReportPeriod = v.get(); break;
            case 'M': reportPeriod = v.get(); break;
            case 'D': postComm = v.get(); break;
            case 'Y': v.get(description); break;
            case 'H': v.get(clock); break;
            case 'O': days = v.get() & 0xFF; hours = v.getShort() << 8 & 0xFFFF00 | v.get() & 0xFF; break;
            case ' ': extraHours = (v.getShort() & 0xFFFF) << 8 | v.get() & 0xFF; break;
            case 'c': tankType = v.get(); break;
            case '}': monitorType = v.get(); break;
            case 'K': diameterMm = v.getShort(); break;
            case 'L': lengthMm = v.getShort() & 0xFFFF; break;
            case 'S': widthMm = v.getShort() & 0xFFFF; break;
            case 'E': endType = v.get(); break;
            case ']': v.get(alarms); break;
            case 'I': latitude = (v.getShort() << 8 | v.get() & 0xFF) / 1e4; longitude = v.getInt() / 1e4; break;
            case 'A': case 'C': channel = (char) c[0]; break;
            case 'B': hoursToAvgTemp = v.get(); break;
            case '.': gaugeMfr = v.get(); gaugeMaxVolt = v.get(); gaugeOffsetMv = v.getShort(); break;
            case 'v': for (int i = 0; i < 10; i++) goodBad5[i] = v.getShort(); break;
            case 'Q': commissioned |= v.get() == 1; break;
            case 'n': batteryChanged = true; break;
            case 0x100 | '0': v.get(dstParams); break;
            case 0x100 | 'T': timeZoneId = v.get(); break;
            case 0x100 | 'O': days = v.get() & 0xFF; hours = v.getShort() << 8 & 0xFFFF00 | v.get() & 0xFF; minute = v.get(); break;
            case 0x100 | 'C': contentsId = v.get() & 0xFF; break;
            case 0x100 | 'D': density = v.get() & 0xFF; break;
            case 0x100 | 'M': for (int i = 0; i < 4; i++) speedCoeffs[i] = v.getFloat(); break;
            case 0x100 | 'X': transducerPower = v.get(); break;
            default: return new byte[0];
        }
        return echo(c);
    }

    /**
     * Time of flight of the echo off the liquid surface above the transducer, 0 when it isn't heard.
     */
    private int echoUs() {
        double t = Math.round(temperatureC * 16) / 16.0;
        double speed = ((liquidSpeed[0] * t + liquidSpeed[1]) * t + liquidSpeed[2]) * t + liquidSpeed[3];
        int tof = (int) Math.round(2000 * liquidMm / speed);
        boolean heard = sensorType == 3 && gain >= minEchoGain && frequency >= bandLowKHz && frequency <= bandHighKHz;
        return heard && tof > clampUs + delayUs ? tof : 0;
    }

    /**
     * Eight echo records, then the temperature in sixteenths of a degree: 54 bytes with 9 CR LF.
     */
    private byte[] ping() {
        ByteBuffer b = ByteBuffer.allocate(54);
        int tof = echoUs();
        for (int i = 0; i < 8; i++) {
            b.put(i == 0 ? (byte) 'p' : 6).put((byte) 6).putShort((short) tof).put(CRLF);
        }
        return b.put((byte) 6).put((byte) 6).putShort((short) (Math.round(temperatureC * 16) & 0xFFF)).put(CRLF).array();
    }

    private byte[] noise() {
        ByteBuffer b = ByteBuffer.allocate(21).put(new byte[]{'=', 'N', 6});
        for (int i = 0; i < 8; i++) {
            b.putShort((short) (clampUs < noiseUs ? noiseUs : 0));
        }
        return b.put(CRLF).array();
    }

    /**
     * Sweeps the transducer's range: ten echoes per frequency where heard, the "Good Ranges" summary, then '*' and
     * the frequency in the middle of those whose echo lies within the target window (0 when none does). The good
     * five become the five of those nearest that frequency, the bad five are cleared.
     */
    private byte[] calibrate(int targetUs, int boundsUs) {
        StringBuilder s = new StringBuilder("Calibrating\r\n");
        List<Integer> inWindow = new ArrayList<>();
        int saved = frequency;
        for (frequency = tankType == 4 ? 450 : 750; frequency <= 1300; frequency += 5) {
            int tof = echoUs();
            s.append(String.format(Locale.ENGLISH, "Good%4d Freq %6d tof %6d\r\n", tof > 0 ? 10 : 0, frequency, tof));
            if (tof > 0 && Math.abs(tof - targetUs) <= boundsUs) {
                inWindow.add(frequency);
            }
        }
        frequency = saved;
        int first = inWindow.isEmpty() ? 0 : inWindow.get(0), last = inWindow.isEmpty() ? 0 : inWindow.get(inWindow.size() - 1);
        int best = (first + last) / 10 * 5;
        inWindow.sort(Comparator.comparingInt(f -> Math.abs(f - best)));
        Arrays.fill(goodBad5, (short) 0);
        for (int i = 0; i < Math.min(5, inWindow.size()); i++) {
            goodBad5[i] = (short) (int) inWindow.get(i);
        }
        s.append(String.format(Locale.ENGLISH, "Good Ranges %d-%d\r\n", first, last));
        return concat(text(s + "*"), new byte[]{6, 6, (byte) (best >> 8), (byte) best, 0x0D, 0x0A});
    }

    /**
     * Fine frequency search: a marker per 5 kHz step ('O' echo heard, '_' none), then the best frequency.
     */
    private byte[] search() {
        StringBuilder s = new StringBuilder("Ping search:");
        int saved = frequency, first = 0, last = 0;
        for (frequency = tankType == 4 ? 450 : 750; frequency <= 1300; frequency += 5) {
            boolean heard = echoUs() > 0;
            s.append(heard ? 'O' : '_');
            first = heard && first == 0 ? frequency : first;
            last = heard ? frequency : last;
        }
        frequency = saved;
        return text(s + (first == 0 ? "\r\nNo Pings\r\n" : "\r\nBest freq " + (first + last) / 10 * 5 + "\r\n"));
    }

    /**
     * Flash updater: the flash command (record type 09, its last data byte naming the target) erases, each data line
     * with a good checksum is taken ('A'), the end-of-file record finishes ('x') and the unit runs again.
     */
    private byte[] flash(String line) {
        if (!line.startsWith(":") || line.length() < 11) {
            return text("?");
        }
        if (line.startsWith("09", 7)) {
            String target = line.substring(line.length() - 4, line.length() - 2);
            if (!target.equals("A9") && !target.equals(tankType == 4 ? "59" : "39")) {
                return text("T");
            }
            flashTarget = target.equals("A9") ? "TRANSDUCER" : "DIGITAL";
            hexLines.clear();
            erased = true;
            return text("....A");
        }
        int sum = 0;
        for (int i = 1; i + 1 < line.length(); i += 2) {
            sum += Integer.parseInt(line.substring(i, i + 2), 16);
        }
        if (!erased || (sum & 0xFF) != 0) {
            return new byte[]{0x15};
        }
        hexLines.add(line);
        if (line.startsWith("01", 7)) {
            flashMode = erased = false;
            return text("x");
        }
        return text("A");
    }

    private static byte[] echo(byte[] c, byte[]... payload) {
        return concat(c, concat(payload), CRLF);
    }

    /**
     * The command's echo, then each value in the given number of big-endian bytes, then CR LF.
     */
    private static byte[] get(byte[] c, long... sizesAndValues) {
        ByteBuffer b = ByteBuffer.allocate(c.length + 16).put(c);
        for (int i = 0; i < sizesAndValues.length; i += 2) {
            b.put(Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(sizesAndValues[i + 1]).array(), 8 - (int) sizesAndValues[i], 8));
        }
        return concat(Arrays.copyOf(b.array(), b.position()), CRLF);
    }

    private static byte[] ack(byte[] c) {
        return concat(new byte[]{c[0], 6}, Arrays.copyOfRange(c, 1, c.length), CRLF);
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
