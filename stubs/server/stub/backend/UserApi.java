// Stand-in for api_appInfo, api_userInfo, api_login, api_imageUpload, api_otherInfo, api_settingInfo, the notice lists and the log pages.
package stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

import static stub.backend.Backend.fail;
import static stub.backend.Backend.obj;
import static stub.backend.Backend.ok;
import static stub.backend.Backend.put;
import static stub.backend.Backend.res;

class UserApi {
    private final Backend b;

    UserApi(Backend b) { this.b = b; }

    JSONObject appInfo(Backend.Req r) {
        boolean up = older(r.s("app_version"), b.set.optString("min_version"));
        return ok("upgrade", up ? "true" : "false", "url", b.set.optString("store_url"), "upgrade_msg", b.set.optString("upgrade_msg"),
                "rtc_server_info", b.roomServerUrl, "time_paycall", b.set.optInt("time_paycall"),
                "search_mode", b.set.optInt("search_mode"), "vchat_delay_sec", b.set.optInt("vchat_delay_sec"));
    }

    JSONObject userInfo(Backend.Req r) {
        Backend.User u = b.user(r.s("id"));
        switch (r.s("type")) {
            case "checkBlock":
                Backend.User any = b.users.get(r.s("id"));
                if ((any != null && any.blocked) || b.blockedUuids.contains(r.s("uuid"))) return fail(b.set.optString("blocked_msg"));
                return ok();
            case "regist":
                return regist(r);
            case "getregisterinfo":
                return u == null ? fail("register") : ok();
            case "get_profile_info":
                if (u == null) return fail("nouser");
                JSONObject o = b.profile(u, "allow_video", u.video ? "y" : "n");
                put(o, "result", "success");
                return o;
            case "get_point_info":
                return u == null ? fail("nouser") : ok("point", "" + u.point);
            case "update_profile": {
                if (u == null) return fail("nouser");
                String nick = r.s("nickname").trim();
                if (nick.isEmpty()) return fail("nickname");
                if (taken(nick, u.id)) return res("exist");
                if (blockWord(nick)) return res("block");
                u.nickname = nick;
                if (!r.s("age").isEmpty()) u.age = r.s("age");
                u.msg = r.s("msg");
                return ok();
            }
            case "get_profile_msg_item":
                return ok("items", b.data.optJSONArray("profile_msg_items"));
            case "leave_id":
                if (u == null) return fail("nouser");
                u.left = true;
                b.rels.removeIf(x -> x.owner.equals(u.id) || x.peer.equals(u.id));
                b.jjim.remove(u.id);
                for (java.util.Set<String> s : b.jjim.values()) s.remove(u.id);
                return ok();
            default:
                return fail("unknown type");
        }
    }

    private JSONObject regist(Backend.Req r) {
        String id = r.s("id"), nick = r.s("nickname").trim();
        if (id.isEmpty() || nick.isEmpty()) return fail("input");
        if (b.user(id) != null) return fail("existid");
        if (taken(nick, id)) return fail("existnickname");
        if (blockWord(nick)) return fail("block words");
        Backend.User u = b.addUser(id, nick, r.s("gender"), r.s("age"), country(r.s("location"), r.s("lang")));
        u.msg = r.s("profile_msg");
        u.img = r.s("profile_img_url");
        u.uuid = r.s("uuid");
        b.pay(u, b.set.optInt("signup_point"), "signup", "");
        return ok();
    }

    JSONObject login(Backend.Req r) {
        Backend.User u = b.user(r.s("id"));
        if (u == null) return res("register", "msg", "");
        if (u.blocked) return fail(b.set.optString("blocked_msg"));
        u.login = System.currentTimeMillis();
        if (!r.s("uuid").isEmpty()) u.uuid = r.s("uuid");
        u.authKey = Backend.newKey();
        return ok("nickname", u.nickname, "age", u.age, "point", "" + u.point, "sex", u.sex, "country", u.country,
                "profile_img_url", u.img, "location", u.location, "allow_gift", u.flags.get("allow_gift"), "allow_video", u.video ? "y" : "n",
                "auth_key", u.authKey, "payable", u.flags.get("payable"), "video_max_delay", "" + b.set.optInt("video_max_delay"),
                "week_point", b.set.optString("rank_week_point"), "daily_point", b.set.optString("rank_daily_point"),
                "balloon_list", b.set.optString("balloon_list"), "balloon_point", "" + b.set.optInt("balloon_point"),
                "agent_girl", u.flags.get("agent_girl"));
    }

