// Stand-in for api_liveInfo (live list, rankings, likes), api_talkInfo, getRankingRealTimeList and getNotiAreaList.
package stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import static stub.backend.Backend.fail;
import static stub.backend.Backend.fmt;
import static stub.backend.Backend.obj;
import static stub.backend.Backend.ok;
import static stub.backend.Backend.res;

class ListApi {
    // The app's filter labels, sent as they are: female, male, by login, popular, today, this week, last week.
    static final String FEMALE = "\uC5EC\uC790", MALE = "\uB0A8\uC790", POPULAR = "\uC778\uAE30\uC21C",
            TODAY = "\uC624\uB298", THIS_WEEK = "\uC774\uBC88\uC8FC", LAST_WEEK = "\uC9C0\uB09C\uC8FC";

    private final Backend b;

    ListApi(Backend b) { this.b = b; }

    JSONObject liveInfo(Backend.Req r) {
        switch (r.s("type")) {
            case "get_list_new_tap1": {
                String sex = sex(r.s("filter1"));
                boolean popular = POPULAR.equals(r.s("filter3"));
                List<Backend.User> l = new ArrayList<>();
                for (Backend.User u : b.users.values())
                    if (!u.left && !u.blocked && !u.hidden && (sex.isEmpty() || sex.equals(u.sex))) l.add(u);
                l.sort((x, y) -> popular && x.ulike != y.ulike ? y.ulike - x.ulike : Long.compare(y.login, x.login));
                int size = b.set.optInt("page_live");
                JSONArray list = new JSONArray();
                for (Backend.User u : Backend.page(l, r.i("page"), size)) list.put(b.profile(u));
                return ok("total_page", "" + Backend.pages(l.size(), size), "boardList", list);
            }
            case "get_ranking_list": {
                long[] p = period(r.s("period"));
                List<Backend.User> now = ranked(sex(r.s("sex")), p[0], p[1], b.set.optInt("ranking_size"));
                List<Backend.User> prev = ranked(sex(r.s("sex")), p[2], p[0], Integer.MAX_VALUE);
                JSONArray list = new JSONArray();
                for (Backend.User u : now)
                    list.put(b.profile(u, "point", "" + b.scoreOf(u.id, p[0], p[1]), "prev_rank", "" + (prev.indexOf(u) + 1)));
                return ok("start_date", fmt(p[0]), "end_date", fmt(p[1] - 1000), "user_list", list);
            }
            case "set_user_like": {
                Backend.User me = b.user(r.s("id")), peer = b.user(r.s("peer_id"));
                if (me == null || peer == null || me == peer) return fail("nouser");
                if (!b.likes.add(me.id + "|" + peer.id)) return fail("already");
                peer.ulike++;
                b.jjim.computeIfAbsent(me.id, k -> new LinkedHashSet<>()).add(peer.id);
                return ok("ulike", "" + peer.ulike);
            }
            case "delete": {
                Backend.User me = b.user(r.s("id"));
                if (me == null || !r.s("ind").equals("" + me.ind)) return fail("none");
                me.hidden = true;
                return ok();
            }
            default:
                return fail("unknown type");
        }
    }

