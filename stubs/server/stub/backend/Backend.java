// Stand-in for the app's PHP backend (<server>/apiv1/*.php and /web/*): a loopback HTTP server
// keeping users, points, chats, posts, calls and pushes in memory, with settings and starting data
// from backend-data.json.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvanor.jellycam.encrypt.EncryptMgr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import stub.roomserver.RoomServer;

/**
 * Runs a loopback HTTP server. serve sends each /apiv1/ request to the handler registered under
 * its file name in the constructor; UserApi, ChatApi, PointApi and ListApi supply those handlers.
 * It also answers two web pages, stored uploads and generated one-colour avatars. All state lives
 * in in-memory collections seeded from the JSON resource. API handlers run under the Backend lock,
 * as do the public synchronized methods for registering users, setting points, blocking, operator
 * pushes and reading records and queued pushes. The shared counter seq numbers users, posts,
 * messages, relations, history entries and uploads, so those ind values never repeat.
 */
public class Backend {

    static class User {
        int ind, point, ulike;
        String id, nickname, sex, age, country, location, msg = "", img = "", lat = "0", lon = "0",
                authKey = "", uuid = "";
        boolean video = true, left, blocked, hidden;
        long login;
        /** allow_gift, payable, agent_girl, img_confirm and allow_chat, as the operator set them. */
        final Map<String, String> flags = new HashMap<>();
        final List<Hist> hist = new ArrayList<>();
    }

    static class Hist { int ind, points, after; String kind, states, memo, time; }

    static class Msg {
        int ind; String from, to, type, content, photo = "", hideFor = ""; long time; boolean read, pending;
    }

    static class Rel { int ind; String owner, peer, type; }

    static class Post { int ind, hits; String user, content; long time; }

    static class Call { String a, b; boolean ended; }

    static class Score { String user; int amount; long time; }

    static class Refund { int ind, point, money; String user, bank, account, time, refundTime = "", status = "wait"; }

    /** One decoded request: its form fields and, for uploads, the file part. */
    static class Req {
        final Map<String, String> p;
        byte[] file;
        String fileName = "";

        Req(Map<String, String> p) { this.p = p; }

        String s(String k) { String v = p.get(k); return v == null ? "" : v; }

        int i(String k) { try { return Integer.parseInt(s(k).trim()); } catch (NumberFormatException e) { return 0; } }
    }

    final JSONObject data;
    final JSONObject set;
    private final HttpServer server;
    private final String url;
    String roomServerUrl;
    int seq = 0;

    final Map<String, User> users = new LinkedHashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    /**
     * Key me|peer maps to the seq value at the moment me left that room; ChatApi hides messages
     * with an ind at or below it.
     */
    final Map<String, Integer> cleared = new HashMap<>();
    final Map<String, Integer> chatRewards = new HashMap<>();
    final List<Rel> rels = new ArrayList<>();
    final Set<String> likes = new HashSet<>();
    final Map<String, LinkedHashSet<String>> jjim = new HashMap<>();
    final List<Post> posts = new ArrayList<>();
    final Map<String, Call> calls = new LinkedHashMap<>();
    final List<Score> scores = new ArrayList<>();
    final List<Refund> refunds = new ArrayList<>();
    final List<Map<String, String>> reviews = new ArrayList<>();
    final Set<String> orders = new HashSet<>();
    final Set<String> blockedUuids = new HashSet<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    private final Map<String, Function<Req, JSONObject>> api = new HashMap<>();

