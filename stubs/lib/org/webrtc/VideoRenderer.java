// Stand-in for WebRTC's video renderer: wraps the view a video track draws into (no frames here).
package org.webrtc;

public class VideoRenderer {

    /**
     * Lacks WebRTC's renderFrame.
     */
    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
