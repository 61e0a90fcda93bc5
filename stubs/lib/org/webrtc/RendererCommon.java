// Stand-in for WebRTC's renderer helpers: the scaling types and the renderer event interface.
package org.webrtc;

public class RendererCommon {

    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
}
