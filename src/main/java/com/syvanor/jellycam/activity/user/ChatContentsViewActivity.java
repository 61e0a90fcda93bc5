/*
 * Runs a one-to-one chat screen with the peer named by the "calluserid" extra, backed by
 * HttpService calls, and adds quick actions for calls, blocking, reporting, adding a friend and
 * sending gifts. After the login check, onCreate calls getPeerInfo; on success that fills the peer
 * fields, then getPointSettingInfo copies prices and refreshes points, and getChatList loads the
 * newest page of messages. Scrolling to the top calls drawBeforeChatList for older pages, gated by
 * mIsEnd, while sends and broadcasts call getChatList again to append newer messages. Text and
 * photo sends from a male to a female user are checked against the stored points and deducted
 * locally. Sends from a female to a male user call payChat, which adds the server's payout.
 * myTotalPoint is kept in step with MainApplication through updateUserPoint.
 */
package com.syvanor.jellycam.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.activity.point.GiftPointActivity;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.DLog;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.SoftKeyboardDectectorView;
import com.syvanor.jellycam.commonlib.Utils;
import com.syvanor.jellycam.dialog.ConfirmCustomDialog;
import com.syvanor.jellycam.dialog.DialogCharge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatContentsViewActivity extends Activity
{
	/**
	 * Set only after the login check passes in onCreate, and cleared in finish and onDestroy, so
	 * callers of getInstance must handle null.
	 */
	private static ChatContentsViewActivity instance = null;
	public static ChatContentsViewActivity getInstance() {
		return instance;
	}

	private ListView mList;
	private ChatContentsListAdapter mAdapter;
	/**
	 * Request codes checked in onActivityResult; the album result falls through into the camera
	 * case so both end in the same crop step.
	 */
	private final static int PICK_FROM_CAMERA = 0;
	private final static int PICK_FROM_ALBUM = 1;
	private final static int CROP_FROM_CAMERA = 2;
	private String mMyUserID = "";
	private String mMyNickName = "";
	/**
	 * Overwritten in onCreate from MainApplication; the sex codes "m" and "f" decide which sends
	 * are charged and which earn a payout.
	 */
	private String mMySex = "m";

	/**
	 * The values "admin" and "adminchat" hide controls in onCreate, and "admin" also turns off
	 * loading older pages; onNewIntent can replace this id.
	 */
	public String mPeerUserID = "";
	/**
	 * Peer profile fields start empty and are filled by getPeerInfo; they are passed on to the
	 * profile screen and to the call requests.
	 */
	private String mPeerNickName = "";
	private String mPeerProfileImg = "";
	private String mPeerSex = "";
	private String mPeerAge = "";
	private String mPeerULike = "";
	private String mPeerProfileConfirm = "";

	/**
	 * Prices and rewards are kept as decimal strings, replaced by getPointSettingInfo, and parsed
	 * with Integer.parseInt or Integer.valueOf wherever they are used.
	 */
	String audio_price = "600";   ///////////defaultamt
	String audio_reward = "204";   ///////////default reward
	String video_price = "900";   ///////////default amt
	String video_reward = "306";   ///////////default reward
	String chat_price = "100";   ///////////default amt
	String chat_reward = "10";   ///////////default reward
	String photo_price = "200";
	String photo_reward = "100";

	private EditText mEditInputContent;
	private ImageView mBtnWriteComplete;

	/**
	 * Server message cursors: mFirstIndex is sent with "before" requests to page backwards, and
	 * mLastIndex with "after" requests to fetch only newer messages.
	 */
	private int mLastIndex = 0;
	private int mFirstIndex = 0;

	/**
	 * File name for the photo being sent; set when camera or album is chosen and set again just
	 * before cropping, so the crop output gets its own name.
	 */
	private String mNewImageName = "";
	private String mLocalPhotoPath = "";
	/**
	 * One dialog slot shared by the block, delete-room, audio and video prompts; each dismiss
	 * listener sets it back to null, and the call prompts open only while it is null.
	 */
	private ConfirmCustomDialog mConfirmDialog = null;
	/**
	 * Paging state: 0 means nothing is loaded yet or no older page is left, 1 means idle with
	 * older pages possible, and 2 means a "before" request is in flight.
	 */
	private int mIsEnd = 0;

	private Context mContext;

	/**
	 * myTotalPoint mirrors the user's point total; myRewardPoint is filled from the server in
	 * setPointInfo and increased by payChat.
	 */
	private long myRewardPoint = 0;
	private long myTotalPoint = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_contents);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// FLAG_SECURE keeps the chat out of screenshots and non-secure displays whenever debug
			// mode is off.
			if (!Common.DEBUG_MODE)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		// With any login value empty, a non-cancelable dialog only finishes the activity. The
		// early return leaves instance and mContext unset and the receiver unregistered.
		if ("".equals(MainApplication.GetUserID()) || "".equals(MainApplication.GetUserNickName()) || "".equals(MainApplication.GetAuthKey())) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setTitle(getString(R.string.certify_error));
			alertDialogBuilder.setMessage(getString(R.string.certify_error_msg));
			alertDialogBuilder.show();
			return;
		}
		instance = this;
		mContext = this;

		mMyUserID = MainApplication.GetUserID();
		mMySex = MainApplication.GetUserSex();
		mMyNickName = MainApplication.GetUserNickName();
		// getPeerInfo is asynchronous; the first page of messages loads only after it succeeds.
		mPeerUserID = this.getIntent().getStringExtra("calluserid");
		getPeerInfo();
		// The detector view is layered over the content; when the keyboard opens, the list jumps
		// to its last item so the newest message stays visible.
		SoftKeyboardDectectorView softKeyboardDetector = new SoftKeyboardDectectorView(this);
		addContentView(softKeyboardDetector, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		softKeyboardDetector.setOnShownKeyboard(new SoftKeyboardDectectorView.OnShownKeyboardListener() {
			@Override
			public void onShowSoftKeyboard() {
				mList.setSelection(mAdapter.getCount()-1);
			}
		});
		softKeyboardDetector.setOnHiddenKeyboard(new SoftKeyboardDectectorView.OnHiddenKeyboardListener() {
			@Override
			public void onHiddenSoftKeyboard() {
			}
		});
		// All quick buttons share quickButtonListener, which dispatches on the view id.
		findViewById(R.id.tv_QuickBlock).setOnClickListener(quickButtonListener);
		findViewById(R.id.tv_QuickReport).setOnClickListener(quickButtonListener);
		findViewById(R.id.tv_QuickVoice).setOnClickListener(quickButtonListener);
		findViewById(R.id.tv_QuickVideo).setOnClickListener(quickButtonListener);
		findViewById(R.id.tv_QuickAdd).setOnClickListener(quickButtonListener);
		findViewById(R.id.tv_QuickGift).setOnClickListener(quickButtonListener);
		mEditInputContent = this.findViewById(R.id.edit_intput_content);
		mBtnWriteComplete = this.findViewById(R.id.btn_write_complete);

		// The "enter" setting defaults to "0", which keeps the input without suggestions; any
		// other stored value attaches an editor action that sends the message.
		SharedPreferences sf = getSharedPreferences("setting", MODE_MULTI_PROCESS);
		String val = sf.getString("enter", "0");

		if (val.equals("0"))
		{
			//입력창의 타입을 직접 설정해야 함.
			mEditInputContent.setRawInputType(mEditInputContent.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
		else
		{
			// the enter key sends the message
			mEditInputContent.setRawInputType(mEditInputContent.getInputType() | 5);
			mEditInputContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				// Every editor action triggers a send, and onClickWriteComplete itself rejects
				// empty text; returning false leaves the default handling in place.
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					onClickWriteComplete(mBtnWriteComplete);
					return false;
				}
			});
		}

		mList = this.findViewById(R.id.memo_list);
		mList.setDividerHeight(0);

		registerForContextMenu(mList);
		// Clickable views in each row carry their list position as a tag. Photo views open the
		// photo viewer for that item, and the peer avatar opens the peer's profile.
		mAdapter = new ChatContentsListAdapter((Activity) mContext, "", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = (Integer) view.getTag();
				ChatContentListItem item = (ChatContentListItem) mAdapter.getItem(position);
				switch (view.getId()) {
					case R.id.my_chat_photo:
					case R.id.peer_chat_photo:
						Intent photoPopupIntent = new Intent(mContext, PhotoViewPagerActivity.class);
						photoPopupIntent.putExtra("photo_url", item.getPhotoUrl());
						startActivity(photoPopupIntent);
						break;
					case R.id.peer_profile_image:
						Intent intent = new Intent(mContext,MoreProfileActivity.class);
						intent.putExtra("peer_id", mPeerUserID);
						intent.putExtra("profile_img_url", mPeerProfileImg);
						intent.putExtra("nickname", mPeerNickName);
						intent.putExtra("sex", mPeerSex);
						intent.putExtra("age", mPeerAge);
						intent.putExtra("ulike", mPeerULike);
						intent.putExtra("confirm", mPeerProfileConfirm);
						intent.putExtra("page", 1);
						startActivity(intent);
						break;
					default: break;
				}
			}
		});
		mList.setAdapter(mAdapter);

		mList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(
							AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount)
			{
				DLog.d("onScroll","firstVisibleItem : "+firstVisibleItem + "   visibleItemCount  : "+visibleItemCount);
				// Older messages load only when the top row is visible and the list holds more
				// rows than are on screen. With 30 rows, 10 visible and the first at 0, count is
				// 20, so a load starts if mIsEnd is 1.
				int count = totalItemCount - visibleItemCount;
				if( (count > 0) &&
					(visibleItemCount > 0) &&
					(totalItemCount > 0) &&
					(firstVisibleItem == 0) )
				{
					// reached the top: load older messages
					if( !mPeerUserID.equals("admin")){
							DLog.d("onScroll","최상위");
							// Requiring 1 here means a "before" request already in flight (2), or
							// no older page left (0), will not start another request.
							if( mIsEnd ==1)
							{
								drawBeforeChatList();
							}
					}
				}
			}
		});


		// Returning true consumes long clicks so they go no further.
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return true;
			}
		});

		mEditInputContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The send button is enabled only while the input holds at least one character.
				if( s.length() > 0 ){
					mBtnWriteComplete.setEnabled(true);
				}else {
					mBtnWriteComplete.setEnabled(false);
				}
			}
		});
        // Registered here and unregistered in onDestroy; on the early-return path it is never
        // registered.
        IntentFilter filter = new IntentFilter();
		filter.addAction(Common.PEER_READ_CHAT);
		filter.addAction(Common.CHAT_REFRESH);
		filter.addAction("ACT_DELETED_CHAT_ROOM");
		filter.addAction("ACT_ADDED_BLOCK");
		registerReceiver(mBroadcastReceiver, filter);
		
		// "admin" hides the input row as well, so that chat is read-only; "adminchat" keeps the
		// input but hides delete, quick buttons and the extra-send button.
		if( mPeerUserID.equals("admin"))
		{
			findViewById(R.id.tv_Delete).setVisibility(View.GONE);
			findViewById(R.id.ll_QuickButton).setVisibility(View.GONE);
			findViewById(R.id.btn_send_extra).setVisibility(View.GONE);
			findViewById(R.id.ll_SendChat).setVisibility(View.GONE);
		}
		if( mPeerUserID.equals("adminchat"))
		{
			findViewById(R.id.tv_Delete).setVisibility(View.GONE);
			findViewById(R.id.ll_QuickButton).setVisibility(View.GONE);
			findViewById(R.id.btn_send_extra).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
			// Cancels the notification whose id is the peer nickname's hash; on the first resume
			// the nickname is usually still empty because getPeerInfo has not answered yet.
			if (!"".equals(mPeerNickName))
			{
				NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(mPeerNickName.hashCode());
			}
		}
		catch (NullPointerException e) {}
	}

	/**
	 * Stores the total as a plain decimal string, so 1500 is saved as "1500".
	 */
	private void updateUserPoint()
	{
		DecimalFormat df = new DecimalFormat("#,##0");
		MainApplication.SetUserPoint("" + myTotalPoint);
	}

	/**
	 * On success this fills the peer fields, sets the title, loads prices and points, then does a
	 * fresh page load. A failed result, a JSON error or a network error each finish the activity,
	 * and every key read with getString must be present.
	 */
	private void getPeerInfo() {
		new HttpService(ChatContentsViewActivity.this, getResources().getString(R.string.waitingloagding)+"1").getProfileInfo(mPeerUserID, new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess, String responseBody) {
				if (isSuccess) {
					try {
						JSONObject jobj = new JSONObject(responseBody);
						if ("success".equals(jobj.getString("result"))) {
							mPeerNickName = jobj.getString("nickname");
							mPeerAge = jobj.getString("age");
							mPeerSex = jobj.getString("sex");
							mPeerProfileImg = jobj.getString("profile_img_url");
							mPeerULike = jobj.getString("ulike");
							mPeerProfileConfirm = jobj.getString("img_confirm");
							String latitude = jobj.getString("latitude");
							String longitude = jobj.getString("longitude");

							TextView txtNick = findViewById(R.id.tv_Name);
							txtNick.setText(mPeerNickName);
							getPointSettingInfo();

							getChatList(true,false);
						}else{
							finish();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext,e.getMessage(),Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {
					Toast.makeText(mContext, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					finish();
				}		
			}
		});
	}

	/**
	 * Reloads the total from MainApplication first; only a female user chatting with a male,
	 * non-admin peer then asks the server for her reward and total points.
	 */
	private void setPointInfo(){
		myTotalPoint = Integer.parseInt( MainApplication.GetUserPoint());
		myRewardPoint = 0;

		if(mMySex.equals("f") && mPeerSex.equals("m") && !mPeerUserID.equals("admin") && !mPeerUserID.equals("adminchat")){
			new HttpService(ChatContentsViewActivity.this, getResources().getString(R.string.waitingloagding)).getPointInfoForChat(mMyUserID, mPeerUserID, new HttpService.ResponseListener() {
				@Override
				public void onResponseResult(Boolean isSuccess, String responseBody) {
					if (isSuccess) {
						try {
							JSONObject jobj = new JSONObject(responseBody);
							if ("success".equals(jobj.getString("result"))) {
								myRewardPoint           = Long.parseLong(jobj.getString("total_reward"));
								myTotalPoint            = Long.parseLong(jobj.getString("total_point"));
								updateUserPoint();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext,e.getMessage(),Toast.LENGTH_SHORT).show();
						}
					} else {
						Log.d("ddddd", getString(R.string.network_error));
					}
				}
			});
		}
	}

	/**
	 * Runs after each successful text send but acts only for a female sender and a male, non-admin
	 * peer. The server's "data" payout is added to both totals, so a total of 500 with data "10"
	 * becomes 510.
	 */
	private void payChat(){
		if(mMySex.equals("f") && mPeerSex.equals("m") && !mPeerUserID.equals("admin") && !mPeerUserID.equals("adminchat")) {
			new HttpService(ChatContentsViewActivity.this, getResources().getString(R.string.waitingloagding)).payChat(mMyUserID, mPeerUserID, mMyNickName, mPeerNickName, "f", new HttpService.ResponseListener() {
				@Override
				public void onResponseResult(Boolean isSuccess, String responseBody) {
					if (isSuccess) {
						try {
							JSONObject jobj = new JSONObject(responseBody);
							if ("success".equals(jobj.getString("result"))) {
								int payoutPoint = Integer.parseInt(jobj.getString("data"));
								myTotalPoint = myTotalPoint + payoutPoint;
								myRewardPoint = myRewardPoint + payoutPoint;
								updateUserPoint();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext,e.getMessage(),Toast.LENGTH_SHORT).show();
						}
					} else {
						Log.d("ddddd", getString(R.string.network_error));
					}
				}
			});
		}

	}

	/**
	 * Replaces the field defaults with the values held by MainApplication, then refreshes points,
	 * so prices are set before any send or call prompt.
	 */
	private void getPointSettingInfo()
	{
		video_price = MainApplication.getVideoPrice();
		audio_price = MainApplication.getAudioPrice();
		chat_price = MainApplication.getChatPrice();
		photo_price = MainApplication.getPhotoPrice();
		video_reward = MainApplication.getVideoReward();
		audio_reward = MainApplication.getAudioReward();
		chat_reward = MainApplication.getChatReward();
		photo_reward = MainApplication.getPhotoReward();
		setPointInfo();
	}
	private void drawBeforeChatList()
	{
		// Setting 2 before the request stops repeated scroll events from sending duplicate
		// "before" requests; the response puts it back to 1.
		mIsEnd =2;
		new HttpService(mContext, getResources().getString(R.string.waitingloagding)).getChatContentsList(mMyUserID, mPeerUserID, "before", Integer.toString(mFirstIndex), Integer.toString(mLastIndex), new HttpService.ResponseListener()
		{
			@Override
			public void onResponseResult(Boolean isSuccess, String responseBody)
			{
				mIsEnd = 1;
				
				if (isSuccess) {
					try {
						JSONObject jobj = new JSONObject(responseBody);
						if ("success".equals(jobj.getString("result"))) {
							// Only mFirstIndex moves backwards on a "before" page; mLastIndex
							// still marks the newest message loaded.
							mFirstIndex = Integer.parseInt(jobj.getString("first_ind"));

							// Counting the rows before the prepend lets the list keep its place.
							// With 20 rows and 15 older ones added, the selection goes to 35 - 20
							// = 15, the row that was on top before.
							int pos = mAdapter.getCount();

							mAdapter.addListItem(jobj.getString("chatList"), true);
							mAdapter.notifyDataSetChanged();

							// keep the previously visible item in place
							mList.setSelection(mAdapter.getCount() - pos);

							// A "last_ind" of 0 means the server has no older page, so scrolling
							// to the top stops loading.
							if(  Integer.parseInt(jobj.getString("last_ind")) == 0 )
							{
								mIsEnd = 0;
							}
						}
					} catch (JSONException e) {
						Toast.makeText(mContext,e.getMessage(),Toast.LENGTH_SHORT).show();
					}
				} else {
					Log.d("ddddd", getString(R.string.network_error));
				}
			}
		});
	}

	private void getChatList(Boolean bNewLoad,Boolean isChkRead){
		// Only a fresh load, where bNewLoad is true and isChkRead is false, clears the list and
		// resets both indexes to 0. Every other call keeps mFirstIndex and mLastIndex, so the
		// "after" request fetches only the messages newer than mLastIndex.
		if (!bNewLoad || isChkRead) {
		}else {
			mFirstIndex = 0;
			mLastIndex = 0;
			mAdapter.removeListItem();
			mList.setSelection(0);
		}

		// Always sends an "after" request from mLastIndex, so repeated calls append only messages
		// newer than the last one loaded.
		new HttpService(mContext, getResources().getString(R.string.waitingloagding)+"3").getChatContentsList(mMyUserID, mPeerUserID, "after", Integer.toString(mFirstIndex), Integer.toString(mLastIndex), new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess, String responseBody) {
				if (isSuccess) {
					try {
						JSONObject jobj = new JSONObject(responseBody);
						if ("success".equals(jobj.getString("result"))) {

							// first_ind is taken only on a fresh load, while last_ind is updated
							// on every success so the next "after" request starts past the new
							// messages.
							if (!bNewLoad || isChkRead) {
							}else{
								mFirstIndex = Integer.parseInt(jobj.getString("first_ind"));
							}

							mLastIndex = Integer.parseInt(jobj.getString("last_ind"));

							mAdapter.addListItem(jobj.getString("chatList"),false);
							mAdapter.notifyDataSetChanged();
							// After an append the list scrolls to its last row, and mIsEnd becomes
							// 1 so scrolling to the top can load older pages.
							mList.setSelection(mAdapter.getCount() - 1);

							mIsEnd = 1;
						}
					} catch (JSONException e) {
						Toast.makeText(mContext,e.getMessage(),Toast.LENGTH_SHORT).show();
					}
				} else {
					Log.d("ddddd", getString(R.string.network_error));
				}
			}
		});
	}

	/**
	 * Only a male sender writing to a female peer is checked against chat_price before sending.
	 * With 150 points and a price of 100 the message goes out and the total drops to 50; with 80
	 * points the charge dialog opens instead.
	 */
	public void onClickWriteComplete(View v) {
		String strContent = mEditInputContent.getText().toString();

		if (strContent.equalsIgnoreCase("")) {
			Toast.makeText(mContext, getResources().getString(R.string.send_memo_input_content), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(mMySex.equals("m") && mPeerSex.equals("f")){
			int nPayPoint = Integer.valueOf( chat_price );
			if (myTotalPoint < nPayPoint) {
				Intent intentCharge = new Intent(mContext, DialogCharge.class);
				intentCharge.putExtra("message", getResources().getString(R.string.ask_talk_point_charge));
				intentCharge.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentCharge);
				return;
			}
		}
		// Disabling the button blocks a second send while this request is in flight; it is enabled
		// again on "userblock" or "notenough", or by showFailChat when text remains.
		mBtnWriteComplete.setEnabled(false);
		
		// The state sent is "wait" for a charged male-to-female message and "no" for every other
		// pair.
		String state = "no";
		if(mMySex.equals("m") && mPeerSex.equals("f") ) {
			state = "wait";
		}
		new HttpService(mContext, getResources().getString(R.string.waitingloagding)).sendChatAPI(mMyUserID, mPeerUserID, "text", state, strContent, mPeerNickName, new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess, String responseBody) {
				if (isSuccess) {
					try {
						JSONObject jobj = new JSONObject(responseBody);
						if ("success".equals(jobj.getString("result"))) {
							// On success the input is cleared, newer messages are appended, the
							// price is deducted locally for a charged send, the peer is notified,
							// and payChat runs, which acts only for female-to-male chats.
							mEditInputContent.setText("");
							mBtnWriteComplete.setEnabled(false);
							getChatList(false,false);

							if(mMySex.equals("m") && mPeerSex.equals("f")){
								myTotalPoint = myTotalPoint - Integer.parseInt(chat_price);
								updateUserPoint();
							}
							sendChatPush("send_chat_contents", mPeerUserID, mMyNickName, mMyUserID);
							payChat();


						} else if ("userblock".equals(jobj.getString("result"))) {
							mBtnWriteComplete.setEnabled(true);
							Toast.makeText(mContext, getResources().getString(R.string.stop_message_by_block), Toast.LENGTH_SHORT).show();

						}
						else if ("notenough".equals(jobj.getString("result"))) {
							mBtnWriteComplete.setEnabled(true);
							Intent intentCharge = new Intent(mContext, DialogCharge.class);
							intentCharge.putExtra("message", getResources().getString(R.string.ask_talk_point_charge));
							intentCharge.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intentCharge);

						} else {
							showFailChat();
						}
					} catch (JSONException e) {
						showFailChat();
					}
				} else {
					showFailChat();
				}
			}
		});		
	}
	/**
	 * Plain message push that carries a reward of "0".
	 */
	private void sendChatPush(String message,String receiver_id,String sender_nickname,String sender_id) {
			sendChatPushReward(message, receiver_id, sender_nickname, sender_id, "0");
	}
	/**
	 * The sender nickname is URL-encoded as UTF-8 before it is sent; the response to the push
	 * request is ignored.
	 */
	private void sendChatPushReward(String message,String receiver_id,String sender_nickname,String sender_id,String reward) {
		String nickname = "";
		try {
			nickname = URLEncoder.encode(sender_nickname, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		new HttpService(mContext, getResources().getString(R.string.waitingloagding)).sendFCM(message, nickname, sender_id, "", reward, receiver_id, new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess, String responseBody) {
			}
		});
	}
	 
    @Override
	protected void onNewIntent(Intent intent) {
    	// A different peer id replaces mPeerUserID and goes through getPeerInfo, which does a
    	// fresh load that clears the list. The same peer only appends newer messages.
    	Bundle bundle = intent.getExtras();
    	if( bundle != null )
    	{
    		String peerID = bundle.getString("calluserid");
	    	if( mPeerUserID.equals(peerID) )
	    	{
	    		getChatList(false,false);
	    	}else{
	   		 	mPeerUserID = peerID;
	   		 	getPeerInfo();
	    	}
    	}
		super.onNewIntent(intent);
	}

	public void onClickChatRoomOut(View v) {
		finish();
	}

	/**
	 * The first listener only dismisses; the second dismisses, sends addBlockFriend, and finishes
	 * the activity when the result is "success".
	 */
	public void onClickUserBlock()
	{
		mConfirmDialog = new ConfirmCustomDialog(mContext, getResources().getString(R.string.block_user), getResources().getString(R.string.ask_block_user), getString(R.string.ok), getString(R.string.cancel), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mConfirmDialog.dismiss();
			}
		}, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
					mConfirmDialog.dismiss();
					new HttpService(mContext, getResources().getString(R.string.waitingloagding)).addBlockFriend(mMyUserID, mPeerUserID, new HttpService.ResponseListener() {
						@Override
						public void onResponseResult(Boolean isSuccess, String responseBody) {
							if (isSuccess) {
								try {
									JSONObject jobj = new JSONObject(responseBody);
									if ("success".equals(jobj.getString("result"))) 
									{
										finish();
									}
								} catch (JSONException e) {
									Toast.makeText(mContext,e.getMessage(),Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
			}
		});
		mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				mConfirmDialog = null;
			}
		});
		mConfirmDialog.setCancelable(false);
		mConfirmDialog.show();
	}

	public void onClickReportUser()
	{
		// The report dialog shown by the main screen reads these static Common fields; a
		// profile-level report uses room "PROFILE" and zero seconds. MainActivity's instance must
		// exist for this call.
		Common.vc_reviewer_id = mMyUserID;
		Common.vc_reviewer_nickname = mMyNickName;
		Common.vc_reviewer_sex = mMySex;
		Common.vc_peer_id = mPeerUserID;
		Common.vc_peer_nickname = mPeerNickName;
		Common.vc_peer_sex = mPeerSex;
		Common.vc_room_id = "PROFILE";
		Common.vc_seconds = "0";
		Common.vc_mode = "profile";
		MainActivity.getInstance().showReportDlg(this);
	}

	/**
	 * Any result other than "success" is reported as the friend already being registered.
	 */
	public void onClickAddFriend() {
		new HttpService(mContext, getResources().getString(R.string.waitingloagding)).addFriend(MainApplication.GetUserID(), mPeerUserID, new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess, String responseBody) {
				if(isSuccess){
					try {
						JSONObject jobj = new JSONObject(responseBody);
						if("success".equals( jobj.getString("result") ) ){
							Toast.makeText(mContext, getResources().getString(R.string.success_reg_friend) , Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(mContext, getResources().getString(R.string.already_reg_friend) , Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Log.d("BKY", "err.. : " + e.toString());
						Toast.makeText(mContext,e.getMessage(),Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	
	/**
	 * After confirmation the room is left through chatRoomOut and the activity finishes only on
	 * "success"; other results change nothing.
	 */
	public void onClickDeleteRoom(View v)
	{
		mConfirmDialog = new ConfirmCustomDialog(this, getResources().getString(R.string.menu_go_memo_room_out), getResources().getString(R.string.ask_memo_room_out), getString(R.string.ok), getString(R.string.cancel), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mConfirmDialog.dismiss();
			}
		}, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mConfirmDialog.dismiss();
				new HttpService(mContext, getResources().getString(R.string.waitingloagding)).chatRoomOut(mMyUserID, mPeerUserID, new HttpService.ResponseListener()
				{
					@Override
					public void onResponseResult(Boolean isSuccess, String responseBody)
					{
						if (isSuccess)
						{
							try
							{
								JSONObject jobj = new JSONObject(responseBody);
								if ("success".equals(jobj.getString("result")))
								{
									finish();
								}
							}
							catch (JSONException e)
							{
								Toast.makeText(mContext,e.getMessage(),Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		});
		mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				DLog.d("dlg", "setOnDismissListener ");
				mConfirmDialog = null;
			}
		});
		mConfirmDialog.setCancelable(false);
		mConfirmDialog.show();
	}
	

	public void onClickSendExtra(View v) {
        // The item order sets the indexes checked below: 0 opens the gallery and 1 the camera.
        final String[] items = {getString(R.string.gallery), getString(R.string.camera)};

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);

        builder.setItems(items, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        		switch (which){
					case 0:// takeAlbumPhoto
						takeAlbumAction();
						break;
					case 1:// takePicture
						takePhotoAction();
						break;
        		}
        	}
        });

        // Show Dialog
        builder.show();

	}

	@Override
	public void finish()
	{
		// Clearing instance first means getInstance returns null as soon as the screen starts
		// closing.
		instance = null;

		// When no main screen exists, as with a chat opened on its own, one is started so closing
		// the chat lands inside the app.
		if( MainActivity.getInstance() == null )
		{
			// main Activity tunneling
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
		// FLAG_RECEIVER_REGISTERED_ONLY limits the room-list update broadcast to receivers
		// registered at runtime.
		Intent intent = new Intent(Common.UPDATE_CHAT_ROOM_LIST);
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		sendBroadcast(intent);
		super.finish();
	}

	@Override
	public void onDestroy() {
		instance = null;
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (IllegalArgumentException e) {
			// the receiver is not registered when login data was missing
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10000)
		{
			mAdapter.notifyDataSetChanged();
		}
		else if (requestCode == Common.REQ_SEND_GIFT)
		{
			if (resultCode == Common.RESULT_SEND_GIFT_OK)
			{
				String sendCount = data.getStringExtra("point");
				String reward = data.getStringExtra("reward");
				// After a gift, the total is reloaded from MainApplication instead of being
				// computed here; the gift is then posted as a chat message with its reward.
				myTotalPoint = Integer.parseInt(MainApplication.GetUserPoint());
				updateUserPoint();
				sendGiftChat("gift_send",sendCount,reward);
			}
		}
		else 
		{
			if ( resultCode != RESULT_OK)
				return;

			switch (requestCode)
			{
				case PICK_FROM_ALBUM:
				{
					// Album picks are turned into a file path and copied to the temp crop location
					// before sharing the camera crop step below.
					File f = getImageFile(data.getData());
					// An image with no file behind it cannot be copied and cropped.
					if (f == null) break;
					copyFile(f, new File(createSaveCropTempFile().getPath()));
				}
				// the picked image is cropped like a camera shot
				case PICK_FROM_CAMERA:
				{
					// Asks a crop activity for a 512 by 512 square from the temp image, scaled to
					// fit.
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(createSaveCropTempFile(), "image/*");
					
					intent.putExtra("outputX", 512);
					intent.putExtra("outputY", 512);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("scale", true);
					
					// The name changes before the output uri is built, so the crop writes to a
					// timestamp-only name and leaves the temp file, named with the user id, in
					// place.
					mNewImageName = Utils.getNowDateTime("yyyyMMddHHmmss") + ".jpg";
					intent.putExtra("output", createSaveCropFile());

					startActivityForResult(intent, CROP_FROM_CAMERA);
					
					break;
				}
				case CROP_FROM_CAMERA:
				{
					// The crop result is read back from the same name set above and uploaded by
					// sendPhotoChat.
					mLocalPhotoPath = createSaveCropFile().getPath();
					sendPhotoChat();
				}
			}
		}
	}
	

	  /**
	   * Returns false when any IO step fails; the input stream is closed in every case.
	   */
	  public static boolean copyFile(File srcFile, File destFile) 
	  {
		    boolean result = false;
		    try {
		        InputStream in = new FileInputStream(srcFile);
		        try {
		            result = copyToFile(in, destFile);
		        } finally {
		            in.close();
		        }
		    } catch (IOException e) {
		        result = false;
		    }
		    return result;
	  }

	  /**
	   * Copies in 4096-byte chunks until read returns -1, and the output is closed whether the
	   * copy succeeds or fails.
	   */
	  private static boolean copyToFile(InputStream inputStream, File destFile) 
	  {
		    try {
		        OutputStream out = new FileOutputStream(destFile);
		        try {
		            byte[] buffer = new byte[4096];
		            int bytesRead;
		            while ((bytesRead = inputStream.read(buffer)) >= 0) {
		                out.write(buffer, 0, bytesRead);
		            }
		        } finally {
		            out.close();
		        }
		        return true;
		    } catch (IOException e) {
		        return false;
		    }
	  }
	
	/**
	 * Does nothing while another confirm dialog is open. Male users see a plain request, and other
	 * users see the text filled with audio_reward.
	 */
	public void requestAudioChat()
	{
		if (mConfirmDialog == null)
		{
			String req_msg ="";
			if(  mMySex.equals("m") ){
				req_msg = getResources().getString(R.string.request_sound_chat);
			}else {
				req_msg = String.format(getResources().getString(R.string.request_sound_msg2),audio_reward);
			}
			mConfirmDialog = new ConfirmCustomDialog(this, getString(R.string.request_Voice_chat), req_msg, getString(R.string.ok),  getString(R.string.cancel), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mConfirmDialog.dismiss();
				}
			}, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mConfirmDialog.dismiss();
					// Calls are placed through the main screen, which a chat opened from a
					// notification may not have.
					if (MainActivity.getInstance() == null) {
						Toast.makeText(mContext, getString(R.string.fail_msg), Toast.LENGTH_SHORT).show();
						return;
					}
					MainActivity.getInstance().requestAudioChatWith(ChatContentsViewActivity.this, mPeerUserID, mPeerProfileImg, mPeerNickName, mPeerAge, mPeerSex, mPeerULike, mPeerProfileConfirm);
				}
			});
			mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					DLog.d("dlg", "setOnDismissListener ");
					mConfirmDialog = null;
				}
			});
			mConfirmDialog.setCancelable(false);
			mConfirmDialog.show();
		}
	}

	/**
	 * Peers whose id starts with "web" cannot take video calls and get only a toast; otherwise
	 * this follows the same dialog flow as requestAudioChat, using video_reward.
	 */
	public void requestVideoChat()
	{

		if(mPeerUserID.startsWith("web")){
			Toast.makeText(ChatContentsViewActivity.this, getResources().getString(R.string.video_chatting_stop_user),Toast.LENGTH_SHORT).show();
			return;
		}


        if (mConfirmDialog == null)
		{
			String req_msg ="";
			if(  mMySex.equals("m") ){
				req_msg = getResources().getString(R.string.request_videochat_msg2);
			}else {
				req_msg = String.format(getResources().getString(R.string.request_videochat_msg3),video_reward);
			}
			mConfirmDialog = new ConfirmCustomDialog(this, getString(R.string.request_video_chat), req_msg, getString(R.string.ok),  getString(R.string.cancel), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mConfirmDialog.dismiss();
				}
			}, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mConfirmDialog.dismiss();
					// Calls are placed through the main screen, which a chat opened from a
					// notification may not have.
					if (MainActivity.getInstance() == null) {
						Toast.makeText(mContext, getString(R.string.fail_msg), Toast.LENGTH_SHORT).show();
						return;
					}
					MainActivity.getInstance().requestVideoChatWith(ChatContentsViewActivity.this, mPeerUserID, mPeerProfileImg, mPeerNickName, mPeerAge, mPeerSex, mPeerULike, mPeerProfileConfirm);
				}
			});
			mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					DLog.d("dlg", "setOnDismissListener ");
					mConfirmDialog = null;
				}
			});
			mConfirmDialog.setCancelable(false);
			mConfirmDialog.show();
		}
	}

	private void goSendGift()
	{
		// Only the exact stored string "0" counts as having no points; any other value opens the
		// gift screen for a REQ_SEND_GIFT result.
		String gift_point = MainApplication.GetUserPoint();
		if( "0".equals(gift_point) )
		{
			Intent intentPoint = new Intent(mContext, DialogCharge.class);
			intentPoint.putExtra("message", getResources().getString(R.string.empty_gift_point));
			intentPoint.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intentPoint);
		}else
		{		
			Intent intent = new Intent(mContext, GiftPointActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("peerid", mPeerUserID);
			startActivityForResult(intent, Common.REQ_SEND_GIFT);
		}
	}

	
	private void sendGiftChat(String message,String sendCount, String reward)
	{
		// Posts the gift as a chat message of type "gift_send", with text built from the sent
		// count and state "no", so it is never charged as a chat.
		new HttpService(mContext, getResources().getString(R.string.waitingloagding)).sendChatAPI(mMyUserID, mPeerUserID, message, "no", getString(R.string.send_gift, sendCount), "",new HttpService.ResponseListener()
		{
			@Override
			public void onResponseResult(Boolean isSuccess, String responseBody)
			{
				if (isSuccess)
				{
					try
					{
						JSONObject jobj = new JSONObject(responseBody);
						if ("success".equals(jobj.getString("result")))
						{
							getChatList(false,false);
						}
						else if ("userblock".equals(jobj.getString("result")))
						{
							Toast.makeText(mContext, getResources().getString(R.string.stop_message_by_block), Toast.LENGTH_SHORT).show();
						}
						else
						{
							new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setTitle(getResources().getString(R.string.fail)).setMessage(getResources().getString(R.string.fail_msg)).setPositiveButton(getResources().getString(R.string.ok), null).show();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}

				// The reward push goes out after every response, including failed and
				// network-error responses.
				sendChatPushReward("point_working", mPeerUserID, mMyNickName, mMyUserID, reward);
			}
		});
	}
	
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
        public void onReceive(Context ctx, Intent i) {
            String action = i.getAction();
            // PEER_READ_CHAT marks every loaded message as read.
            if( action.equals(Common.PEER_READ_CHAT )){
            	mAdapter.readAll();
            }else if( action.equals(Common.CHAT_REFRESH)) {
				try {

					// The "point" extra is added to the stored total, so 300 stored and "50"
					// received gives 350. A missing or bad value is ignored, and the messages are
					// still marked read and reloaded.
					String point = i.getStringExtra("point");
					myTotalPoint = Long.parseLong(MainApplication.GetUserPoint()) + Integer.parseInt(point);
					updateUserPoint();
				}catch (Exception e){

				}

            	mAdapter.readAll();
            	// isChkRead set to true forces an incremental load even though bNewLoad is false,
            	// so the existing indexes are kept.
            	getChatList(false,true);
            }else if( action.equals("ACT_DELETED_CHAT_ROOM"))
            {
				// A deleted room or an added block shows a toast and closes the chat.
				Toast.makeText(mContext,getResources().getString(R.string.chatting_room_delete),Toast.LENGTH_SHORT).show();
            	finish();
            }
			else if(action.equals("ACT_ADDED_BLOCK"))
			{
				Toast.makeText(mContext,getResources().getString(R.string.chatting_room_block),Toast.LENGTH_SHORT).show();
				finish();
			}
        }
	};
	

	/**
	 * Both helpers build a file uri under Utils.getLocalProfilePath from the current
	 * mNewImageName, so the result depends on when they are called in the photo flow.
	 */
	private Uri createSaveCropFile()
	{
    	String strFilePath = Utils.getLocalProfilePath(getApplicationContext(), mNewImageName);
		return Uri.fromFile(new File(strFilePath));
	}
	
	private Uri createSaveCropTempFile()
	{
		String strFilePath = Utils.getLocalProfilePath(getApplicationContext(), mNewImageName);
		return Uri.fromFile(new File(strFilePath));
	}

	private void takePhotoAction() {


		// The name combines the user id and a timestamp and is set before the point check, so the
		// camera writes to a fresh temp file.
		mNewImageName = mMyUserID + Utils.getNowDateTime("yyyyMMddHHmmss") + ".jpg";


		// A male sender with a female peer must have at least photo_price points in
		// MainApplication; otherwise the charge dialog shows the price and the camera does not
		// open.
		if(  mMySex.equals("m") && mPeerSex.equals("f") ){
			int nPayPoint = Integer.valueOf( photo_price );
			if (Integer.valueOf(MainApplication.GetUserPoint()) < nPayPoint) {
				Intent intentPoint = new Intent(mContext, DialogCharge.class);
				intentPoint.putExtra("message", String.format(getResources().getString(R.string.empty_point_send_photo_stop),""+nPayPoint));
				intentPoint.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentPoint);
				return;
			}
		}

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		intent.putExtra(MediaStore.EXTRA_OUTPUT, createSaveCropTempFile());

		startActivityForResult(intent, PICK_FROM_CAMERA);
	}
	
	/**
	 * Returns the file path of the first row for the uri. A null uri falls back to all external
	 * images sorted by newest change, and null is returned when nothing matches or the path is
	 * null.
	 */
	private File getImageFile(Uri uri) {
		String[] projection = {
				MediaStore.Images.Media.DATA
		};
		Cursor cursor;

		if (uri == null) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		cursor = getContentResolver().query(uri, projection, null, null, "date_modified desc");
		if (cursor == null || cursor.getCount() < 1) {
			if (cursor != null) cursor.close();
			return null; // no cursor or no record
		}
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		String path = cursor.getString(column_index);

		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		return path == null ? null : new File(path);
	}
	
	/**
	 * Same naming and photo-price check as takePhotoAction, then opens the system image picker
	 * over external images.
	 */
	private void takeAlbumAction()
	{
		mNewImageName = mMyUserID + Utils.getNowDateTime("yyyyMMddHHmmss") + ".jpg";

		if(  mMySex.equals("m") && mPeerSex.equals("f") ){
			int nPayPoint = Integer.valueOf( photo_price );
			if (Integer.valueOf(MainApplication.GetUserPoint()) < nPayPoint) {
				Intent intentPoint = new Intent(mContext, DialogCharge.class);
				intentPoint.putExtra("message", String.format(getResources().getString(R.string.empty_point_send_photo_stop),""+nPayPoint));
				intentPoint.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentPoint);
				return;
			}
		}



		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PICK_FROM_ALBUM);
	}
	
	private void sendPhotoChat()
	{
		// Uploads the cropped file under mNewImageName. On success newer messages are appended,
		// and a male-to-female send deducts photo_price and pushes photo_reward; any other pair
		// sends a plain push.
		new HttpService(mContext, getResources().getString(R.string.waitingImageUploading)).sendPhotoChat(mMyUserID, mPeerUserID, mNewImageName, mLocalPhotoPath, new HttpService.ResponseListener()
		{
			@Override
			public void onResponseResult(Boolean isSuccess, String responseBody)
			{
				if (isSuccess)
				{
					try
					{
						JSONObject jobj = new JSONObject(responseBody);
						if ("success".equals(jobj.getString("result")))
						{
							mEditInputContent.setText("");
							mBtnWriteComplete.setEnabled(false);

							getChatList(false,false);

							if(  mMySex.equals("m") && mPeerSex.equals("f") ){
								myTotalPoint = myTotalPoint - Integer.parseInt(photo_price);
								updateUserPoint();

								sendChatPushReward("send_chat_contents", mPeerUserID, mMyNickName, mMyUserID, photo_reward);
							}else{
								sendChatPush("send_chat_contents", mPeerUserID, mMyNickName, mMyUserID);
							}

						} else if ("userblock".equals(jobj.getString("result"))) {
							Toast.makeText(mContext, getResources().getString(R.string.stop_message_by_block), Toast.LENGTH_SHORT).show();

						}else if ("notenough".equals(jobj.getString("result"))) {
							Intent intentPoint = new Intent(mContext, DialogCharge.class);
							intentPoint.putExtra("message", getResources().getString(R.string.ask_talk_point_charge));
							intentPoint.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intentPoint);
						}
						else
						{
							showFailChat();
						}
					} catch (JSONException e) {
						showFailChat();
					}
				}
			}
		});
	}
	

	/**
	 * The send button comes back only when unsent text is still in the input.
	 */
	private void showFailChat()
	{
		if( !mEditInputContent.getText().toString().equalsIgnoreCase("") )
		{
			mBtnWriteComplete.setEnabled(true);
		}
		new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setTitle(getResources().getString(R.string.fail)).setMessage(getResources().getString(R.string.send_memo_fail)).setPositiveButton(getResources().getString(R.string.ok), null).show();
	}

	/**
	 * Maps each quick button id to its action; ids not listed here are ignored.
	 */
	View.OnClickListener quickButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.tv_QuickVoice:
					requestAudioChat();
					break;
				case R.id.tv_QuickVideo:
					requestVideoChat();
					break;
				case R.id.tv_QuickAdd:
					onClickAddFriend();
					break;
				case R.id.tv_QuickBlock:
					onClickUserBlock();
					break;
				case R.id.tv_QuickReport:
					onClickReportUser();
					break;
				case R.id.tv_QuickGift:
					goSendGift();
					break;
			}
		}
	};
}
