/*
 * Drives one WebRTC call. Every public method queues a task on a private single-thread executor,
 * so tasks run one at a time in call order and each sees the fields set by earlier ones. The
 * expected order is createPeerConnectionFactory, createPeerConnection, then createOffer, or
 * setRemoteDescription followed by createAnswer; remote candidates may arrive at any time, and
 * close ends the call. Results reach the caller through PeerConnectionEvents, forwarded by the two
 * observer classes.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.util.Log;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One call's peer connection: local media, offer/answer and candidates, run on its own thread and
 * reported through PeerConnectionEvents.
 */
public class PeerConnectionClient {
  private static final String TAG = "PCRTCClient";

  /** The call's media settings; this client uses only whether video is on. */
  public static class PeerConnectionParameters {
    public final boolean videoCallEnabled;

    public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
        boolean videoCodecHwAcceleration, boolean captureToTexture, int audioStartBitrate,
        String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES) {
      this.videoCallEnabled = videoCallEnabled;
    }
  }

  public interface PeerConnectionEvents {
    void onLocalDescription(SessionDescription sdp);

    void onIceCandidate(IceCandidate candidate);

    void onIceConnected();

    void onIceDisconnected();

    void onPeerConnectionClosed();

    void onPeerConnectionStatsReady(StatsReport[] reports);

    void onPeerConnectionError(String description);
  }

  /**
   * Also runs the stats task; after close shuts it down, any public call throws
   * RejectedExecutionException.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
  private final PCObserver pcObserver = new PCObserver();
  private final SDPObserver sdpObserver = new SDPObserver();
  private PeerConnectionParameters peerConnectionParameters;
  private PeerConnectionEvents events;
  private PeerConnectionFactory factory;
  private PeerConnection peerConnection;
  private VideoCapturer videoCapturer;
  private VideoRenderer.Callbacks remoteRender;
  /**
   * Non-null until a set-description callback finds a remote description; until then incoming
   * candidates wait here, and after that they go straight to the peer connection.
   */
  private List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
  /**
   * Starts false, so startVideoSource acts only after a stopVideoSource.
   */
  private boolean videoSourceStopped;
  private ScheduledFuture<?> statsTask;

  /** Each call gets its own client and thread. */
  public static PeerConnectionClient getInstance() {
    return new PeerConnectionClient();
  }

  /**
   * The fields are set on the caller's thread. createPeerConnection must come after this, because
   * its task dereferences factory.
   */
  public void createPeerConnectionFactory(Context context,
      PeerConnectionParameters peerConnectionParameters, PeerConnectionEvents events) {
    this.peerConnectionParameters = peerConnectionParameters;
    this.events = events;
    executor.execute(new Runnable() {
      @Override
      public void run() {
        factory = new PeerConnectionFactory();
      }
    });
  }

  public void createPeerConnection(EglBase.Context renderEGLContext, final VideoRenderer.Callbacks localRender,
      VideoRenderer.Callbacks remoteRender, final AppRTCClient.SignalingParameters signalingParameters) {
    // Read later by PCObserver.onAddStream to show the remote video.
    this.remoteRender = remoteRender;
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Only the ICE servers are taken from the signalling parameters here.
        peerConnection = factory.createPeerConnection(signalingParameters.iceServers, pcObserver);
        MediaStream mediaStream = factory.createLocalMediaStream("ARDAMS");
        // The local stream always carries audio; it carries a video track, rendered locally, only
        // when video is enabled.
        if (peerConnectionParameters.videoCallEnabled) {
          videoCapturer = new VideoCapturer();
          videoCapturer.startCapture();
          VideoTrack videoTrack = factory.createVideoTrack("ARDAMSv0");
          videoTrack.addRenderer(new VideoRenderer(localRender));
          mediaStream.addTrack(videoTrack);
        }
        mediaStream.addTrack(factory.createAudioTrack("ARDAMSa0"));
        peerConnection.addStream(mediaStream);
      }
    });
  }

  /**
   * The result arrives in SDPObserver.onCreateSuccess, which reports it and applies it locally.
   */
  public void createOffer() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        peerConnection.createOffer(sdpObserver);
      }
    });
  }

  public void createAnswer() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        peerConnection.createAnswer(sdpObserver);
      }
    });
  }

  public void setRemoteDescription(final SessionDescription sdp) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        peerConnection.setRemoteDescription(sdpObserver, sdp);
      }
    });
  }

  /**
   * A candidate that arrives before the remote description is set is held, and the set that
   * establishes it adds the candidate.
   */
  public void addRemoteIceCandidate(final IceCandidate candidate) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (queuedRemoteCandidates != null) {
          queuedRemoteCandidates.add(candidate);
        } else {
          peerConnection.addIceCandidate(candidate);
        }
      }
    });
  }

  /**
   * Any running stats task is cancelled first, so at most one exists. With periodMs 1000, stats
   * are requested at once and then every second on this same executor thread.
   */
  public void enableStatsEvents(final boolean enable, final int periodMs) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (statsTask != null) {
          statsTask.cancel(false);
          statsTask = null;
        }
        if (enable) {
          statsTask = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
              peerConnection.getStats(new StatsObserver() {
                @Override
                public void onComplete(StatsReport[] reports) {
                  events.onPeerConnectionStatsReady(reports);
                }
              });
            }
          }, 0, periodMs, TimeUnit.MILLISECONDS);
        }
      }
    });
  }

  public void startVideoSource() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Restarts capture only if stopVideoSource stopped it; repeated calls do nothing.
        if (videoCapturer != null && videoSourceStopped) {
          videoCapturer.startCapture();
          videoSourceStopped = false;
        }
      }
    });
  }

  public void stopVideoSource() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (videoCapturer != null && !videoSourceStopped) {
          videoCapturer.stopCapture();
          videoSourceStopped = true;
        }
      }
    });
  }

  public void switchCamera() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (videoCapturer != null) {
          videoCapturer.switchCamera();
        }
      }
    });
  }

  /**
   * Queued behind earlier tasks, so pending work finishes before teardown, and
   * onPeerConnectionClosed is reported last.
   */
  public void close() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (statsTask != null) {
          statsTask.cancel(false);
        }
        if (peerConnection != null) {
          peerConnection.dispose();
          peerConnection = null;
        }
        if (videoCapturer != null) {
          videoCapturer.stopCapture();
          videoCapturer = null;
        }
        factory = null;
        events.onPeerConnectionClosed();
      }
    });
    // Queued tasks, including the one above, still run after shutdown.
    executor.shutdown();
  }

  private class PCObserver implements PeerConnection.Observer {
    @Override
    public void onIceCandidate(IceCandidate candidate) {
      events.onIceCandidate(candidate);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
      Log.d(TAG, "IceConnectionState: " + newState);
      // Only CONNECTED and DISCONNECTED reach events; other states are only logged.
      if (newState == PeerConnection.IceConnectionState.CONNECTED) {
        events.onIceConnected();
      } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
        events.onIceDisconnected();
      }
    }

    @Override
    public void onAddStream(MediaStream stream) {
      // A renderer is attached only when the stream has exactly one video track.
      if (stream.videoTracks.size() == 1) {
        stream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
      }
    }
  }

  private class SDPObserver implements SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription sdp) {
      // The new description is reported for sending before it is applied locally; the set then
      // calls back into onSetSuccess or onSetFailure on this same observer.
      events.onLocalDescription(sdp);
      peerConnection.setLocalDescription(sdpObserver, sdp);
    }

    @Override
    public void onSetSuccess() {
      // Runs after both local and remote sets. For the offerer, setting the local offer leaves the
      // queue alone because no remote description exists yet; setting the answer adds the queued
      // candidates and nulls the list so later ones skip it.
      if (queuedRemoteCandidates != null && peerConnection.getRemoteDescription() != null) {
        for (IceCandidate candidate : queuedRemoteCandidates) {
          peerConnection.addIceCandidate(candidate);
        }
        queuedRemoteCandidates = null;
      }
    }

    @Override
    public void onCreateFailure(String error) {
      events.onPeerConnectionError("createSDP error: " + error);
    }

    @Override
    public void onSetFailure(String error) {
      events.onPeerConnectionError("setSDP error: " + error);
    }
  }
}
