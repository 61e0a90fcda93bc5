// Stand-in for api_pointInfo, api_balloonInfo, api_scoreInfo, api_refundInfo and api_purchaseInfo.
package stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static stub.backend.Backend.fail;
import static stub.backend.Backend.fmt;
import static stub.backend.Backend.obj;
import static stub.backend.Backend.ok;
import static stub.backend.Backend.res;

class PointApi {
    private final Backend b;

    PointApi(Backend b) { this.b = b; }

    JSONObject pointInfo(Backend.Req r) {
        switch (r.s("type")) {
            case "get_point_setting":
                return ok("price_msg", "" + b.price("msg"), "price_audio", "" + b.price("audio"), "reward_audio", b.set.optString("reward_audio"),
                        "price_video", "" + b.price("video"), "reward_video", b.set.optString("reward_video"),
                        "price_chat", "" + b.price("chat"), "reward_chat", b.set.optString("reward_chat"),
                        "price_photo", "" + b.price("photo"), "reward_photo", b.set.optString("reward_photo"));
            case "get_inapp_item": {
                JSONArray items = new JSONArray(), all = b.data.optJSONArray("inapp_items");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject o = all.optJSONObject(i);
                    items.put(obj("inappId", o.optString("inappId"), "point", o.optString("point"), "bonus", o.optString("bonus"), "price", o.optString("price")));
                }
                return ok("items", items);
            }
            case "get_history": {
                Backend.User me = b.user(r.s("myId"));
                if (me == null) return res("fail", "total_page", 0, "msg", "nouser");
                List<JSONObject> all = new ArrayList<>();
                for (Backend.Hist h : me.hist)
                    all.add(obj("ind", "" + h.ind, "kind", h.kind, "states", h.states, "points", "" + h.points,
                            "after_points", "" + h.after, "event_time", h.time, "memo", h.memo));
                Collections.reverse(all);
                int size = b.set.optInt("page_history");
                return ok("total_page", Backend.pages(all.size(), size), "data", new JSONArray(Backend.page(all, r.i("page"), size)));
            }
            case "get_point_info_for_chat": {
                Backend.User me = b.user(r.s("myId"));
                if (me == null) return fail("nouser");
                return ok("total_reward", "" + b.chatRewards.getOrDefault(me.id + "|" + r.s("peerId"), 0), "total_point", "" + me.point);
            }
            case "pay_chat": {
                Backend.User me = b.user(r.s("myId")), peer = b.user(r.s("peerId"));
                if (me == null || peer == null) return fail("nouser");
                int total = 0;
                for (Backend.Msg m : b.msgs)
                    if (m.pending && m.from.equals(peer.id) && m.to.equals(me.id)) {
                        m.pending = false;
                        total += b.reward("chat", b.price("chat"));
                    }
                b.pay(me, total, "chat", peer.nickname + ",");
                b.chatRewards.merge(me.id + "|" + peer.id, total, Integer::sum);
                return ok("data", "" + total);
            }
            case "gift": {
                Backend.User me = b.user(r.s("id")), peer = b.user(r.s("giftid"));
                int n = r.i("point");
                if (me == null || peer == null || n <= 0) return fail("input");
                return transfer(me, peer, n, "gift");
            }
            default:
                return fail("unknown type");
        }
    }

    /** Star balloons sent during a call: count x balloon_point from the sender, the reward share to the receiver. */
    JSONObject balloon(Backend.Req r) {
        Backend.User me = b.user(r.s("sendId")), peer = b.user(r.s("receiveId"));
        int n = r.i("balloon_count"), cost = n * b.set.optInt("balloon_point");
        if (me == null || peer == null || n <= 0 || !"send".equals(r.s("type"))) return fail("input");
        return transfer(me, peer, cost, "balloon");
    }

    /** Moves cost from the sender and the kind's reward share to the receiver, who also gains rank points. */
    private JSONObject transfer(Backend.User me, Backend.User peer, int cost, String kind) {
        if (me.point < cost) return res("notenough", "msg", "");
        int reward = b.reward(kind, cost);
        b.pay(me, -cost, kind, peer.nickname + ",");
        b.pay(peer, reward, kind, me.nickname + ",");
        b.addScore(peer.id, reward);
        return ok("msg", "" + reward, "point", "" + me.point);
    }

    /** Per-call charges (the male side pays the price, the other side earns the reward) and rank points. */
    JSONObject score(Backend.Req r) {
        Backend.Call call = b.calls.get(r.s("room_id"));
        boolean offline = call != null && call.ended;
        String mode = "audio".equals(r.s("call_type")) ? "audio" : "video";
        switch (r.s("type")) {
            case "pay_call": {
                Backend.User s = b.user(r.s("sendId")), t = b.user(r.s("receiveId"));
                if (s == null || t == null) return fail("nouser");
                if (offline) return res("offline");
                Backend.User payer = "m".equals(s.sex) ? s : "m".equals(t.sex) ? t : null;
                if (payer == null) return ok();
                Backend.User earner = payer == s ? t : s;
                int price = b.price(mode);
                if (payer.point < price) return res("notenough");
                b.pay(payer, -price, mode, earner.nickname + ",");
                b.pay(earner, b.reward(mode, price), mode, payer.nickname + ",");
                return ok("point", "" + earner.point);
            }
            case "pay_call_vpoint": {
                Backend.User u = b.user(r.s("outId"));
                if (u == null) return fail("nouser");
                if (offline) return res("offline");
                b.addScore(u.id, b.set.optInt("rank_point_per_minute") * Math.max(1, r.i("times")));
                return ok();
            }
            default:
                return fail("unknown type");
        }
    }

    JSONObject refund(Backend.Req r) {
        Backend.User me = b.user(r.s("myId"));
        if (me == null) return fail("nouser");
        int pending = 0;
        for (Backend.Refund x : b.refunds) if (x.user.equals(me.id) && x.status.equals("wait")) pending += x.point;
        switch (r.s("type")) {
            case "get_cash_back_setting":
                return ok("back_percent", b.set.optString("back_percent"), "back_min_value", b.set.optString("back_min_value"));
            case "get_refund_info":
                return ok("refunding", "" + pending);
            case "get_list": {
                JSONArray list = new JSONArray();
                for (int i = b.refunds.size() - 1; i >= 0; i--) {
                    Backend.Refund x = b.refunds.get(i);
                    if (x.user.equals(me.id))
                        list.put(obj("ind", x.ind, "value_bank_account", x.bank + " " + x.account, "point", "" + x.point, "refund_point", "" + x.money,
                                "event_time", x.time, "refund_time", x.refundTime, "status", x.status));
                }
                return ok("data", list);
            }
            case "request_refund": {
                int n = r.i("requestPoint");
                if (n < b.set.optInt("back_min_value")) return fail("min");
                if (pending > 0) return fail("pending");
                if (me.point < n) return res("notenough");
                b.pay(me, -n, "refund", "");
                Backend.Refund x = new Backend.Refund();
                x.ind = ++b.seq;
                x.user = me.id;
                x.point = n;
                x.money = n * b.set.optInt("back_percent") / 10000;
                x.bank = r.s("bank");
                x.account = r.s("account");
                x.time = fmt(System.currentTimeMillis());
                b.refunds.add(x);
                return ok();
            }
            default:
                return fail("unknown type");
        }
    }

    /** A Play purchase report: the package's points and bonus go to the buyer once per order. */
    JSONObject purchase(Backend.Req r) {
        Backend.User me = b.user(r.s("id"));
        if (me == null || !"purchase".equals(r.s("type"))) return fail("input");
        JSONObject info;
        try {
            info = new JSONObject(r.s("purchase_info"));
        } catch (JSONException e) {
            return fail("purchase_info");
        }
        String product = info.optString("productId", info.optString("sku"));
        String order = info.optString("orderId", info.optString("purchaseToken"));
        JSONArray all = b.data.optJSONArray("inapp_items");
        JSONObject item = null;
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).optString("inappId").equals(product)) item = all.optJSONObject(i);
        if (item == null) return fail("product");
        if (!order.isEmpty() && !b.orders.add(order)) return res("succees", "msg", "eee");
        b.pay(me, item.optInt("point") + item.optInt("bonus"), "purchase", product);
        b.log("purchase", r.p);
        return ok("point", "" + me.point);
    }
}
