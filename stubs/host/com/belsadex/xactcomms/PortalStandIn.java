package com.belsadex.xactcomms;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the maker's web portal, which can't be had. It serves the portal URLs the app posts
 * to (https on 127.0.0.1:443; the JVM settings in pom.xml point the host names
 * here) and answers from the data it keeps: the firmware list with files and their CRC32, a
 * commission record per ESN, and ESN to customer changes. Bodies are read as raw k=v&k=v.
 */
public class PortalStandIn {
    /** Key pair made by stubs/portal-key.sh; the same file the JVM trusts. */
    private static final String KEY_FILE = System.getProperty("javax.net.ssl.trustStore", "target/portal.p12");
    private static final char[] KEY_PASS = "changeit".toCharArray();
    private static final List<Integer> NOT_COMMISSIONED_IDS = Arrays.asList(-1, 0, 25, 65535);
    /** Fields postCommission.cfm needs in a record; all but channel and description are numbers. */
    private static final List<String> RECORD_FIELDS = Arrays.asList("esn", "serial", "cust", "web", "tankType",
            "channel", "postCommMsgs", "measUnits", "tankDiameter", "tankLength", "tankCapacityL", "tankEndType",
            "clampTime", "delayTime", "gain", "transmitHours", "extraTransmitHours", "transmitMinutes",
            "transmitDays", "latitude", "longitude", "description", "transducerSN", "minAlarmPct", "critAlarmPct",
            "sensorType", "gaugeMfr", "timeZoneID", "tankWidth", "tankContentsID", "tankContentsDensity",
            "hoursToAvgTemperature", "commissionDate");

    public static class Firmware {
        public int id;
        public int active = 1;
        public String name;
        public String type;
        public double version, from, to;
        public int tank, sensor;
        public byte[] file;
        /** Listed CRC, computed from the file when it is added; a test may set a wrong one. */
        public String crc;
    }

    private final Map<Integer, Firmware> firmware = new TreeMap<>();
    /** ESN to the last commission record accepted for it. */
    private final Map<Integer, Map<String, String>> commissions = new HashMap<>();
    private final List<Integer> rmaRemoved = new ArrayList<>();
    /** Customer asking to ESN to its new customer. */
    private final Map<Integer, Map<String, Integer>> esnChanges = new HashMap<>();
    /** ESNs whose commission check the portal can't answer (HTTP 404). */
    public final Set<Integer> down = ConcurrentHashMap.newKeySet();
    /** When set, every endpoint answers this body instead ("Error", or "" for no answer). */
    public volatile String fault;
    private HttpsServer https;

    public synchronized Firmware addFirmware(int id, String name, String type, double version, double from, double to,
                                             int tank, int sensor, byte[] file) {
        Firmware fw = new Firmware();
        fw.id = id; fw.name = name; fw.type = type; fw.version = version; fw.from = from; fw.to = to;
        fw.tank = tank; fw.sensor = sensor; fw.file = file;
        CRC32 crc32 = new CRC32();
        crc32.update(file);
        fw.crc = Long.toHexString(crc32.getValue());
        firmware.put(id, fw);
        return fw;
    }

    /** Records the unit as commissioned to a customer, as an earlier postCommission would. */
    public synchronized void commission(int esn, int cust) {
        Map<String, String> record = new HashMap<>();
        record.put("esn", String.valueOf(esn));
        record.put("cust", String.valueOf(cust));
        commissions.put(esn, record);
    }

    /** Marks a unit as returned (RMA): it is to be removed from the apps that list it. */
    public synchronized void rmaRemove(int esn) {
        rmaRemoved.add(esn);
    }

    public synchronized void changeEsn(int fromCust, String esn, int toCust) {
        esnChanges.computeIfAbsent(fromCust, k -> new LinkedHashMap<>()).put(esn, toCust);
    }

    public synchronized Map<String, String> commissionRecord(int esn) {
        return commissions.get(esn);
    }

    public PortalStandIn start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_FILE)) {
            keyStore.load(in, KEY_PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        return this;
    }

    public void stop() {
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String url = "https://" + host + exchange.getRequestURI().getPath();
        Object answer;
        synchronized (this) {
            answer = fault != null ? fault : answer(url, form);
        }
        byte[] body = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The answer to one request (String, or byte[] for a file), or null for 404. */
    private Object answer(String url, Map<String, String> form) {
        switch (url) {
            case "https://firmware-portal.example/rpc/fwCheck.cfm": {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Firmware fw : firmware.values()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("FW_ID", fw.id);
                    row.put("FW_ACTIVE", fw.active);
                    row.put("FW_NAME", fw.name);
                    row.put("FW_TYPE", fw.type);
                    row.put("FW_VER", fw.version);
                    row.put("FW_FROM", fw.from);
                    row.put("FW_TO", fw.to);
                    row.put("FW_TANK", fw.tank);
                    row.put("FW_SENSOR", fw.sensor);
                    row.put("FW_CRC", fw.crc);
                    rows.add(row);
                }
                return new Gson().toJson(Map.of("ROWS", rows));
            }
            case "https://firmware-portal.example/rpc/fwDownload.cfm": {
                Firmware fw = firmware.get(number(form.get("fwid")));
                return fw == null || fw.active != 1 ? null : fw.file;
            }
            case "https://portal.tankmonitor.example/rpc/commissionVerify.cfm": {
                int esn = number(form.get("esn"));
                Map<String, String> record = commissions.get(esn);
                if (down.contains(esn)) {
                    return null;
                }
                if (rmaRemoved.contains(esn)) {
                    return "RMA unit " + esn + ": REMOVE";
                }
                return record != null && record.get("cust").equals(form.get("cust"))
                        ? "Unit Commissioned to customer " + record.get("cust") : "Unit Not Commissioned";
            }
            case "https://portal.tankmonitor.example/rpc/postCommission.cfm": {
                for (String field : RECORD_FIELDS) {
                    String value = form.get(field);
                    boolean valid = value != null && (field.equals("description")
                            || (field.equals("channel") ? value.matches("[AC]") : value.matches("-?[0-9.]+(E-?[0-9]+)?")));
                    if (!valid) {
                        return "Unit Not Commissioned: " + field + " missing or invalid";
                    }
                }
                if (NOT_COMMISSIONED_IDS.contains(number(form.get("cust"))) || number(form.get("tankType")) == -1) {
                    return "Unit Not Commissioned: no customer or tank type";
                }
                commissions.put(number(form.get("esn")), form);
                return "Unit Commissioned " + form.get("esn") + " to customer " + form.get("cust");
            }
            case "https://dev.vendor.example/testesnchange.php":
            case "https://rpc.vendor.example/rpc/customer_change.php": {
                int cust = number(form.get("cust"));
                if (cust == Integer.MIN_VALUE) {
                    return "Error";
                }
                List<Map<String, Object>> result = new ArrayList<>();
                esnChanges.getOrDefault(cust, Map.of()).forEach((esn, to) -> result.add(Map.of("e", esn, "c", to)));
                return new Gson().toJson(Map.of("result", result));
            }
            default:
                return null;
        }
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }
}
