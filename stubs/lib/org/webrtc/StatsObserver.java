// Stand-in for WebRTC's StatsObserver: receives the reports of a stats request.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