    JSONObject imageUpload(Backend.Req r) {
        if (r.file == null) return fail("nofile");
        String url = b.store(r.fileName, r.file);
        Backend.User u = b.user(r.s("id"));
        if ("after".equals(r.s("mode")) && u != null) u.img = url;
        return ok("profile_img_url", url);
    }

    JSONObject reviews(Backend.Req r) {
        Backend.User u = b.user(r.s("id"));
        if (u == null) return fail("nouser");
        JSONArray list = new JSONArray();
        double sum = 0;
        for (Map<String, String> v : b.reviews) {
            if (!u.id.equals(v.get("r_id"))) continue;
            list.put(obj("w_id", v.get("w_id"), "w_nic", v.get("w_nic"), "review", v.get("review"), "stars", v.get("stars"), "wtime", v.get("time")));
            try { sum += Double.parseDouble(v.get("stars")); } catch (RuntimeException ignored) { }
        }
        int n = list.length();
        return ok("reviewList", list, "avg", String.format(Locale.US, "%.1f", n == 0 ? 0 : sum / n), "sum", "" + n,
                "ulike", "" + u.ulike, "lati", u.lat, "long", u.lon, "msg", u.msg, "addr", u.location,
                "before", Backend.before(u.login), "allow_video", u.video ? "y" : "n",
                "all_score", "" + b.scoreOf(u.id, 0, Long.MAX_VALUE), "country", u.country);
    }

    JSONObject review(Backend.Req r) {
        if (b.user(r.s("r_id")) == null) return fail("nouser");
        b.reviews.add(b.log("review", r.p));
        return ok();
    }

    JSONObject setting(Backend.Req r) {
        Backend.User u = b.user(r.s("id"));
        if (u == null || !"video".equals(r.s("type"))) return fail("input");
        u.video = "1".equals(r.s("kind"));
        return ok();
    }

    JSONObject notices(Backend.Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject n : byGender("notices", r.s("gender")))
            out.put(obj("title", n.optString("title"), "content", n.optString("content"), "reg_date", n.optString("reg_date")));
        return ok("noticeList", out);
    }

    JSONObject popups(String key, Backend.Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject n : byGender(key, r.s("gender"))) out.put(n);
        return ok("noticeList", out);
    }

    /** Logs a help-desk mail, a report, a crash or a referrer; "required" names the field it needs. */
    JSONObject logged(String kind, Backend.Req r, String required) {
        if (r.s(required).trim().isEmpty()) return fail("input");
        b.log(kind, r.p);
        return ok();
    }

    private java.util.List<JSONObject> byGender(String key, String gender) {
        java.util.List<JSONObject> l = new java.util.ArrayList<>();
        JSONArray a = b.data.optJSONArray(key);
        for (int i = 0; i < a.length(); i++) {
            String g = a.optJSONObject(i).optString("gender", "all");
            if (g.equals("all") || g.equals(gender)) l.add(a.optJSONObject(i));
        }
        return l;
    }

    private boolean taken(String nick, String id) {
        for (Backend.User u : b.users.values()) if (!u.left && !u.id.equals(id) && u.nickname.equalsIgnoreCase(nick)) return true;
        return false;
    }

    private boolean blockWord(String nick) {
        JSONArray w = b.data.optJSONArray("block_words");
        for (int i = 0; i < w.length(); i++) if (nick.toLowerCase(Locale.ROOT).contains(w.optString(i).toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    private String country(String given, String lang) {
        JSONObject cs = b.data.optJSONObject("countries");
        if (cs.has(given)) return given;
        String[] p = lang.split("_");
        if (p.length > 1 && cs.has(p[1].toLowerCase(Locale.ROOT))) return p[1].toLowerCase(Locale.ROOT);
        String byLang = b.data.optJSONObject("languages").optString(p[0]);
        return byLang.isEmpty() ? b.set.optString("default_country") : byLang;
    }

    static boolean older(String version, String min) {
        if (version.isEmpty() || min.isEmpty()) return false;
        String[] v = version.split("\\."), m = min.split("\\.");
        for (int i = 0; i < Math.max(v.length, m.length); i++) {
            int a = num(v, i), c = num(m, i);
            if (a != c) return a < c;
        }
        return false;
    }

    private static int num(String[] parts, int i) {
        try { return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "")) : 0; } catch (NumberFormatException e) { return 0; }
    }
}
