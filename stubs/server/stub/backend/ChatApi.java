// Stand-in for api_chatInfo, api_newMessage, api_friendInfo, api_fcmPush and api_videoInfo.
package stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stub.backend.Backend.fail;
import static stub.backend.Backend.fmt;
import static stub.backend.Backend.obj;
import static stub.backend.Backend.ok;
import static stub.backend.Backend.res;

/**
 * Serves chat rooms, friend and block relations, push relays and call signalling from Backend's
 * shared collections, inside the lock Backend.serve takes. Rooms are not stored: conv filters the
 * one message list by the two ids. visible then drops what the viewer cleared by leaving, and what
 * was hidden from a receiver who blocks the sender, though the sender still sees it. Paid sends
 * check and deduct points through Backend.pay before the message is added.
 */
class ChatApi {
    private final Backend b;

    ChatApi(Backend b) { this.b = b; }

    JSONObject chatInfo(Backend.Req r) {
        String myId = r.p.containsKey("myId") ? r.s("myId") : r.s("id");
        Backend.User me = b.user(myId);
        if (me == null) return fail("nouser");
        switch (r.s("type")) {
            case "get_chat_room_v2": return rooms(me, r);
            case "get_chat": return chat(me, r);
            case "send": return send(me, r);
            case "send_photo": return photo(me, r);
            case "chat_room_out":
                if (b.users.get(r.s("peer_id")) == null) return fail("none");
                leave(me, r.s("peer_id"));
                return ok();
            case "chat_room_out_all":
                for (String peer : peers(me.id)) leave(me, peer);
                return ok();
            case "chat_room_read_all":
                for (String peer : peers(me.id)) read(me, peer);
                return ok();
            case "get_is_open":
                return conv(me.id, r.s("targetId")).isEmpty() ? fail("none") : ok();
            default:
                return fail("unknown type");
        }
    }

    private JSONObject rooms(Backend.User me, Backend.Req r) {
        List<JSONObject> all = new ArrayList<>();
        for (String peerId : peers(me.id)) {
            Backend.User p = b.users.get(peerId);
            if (p == null) continue;
            boolean friend = false;
            for (Backend.Rel x : b.rels) if (x.type.equals("friend") && x.owner.equals(me.id) && x.peer.equals(peerId)) friend = true;
            if ("1".equals(r.s("is_friend")) && !friend) continue;
            List<Backend.Msg> c = conv(me.id, peerId);
            // c is not empty here, since peers lists only peers with at least one visible message.
            Backend.Msg last = c.get(c.size() - 1);
            int unread = 0, adminUnread = 0;
            for (Backend.Msg m : c) if (m.to.equals(me.id) && !m.read) {
                unread++;
                if (m.from.equals("admin") || m.from.equals("adminchat")) adminUnread++;
            }
            all.add(obj("id", me.id, "peer_id", peerId, "kind", last.from.equals(me.id) ? "send" : "receive",
                    "peer_nickname", p.nickname, "peer_sex", p.sex, "peer_age", p.age, "peer_location", p.location,
                    "peer_profile_img_url", p.img, "content", preview(last), "wtime", fmt(last.time), "read_count", "" + unread,
                    "before", Backend.before(last.time), "ulike", "" + p.ulike, "admin_noread", "" + adminUnread, "is_friend", friend ? "1" : "0",
                    "img_confirm", p.flags.get("img_confirm"), "latitude", p.lat, "longitude", p.lon, "peer_country", p.country));
        }
        int size = b.set.optInt("page_rooms");
        return ok("total_page", Backend.pages(all.size(), size), "roomList", new JSONArray(Backend.page(all, r.i("page"), size)));
    }

