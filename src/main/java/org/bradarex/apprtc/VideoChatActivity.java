/*
 * Runs one paid audio or video call between the signed-in user and a peer: it builds or reuses a
 * room ID, connects to a WebRTC signaling server, and drives the peer connection through offer,
 * answer and ICE exchange. A one-second Handler tick enforces the waiting timeout before ICE
 * connects and, after it connects, shows elapsed time and triggers point charging or rank updates.
 * A star-balloon gift panel and a broadcast receiver send gifts and animate received ones. Every
 * exit path goes through disconnect(), which releases media objects, stores a call summary in
 * Common, and reports the call end to the server before finishing the screen.
 */
package org.bradarex.apprtc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.felipecsl.gifimageview.library.GifImageView;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.commonlib.BackPressCloseHandler;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.PreferenceMgr;
import com.syvanor.jellycam.commonlib.Utils;
import com.syvanor.jellycam.encrypt.EncryptMgr;
import com.syvanor.jellycam.view.CircleImageView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bradarex.apprtc.util.LooperExecutor;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * Activity for peer connection call setup, call waiting
 * and call view.
 */
public class VideoChatActivity extends Activity
    implements BackPressCloseHandler.BackPressCloseListener, AppRTCClient.SignalingEvents,
               PeerConnectionClient.PeerConnectionEvents {
  private static final String TAG = "CallRTCClient";
  /**
   * Message code for the one-second call tick; the handler reposts it to itself, and disconnect()
   * removes it to stop the loop.
   */
  private static final int WHAT_CODE_PROC = 100;
  /**
   * Interval in milliseconds passed to enableStatsEvents once the call connects.
   */
  private static final int STAT_CALLBACK_PERIOD = 1000;

  /**
   * Callback for the receiving side, fired with the room ID once this device has joined the
   * signaling room.
   */
  public interface VideoChatConnectListener {
    void onReadyVideoChat(String roomId);
  }
  /**
   * Static so another screen can register before this activity starts; onConnectedToRoom skips it
   * when null.
   */
  public static VideoChatConnectListener videoChatConnectListener;

  /**
   * Positions and sizes in percent of the parent PercentFrameLayout: before connecting the local
   * view fills the screen (0,0,100,100); once connected the small view sits at 70% across and 4%
   * down, covering 25% by 25%.
   */
  private static final int LOCAL_X_CONNECTING = 0;
  private static final int LOCAL_Y_CONNECTING = 0;
  private static final int LOCAL_WIDTH_CONNECTING = 100;
  private static final int LOCAL_HEIGHT_CONNECTING = 100;
  private static final int LOCAL_X_CONNECTED = 70;
  private static final int LOCAL_Y_CONNECTED = 4;
  private static final int LOCAL_WIDTH_CONNECTED = 25;
  private static final int LOCAL_HEIGHT_CONNECTED = 25;
  private static final int REMOTE_X = 0;
  private static final int REMOTE_Y = 0;
  private static final int REMOTE_WIDTH = 100;
  private static final int REMOTE_HEIGHT = 100;
  private PeerConnectionClient peerConnectionClient = null;
  private AppRTCClient appRtcClient = null;
  private AppRTCAudioManager audioManager = null;
  private SurfaceViewRenderer localRender = null;
  private SurfaceViewRenderer remoteRender = null;
  /**
   * Holds the remote renderer; connectToRoom adds it.
   */
  private final List<VideoRenderer.Callbacks> remoteRenderers = new ArrayList<>();
  private PercentFrameLayout localRenderLayout;
  private PercentFrameLayout remoteRenderLayout;
  private ScalingType scalingType;
  /**
   * False until onIceConnected; gates the call timer, the waiting timeout and the small-corner
   * layout in updateVideoView.
   */
  private boolean iceConnected = false;
  private AppRTCClient.SignalingParameters signalingParameters;
  private AppRTCClient.RoomConnectionParameters roomConnectionParameters;
  /**
   * Signaling room name; used for the room connection and every start, end, pay and rank request
   * to the server.
   */
  private String newRoomId = null;
  /**
   * Set in startCall; base for the waiting timeout and the delay values logged by the signaling
   * callbacks.
   */
  private long callStartedTimeMs = 0;
  private boolean screencaptureEnabled = false;
  private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
  private String mSocketAddress;
  private boolean useCamera2 = true;
  private boolean captureToTexture = true;

  private BackPressCloseHandler backPressCloseHandler;
  /**
   * True only in "video" mode; passed as the first PeerConnectionParameters argument.
   */
  private Boolean mEnableVideo = true;

  /**
   * Set by reportError so only the first error shows a dialog, and checked by callConnected and
   * the stats callback.
   */
  private boolean isError;

  private String mMyUserID = "";
  private String mMyNickName = "";
  /**
   * Local copy of the user's points; for non-"f" users it is reduced by the call price each charge
   * period and by gifts, and a negative value ends the call.
   */
  private int mMyPoint = 0;
  private String mMySex = "";
  public String mPeerUserID = "";
  private String mPeerNickName = "";
  private String mPeerPhoto = "";
  private String mPeerSex = "";
  private String mPeerAge = "";
  private String mMode, mKind;

  private PreferenceMgr mPref;
  private Context mContext;
  private Toast logToast;
  private boolean isMuteMic = false;
  private boolean isEnableSpeaker = true;

  private Handler mHandler;
  private int mProgressTime = 0;
  /**
   * Call second at which the next charge happens; onCreate replaces the default with the
   * TIME_PAYCALL preference, and each charge adds Common.CYCLE_PAY_TIME.
   */
  private int nextPayTime = 5;
  /**
   * True while the remote view is full screen and the local view is the small one; the swap
   * listener toggles it.
   */
  private boolean m_bIsRemoteFullScreen = true;
  private View.OnClickListener m_smallVideoRenderViewClickListener;
  private boolean isFrontCamera = true;

  private EglBase rootEglBase;

  /**
   * Set in onCreate and cleared in disconnect(), so getInstance() returns null once the call has
   * ended.
   */
  private static VideoChatActivity instance = null;

  /**
   * The three arrays are parallel: index i gives the label, icon and clickable container of
   * star-balloon option i.
   */
  private int[] starTextIds = { R.id.BN_STAR_1, R.id.BN_STAR_2,
          R.id.BN_STAR_3, R.id.BN_STAR_4, R.id.BN_STAR_5, R.id.BN_STAR_6 };
  private int[] starImageIds = { R.id.iv_balloon_1, R.id.iv_balloon_2,
          R.id.iv_balloon_3, R.id.iv_balloon_4, R.id.iv_balloon_5, R.id.iv_balloon_6 };
  private int[] starButtonIds = { R.id.lly_balloon_1, R.id.lly_balloon_2,
          R.id.lly_balloon_3, R.id.lly_balloon_4, R.id.lly_balloon_5, R.id.lly_balloon_6 };

  /**
   * Number of balloon options actually wired; onCreate caps it to the number of entries in the
   * balloon list.
   */
  private int starBtnCnt = 6;
  private int selectedIdx = 0;
  /**
   * Balloon counts parsed from the colon-separated list; the selected entry is the amount sent by
   * sendStarGift.
   */
  private String starList[] = null;

  /**
   * Returns the running call screen, or null before onCreate and after disconnect().
   */
  public static VideoChatActivity getInstance() {
    return instance;
  }

  // Set once the call has ended.
  private boolean isEnd = false;

  /**
   * Sets up the window and UI for the mode, wires the gift panel and the call-tick handler,
   * registers the point receiver, then starts the connection via connectToRoom.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Keeps the screen on and lets the call show over and dismiss the lock screen.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    // FLAG_SECURE outside debug mode keeps the call window out of screenshots and screen
    // recordings.
    if( Common.DEBUG_MODE == false) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    // Published before the connection starts so getInstance() finds this call at once.
    instance = this;
    mContext = this;
    mPref = new PreferenceMgr(getApplicationContext());

    mMyUserID = MainApplication.GetUserID();
    mMyNickName = MainApplication.GetUserNickName();
    mMySex = MainApplication.GetUserSex();

    mPeerUserID = getIntent().getStringExtra("peerid");
    mPeerNickName = getIntent().getStringExtra("peernickname");

    mMode = getIntent().getStringExtra("mode");
    mKind = getIntent().getStringExtra("kind");

    String roomid_external = getIntent().getStringExtra("peer_video_sock_id");

    // Integer.parseInt throws NumberFormatException on a non-numeric point string, which would
    // abort onCreate.
    mMyPoint = Integer.parseInt(MainApplication.GetUserPoint());

    // A non-empty peer_video_sock_id extra means this device joins the caller's room; otherwise it
    // creates a fresh one.
    if (roomid_external != null && roomid_external.length() > 0)
      newRoomId = roomid_external;   // Callee
    else {
      // Caller: build the room ID from the user ID and the current time,
      // with dashes and dots removed.
      newRoomId = mMyUserID + System.currentTimeMillis();
      // Example: user ID "ab-c.d" with time 123 gives "ab-c.d123", then "abc.d123", then
      // "abcd123".
      newRoomId = newRoomId.replaceAll("-","")   ;
      newRoomId = newRoomId.replace(".", "");
    }
    Log.d(TAG, "Room ID: " + newRoomId);

    // The mode selects the layout; both layouts are expected to contain the render views and gift
    // panel that later findViewById calls use.
    if (mMode.equals("video") ){
      setContentView(R.layout.activity_video_chat);
      mEnableVideo = true;
    }else {
      setContentView(R.layout.activity_audio_chat);
      mEnableVideo = false;
    }

    backPressCloseHandler = new BackPressCloseHandler(this,getString(R.string.backpressed_msg),this);

    mPeerPhoto = getIntent().getStringExtra("peerprofileimgurl");
    mPeerSex = getIntent().getStringExtra("peersex");
    mPeerAge = getIntent().getStringExtra("peerage");
    // Placeholder image is the woman picture only when the peer sex is exactly "f"; any other
    // value, including null, uses the man picture.
    int def_pic = "f".equals(mPeerSex) ? R.drawable.default_woman : R.drawable.default_man;

    CircleImageView civ = findViewById(R.id.iv_opp_photo);
    Uri uri_img = null;
    // A parse exception is swallowed, leaving the URI null for Picasso.
    try {
      uri_img = Uri.parse(mPeerPhoto);
    } catch( Exception e) {

    }
    Picasso.get().load(uri_img).fit().placeholder(def_pic).into(civ);
    ((TextView) findViewById(R.id.tv_opp_nickname)).setText(mPeerNickName);
    ((TextView) findViewById(R.id.tv_gift_nickname)).setText(mPeerNickName);

    // Final so the handler below can update it every tick.
    final TextView tvChatTime = findViewById(R.id.tv_chat_time);
    if (mMode.equals("video")) {
      // Video mode shows a waiting overlay with an animated GIF until onIceConnected hides it.
      rlWaiting = findViewById(R.id.ID_RL_WAITING);
      rlWaiting.setVisibility(View.VISIBLE);

      try {
        // If the asset read fails the stack trace is printed and the GIF view stays empty.
        gifData = Utils.readBytes(getAssets().open("phone.gif"));
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (gifData != null) {
        GifImageView gifImageView = findViewById(R.id.ID_GIF_PHONE);
        gifImageView.setBytes(gifData);
        gifImageView.startAnimation();
      }
    } else {
      tvChatTime.setText(getString(R.string.videocall_connecting));
    }

    findViewById(R.id.LL_DLG_STAR_GIFT).setVisibility(View.GONE);

    // Shows only the first colon-separated field of the balloon point setting, e.g. "50:x" shows
    // "50 points...".
    TextView tv = findViewById(R.id.tv_balloon_point);
    if(MainApplication.getBalloonPoint().isEmpty()== false) {
      tv.setText(MainApplication.getBalloonPoint().split(":")[0] +" points are deducted for each star balloon.");
    }

    findViewById(R.id.RL_STAR_GIFT_CLOSE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        findViewById(R.id.LL_DLG_STAR_GIFT).setVisibility(View.GONE);
      }
    });

    findViewById(R.id.BN_SEND_STAR_GIFT).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        findViewById(R.id.LL_DLG_STAR_GIFT).setVisibility(View.GONE);
        sendStarGift();
      }
    });

    // Example: a balloon list "10:30:50" gives starBtnCnt = min(6, 3) = 3, so options 4 to 6 get
    // no listener and no text.
    starList = MainApplication.getBalloonList().split(":");
    starBtnCnt = starTextIds.length;
    starBtnCnt = Math.min(starBtnCnt, starList.length);
    selectedIdx = 0;
    // Option 0 starts selected, matching selectedIdx = 0.
    findViewById(starTextIds[0]).setSelected(true);
    findViewById(starImageIds[selectedIdx]).setSelected(true);

    // Marks the clicked option selected and clears all other wired options, so only one is
    // selected at a time.
    View.OnClickListener starClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        for( int i = 0; i< starBtnCnt; i++) {
          if( starButtonIds[i] == v.getId()) {
            selectedIdx = i;
            findViewById(starTextIds[selectedIdx]).setSelected(true);
            findViewById(starImageIds[selectedIdx]).setSelected(true);
          } else {
            findViewById(starTextIds[i]).setSelected(false);
            findViewById(starImageIds[i]).setSelected(false);
          }
        }
      }
    };

    // Wires only the first starBtnCnt options and fills each label with its balloon count.
    for( int i=0; i< starBtnCnt; i++) {
      findViewById(starButtonIds[i]).setOnClickListener(starClickListener);
      TextView textView = findViewById(starTextIds[i]);
      textView.setText(String.format(getResources().getString(R.string.balloon_count), starList[i]));
    }

    mImgGiftAnimation = findViewById(R.id.gift_animation_img);

    // Reads the first charge second from preferences, keeping 5 when unset.
    nextPayTime = mPref.getValue("TIME_PAYCALL", 5);

    mProgressTime = 0;
    // One-second tick on the main thread; startCall posts the first message, and each tick reposts
    // itself before checking anything else.
    mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Stops the loop once disconnect() has run, because no new message is posted.
        if (isEnd)
          return;

        // Whole seconds since startCall; the first tick runs after startCall sets
        // callStartedTimeMs, since the message is queued on the same looper.
        int sec = (int) ((System.currentTimeMillis() - callStartedTimeMs) / 1000);
        // Rescheduled here, before the timeout check, so the tick keeps running until isEnd is
        // set.
        mHandler.sendEmptyMessageDelayed(WHAT_CODE_PROC, 1000);
        // Waiting timeout: example, with a waiting time of "30" the call ends on the first tick at
        // 31 seconds or more without an ICE connection.
        if (!iceConnected) {
          if (sec > Integer.parseInt(MainApplication.getWaitingTime())) {
            Toast.makeText(VideoChatActivity.this, R.string.waiting_3, Toast.LENGTH_SHORT).show();
            disconnect();
            return;
          }
        }

        // The elapsed-time display and charging advance only after ICE has connected.
        if (msg.what == WHAT_CODE_PROC) {
          if (!iceConnected)
            return;

          // Shows the value before incrementing; example: 75 shows "01 : 15".
          tvChatTime.setText(String.format("%02d : %02d", mProgressTime / 60, mProgressTime % 60));
          mProgressTime += 1;
          // Users whose sex is "f" refresh rank points every 60 seconds and otherwise call payCall
          // on the charge schedule.
          if ("f".equals(mMySex)) {
            // Whole minutes take precedence, so a charge due at the same second runs on the next
            // tick, when mProgressTime >= nextPayTime still holds.
            if (mProgressTime > 0 && mProgressTime % 60 == 0) {
              updateRankPoint();
            } else if (mProgressTime >= nextPayTime) {
              // Example: with nextPayTime 5 and CYCLE_PAY_TIME 60, payCall runs when mProgressTime
              // reaches 5, then 65, 125 and so on.
              payCall();
              nextPayTime += Common.CYCLE_PAY_TIME;
            }
          } else {
            // Other users are charged locally: each period subtracts the call price, and the call
            // ends on the first charge after the balance has gone negative.
            if (mProgressTime >= nextPayTime) {
              if (mMyPoint < 0) {
                // Point is out.
                disconnect();
              } else updateUserPoint();
              // Advanced in both branches, so each period is charged at most once.
              nextPayTime += Common.CYCLE_PAY_TIME;
            }
          }
        }
      }
    };

    // Listens for Common.UPDATE_POINT broadcasts to show the received balloon animation; onDestroy
    // unregisters it.
    IntentFilter filter = new IntentFilter();
    filter.addAction(Common.UPDATE_POINT);
    registerReceiver(mBroadcastReceiver, filter);

    // Must run after setContentView, because it looks up the render views and layouts.
    connectToRoom();
  }

  /**
   * Sends the selected balloon count to the server, and on success notifies the peer via
   * sendGiftPointPush.
   */
  private void sendStarGift() {
    // An out-of-range selection shows the login-required message and ends the call.
    if (selectedIdx < 0 || selectedIdx >= starBtnCnt) {
      Toast.makeText(VideoChatActivity.this, getString(R.string.need_login), Toast.LENGTH_LONG).show();
      disconnect();
      return;
    }

    // Final so the response callback can include the count in the push message.
    final String stars = starList[selectedIdx];
    HttpService hs = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
    // The server charges the balloon; a non-"success" result is shown as not enough points.
    hs.balloonProc("send", "balloon", MainApplication.GetUserID(), mPeerUserID, stars, new HttpService.ResponseListener() {
      @Override
      public void onResponseResult(Boolean bSuccess, String responseData) {
        if (bSuccess) {
          try {
            JSONObject jsonObject = new JSONObject(responseData);
            String result = jsonObject.getString("result");
            // Only a "success" result goes on to the chat push with kind "balloon_send".
            if ("success".equals(result)) {
              sendGiftPointPush("balloon_send", stars, "Balloon " + stars + " pcs");
            } else {
              Toast.makeText(VideoChatActivity.this, R.string.not_enough_points, Toast.LENGTH_SHORT).show();
            }
          } catch (JSONException e) {
            Log.e("debugTag", "5");
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
          }
        } else {
          Log.e("debugTag", "6");
          Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  /**
   * Reports a minute of call time for rank; a reply other than "success" ends the call, while
   * network or JSON failures only show a toast.
   */
  private void updateRankPoint() {
    HttpService hs = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
    hs.updateRankPoint(mMode, mPeerUserID,newRoomId, 0, new HttpService.ResponseListener() {
      @Override
      public void onResponseResult(Boolean bSuccess, String responseData) {
        if (bSuccess) {
          try {
            JSONObject jsonObject = new JSONObject(responseData);
            String result = jsonObject.getString("result");
            if ("success".equals(result)) {

            } else {
              // Any non-success result ends the call.
              disconnect();
            }
          } catch (JSONException e) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  /**
   * Deducts one charge period from the local balance by the video or audio price; no server call
   * is made here.
   */
  private void updateUserPoint() {
    int point = 0;

    if (mMode.equals("video")) {
      point = Integer.parseInt(MainApplication.getVideoPrice());
    } else {
      point = Integer.parseInt(MainApplication.getAudioPrice());
    }

    // Example: balance 100 with video price 30 becomes 70, then 40, 10, -20; the handler ends the
    // call at the next charge after -20.
    mMyPoint -= point;
  }

  /**
   * Server-side charge per period; "offline" or "notenough" ends the call, and only "notenough"
   * selects the low-points message.
   */
  private void payCall() {
    HttpService hs = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
    hs.payCall(mMode, mPeerUserID,newRoomId, 0, new HttpService.ResponseListener() {
      @Override
      public void onResponseResult(Boolean bSuccess, String responseData) {
        if (bSuccess) {
          try {
            JSONObject jsonObject = new JSONObject(responseData);
            String result = jsonObject.getString("result");
            if ("success".equals(result)) {

            } else {
              // Passing the comparison result makes disconnect show the low-points toast just for
              // "notenough".
              if ("offline".equals(result) || "notenough".equals(result)) {
                disconnect("notenough".equals(result));
              } else {
                disconnect();
              }
            }
          } catch (JSONException e) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
            disconnect();
          }
        } else {
          // A network failure only shows a toast; the call continues and the next charge retries.
          Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
        }
      }
    });
  }
  /**
   * Registers the call start with the server for the calling side; any failure, including network
   * and JSON errors, ends the call.
   */
  private void callStart() {
    HttpService hs = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
    hs.sendVideoStartEnd("start", mPeerUserID, newRoomId, mKind, mMode, "0", new HttpService.ResponseListener() {
      @Override
      public void onResponseResult(Boolean bSuccess, String responseData) {
        if (bSuccess) {
          try {
            JSONObject jsonObject = new JSONObject(responseData);
            String result = jsonObject.getString("result");
            if ("success".equals(result)) {

            } else {
              Toast.makeText(mContext, R.string.fail_video_chat, Toast.LENGTH_SHORT).show();
              disconnect();
            }
          } catch (JSONException e) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
            disconnect();
          }
        } else {
          Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
          disconnect();
        }
      }
    });
  }

  /**
   * Reports the end and elapsed seconds to the server, then finishes the screen once the response
   * arrives, whatever its result.
   */
  private void callEnd() {
    HttpService hs = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
    // mProgressTime counts only connected seconds, so a call that never connected reports "0".
    hs.sendVideoStartEnd("end", mPeerUserID, newRoomId, mKind, mMode, mProgressTime + "", new HttpService.ResponseListener() {
      @Override
      public void onResponseResult(Boolean bSuccess, String responseData) {
        if (bSuccess) {
          try {
            JSONObject jsonObject = new JSONObject(responseData);
            String result = jsonObject.getString("result");
            if ("success".equals(result)) {

            } else {
            }
          } catch (JSONException e) {
          }
        }
        // Runs on success, failure and parse errors alike, so every disconnect eventually closes
        // the screen.
        cmdFinish();
      }
    });
  }

  /**
   * Notifies the main screen that the call ended, if it exists, then finishes this activity.
   */
  private void cmdFinish() {
    if(MainActivity.getInstance() != null) {
      Intent intent = new Intent(Common.RESPONSE_VIDEO_AUDIO_END);
      // Limits delivery to dynamically registered receivers.
      intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
      sendBroadcast(intent);
    }
    finish();
  }

  /**
   * Start the call (and start sending data).
   */
  private void startCall() {
    // Guard for a missing signaling client; connectToRoom creates it just before calling here.
    if (appRtcClient == null) {
      Log.e(TAG, "AppRTC client is not allocated for a call.");
      disconnect();
      return;
    }

    // Starts the tick before the timestamp is set; the message is only handled after this method
    // returns on the main thread.
    mHandler.sendEmptyMessage(WHAT_CODE_PROC);
    callStartedTimeMs = System.currentTimeMillis();

    logAndToast("Connecting to: " + roomConnectionParameters.roomUrl);
    appRtcClient.connectToRoom(roomConnectionParameters);

    // Create an audio manager that will take care of audio routing,
    // audio modes, audio device enumeration etc.
    audioManager = AppRTCAudioManager.create(this, new Runnable() {
        @Override
        public void run() {
        }
      });

    // The audio manager must be initialised before the speaker and mute toggles can act on it.
    audioManager.init();
  }

  // Should be called from UI thread
  private void callConnected() {
    // Delay since startCall, logged only.
    final long delta = System.currentTimeMillis() - callStartedTimeMs;
    Log.i(TAG, "Call connected: delay=" + delta + "ms");

    // Skips layout and stats when the call has ended or an error was reported.
    if (peerConnectionClient == null || isError) {
      Log.w(TAG, "Call is connected in closed or error state");
      return;
    }

    // Update video view.
    updateVideoView();

    // Enable statistics callback.
    peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
  }

  /**
   * Ends the call with the normal end message rather than the low-points one.
   */
  private void disconnect() {
    disconnect(false);
  }

  /**
   * Idempotent teardown shared by every exit path; only the first call runs, later ones return at
   * once.
   */
  private void disconnect(Boolean notEnoughPoint) {
    if (isEnd) {
      return;
    }

    // Set first so the tick stops, late signaling callbacks see null clients, and repeated calls
    // return early.
    isEnd = true;
    iceConnected = false;
    instance = null;
    // Drops any pending tick so the timer stops immediately.
    mHandler.removeMessages(WHAT_CODE_PROC);

    // Low points get a different message for "f" users than for others; every other end shows the
    // normal done message.
    if (notEnoughPoint) {
      if (mMySex.equals("f")) {
        Toast.makeText(mContext, R.string.point_small, Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(mContext, R.string.point_small_charge, Toast.LENGTH_SHORT).show();
      }
    } else {
      Toast.makeText(mContext, getString(R.string.videocall_done), Toast.LENGTH_LONG).show();
    }

    // Records when the last call ended, for use elsewhere in the app.
    MainApplication.mLastVchatTime = System.currentTimeMillis();

    // Copies a summary of this call into static Common fields so other screens can use it after
    // this activity finishes.
    Common.vc_room_id = newRoomId;
    Common.vc_peer_id = mPeerUserID;
    Common.vc_peer_nickname = mPeerNickName;
    Common.vc_peer_sex = mPeerSex;
    Common.vc_reviewer_id = mMyUserID;
    Common.vc_reviewer_nickname = mMyNickName;
    Common.vc_reviewer_sex = mMySex;
    Common.vc_seconds = "" + mProgressTime;
    Common.vc_mode = mMode;

    // Each resource is released in its own try block so a failure in one still lets the rest be
    // released.
    try {
      if (localRender != null) {
        localRender.release();
        localRender = null;
      }
    } catch (Exception e) {

    }

    try {
      if (remoteRender != null) {
        remoteRender.release();
        remoteRender = null;
      }
    } catch (Exception e) {

    }

    try {
      if (audioManager != null) {
        audioManager.close();
        audioManager = null;
      }
    } catch (Exception e) {

    }

    try {
      if (appRtcClient != null) {
        appRtcClient.disconnectFromRoom();
        appRtcClient = null;
      }
    } catch (Exception e) {

    }

    try {
      if (peerConnectionClient != null) {
        peerConnectionClient.close();
        peerConnectionClient = null;
      }
    } catch (Exception e) {

    }

    // Server end report last; its callback finishes the activity.
    callEnd();
  }

  // Activity interfaces
  @Override
  public void onPause() {
    // Stops the camera while paused unless screen capture is enabled; peerConnectionClient is null
    // after disconnect, so nothing is done then.
    super.onPause();
    if (peerConnectionClient != null && !screencaptureEnabled) {
      peerConnectionClient.stopVideoSource();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Restarts the camera source stopped in onPause.
    if (peerConnectionClient != null && !screencaptureEnabled) {
      peerConnectionClient.startVideoSource();
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open gift panel and goes no further.
    if (findViewById(R.id.LL_DLG_STAR_GIFT).getVisibility() == View.VISIBLE) {
      findViewById(R.id.LL_DLG_STAR_GIFT).setVisibility(View.GONE);
      return;
    }

    // Otherwise defers to the close handler, which calls onBackPressClose to end the call.
    backPressCloseHandler.onBackPressed();
  }

  @Override
  public void onBackPressClose() {
    // Ends the call when the back-press handler decides to close.
    disconnect();
  }

  @Override
  public void onDestroy() {
    // The receiver field is always initialised, so it is unregistered here after onCreate
    // registered it.
    if(mBroadcastReceiver != null) {
      VideoChatActivity.this.unregisterReceiver(mBroadcastReceiver);
    }

    // Ensures teardown if the activity is destroyed without a prior hang-up; otherwise isEnd makes
    // this a no-op.
    disconnect();

    try {
      if (logToast != null) {
        logToast.cancel();
      }

      // The shared EGL context is released only after disconnect() has released the renderers that
      // used it.
      if(rootEglBase != null) {
        rootEglBase.release();
      }
    }catch (Exception e) {

    }

    super.onDestroy();
  }

  public void onClickCallEnd(View v) {
    disconnect();
  }

  public void onClickSound(View v) {
    // Toggles the speaker and updates the icon; the flag flips even before the audio manager
    // exists.
    isEnableSpeaker = !isEnableSpeaker;
    if (audioManager != null) {
      audioManager.setSpeakerphoneOn(isEnableSpeaker);
    }

    // The two layouts use different views and apply the icon as image or as background.
    if (mMode.equals("video")) {
      if (isEnableSpeaker) {
        ((ImageView) findViewById(R.id.iv_bottom_speaker)).setImageResource(R.drawable.btn_speaker);
      } else {
        ((ImageView) findViewById(R.id.iv_bottom_speaker)).setImageResource(R.drawable.btn_speaker_off);
      }
    } else {
      if (isEnableSpeaker) {
        ((ImageView) findViewById(R.id.bn_speaker)).setBackgroundResource(R.drawable.btn_speaker);
      } else {
        ((ImageView) findViewById(R.id.bn_speaker)).setBackgroundResource(R.drawable.btn_speaker_off);
      }
    }
  }

  public void onClickMic(View v) {
    // Toggles microphone mute; the flag flips even when no audio manager exists yet.
    isMuteMic = !isMuteMic;
    if (audioManager != null) {
      audioManager.setMicrophoneMute(isMuteMic);
    }

    if (mMode.equals("video")) {
      if (isMuteMic) {
        ((ImageView) findViewById(R.id.iv_bottom_mic)).setImageResource(R.drawable.btn_mic_off);
      } else {
        ((ImageView) findViewById(R.id.iv_bottom_mic)).setImageResource(R.drawable.btn_mic);
      }
    } else {
      if (isMuteMic) {
        ((ImageView) findViewById(R.id.bn_mic)).setBackgroundResource(R.drawable.btn_mic_off);
      } else {
        ((ImageView) findViewById(R.id.bn_mic)).setBackgroundResource(R.drawable.btn_mic);
      }
    }
  }

  public void onClickSendGift(View v) {
    findViewById(R.id.LL_DLG_STAR_GIFT).setVisibility(View.VISIBLE);
  }

  public void onClickSwitchCamera(View v) {
    if (peerConnectionClient != null){
      // Tracks the camera direction so updateVideoView mirrors only the front-facing preview.
      isFrontCamera = !isFrontCamera;
      peerConnectionClient.switchCamera();
    }
  }

  // Function for gift point consuming.
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A result without data is ignored, and the super call is then skipped too.
    if (data == null)
      return;

    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // Request code 20010 with RESULT_SEND_GIFT_OK carries the spent gift points in the "point"
      // extra.
      case 20010: {
        if (requestCode == 20010 && resultCode == Common.RESULT_SEND_GIFT_OK) {
          String strData = data.getStringExtra("point");
          sendGiftPointPush("gift_send", strData, getString(R.string.send_gift, strData));

          // Only "m" users have the gift cost deducted locally; a negative balance ends the call.
          if (mMySex.equals("m")) {
            mMyPoint -= Integer.parseInt(strData);
            if (mMyPoint < 0) {
              disconnect();
            }
          }
        }
      } break;
    }
  }

  /**
   * Posts a chat message of the given kind to the peer, toasts the sent amount on success, then
   * sends a push notification unless the server replies "block".
   */
  private void sendGiftPointPush(final String kind, final String point, String message) {
    HttpService hs = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
    // The chat API call must succeed before any push is attempted.
    hs.sendChatAPI(mMyUserID, mPeerUserID, kind, "no", message, "", new HttpService.ResponseListener() {
      @Override
      public void onResponseResult(Boolean bSuccess, String responseData) {
        if (bSuccess) {
          try {
            JSONObject jsonObject = new JSONObject(responseData);
            String result = jsonObject.getString("result");
            if ("success".equals(result)) {
              // Only the two known kinds show a toast; any other kind skips straight to the push
              // step.
              if (kind.equals("gift_send")) {
                Toast.makeText(mContext, String.format(getResources().getString(R.string.send_gift_send), point), Toast.LENGTH_SHORT).show();
              } else if (kind.equals("balloon_send")) {
                Toast.makeText(mContext, String.format(getResources().getString(R.string.send_balloon_send), point), Toast.LENGTH_SHORT).show();
              }

              // A "msg" of "block" suppresses the push to the peer; a missing "msg" key throws and
              // lands in the JSON error toast.
              String isBlock = jsonObject.getString("msg");
              if (!"block".equals(isBlock)) {
                HttpService hs = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
                hs.sendFCM("point_working", mMyNickName, mMyUserID, kind, point, mPeerUserID, new HttpService.ResponseListener() {
                  @Override
                  public void onResponseResult(Boolean bSuccess, String responseData) {
                    if (bSuccess) {
                      try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        String result = jsonObject.getString("result");
                        if ("success".equals(result)) {

                        } else {
                          new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                                  .setTitle(getResources().getString(R.string.fail))
                                  .setMessage(getResources().getString(R.string.send_memo_fail)).setPositiveButton(getResources().getString(R.string.ok), null).show();
                        }
                      } catch (JSONException e) {
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                      }
                    } else {
                      Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                    }
                  }
                });
              }
            } else {
              new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                      .setTitle(getResources().getString(R.string.fail))
                      .setMessage(getResources().getString(R.string.send_memo_fail)).setPositiveButton(getResources().getString(R.string.ok), null).show();
            }
          } catch (JSONException e) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  // Animation for gift.
  private ImageView mImgGiftAnimation;    // balloon animation
  /**
   * Shows a gift image and closes the gift panel; with a delay of 0 the image stays shown and
   * unanimated, otherwise it animates and hides after the delay in milliseconds.
   */
  private void showGiftAnimation(int resId, int delayTime) {
    // Show a gift animation
    mImgGiftAnimation.setImageResource(resId);
    mImgGiftAnimation.setVisibility(View.VISIBLE);
    findViewById(R.id.LL_DLG_STAR_GIFT).setVisibility(View.GONE);

    // Zero means no animation and no auto-hide.
    if (delayTime == 0) {
      return;
    }

    Animation regularAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.balloon_animation);
    mImgGiftAnimation.startAnimation(regularAnimation);

    // Hides the image after the delay on the main thread.
    new Handler().postDelayed(new Runnable() {
      public void run() {
        mImgGiftAnimation.setVisibility(View.GONE);
      }
    }, delayTime);
  }

  /**
   * Waiting overlay and GIF bytes, used only in video mode.
   */
  private RelativeLayout rlWaiting;
  private byte[] gifData;

  /**
   * Shows the matching balloon animation when a point update is broadcast.
   */
  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only UPDATE_POINT is handled, matching the filter registered in onCreate.
      if (intent.getAction().equals(Common.UPDATE_POINT)) {
        String kind = intent.getStringExtra("kind");
        String point = intent.getStringExtra("point");

        // Pads or truncates the list to six entries; missing entries become null, and equals(null)
        // is false, so they never match.
        String balloons[] = Arrays.copyOf(MainApplication.getBalloonList().split(":"), 6);
        // Example: list "10:30" and point "30" match index 1 and show balloons_2 for 2000 ms.
        if (point.equals(balloons[0])) {
          showGiftAnimation(R.drawable.balloon_1, 2000);
        } else if (point.equals(balloons[1])) {
          showGiftAnimation(R.drawable.balloons_2, 2000);
        } else if (point.equals(balloons[2])) {
          showGiftAnimation(R.drawable.balloons_3, 2000);
        } else if (point.equals(balloons[3])) {
          showGiftAnimation(R.drawable.balloons_4, 2000);
        } else if (point.equals(balloons[4])) {
          showGiftAnimation(R.drawable.balloons_5, 2000);
        } else if (point.equals(balloons[5])) {
          showGiftAnimation(R.drawable.balloons_6, 2000);
        }

        // Shown for every update, even when no balloon entry matched.
        Toast.makeText(mContext, String.format(getResources().getString(R.string.send_balloon_presented), point), Toast.LENGTH_SHORT).show();
      }
    }
  };

  // Progress messages are not shown.
  private void logAndToast(String msg) {
  }

  /**
   * Creates renderers and clients and joins the signaling room; must run after setContentView and
   * before any signaling callback.
   */
  private void connectToRoom()
  {
    // Resets the end flag so the tick and disconnect work for this call.
    isEnd = false;

    // Server address from preferences, falling back to the built-in AppRTC URL.
    mSocketAddress = mPref.getValue("RTC_SERVER_INFO", HttpService.HTTP_APPRTC_URL);

    iceConnected = false;
    signalingParameters = null;
    scalingType = ScalingType.SCALE_ASPECT_FILL;

    // Create UI controls.
    localRender = findViewById(R.id.local_video_view);
    remoteRender = findViewById(R.id.remote_video_view);
    localRenderLayout = findViewById(R.id.local_video_layout);
    remoteRenderLayout = findViewById(R.id.remote_video_layout);

    // The remote renderer is listed here for the peer connection's remote output.
    remoteRenderers.add(remoteRender);
    // Swaps the full-screen and the small video view on click.
    m_smallVideoRenderViewClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (localRender == null || remoteRender == null) {
          return;
        }
        // Swaps which view is full screen; the click listener moves to whichever view becomes
        // small, so only the small view responds.
        m_bIsRemoteFullScreen = !m_bIsRemoteFullScreen;
        if (m_bIsRemoteFullScreen) {
          localRender.setOnClickListener(m_smallVideoRenderViewClickListener);
          remoteRender.setOnClickListener(null);
          localRenderLayout.bringToFront();
          localRender.setVisibility(View.GONE);
          remoteRender.setVisibility(View.GONE);
          // Views are detached and reattached because a SurfaceView applies its media-overlay
          // order when attached to the window.
          localRenderLayout.removeView(localRender);
          remoteRenderLayout.removeView(remoteRender);
          // The small view must be the media overlay so its surface draws above the full-screen
          // one.
          localRender.setZOrderMediaOverlay(true);
          remoteRender.setZOrderMediaOverlay(false);
          localRenderLayout.addView(localRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          remoteRenderLayout.addView(remoteRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

          localRender.setVisibility(View.VISIBLE);
          remoteRender.setVisibility(View.VISIBLE);
        } else {
          localRender.setOnClickListener(null);
          remoteRender.setOnClickListener(m_smallVideoRenderViewClickListener);
          remoteRenderLayout.bringToFront();
          localRender.setVisibility(View.GONE);
          remoteRender.setVisibility(View.GONE);
          localRenderLayout.removeView(localRender);
          remoteRenderLayout.removeView(remoteRender);
          localRender.setZOrderMediaOverlay(false);
          remoteRender.setZOrderMediaOverlay(true);
          localRenderLayout.addView(localRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          remoteRenderLayout.addView(remoteRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

          localRender.setVisibility(View.VISIBLE);
          remoteRender.setVisibility(View.VISIBLE);
        }

        updateVideoView();
      }
    };
    // Initially the local view is the small one, so it gets the swap listener.
    localRender.setOnClickListener(m_smallVideoRenderViewClickListener);

    // Create video renderers.
    rootEglBase = EglBase.create();
    // Both renderers share one EGL context, which createPeerConnection uses too.
    localRender.init(rootEglBase.getEglBaseContext(), null);
    remoteRender.init(rootEglBase.getEglBaseContext(), null);
    localRender.setZOrderMediaOverlay(true);
    remoteRender.setZOrderMediaOverlay(false);
    updateVideoView();

    // Parses the server address into the room URL passed to the room connection parameters.
    Uri roomUri = Uri.parse(mSocketAddress);

    // Check for mandatory parameters.
    if (roomUri == null) {
      logAndToast("FATAL ERROR: Missing URL to connect to.");
      setResult(RESULT_CANCELED);
      disconnect();
      return;
    }

    // Video follows the call mode; VP8 and OPUS are the named video and audio codecs.
    peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
            mEnableVideo, false, false,
            0, 0, 0, 1700,
            "VP8", true, false,
            32, "OPUS", false, false,
            false);
    Log.d(TAG, "VIDEO_FILE: '" + false + "'");
    // Create connection client.
    appRtcClient = new WebSocketRTCClient(this, new LooperExecutor());

    // Create connection parameters.
    roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(roomUri.toString(), newRoomId, false);

    // Create peer connection client.
    peerConnectionClient = PeerConnectionClient.getInstance();
    // The factory is created with this activity as the event listener before startCall joins the
    // room.
    peerConnectionClient.createPeerConnectionFactory(
            this, peerConnectionParameters, VideoChatActivity.this);

    // Joins the room; the peer connection itself is created in onConnectedToRoomInternal.
    startCall();
  }

  /**
   * Positions both render layouts from the swap flag and connection state, sets scaling, and
   * mirrors the local preview only for the front camera.
   */
  private void updateVideoView() {
    // Remote full screen: until ICE connects the local preview also fills the screen; after that
    // it shrinks to the 25% corner.
    if (m_bIsRemoteFullScreen) {
      remoteRenderLayout.setPosition(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT);
      remoteRender.setScalingType(scalingType);
      remoteRender.setMirror(false);

      if (iceConnected) {
        localRenderLayout.setPosition(
                LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED);
        localRender.setScalingType(ScalingType.SCALE_ASPECT_FILL);
      } else {
        localRenderLayout.setPosition(
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
        localRender.setScalingType(scalingType);
      }
    } else {
      // Swapped: the remote view takes the corner and the local view fills the screen.
      remoteRenderLayout.setPosition(
              LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED);
      remoteRender.setScalingType(ScalingType.SCALE_ASPECT_FILL);
      remoteRender.setMirror(false);

      if (iceConnected) {
        localRenderLayout.setPosition(
                REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT);
        localRender.setScalingType(scalingType);

      } else {
        localRenderLayout.setPosition(
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
        localRender.setScalingType(scalingType);
      }
    }

    // Mirroring is applied on every update, so switching camera takes effect at the next layout
    // update.
    if (isFrontCamera) {
      localRender.setMirror(true);
    } else {
      localRender.setMirror(false);

    }
    // Asks both views to lay out again with the new positions.
    localRender.requestLayout();
    remoteRender.requestLayout();
  }

  /**
   * Shows a non-cancelable error dialog whose OK button ends the call.
   */
  private void disconnectWithErrorMessage(final String errorMessage) {
    Log.e(TAG, "Critical error: " + errorMessage);

    // Used when the error text is empty.
    String title = "KKK UNKNOWN";

    // Debuggable builds show the raw message; other builds show it passed through
    // EncryptMgr.encrypt.
    if (!TextUtils.isEmpty(errorMessage)) {
      if( Utils.isDebuggable(this) == true) {
        title = errorMessage;
      } else {
        title = EncryptMgr.encrypt(errorMessage);
      }
    }

    // setCancelable(false) makes the OK button the only way to dismiss the dialog, so every shown
    // error ends the call.
    new AlertDialog.Builder(this)
        .setTitle("Connection error")
        .setMessage(title)
        .setCancelable(false)
        .setNeutralButton(R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                disconnect();
              }
            })
        .create()
        .show();
  }

  // -----Implementation of AppRTCClient.AppRTCSignalingEvents ---------------
  // All callbacks are invoked from the looper executor thread.
  public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
    // Moves to the UI thread because the peer connection and views are used there.
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // A room joined after the call has ended (hang-up or waiting timeout) is dropped.
          if (peerConnectionClient == null) {
            return;
          }
          onConnectedToRoomInternal(params);
          // A "receive" call notifies the registered listener with the room ID; any other kind
          // reports the call start to the server.
          if (mKind.equals("receive")) {
            Log.d("socket", "onCallReady" );
            if (videoChatConnectListener != null){
              videoChatConnectListener.onReadyVideoChat(newRoomId);
            }
          } else {
            callStart();
          }
        }
    });
  }

  // Send local offer SDP to the other participant.
  public void onLocalDescription(final SessionDescription sdp) {
    // Delay computed on the calling thread, for logging only.
    final long delta = System.currentTimeMillis() - callStartedTimeMs;
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (appRtcClient != null) {
            logAndToast("Sending " + sdp.type + ", delay=" + delta + "ms");
            // The initiator sends its description as an offer, the other side as an answer; a null
            // client after disconnect drops it.
            if (signalingParameters.initiator) {
              appRtcClient.sendOfferSdp(sdp);
            } else {
              appRtcClient.sendAnswerSdp(sdp);
            }
          }
        }
    });
  }

  // Send Ice candidate to the other participant.
  public void onIceCandidate(final IceCandidate candidate) {
    // Forwards local ICE candidates through signaling until disconnect clears the client.
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (appRtcClient != null) {
            appRtcClient.sendLocalIceCandidate(candidate);
          }
        }
    });
  }

  // RTCPeerConnection connected.
  public void onIceConnected() {
    // Delay until connection, for logging only.
    final long delta = System.currentTimeMillis() - callStartedTimeMs;

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Only the video layout has the waiting overlay.
        if( mMode.equals("video")) {
          rlWaiting.setVisibility(View.INVISIBLE);
        }
        // Set before callConnected so updateVideoView uses the connected layout and the tick
        // starts counting and charging.
        iceConnected = true;
        logAndToast("ICE connected, delay=" + delta + "ms");
        callConnected();
      }
    });
  }

  // ICE connection lost.
  public void onIceDisconnected() {
    // Losing ICE ends the call like a hang-up.
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          logAndToast("ICE disconnected");
          disconnect();
        }
    });
  }

  // Peer connection closed.
  public void onPeerConnectionClosed() {
    // Only disconnect() closes the peer connection, and its callEnd() finishes the screen once.
  }

  // Peer connection statistics are ready.
  public void onPeerConnectionStatsReady(final StatsReport[] reports) {
    // Statistics reports are received but not used.
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (!isError && iceConnected) {
          }
        }
    });
  }

  // Called when peer connection error happened.
  public void onPeerConnectionError(final String description) {
    // Routes peer connection errors to the single error dialog.
    reportError(description);
  }

  @Override
  public void onRemoteDescription(final SessionDescription sdp) {
    // Delay for logging only.
    final long delta = System.currentTimeMillis() - callStartedTimeMs;
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (peerConnectionClient == null) {
            Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
            return;
          }
          logAndToast("Received remote " + sdp.type + ", delay=" + delta + "ms");
          peerConnectionClient.setRemoteDescription(sdp);
          // The non-initiator answers after applying the remote offer.
          if (!signalingParameters.initiator) {
            logAndToast("Creating ANSWER...");
            peerConnectionClient.createAnswer();
          }
        }
    });
  }

  @Override
  public void onRemoteIceCandidate(final IceCandidate candidate) {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Candidates that arrive after teardown are dropped.
          if (peerConnectionClient == null) {
            Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
            return;
          }
          peerConnectionClient.addRemoteIceCandidate(candidate);
        }
    });
  }

  @Override
  public void onChannelClose() {
    // Remote hang-up ends the call through the normal teardown.
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          logAndToast("Remote end hung up; dropping PeerConnection");
          disconnect();
        }
    });
  }

  @Override
  public void onChannelError(final String description) {
    // Signaling channel errors use the same single error dialog as peer errors.
    reportError(description);
  }

  /**
   * Stores the room's signaling parameters and creates the peer connection; the initiator creates
   * the offer, otherwise the room's stored offer and candidates are applied.
   */
  private void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
    final long delta = System.currentTimeMillis() - callStartedTimeMs;

    signalingParameters = params;
    logAndToast("Creating peer connection, delay=" + delta + "ms");

    // Renders into the two views using the shared EGL context from connectToRoom.
    peerConnectionClient.createPeerConnection(
            rootEglBase.getEglBaseContext(), localRender, remoteRender, signalingParameters);

    // The offer is sent later from onLocalDescription.
    if (signalingParameters.initiator) {
      logAndToast("Creating OFFER...");
      // Create offer. Offer SDP will be sent to answering client in
      // PeerConnectionEvents.onLocalDescription event.
      peerConnectionClient.createOffer();
    } else {
      // A joining side answers only when the room already holds an offer; otherwise
      // onRemoteDescription creates the answer later.
      if (params.offerSdp != null) {
        peerConnectionClient.setRemoteDescription(params.offerSdp);
        logAndToast("Creating ANSWER...");
        // Create answer. Answer SDP will be sent to offering client in
        // PeerConnectionEvents.onLocalDescription event.
        peerConnectionClient.createAnswer();
      }
      // Candidates queued in the room before joining are added after the offer is set.
      if (params.iceCandidates != null) {
        // Add remote ICE candidates from room.
        for (IceCandidate iceCandidate : params.iceCandidates) {
          peerConnectionClient.addRemoteIceCandidate(iceCandidate);
        }
      }
    }
  }

  /**
   * Reports an error on the UI thread; isError keeps it to one dialog per call.
   */
  private void reportError(final String description) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Only the first error is shown; later ones are ignored.
        if (!isError) {
          isError = true;
          disconnectWithErrorMessage(description);
        }
      }
    });
  }
}
