// Stand-in for WebRTC's camera capturer: there is no camera here, so starting, stopping and switching change nothing.
package org.webrtc;

public class VideoCapturer {

    public void startCapture() {
    }

    public void stopCapture() {
    }

    public void switchCamera() {
    }
}
