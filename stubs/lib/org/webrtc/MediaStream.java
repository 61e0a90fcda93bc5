// Stand-in for WebRTC's MediaStream: a labelled set of audio and video tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {

    public final String label;
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();

    MediaStream(String label) {
        this.label = label;
    }

    public void addTrack(AudioTrack track) {
        audioTracks.add(track);
    }

    public void addTrack(VideoTrack track) {
        videoTracks.add(track);
    }
}
