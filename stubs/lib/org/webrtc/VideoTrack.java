// Stand-in for WebRTC's VideoTrack: a named video track and the renderers attached to it.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {

    public final String id;
    private final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack(String id) {
        this.id = id;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
