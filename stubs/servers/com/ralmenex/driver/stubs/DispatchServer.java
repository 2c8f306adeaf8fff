package com.ralmenex.driver.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the dispatch system's HTTPS API, on 127.0.0.1:443 for every host name the app
 * calls (stubs/hosts points them here; its certificate is made by the build). Requests are forms
 * with svc, sid and params (JSON text); update_driver_image is multipart with svc and sid in the
 * query. It keeps drivers, sessions and orders in memory and answers every svc the app sends from
 * that state; an unknown sid gets error 1. The server's side (a test, or the start) adds drivers
 * and orders and pushes offers and notices through the GDriver stand-in.
 */
public class DispatchServer {
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_WRONG_SESSION = 1;
    public static final int ERROR_ACCESS_DENIED = 2;
    public static final int ERROR_WRONG_DATA_INPUT = 4;
    public static final int ERROR_CANNOT_SERVE = 10;
    public static final int ERROR_ACCOUNT_IN_USE = 700;
    public static final int ERROR_NOT_TIED = 701;
    /** The tariff: a start fee, a price per km and per minute; trips run at 30 km/h. */
    static final double START_FEE = 3.0;
    static final double PER_KM = 1.2;
    static final double PER_MINUTE = 0.3;
    static final double METRES_PER_SECOND = 30 / 3.6;
    static final String CURRENCY = "EUR";

    public static class Driver {
        public final String login;
        public final String password;
        /** The device the account is tied to; null when it may sign in from any device. */
        public final String imei;
        public String name = "";
        public String phone = "";
        public String carMark = "";
        public String carModel = "";
        public String carNumber = "";
        public String carColor = "#000000";
        public int carClass = 1;
        public JSONObject props = new JSONObject();
        public byte[] image;
        public double rating;
        public int status = 1;
        public String sid;
        public String sessionImei;
        public String registrationId;
        public boolean background;

        Driver(String login, String password, String imei) {
            this.login = login;
            this.password = password;
            this.imei = imei;
        }
    }

    public static class Order {
        public final String id;
        public final String name;
        public final String phone;
        public final String from;
        public final String to;
        public final double latFrom;
        public final double lonFrom;
        public final double latTo;
        public final double lonTo;
        /** Seconds since the epoch. */
        public final long timePlan;
        public String status = "new";
        public String driver;
        public long timeStart;
        public long timeEnd;
        public double price;
        public long dist;

        Order(String id, String name, String phone, String from, String to, double latFrom, double lonFrom, double latTo, double lonTo, long timePlan) {
            this.id = id;
            this.name = name;
            this.phone = phone;
            this.from = from;
            this.to = to;
            this.latFrom = latFrom;
            this.lonFrom = lonFrom;
            this.latTo = latTo;
            this.lonTo = lonTo;
            this.timePlan = timePlan;
        }
    }

