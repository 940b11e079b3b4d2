// Stand-in for the app's web service (OAuth, call authentication, the finder REST API), the
// operator's switch and the web geocoder: none of them can be had here. A small HTTP server on
// 127.0.0.1 with its state in memory, seeded from a data file (stubs/server/data.json).
// It is a plain socket server, not com.sun.net.httpserver, because the app shows the reason phrase
// of a 406 as the error message, and that server cannot set one. Its pushes go through the push
// service stand-in (com.google.android.gms.gcm.GoogleCloudMessaging) in this process.
package server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class FinderServer {

    private static final String DATA_FILE = "stubs/server/data.json";
    private static final String NO_TRIGGER = "Error while try delete  trigger. Seems trigger doesn't exists anymore";

    private final ServerSocket socket;
    private final JSONObject data;
    private final String deviceMsisdn;
    private boolean deviceKnown;
    private final List<JSONObject> subscribers;
    private final List<JSONObject> relations;
    private final List<JSONObject> history;
    private final List<JSONObject> triggers;
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Map<String, String> callTokens = new HashMap<>();
    private final Map<String, String> pendingTokens = new HashMap<>();
    private final Map<String, String> confirmedTokens = new HashMap<>();
    /** Location requests pushed to the device: correlation id to the follower who asked. */
    private final Map<String, String> locationRequests = new HashMap<>();
    private long nextTriggerId = 1;

    public static FinderServer start(int port) {
        return start(port, DATA_FILE, null);
    }

    public static FinderServer start(int port, boolean deviceKnown) {
        return start(port, DATA_FILE, deviceKnown);
    }

    public static FinderServer start(int port, String dataFile) {
        return start(port, dataFile, null);
    }

    private static FinderServer start(int port, String dataFile, Boolean deviceKnown) {
        try {
            return new FinderServer(port, dataFile, deviceKnown);
        } catch (Exception e) {
            throw new IllegalStateException("Can't start the server", e);
        }
    }

    private FinderServer(int port, String dataFile, Boolean known) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONObject device = data.getJSONObject("device");
        deviceMsisdn = device.getString("msisdn");
        deviceKnown = known != null ? known : device.optBoolean("knownToNetwork");
        subscribers = list("subscribers");
        relations = list("relations");
        history = list("history");
        triggers = list("triggers");
        long now = System.currentTimeMillis();
        for (JSONObject s : subscribers) {
            JSONObject location = s.optJSONObject("location");
            if (location != null) {
                location.put("time", now - location.optLong("ageMinutes") * 60000);
            }
        }
        for (JSONObject h : history) {
            h.put("timestamp", now - h.optLong("ageMinutes") * 60000);
        }
        for (JSONObject t : triggers) {
            nextTriggerId = Math.max(nextTriggerId, t.getLong("id") + 1);
        }
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "FinderServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * The operator's switch: a call from msisdn to the service number arrived. It confirms that
     * number's pending call-auth tokens, each getting a call token, and the network knows the
     * number from then on.
     */
    public synchronized void callArrived(String msisdn) {
        msisdn = msisdn(msisdn);
        for (Map.Entry<String, String> pending : pendingTokens.entrySet()) {
            if (msisdn.equals(pending.getValue()) && !confirmedTokens.containsKey(pending.getKey())) {
                confirmedTokens.put(pending.getKey(), callToken(msisdn));
            }
        }
        if (msisdn.equals(deviceMsisdn)) {
            deviceKnown = true;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void acceptLoop() {
        while (true) {
            final Socket connection;
            try {
                connection = socket.accept();
            } catch (IOException e) {
                return;
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    handle(connection);
                }
            }, "FinderServer-connection");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** One request per connection; the answer closes it. */
    private void handle(Socket connection) {
        try {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
            for (int read = 0; read < body.length; ) {
                int n = in.read(body, read, body.length - read);
                if (n < 0) {
                    throw new IOException("Body cut short");
                }
                read += n;
            }

            String target = requestLine[1];
            int query = target.indexOf('?');
            String path = (query < 0 ? target : target.substring(0, query)).replaceFirst("^/+", "");
            JSONObject params = new JSONObject();
            if (query >= 0) {
                parseForm(target.substring(query + 1), params);
            }
            String text = new String(body, StandardCharsets.UTF_8);
            String contentType = headers.containsKey("content-type") ? headers.get("content-type") : "";
            if (contentType.contains("json") && !text.trim().isEmpty()) {
                JSONObject json = new JSONObject(text);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.get(key));
                }
            } else {
                parseForm(text, params);
            }

            int code = 200;
            String reason = "OK";
            Object result;
            try {
                synchronized (this) {
                    result = route(requestLine[0], path, params, headers);
                }
            } catch (HttpError e) {
                code = e.code;
                reason = e.reason;
                result = new JSONObject().put("error", e.getMessage());
            } catch (Exception e) {
                code = 500;
                reason = "Internal Server Error";
                result = new JSONObject().put("error", e.toString());
            }
            byte[] answer = ascii(result.toString()).getBytes(StandardCharsets.ISO_8859_1);
            String head = "HTTP/1.1 " + code + " " + reason + "\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + answer.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(answer);
            out.flush();
        } catch (Exception e) {
            // a broken request gets no answer
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void parseForm(String form, JSONObject params) throws Exception {
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Non-ASCII characters as \\uXXXX, so the answer reads the same in any platform charset. */
    private static String ascii(String json) {
        StringBuilder result = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            result.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return result.toString();
    }

    private static class HttpError extends Exception {
        final int code;
        final String reason;

        HttpError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    /** 406 is what the app shows by its reason phrase. */
    private static HttpError refused(String message) {
        return new HttpError(406, message, message);
    }

    // ---------------------------------------------------------------- routes

    private Object route(String method, String path, JSONObject p, Map<String, String> headers) throws Exception {
        if (path.equals("switch/call")) {
            callArrived(p.optString("from"));
            return new JSONObject().put("status", "OK");
        }
        if (path.equals("locate")) {
            return locate(p.optString("by"));
        }
        // Google's Geocoding API turns away a request that lacks a valid key with status
        // REQUEST_DENIED, but this stub never checks a key and ignores every parameter except
        // address and latlng.
        if (path.equals("maps/api/geocode/json")) {
            return geocode(p);
        }
        if (path.equals("oauth/authorize")) {
            return authorize(p);
        }
        if (path.startsWith("rest/")) {
            String authorization = headers.get("authorization");
            Long expiry = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^OAuth2\\s+", ""));
            if (expiry == null || expiry < System.currentTimeMillis()) {
                throw new HttpError(401, "Unauthorized", "invalid_token");
            }
            if (path.startsWith("rest/callAuth/")) {
                return callAuth(path.substring("rest/callAuth/".length()));
            }
            if (path.startsWith("rest/finder/")) {
                String msisdn = callTokens.get(headers.get("x-authtoken"));
                if (msisdn == null) {
                    throw new HttpError(400, "Bad Request", "com.papi.PapiUserException: unknown call token");
                }
                return finder(method, path.substring("rest/finder/".length()).split("/"), p, subscriber(msisdn));
            }
        }
        throw new HttpError(404, "Not Found", "No such method: " + method + " " + path);
    }

    private JSONObject authorize(JSONObject p) throws Exception {
        if (!"client_credentials".equals(p.optString("grant_type"))
                || !data.getString("clientId").equals(p.optString("client_id"))
                || !data.getString("clientSecret").equals(p.optString("client_secret"))) {
            throw new HttpError(401, "Unauthorized", "invalid_client");
        }
        String token = token();
        long lifetime = data.getLong("tokenLifetime");
        accessTokens.put(token, System.currentTimeMillis() + lifetime * 1000);
        return new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", lifetime);
    }

    private JSONObject callAuth(String rest) throws Exception {
        String phone = data.getString("servicePhoneNumber");
        if (rest.equals(".json")) {
            if (deviceKnown) {
                return new JSONObject().put("status", "SUCCESS").put("authToken", callToken(deviceMsisdn));
            }
            String token = token();
            pendingTokens.put(token, deviceMsisdn);
            return new JSONObject().put("status", "PENDING").put("authToken", token).put("phoneNumber", phone);
        }
        String[] parts = rest.split("/");
        if (parts.length != 2 || !parts[1].endsWith(".json") || !(parts[0].equals("status") || parts[0].equals("statusDetail"))) {
            throw new HttpError(404, "Not Found", "No such method: rest/callAuth/" + rest);
        }
        String token = parts[1].substring(0, parts[1].length() - ".json".length());
        if (!pendingTokens.containsKey(token)) {
            return new JSONObject().put("status", "FAILED").put("phoneNumber", phone);
        }
        if (!confirmedTokens.containsKey(token)) {
            return new JSONObject().put("status", "PENDING").put("phoneNumber", phone);
        }
        JSONObject result = new JSONObject().put("status", "SUCCESS");
        if (parts[0].equals("statusDetail")) {
            result.put("authToken", confirmedTokens.get(token));
        }
        return result;
    }

    private Object finder(String method, String[] path, JSONObject p, JSONObject me) throws Exception {
        String msisdn = me.getString("msisdn");
        String a = path[0];
        String b = path.length > 1 ? path[1] : null;
        String c = path.length > 2 ? path[2] : null;
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        boolean delete = method.equals("DELETE");

        if (a.equals("me") && b == null && post) {
            me.put("registrationId", p.optString("registrationId"));
            return new JSONObject().put("minApiVersion", data.getDouble("minApiVersion")).put("isEmtClient", me.optBoolean("emtCustomer"));
        }
        if (a.equals("help") && b == null && get) {
            return new JSONObject().put("items", data.getJSONArray("faq"));
        }
        if (a.equals("my") && "location".equals(b) && post) {
            me.put("location", new JSONObject().put("latitude", p.getDouble("latitude")).put("longitude", p.getDouble("longitude"))
                    .put("accuracy", p.optDouble("accuracy", 0)).put("time", p.optLong("time", System.currentTimeMillis())));
            String follower = locationRequests.remove(p.optString("correlationId"));
            if (follower != null) {
                history.add(new JSONObject().put("subscriber", msisdn).put("by", follower).put("timestamp", System.currentTimeMillis()));
            }
            return new JSONObject();
        }
        if (a.equals("my") && "poshistory".equals(b) && get) {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject h : history) {
                if (msisdn.equals(h.getString("subscriber"))) {
                    mine.add(new JSONObject().put("msisdn", Long.parseLong(h.getString("by"))).put("timestamp", h.getLong("timestamp")));
                }
            }
            Collections.sort(mine, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject h1, JSONObject h2) {
                    return Long.compare(h2.optLong("timestamp"), h1.optLong("timestamp"));
                }
            });
            return new JSONArray(mine);
        }
        if (a.equals("friends")) {
            if (b == null && get) {
                JSONArray result = new JSONArray();
                for (JSONObject r : relations) {
                    if (msisdn.equals(r.getString("follower"))) {
                        result.put(item(r, subscriber(r.getString("friend")), true));
                    }
                }
                return result;
            }
            if (b == null && post) {
                return saveFriend(msisdn, p);
            }
            if (("follow".equals(b) || "unfollow".equals(b)) && c == null && post) {
                JSONObject r = friend(msisdn, p.optString("id"));
                r.put("status", "unfollow".equals(b) ? "DISABLED" : acceptance(r.getString("friend")));
                return new JSONObject();
            }
            if ("location".equals(b) && c == null && post) {
                registered(me);
                JSONArray result = new JSONArray();
                for (JSONObject r : relations) {
                    if (msisdn.equals(r.getString("follower")) && "ACCEPTED".equals(r.getString("status"))) {
                        JSONObject s = subscriber(r.getString("friend"));
                        if (s.has("location")) {
                            result.put(location(s));
                        }
                    }
                }
                return result;
            }
            if (b != null && c == null && delete) {
                relations.remove(friend(msisdn, b));
                return new JSONObject();
            }
            if (b != null && "location".equals(c) && post) {
                registered(me);
                JSONObject r = friend(msisdn, b);
                if (!"ACCEPTED".equals(r.getString("status"))) {
                    throw refused("The friend has not allowed positioning");
                }
                JSONObject s = subscriber(r.getString("friend"));
                history.add(new JSONObject().put("subscriber", s.getString("msisdn")).put("by", msisdn)
                        .put("timestamp", System.currentTimeMillis()));
                // Once the friend's phone has answered, its location is pushed to the asker; an
                // unreachable phone never answers.
                JSONObject location = location(s);
                if (s.has("location") && !s.optBoolean("unreachable")) {
                    push(me, location);
                }
                return location;
            }
        }
        if (a.equals("followers")) {
            if (b == null && get) {
                JSONArray result = new JSONArray();
                for (JSONObject r : relations) {
                    if (msisdn.equals(r.getString("friend"))) {
                        result.put(item(r, subscriber(r.getString("follower")), false));
                    }
                }
                return result;
            }
            if (b == null && post) {
                JSONObject r = relation(msisdn(p.optString("msisdn")), msisdn);
                if (r == null) {
                    throw refused("Follower not found");
                }
                r.put("status", "ACCEPTED").put("notifyPositioning", p.optBoolean("notifyPositioning"));
                return new JSONObject();
            }
            if (b != null && c == null && delete) {
                for (JSONObject r : relations) {
                    if (msisdn.equals(r.getString("friend")) && b.equals(subscriber(r.getString("follower")).optString("id"))) {
                        r.put("status", "DENIED");
                        return new JSONObject();
                    }
                }
                throw refused("Follower not found");
            }
        }
        if (a.equals("triggers")) {
            if (b == null && get) {
                JSONArray result = new JSONArray();
                for (JSONObject t : triggers) {
                    if (msisdn.equals(t.getString("owner"))) {
                        result.put(t);
                    }
                }
                return result;
            }
            if (b == null && post) {
                JSONObject t;
                if (p.has("id") && p.getLong("id") != -1) {
                    t = trigger(msisdn, p.getString("id"));
                } else {
                    t = new JSONObject().put("id", nextTriggerId++).put("owner", msisdn).put("enabled", 1);
                    triggers.add(t);
                }
                t.put("name", p.optString("name")).put("type", p.optString("type"))
                        .put("latitude", p.optDouble("latitude", 0)).put("longitude", p.optDouble("longitude", 0))
                        .put("distance", p.optInt("distance")).put("friendMsisdn", msisdn(p.optString("friendMsisdn", t.optString("friendMsisdn"))))
                        .put("daysActive", p.optInt("daysActive"));
                return t;
            }
            if (b != null && ("enable".equals(c) || "disable".equals(c)) && post) {
                trigger(msisdn, b).put("enabled", "enable".equals(c) ? 1 : 0);
                return new JSONObject();
            }
            if (b != null && c == null && delete) {
                triggers.remove(trigger(msisdn, b));
                return new JSONObject();
            }
        }
        throw new HttpError(404, "Not Found", "No such method: " + method + " rest/finder/" + String.join("/", path));
    }

    /** Adds a friend (PENDING, or ACCEPTED if that subscriber accepts), or renames it or sets its group. */
    private JSONObject saveFriend(String msisdn, JSONObject p) throws Exception {
        String friendMsisdn = msisdn(p.optString("msisdn"));
        if (friendMsisdn.isEmpty()) {
            throw refused("Phone number is missing");
        }
        String name = p.optString("name", null);
        JSONObject r = relation(msisdn, friendMsisdn);
        if (p.has("group")) {
            if (r == null) {
                throw refused("Not a friend");
            }
            r.put("group", p.getString("group"));
        }
        if (r == null) {
            if (subscriberOrNull(friendMsisdn) == null) {
                long id = 1;
                for (JSONObject s : subscribers) {
                    id = Math.max(id, s.getLong("id") + 1);
                }
                subscribers.add(new JSONObject().put("id", id).put("msisdn", friendMsisdn).put("name", name).put("emtCustomer", false));
            }
            r = new JSONObject().put("follower", msisdn).put("friend", friendMsisdn).put("status", acceptance(friendMsisdn))
                    .put("group", "NONE").put("notifyPositioning", false);
            relations.add(r);
        }
        if (name != null && !name.isEmpty()) {
            r.put("name", name);
        }
        return new JSONObject();
    }

    /** A follower locates the device: a location request with a new correlation id is pushed to it. */
    public synchronized JSONObject locate(String follower) throws Exception {
        follower = msisdn(follower);
        JSONObject device = subscriber(deviceMsisdn);
        registered(device);
        JSONObject r = relation(follower, deviceMsisdn);
        if (r == null || !"ACCEPTED".equals(r.getString("status"))) {
            throw refused("The friend has not allowed positioning");
        }
        String correlationId = token();
        locationRequests.put(correlationId, follower);
        push(device, new JSONObject().put("correlationId", correlationId));
        return new JSONObject().put("correlationId", correlationId);
    }

    /** Sends the message's fields, as strings, to the subscriber's registration id. */
    private static void push(JSONObject to, JSONObject message) throws Exception {
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, String.valueOf(message.get(key)));
        }
        GoogleCloudMessaging.send(to.getString("registrationId"), data);
    }

    private String acceptance(String msisdn) throws Exception {
        return subscriber(msisdn).optBoolean("acceptsFollow") ? "ACCEPTED" : "PENDING";
    }

    private void registered(JSONObject me) throws Exception {
        if (me.optString("registrationId").isEmpty()) {
            throw new HttpError(403, "Forbidden", "Unable to find registration ID for " + me.getString("msisdn"));
        }
    }

    /** A friend or a follower as the app reads them; the id is the other subscriber's. */
    private static JSONObject item(JSONObject r, JSONObject s, boolean friend) throws Exception {
        return new JSONObject().put("id", s.getLong("id"))
                .put("msisdn", Long.parseLong(s.getString("msisdn")))
                .put("name", friend ? r.optString("name", s.optString("name", null)) : s.opt("name"))
                .put("status", r.getString("status"))
                .put("isEmtClient", s.optBoolean("emtCustomer"))
                .put("group", r.optString("group", "NONE"))
                .put("notifyPositioning", r.optBoolean("notifyPositioning"));
    }

    /** A subscriber's last location; 0,0 and time 0 when there is none. */
    private static JSONObject location(JSONObject s) throws Exception {
        JSONObject location = s.optJSONObject("location");
        if (location == null) {
            location = new JSONObject();
        }
        return new JSONObject().put("msisdn", s.getString("msisdn"))
                .put("latitude", location.optDouble("latitude", 0))
                .put("longitude", location.optDouble("longitude", 0))
                .put("accuracy", location.optDouble("accuracy", 0))
                .put("time", location.optLong("time", 0));
    }

    private JSONObject relation(String follower, String friend) throws Exception {
        for (JSONObject r : relations) {
            if (follower.equals(r.getString("follower")) && friend.equals(r.getString("friend"))) {
                return r;
            }
        }
        return null;
    }

    private JSONObject friend(String msisdn, String id) throws Exception {
        for (JSONObject r : relations) {
            if (msisdn.equals(r.getString("follower")) && id.equals(subscriber(r.getString("friend")).optString("id"))) {
                return r;
            }
        }
        throw refused("Friend not found");
    }

    private JSONObject trigger(String msisdn, String id) throws Exception {
        for (JSONObject t : triggers) {
            if (msisdn.equals(t.getString("owner")) && id.equals(t.optString("id"))) {
                return t;
            }
        }
        throw refused(NO_TRIGGER);
    }

    private JSONObject subscriberOrNull(String msisdn) throws Exception {
        for (JSONObject s : subscribers) {
            if (msisdn.equals(s.getString("msisdn"))) {
                return s;
            }
        }
        return null;
    }

    private JSONObject subscriber(String msisdn) throws Exception {
        JSONObject s = subscriberOrNull(msisdn);
        if (s == null) {
            s = new JSONObject().put("id", -1).put("msisdn", msisdn);
        }
        return s;
    }

    private String callToken(String msisdn) {
        String token = token();
        callTokens.put(token, msisdn);
        return token;
    }

    // ---------------------------------------------------------------- geocoding

    /** ?address= gives the addresses that contain the text; ?latlng=lat,lng the nearest one. */
    private JSONObject geocode(JSONObject p) throws Exception {
        List<JSONObject> addresses = list("addresses");
        JSONArray results = new JSONArray();
        // Google geocodes any address text, but this stub only searches the addresses listed in
        // the data file. A result is kept when its formatted line contains the query as a
        // case-insensitive substring, so "tartu" matches every address in Tartu and a misspelt
        // query gives nothing.
        if (p.has("address")) {
            String query = p.getString("address").trim().toLowerCase(Locale.ROOT);
            for (JSONObject address : addresses) {
                if (formatted(address).toLowerCase(Locale.ROOT).contains(query)) {
                    results.put(geocodeResult(address));
                }
            }
        } else if (p.has("latlng")) {
            // Google's reverse geocoding usually returns several results, from the street address
            // out to wider areas such as the city and the country. This stub returns only the one
            // nearest listed address. Distance is compared on a flat grid, with the longitude
            // difference scaled by the cosine of the latitude. A latlng without a comma, or with a
            // part that is not a number, throws here and the answer is a 500; Google answers such
            // a request with status INVALID_REQUEST.
            String[] latLng = p.getString("latlng").split(",");
            double lat = Double.parseDouble(latLng[0]);
            double lng = Double.parseDouble(latLng[1]);
            JSONObject nearest = null;
            double best = Double.MAX_VALUE;
            for (JSONObject address : addresses) {
                double dLat = address.getDouble("lat") - lat;
                double dLng = (address.getDouble("lng") - lng) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLng * dLng < best) {
                    best = dLat * dLat + dLng * dLng;
                    nearest = address;
                }
            }
            if (nearest != null) {
                results.put(geocodeResult(nearest));
            }
        }
        // With neither address nor latlng given, this stub answers ZERO_RESULTS, whereas Google
        // answers INVALID_REQUEST.
        return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
    }

    private static String formatted(JSONObject a) throws Exception {
        return a.getString("route") + " " + a.getString("number") + ", " + a.getString("postalCode") + " "
                + a.getString("city") + ", " + a.getString("country");
    }

    private static JSONObject geocodeResult(JSONObject a) throws Exception {
        JSONArray components = new JSONArray()
                .put(component(a.getString("number"), "street_number"))
                .put(component(a.getString("route"), "route"))
                .put(component(a.getString("city"), "locality"))
                .put(component(a.getString("county"), "administrative_area_level_1"))
                .put(component(a.getString("country"), "country"))
                .put(component(a.getString("postalCode"), "postal_code"));
        JSONObject location = new JSONObject().put("lat", a.getDouble("lat")).put("lng", a.getDouble("lng"));
        // Google's results also carry place_id, and a geometry with location_type and viewport;
        // this stub gives only location. Its types are always just street_address, even when the
        // match came from a reverse lookup.
        return new JSONObject().put("address_components", components).put("formatted_address", formatted(a))
                .put("geometry", new JSONObject().put("location", location)).put("types", new JSONArray().put("street_address"));
    }

    private static JSONObject component(String name, String type) throws Exception {
        JSONArray types = new JSONArray().put(type);
        if (!type.equals("street_number") && !type.equals("route") && !type.equals("postal_code")) {
            types.put("political");
        }
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", types);
    }

    // ---------------------------------------------------------------- helpers

    private List<JSONObject> list(String key) throws Exception {
        JSONArray array = data.optJSONArray(key);
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    /** The operator knows its subscribers by their local numbers too: one without 372 gets it. */
    private static String msisdn(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^\\d]+", "");
        return digits.isEmpty() || digits.startsWith("372") ? digits : "372" + digits;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
