// Stand-in for the app's AppRTC-style room server: HTTP join/leave of two-client rooms and a
// WebSocket that relays each client's messages to the other one.
package stub.roomserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * POST /join/ROOM answers {"result":"SUCCESS","params":{"client_id","is_initiator","wss_url",
 * "ice_servers":[],"messages":[...]}} (or "FULL"); POST /leave/ROOM/CLIENT leaves.
 * On the socket: {"cmd":"register","roomid","clientid"}, then {"cmd":"send","msg":TEXT}; TEXT goes
 * as is to the other client, or waits for it (handed over on its join or register).
 */
public class RoomServer {

    private static class Room {
        final List<String> clients = new ArrayList<>();
        final Map<String, WebSocket> sockets = new HashMap<>();
        final List<String[]> waiting = new ArrayList<>();
    }

    private final Map<String, Room> rooms = new HashMap<>();
    private final HttpServer http;
    private final Relay relay;
    private int nextClientId = 10000001;

    private RoomServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        relay = new Relay(new InetSocketAddress(loopback, 0));
        relay.setReuseAddr(true);
        relay.start();
        try {
            if (!relay.started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("WebSocket server did not start");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/join/", this::join);
        http.createContext("/leave/", this::leave);
        http.start();
    }

    public static RoomServer start(int port) throws IOException {
        return new RoomServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void join(HttpExchange exchange) throws IOException {
        String roomId = exchange.getRequestURI().getPath().substring("/join/".length());
        JSONObject answer = new JSONObject();
        try {
            synchronized (this) {
                Room room = rooms.computeIfAbsent(roomId, k -> new Room());
                if (room.clients.size() >= 2) {
                    answer.put("result", "FULL");
                } else {
                    String clientId = String.valueOf(nextClientId++);
                    JSONArray messages = new JSONArray();
                    for (String[] message : room.waiting) {
                        messages.put(message[1]);
                    }
                    room.waiting.clear();
                    JSONObject params = new JSONObject();
                    params.put("client_id", clientId);
                    params.put("is_initiator", room.clients.isEmpty());
                    params.put("wss_url", "ws://127.0.0.1:" + relay.getPort() + "/");
                    params.put("ice_servers", new JSONArray());
                    params.put("messages", messages);
                    room.clients.add(clientId);
                    answer.put("result", "SUCCESS");
                    answer.put("params", params);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        reply(exchange, answer.toString());
    }

    private void leave(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length == 4) {
            synchronized (this) {
                Room room = rooms.get(parts[2]);
                if (room != null) {
                    String clientId = parts[3];
                    room.clients.remove(clientId);
                    room.sockets.remove(clientId);
                    room.waiting.removeIf(message -> message[0].equals(clientId));
                    if (room.clients.isEmpty()) {
                        rooms.remove(parts[2]);
                    }
                }
            }
        }
        reply(exchange, "{\"result\":\"SUCCESS\"}");
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized void onSocketMessage(WebSocket conn, String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        String cmd = json.getString("cmd");
        if (cmd.equals("register")) {
            String roomId = json.getString("roomid");
            String clientId = json.getString("clientid");
            Room room = rooms.get(roomId);
            if (room == null || !room.clients.contains(clientId)) {
                conn.close(1008, "Not in room");
                return;
            }
            room.sockets.put(clientId, conn);
            conn.setAttachment(new String[] {roomId, clientId});
            for (Iterator<String[]> it = room.waiting.iterator(); it.hasNext(); ) {
                String[] message = it.next();
                if (!message[0].equals(clientId)) {
                    conn.send(message[1]);
                    it.remove();
                }
            }
        } else if (cmd.equals("send")) {
            String[] ids = conn.getAttachment();
            Room room = ids == null ? null : rooms.get(ids[0]);
            if (room == null) {
                conn.close(1008, "Not registered");
                return;
            }
            String msg = json.getString("msg");
            WebSocket other = null;
            for (String clientId : room.clients) {
                if (!clientId.equals(ids[1])) {
                    other = room.sockets.get(clientId);
                }
            }
            if (other != null && other.isOpen()) {
                other.send(msg);
            } else {
                room.waiting.add(new String[] {ids[1], msg});
            }
        }
    }

    private synchronized void onSocketClose(WebSocket conn) {
        String[] ids = conn.getAttachment();
        Room room = ids == null ? null : rooms.get(ids[0]);
        if (room != null && room.sockets.get(ids[1]) == conn) {
            room.sockets.remove(ids[1]);
        }
    }

    private class Relay extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Relay(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                onSocketMessage(conn, message);
            } catch (JSONException e) {
                conn.close(1003, "Bad message");
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            onSocketClose(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }
    }
}
