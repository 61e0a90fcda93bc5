// Stand-in for WebRTC's AudioTrack: a named local or remote audio track (no sound).
package org.webrtc;

public class AudioTrack {

    public final String id;

    AudioTrack(String id) {
        this.id = id;
    }
}