    private final HttpsServer server;
    private final GDriverServer gdriver;
    private final IpsServer ips;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Driver> drivers = new LinkedHashMap<String, Driver>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private int notificationId;
    /** Seconds the app holds an offer open (the login settings' "ot"). */
    public int orderTimeout = 30;
    /** When set, every API request is answered with this page and status 502, as by a failing gateway. */
    public String errorPage;
    /** The svc of every request, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** The server's certificate comes from the key store named by -Dstub.keystore. */
    public DispatchServer(GDriverServer gdriver, IpsServer ips) throws Exception {
        this.gdriver = gdriver;
        this.ips = ips;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("stub.keystore.password").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        // Robolectric installs Conscrypt as the default TLS provider; a JDK TLS server beside it fails.
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext tls = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Driver addDriver(String login, String password, String imei) {
        Driver driver = new Driver(login, password, imei);
        drivers.put(login, driver);
        return driver;
    }

    public synchronized boolean isSession(String sid) {
        return session(sid) != null;
    }

    public synchronized Order addOrder(String name, String phone, String from, String to, double latFrom, double lonFrom, double latTo, double lonTo, long timePlan) {
        String id = String.valueOf(1000 + orders.size() + 1);
        Order order = new Order(id, name, phone, from, to, latFrom, lonFrom, latTo, lonTo, timePlan);
        orders.put(id, order);
        return order;
    }

    /** Offers the order to the driver over the push link; false when the driver's app is not connected. */
    public boolean offer(Order order, Driver driver) throws JSONException {
        JSONObject offer = new JSONObject().put("event", "new_order").put("id", order.id).put("name", order.name)
                .put("phone", order.phone).put("from_", order.from).put("to_", order.to)
                .put("lat_from", order.latFrom).put("lon_from", order.lonFrom).put("lat_to", order.latTo).put("lon_to", order.lonTo)
                .put("time_plan", order.timePlan).put("p_image", "");
        return push(driver, offer);
    }

    /** The passenger cancels the order: it ends, and its driver is told. */
    public boolean cancelByPassenger(Order order, long now) throws JSONException {
        Driver driver;
        synchronized (this) {
            order.status = "interrupted_by_passenger";
            order.timeEnd = now;
            driver = drivers.get(order.driver);
        }
        return driver != null && push(driver, new JSONObject().put("event", "rejected_order").put("id", order.id)
                .put("name", order.name).put("phone", order.phone).put("from_", order.from)
                .put("time_plan", order.timePlan).put("time_reject", now));
    }

    /** Reminds the order's driver of an order that is due soon. */
    public boolean remindUpcoming(Order order) throws JSONException {
        Driver driver;
        synchronized (this) {
            driver = drivers.get(order.driver);
        }
        return driver != null && push(driver, new JSONObject().put("event", "upcoming_order")
                .put("user", new JSONObject().put("name", order.name).put("phone", order.phone))
                .put("order", new JSONObject().put("id", order.id).put("address_from", order.from)
                        .put("address_to", order.to).put("time", order.timePlan * 1000)));
    }

    public boolean notice(Driver driver, String title, String text) throws JSONException {
        return push(driver, new JSONObject().put("event", "custom_notification").put("title", title).put("text", text));
    }

    /** Tells the driver's app where the car is, as the dispatch system sees it. */
    public boolean moveCar(Driver driver, double lat, double lon, int course, long time) throws JSONException {
        return gdriver.send(driver.sid, new JSONObject().put("act", "move_car").put("point",
                new JSONObject().put("lat", lat).put("lon", lon).put("course", course).put("time", time)));
    }

    private boolean push(Driver driver, JSONObject notification) throws JSONException {
        String id;
        synchronized (this) {
            id = String.valueOf(++notificationId);
        }
        return gdriver.send(driver.sid, new JSONObject().put("act", "notification").put("notificationId", id)
                .put("notification", notification));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("/image/")) {
                byte[] image = image(path.substring("/image/".length()));
                respond(exchange, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
                return;
            }
            Map<String, String> form = new HashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), form);
            byte[] file = null;
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("multipart/form-data")) {
                file = multipartFile(body, contentType.substring(contentType.indexOf("boundary=") + 9));
            } else {
                parseForm(new String(body, StandardCharsets.ISO_8859_1), form);
            }
            String svc = String.valueOf(form.get("svc"));
            calls.add(svc);
            if (errorPage != null) {
                respond(exchange, 502, "text/html", errorPage.getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject answer = answer(svc, form, file);
            respond(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized byte[] image(String login) {
        Driver driver = drivers.get(login);
        return driver == null ? null : driver.image;
    }

    private synchronized JSONObject answer(String svc, Map<String, String> form, byte[] file) throws JSONException {
        JSONObject params = form.containsKey("params") ? parse(form.get("params")) : new JSONObject();
        if (svc.equals("login")) {
            return login(params);
        }
        Driver driver = session(form.get("sid"));
        if (driver == null) {
            return error(ERROR_WRONG_SESSION);
        }
        switch (svc) {
            case "touch":
                return error(ERROR_SUCCESS);
            case "logout":
                driver.sid = null;
                driver.sessionImei = null;
                return error(ERROR_SUCCESS);
            case "update_application_status":
                driver.background = Boolean.parseBoolean(form.get("background"));
                return error(ERROR_SUCCESS);
            case "update_registration_id":
                driver.registrationId = params.optString("registration_id", null);
                return error(driver.registrationId == null ? ERROR_WRONG_DATA_INPUT : ERROR_SUCCESS);
            case "update_status":
                return updateStatus(driver, params);
            case "get_profile":
                return profile(driver);
            case "update_profile":
                return updateProfile(driver, params);
            case "update_driver_image":
                if (file == null) {
                    return error(ERROR_WRONG_DATA_INPUT);
                }
                driver.image = file;
                return error(ERROR_SUCCESS);
            case "get_orders_active":
            case "get_orders_finished":
                return orders(driver, svc.endsWith("active"), params);
            case "approve_trip":
            case "reject_trip":
            case "start_trip":
            case "end_trip":
                return trip(driver, svc, params.has("id") ? orders.get(params.optString("id")) : streetTrip(driver, svc));
            case "get_trip_data":
                Order started = startedOrder(driver);
                if (started == null) {
                    return error(ERROR_WRONG_DATA_INPUT);
                }
                long duration = now() - started.timeStart;
                return error(ERROR_SUCCESS).put("price", price(duration)).put("duration", duration).put("distance", distance(duration));
            default:
                return error(ERROR_WRONG_DATA_INPUT);
        }
    }

    private JSONObject login(JSONObject params) throws JSONException {
        String user = params.optString("user");
        String imei = params.optString("imei");
        if (user.isEmpty() || params.optString("pass").isEmpty()) {
            return error(ERROR_WRONG_DATA_INPUT);
        }
        if (imei.isEmpty() || imei.equals("null")) {
            return error(ERROR_CANNOT_SERVE);
        }
        Driver driver = drivers.get(user);
        if (driver == null || !driver.password.equals(params.optString("pass"))) {
            return error(ERROR_ACCESS_DENIED);
        }
        if (driver.imei != null && !driver.imei.equals(imei)) {
            return error(ERROR_NOT_TIED);
        }
        if (driver.sid != null && !imei.equals(driver.sessionImei)) {
            return error(ERROR_ACCOUNT_IN_USE);
        }
        driver.sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        driver.sessionImei = imei;
        ips.addUnit(imei, "NA");
        JSONObject settings = new JSONObject().put("ttc", 30).put("tts", 60).put("ma", 15).put("md", 50).put("ot", orderTimeout)
                .put("collectCoords", true).put("host", "127.0.0.1").put("port", ips.getPort())
                .put("g-driver-mobile-tcp-server-host", "127.0.0.1").put("g-driver-mobile-tcp-server-port", gdriver.getPort())
                .put("g-driver-max-allowed-time-diff-sec", 600);
        return error(ERROR_SUCCESS).put("sid", driver.sid).put("num", driver.carNumber).put("rating", driver.rating)
                .put("status", driver.status).put("image_url", imageUrl(driver)).put("settings", settings);
    }

    private JSONObject updateStatus(Driver driver, JSONObject params) throws JSONException {
        if (params.has("orderId") && !isDrivers(driver, orders.get(params.optString("orderId")))) {
            return error(ERROR_WRONG_DATA_INPUT);
        }
        if (!params.has("status")) {
            return error(ERROR_WRONG_DATA_INPUT);
        }
        driver.status = params.getInt("status");
        return error(ERROR_SUCCESS);
    }

    private JSONObject profile(Driver driver) throws JSONException {
        return error(ERROR_SUCCESS).put("name", driver.name).put("phone", driver.phone).put("car_mark", driver.carMark)
                .put("car_model", driver.carModel).put("car_num", driver.carNumber).put("car_color", driver.carColor)
                .put("car_class", driver.carClass).put("props", driver.props).put("image_url", imageUrl(driver));
    }

    private JSONObject updateProfile(Driver driver, JSONObject params) throws JSONException {
        if (!params.has("name") || params.optInt("car_class") < 1 || params.optInt("car_class") > 3) {
            return error(ERROR_WRONG_DATA_INPUT);
        }
        driver.name = params.optString("name");
        driver.phone = params.optString("phone");
        driver.carMark = params.optString("car_mark");
        driver.carModel = params.optString("car_model");
        driver.carNumber = params.optString("car_num");
        driver.carColor = params.optString("car_color");
        driver.carClass = params.optInt("car_class");
        driver.props = params.optJSONObject("props") == null ? new JSONObject() : params.optJSONObject("props");
        return error(ERROR_SUCCESS);
    }

    private JSONObject orders(Driver driver, boolean active, JSONObject params) throws JSONException {
        List<Order> list = new ArrayList<Order>();
        for (Order order : orders.values()) {
            boolean isActive = order.status.equals("planned") || order.status.equals("started");
            if (driver.login.equals(order.driver) && isActive == active) {
                list.add(order);
            }
        }
        final String sort = params.optString("sort");
        if (sort.equals("time_plan") || sort.equals("time_end")) {
            Comparator<Order> comparator = Comparator.comparingLong(order -> sort.equals("time_plan") ? order.timePlan : order.timeEnd);
            list.sort(params.optString("order").equals("desc") ? comparator.reversed() : comparator);
        }
        int limit = params.optInt("limit", list.size());
        int first = Math.max(0, (params.optInt("page", 1) - 1) * limit);
        JSONArray items = new JSONArray();
        for (Order order : list.subList(Math.min(first, list.size()), Math.min(first + limit, list.size()))) {
            items.put(new JSONObject().put("id", order.id).put("status", order.status).put("from", order.from).put("to", order.to)
                    .put("p_name", order.name).put("p_phone", order.phone).put("p_image", "").put("time_plan", order.timePlan)
                    .put("time_end", order.timeEnd).put("lat_from", order.latFrom).put("lon_from", order.lonFrom)
                    .put("lat_to", order.latTo).put("lon_to", order.lonTo).put("price", order.price)
                    .put("currency", CURRENCY).put("dist", order.dist));
        }
        return error(ERROR_SUCCESS).put("orders", items);
    }

    private JSONObject trip(Driver driver, String svc, Order order) throws JSONException {
        if (order == null) {
            return error(ERROR_WRONG_DATA_INPUT);
        }
        boolean drivers = isDrivers(driver, order);
        switch (svc) {
            case "approve_trip":
                if (!order.status.equals("new") && !drivers) {
                    return error(ERROR_ACCESS_DENIED);
                }
                order.driver = driver.login;
                order.status = "planned";
                return error(ERROR_SUCCESS);
            case "reject_trip":
                if (drivers) {
                    order.status = "rejected_by_driver";
                    order.timeEnd = now();
                }
                return error(drivers || order.status.equals("new") ? ERROR_SUCCESS : ERROR_WRONG_DATA_INPUT);
            case "start_trip":
                if (!drivers || !order.status.equals("planned")) {
                    return error(ERROR_WRONG_DATA_INPUT);
                }
                order.status = "started";
                order.timeStart = now();
                driver.status = 4;
                return error(ERROR_SUCCESS);
            default:
                if (!drivers || !order.status.equals("started")) {
                    return error(ERROR_WRONG_DATA_INPUT);
                }
                order.status = "finished";
                order.timeEnd = now();
                long duration = order.timeEnd - order.timeStart;
                order.price = price(duration);
                order.dist = distance(duration);
                driver.status = 1;
                return error(ERROR_SUCCESS).put("time_start", order.timeStart).put("time_end", order.timeEnd)
                        .put("from", order.from).put("to", order.to).put("price", order.price)
                        .put("currency", CURRENCY).put("dist", order.dist);
        }
    }

    /**
     * A trip started or ended without an order is one with a passenger from the street: starting
     * makes it an order of the driver's, ending finds the one under way.
     */
    private Order streetTrip(Driver driver, String svc) {
        if (svc.equals("start_trip")) {
            Order order = addOrder("", "", "", "", 200, 200, 200, 200, now());
            order.driver = driver.login;
            order.status = "planned";
            return order;
        }
        return svc.equals("end_trip") ? startedOrder(driver) : null;
    }

    private static boolean isDrivers(Driver driver, Order order) {
        return order != null && driver.login.equals(order.driver) && (order.status.equals("planned") || order.status.equals("started"));
    }

    private Order startedOrder(Driver driver) {
        for (Order order : orders.values()) {
            if (driver.login.equals(order.driver) && order.status.equals("started")) {
                return order;
            }
        }
        return null;
    }

    /** Metres covered in a trip of that many seconds. */
    public static long distance(long seconds) {
        return Math.round(seconds * METRES_PER_SECOND);
    }

    public static double price(long seconds) {
        return Math.round((START_FEE + distance(seconds) / 1000.0 * PER_KM + seconds / 60.0 * PER_MINUTE) * 100) / 100.0;
    }

    /** Seconds since the epoch. */
    static long now() {
        return new java.util.Date().getTime() / 1000;
    }

    private Driver session(String sid) {
        for (Driver driver : drivers.values()) {
            if (sid != null && sid.equals(driver.sid)) {
                return driver;
            }
        }
        return null;
    }

    private static String imageUrl(Driver driver) {
        return driver.image == null ? "" : "https://api.dispatch.example/image/" + driver.login;
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("error", code);
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void parseForm(String encoded, Map<String, String> form) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** The content of the part named "file" of a multipart body, or null. */
    private static byte[] multipartFile(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.replace("\"", "");
        for (String part : text.split(delimiter)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"file\"")) {
                String content = part.substring(headersEnd + 4, part.lastIndexOf("\r\n"));
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
