// Stand-in for the app's own HTTP JSON API server, which can't be had. A small working replacement:
// JDK HttpServer on the loopback address, everything in memory, JSON by Gson. It serves the
// endpoints the app calls under both "/api/" (prod) and "/dev/api/" (dev) with the same data.
// Users are created by "login" from the sign-in token; a "session" cookie names the user on every
// later call; every value returned is computed from what clients sent.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ApiServer {

    public static final int PORT = 8765;

    // Integer values of the app's enums as sent and read on the wire.
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int GENDER_BOTH = 3;
    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_ONLINE = 1;
    public static final int CALL_BLIND = 1;
    public static final int CALL_REGULAR = 2;

    /** Age bound that means "no upper limit" (the filter slider's "50+"). */
    public static final int NO_MAX_AGE = 999;

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final LocalDate UNSET_BIRTH_DATE = LocalDate.of(1800, 1, 1);
    private static final String[] ICE_BREAKERS = {
            "What was the best trip you ever took?",
            "What song is stuck in your head right now?",
            "If you could have dinner with anyone, who would it be?",
            "What is the last thing that made you laugh out loud?",
            "Beach or mountains?",
            "What would you do with a free day tomorrow?"
    };

    // Server settings; tests may change them at any time.
    public volatile String minVersion = "1.0";
    public volatile int callingTimeout = 30;            // seconds (timer ticks) a call rings
    public volatile int activeCallDuration = 180;       // seconds of a blind call
    public volatile int exchangePicturesDuration = 30;  // seconds to choose exchange or walk
    public volatile int startingCredits = 0;
    private volatile int callsStartHour = 6, callsStartMinute = 0, callsEndHour = 5, callsEndMinute = 59;

    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<String, User>();  // by user id, in creation order
    private final Map<String, String> cookies = new HashMap<String, String>();   // session cookie -> user id
    private final Map<String, Long> cookieIssued = new HashMap<String, Long>();  // session cookie -> issue order
    private final Map<String, Call> calls = new LinkedHashMap<String, Call>();   // by session id
    private final Set<String> blockedPairs = new HashSet<String>();
    private final List<Entry> ratings = new ArrayList<Entry>();
    private final List<Entry> reports = new ArrayList<Entry>();
    private final List<Entry> feedbacks = new ArrayList<Entry>();
    private long issueCounter;

    /** A stored (user, key, value) record: rating (sessionId, rating), report (sessionId, reason),
     *  feedback (sessionId, text). */
    public static final class Entry {
        public final String userId;
        public final String key;
        public final String value;

        Entry(String userId, String key, String value) {
            this.userId = userId;
            this.key = key;
            this.value = value;
        }
    }

    private static final class User {
        String id, firstName, lastName, facebookUid;
        int gender;
        LocalDate birthDate = UNSET_BIRTH_DATE;
        boolean eulaAgreed = true, excludeFbFriends;
        int availability = STATUS_ONLINE;
        int minAge = 18, maxAge = NO_MAX_AGE, preferredGender = GENDER_BOTH, maxDistance = 10000;
        int credits;
        Double latitude, longitude;
        final List<Received> contacts = new ArrayList<Received>();  // newest first
    }

    private static final class Received {
        String fromUserId;
        LocalDateTime creationTime;
        boolean isRead;
    }

    private static final class Call {
        String id, callerId, calleeId;
        int callType;
        // Flags per party: index 0 the caller, 1 the callee.
        final boolean[] ready = new boolean[2], connected = new boolean[2], hold = new boolean[2],
                hangup = new boolean[2], exchange = new boolean[2];
        long connectedAt, endedAt;
        int charged;

        int party(String userId) {
            return userId.equals(callerId) ? 0 : userId.equals(calleeId) ? 1 : -1;
        }

        String other(String userId) {
            return userId.equals(callerId) ? calleeId : callerId;
        }

        boolean isOpen() {
            return endedAt == 0;
        }
    }

    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Reply {
        int code = 200;
        String contentType;
        byte[] body;
        String setCookie;

        static Reply json(JsonObject json) {
            Reply r = new Reply();
            r.contentType = "application/json; charset=utf-8";
            r.body = json.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply text(int code, String text) {
            Reply r = new Reply();
            r.code = code;
            r.contentType = "text/plain; charset=utf-8";
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply ok() {
            return text(200, "OK");
        }
    }

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public static ApiServer start(int port) {
        try {
            ApiServer server = new ApiServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new RuntimeException("cannot start the API server on port " + port, e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Sets the daily calls window. As in the app, hours before 06 count as the next day, so the
     *  window runs from start to end on a 06:00..05:59 clock; the default 06:00-05:59 is all day. */
    public void setCallsWindow(int startHour, int startMinute, int endHour, int endMinute) {
        callsStartHour = startHour;
        callsStartMinute = startMinute;
        callsEndHour = endHour;
        callsEndMinute = endMinute;
    }

    // Read-only accessors for tests.

    public synchronized List<Entry> ratings() {
        return new ArrayList<Entry>(ratings);
    }

    public synchronized List<Entry> reports() {
        return new ArrayList<Entry>(reports);
    }

    public synchronized List<Entry> feedbacks() {
        return new ArrayList<Entry>(feedbacks);
    }

    /** The id of the user a sign-in token names (whether or not that user has logged in yet). */
    public static String userIdForToken(String token) {
        return sha256Hex(token).substring(0, 16);
    }

    /** The gender (GENDER_MALE or GENDER_FEMALE) of the user a sign-in token names. */
    public static int genderForToken(String token) {
        return (Character.digit(sha256Hex(token).charAt(28), 16) & 1) == 0 ? GENDER_MALE : GENDER_FEMALE;
    }

    // HTTP plumbing.

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String prefix = path.startsWith("/api/") ? "/api/" : path.startsWith("/dev/api/") ? "/dev/api/" : null;
            if (prefix == null || path.length() == prefix.length() || path.indexOf('/', prefix.length()) >= 0) {
                throw new HttpError(404, "Not found");
            }
            String endpoint = path.substring(prefix.length());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] raw = readAll(exchange.getRequestBody());
            synchronized (this) {
                reply = dispatch(exchange, prefix, endpoint, query, raw);
            }
        } catch (HttpError e) {
            reply = Reply.text(e.code, e.getMessage());
        } catch (RuntimeException e) {
            reply = Reply.text(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.setCookie != null) {
            exchange.getResponseHeaders().set("Set-Cookie", reply.setCookie);
        }
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply dispatch(HttpExchange exchange, String prefix, String endpoint, Map<String, String> query, byte[] raw)
            throws HttpError {
        if (endpoint.equals("login")) {
            return login(body(raw));
        }
        if (endpoint.equals("picture")) {
            return picture(users.get(query.get("userId")));
        }
        User user = userFromCookies(exchange.getRequestHeaders().get("Cookie"));
        if (endpoint.equals("audit")) {
            return Reply.ok();
        }
        if (user == null) {
            throw new HttpError(401, "Unauthorized");
        }
        String base = "http://localhost:" + getPort() + prefix;
        switch (endpoint) {
            case "getSettings": return getSettings(user, base);
            case "setUserSettings": return setUserSettings(user, body(raw));
            case "setUserDetails": return setUserDetails(user, body(raw));
            case "setUserAvailabilityStatus": return setUserAvailabilityStatus(user, body(raw));
            case "updateLocation": return updateLocation(user, body(raw));
            case "getUserCreditsBalance": return credits(user);
            case "buyCredits": return buyCredits(user, body(raw));
            case "getCapabilityToken": return getCapabilityToken();
            case "getRecievedContactsCounter": return getRecievedContactsCounter(user);
            case "getRecievedContacts": return getRecievedContacts(user, base);
            case "blockContact": return blockContact(user, body(raw));
            case "getOnlineMatchesCounter": return getOnlineMatchesCounter(user);
            case "getMatches": return getMatches(user, query, base);
            case "deliverCall": return deliverCall(user, body(raw));
            case "syncCall": return syncCall(user, body(raw));
            case "getMatchPicture": return getMatchPicture(user, query);
            case "sendMyContact": return sendMyContact(user, body(raw));
            case "rateCall": return storeForCall(user, body(raw), "rating", ratings);
            case "reportCall": return storeForCall(user, body(raw), "reason", reports);
            case "sendFeedback": return sendFeedback(user, body(raw));
            default: throw new HttpError(404, "Unknown endpoint: " + endpoint);
        }
    }

    // Endpoints.

    private Reply login(JsonObject json) throws HttpError {
        String token = optString(json, "token", "");
        if (token.isEmpty()) {
            throw new HttpError(400, "Login failed: the sign-in token is missing.");
        }
        String id = userIdForToken(token);
        User user = users.get(id);
        if (user == null) {
            user = newUser(id, token);
            users.put(id, user);
        }
        String cookie = randomHex(16);
        cookies.put(cookie, id);
        cookieIssued.put(cookie, ++issueCounter);
        Reply reply = Reply.ok();
        reply.setCookie = "session=" + cookie + "; Path=/";
        return reply;
    }

    private Reply getSettings(User user, String base) {
        JsonObject u = new JsonObject();
        u.addProperty("IsEulaAgreed", user.eulaAgreed);
        u.addProperty("AvailabilityStatus", user.availability);
        u.addProperty("FirstName", user.firstName);
        u.addProperty("LastName", user.lastName);
        u.addProperty("BirthDate", user.birthDate.atStartOfDay().format(DATE_TIME));
        u.addProperty("IsExcludeFBFriends", user.excludeFbFriends);
        u.addProperty("PreferredMinimumAge", user.minAge);
        u.addProperty("PreferredMaximumAge", user.maxAge);
        u.addProperty("PreferredGender", user.preferredGender);
        u.addProperty("PreferredMaximumDistance", user.maxDistance);
        u.addProperty("CreditsBalance", user.credits);
        u.addProperty("ProfilePictureUrl", pictureUrl(base, user));
        JsonObject json = new JsonObject();
        json.addProperty("MinVersion", minVersion);
        json.addProperty("CallsStartTime", LocalDate.of(2000, 1, 1).atTime(callsStartHour, callsStartMinute).format(DATE_TIME));
        json.addProperty("CallsEndTime", LocalDate.of(2000, 1, 1).atTime(callsEndHour, callsEndMinute).format(DATE_TIME));
        json.add("user", u);
        return Reply.json(json);
    }

    private Reply setUserSettings(User user, JsonObject json) throws HttpError {
        user.excludeFbFriends = optBool(json, "IsExcludeFBFriends", user.excludeFbFriends);
        user.eulaAgreed = optBool(json, "IsEulaAgreed", user.eulaAgreed);
        user.availability = optInt(json, "AvailabilityStatus", user.availability);
        user.minAge = optInt(json, "PreferredMinimumAge", user.minAge);
        user.maxAge = optInt(json, "PreferredMaximumAge", user.maxAge);
        user.maxDistance = optInt(json, "PreferredMaximumDistance", user.maxDistance);
        user.preferredGender = optInt(json, "PreferredGender", user.preferredGender);
        return Reply.ok();
    }

    private Reply setUserDetails(User user, JsonObject json) throws HttpError {
        String text = optString(json, "BirthDate", "");
        try {
            user.birthDate = LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
        } catch (RuntimeException e) {
            throw new HttpError(400, "Bad BirthDate: " + text);
        }
        // Preferred ages around the user's own: age-5..age+5, at least 18 and 10 years wide;
        // a bound at or above 50 means no upper limit.
        int age = age(user);
        user.minAge = Math.max(18, age - 5);
        user.maxAge = Math.max(age + 5, user.minAge + 10);
        if (user.maxAge >= 50) {
            user.maxAge = NO_MAX_AGE;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("PreferredMinimumAge", user.minAge);
        reply.addProperty("PreferredMaximumAge", user.maxAge);
        return Reply.json(reply);
    }

    private Reply setUserAvailabilityStatus(User user, JsonObject json) throws HttpError {
        user.availability = reqInt(json, "AvailabilityStatus");
        return Reply.ok();
    }

    private Reply updateLocation(User user, JsonObject json) throws HttpError {
        user.latitude = reqDouble(json, "latitude");
        user.longitude = reqDouble(json, "longitude");
        return Reply.ok();
    }

    private Reply credits(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("credits", user.credits);
        return Reply.json(json);
    }

    private Reply buyCredits(User user, JsonObject json) throws HttpError {
        int credits = reqInt(json, "credits");
        if (credits <= 0) {
            throw new HttpError(400, "Bad credits: " + credits);
        }
        user.credits += credits;
        return credits(user);
    }

    private Reply getCapabilityToken() {
        JsonObject json = new JsonObject();
        json.addProperty("token", randomHex(24));
        return Reply.json(json);
    }

    private Reply getRecievedContactsCounter(User user) {
        int counter = 0;
        for (Received r : user.contacts) {
            if (!r.isRead) {
                counter++;
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("counter", counter);
        return Reply.json(json);
    }

    /** Lists the received contacts, newest first, each with its read state before this call; then
     *  marks them all read. */
    private Reply getRecievedContacts(User user, String base) {
        JsonArray array = new JsonArray();
        for (Received r : user.contacts) {
            User from = users.get(r.fromUserId);
            JsonObject c = profile(from, base, (from.firstName + " " + from.lastName).trim());
            c.addProperty("CreationTime", r.creationTime.format(DATE_TIME));
            c.addProperty("IsRead", r.isRead);
            c.addProperty("IsOnline", from.availability == STATUS_ONLINE);
            array.add(c);
            r.isRead = true;
        }
        JsonObject json = new JsonObject();
        json.add("contacts", array);
        return Reply.json(json);
    }

    private Reply blockContact(User user, JsonObject json) throws HttpError {
        String other = reqString(json, "userId");
        for (int i = user.contacts.size() - 1; i >= 0; i--) {
            if (user.contacts.get(i).fromUserId.equals(other)) {
                user.contacts.remove(i);
            }
        }
        blockedPairs.add(pairKey(user.id, other));
        return Reply.ok();
    }

    private Reply getOnlineMatchesCounter(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("onlineMatches", matchesFor(user).size());
        return Reply.json(json);
    }

    private Reply getMatches(User user, Map<String, String> query, String base) throws HttpError {
        int index;
        try {
            index = query.containsKey("matchIndex") ? Integer.parseInt(query.get("matchIndex")) : 0;
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Bad matchIndex");
        }
        List<User> all = matchesFor(user);
        JsonArray array = new JsonArray();
        for (int i = Math.max(0, index); i < all.size() && array.size() < 10; i++) {
            User m = all.get(i);
            JsonObject json = profile(m, base, m.firstName);
            Double km = distanceKm(user, m);
            json.addProperty("Distance", km == null ? -1 : (int) Math.round(km));
            array.add(json);
        }
        JsonObject json = new JsonObject();
        json.addProperty("isCallsTime", isCallsTime());
        json.addProperty("hasCredits", user.credits > 0);
        json.add("matches", array);
        return Reply.json(json);
    }

    private Reply deliverCall(User caller, JsonObject json) throws HttpError {
        String calleeId = reqString(json, "userId");
        int callType = optInt(json, "callType", CALL_BLIND);
        // A caller is in one call at most: placing a new one ends any it left open.
        long now = System.currentTimeMillis();
        for (Call c : calls.values()) {
            if (c.isOpen() && c.party(caller.id) >= 0) {
                c.hangup[c.party(caller.id)] = true;
                end(c, now);
            }
        }
        User callee = users.get(calleeId);
        JsonObject reply = new JsonObject();
        if (callee == null || callee == caller || callee.availability != STATUS_ONLINE || inCall(callee)
                || blockedPairs.contains(pairKey(caller.id, callee.id))) {
            reply.addProperty("isRecipientAvailable", false);
            return Reply.json(reply);
        }
        Call call = new Call();
        call.id = randomHex(12);
        call.callerId = caller.id;
        call.calleeId = callee.id;
        call.callType = callType;
        calls.put(call.id, call);
        reply.addProperty("isRecipientAvailable", true);
        reply.addProperty("sessionId", call.id);
        reply.addProperty("callingTimeout", callingTimeout);
        reply.addProperty("activeCallDuration", activeCallDuration);
        reply.addProperty("exchangePicturesDuration", exchangePicturesDuration);
        reply.addProperty("iceBreaker", ICE_BREAKERS[(call.id.hashCode() & 0x7fffffff) % ICE_BREAKERS.length]);
        return Reply.json(reply);
    }

    /**
     * Stores this party's flags and answers the merged session: ready and connected when both
     * parties are, hold or hang-up when either is, exchange when both chose it. Hang-up and
     * exchange stay set once sent. An empty or absent sessionId means this user's current open
     * session, which is how the called party finds an incoming call. The answer also carries the
     * sessionId and callType.
     */
    private Reply syncCall(User user, JsonObject json) throws HttpError {
        String sessionId = optString(json, "sessionId", "");
        Call call = null;
        if (sessionId.isEmpty()) {
            for (Call c : calls.values()) {
                if (c.isOpen() && c.party(user.id) >= 0) {
                    call = c;
                }
            }
        } else {
            call = calls.get(sessionId);
        }
        JsonObject reply = new JsonObject();
        if (call == null || call.party(user.id) < 0) {
            reply.addProperty("isSessionAlive", false);
            return Reply.json(reply);
        }
        int p = call.party(user.id);
        long now = System.currentTimeMillis();
        call.ready[p] = optBool(json, "isReady", call.ready[p]);
        call.connected[p] = optBool(json, "isConnected", call.connected[p]);
        call.hold[p] = optBool(json, "isHold", call.hold[p]);
        call.hangup[p] |= optBool(json, "isHangup", false);
        call.exchange[p] |= optBool(json, "isExchange", false);
        boolean connected = call.connected[0] && call.connected[1];
        boolean hangup = call.hangup[0] || call.hangup[1];
        if (connected && call.connectedAt == 0 && call.isOpen()) {
            call.connectedAt = now;
        }
        if (hangup && call.isOpen()) {
            end(call, now);
        }
        charge(call, now);
        JsonObject session = new JsonObject();
        session.addProperty("IsReady", call.ready[0] && call.ready[1]);
        session.addProperty("IsConnected", connected);
        session.addProperty("IsHold", call.hold[0] || call.hold[1]);
        session.addProperty("IsHangup", hangup);
        session.addProperty("IsExchange", call.exchange[0] && call.exchange[1]);
        reply.addProperty("isSessionAlive", true);
        reply.addProperty("sessionId", call.id);
        reply.addProperty("callType", call.callType);
        reply.add("session", session);
        return Reply.json(reply);
    }

    private Reply getMatchPicture(User user, Map<String, String> query) throws HttpError {
        Call call = callOf(user, query.get("sessionId"));
        return picture(users.get(call.other(user.id)));
    }

    private Reply picture(User user) throws HttpError {
        if (user == null) {
            throw new HttpError(404, "No such user");
        }
        Reply reply = new Reply();
        reply.contentType = "image/png";
        reply.body = solidPng(64, Integer.parseInt(user.id.substring(0, 6), 16));
        return reply;
    }

    /** Gives the other party of the session this user as a received contact (unread). */
    private Reply sendMyContact(User user, JsonObject json) throws HttpError {
        Call call = callOf(user, reqString(json, "sessionId"));
        User other = users.get(call.other(user.id));
        if (!blockedPairs.contains(pairKey(user.id, other.id))) {
            for (int i = other.contacts.size() - 1; i >= 0; i--) {
                if (other.contacts.get(i).fromUserId.equals(user.id)) {
                    other.contacts.remove(i);
                }
            }
            Received r = new Received();
            r.fromUserId = user.id;
            r.creationTime = LocalDateTime.now().withNano(0);
            other.contacts.add(0, r);
        }
        return Reply.ok();
    }

    private Reply storeForCall(User user, JsonObject json, String field, List<Entry> into) throws HttpError {
        Call call = callOf(user, reqString(json, "sessionId"));
        JsonElement value = json.get(field);
        if (value == null || value.isJsonNull()) {
            throw new HttpError(400, "Missing " + field);
        }
        into.add(new Entry(user.id, call.id, value.getAsString()));
        return Reply.ok();
    }

    private Reply sendFeedback(User user, JsonObject json) throws HttpError {
        feedbacks.add(new Entry(user.id, optString(json, "sessionId", ""), optString(json, "feedback", "")));
        return Reply.ok();
    }

    // Model helpers.

    private User newUser(String id, String token) {
        User user = new User();
        user.id = id;
        // Name from the token's first two alphanumeric words, e.g. "alice-smith-1" -> Alice Smith.
        String[] words = token.replaceAll("^[^A-Za-z0-9]+", "").split("[^A-Za-z0-9]+");
        user.firstName = capitalize(words.length > 0 ? words[0] : "");
        user.lastName = capitalize(words.length > 1 ? words[1] : "");
        if (user.firstName.isEmpty()) {
            user.firstName = "User";
        }
        String hash = sha256Hex(token);
        user.facebookUid = new BigInteger(hash.substring(16, 28), 16).toString();
        user.gender = genderForToken(token);
        user.credits = startingCredits;
        return user;
    }

    /** Other users the caller may call now, in sign-up order: online, not in a call, not blocked,
     *  with a birth date set, and fitting the caller's preferred gender, ages and distance. */
    private List<User> matchesFor(User user) {
        List<User> list = new ArrayList<User>();
        for (User m : users.values()) {
            if (m == user || m.availability != STATUS_ONLINE || inCall(m) || m.birthDate.getYear() <= 1900
                    || blockedPairs.contains(pairKey(user.id, m.id))) {
                continue;
            }
            if (user.preferredGender != GENDER_BOTH && m.gender != user.preferredGender) {
                continue;
            }
            int age = age(m);
            if (age < user.minAge || (user.maxAge != NO_MAX_AGE && age > user.maxAge)) {
                continue;
            }
            Double km = distanceKm(user, m);
            if (km != null && km > user.maxDistance) {
                continue;
            }
            list.add(m);
        }
        return list;
    }

    private JsonObject profile(User user, String base, String name) {
        JsonObject json = new JsonObject();
        json.addProperty("UserID", user.id);
        json.addProperty("Name", name);
        json.addProperty("Gender", user.gender);
        json.addProperty("Age", age(user));
        json.addProperty("Location", user.latitude == null ? "Unknown"
                : String.format(Locale.US, "%.2f, %.2f", user.latitude, user.longitude));
        json.addProperty("ProfilePictureUrl", pictureUrl(base, user));
        json.addProperty("FacebookUID", user.facebookUid);
        return json;
    }

    private static String pictureUrl(String base, User user) {
        return base + "picture?userId=" + user.id;
    }

    private boolean inCall(User user) {
        for (Call c : calls.values()) {
            if (c.isOpen() && c.party(user.id) >= 0) {
                return true;
            }
        }
        return false;
    }

    private Call callOf(User user, String sessionId) throws HttpError {
        Call call = sessionId == null ? null : calls.get(sessionId);
        if (call == null || call.party(user.id) < 0) {
            throw new HttpError(404, "No such session");
        }
        return call;
    }

    private void end(Call call, long now) {
        charge(call, now);
        call.endedAt = now;
    }

    /** The caller pays from connection on: a blind call one credit, a regular call one credit per
     *  started minute; never below a zero balance. */
    private void charge(Call call, long now) {
        if (call.connectedAt == 0) {
            return;
        }
        long until = call.isOpen() ? now : call.endedAt;
        int due = call.callType == CALL_REGULAR ? 1 + (int) ((until - call.connectedAt) / 60000) : 1;
        User caller = users.get(call.callerId);
        if (due > call.charged) {
            caller.credits -= Math.min(due - call.charged, Math.max(0, caller.credits));
            call.charged = due;
        }
    }

    private boolean isCallsTime() {
        LocalTime now = LocalTime.now();
        int start = shifted(callsStartHour, callsStartMinute);
        int end = shifted(callsEndHour, callsEndMinute);
        int t = shifted(now.getHour(), now.getMinute());
        return t >= start && t <= end;
    }

    /** Minutes on the app's 06:00..05:59 clock (hours before 06 belong to the next day). */
    private static int shifted(int hour, int minute) {
        return (hour < 6 ? hour + 24 : hour) * 60 + minute;
    }

    private static int age(User user) {
        LocalDate today = LocalDate.now();
        int age = today.getYear() - user.birthDate.getYear();
        if (today.getDayOfYear() < user.birthDate.withYear(today.getYear()).getDayOfYear()) {
            age--;
        }
        return age;
    }

    private static Double distanceKm(User a, User b) {
        if (a.latitude == null || b.latitude == null) {
            return null;
        }
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static String pairKey(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /** The user named by a known session= cookie in the Cookie headers (there may be several
     *  cookies, or the same one twice); if several are known, the most recently issued wins. */
    private User userFromCookies(List<String> headers) {
        String best = null;
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split("[;,]")) {
                    int eq = part.indexOf('=');
                    if (eq > 0 && part.substring(0, eq).trim().equals("session")) {
                        String value = part.substring(eq + 1).trim();
                        if (cookies.containsKey(value) && (best == null || cookieIssued.get(value) > cookieIssued.get(best))) {
                            best = value;
                        }
                    }
                }
            }
        }
        return best == null ? null : users.get(cookies.get(best));
    }

    // JSON helpers: absent or null fields give the default; a wrong type is a 400.

    private static JsonObject body(byte[] raw) throws HttpError {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "Bad request: the body is not a JSON object.");
        }
    }

    private static JsonElement field(JsonObject json, String name) {
        JsonElement e = json.get(name);
        return e == null || e.isJsonNull() ? null : e;
    }

    private static String optString(JsonObject json, String name, String def) throws HttpError {
        JsonElement e = field(json, name);
        try {
            return e == null ? def : e.getAsString();
        } catch (RuntimeException x) {
            throw new HttpError(400, "Bad " + name);
        }
    }

    private static int optInt(JsonObject json, String name, int def) throws HttpError {
        JsonElement e = field(json, name);
        try {
            return e == null ? def : e.getAsInt();
        } catch (RuntimeException x) {
            throw new HttpError(400, "Bad " + name);
        }
    }

    private static boolean optBool(JsonObject json, String name, boolean def) throws HttpError {
        JsonElement e = field(json, name);
        try {
            return e == null ? def : e.getAsBoolean();
        } catch (RuntimeException x) {
            throw new HttpError(400, "Bad " + name);
        }
    }

    private static String reqString(JsonObject json, String name) throws HttpError {
        String s = optString(json, name, null);
        if (s == null || s.isEmpty()) {
            throw new HttpError(400, "Missing " + name);
        }
        return s;
    }

    private static int reqInt(JsonObject json, String name) throws HttpError {
        if (field(json, name) == null) {
            throw new HttpError(400, "Missing " + name);
        }
        return optInt(json, name, 0);
    }

    private static double reqDouble(JsonObject json, String name) throws HttpError {
        JsonElement e = field(json, name);
        try {
            return e.getAsDouble();
        } catch (RuntimeException x) {
            throw new HttpError(400, "Bad or missing " + name);
        }
    }

    // Small utilities.

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> map = new HashMap<String, String>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // skip a malformed pair
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    private static String sha256Hex(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String capitalize(String word) {
        if (word.length() > 20) {
            word = word.substring(0, 20);
        }
        return word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1).toLowerCase(Locale.US);
    }

    /** A size x size PNG of one colour (8-bit RGB), written by hand. */
    private static byte[] solidPng(int size, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
            for (int y = 0; y < size; y++) {
                deflater.write(0);  // filter: none
                for (int x = 0; x < size; x++) {
                    deflater.write(rgb >> 16);
                    deflater.write(rgb >> 8);
                    deflater.write(rgb);
                }
            }
            deflater.close();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, size);
            writeInt(header, size);
            header.write(new byte[] {8, 2, 0, 0, 0});  // bit depth 8, truecolour, no interlace
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
