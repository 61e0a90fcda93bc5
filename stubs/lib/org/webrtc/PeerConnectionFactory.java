// Stand-in for WebRTC's PeerConnectionFactory: makes peer connections, streams and tracks.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            PeerConnection.Observer observer) {
        // Ignores iceServers, which real WebRTC uses for STUN and TURN.
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    public VideoTrack createVideoTrack(String id) {
        return new VideoTrack(id);
    }
}
