/*
 * Room signalling run on the given LooperExecutor: public methods and socket callbacks are all
 * queued on it instead of running on the caller's or OkHttp's threads. connectToRoom POSTs a join,
 * turns the JSON reply into SignalingParameters, opens and registers the WebSocket, then reports.
 * Later messages are wrapped as "send" commands on that socket, incoming ones become
 * SignalingEvents calls, and disconnectFromRoom sends bye, closes the socket and POSTs a leave.
 */
package org.bradarex.apprtc;

import android.util.Log;

import org.bradarex.apprtc.util.LooperExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Room signalling: joins a room over HTTP, then passes SDP and ICE messages over a WebSocket.
 * Every message is a JSON object with "type" offer, answer, candidate or bye.
 */
public class WebSocketRTCClient implements AppRTCClient {
  private static final String TAG = "WSRTCClient";
  /**
   * A single OkHttp client, shared by every instance, handles both the HTTP posts and the
   * WebSocket.
   */
  private static final OkHttpClient httpClient = new OkHttpClient();

  private final SignalingEvents events;
  private final LooperExecutor executor;
  private String roomUrl;
  private String roomId;
  private String clientId;
  private WebSocket webSocket;

  public WebSocketRTCClient(SignalingEvents events, LooperExecutor executor) {
    this.events = events;
    this.executor = executor;
    // The executor is started here; disconnectFromRoom requests its stop only after queueing its
    // own task.
    executor.requestStart();
  }