    private JSONObject chat(Backend.User me, Backend.Req r) {
        Backend.User peer = b.users.get(r.s("peer_id"));
        if (peer == null) return fail("nouser");
        read(me, peer.id);
        List<Backend.Msg> c = conv(me.id, peer.id), out = new ArrayList<>();
        int first = r.i("first_ind"), last = r.i("last_ind"), size = b.set.optInt("page_chat");
        String firstInd, lastInd;
        if ("before".equals(r.s("kind"))) {
            List<Backend.Msg> older = new ArrayList<>();
            for (Backend.Msg m : c) if (m.ind < first) older.add(m);
            out.addAll(older.subList(Math.max(0, older.size() - size), older.size()));
            firstInd = "" + (out.isEmpty() ? first : out.get(0).ind);
            // last_ind works as a flag that more remain. With 30 older messages and a page size of
            // 20, the newest 20 come back with a nonzero last_ind; with 15, all come back with 0.
            lastInd = older.size() > size ? "" + Math.max(1, last) : "0";
        } else {
            if (last == 0) out.addAll(c.subList(Math.max(0, c.size() - size), c.size()));
            else for (Backend.Msg m : c) if (m.ind > last) out.add(m);
            firstInd = "" + (out.isEmpty() ? (last == 0 ? 0 : first) : out.get(0).ind);
            lastInd = "" + (out.isEmpty() ? last : out.get(out.size() - 1).ind);
        }
        Collections.reverse(out);
        JSONArray list = new JSONArray();
        for (Backend.Msg m : out)
            list.put(obj("ind", "" + m.ind, "id", me.id, "peer_id", peer.id, "type", m.type, "kind", m.from.equals(me.id) ? "send" : "receive",
                    "peer_nickname", peer.nickname, "peer_profile_img_url", peer.img, "peer_profile_thumb_url", peer.img,
                    "content", m.content, "read", m.from.equals(me.id) && !m.read ? "1" : "0", "photo_url", m.photo, "wtime", fmt(m.time)));
        return ok("first_ind", firstInd, "last_ind", lastInd, "chatList", list);
    }

    private JSONObject send(Backend.User me, Backend.Req r) {
        Backend.User peer = b.user(r.s("peer_id"));
        if (peer == null) return fail("nouser");
        if (b.blocks(me.id, peer.id)) return res("userblock");
        boolean silent = b.blocks(peer.id, me.id);
        // When the peer blocks the sender, no price is taken and the message is hidden from the
        // peer; the reply's msg is block.
        boolean wait = "wait".equals(r.s("pay_type")) && !silent;
        if (wait) {
            int price = b.price("chat");
            if (me.point < price) return res("notenough");
            b.pay(me, -price, "chat", peer.nickname + ",");
        }
        Backend.Msg m = add(me.id, peer.id, r.s("kind").isEmpty() ? "text" : r.s("kind"), r.s("content"), "");
        m.pending = wait;
        if (silent) m.hideFor = peer.id;
        return ok("msg", silent ? "block" : "", "insert_ind", "" + m.ind, "point", "" + me.point);
    }

    private JSONObject photo(Backend.User me, Backend.Req r) {
        Backend.User peer = b.user(r.s("peer_id"));
        if (peer == null || r.file == null) return fail("input");
        if (b.blocks(me.id, peer.id)) return res("userblock");
        boolean silent = b.blocks(peer.id, me.id);
        // Only a male sender to a female peer pays, and the peer then earns the reward share of
        // the price.
        boolean paid = "m".equals(me.sex) && "f".equals(peer.sex) && !silent;
        int price = b.price("photo");
        if (paid && me.point < price) return res("notenough");
        String url = b.store(r.fileName.isEmpty() ? r.s("photo_name") : r.fileName, r.file);
        if (paid) {
            b.pay(me, -price, "photo", peer.nickname + ",");
            b.pay(peer, b.reward("photo", price), "photo", me.nickname + ",");
        }
        Backend.Msg m = add(me.id, peer.id, "photo", "", url);
        if (silent) m.hideFor = peer.id;
        return ok("msg", silent ? "block" : "", "insert_ind", "" + m.ind, "photo_url", url);
    }

