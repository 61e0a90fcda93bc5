/*
 * Runs the home screen: four tab fragments, a right-side drawer that lists the user's jjim
 * entries, a set of menu buttons, and the hub for audio and video call signalling. Incoming call
 * events arrive as local broadcasts on mBroadcastReceiver, which routes them to confirm dialogs,
 * refusal pushes or VideoChatActivity. Outgoing calls start in requestVideoChatWith and
 * requestAudioChatWith, which check sex, a cooldown kept in MainApplication.mLastVchatTime and the
 * point balance before asking the server. Prices from setPointData feed those balance checks.
 * mOldPoint is captured when a call starts and compared with the refreshed balance after the call
 * ends, which reports the points gained or spent and opens the rating dialog.
 */
package com.syvanor.jellycam.activity.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.baoyz.widget.PullRefreshLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.activity.more.FriendActivity;
import com.syvanor.jellycam.activity.more.HelpDeskWriteActivity;
import com.syvanor.jellycam.activity.more.NoticeActivity;
import com.syvanor.jellycam.activity.more.Setting2Activity;
import com.syvanor.jellycam.activity.point.PointActivity;
import com.syvanor.jellycam.activity.point.PointHistoryActivity;
import com.syvanor.jellycam.activity.user.ChatContentsViewActivity;
import com.syvanor.jellycam.activity.user.MoreProfileActivity;
import com.syvanor.jellycam.activity.user.SettingActivity;
import com.syvanor.jellycam.commonlib.BackPressCloseHandler;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.PreferenceMgr;
import com.syvanor.jellycam.commonlib.Utils;
import com.syvanor.jellycam.dialog.ConfirmCustomDialog;
import com.syvanor.jellycam.dialog.DialogAudioConfirm;
import com.syvanor.jellycam.dialog.DialogAudioIng;
import com.syvanor.jellycam.dialog.DialogCharge;
import com.syvanor.jellycam.dialog.DialogLoginIntro;
import com.syvanor.jellycam.dialog.DialogNotice;
import com.syvanor.jellycam.dialog.DialogNotice2;
import com.syvanor.jellycam.dialog.DialogUserBlock;
import com.syvanor.jellycam.dialog.DialogVideoConfirm;
import com.syvanor.jellycam.dialog.DialogVideoIng;
import com.syvanor.jellycam.dialog.EvaluationDialog;
import com.syvanor.jellycam.dialog.NoticeCustomDialog;
import com.syvanor.jellycam.dialog.ReportDialog;
import com.syvanor.jellycam.view.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.bradarex.apprtc.VideoChatActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BackPressCloseListener so BackPressCloseHandler can call onBackPressClose once its
 * back-press rule is met, and that finishes the activity.
 */
public class MainActivity extends FragmentActivity implements BackPressCloseHandler.BackPressCloseListener {
	private BackPressCloseHandler backPressCloseHandler;
	/**
	 * These defaults hold until the asynchronous setPointData response overwrites them. The
	 * balance checks parse the prices with Integer.parseInt, so every price must stay a
	 * whole-number string.
	 */
	String audio_price = "600";
	String audio_reward = "204";
	String video_price = "900";
	String video_reward = "306";
	String chat_price = "100";
	String chat_reward = "10";
	/**
	 * Public so other code can open or close the right drawer. drawerView is the drawer panel that
	 * holds the jjim list.
	 */
	public DrawerLayout drawerLayout;
	public View drawerView;

	private ConfirmCustomDialog mConfirmDialog = null;
	/**
	 * An empty string means no call is waiting for a balance comparison. userPointUpdate compares
	 * and prompts only when this is non-empty and clears it first, so each call start yields at
	 * most one point toast and review prompt.
	 */
	String mOldPoint = "";  //영상통화접속전 포인트
	/**
	 * Overwritten on every showReviewDlg. The rating and report callbacks read the field when they
	 * fire, not when the dialog is built.
	 */
	private Context reviewContext = null;

	private PullRefreshLayout popularityPullLayout;
	private ListView lsvPopularity;
	/**
	 * Shared by reference with adpPopularityList. getJjimList and deleteJjim change it in place
	 * and then notify the adapter, so it must not be reassigned after the adapter is built.
	 */
	private ArrayList<PopularityListInfo> arrPopularityListInfo = new ArrayList<PopularityListInfo>();
	private PopularityListAdapter adpPopularityList;
	private RelativeLayout rlyPopularityNoData;

	private boolean m_isLoadingEnd = false;
	private boolean m_isLockListView = false;

	private NoticeCustomDialog mNoticeDialog;
	/**
	 * Static handle to the live activity. It is set in onCreate and reset to null in onDestroy.
	 */
	private static MainActivity instance;

	/**
	 * Minimum number of seconds between outgoing call attempts. onCreate overwrites it from the
	 * VCHAT_DELAY_SEC preference, with 10 as the fallback.
	 */
	private int mVChatDelay = 10;

	/**
	 * Returns null before onCreate and after onDestroy, so callers must check before use.
	 */
	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		// FLAG_SECURE keeps the window out of screenshots and screen recordings. It is skipped
		// only in debug mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (!Common.DEBUG_MODE) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
		// Set first so that broadcasts and other screens can reach this activity as soon as it
		// exists.
		instance = this;
		PreferenceMgr pref = new PreferenceMgr(this);
		mVChatDelay = pref.getValue("VCHAT_DELAY_SEC", 10);
		// The request is asynchronous and starts before the layout is set. Until its response
		// arrives, balance checks use the field defaults above.
		setPointData();
		setContentView(R.layout.activity_main);