    private Backend(int port) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("backend-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        set = data.optJSONObject("settings");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        server.createContext("/", this::serve);
        seed();
        UserApi u = new UserApi(this);
        ChatApi c = new ChatApi(this);
        PointApi pt = new PointApi(this);
        ListApi l = new ListApi(this);
        api.put("api_appInfo.php", u::appInfo);
        api.put("api_userInfo.php", u::userInfo);
        api.put("api_login.php", u::login);
        api.put("api_imageUpload.php", u::imageUpload);
        api.put("api_otherInfo.php", u::reviews);
        api.put("api_settingInfo.php", u::setting);
        api.put("getNoticeList.php", u::notices);
        api.put("getPopupNoticeList.php", r -> u.popups("popup_notices", r));
        api.put("getPopupNoticeList2.php", r -> u.popups("popup_notices2", r));
        api.put("api_help.php", r -> u.logged("helpdesk", r, "content"));
        api.put("reportLog.php", r -> u.logged("report", r, "content"));
        api.put("insertChatReview.php", u::review);
        api.put("insertChatReport.php", r -> u.logged("report", r, "r_id"));
        api.put("sendCrashLog.php", r -> u.logged("crash", r, "log"));
        api.put("installReferrerLog.php", r -> u.logged("referrer", r, "appid"));
        api.put("api_chatInfo.php", c::chatInfo);
        api.put("api_newMessage.php", c::newMessage);
        api.put("api_friendInfo.php", c::friendInfo);
        api.put("api_fcmPush.php", c::fcmPush);
        api.put("api_videoInfo.php", c::videoInfo);
        api.put("api_pointInfo.php", pt::pointInfo);
        api.put("api_balloonInfo.php", pt::balloon);
        api.put("api_scoreInfo.php", pt::score);
        api.put("api_refundInfo.php", pt::refund);
        api.put("api_purchaseInfo.php", pt::purchase);
        api.put("api_liveInfo.php", l::liveInfo);
        api.put("api_talkInfo.php", l::talkInfo);
        api.put("getRankingRealTimeList.php", l::realTime);
        api.put("getNotiAreaList.php", l::notiArea);
    }

    public static Backend start(int port) throws IOException {
        Backend b = new Backend(port);
        b.server.start();
        return b;
    }

    public String url() { return url; }

    public synchronized void setRoomServerUrl(String url) { roomServerUrl = url; }

    public synchronized List<Map<String, String>> takePushes(String userId) {
        List<Map<String, String>> l = pushes.remove(userId);
        return l == null ? new ArrayList<>() : l;
    }

    public synchronized String registerUser(String id, String nickname, String sex, String age, String country) {
        User u = addUser(id, nickname, sex, age, country);
        u.img = url + "/img/" + id + ".png";
        pay(u, set.optInt("signup_point"), "signup", "");
        return id;
    }

    public synchronized int points(String userId) { User u = users.get(userId); return u == null ? 0 : u.point; }

    public synchronized void setPoints(String userId, int points) { User u = users.get(userId); if (u != null) u.point = points; }

    /** What the backend logged under a kind: crash, referrer, report, review, helpdesk, purchase, call. */
    public synchronized List<Map<String, String>> records(String kind) {
        return new ArrayList<>(records.getOrDefault(kind, new ArrayList<>()));
    }

    /** The operator's block: the user's checks and login fail from now on, and the app is told by push. */
    public synchronized void blockUser(String userId) {
        User u = users.get(userId);
        if (u == null) return;
        u.blocked = true;
        if (!u.uuid.isEmpty()) blockedUuids.add(u.uuid);
        push(userId, "user_block", u);
    }