    JSONObject talkInfo(Backend.Req r) {
        switch (r.s("type")) {
            case "get_list_v2": {
                List<JSONObject> all = new ArrayList<>();
                for (int i = b.posts.size() - 1; i >= 0; i--) {
                    Backend.Post p = b.posts.get(i);
                    Backend.User u = b.user(p.user);
                    if (u == null) continue;
                    all.add(b.profile(u, "ind", "" + p.ind, "content", p.content, "photo_url", "", "wtime", fmt(p.time),
                            "hit_count", "" + p.hits, "recommend_count", "" + u.ulike, "allow_chat", u.flags.get("allow_chat"), "before", Backend.before(p.time),
                            "pro_img_confirm", u.flags.get("img_confirm"), "allow_video", u.video ? "y" : "n"));
                }
                int size = b.set.optInt("page_talk");
                return ok("total_page", "" + Backend.pages(all.size(), size), "boardList", new JSONArray(Backend.page(all, r.i("page"), size)));
            }
            case "write": {
                Backend.User me = b.user(r.s("id"));
                if (me == null || r.s("content").trim().isEmpty()) return fail("input");
                int limit = b.set.optInt("talk_daily_limit"), today = 0;
                for (Backend.Post p : b.posts) if (p.user.equals(me.id) && p.time >= period(TODAY)[0]) today++;
                if (today >= limit) return res("limit", "msg", String.format(b.set.optString("talk_limit_msg"), limit));
                Backend.Post p = new Backend.Post();
                p.ind = ++b.seq;
                p.user = me.id;
                p.content = r.s("content");
                p.time = System.currentTimeMillis();
                b.posts.add(p);
                return ok("ind", "" + p.ind);
            }
            case "delete":
                return b.posts.removeIf(p -> ("" + p.ind).equals(r.s("ind")) && p.user.equals(r.s("id"))) ? ok() : fail("none");
            default:
                return fail("unknown type");
        }
    }

    /** The live tab's strip: users of one sex by today's rank points, then likes. */
    JSONObject realTime(Backend.Req r) {
        long[] p = period(TODAY);
        Map<String, Integer> score = new HashMap<>();
        List<Backend.User> l = new ArrayList<>();
        for (Backend.User u : b.users.values())
            if (!u.left && !u.blocked && u.sex.equals(r.s("sex"))) {
                l.add(u);
                score.put(u.id, b.scoreOf(u.id, p[0], p[1]));
            }
        l.sort((x, y) -> !score.get(x.id).equals(score.get(y.id)) ? score.get(y.id) - score.get(x.id) : y.ulike - x.ulike);
        JSONArray list = new JSONArray();
        for (Backend.User u : Backend.page(l, 0, b.set.optInt("realtime_size"))) list.put(b.profile(u, "pro_img_url", u.img));
        return ok("rankingList", list);
    }

    /** The favourites drawer: users I liked. */
    JSONObject notiArea(Backend.Req r) {
        LinkedHashSet<String> mine = b.jjim.computeIfAbsent(r.s("id"), k -> new LinkedHashSet<>());
        switch (r.s("type")) {
            case "jjim_list": {
                JSONArray list = new JSONArray();
                for (String id : mine) {
                    Backend.User u = b.user(id);
                    if (u != null)
                        list.put(obj("id", u.id, "nickname", u.nickname, "profile_img_url", u.img, "score", "" + u.ulike,
                                "sex", u.sex, "age", u.age, "img_confirm", u.flags.get("img_confirm")));
                }
                return ok("jjim_list", list);
            }
            case "jjim_delete":
                return mine.remove(r.s("peer_id")) ? ok() : fail("none");
            default:
                return fail("unknown type");
        }
    }

    private List<Backend.User> ranked(String sex, long from, long to, int max) {
        List<Backend.User> l = new ArrayList<>();
        for (Backend.User u : b.users.values())
            if (!u.left && !u.blocked && (sex.isEmpty() || sex.equals(u.sex)) && b.scoreOf(u.id, from, to) > 0) l.add(u);
        l.sort((x, y) -> b.scoreOf(y.id, from, to) - b.scoreOf(x.id, from, to));
        return Backend.page(l, 0, max);
    }

    private static String sex(String label) {
        return FEMALE.equals(label) || "f".equals(label) ? "f" : MALE.equals(label) || "m".equals(label) ? "m" : "";
    }

    /** {start, end, start of the period before}: today, this week or last week (weeks from Monday). */
    static long[] period(String label) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int days = 1;
        if (THIS_WEEK.equals(label) || LAST_WEEK.equals(label)) {
            days = 7;
            c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            if (LAST_WEEK.equals(label)) c.add(Calendar.DAY_OF_MONTH, -7);
        }
        long start = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, days);
        long end = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, -2 * days);
        return new long[]{start, end, c.getTimeInMillis()};
    }
}