    /** The community "send a message" (DialogSendTalk): paid by the sender, opens the room, pushes the peer. */
    JSONObject newMessage(Backend.Req r) {
        Backend.User me = b.user(r.s("id")), peer = b.user(r.s("peer_id"));
        if (me == null || peer == null || r.s("content").isEmpty()) return fail("input");
        if (b.blocks(me.id, peer.id) || b.blocks(peer.id, me.id)) return res("userblock");
        int price = b.price("msg");
        if (me.point < price) return res("notenough");
        int reward = b.reward("msg", price);
        b.pay(me, -price, "msg", peer.nickname + ",");
        b.pay(peer, reward, "msg", me.nickname + ",");
        Backend.Msg m = add(me.id, peer.id, "text", r.s("content"), "");
        b.push(peer.id, "send_chat_contents", me, "point", "" + reward);
        return ok("point", "" + me.point, "insert_ind", "" + m.ind);
    }

    JSONObject friendInfo(Backend.Req r) {
        String id = r.s("id"), peerId = r.s("peer_id");
        switch (r.s("type")) {
            case "add": {
                Backend.User me = b.user(id), peer = b.user(peerId);
                if (me == null || peer == null || id.equals(peerId)) return fail("nouser");
                for (Backend.Rel x : b.rels) if (x.type.equals("friend") && x.owner.equals(id) && x.peer.equals(peerId)) return fail("exist");
                rel(id, peerId, "friend");
                return ok();
            }
            case "delete":
                // Removes every relation from id to peer_id, friend or block alike.
                return b.rels.removeIf(x -> x.owner.equals(id) && x.peer.equals(peerId)) ? ok() : fail("none");
            case "block": {
                Backend.User me = b.user(id), peer = b.user(peerId);
                if (me == null || peer == null || id.equals(peerId)) return fail("nouser");
                b.rels.removeIf(x -> x.type.equals("friend") && x.owner.equals(id) && x.peer.equals(peerId));
                if (!b.blocks(id, peerId)) rel(id, peerId, "block");
                b.push(peerId, "block_add", me);
                return ok();
            }
            case "block_clear":
                int ind = r.i("ind");
                return b.rels.removeIf(x -> x.type.equals("block") && x.ind == ind) ? ok() : fail("none");
            case "get_list": {
                String type = r.s("stype").isEmpty() ? "friend" : r.s("stype");
                List<JSONObject> all = new ArrayList<>();
                for (Backend.Rel x : b.rels) {
                    Backend.User p = b.user(x.peer);
                    if (x.owner.equals(id) && x.type.equals(type) && p != null) all.add(b.profile(p, "ind", "" + x.ind));
                }
                Collections.reverse(all);
                int size = b.set.optInt("page_friends");
                return ok("total_page", "" + Backend.pages(all.size(), size), "friendList", new JSONArray(Backend.page(all, r.i("page"), size)));
            }
            default:
                return fail("unknown type");
        }
    }

    /** Relays the app's own pushes (chat, point events, refusals, busy) to friendUserId. */
    JSONObject fcmPush(Backend.Req r) {
        String to = r.s("friendUserId");
        if (r.s("type").isEmpty() || b.users.get(to) == null) return fail("nouser");
        b.push(to, r.s("type"), b.users.get(r.s("calluserid")), "calluserid", r.s("calluserid"),
                "callnickname", r.s("callnickname"), "callkind", r.s("callkind"), "sex", r.s("callusersex"),
                "age", r.s("calluserage"), "point", r.s("point").isEmpty() ? "0" : r.s("point"));
        return ok();
    }

