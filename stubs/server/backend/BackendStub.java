// Stand-in for the app's server (backend.example, shop-portal.example, stamp-service.example):
// a small HTTP server on this machine, reached through the run's http.proxyHost/http.proxyPort.
// Its state lives in memory, seeded from backend.json beside this file; every reply is worked out
// from the request and that state. "000" is success; "801" carries a message for the user.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class BackendStub {

    /** Wrong stamp codes in a row before the uid is locked. */
    static final int AUTH_LOCK_COUNT = 3;

    /** One app install (uid): its member record and what it did. */
    static final class User {
        JSONObject member = new JSONObject();
        Map<String, String> settings = new HashMap<String, String>();
        String lat;
        String lng;
        int stamps;
        boolean ticketIssued;
        int wrongCodes;
        Set<String> qrs = new HashSet<String>();
        Set<String> coupons = new HashSet<String>();
        Map<String, JSONObject> tickets = new LinkedHashMap<String, JSONObject>();
    }

    private static BackendStub running;

    private final JSONObject shops;
    private final JSONObject pushes;
    private final Map<String, User> users = new HashMap<String, User>();
    private final File image;
    private final Random random = new Random();
    private int nextMemberNo = 10000001;
    private int nextTicket = 1;

    private BackendStub(File data) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        shops = seed.getJSONObject("shops");
        pushes = seed.getJSONObject("pushes");
        JSONObject seedUsers = seed.getJSONObject("users");
        for (Iterator<String> uids = seedUsers.keys(); uids.hasNext(); ) {
            String uid = uids.next();
            User user = new User();
            user.member = seedUsers.getJSONObject(uid);
            users.put(uid, user);
            nextMemberNo++;
        }
        image = new File(data.getParentFile(), "stamp.png");
    }

    /** Starts the server once per JVM on the port and data file that the run's settings give. */
    public static synchronized void start() throws Exception {
        if (running != null || System.getProperty("backend.running") != null) {
            return;
        }
        running = new BackendStub(new File(System.getProperty("backend.data", "stubs/server/backend.json")));
        int port = Integer.parseInt(System.getProperty("backend.port", "18496"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", running::handle);
        server.start();
        System.setProperty("backend.running", String.valueOf(port));
    }

    /** The last position the server stored for a uid ("lat,lng"), or null: what /api/geo left. */
    public static String storedGeo(String uid) {
        synchronized (running) {
            User user = running.users.get(uid);
            return user == null || user.lat == null ? null : user.lat + "," + user.lng;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            if (uri.getPath().equals("/stamp/image")) {
                body = Files.readAllBytes(image.toPath());
                type = "image/png";
            } else {
                JSONObject reply;
                synchronized (this) {
                    reply = reply(uri.getPath(), query(uri.getRawQuery()));
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, body.length);
        } catch (Exception e) {
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private JSONObject reply(String path, Map<String, String> q) throws JSONException {
        String uid = q.get("uid");
        if (uid == null || uid.isEmpty() || !"YOUR_API_KEY".equals(q.get("key"))) {
            return status("900");
        }
        User user = user(uid);
        JSONObject shop = q.containsKey("sid") ? shops.optJSONObject(q.get("sid")) : null;
        switch (path) {
            case "/api/user/check":
                return status("000").put("user_no", user.member.getString("user_no"))
                        .put("user_pin", user.member.getString("user_pin"));
            case "/api/user/segment":
                return segment(uid, user, q);
            case "/api/user/setting":
                user.settings.put("push", q.get("pf"));
                user.settings.put("sound", q.get("sf"));
                return status("000");
            case "/api/geo":
                user.lat = q.get("lat");
                user.lng = q.get("lng");
                return status("000");
            case "/api/coupon/used":
                return coupon(user, q.get("coupon_id"));
            case "/api/push/detail":
                JSONObject push = pushes.optJSONObject(String.valueOf(q.get("pk")));
                if (push == null) {
                    return message("お知らせが見つかりません。");
                }
                return status("000").put("contents_type", push.getString("contents_type")).put("link", push.getString("link"));
            default:
                break;
        }
        if (shop == null) {
            return message("店舗が見つかりません。");
        }
        switch (path) {
            case "/api/shop/detail":
                JSONObject detail = status("000");
                for (String key : new String[] {"id", "name", "description", "address1", "address2", "lat", "lng",
                        "app_version", "download_url", "reserve_url", "tracking_id"}) {
                    detail.put(key, shop.getString(key));
                }
                return detail;
            case "/api/stamp/auth":
                return stampAuth(user, shop, q);
            case "/api/stamp-qr/stamp":
                return stampQR(user, shop, q);
            case "/api/stamp/reset":
                user.stamps = 0;
                user.ticketIssued = false;
                return status("000");
            case "/api/ticket/issue":
                return ticketIssue(user, shop);
            case "/api/ticket/use":
                return ticketUse(user, q.get("tid"), q.get("act"));
            case "/api/barcode-reader/check":
                String targetFlg = shop.getJSONObject("barcode_menus").optString(String.valueOf(q.get("top_menu_id")), null);
                if (targetFlg == null) {
                    return status("801").put("alert_message", "このメニューではバーコードを読み取れません。").put("target_flg", "");
                }
                return status("000").put("read_data", q.get("read_data")).put("target_flg", targetFlg);
            default:
                return status("404");
        }
    }

    private User user(String uid) throws JSONException {
        User user = users.get(uid);
        if (user == null) {
            user = new User();
            user.member.put("user_no", String.valueOf(nextMemberNo++));
            user.member.put("user_pin", String.format("%04d", random.nextInt(10000)));
            users.put(uid, user);
        }
        return user;
    }

    private JSONObject segment(String uid, User user, Map<String, String> q) throws JSONException {
        if ("update".equals(q.get("mode"))) {
            for (String key : new String[] {"name", "birthday", "gender"}) {
                if (q.containsKey(key)) {
                    user.member.put(key, q.get(key));
                }
            }
            return status("000");
        }
        if ("change".equals(q.get("mode"))) {
            for (Map.Entry<String, User> entry : users.entrySet()) {
                JSONObject member = entry.getValue().member;
                if (!entry.getKey().equals(uid) && member.getString("user_no").equals(q.get("uno"))
                        && member.getString("user_pin").equals(q.get("mcp"))) {
                    users.remove(entry.getKey());
                    users.put(uid, entry.getValue());
                    member.put("rid", q.get("rid"));
                    return status("000");
                }
            }
            return message("会員番号またはPINコードが正しくありません。");
        }
        return status("404");
    }

    private JSONObject coupon(User user, String couponId) throws JSONException {
        boolean known = false;
        for (Iterator<String> sids = shops.keys(); sids.hasNext(); ) {
            JSONArray coupons = shops.getJSONObject(sids.next()).getJSONArray("coupons");
            for (int i = 0; i < coupons.length(); i++) {
                known |= coupons.getString(i).equals(couponId);
            }
        }
        if (!known) {
            return message("クーポンが見つかりません。");
        }
        if (!user.coupons.add(couponId)) {
            return message("このクーポンは使用済みです。");
        }
        return status("000");
    }

    private JSONObject stampAuth(User user, JSONObject shop, Map<String, String> q) throws JSONException {
        if (user.wrongCodes >= AUTH_LOCK_COUNT) {
            return status("601");
        }
        JSONObject codes = shop.getJSONObject("stamp_codes");
        String code = String.valueOf(q.get("code"));
        if (!codes.has(code)) {
            user.wrongCodes++;
            return status(user.wrongCodes >= AUTH_LOCK_COUNT ? "601" : "401");
        }
        user.wrongCodes = 0;
        int left = codes.getInt(code);
        if (left <= 0) {
            return status("501");
        }
        codes.put(code, left - 1);
        int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 0;
        return addStamps(user, shop, Math.max(count, 1));
    }

    private JSONObject stampQR(User user, JSONObject shop, Map<String, String> q) throws JSONException {
        if (isEmpty(q.get("lat")) || isEmpty(q.get("lng"))) {
            return status("499").put("message", "位置情報が取得できません。位置情報の設定をご確認ください。");
        }
        if (!user.qrs.add(String.valueOf(q.get("qid")))) {
            return status("201").put("message", "このQRコードのスタンプは取得済みです。");
        }
        return addStamps(user, shop, 1);
    }

    private JSONObject addStamps(User user, JSONObject shop, int count) throws JSONException {
        user.stamps = Math.min(user.stamps + count, shop.getInt("card_size"));
        return status("000").put("stamp_url", String.format("http://backend.example/stamp/image?sid=%s&n=%d",
                shop.getString("id"), user.stamps)).put("stamps", user.stamps);
    }

    private JSONObject ticketIssue(User user, JSONObject shop) throws JSONException {
        if (user.stamps < shop.getInt("card_size")) {
            return message("スタンプが足りません。");
        }
        if (user.ticketIssued) {
            return message("このスタンプカードのチケットは発行済みです。");
        }
        user.ticketIssued = true;
        String tid = "T" + nextTicket++;
        JSONObject ticket = new JSONObject().put("tid", tid).put("title", shop.getString("ticket_title")).put("used", false);
        user.tickets.put(tid, ticket);
        return status("000").put("tid", tid).put("title", ticket.getString("title"));
    }

    private JSONObject ticketUse(User user, String tid, String act) throws JSONException {
        JSONObject ticket = user.tickets.get(tid);
        if (ticket == null) {
            return message("チケットが見つかりません。");
        }
        if ("delete".equals(act)) {
            user.tickets.remove(tid);
            return status("000");
        }
        if (ticket.getBoolean("used")) {
            return message("このチケットは使用済みです。");
        }
        ticket.put("used", true);
        return status("000");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject status(String code) throws JSONException {
        return new JSONObject().put("statusCode", code);
    }

    private static JSONObject message(String text) throws JSONException {
        return status("801").put("message", text);
    }
}
