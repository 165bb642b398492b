/*
 * Stand-in for the RMS portal's HTTP API (Constants.base_path, http://rms.example/rms_portal/api/),
 * which can't be had here. A plain JDK HTTP server that does the work for real: it stores users at
 * sign up, checks passwords, issues tokens with an expiry and checks them on every call, keeps the
 * districts, tehsils, devices and readings of portal-seed.txt, registers, edits and unregisters
 * devices, stores the readings pushed to push_inverter_data and computes every figure from the
 * readings it holds.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class RmsPortal {
    public static class User {
        public String id, email, firstName, lastName, phone, password;
    }

    public static class Device {
        public String id, tehsilId, emisId, contactNo, name, code, deviceType, created;
    }

    /** One reading: the registers an inverter reported at one time. */
    public static class Reading {
        public String deviceId, time;
        public final Map<String, Double> registers = new TreeMap<>();

        double get(String register) {
            Double value = registers.get(register);
            return value == null ? 0 : value;
        }

        double pv() {
            return get("36") + get("37") + get("38");
        }
    }

    static final String PREFIX = "/rms_portal/api/";
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String[]> tokens = new LinkedHashMap<>();
    public final Map<String, String> districts = new LinkedHashMap<>();
    public final Map<String, String[]> tehsils = new LinkedHashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final List<Reading> readings = new ArrayList<>();
    private int nextId = 1000;
    private HttpServer server;

    public static RmsPortal start(int port) throws IOException {
        RmsPortal portal = new RmsPortal();
        portal.reset();
        portal.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        portal.server.createContext(PREFIX, portal::handle);
        portal.server.start();
        return portal;
    }

    /** Back to the seed: no users, no tokens, the seeded devices and readings. */
    public synchronized void reset() throws IOException {
        users.clear();
        tokens.clear();
        districts.clear();
        tehsils.clear();
        devices.clear();
        readings.clear();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                RmsPortal.class.getResourceAsStream("/portal-seed.txt"), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] f = line.trim().split(" ");
            if (f[0].equals("district")) {
                districts.put(f[1], rest(f, 2));
            } else if (f[0].equals("tehsil")) {
                tehsils.put(f[1], new String[]{f[2], rest(f, 3)});
            } else if (f[0].equals("device")) {
                Device d = new Device();
                d.id = f[1];
                d.tehsilId = f[2];
                d.emisId = f[3];
                d.contactNo = f[4].equals("-") ? "" : f[4];
                d.name = rest(f, 5);
                d.created = TIME.format(new Date());
                devices.put(d.id, d);
            } else if (f[0].equals("reading")) {
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DATE, -Integer.parseInt(f[2]));
                Reading r = new Reading();
                r.deviceId = f[1];
                r.time = DAY.format(day.getTime()) + " " + f[3] + ":00";
                for (int i = 4; i < f.length; i++) {
                    String[] kv = f[i].split("=");
                    r.registers.put(kv[0], Double.valueOf(kv[1]));
                }
                readings.add(r);
            }
        }
        reader.close();
    }

    private static String rest(String[] f, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(f, from, f.length));
    }

    public synchronized User signUp(String email, String firstName, String lastName, String phone, String password) {
        User u = new User();
        u.id = String.valueOf(++nextId);
        u.email = email;
        u.firstName = firstName;
        u.lastName = lastName;
        u.phone = phone;
        u.password = password;
        users.put(email, u);
        return u;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject reply;
        try {
            synchronized (this) {
                Object response = name.equals("push_inverter_data") ? push(form(body).get("inverter_data"))
                        : call(name, JsonParser.parseString(body).getAsJsonObject());
                reply = answer(true, response);
            }
        } catch (Refusal refusal) {
            reply = answer(false, refusal.getMessage());
        } catch (RuntimeException e) {
            reply = answer(false, "Bad request: " + e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    private static JsonObject answer(boolean status, Object response) {
        JsonObject o = new JsonObject();
        o.addProperty("status", String.valueOf(status));
        if (response instanceof JsonElement) {
            o.add("response", (JsonElement) response);
        } else {
            o.addProperty("response", String.valueOf(response));
        }
        return o;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String field(JsonObject request, String key) {
        JsonElement value = request.get(key);
        if (value == null || value.isJsonNull() || value.getAsString().trim().isEmpty()) {
            throw new Refusal("Missing field: " + key);
        }
        return value.getAsString().trim();
    }

    private Object call(String name, JsonObject q) {
        switch (name) {
            case "signup": {
                String email = field(q, "email");
                if (users.containsKey(email)) {
                    throw new Refusal("Email is already registered");
                }
                signUp(email, field(q, "first_name"), field(q, "last_name"), field(q, "phone"), field(q, "password"));
                return "Account created successfully. Please login";
            }
            case "login": {
                User u = users.get(field(q, "email"));
                if (u == null || !u.password.equals(field(q, "password"))) {
                    throw new Refusal("Invalid email or password");
                }
                String token = UUID.randomUUID().toString();
                Calendar expiry = Calendar.getInstance();
                expiry.add(Calendar.HOUR, 24);
                tokens.put(token, new String[]{u.id, TIME.format(expiry.getTime())});
                JsonObject r = homeStats();
                r.addProperty("email", u.email);
                r.addProperty("name", u.firstName + " " + u.lastName);
                r.addProperty("token", token);
                r.addProperty("id", u.id);
                r.addProperty("gen_password", u.password);
                r.addProperty("token_expiry", tokens.get(token)[1]);
                return r;
            }
            case "home_page_stats":
                checkToken(q, true);
                return homeStats();
            case "tehsil_devices_list": {
                checkToken(q, true);
                String tehsilId = field(q, "tehsil_id");
                JsonArray list = new JsonArray();
                for (Device d : devices.values()) {
                    if (d.tehsilId.equals(tehsilId)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("device_id", d.id);
                        o.addProperty("name", d.name);
                        o.addProperty("emis_id", d.emisId);
                        o.addProperty("pv_energy_total", round(energy(d.id, null, true)));
                        o.addProperty("today_energy_consumption", round(energy(d.id, today(), false)));
                        Reading last = lastReading(d.id, null);
                        o.addProperty("conn_time", last != null ? last.time : d.created);
                        o.addProperty("contact_no", d.contactNo);
                        list.add(o);
                    }
                }
                JsonObject r = new JsonObject();
                r.add("devices", list);
                return r;
            }
            case "register_device": {
                checkToken(q, true);
                Device d = new Device();
                d.id = String.valueOf(++nextId);
                fillDevice(d, q);
                devices.put(d.id, d);
                return "Device registered successfully";
            }
            case "edit_device": {
                checkToken(q, true);
                fillDevice(device(field(q, "id")), q);
                return "Device updated successfully";
            }
            case "unregister_device":
                checkToken(q, true);
                devices.remove(device(field(q, "device_id")).id);
                return "Device unregistered successfully";
            case "device_current_stats": {
                checkToken(q, false);
                Device d = device(field(q, "device_id"));
                String day = day(field(q, "date"));
                JsonObject r = series(d.id, day);
                JsonArray stats = new JsonArray();
                Reading last = lastReading(d.id, day);
                if (last != null) {
                    JsonObject o = new JsonObject();
                    o.addProperty("pv_input_power_1", number(last.get("36")));
                    o.addProperty("pv_input_power_2", number(last.get("37")));
                    o.addProperty("pv_input_power_3", number(last.get("38")));
                    o.addProperty("grid_voltage_r", number(last.get("22")));
                    o.addProperty("load_1_power", number(last.get("45")));
                    o.addProperty("battery_capaccity", number(last.get("35")));
                    stats.add(o);
                }
                r.add("energy_stats", stats);
                JsonObject energy = new JsonObject();
                energy.addProperty("pv_today", round(energy(d.id, day, true)));
                energy.addProperty("pv_energy_total", round(energy(d.id, null, true)));
                energy.addProperty("today_energy_consumption", round(energy(d.id, day, false)));
                energy.addProperty("battery_discharging_current", last == null ? "0" : number(last.get("65")));
                JsonArray energies = new JsonArray();
                energies.add(energy);
                r.add("energy", energies);
                JsonObject total = new JsonObject();
                total.addProperty("total_consumption", round(energy(d.id, null, false)));
                JsonArray totals = new JsonArray();
                totals.add(total);
                r.add("pv_consumption_total", totals);
                return r;
            }
            case "power_analysis_graph":
                checkToken(q, false);
                return series(device(field(q, "device_id")).id, day(field(q, "date")));
            default:
                throw new Refusal("Unknown call: " + name);
        }
    }

    // "id,acc_id,value,created_date;..." as MainService.fetchInverterDataRecords builds it
    private Object push(String data) {
        if (data == null || data.isEmpty()) {
            throw new Refusal("No inverter data");
        }
        int count = 0;
        for (String record : data.split(";")) {
            String[] f = record.split(",");
            if (f.length != 4) {
                throw new Refusal("Bad record: " + record);
            }
            Reading r = null;
            for (Reading old : readings) {
                if (old.deviceId.equals(f[0]) && old.time.equals(f[3])) {
                    r = old;
                }
            }
            if (r == null) {
                r = new Reading();
                r.deviceId = f[0];
                r.time = f[3];
                readings.add(r);
            }
            r.registers.put(f[1], Double.valueOf(f[2]));
            count++;
        }
        return count + " records saved";
    }

    private void checkToken(JsonObject q, boolean withUser) {
        String[] token = tokens.get(field(q, "token"));
        if (token == null || (withUser && !token[0].equals(field(q, "user_id")))) {
            throw new Refusal("Invalid token");
        }
        try {
            if (TIME.parse(token[1]).before(new Date())) {
                throw new Refusal("Token expired");
            }
        } catch (ParseException e) {
            throw new Refusal("Invalid token");
        }
    }

    private Device device(String id) {
        Device d = devices.get(id);
        if (d == null) {
            throw new Refusal("Device not found");
        }
        return d;
    }

    private void fillDevice(Device d, JsonObject q) {
        d.name = field(q, "title");
        d.code = field(q, "code");
        d.tehsilId = field(q, "spot");
        if (!tehsils.containsKey(d.tehsilId)) {
            throw new Refusal("Unknown tehsil");
        }
        d.emisId = field(q, "emis_id");
        d.contactNo = q.has("contact_no") ? q.get("contact_no").getAsString() : "";
        d.deviceType = field(q, "device_type");
        d.created = TIME.format(new Date());
    }

    private JsonObject homeStats() {
        JsonArray tehsilArray = new JsonArray();
        for (Map.Entry<String, String[]> t : tehsils.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("channel_id", t.getValue()[0]);
            o.addProperty("id", t.getKey());
            o.addProperty("title", t.getValue()[1]);
            tehsilArray.add(o);
        }
        JsonArray districtArray = new JsonArray();
        for (Map.Entry<String, String> district : districts.entrySet()) {
            int total = 0, active = 0;
            for (Device d : devices.values()) {
                if (tehsils.get(d.tehsilId)[0].equals(district.getKey())) {
                    total++;
                    if (lastReading(d.id, today()) != null) {
                        active++;
                    }
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("channel_id", district.getKey());
            o.addProperty("channel_name", district.getValue());
            o.addProperty("total_devices", String.valueOf(total));
            o.addProperty("active_devices", String.valueOf(active));
            districtArray.add(o);
        }
        double pv = 0, consumption = 0;
        for (Device d : devices.values()) {
            pv += energy(d.id, null, true);
            consumption += energy(d.id, null, false);
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("grid", round(Math.max(0, pv - consumption)));
        stats.addProperty("consumption", round(consumption));
        stats.addProperty("pv", round(pv));
        JsonArray statsArray = new JsonArray();
        statsArray.add(stats);
        JsonObject r = new JsonObject();
        r.add("tehsil", tehsilArray);
        r.add("district", districtArray);
        r.add("dashboard_stats", statsArray);
        return r;
    }

    // a day's consumption, PV and battery series, in time order
    private JsonObject series(String deviceId, String day) {
        JsonArray consumption = new JsonArray(), pv = new JsonArray(), battery = new JsonArray();
        for (Reading r : readingsOf(deviceId, day)) {
            consumption.add(point(r.time, "value", r.get("45")));
            pv.add(point(r.time, "value", r.pv()));
            battery.add(point(r.time, "battery_capaccity", r.get("35")));
        }
        JsonObject o = new JsonObject();
        o.add("consumption", consumption);
        o.add("pv", pv);
        o.add("battery_usage", battery);
        return o;
    }

    private static JsonObject point(String time, String key, double value) {
        JsonObject o = new JsonObject();
        o.addProperty("log_time", time);
        o.addProperty(key, number(value));
        return o;
    }

    private List<Reading> readingsOf(String deviceId, String day) {
        List<Reading> list = new ArrayList<>();
        for (Reading r : readings) {
            if (r.deviceId.equals(deviceId) && (day == null || r.time.startsWith(day))) {
                list.add(r);
            }
        }
        list.sort((a, b) -> a.time.compareTo(b.time));
        return list;
    }

    private Reading lastReading(String deviceId, String day) {
        List<Reading> list = readingsOf(deviceId, day);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    // kWh of PV (pv true) or of the load, each reading an hourly sample
    private double energy(String deviceId, String day, boolean pv) {
        double wattHours = 0;
        for (Reading r : readingsOf(deviceId, day)) {
            wattHours += pv ? r.pv() : r.get("45");
        }
        return wattHours / 1000.0;
    }

    private static String today() {
        return DAY.format(new Date());
    }

    // yyyy-MM-dd, also from the unpadded y-M-d the date picker sends
    private static String day(String date) {
        try {
            return DAY.format(new SimpleDateFormat("y-M-d").parse(date));
        } catch (ParseException e) {
            throw new Refusal("Bad date: " + date);
        }
    }

    private static String round(double value) {
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