    JSONObject videoInfo(Backend.Req r) {
        Backend.User me = b.user(r.s("id"));
        if (me == null) return fail("nouser");
        switch (r.s("type")) {
            case "send": {
                Backend.User peer = b.user(r.s("peer_id"));
                if (peer == null || peer.blocked || b.blocks(peer.id, me.id)) return fail("block");
                if (b.inCall(peer.id)) return ok("msg", "videoing");
                if (!peer.video) return ok("msg", "not_video");
                String kind = "audio".equals(r.s("kind")) ? "audio" : "video";
                add(me.id, peer.id, kind, "", "");
                b.push(peer.id, "request_" + kind + "_chat", me);
                return ok("msg", "ok");
            }
            case "receive": {
                Backend.User caller = b.user(r.s("peerid"));
                if (caller == null || r.s("videosockid").isEmpty()) return fail("input");
                String mode = "audio".equals(r.s("kind")) ? "audio" : "video";
                b.push(caller.id, "response_" + mode + "_chat", me, "videosockid", r.s("videosockid"), "callkind", r.s("callkind"));
                return ok();
            }
            case "videostate_v2": {
                String room = r.s("room_id");
                if (room.isEmpty()) return fail("input");
                Backend.Call c = b.calls.get(room);
                if (c == null || "start".equals(r.s("kind"))) {
                    c = new Backend.Call();
                    c.a = me.id;
                    c.b = r.s("peerid");
                    b.calls.put(room, c);
                }
                if ("end".equals(r.s("kind"))) c.ended = true;
                b.log("call", r.p);
                return ok();
            }
            default:
                return fail("unknown type");
        }
    }

    // ---- conversations ----

    Backend.Msg add(String from, String to, String type, String content, String photo) {
        Backend.Msg m = new Backend.Msg();
        m.ind = ++b.seq;
        m.from = from;
        m.to = to;
        m.type = type;
        m.content = content;
        m.photo = photo;
        m.time = System.currentTimeMillis();
        b.msgs.add(m);
        return m;
    }

    private boolean visible(Backend.Msg m, String me, String peer) {
        return m.ind > b.cleared.getOrDefault(me + "|" + peer, 0) && !m.hideFor.equals(me);
    }

    private List<Backend.Msg> conv(String me, String peer) {
        List<Backend.Msg> l = new ArrayList<>();
        for (Backend.Msg m : b.msgs)
            if (((m.from.equals(me) && m.to.equals(peer)) || (m.from.equals(peer) && m.to.equals(me))) && visible(m, me, peer)) l.add(m);
        return l;
    }

    /** The peers of my open rooms, latest message first. */
    private List<String> peers(String me) {
        Map<String, Integer> last = new LinkedHashMap<>();
        for (Backend.Msg m : b.msgs) {
            String peer = m.from.equals(me) ? m.to : m.to.equals(me) ? m.from : null;
            if (peer != null && visible(m, me, peer)) last.put(peer, m.ind);
        }
        List<String> l = new ArrayList<>(last.keySet());
        // Messages are in ascending ind, so each peer keeps its latest ind, and this sort puts the
        // newest room first.
        l.sort((x, y) -> last.get(y) - last.get(x));
        return l;
    }

    private void read(Backend.User me, String peer) {
        boolean changed = false;
        for (Backend.Msg m : b.msgs)
            if (m.from.equals(peer) && m.to.equals(me.id) && !m.read && visible(m, me.id, peer)) m.read = changed = true;
        if (changed) b.push(peer, "peer_read_chat", me);
    }

    private void leave(Backend.User me, String peer) {
        // Marking with the current seq hides every existing message of this room from me only; the
        // peer keeps them.
        b.cleared.put(me.id + "|" + peer, b.seq);
        b.push(peer, "chat_room_out", me);
    }

    private void rel(String owner, String peer, String type) {
        Backend.Rel x = new Backend.Rel();
        x.ind = ++b.seq;
        x.owner = owner;
        x.peer = peer;
        x.type = type;
        b.rels.add(x);
    }

    private static String preview(Backend.Msg m) {
        switch (m.type) {
            case "photo": return "(photo)";
            case "video": return "(video call)";
            case "audio": return "(voice call)";
            default: return m.content;
        }
    }
}
