// Stand-in for WebRTC's camera capturer: tracks which camera is chosen and whether it runs.
package org.webrtc;

public class VideoCapturer {

    private boolean frontFacing = true;
    private boolean capturing;

    public void startCapture() {
        capturing = true;
    }

    public void stopCapture() {
        capturing = false;
    }

    public void switchCamera() {
        frontFacing = !frontFacing;
    }
}