    /** The operator's console: an admin_msg, admin_push or chat_msg push with its text for the user. */
    public synchronized void operatorPush(String userId, String type, String message) {
        push(userId, type, null, "calluserid", "admin", "callnickname", "admin", "adminmsg", message);
    }

    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        b.setRoomServerUrl(RoomServer.start(0).url());
        System.out.println(b.url() + " (room server " + b.roomServerUrl + ")");
    }

    // ---- state helpers ----

    private void seed() {
        JSONArray us = data.optJSONArray("users");
        long now = System.currentTimeMillis();
        for (int i = 0; i < us.length(); i++) {
            JSONObject o = us.optJSONObject(i);
            User u = addUser(o.optString("id"), o.optString("nickname"), o.optString("sex"), o.optString("age"), o.optString("country"));
            u.msg = o.optString("profile_msg");
            u.point = o.optInt("point");
            u.ulike = o.optInt("ulike");
            for (String k : u.flags.keySet()) u.flags.put(k, o.optString(k, u.flags.get(k)));
            // Seeded logins are staggered seven minutes apart, so the third user (i = 2) shows as
            // 14 min ago.
            u.login = now - i * 7 * 60000L;
            u.img = url + "/img/" + u.id + ".png";
            if (o.optInt("score") > 0) addScore(u.id, o.optInt("score"));
        }
        JSONArray ps = data.optJSONArray("posts");
        for (int i = 0; i < ps.length(); i++) {
            Post p = new Post();
            p.ind = ++seq;
            p.user = ps.optJSONObject(i).optString("user");
            p.content = ps.optJSONObject(i).optString("content");
            p.hits = ps.optJSONObject(i).optInt("hit_count");
            p.time = now - (ps.length() - i) * 30 * 60000L;
            posts.add(p);
        }
    }

    User addUser(String id, String nickname, String sex, String age, String country) {
        User u = new User();
        u.ind = ++seq;
        u.id = id;
        u.nickname = nickname;
        u.sex = sex;
        u.age = age;
        u.country = country;
        JSONObject c = data.optJSONObject("countries").optJSONObject(country);
        if (c != null) {
            u.location = c.optString("location");
            u.lat = c.optString("lat");
            u.lon = c.optString("lon");
        } else {
            u.location = "";
        }
        JSONObject flags = data.optJSONObject("user_flags");
        for (String k : flags.keySet()) u.flags.put(k, flags.optString(k));
        u.login = System.currentTimeMillis();
        users.put(id, u);
        return u;
    }

    /** An active (registered, not left) user, or null. */
    User user(String id) {
        User u = users.get(id);
        return u == null || u.left ? null : u;
    }

    void pay(User u, int delta, String kind, String memo) {
        if (delta == 0) return;
        u.point += delta;
        Hist h = new Hist();
        h.ind = ++seq;
        h.kind = kind;
        h.states = delta > 0 ? "in" : "out";
        h.points = Math.abs(delta);
        h.after = u.point;
        h.memo = memo;
        h.time = fmt(System.currentTimeMillis());
        u.hist.add(h);
    }

    int price(String kind) { return set.optInt("price_" + kind); }

    /** What the earning side gets: the price times the reward percent, rounded. */
    int reward(String kind, int amount) { return (int) Math.round(amount * set.optInt("reward_" + kind) / 100.0); }

    void addScore(String user, int amount) {
        Score s = new Score();
        s.user = user;
        s.amount = amount;
        s.time = System.currentTimeMillis();
        scores.add(s);
    }

    int scoreOf(String user, long from, long to) {
        int sum = 0;
        for (Score s : scores) if (s.user.equals(user) && s.time >= from && s.time < to) sum += s.amount;
        return sum;
    }

    boolean blocks(String owner, String peer) {
        for (Rel r : rels) if (r.type.equals("block") && r.owner.equals(owner) && r.peer.equals(peer)) return true;
        return false;
    }

    boolean inCall(String id) {
        for (Call c : calls.values()) if (!c.ended && (id.equals(c.a) || id.equals(c.b))) return true;
        return false;
    }

    String stateVideo(User u) { return inCall(u.id) ? "1" : "0"; }

    /** Queues the data map FirebaseMessagingService reads, unless the receiver blocked the sender. */
    void push(String to, String type, User from, String... kv) {
        if (from != null && blocks(to, from.id)) return;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("calluserid", from == null ? "" : from.id);
        m.put("callnickname", from == null ? "" : from.nickname);
        m.put("id", to);
        m.put("age", from == null ? "" : from.age);
        m.put("sex", from == null ? "" : from.sex);
        m.put("profile_img_url", from == null ? "" : from.img);
        m.put("videosockid", "");
        m.put("callkind", "");
        m.put("point", "0");
        // Extra pairs override the defaults above; a trailing key with no value is dropped.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        pushes.computeIfAbsent(to, k -> new ArrayList<>()).add(m);
    }

    Map<String, String> log(String kind, Map<String, String> p) {
        Map<String, String> m = new LinkedHashMap<>(p);
        m.put("time", fmt(System.currentTimeMillis()));
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(m);
        return m;
    }

    String store(String fileName, byte[] bytes) {
        String name = (++seq) + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(name, bytes);
        return url + "/upload/" + name;
    }

    JSONObject profile(User u, Object... more) {
        JSONObject o = obj("ind", "" + u.ind, "id", u.id, "nickname", u.nickname, "sex", u.sex, "age", u.age,
                "location", u.location, "country", u.country, "profile_msg", u.msg, "profile_img_url", u.img,
                "img_confirm", u.flags.get("img_confirm"), "ulike", "" + u.ulike, "latitude", u.lat, "longitude", u.lon,
                "statevideo", stateVideo(u), "before", before(u.login));
        for (int i = 0; i + 1 < more.length; i += 2) put(o, (String) more[i], more[i + 1]);
        return o;
    }

    // ---- JSON and text helpers ----

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject res(String result, Object... kv) {
        JSONObject o = obj(kv);
        put(o, "result", result);
        return o;
    }

    static JSONObject ok(Object... kv) { return res("success", kv); }

    static JSONObject fail(String msg) { return res("fail", "msg", msg); }

    static String fmt(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)); }

    static String before(long t) {
        long m = (System.currentTimeMillis() - t) / 60000;
        if (m < 1) return "just now";
        if (m < 60) return m + " min ago";
        if (m < 1440) return (m / 60) + " hours ago";
        return (m / 1440) + " days ago";
    }

    static int pages(int count, int size) { return (count + size - 1) / size; }

    static <T> List<T> page(List<T> all, int page, int size) {
        // Pages are zero-based and a negative page counts as 0. For example, 25 items at size 10
        // give pages(25, 10) = 3, and page 2 holds items 20 to 24.
        int from = Math.max(0, page) * size;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/apiv1/")) {
                Req r = decode(ex);
                Function<Req, JSONObject> h = api.get(path.substring(7));
                JSONObject out;
                // Every handler runs under this lock, so handlers may read and change the shared
                // collections without locking of their own.
                synchronized (this) {
                    out = h == null ? fail("unknown api") : h.apply(r);
                }
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/web/license.php") || path.equals("/web/policy.php")) {
                send(ex, 200, "text/html; charset=utf-8", webPage(path.contains("license") ? "license" : "policy"));
            } else if (path.startsWith("/upload/")) {
                byte[] b;
                synchronized (this) { b = uploads.get(path.substring(8)); }
                if (b == null) send(ex, 404, "text/plain", "not found".getBytes());
                else send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", b);
            } else if (path.startsWith("/img/") || path.startsWith("/popupImages/")) {
                String sex = "";
                synchronized (this) {
                    User u = users.get(path.substring(path.lastIndexOf('/') + 1).replace(".png", ""));
                    if (u != null) sex = u.sex;
                }
                send(ex, 200, "image/png", png("f".equals(sex) ? 0xF66363 : "m".equals(sex) ? 0x4A78C8 : 0x9A9A9A));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Form or multipart body; an encrypted "q" field (EncryptMgr) is opened into the real form. */
    private static Req decode(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Req r;
        if (type != null && type.startsWith("multipart/form-data")) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            r = new Req(new HashMap<>());
            if (bm.find()) multipart(body, bm.group(1), r);
        } else {
            r = new Req(form(new String(body, StandardCharsets.UTF_8)));
        }
        // Fields decrypted from q are merged over the plain ones, replacing any with the same
        // name.
        if (r.p.containsKey("q")) r.p.putAll(form(EncryptMgr.decrypt(r.p.remove("q"))));
        return r;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                m.put(pair, "");
            }
        }
        return m;
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets and a part's
        // body can be copied straight from the raw bytes.
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int at = s.indexOf(delim);
        Pattern name = Pattern.compile("name=\"([^\"]*)\""), file = Pattern.compile("filename=\"([^\"]*)\"");
        while (at >= 0) {
            int start = at + delim.length();
            // A delimiter followed by -- closes the body; otherwise the two chars after the
            // delimiter are skipped before the part headers.
            if (s.startsWith("--", start)) break;
            start += 2;
            int head = s.indexOf("\r\n\r\n", start);
            int next = s.indexOf("\r\n" + delim, head);
            if (head < 0 || next < 0) break;
            String headers = s.substring(start, head);
            byte[] content = new byte[next - head - 4];
            System.arraycopy(body, head + 4, content, 0, content.length);
            Matcher n = name.matcher(headers), f = file.matcher(headers);
            // A part with a filename becomes the file even if it also has a name, and a later file
            // part replaces an earlier one.
            if (f.find()) {
                r.file = content;
                r.fileName = f.group(1);
            } else if (n.find()) {
                r.p.put(n.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
    }

    private byte[] webPage(String which) {
        JSONObject pg = data.optJSONObject("pages").optJSONObject(which);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + pg.optString("title") + "</title></head>"
                + "<body><h2>" + pg.optString("title") + "</h2><p>" + pg.optString("body") + "</p>"
                + "<p><a href=\"#\" id=\"close\" onclick=\"android.close();return false;\">Close</a></p>"
                + "</body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    /** A 48x48 PNG of one colour, made with zlib: the photos of the starting users and notices. */
    static byte[] png(int rgb) {
        try {
            int size = 48;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    // write(int) keeps only the low eight bits, so these shifts emit the red,
                    // green and blue bytes of rgb.
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8);
                    raw.write(rgb);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(raw.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(out);
            o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(o, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
            chunk(o, "IDAT", z.toByteArray());
            chunk(o, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream o, String type, byte[] b) throws IOException {
        o.writeInt(b.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        o.write(t);
        o.write(b);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(b);
        o.writeInt((int) crc.getValue());
    }

    static String newKey() { return UUID.randomUUID().toString().replace("-", ""); }
}
