/*
 * Contract between a call and its signalling channel. connectToRoom leads to SignalingParameters
 * delivered through onConnectedToRoom. After that, SDP and ICE candidates go out through the send
 * methods and come in through the other events, until disconnectFromRoom is called.
 */
package org.bradarex.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * Signalling to the other side of a call through a room server.
 */
public interface AppRTCClient {

  class RoomConnectionParameters {
    public final String roomUrl;
    public final String roomId;

    public RoomConnectionParameters(String roomUrl, String roomId, boolean loopback) {
      this.roomUrl = roomUrl;
      this.roomId = roomId;
    }
  }

  /**
   * Result of joining a room; in WebSocketRTCClient, offerSdp and iceCandidates are null for the
   * initiator and are filled from the room's stored messages for the other side.
   */
  class SignalingParameters {
    public final List<PeerConnection.IceServer> iceServers;
    public final boolean initiator;
    public final String clientId;
    public final String wssUrl;
    public final SessionDescription offerSdp;
    public final List<IceCandidate> iceCandidates;

    public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator,
        String clientId, String wssUrl, SessionDescription offerSdp,
        List<IceCandidate> iceCandidates) {
      this.iceServers = iceServers;
      this.initiator = initiator;
      this.clientId = clientId;
      this.wssUrl = wssUrl;
      this.offerSdp = offerSdp;
      this.iceCandidates = iceCandidates;
    }
  }

  /**
   * WebSocketRTCClient calls these from its executor.
   */
  interface SignalingEvents {
    void onConnectedToRoom(SignalingParameters params);

    void onRemoteDescription(SessionDescription sdp);

    void onRemoteIceCandidate(IceCandidate candidate);

    /**
     * Raised when the peer sends bye; onChannelError carries a readable description of join,
     * socket or message failures.
     */
    void onChannelClose();

    void onChannelError(String description);
  }

  void connectToRoom(RoomConnectionParameters connectionParameters);

  void sendOfferSdp(SessionDescription sdp);

  void sendAnswerSdp(SessionDescription sdp);

  void sendLocalIceCandidate(IceCandidate candidate);

  void disconnectFromRoom();
}