		backPressCloseHandler = new BackPressCloseHandler(this, getString(R.string.backpressed_msg), this);
		// The Handler is built on the main thread, so after the 500 ms delay checkMoreNotice runs
		// on the UI thread, once the first layout pass has had time to finish.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				checkMoreNotice();
			}
		};
		handler.sendEmptyMessageDelayed(0, 500);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Common.REQUEST_VIDEO_CHAT);
		intentFilter.addAction(Common.RESPONSE_VIDEO_CHAT);
		intentFilter.addAction(Common.RESPONSE_VIDEO_DIALOG);
		intentFilter.addAction(Common.RESPONSE_VIDEO_AUDIO_END);
		intentFilter.addAction(Common.REFUSE_VIDEO_AUDIO_CHAT);
		intentFilter.addAction(Common.REQUEST_AUDIO_CHAT);
		intentFilter.addAction(Common.RESPONSE_AUDIO_CHAT);
		intentFilter.addAction(Common.RESPONSE_AUDIO_DIALOG);
		intentFilter.addAction(Common.USER_BLOCK);
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The registration
		// lasts until the unregister call in onDestroy, so this activity handles call events only
		// while it exists.
		ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		drawerLayout = findViewById(R.id.drawer_layout);
		drawerView = findViewById(R.id.right_drawer);
		// Returning true consumes every touch on the drawer panel, so touches never fall through
		// to the tab content underneath.
		drawerView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view,MotionEvent motionEvent){
				return true;
			}
		});
		// The jjim list is reloaded each time the drawer finishes opening, so it reflects the
		// server rather than a cached copy.
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener(){
			@Override
			public void onDrawerOpened(View view){
				getJjimList();
			}
			@Override
			public void onDrawerClosed(View view){
			}
			@Override
			public void onDrawerSlide(View view,float v){
			}
			@Override
			public void onDrawerStateChanged(int i){
			}
		});
		lsvPopularity = drawerView.findViewById(R.id.lsv_popularity);
		popularityPullLayout = drawerView.findViewById(R.id.livelist_layout);
		// PullRefreshLayout takes four colours for its indicator; all four are blue here.
		popularityPullLayout.setColorSchemeColors(Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE);
		// getJjimList turns the refresh spinner off when its response arrives, whether the request
		// succeeded or failed.
		popularityPullLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getJjimList();
			}
		});
		rlyPopularityNoData = drawerView.findViewById(R.id.lly_popularity_empty);
		arrPopularityListInfo = new ArrayList<PopularityListInfo>();
		adpPopularityList = new PopularityListAdapter(this, arrPopularityListInfo);
		lsvPopularity.setAdapter(adpPopularityList);
		lsvPopularity.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState){

			}
			@Override
			public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount){
				int visibleCount = totalItemCount - visibleItemCount;
				if (m_isLoadingEnd){
					return;
				}
				if (firstVisibleItem >= visibleCount && totalItemCount != 0 && !m_isLockListView){
				}
			}
		});

		// The drawer is attached on the right, so it is opened with Gravity.RIGHT.
		findViewById(R.id.iv_menu).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				drawerLayout.openDrawer(Gravity.RIGHT);
			}
		});

		// nIndex is a final copy of i so each click listener keeps the index of its own tab.
		for (int i = 0; i < TAB_IDS.length; i++) {
			final int nIndex = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeTab(nIndex);
				}
			});
		}
		// Shows the first tab on launch. changeTab needs every fragment id to resolve, so the
		// fragments must already be in the inflated layout.
		changeTab(0);
		// Each Intent is built once here, and the same object is started on every click of its
		// button.
		openOnClick(R.id.btn_profile_edit, new Intent(this, SettingActivity.class));
		openOnClick(R.id.btn_setting, new Intent(this, Setting2Activity.class));
		openOnClick(R.id.btn_friend, new Intent(this, FriendActivity.class).putExtra("type", "friend"));
		openOnClick(R.id.btn_block, new Intent(this, FriendActivity.class).putExtra("type", "block"));
		openOnClick(R.id.btn_notice, new Intent(this, NoticeActivity.class));
		openOnClick(R.id.btn_helpdesk, new Intent(this, HelpDeskWriteActivity.class));
		openOnClick(R.id.btn_exchange, new Intent(this, DialogLoginIntro.class));

		// The launch intent takes one of three paths: a call push, a chat notification, or a
		// normal start that checks the second notice type.
		Intent intent = getIntent();
		// For a call push, the call details are rebroadcast as RESPONSE_VIDEO_DIALOG when mode is
		// "video" and as RESPONSE_AUDIO_DIALOG for any other mode. The receiver is already
		// registered above, so this activity's own receiver handles the result. mode must be
		// present, because equals is called on it.
		if (intent.getBooleanExtra("push", false)) {
			Intent broadcastIntent;
			String mode = intent.getStringExtra("mode");
			String calluserid = intent.getStringExtra("peer_id");
			String sex = intent.getStringExtra("sex");
			String nickname = intent.getStringExtra("peer_nic");
			String age = intent.getStringExtra("age");
			String profileimgurl = intent.getStringExtra("profileimgurl");
			int type = intent.getIntExtra("type", 0);
			if (mode.equals("video")) {
				broadcastIntent = new Intent(Common.RESPONSE_VIDEO_DIALOG);
			}
			else {
				broadcastIntent = new Intent(Common.RESPONSE_AUDIO_DIALOG);
			}
			// FLAG_RECEIVER_REGISTERED_ONLY delivers only to receivers registered at runtime, such
			// as mBroadcastReceiver, and not to receivers declared in the manifest.
			broadcastIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			// The receiver acts only on types 1, 2 and 3, so a push without a type (default 0)
			// leads to nothing.
			broadcastIntent.putExtra("type", type);
			broadcastIntent.putExtra("peer_id", calluserid);
			broadcastIntent.putExtra("sex", sex);
			broadcastIntent.putExtra("age", age);
			broadcastIntent.putExtra("profileimgurl", profileimgurl);
			broadcastIntent.putExtra("peer_nic", nickname);
			sendBroadcast(broadcastIntent);
		}
		else if (!intent.getBooleanExtra("isnoti", false)){
			checkMoreNotice2();
		}
		else{
			// A notification launch skips the popup notice checks and goes straight to the chat
			// screen for the given calluserid.
			Intent sndintent = new Intent(this, ChatContentsViewActivity.class);
			sndintent.putExtra("isnoti", true);
			sndintent.putExtra("calluserid", getIntent().getStringExtra("calluserid"));
			startActivity(sndintent);
		}
		findViewById(R.id.rly_title).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
			}
		});
		// Subscribes to the topic for the user's own sex and drops the opposite one. Only "f"
		// drops topic_m; any other value, "m" included, drops topic_f.
		String topic = "topic_" + MainApplication.GetUserSex();
		FirebaseMessaging.getInstance().subscribeToTopic(topic);
		if (MainApplication.GetUserSex().equals("f"))
			FirebaseMessaging.getInstance().unsubscribeFromTopic("topic_m");
		else
			FirebaseMessaging.getInstance().unsubscribeFromTopic("topic_f");
	}

	/**
	 * Fetches the popup notice list and opens DialogNotice for the first notice that has not been
	 * recorded within the last day and is not in the close list. The break limits this to one
	 * popup per call.
	 */
	private void checkMoreNotice() {
		String sex = MainApplication.GetUserSex();
		HttpService mHttpService = new HttpService(this, getResources().getString(R.string.waitingloagding) + ".");
		mHttpService.getPopupNoticeList(sex, new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess, String response) {
				if (isSuccess) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						if ("success".equals(jsonObject.getString("result"))) {
							JSONArray noticeList = jsonObject.getJSONArray("noticeList");
							// Each notice "ind" maps to a millisecond timestamp stored as a
							// string. A missing key reads as "0", so a notice never recorded gives
							// a huge delta and qualifies.
							SharedPreferences noticePref = MainActivity.this.getSharedPreferences("dontShowNotice", Context.MODE_PRIVATE);
							for(int i=0; i<noticeList.length(); i++) {
								JSONObject notice = noticeList.getJSONObject(i);
								Long now = System.currentTimeMillis();
								Long recentShown = Long.valueOf(noticePref.getString(notice.getString("ind"), "0"));
								Long delta = now - recentShown;
								// 24*60*60*1000 is 86,400,000 ms, one day. The product fits in an
								// int. Example: a notice recorded 90,000,000 ms ago qualifies, and
								// one recorded 3,600,000 ms ago does not.
								if(delta > 24*60*60*1000) {
									// Ids in MainApplication.GetCloseNotice are skipped even when
									// the day has passed; onDestroy calls
									// MainApplication.clearNotice.
									if(!MainApplication.GetCloseNotice().contains(notice.getString("ind"))) {
										Log.e("notice" + notice.getString("ind"), "show");
										Intent intent = new Intent(MainActivity.this, DialogNotice.class);
										intent.putExtra("ind", notice.getString("ind"));
										intent.putExtra("image", notice.getString("image"));
										intent.putExtra("landing", notice.getString("landing"));
										// SINGLE_TOP reuses the dialog activity if it is already
										// on top, so a second copy is not stacked.
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
										break;
									}
								}
							}
						}
					} catch (JSONException e) {
						Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	/**
	 * Works like checkMoreNotice but uses a second endpoint and its own preference file, and adds
	 * two per-sex checks. When the first qualifying notice is switched off for the user's sex or
	 * has empty text, the method returns, so later notices in the list are not examined.
	 */
	private void checkMoreNotice2() {
		String sex = MainApplication.GetUserSex();
		HttpService mHttpService = new HttpService(this, getResources().getString(R.string.waitingloagding) + ".");
		mHttpService.getPopupNoticeList2(sex, new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess, String response) {
				if (isSuccess) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						if ("success".equals(jsonObject.getString("result"))) {
							JSONArray noticeList = jsonObject.getJSONArray("noticeList");
							SharedPreferences noticePref = MainActivity.this.getSharedPreferences("dontShowNotice2", Context.MODE_PRIVATE);
							for(int i=0; i<noticeList.length(); i++) {
								JSONObject notice = noticeList.getJSONObject(i);
								Long now = System.currentTimeMillis();
								Long recentShown = Long.valueOf(noticePref.getString(notice.getString("ind"), "0"));
								Long delta = now - recentShown;
								if(delta > 24*60*60*1000) {
									if(!MainApplication.GetCloseNotice().contains(notice.getString("ind"))) {
										// Users whose sex is "m" use the use_man flag and
										// eventnotice_man text; every other value uses the female
										// fields.
										if(MainApplication.GetUserSex().equals("m")) {
											if(notice.getInt("use_man") == 0)
												return;
										} else {
											if(notice.getInt("use_female") == 0)
												return;
										}
										String contents = "";
										if (MainApplication.GetUserSex().equals("m")) {
											contents = notice.getString("eventnotice_man");
										} else
											contents = notice.getString("eventnotice_female");
										
										// An empty text for the user's sex ends the search rather
										// than skipping to the next notice.
										if(contents.isEmpty())
											return;
										
										Intent intent = new Intent(MainActivity.this, DialogNotice2.class);
										intent.putExtra("ind", notice.getString("ind"));
										intent.putExtra("content", contents);
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
										break;
									}
								}
							}
						}
					} catch (JSONException e) {
						Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		// If any session value is empty, this shows a dialog whose OK button finishes the
		// activity. The rest of onResume still runs while the dialog is open.
		if ("".equals(MainApplication.GetUserID()) || "".equals(MainApplication.GetUserNickName()) || "".equals(MainApplication.GetAuthKey())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setTitle(getString(R.string.certify_error));
			builder.setMessage(getString(R.string.certify_error_msg));
			builder.show();
		}
		// "#,##0" groups thousands and drops fractions, so a stored point of "12345" shows as
		// "12,345". The stored point must parse as a long.
		DecimalFormat myFormatter = new DecimalFormat("#,##0");
		((TextView)findViewById(R.id.tv_point)).setText(myFormatter.format(Long.parseLong(MainApplication.GetUserPoint())));
		// Re-attached on every resume. Users whose sex is "m" open PointActivity; everyone else
		// opens PointHistoryActivity.
		findViewById(R.id.tv_point).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(MainApplication.GetUserSex().equals("m")) {
					Intent intent = new Intent(MainActivity.this, PointActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(MainActivity.this, PointHistoryActivity.class);
					startActivity(intent);
				}
			}
		});
		super.onResume();
	}

	@Override
	public void finish() {
		super.finish();
		// Plays the same slide animation on exit as on entry.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void onBackPressed() {
		// Delegates to BackPressCloseHandler, which decides when to call onBackPressClose.
		backPressCloseHandler.onBackPressed();
	}

	@Override
	public void onBackPressClose() {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so call broadcasts stop reaching this activity.
		unregisterReceiver(mBroadcastReceiver);
		MainApplication.clearNotice();
		super.onDestroy();
		// Reset after super.onDestroy, so getInstance still returns this activity while the
		// superclass tears it down.
		instance = null;
	}

	/**
	 * Parallel arrays: index i of TAB_IDS is the button for the fragment at index i of
	 * TAB_FRAGMENT_IDS. changeTab indexes both with the same counter, so they must keep the same
	 * length and order.
	 */
	private static final int[] TAB_IDS = {R.id.tab_live, R.id.tab_talk, R.id.tab_ranking, R.id.tab_chat};
	private static final int[] TAB_FRAGMENT_IDS = {R.id.fragment_live, R.id.fragment_talk, R.id.fragment_ranking, R.id.fragment_chatroom};

	/**
	 * Shows the selected fragment and hides the others in one transaction. It sets the
	 * user-visible hint and the button's selected state to true only at nIndex. An index outside 0
	 * to 3 hides every fragment and deselects every button.
	 */
	public void changeTab(int nIndex) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < TAB_FRAGMENT_IDS.length; i++) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(TAB_FRAGMENT_IDS[i]);
			if (i == nIndex) {
				transaction.show(fragment);
			} else {
				transaction.hide(fragment);
			}
			fragment.setUserVisibleHint(i == nIndex);
			findViewById(TAB_IDS[i]).setSelected(i == nIndex);
		}
		// commit is applied later on the main thread, not right away.
		transaction.commit();
	}

	/**
	 * Binds a button to starting a prepared Intent.
	 */
	private void openOnClick(int viewId, final Intent target) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(target);
			}
		});
	}

	/**
	 * First closes any of the four call dialogs that are still open, then reports why the call
	 * ended. Only "refuse" and unrecognised kinds reset MainApplication.mLastVchatTime and so
	 * restart the outgoing-call cooldown; "notenough", "busy" and "not_ready" leave it alone.
	 */
	public void onRefuseVideoAudioChat(String kind){
		if (DialogVideoIng.getInstance() != null){
			DialogVideoIng.getInstance().close();
		}
		if (DialogVideoConfirm.getInstance() != null){
			DialogVideoConfirm.getInstance().close();
		}
		if (DialogAudioIng.getInstance() != null){
			DialogAudioIng.getInstance().close();
		}
		if (DialogAudioConfirm.getInstance() != null){
			DialogAudioConfirm.getInstance().close();
		}

		if (kind.equals("refuse")){ //거절
			Toast toast = Toast.makeText(MainActivity.this, getString(R.string.videocall_cancel), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			MainApplication.mLastVchatTime = System.currentTimeMillis();
		}
		else if (kind.equals("notenough")){// 잔액부족
			Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.man_point_empty), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();

		}
		else if (kind.equals("busy")){
			Toast toast = Toast.makeText(MainActivity.this, getString(R.string.videocall_busy), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
		else if (kind.equals("not_ready")){
			// Both buttons of the notice dialog only dismiss it.
			mNoticeDialog = new NoticeCustomDialog(MainActivity.this, getString(R.string.alert), getString(R.string.videocall_not_ready),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mNoticeDialog.dismiss();
					}
				},
				new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mNoticeDialog.dismiss();
				}
			});
			mNoticeDialog.show();
		}
		else{
			Toast toast = Toast.makeText(MainActivity.this, getString(R.string.videocall_cancel), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			MainApplication.mLastVchatTime = System.currentTimeMillis();
		}
		// In every case, an open chat screen is sent CHAT_REFRESH with point "0" so it can redraw.
		if (ChatContentsViewActivity.getInstance() != null){
			Intent broadcastIntent = new Intent(Common.CHAT_REFRESH);
			broadcastIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			broadcastIntent.putExtra("point","0");
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Routes each call action to its handler. Extra names differ between actions: the request
	 * actions use "nicname" and "profile_img_url", the response actions use "calluserid",
	 * "callnickname" and "videosockid", and the dialog actions use "peer_nic" and "profileimgurl".
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Common.REQUEST_VIDEO_CHAT)){
				String calluserid = intent.getStringExtra("peer_id");
				String userid = intent.getStringExtra("id");
				String nickname = intent.getStringExtra("nicname");
				String age = intent.getStringExtra("age");
				String sex = intent.getStringExtra("sex");
				String profileimgurl = intent.getStringExtra("profile_img_url");
				onRequestedVideo(calluserid, userid, nickname, age, sex, profileimgurl);
			}
			else if (action.equals(Common.RESPONSE_VIDEO_CHAT)){
				// The peer accepted an outgoing video call. The ringing dialog is finished, and
				// the call starts with the socket id the server sent.
				if (DialogVideoIng.getInstance() != null){
					DialogVideoIng.getInstance().finish();
				}
				String socket_id = intent.getStringExtra("videosockid");
				String callkind = intent.getStringExtra("callkind");
				String calluserid = intent.getStringExtra("calluserid");
				String callnickname = intent.getStringExtra("callnickname");
				String age = intent.getStringExtra("age");
				String sex = intent.getStringExtra("sex");
				String profileimgurl = intent.getStringExtra("profile_img_url");
				onVideoChatStart(socket_id, callkind, calluserid, callnickname, age, sex, profileimgurl);
			}
			else if (action.equals(Common.RESPONSE_VIDEO_DIALOG)){
				// The dialog result type selects the action: 1 sends a refusal push, 2 asks to
				// block the caller, and 3 accepts the call after a balance check. Any other value
				// does nothing.
				int type = intent.getIntExtra("type", 0);
				String id = intent.getStringExtra("peer_id");
				String nicname = intent.getStringExtra("peer_nic");
				String sex = intent.getStringExtra("sex");
				String age = intent.getStringExtra("age");
				String imgurl = intent.getStringExtra("profileimgurl");

				String puserid = MainApplication.GetUserID();
				String pnickname = MainApplication.GetUserNickName();
				if (type == 1){
					sendResponseChatWorkingPush("refuse_video_audio_chat", id, pnickname, puserid);
				}
				if (type == 2) {
					onClickUserBlock(puserid, id);
				}
				if (type == 3){
					// The balance check applies only when a user of sex "m" receives from a user
					// of sex "f". Example: 500 points against a video_price of "900" sends a
					// notenough refusal, a text notice to the caller and a charge prompt instead
					// of starting the call.
					if (MainApplication.GetUserSex().equals("m") && sex.equals("f") && Integer.parseInt(MainApplication.GetUserPoint()) < Integer.parseInt(video_price)) {
						sendResponseChatWorkingPush("refuse_video_audio_chat_notenough", id, pnickname, puserid);

						String msg = getString(R.string.reject_video_chat);
						sendNoticeChat(msg, id);

						Intent intent2 = new Intent(MainActivity.this, DialogCharge.class);
						intent2.putExtra("message", getResources().getString(R.string.ask_video_point_charge));
						intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent2);
					} else {
						// An empty socket id makes onVideoChatStart register a listener that
						// reports this side's socket id to the server once VideoChatActivity has
						// one.
						onVideoChatStart("", "receive", id, nicname, age, sex, imgurl);
					}
				}
			}
			else if (action.equals(Common.RESPONSE_VIDEO_AUDIO_END)){
				// A call has ended, so the balance is fetched again; this leads to the point toast
				// and review prompt when mOldPoint is set.
				userPointUpdate();
			}
			else if (action.equals(Common.REFUSE_VIDEO_AUDIO_CHAT)){
				String kind = intent.getStringExtra("kind");
				onRefuseVideoAudioChat(kind);
			}
			else if (action.equals(Common.REQUEST_AUDIO_CHAT)){
				String calluserid = intent.getStringExtra("peer_id");
				String userid = intent.getStringExtra("id");
				String nickname = intent.getStringExtra("nicname");
				String age = intent.getStringExtra("age");
				String sex = intent.getStringExtra("sex");
				String profileimgurl = intent.getStringExtra("profile_img_url");
				onRequestedAudio(calluserid, userid, nickname, age, sex, profileimgurl);
			}
			else if (action.equals(Common.RESPONSE_AUDIO_CHAT)){
				if (DialogAudioIng.getInstance() != null){
					DialogAudioIng.getInstance().finish();
				}
				String socket_id = intent.getStringExtra("videosockid");
				String callkind = intent.getStringExtra("callkind");
				String calluserid = intent.getStringExtra("calluserid");
				String callnickname = intent.getStringExtra("callnickname");
				String age = intent.getStringExtra("age");
				String sex = intent.getStringExtra("sex");
				String profileimgurl = intent.getStringExtra("profile_img_url");
				onAudioChatStart(socket_id, callkind, calluserid, callnickname, age, sex, profileimgurl);
			}
			else if (action.equals(Common.RESPONSE_AUDIO_DIALOG)){
				// The same type codes as the video branch, checked against audio_price, with a
				// charge message formatted from that price.
				int type = intent.getIntExtra("type", 0);
				String id = intent.getStringExtra("peer_id");
				String nicname = intent.getStringExtra("peer_nic");
				String sex = intent.getStringExtra("sex");
				String age = intent.getStringExtra("age");
				String imgurl = intent.getStringExtra("profileimgurl");

				String puserid = MainApplication.GetUserID();
				String pnickname = MainApplication.GetUserNickName();

				if (type == 1){
					sendResponseChatWorkingPush("refuse_video_audio_chat", id, pnickname, puserid);
				}
				if (type == 2){
					onClickUserBlock(puserid, id);
				}
				if (type == 3) {
					if (MainApplication.GetUserSex().equals("m") && sex.equals("f") && Integer.parseInt (MainApplication.GetUserPoint()) < Integer.parseInt(audio_price)) {
						sendResponseChatWorkingPush("refuse_video_audio_chat_notenough", id, pnickname, puserid);

						String msg = getString(R.string.reject_Voice_chat);
						sendNoticeChat(msg, id);

						Intent intent2 = new Intent(MainActivity.this, DialogCharge.class);
						intent2.putExtra("message", String.format(getResources().getString(R.string.point_empty_sound_chat_stop), audio_price));
						intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent2);
					} else {
						onAudioChatStart("", "receive", id, nicname, age, sex, imgurl);
					}
				}
			}
			else if (action.equals(Common.USER_BLOCK))
			{
				// A block event opens DialogUserBlock on top of this screen.
				Intent i = new Intent(MainActivity.this, DialogUserBlock.class);
				startActivity(i);
			}
		}
	};

	/**
	 * Checks run in order. If the call screen is in the foreground, a busy push is sent. If the
	 * "video" setting is "0", a refusal push is sent. If a VideoChatActivity instance still
	 * exists, the request is dropped with no reply. Only when all three pass does the confirm
	 * dialog open.
	 */
	private void onRequestedVideo(String p_calluserid, String p_userid, String p_nicname, String p_age, String p_sex, String p_imgurl){
		if (Utils.isForegroundActivity(getApplicationContext(), 0, VideoChatActivity.class)) {
			sendResponseChatWorkingPush("busy_video_audio_chat", p_calluserid, MainApplication.GetUserNickName(), p_userid);
			return;
		}
		// A missing "video" key reads as "1", so calls are allowed unless the setting has been
		// turned off.
		SharedPreferences pref = getSharedPreferences("setting", Context.MODE_MULTI_PROCESS);
		String isvideo = pref.getString("video", "1");
		if (isvideo.equals("0")){
			sendResponseChatWorkingPush("refuse_video_audio_chat", p_calluserid, MainApplication.GetUserNickName(), p_userid);
			return;
		}
		if (VideoChatActivity.getInstance() != null){
			return;
		}
		Intent intent = new Intent(this, DialogVideoConfirm.class);
		intent.putExtra("peer_id", p_calluserid);
		intent.putExtra("id", p_userid);
		intent.putExtra("nicname", p_nicname);
		intent.putExtra("age", p_age);
		intent.putExtra("sex", p_sex);
		intent.putExtra("imgurl", p_imgurl);
		startActivity(intent);
	}

	/**
	 * Sends a call-status push of type msgtype through HttpService.sendFCM. On a success result it
	 * refreshes an open chat screen the same way onRefuseVideoAudioChat does.
	 */
	public void sendResponseChatWorkingPush(String msgtype, String puserid, String pnickname, String userid){
		HttpService http = new HttpService(MainActivity.this, getResources().getString(R.string.waitingloagding));
		// The arguments go to sendFCM in this order: nickname, userid, two empty strings, then
		// puserid.
		http.sendFCM(msgtype, pnickname, userid, "", "", puserid, new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess, String response) {
				if (isSuccess) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						if ("success".equals(jsonObject.getString("result"))) {
							if (ChatContentsViewActivity.getInstance() != null){
								Intent broadcastIntent = new Intent(Common.CHAT_REFRESH);
								broadcastIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
								broadcastIntent.putExtra("point","0");
								sendBroadcast(broadcastIntent);
							}
						}
					} catch (JSONException e) {

					}
				}
			}
		});
	}

	/**
	 * Posts msg as a plain text chat from the current user to peerUserId. A non-success result
	 * shows a failure alert; a network failure shows nothing.
	 */
	public void sendNoticeChat(String msg, String peerUserId) {
		String myuserid = MainApplication.GetUserID();
		HttpService mHttpService = new HttpService(this, getResources().getString(R.string.waitingloagding));
		mHttpService.sendChatAPI(myuserid, peerUserId, "text", "no", msg, "", new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess, String response) {
				if (isSuccess) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						if ("success".equals(jsonObject.getString("result"))) {
							String chat_block = jsonObject.getString("msg");
							if (!"block".equals(chat_block)) {
								jsonObject.getString("insert_ind");
							}
						} else {
							new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT)
									.setTitle(getResources().getString(R.string.fail))
									.setMessage(getResources().getString(R.string.send_memo_fail))
									.setPositiveButton(getResources().getString(R.string.ok), null)
									.show();
						}
					} catch (JSONException e) {
						Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Both dialog listeners dismiss the dialog; only the second one calls addBlockFriend. The
	 * dialog cannot be cancelled, so the user must press a button, and the dismiss listener resets
	 * mConfirmDialog afterwards.
	 */
	public void onClickUserBlock(String myUserId, String peerUserId) {
		mConfirmDialog = new ConfirmCustomDialog(this, getResources().getString(R.string.block_user),
				getResources().getString(R.string.ask_block_user), getString(R.string.ok), getString(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mConfirmDialog.dismiss();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mConfirmDialog.dismiss();
				HttpService http = new HttpService(MainActivity.this, getResources().getString(R.string.waitingloagding));
				// myUserId and peerUserId are captured by the callback, so they must stay
				// effectively final.
				http.addBlockFriend(myUserId, peerUserId, new HttpService.ResponseListener(){
					@Override
					public void onResponseResult(Boolean isSuccess, String response) {
						if (isSuccess){
							try {
								JSONObject jsonObject = new JSONObject(response);
								if ("success".equals(jsonObject.getString("result"))){
								}
							} catch (JSONException e){
								Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}

		});
		mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mConfirmDialog = null;
			}
		});
		mConfirmDialog.setCancelable(false);
		mConfirmDialog.show();
	}

	/**
	 * Reads the server's prices and reward percentages, keeps the audio, video and chat values in
	 * this activity's fields, and copies all four kinds, photo included, into MainApplication. A
	 * failed request keeps the current values.
	 */
	private void setPointData() {
		HttpService http = new HttpService(MainActivity.this, getResources().getString(R.string.waitingloagding));
		http.getPointSetting(new HttpService.ResponseListener(){
			@Override
			public void onResponseResult(Boolean isSuccess, String response) {
				if (isSuccess){
					try {
						JSONObject jsonObject = new JSONObject(response);
						if ("success".equals(jsonObject.getString("result"))){
							audio_price = jsonObject.getString("price_audio");
							// Reward is price times percent divided by 100, rounded to a whole
							// number and turned into a string. Example: price "1000" and reward
							// "35" give 1000 * 0.35 = 350, stored as "350".
							audio_reward = Math.round(Double.valueOf(audio_price) * (Double.valueOf(jsonObject.getString("reward_audio")) * 0.01)) + "";
							video_price = jsonObject.getString("price_video");
							video_reward = Math.round(Double.valueOf(video_price) * (Double.valueOf(jsonObject.getString("reward_video")) * 0.01)) + "";
							chat_price = jsonObject.getString("price_chat");
							chat_reward = Math.round(Double.valueOf(chat_price) * (Double.valueOf(jsonObject.getString("reward_chat")) * 0.01)) + "";
							String photo_price = jsonObject.getString("price_photo");
							String photo_reward = Math.round(Double.valueOf(photo_price) * (Double.valueOf(jsonObject.getString("reward_photo")) * 0.01)) + "";

							MainApplication.setVideoPrice(video_price);
							MainApplication.setAudioPrice(audio_price);
							MainApplication.setChatPrice(chat_price);
							MainApplication.setPhotoPrice(photo_price);

							MainApplication.setVideoReward(video_reward);
							MainApplication.setAudioReward(audio_reward);
							MainApplication.setChatReward(chat_reward);
							MainApplication.setPhotoReward(photo_reward);
						}
					} catch (JSONException e){
						Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Starts VideoChatActivity in video mode and saves the current balance in mOldPoint for the
	 * comparison after the call. CLEAR_TOP with SINGLE_TOP reuses a running call screen instead of
	 * stacking a new one.
	 */
	public void onVideoChatStart(String socket_id, String callkind, String p_userid, String p_callnickname, String p_age, String p_sex, String p_imgurl){
		Intent intent2 = new Intent(MainActivity.this, VideoChatActivity.class);
		intent2.putExtra("mode", "video");
		intent2.putExtra("peerid", p_userid);
		intent2.putExtra("peernickname", p_callnickname);
		intent2.putExtra("kind", callkind);
		intent2.putExtra("peerage", p_age);
		intent2.putExtra("peersex", p_sex);
		intent2.putExtra("peerprofileimgurl", p_imgurl);

		mOldPoint = MainApplication.GetUserPoint();

		if ("".equals(socket_id)){
			// With no socket id yet, the static listener on VideoChatActivity is replaced. When
			// the call screen reports its socket id, the listener stores it with the peer, call
			// kind and mode and hands off to receiveVideoHandler.
			VideoChatActivity.videoChatConnectListener = new VideoChatActivity.VideoChatConnectListener() {
				@Override
				public void onReadyVideoChat(String videosockid) {
					response_audio_video_chat = new String[4];
					response_audio_video_chat[0] = videosockid;
					response_audio_video_chat[1] = p_userid;
					response_audio_video_chat[2] = callkind;
					response_audio_video_chat[3] = "video";
					receiveVideoHandler.sendEmptyMessage(0);
				}
			};
		}
		else{
			// When the peer's socket id is already known, it goes straight to the call screen and
			// no listener is installed.
			intent2.putExtra("peer_video_sock_id", socket_id);
		}
		intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent2);
	}

	/**
	 * Layout: index 0 is this side's socket id, 1 the peer id, 2 the call kind and 3 the mode.
	 * Only the most recent call's values are kept.
	 */
	private String[] response_audio_video_chat;
	/**
	 * Reports this side's socket id to the server with the call kind reversed. "send" becomes
	 * "receive" and any other kind becomes "send", so the "receive" passed by the accept path goes
	 * out as "send".
	 */
	Handler receiveVideoHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String myuserid = MainApplication.GetUserID();
			String myusernickname = MainApplication.GetUserNickName();
			HttpService mHttpService = new HttpService(MainActivity.this, getResources().getString(R.string.waitingloagding));
			String kind = response_audio_video_chat[2];
			if ("send".equals(kind)){
				kind = "receive";
			}
			else{
				kind = "send";
			}
			mHttpService.receiveVideoChat(response_audio_video_chat[1], myusernickname, myuserid, response_audio_video_chat[0], kind, response_audio_video_chat[3], new HttpService.ResponseListener() {
				@Override
				public void onResponseResult(Boolean isSuccess, String response) {
					if (isSuccess) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if (!"success".equals(jsonObject.getString("result"))) {
								new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT)
										.setTitle(getResources().getString(R.string.fail))
										.setMessage(getResources().getString(R.string.fail_video_chat))
										.setPositiveButton(getResources().getString(R.string.ok), null)
										.show();
							}
						} catch (JSONException e) {
							Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();

						}
					}
				}
			});
		}
	};

	/**
	 * Shows the rating dialog on the chat screen if one exists, otherwise on Common.mpActivity,
	 * otherwise here. reviewContext is a field, so the dialog callbacks use whatever it holds when
	 * they run.
	 */
	private void showReviewDlg()
	{
		// Starts with this activity, then switches to an open chat screen, or to Common.mpActivity
		// when there is no chat screen.
		reviewContext = MainActivity.this;
		if (ChatContentsViewActivity.getInstance() != null)
		{
			reviewContext = ChatContentsViewActivity.getInstance();
			Intent broadcastIntent = new Intent(Common.CHAT_REFRESH);
			broadcastIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			broadcastIntent.putExtra("point","0");
			sendBroadcast(broadcastIntent);
		}
		else if (Common.mpActivity != null)
		{
			reviewContext = Common.mpActivity;
		}
		EvaluationDialog ed = new EvaluationDialog(reviewContext, new EvaluationDialog.EvaluationDialogListener() {
			@Override
			public void onEvaluation(EvaluationDialog ratingDialog, float rating) {
				// A null review text is replaced with "" before it is sent.
				if (Common.vc_review_content == null)
					Common.vc_review_content = "";
				// Calls shorter than 60 seconds, or a rating of 0, only show a warning and leave
				// the dialog open. The review is sent and the dialog dismissed only otherwise. The
				// evaluation_dialog flag is reset in all three branches.
				if (Integer.parseInt(Common.vc_seconds) < 60)
				{
					Toast.makeText(reviewContext, R.string.warning_one_minute, Toast.LENGTH_SHORT).show();
				}
				else if (rating == 0.0){
					Toast.makeText(reviewContext, R.string.evaluation_dialog_msg, Toast.LENGTH_SHORT).show();
				}
				else {
					insertChatReview(reviewContext);
					ratingDialog.dismiss();
				}
				Common.evaluation_dialog = false;
			}

			@Override
			public void onReport() {
				// The report dialog opens on whatever reviewContext holds when Report is pressed.
				showReportDlg(reviewContext);
			}

		});
		ed.show();
	}

	/**
	 * Opens the report dialog on the given context. Cancel does nothing, and confirming sends the
	 * report and then dismisses.
	 */
	public void showReportDlg(final Context context)
	{
		ReportDialog dlg = new ReportDialog(context, new ReportDialog.ReportDialogListener()
		{
			@Override
			public void onReport(ReportDialog ratingDialog) {
				insertChatReport(context);
				ratingDialog.dismiss();
			}

			@Override
			public void onCancel() {

			}

		});
		dlg.show();
	}

	/**
	 * Sends the review fields held in Common. Toasts go to the given context: a thanks message on
	 * success, nothing on a non-success result, and a connection failure message when the request
	 * fails.
	 */
	private void insertChatReview(final Context context)
	{
		HttpService http = new HttpService(context, getResources().getString(R.string.waitingloagding));
		http.insertChatReview(Common.vc_reviewer_id, Common.vc_reviewer_nickname, Common.vc_peer_id, Common.vc_peer_nickname, Common.vc_review_content, Common.vc_review_star, Common.vc_room_id, Common.vc_seconds, Common.vc_mode, new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess, String response) {
				if (isSuccess) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						if ("success".equals(jsonObject.getString("result"))) {
							Toast.makeText(context, R.string.warning_review, Toast.LENGTH_SHORT).show();

						}
					} catch (JSONException e) {
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(context, R.string.fail_to_connect, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Sends the report fields held in Common, sex fields included. A non-success result shows the
	 * raw result string.
	 */
	private void insertChatReport(final Context context)
	{
		HttpService http = new HttpService(context, getResources().getString(R.string.waitingloagding));
		http.insertChatReport(Common.vc_reviewer_id, Common.vc_reviewer_nickname, Common.vc_reviewer_sex, Common.vc_peer_id, Common.vc_peer_nickname, Common.vc_peer_sex, Common.vc_review_content, Common.vc_review_star, Common.vc_room_id, Common.vc_seconds, Common.vc_mode, new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess, String response) {
				if (isSuccess){
					try{
						JSONObject jsonObject = new JSONObject(response);
						if ("success".equals(jsonObject.getString("result"))){
							Toast.makeText(context, R.string.report_success, Toast.LENGTH_SHORT).show();
						}
						else{
							Toast.makeText(context, jsonObject.getString("result"), Toast.LENGTH_SHORT).show();
						}
					}catch (JSONException e)
					{
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(context, R.string.fail_to_connect, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Stores the fresh balance. If a call start left mOldPoint set, it shows the difference and
	 * opens the review dialog. Example: an old value of "1500" and a new value of "600" produce
	 * the points-used message with 900.
	 */
	private void userPointUpdate() {
		HttpService http = new HttpService(MainActivity.this, getResources().getString(R.string.waitingloagding));
		http.getPointInfo(MainApplication.GetUserID(), new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess, String response) {
				if (isSuccess){
					try{
						JSONObject jsonObject = new JSONObject(response);
						if ("success".equals(jsonObject.getString("result"))){
							MainApplication.SetUserPoint(jsonObject.getString("point"));
							if (!"".equals(mOldPoint)){
								int value = Integer.parseInt(MainApplication.GetUserPoint());
								int oldvalue = Integer.parseInt(mOldPoint);
								// Cleared before the toast and dialog, so a second call-end
								// broadcast only updates the balance and shows no second review
								// prompt.
								mOldPoint = "";
								if ((value - oldvalue) > 0){
									String msg = String.format(getResources().getString(R.string.total_point_reserve), (value-oldvalue) + "");
									Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
								}
								else if ((value - oldvalue) < 0){
									String msg = String.format(getResources().getString(R.string.total_point_use), (oldvalue - value) + "");
									Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
								}
								// The review dialog opens even when the balance did not change.
								showReviewDlg();
							}
						}
					} catch (JSONException e){
						Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Convenience form that uses this activity as the context.
	 */
	public void requestAudioChat(String peerUserId, String peerImgUrl, String peerNickName, String peerAge, String peerSex, String hit, String confirm) {
		requestAudioChatWith(this, peerUserId, peerImgUrl, peerNickName, peerAge, peerSex, hit, confirm);
	}

	/**
	 * Checks run in order: same sex, then cooldown, then balance for a user of sex "m" calling a
	 * user of sex "f", then a request already in flight. Only after all of them is the server
	 * asked to ring the peer.
	 */
	public void requestAudioChatWith(Context pContext, String peerUserId, String peerImgUrl, String peerNickName, String peerAge, String peerSex, String hit, String confirm) {

		final String userid = MainApplication.GetUserID();
		final String mysex = MainApplication.GetUserSex();
		if (mysex.equals(peerSex)){
			Toast.makeText(pContext, getResources().getString(R.string.same_sex_NO), Toast.LENGTH_SHORT).show();
			return;
		}
		// The gap is in whole seconds because of integer division. Example: with mVChatDelay 10
		// and a last attempt 3.7 s ago, gap is 3 and the toast shows 7 seconds left.
		long gap = (System.currentTimeMillis() - MainApplication.mLastVchatTime);
		gap = gap / 1000;
		if (gap < mVChatDelay)
		{
			Toast toast=Toast.makeText(pContext, getString(R.string.vcall_delay_msg, mVChatDelay - gap),Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			return;
		}
		// Recorded before the balance check, so a failed balance check still starts a new
		// cooldown.
		MainApplication.mLastVchatTime = System.currentTimeMillis();
		if (mysex.equals("m") && peerSex.equals("f") && Integer.parseInt (MainApplication.GetUserPoint()) < Integer.valueOf(audio_price)) {
			Intent intent2 = new Intent(pContext, DialogCharge.class);
			intent2.putExtra("message", getResources().getString(R.string.ask_sound_point_charge));
			intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Started from this activity rather than pContext.
			startActivity(intent2);
			return;
		}

		// Guards against a second request while the first is waiting. The flag is cleared at the
		// top of the callback, whatever the result.
		if (Common.audio_chatting_req_dialog){
			return;
		}
		Common.audio_chatting_req_dialog = true;
		HttpService mHttpService = new HttpService(pContext, getResources().getString(R.string.waitingloagding));
		mHttpService.sendVideoChat(userid, peerUserId, "audio", new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess, String content) {
				Common.audio_chatting_req_dialog = false;
				if (isSuccess) {
					try {
						JSONObject jsonObject = new JSONObject(content);
						if ("success".equals(jsonObject.getString("result"))) {
							// "videoing" means the peer is busy and "not_video" means the peer
							// refuses calls. Any other msg opens the outgoing ringing dialog.
							if (jsonObject.getString("msg").equals("videoing")) {
								Toast mToast = Toast.makeText(pContext, getString(R.string.videocall_busy), Toast.LENGTH_LONG);
								mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								mToast.show();
							} else if (jsonObject.getString("msg").equals("not_video")) {
								Toast.makeText(pContext, getResources().getString(R.string.msg_refuse), Toast.LENGTH_SHORT).show();
							} else {
								Intent intent = new Intent(pContext, DialogAudioIng.class);
								intent.putExtra("mPeerUserID", peerUserId);
								intent.putExtra("peerprofileimgurl", peerImgUrl);
								intent.putExtra("peersex", peerSex);
								intent.putExtra("peerage", peerAge);
								intent.putExtra("peernic", peerNickName);
								intent.putExtra("hit", hit);
								intent.putExtra("confirm", confirm);
								startActivity(intent);
							}
						} else {
							new AlertDialog.Builder(pContext, AlertDialog.THEME_HOLO_LIGHT)
									.setTitle(getResources().getString(R.string.fail))
									.setMessage(getResources().getString(R.string.fail_Voice_chat))
									.setPositiveButton(getResources().getString(R.string.ok), null)
									.show();
						}

					} catch (JSONException e) {
						Toast.makeText(pContext, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}

		});
	}

	/**
	 * Same checks and order as requestAudioChatWith, but with video_price, its own in-flight flag
	 * so audio and video requests do not block each other, and DialogVideoIng as the ringing
	 * dialog.
	 */
	public void requestVideoChatWith(Context pContext, String peerUserId, String peerImgUrl, String peerNickName, String peerAge, String peerSex, String hit, String confirm) {

		final String userid = MainApplication.GetUserID();
		final String mysex = MainApplication.GetUserSex();
		if (mysex.equals(peerSex)){
			Toast.makeText(pContext, getResources().getString(R.string.same_sex_NO), Toast.LENGTH_SHORT).show();
			return;
		}
		long gap = (System.currentTimeMillis() - MainApplication.mLastVchatTime);
		gap = gap / 1000;
		if (gap < mVChatDelay)
		{
			Toast toast=Toast.makeText(pContext, getString(R.string.vcall_delay_msg, mVChatDelay - gap),Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			return;
		}
		MainApplication.mLastVchatTime = System.currentTimeMillis();
		if (mysex.equals("m") && peerSex.equals("f") && Integer.parseInt (MainApplication.GetUserPoint()) < Integer.valueOf(video_price)) {
			Intent intent2 = new Intent(pContext, DialogCharge.class);
			intent2.putExtra("message", getResources().getString(R.string.ask_video_point_charge));
			intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent2);
			return;
		}

		if (Common.video_chatting_req_dialog){
			return;
		}
		Common.video_chatting_req_dialog = true;
		HttpService mHttpService = new HttpService(pContext, getResources().getString(R.string.waitingloagding));
		mHttpService.sendVideoChat(userid, peerUserId, "video", new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess, String content) {
				Common.video_chatting_req_dialog = false;
				if (isSuccess) {
					try {
						JSONObject jsonObject = new JSONObject(content);
						if ("success".equals(jsonObject.getString("result"))) {
							if (jsonObject.getString("msg").equals("videoing")) {
								Toast mToast = Toast.makeText(pContext, R.string.videocall_busy, Toast.LENGTH_LONG);
								mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								mToast.show();
							} else if (jsonObject.getString("msg").equals("not_video")) {
								Toast.makeText(pContext, R.string.msg_refuse, Toast.LENGTH_SHORT).show();
							} else {
								Intent intent = new Intent(pContext, DialogVideoIng.class);
								intent.putExtra("mPeerUserID", peerUserId);
								intent.putExtra("peerprofileimgurl", peerImgUrl);
								intent.putExtra("peersex", peerSex);
								intent.putExtra("peerage", peerAge);
								intent.putExtra("peernic", peerNickName);
								intent.putExtra("hit", hit);
								intent.putExtra("confirm", confirm);
								startActivity(intent);
							}
						} else {
							new AlertDialog.Builder(pContext, AlertDialog.THEME_HOLO_LIGHT)
									.setTitle(getResources().getString(R.string.fail))
									.setMessage(getResources().getString(R.string.fail_video_chat))
									.setPositiveButton(getResources().getString(R.string.ok), null)
									.show();
						}

					} catch (JSONException e) {
						Toast.makeText(pContext, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}

		});
	}

	/**
	 * Convenience form that uses this activity as the context.
	 */
	public void requestVideoChat(String peerUserId, String peerImgUrl, String peerNickName, String peerAge, String peerSex,
								 String hit, String confirm){
		requestVideoChatWith(this, peerUserId, peerImgUrl, peerNickName, peerAge, peerSex, hit, confirm);
	}

	/**
	 * Same checks as onRequestedVideo. Audio requests are also governed by the "video" setting and
	 * by the state of VideoChatActivity, and end in DialogAudioConfirm.
	 */
	public void onRequestedAudio(String p_calluserid, String p_userid, String p_nicname, String p_age, String p_sex, String p_imgurl){
		String r_userid = MainApplication.GetUserID();
		String r_nickname = MainApplication.GetUserNickName();
		if (Utils.isForegroundActivity(getApplicationContext(), 0, VideoChatActivity.class)) {
			sendResponseChatWorkingPush("busy_video_audio_chat", p_calluserid, r_nickname, r_userid);
			return;
		}
		SharedPreferences pref = getSharedPreferences("setting", Context.MODE_MULTI_PROCESS);
		String isvideo = pref.getString("video", "1");
		if (isvideo.equals("0")){
			sendResponseChatWorkingPush("refuse_video_audio_chat", p_calluserid, MainApplication.GetUserNickName(), p_userid);
			return;
		}
		if (VideoChatActivity.getInstance() != null){
			return;
		}
		Intent intent = new Intent(this, DialogAudioConfirm.class);
		intent.putExtra("peer_id", p_calluserid);
		intent.putExtra("id", p_userid);
		intent.putExtra("nicname", p_nicname);
		intent.putExtra("age", p_age);
		intent.putExtra("sex", p_sex);
		intent.putExtra("imgurl", p_imgurl);
		startActivity(intent);
	}

	/**
	 * Same flow as onVideoChatStart with mode "audio". VideoChatActivity serves both kinds of
	 * call.
	 */
	public void onAudioChatStart(String socket_id, String callkind, String p_userid, String p_callnickname, String p_age, String p_sex, String p_imgurl){
		Intent intent2 = new Intent(MainActivity.this, VideoChatActivity.class);
		intent2.putExtra("mode", "audio");
		intent2.putExtra("peerid", p_userid);
		intent2.putExtra("peernickname", p_callnickname);
		intent2.putExtra("kind", callkind);
		intent2.putExtra("peerage", p_age);
		intent2.putExtra("peersex", p_sex);
		intent2.putExtra("peerprofileimgurl", p_imgurl);

		mOldPoint = MainApplication.GetUserPoint();

		if ("".equals(socket_id)){
			VideoChatActivity.videoChatConnectListener = new VideoChatActivity.VideoChatConnectListener() {
				@Override
				public void onReadyVideoChat(String videosockid) {
					response_audio_video_chat = new String[4];
					response_audio_video_chat[0] = videosockid;
					response_audio_video_chat[1] = p_userid;
					response_audio_video_chat[2] = callkind;
					response_audio_video_chat[3] = "audio";
					receiveVideoHandler.sendEmptyMessage(0);
				}
			};
		}
		else{
			intent2.putExtra("peer_video_sock_id", socket_id);
		}
		intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent2);
	}

	/**
	 * On success the list is cleared and refilled from jjim_list. On failure it keeps its old
	 * rows. A parse error partway through leaves the rows read before it. The empty view and the
	 * adapter are updated in every case.
	 */
	public void getJjimList(){
		String myuserid = MainApplication.GetUserID();
		HttpService http = new HttpService(MainActivity.this, getResources().getString(R.string.waitingloagding));
		http.getJjimList(myuserid, new HttpService.ResponseListener(){
			@Override
			public void onResponseResult(Boolean isSuccess, String response) {
				popularityPullLayout.setRefreshing(false);
				if (isSuccess){
					try {
						arrPopularityListInfo.clear();
						JSONObject jsonObject = new JSONObject(response);
						JSONArray jjim_list = jsonObject.getJSONArray("jjim_list");
						for (int i=0; i<jjim_list.length(); i++){
							JSONObject obj = jjim_list.getJSONObject(i);
							PopularityListInfo info = new PopularityListInfo();
							info.uid = obj.getString("id");
							info.nickname = obj.getString("nickname");
							info.profile = obj.getString("profile_img_url");
							info.score = obj.getString("score");
							info.sex = obj.getString("sex");
							info.age = obj.getString("age");
							info.img_confirm = obj.getString("img_confirm");
							arrPopularityListInfo.add(info);
						}
					} catch (JSONException e){
					}
				}
				// INVISIBLE hides the empty view but keeps its space in the layout.
				if (arrPopularityListInfo.size() < 1){
					rlyPopularityNoData.setVisibility(View.VISIBLE);
				}
				else{
					rlyPopularityNoData.setVisibility(View.INVISIBLE);
				}
				adpPopularityList.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The row goes only when the server confirms, and by its user id, since the list may have been
	 * reloaded or changed before the response arrives.
	 */
	private void deleteJjim(String uid){
		String myuserid = MainApplication.GetUserID();
		HttpService http = new HttpService(MainActivity.this, getResources().getString(R.string.waitingloagding));
		http.deleteJjim(myuserid, uid, new HttpService.ResponseListener(){
			@Override
			public void onResponseResult(Boolean isSuccess, String response) {
				if (isSuccess){
					try {
						if (!"success".equals(new JSONObject(response).getString("result"))) {
							return;
						}
					} catch (JSONException e) {
						return;
					}
					// Walking backwards lets removals not shift the rows still to be visited, and
					// every row with this uid is removed.
					for (int i = arrPopularityListInfo.size() - 1; i >= 0; i--) {
						if (uid.equals(arrPopularityListInfo.get(i).uid)) {
							arrPopularityListInfo.remove(i);
						}
					}
					if (arrPopularityListInfo.size() < 1){
						rlyPopularityNoData.setVisibility(View.VISIBLE);
					}
					else{
						rlyPopularityNoData.setVisibility(View.INVISIBLE);
					}
					adpPopularityList.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Reads the list it was given by reference, so changes to arrPopularityListInfo show after
	 * notifyDataSetChanged.
	 */
	class PopularityListAdapter extends BaseAdapter {
		Context mainCon;
		LayoutInflater inflater;
		ArrayList<PopularityListInfo> arSrc;
		int layout;

		public PopularityListAdapter(Context context, ArrayList<PopularityListInfo> arrSrc) {
			mainCon = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = arrSrc;
		}

		@Override
		public int getCount() {
			return arSrc.size();
		}

		@Override
		public Object getItem(int pos) {
			return arSrc.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Swaps the list without notifying; the caller must call notifyDataSetChanged afterwards.
		 */
		public void setData(ArrayList<PopularityListInfo> arrSrc){
			arSrc = arrSrc;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled through convertView, so every view and listener below is set on
			// each bind to avoid showing a previous row's data.
			final PopularityListInfo data = arSrc.get(position);
			if (convertView == null){
				convertView = inflater.inflate(R.layout.popularity_list_item, parent, false);
			}
			CircleImageView profile = convertView.findViewById(R.id.iv_profile);
			profile.setTag(Integer.valueOf(position));
			// Any sex value other than "m" gets the female default image, icon and colour.
			int defImage = R.drawable.default_man;
			if (data.sex.equals("m")){
				defImage = R.drawable.default_man;
			}
			else{
				defImage = R.drawable.default_woman;
			}
			// An img_confirm of "0" or an empty profile URL shows the default image. Otherwise the
			// URL loads with the default as placeholder.
			if (data.img_confirm.equals("0") || data.profile.isEmpty()){
				Picasso.get().load(defImage).fit().placeholder(defImage).into(profile);
			}
			else{
				Picasso.get().load(Uri.parse(data.profile)).fit().placeholder(defImage).into(profile);
			}
			TextView nickname = convertView.findViewById(R.id.tv_name);
			nickname.setText(data.nickname);
			TextView age = convertView.findViewById(R.id.tv_age);
			age.setText(data.age);
			ImageView sex = convertView.findViewById(R.id.iv_sex);
			if (data.sex.equals("m")){
				sex.setBackgroundResource(R.drawable.ic_male);
				age.setTextColor(Color.parseColor("#5C9AFF"));
			}
			else{
				sex.setBackgroundResource(R.drawable.ic_female);
				age.setTextColor(Color.parseColor("#FF5F7A"));
			}
			TextView score = convertView.findViewById(R.id.tv_score);
			score.setText(data.score);
			TextView remove = convertView.findViewById(R.id.tv_delete);
			// Re-bound on every call with this row's data, so a recycled view deletes the user it
			// currently shows.
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteJjim(data.uid);
				}
			});

			convertView.findViewById(R.id.lly_back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes the drawer before opening the profile screen, passing the row's id,
					// image, nickname, sex, age and confirm flag.
					drawerLayout.closeDrawer(drawerView);
					Intent intent = new Intent(MainActivity.this, MoreProfileActivity.class);
					intent.putExtra("peer_id", data.uid);
					intent.putExtra("profile_img_url", data.profile);
					intent.putExtra("nickname", data.nickname);
					intent.putExtra("sex", data.sex);
					intent.putExtra("age", data.age);
					intent.putExtra("confirm", data.img_confirm);
					startActivity(intent);
				}
			});

			return convertView;
		}
	}
}