  @Override
  public void connectToRoom(final RoomConnectionParameters connectionParameters) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        connectToRoomInternal(connectionParameters);
      }
    });
  }

  @Override
  public void sendOfferSdp(final SessionDescription sdp) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        sendSdp(sdp);
      }
    });
  }

  @Override
  public void sendAnswerSdp(final SessionDescription sdp) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        sendSdp(sdp);
      }
    });
  }

  @Override
  public void sendLocalIceCandidate(final IceCandidate candidate) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        JSONObject json = new JSONObject();
        put(json, "type", "candidate");
        // label holds the m-line index and id the media id; toCandidate reads the same keys back.
        put(json, "label", candidate.sdpMLineIndex);
        put(json, "id", candidate.sdpMid);
        put(json, "candidate", candidate.sdp);
        send(json.toString());
      }
    });
  }

  @Override
  public void disconnectFromRoom() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (webSocket != null) {
          // The bye must go out before the socket is nulled, because send drops messages once
          // webSocket is null; 1000 is the normal-closure code.
          send("{\"type\":\"bye\"}");
          webSocket.close(1000, null);
          webSocket = null;
        }
        if (clientId != null) {
          // The leave is posted only if the join set clientId; its response is closed unread, and
          // a network failure is only logged.
          try {
            post(roomUrl + "/leave/" + roomId + "/" + clientId).close();
          } catch (IOException e) {
            Log.w(TAG, "Leave failed: " + e);
          }
          clientId = null;
        }
      }
    });
    executor.requestStop();
  }

  private void connectToRoomInternal(RoomConnectionParameters connectionParameters) {
    // Trailing slashes are stripped, so "a/b//" becomes "a/b" before "/join/" is appended.
    roomUrl = connectionParameters.roomUrl.replaceAll("/+$", "");
    roomId = connectionParameters.roomId;
    try (Response response = post(roomUrl + "/join/" + roomId)) {
      if (!response.isSuccessful()) {
        events.onChannelError("Room join failed: HTTP " + response.code());
        return;
      }
      JSONObject json = new JSONObject(response.body().string());
      String result = json.getString("result");
      // Anything other than exactly "SUCCESS" ends the join; a missing key throws and is reported
      // below.
      if (!"SUCCESS".equals(result)) {
        events.onChannelError("Room response error: " + result);
        return;
      }
      JSONObject params = json.getJSONObject("params");
      boolean initiator = params.getBoolean("is_initiator");

      List<PeerConnection.IceServer> iceServers = new ArrayList<>();
      // Optional; when it is absent the server list is empty, and each entry is one server URI
      // string.
      JSONArray servers = params.optJSONArray("ice_servers");
      for (int i = 0; servers != null && i < servers.length(); i++) {
        iceServers.add(new PeerConnection.IceServer(servers.getString(i)));
      }

      SessionDescription offerSdp = null;
      List<IceCandidate> iceCandidates = null;
      // Only the non-initiator reads the room's stored messages. Each message is a JSON object
      // encoded as a string, which is why it is parsed a second time; other message types are
      // skipped, and if there are several offers the last one wins.
      if (!initiator) {
        iceCandidates = new ArrayList<>();
        JSONArray messages = params.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
          JSONObject message = new JSONObject(messages.getString(i));
          String type = message.getString("type");
          if (type.equals("offer")) {
            offerSdp = new SessionDescription(SessionDescription.Type.OFFER, message.getString("sdp"));
          } else if (type.equals("candidate")) {
            iceCandidates.add(toCandidate(message));
          }
        }
      }

      // A missing client_id or wss_url throws JSONException, which is reported below.
      SignalingParameters signalingParameters = new SignalingParameters(iceServers, initiator,
          params.getString("client_id"), params.getString("wss_url"), offerSdp, iceCandidates);
      clientId = signalingParameters.clientId;

      // OkHttp queues sends until the socket opens, so register can go out at once; it is sent
      // unwrapped because it is a command in its own right.
      Request request = new Request.Builder().url(signalingParameters.wssUrl).build();
      webSocket = httpClient.newWebSocket(request, new SocketListener());
      JSONObject register = new JSONObject();
      register.put("cmd", "register");
      register.put("roomid", roomId);
      register.put("clientid", clientId);
      webSocket.send(register.toString());

      // Reported only after webSocket is set, so sends made in response are not dropped.
      events.onConnectedToRoom(signalingParameters);
    } catch (IOException | JSONException e) {
      events.onChannelError("Room connection error: " + e.getMessage());
    }
  }

  private void onSocketMessage(String text) {
    // Messages that arrive after disconnect has nulled the socket are ignored.
    if (webSocket == null) {
      return;
    }
    try {
      JSONObject json = new JSONObject(text);
      String type = json.getString("type");
      if (type.equals("offer") || type.equals("answer")) {
        events.onRemoteDescription(new SessionDescription(
            SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp")));
      } else if (type.equals("candidate")) {
        events.onRemoteIceCandidate(toCandidate(json));
      } else if (type.equals("bye")) {
        events.onChannelClose();
      } else {
        events.onChannelError("Unexpected message: " + text);
      }
    } catch (JSONException e) {
      events.onChannelError("Message error: " + e.getMessage());
    }
  }

  private void sendSdp(SessionDescription sdp) {
    JSONObject json = new JSONObject();
    put(json, "type", sdp.type.canonicalForm());
    put(json, "sdp", sdp.description);
    send(json.toString());
  }

  /**
   * An answer goes out as {"cmd":"send","msg":"{\"type\":\"answer\",...}"}, with the inner message
   * carried as a string.
   */
  private void send(String message) {
    if (webSocket == null) {
      Log.w(TAG, "Not connected, dropped: " + message);
      return;
    }
    JSONObject json = new JSONObject();
    put(json, "cmd", "send");
    put(json, "msg", message);
    webSocket.send(json.toString());
  }

  private Response post(String url) throws IOException {
    Request request = new Request.Builder().url(url).post(RequestBody.create(null, new byte[0])).build();
    return httpClient.newCall(request).execute();
  }

  private static IceCandidate toCandidate(JSONObject json) throws JSONException {
    return new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));
  }

  /**
   * Turns the checked JSONException into an unchecked one, so the Runnables that build messages
   * need no try block.
   */
  private static void put(JSONObject json, String key, Object value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Each callback is re-queued on the executor instead of touching state on OkHttp's thread.
   */
  private class SocketListener extends WebSocketListener {
    @Override
    public void onMessage(WebSocket socket, final String text) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          onSocketMessage(text);
        }
      });
    }

    @Override
    public void onFailure(final WebSocket socket, final Throwable t, Response response) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          // Only a failure of the current socket counts; a failure from a socket already nulled by
          // disconnect is ignored.
          if (webSocket == socket) {
            webSocket = null;
            events.onChannelError("WebSocket error: " + t.getMessage());
          }
        }
      });
    }
  }
}
