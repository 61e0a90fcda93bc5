// Stand-in for WebRTC's PeerConnection: no media; it writes offer/answer SDP for its streams, makes
// one host candidate per media section once the local description is set, and turns CONNECTED
// once both descriptions are set and a remote candidate is added.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PeerConnection {

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public enum IceConnectionState { NEW, CONNECTED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private static final Random random = new Random();

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean remoteCandidateAdded;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addStream(MediaStream stream) {
        localStreams.add(stream);
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void createOffer(SdpObserver sdpObserver) {
        List<String> kinds = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty()) kinds.add("audio");
            if (!stream.videoTracks.isEmpty()) kinds.add("video");
        }
        // Calls the observer synchronously on the caller's thread, whereas real WebRTC calls back
        // later from its signaling thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(kinds)));
    }

    public void createAnswer(SdpObserver sdpObserver) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("No remote offer to answer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                sdp(mids(remoteDescription))));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        List<String> mids = mids(sdp);
        for (int i = 0; i < mids.size(); i++) {
            // Candidates are reported at once, one loopback host candidate per media section with
            // a random port, while real WebRTC gathers them asynchronously.
            observer.onIceCandidate(new IceCandidate(mids.get(i), i, "candidate:" + (i + 1)
                    + " 1 udp 2122260223 127.0.0.1 " + (50000 + random.nextInt(10000)) + " typ host"));
        }
        checkConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp.type == SessionDescription.Type.ANSWER
                && (localDescription == null || localDescription.type != SessionDescription.Type.OFFER)) {
            sdpObserver.onSetFailure("Answer without a local offer");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        MediaStream remote = new MediaStream("remote");
        for (String mid : mids(sdp)) {
            if (mid.equals("audio")) remote.addTrack(new AudioTrack("remote-audio"));
            if (mid.equals("video")) remote.addTrack(new VideoTrack("remote-video"));
        }
        observer.onAddStream(remote);
        checkConnected();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        remoteCandidateAdded = true;
        checkConnected();
        return true;
    }

    public void getStats(StatsObserver statsObserver) {
        // Reports one fixed candidate-pair entry whose googActiveConnection only mirrors the
        // state, whereas real stats list many reports.
        statsObserver.onComplete(new StatsReport[] {
            new StatsReport("Conn-0", "googCandidatePair", System.currentTimeMillis(),
                    new StatsReport.Value[] {
                        new StatsReport.Value("googActiveConnection",
                                String.valueOf(state == IceConnectionState.CONNECTED))
                    })
        });
    }

    public void dispose() {
        // Only records CLOSED, whereas the real dispose closes and frees the native connection.
        state = IceConnectionState.CLOSED;
    }

    private void checkConnected() {
        if (state == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && remoteCandidateAdded) {
            // Jumps straight from NEW to CONNECTED with no CHECKING step and no real connectivity
            // check.
            state = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(state);
        }
    }

    private String sdp(List<String> kinds) {
        StringBuilder sb = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\nt=0 0\r\n");
        for (String kind : kinds) {
            sb.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF 0\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(kind).append("\r\n");
            String track = null;
            for (MediaStream stream : localStreams) {
                if (kind.equals("audio") && !stream.audioTracks.isEmpty()) {
                    track = stream.label + " " + stream.audioTracks.get(0).id;
                } else if (kind.equals("video") && !stream.videoTracks.isEmpty()) {
                    track = stream.label + " " + stream.videoTracks.get(0).id;
                }
            }
            sb.append(track != null ? "a=sendrecv\r\na=msid:" + track + "\r\n" : "a=recvonly\r\n");
        }
        return sb.toString();
    }

    private static List<String> mids(SessionDescription sdp) {
        List<String> mids = new ArrayList<>();
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("a=mid:")) mids.add(line.substring(6));
        }
        return mids;
    }
}
