/*
 * Runs the app's first screen: it gets the Google advertising ID, checks runtime permissions, then
 * runs a fixed chain of server calls before either logging in automatically or showing the sign-up
 * form. The startup order is onCreate, then GoogleAppIdTask or cmdNext, then checkReqPermission or
 * nextStep, then updateInfo, blockHandler, profileHandler, loginHandler, and finally onLogin or
 * the sign-up form. Sign-up takes a nickname, sex, an age and a profile message chosen in
 * DialogDropDown pickers, and an optional photo that is picked, cropped and uploaded before
 * registration. A successful login copies the server's user fields into MainApplication and opens
 * MainActivity, passing on the notification extras received at launch.
 */
package com.syvanor.jellycam.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.activity.home.MainActivity;
import com.syvanor.jellycam.activity.more.WebViewActivity;
import com.syvanor.jellycam.commonlib.BackPressCloseHandler;
import com.syvanor.jellycam.commonlib.CircleTransform;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.PreferenceMgr;
import com.syvanor.jellycam.commonlib.Utils;
import com.syvanor.jellycam.dialog.ConfirmCustomDialog;
import com.syvanor.jellycam.dialog.DialogDropDown;
import com.syvanor.jellycam.encrypt.EncryptMgr;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *   Description : 로그인 및 회원가입 액티비티
 *                 처음 앱을 실행할때 최초 실행되는 부분
 *
 */

public class LoginActivity extends Activity implements BackPressCloseHandler.BackPressCloseListener {

	/**
	 * Holds auto-login, the PID and the server settings saved by nextStep, under the keys used in
	 * this class.
	 */
	private PreferenceMgr 		mPref;
	private ImageView 			mImgProfile;
	private EditText 			mEditNickname;
	private RadioButton 		mRadioMale, mRadioFemale;
	private CheckBox 			mCheckTerms;
	private CheckBox 			mCheckLocation;

	private BackPressCloseHandler   backPressCloseHandler = null;

	private Context 				mContext = null;

	private TextView 				tvUseTerms, tvPosInfo;

	private LinearLayout 			mLoginLayout = null;
	private ConfirmCustomDialog 	mConfirmDialog = null;

	/**
	 * Stays empty until a profile image upload succeeds, so a sign-up with no photo sends an empty
	 * image URL to regist.
	 */
	private String 				mMyProfileUrl = "";
	/**
	 * Both createSaveCrop methods build their path from this name, so its value when they are
	 * called decides which file is meant. onActivityResult changes it between the crop's input
	 * file and its output file.
	 */
	private String 				mNewImageName = "";

	/**
	 * Read from the launch intent and passed on unchanged to MainActivity by goMain.
	 */
	private boolean 			isFromNoti = false;
	private String 				callUserID = "";
	/**
	 * Set only from DialogDropDown results and null until a choice is made; onClickSignUp rejects
	 * sign-up while either is missing.
	 */
	private String 				mMsg, mAge;

	private RelativeLayout 		mLoadingLayout = null;
	private EditText 			et_Age, et_Msg;
	/**
	 * Blocks a second regist call while one is pending; the response callback clears it whatever
	 * the outcome.
	 */
	private boolean  			is_signup_proc = false;
	/**
	 * Filled by profileHandler from the server's "items" array; the message picker builds its
	 * choices from it.
	 */
	String[] 					msgArray;

	/**
	 * Request codes that route onActivityResult; each must be distinct.
	 */
	private static final int PICK_FROM_CAMERA = 0;
	private static final int PICK_FROM_ALBUM = 1;
	private static final int CROP_FROM_CAMERA = 2;
	private static final int INTRODUCE_ACTIVITY = 88;
	private static final int SELECT_DROP_DOWN_ITEM = 78;


	/**
	 * Binds the views and installs every click handler, then starts the startup chain in its last
	 * statement.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// FLAG_SECURE keeps this window out of screenshots and screen recordings, except in debug
		// mode.
		if (!Common.DEBUG_MODE) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		mContext = this;

		try {
			// Set only when the activity is launched from a notification; callUserID stays null if
			// the extra is absent.
			isFromNoti = getIntent().getBooleanExtra("isnoti", false);
			callUserID = getIntent().getStringExtra("calluserid");
		} catch (Exception e) {}

		// The push token is read synchronously and stored only when it is non-empty.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		if (refreshedToken != null && refreshedToken.length() > 0) {
			MainApplication.SetUserPushKey(refreshedToken);
		}

		mPref = new  PreferenceMgr ( getApplicationContext() );
		backPressCloseHandler = new BackPressCloseHandler ( LoginActivity.this, getString(R.string.backpressed_msg) ,this);

		mLoginLayout = findViewById( R.id.login_layout );
		mLoadingLayout = findViewById(R.id.layout_loading);
		mImgProfile = findViewById(R.id.imgProfile);
		mEditNickname = findViewById(R.id.editNickName);
		mRadioMale = findViewById(R.id.sexmale);
		mRadioFemale = findViewById(R.id.sexfemale);
		mCheckTerms = findViewById(R.id.check_terms);
		mCheckLocation = findViewById(R.id.check_location);

		et_Age = findViewById( R.id.et_Age );
		et_Msg = findViewById( R.id.et_Msg );
		tvUseTerms = findViewById(R.id.tv_use_terms);
		tvPosInfo = findViewById(R.id.tv_position_info);
		// The same underlined label text is used for both the terms link and the privacy link.
		SpannableString spanTerms = new SpannableString ( getResources().getString(R.string.view_terms) );
		spanTerms.setSpan (new UnderlineSpan(), 0, spanTerms.length(), 0);
		tvUseTerms.setText( spanTerms );
		tvPosInfo.setText( spanTerms );

		et_Age.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each picker item is encoded as key + "#t" + label, so an age entry "20" becomes
				// "20#t20" followed by the age suffix string. mAge is passed as the current
				// selection.
				String[] strArr = getResources().getStringArray(  R.array.age );
				String[]  itemObj = new String [ strArr.length ];

				for ( int u = 0; u < strArr.length; u ++ ) {
					itemObj [u] = strArr [u] + "#t" + strArr[u] + getString ( R.string.age ) ;
				}

				Intent intent = new Intent( mContext, DialogDropDown.class);
				intent.putExtra("target","age");
				intent.putExtra("items", itemObj );
				intent.putExtra("selectKey", mAge );
				startActivityForResult(intent,SELECT_DROP_DOWN_ITEM);
			}
		});

		et_Msg.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Message items are keyed by their array index, for example "0#t" plus the first
				// message. onActivityResult, however, stores the returned value text in mMsg, not
				// the index.
				String[] itemObj = new String [msgArray.length];

				for(int u = 0; u < msgArray.length; u ++ ) { itemObj[u] = u + "#t" + msgArray[u]; }
				Intent  intent  = new Intent( mContext, DialogDropDown.class );
				intent.putExtra("target", "msg");
				intent.putExtra("items", itemObj );
				intent.putExtra("selectKey", mMsg );
				startActivityForResult(intent, SELECT_DROP_DOWN_ITEM );
			}
		});
// - -------------------------- 회원가입 버튼
		View btnSignUp = findViewById(R.id.btn_login);
		btnSignUp.setOnClickListener ( new View.OnClickListener() { @Override public void onClick(View v) { onClickSignUp(v); } });

		// The OK button closes the activity, but the rest of onCreate still runs and the startup
		// chain at the end still starts.
		if ( !Utils.isNetworkConnected(this) ){
			new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT )
					.setIcon( android.R.drawable.ic_dialog_alert )
					.setTitle( getResources().getString(R.string.network_error))
					.setMessage( getResources().getString(R.string.no_network_message))
					.setPositiveButton( getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) { finish();  }
					}).show();
		}

//---------------- 이용 약관 클릭시 웹뷰로 이동
		tvUseTerms.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is a relative path; goUseTerms prefixes it with HttpService.HTTP_DOMAIN().
				String url = "/web/license.php"; // 이용약관
				String btnText = "Terms and Conditions";
				goUseTerms(btnText, url );
				return;
			}
		});

		tvPosInfo.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "/web/policy.php";
				String btnText = "Privacy Policy";
				goUseTerms( btnText, url );
				return;
			}
		});

		mImgProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The order of items matters: index 0 opens the gallery, 1 opens the camera, and 2
				// (cancel) only dismisses.
				final String items[] = { getResources().getString(R.string.gallery),
						getResources().getString(R.string.camera),
						getResources().getString(R.string.cancel) };
				AlertDialog.Builder  ab = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);

				ab.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if ( which == 0 ) takeAlbumAction();
						else if ( which == 1 ) takePhotoAction();
					}
				});
				ab.show();
			}
		});

		// The three permission rows act as an accordion: opening one hides the other two
		// descriptions, and the arrow's selected state follows its own row's visibility.
		findViewById(R.id.lly_call_permission).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout lly = findViewById(R.id.lly_call_description);
				lly.setVisibility( lly.getVisibility() == View.VISIBLE ? View.GONE  :  View.VISIBLE );
				findViewById(R.id.iv_arrow_1).setSelected( lly.getVisibility() == View.VISIBLE );

				findViewById(R.id.lly_camera_description).setVisibility(View.GONE);
				findViewById(R.id.lly_mic_description).setVisibility(View.GONE);
			}
		});

		findViewById(R.id.lly_camera_permission).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout lly = findViewById(R.id.lly_camera_description);
				lly.setVisibility( lly.getVisibility() == View.VISIBLE ? View.GONE  :  View.VISIBLE );
				findViewById(R.id.iv_arrow_2).setSelected( lly.getVisibility() == View.VISIBLE );

				findViewById(R.id.lly_call_description).setVisibility(View.GONE);
				findViewById(R.id.lly_mic_description).setVisibility(View.GONE);
			}
		});

		findViewById(R.id.lly_mic_permission).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout lly = findViewById(R.id.lly_mic_description);
				lly.setVisibility( lly.getVisibility() == View.VISIBLE ? View.GONE  :  View.VISIBLE );
				findViewById(R.id.iv_arrow_3).setSelected( lly.getVisibility() == View.VISIBLE );

				findViewById(R.id.lly_call_description).setVisibility(View.GONE);
				findViewById(R.id.lly_camera_description).setVisibility(View.GONE);
			}
		});

		// Each policy agreement is a view whose selected state works as a checkbox; the OK handler
		// below reads both states.
		findViewById(R.id.iv_policy1).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected( !v.isSelected() );
			}
		});

		findViewById(R.id.iv_policy2).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected( !v.isSelected() );
			}
		});

		findViewById(R.id.tv_permission_ok).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Both policies must be selected before permissions are requested. Request code
				// 2002 is matched in onRequestPermissionsResult.
				boolean isPolicyOk =  findViewById(R.id.iv_policy1).isSelected() && findViewById(R.id.iv_policy2).isSelected()  ;
				if( !isPolicyOk ) {
					Toast.makeText( LoginActivity.this, "Agree to the above policy", Toast.LENGTH_SHORT ).show();
					return;
				}

				// This is the same five-permission set that checkReqPermission tests.
				ActivityCompat.requestPermissions(LoginActivity.this,new String[]{ android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2002);
			}
		});

		TextView tv_permission_reject = findViewById(R.id.tv_permission_reject);
		tv_permission_reject.setPaintFlags(tv_permission_reject.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		findViewById(R.id.tv_permission_reject).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The advertising ID must be known before the chain continues. If MainApplication already
		// has it, the background lookup is skipped.
		if(TextUtils.isEmpty(MainApplication.getGoogleADID()))
		{
			new GoogleAppIdTask().execute();
		} else {
			cmdNext();
		}
	}

	/**
	 * Skips the permission UI once permissions were recorded as allowed, and below Android 6.0,
	 * where permissions are granted at install time.
	 */
	private void cmdNext()
	{
		if ( MainApplication.getAllowPermission() ) {
			nextStep();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				checkReqPermission();
			} else {
				nextStep();
			}
		}
	}

	/**
	 * Builds three handlers and then starts with updateInfo. Each step's success posts to the next
	 * one: updateInfo, then blockHandler, then profileHandler, then loginHandler. The no-argument
	 * Handler constructor binds each one to the main thread's looper, because nextStep is called
	 * from the UI thread.
	 */
	private void nextStep() {
		// This is the last step. The auto-login flag, set after a successful sign-up or login,
		// skips the registration check and logs in directly.
		Handler loginHandler = new Handler() {
			public void handleMessage(Message msg) {
				mLoadingLayout.setVisibility(View.GONE);

				if ( true == mPref.getValue( "PREF_ISAUTOLOGIN", false ) ) {
					onLogin();
				} else {
					// A "success" result from getRegisterInfo leads to onLogin; any other result
					// shows the sign-up form.
					new HttpService(mContext, getResources().getString(R.string.waitingloagding) )
							.getRegisterInfo(new HttpService.ResponseListener() {
								@Override
								public void onResponseResult(Boolean isSuccess, String sMessage) {
									if (isSuccess) {
										try {
											JSONObject json = new JSONObject( sMessage );
											if ("success".equals(json.getString("result"))) {
												Log.e("locationTag", "2");
												onLogin();
											} else {
												mLoadingLayout.setVisibility(View.GONE);
												mLoginLayout.setVisibility(View.VISIBLE);
											}
										} catch (JSONException e) {
											mLoadingLayout.setVisibility(View.GONE);
											mLoginLayout.setVisibility(View.VISIBLE);
											Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
											finish();
										}
									} else {
										mLoadingLayout.setVisibility(View.GONE);
										mLoginLayout.setVisibility(View.VISIBLE);
										Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
										finish();
									}
								}
							});
				}
			}
		};

		// Loads the profile message list that the message picker needs before the login step runs.
		// A refusal, a parse error or a connection failure each closes the activity.
		Handler profileHandler = new Handler() {
			public void handleMessage(Message msg) {
				new HttpService(mContext, getResources().getString(R.string.waitingloagding)).getProfileMsgItem(new HttpService.ResponseListener() {
					@Override
					public void onResponseResult(Boolean isSuccess, String sMessage) {
						if (isSuccess) {
							try {
								JSONObject json = new JSONObject(sMessage);
								if ("success".equals(json.getString("result"))) {

									JSONArray  jarray = json.getJSONArray("items");
									msgArray =  new String[jarray.length()];
									for ( int u = 0; u < jarray.length(); u ++ ) {
										msgArray[u] = jarray.getString(u);
									}
									loginHandler.sendEmptyMessageDelayed(0, 100);
								} else {
									// A refused request ends the chain like a failed one.
									Toast.makeText(mContext, getResources().getString(R.string.fail_msg), Toast.LENGTH_SHORT).show();
									finish();
								}

							} catch (JSONException e) {
								Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
								finish();
							}
						} else {
							Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				});
			}
		};

		// Checks the device IMEI with the server. A non-success result shows the server's "msg"
		// text, and pressing OK closes the activity.
		Handler blockHandler = new Handler() {
			public void handleMessage(Message msg) {
				new HttpService(mContext, getResources().getString(R.string.waitingloagding) )
						.checkBlock(Utils.getDeviceIMEI(mContext), new HttpService.ResponseListener() {
							@Override
							public void onResponseResult(Boolean isSuccess, String sMessage) {
								if (isSuccess) {
									try {
										JSONObject json = new JSONObject(sMessage);
										if ("success".equals(json.getString("result"))) {
											profileHandler.sendEmptyMessageDelayed(0, 100);
										} else {
											AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
											builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialogInterface, int i) {
													finish();
												}
											});
											builder.setTitle(getResources().getString(R.string.alarm));
											builder.setMessage(json.getString("msg").toString());
											builder.show();
										}
									} catch (JSONException e) {
										mLoadingLayout.setVisibility(View.GONE);
										mLoginLayout.setVisibility(View.VISIBLE);
										Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
										finish();
									}
								} else {
									mLoadingLayout.setVisibility(View.GONE);
									mLoginLayout.setVisibility(View.VISIBLE);
									Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						});
			}
		};


		// This is the first network step of the chain. When "upgrade" is "true", a non-cancelable
		// dialog opens the given URL and closes the activity. Otherwise the four settings are
		// saved and the block check runs.
		new HttpService(mContext, getResources().getString(R.string.waitinglogin) )
				.updateInfo(new HttpService.ResponseListener() {
					@Override
					public void onResponseResult(Boolean isSuccess, String sMessage) {
						if (isSuccess) {
							try {
								JSONObject json = new JSONObject(sMessage);
								if ("true".equals(json.getString("upgrade"))) {
									final String upgradeUrl = json.getString("url");
									AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
									builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl));
											startActivity(i2);
											finish();
										}
									});
									builder.setTitle(getResources().getString(R.string.upgrade));
									builder.setMessage(json.getString("upgrade_msg"));
									builder.setCancelable(false);
									builder.show();
								} else {
									String rtc_server_info = json.getString("rtc_server_info");
									int time_paycall = json.getInt("time_paycall");
									int search_mode = json.getInt("search_mode");
									int vchat_delay_sec = json.getInt("vchat_delay_sec");

									// The settings are stored in preferences under these keys
									// before the chain moves on.
									mPref.put("RTC_SERVER_INFO", rtc_server_info);
									mPref.put("TIME_PAYCALL", time_paycall);
									mPref.put("LIVE_LIST_MODE", search_mode);
									mPref.put("VCHAT_DELAY_SEC", vchat_delay_sec);

									blockHandler.sendEmptyMessage(0);
								}
							} catch (JSONException e) {
								new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setTitle(getResources().getString(R.string.network_error))
										.setMessage(getResources().getString(R.string.no_network_message))
										.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										}).show();
							}
						} else {
							// A transport failure here closes the activity with no message.
							finish();
						}
					}
				});
	}


	/**
	 * Back presses go through BackPressCloseHandler. onBackPressClose is the callback this
	 * activity registered with it in onCreate.
	 */
	@Override
	public void onBackPressed() { backPressCloseHandler.onBackPressed(); }

	@Override
	public void onBackPressClose() {
		finish();
	}

	/**
	 * Opens a server page in WebViewActivity; pageUrl must be a path relative to
	 * HttpService.HTTP_DOMAIN().
	 */
	private void goUseTerms( String title, String pageUrl ) {
		Intent intent = new Intent(this,WebViewActivity.class);
		intent.putExtra("URL", HttpService.HTTP_DOMAIN() + pageUrl );
		intent.putExtra("title",title);
		startActivity(intent);
	}

	/**
	 * Runs the validations in order, and the first one that fails shows a toast and returns. The
	 * checks are terms, location, raw nickname length 3 to 12, a selected sex, the cleaned
	 * nickname length, age, and then message.
	 */
	public void onClickSignUp(View v) {
		if (!mCheckTerms.isChecked()) {
			Toast.makeText(mContext, getString(R.string.terms_check_msg), Toast.LENGTH_SHORT).show();
			return;
		}

		if (!mCheckLocation.isChecked()) {
			Toast.makeText(mContext, getString(R.string.terms_check_msg), Toast.LENGTH_SHORT).show();
			return;
		}

		String nickname = mEditNickname.getText().toString();

		if (nickname.length() < 3 || nickname.length() > 12 ) {
			Toast.makeText(mContext, getResources().getString(R.string.nickname_input_3min), Toast.LENGTH_SHORT).show();
			return;
		}

		if (!mRadioMale.isChecked() && !mRadioFemale.isChecked()) {
			Toast.makeText(mContext, getString(R.string.select_sex), Toast.LENGTH_SHORT).show();
			return;
		}

		// Length is checked again on Utils.removeSurrogateArea's result. If that is under 3, the
		// field is replaced with the cleaned text before rejecting.
		if (Utils.removeSurrogateArea(nickname).length() < 3) {
			mEditNickname.setText(Utils.removeSurrogateArea(nickname));
			Toast.makeText(mContext, getResources().getString(R.string.input_nickname), Toast.LENGTH_SHORT).show();
			return;
		}

		// The age is rejected when null, when empty, or when it equals the "no select" string,
		// ignoring case.
		if (mAge == null || mAge.length() < 1 || mAge.equalsIgnoreCase(getString(R.string.no_select))) {
			Toast.makeText(mContext, getResources().getString(R.string.enter_birth_year), Toast.LENGTH_SHORT).show();
			return;
		}

		if( mMsg == null ) {
			Toast.makeText(mContext, getResources().getString(R.string.input_profile_msg), Toast.LENGTH_SHORT).show();
			return;
		}

		// A message made only of newlines counts as empty; for example "\n\n" becomes "" and is
		// rejected.
		String emp = mMsg.replaceAll ( "\n", "" );
		if ( emp.length() < 1 ) {
			Toast.makeText(mContext, getResources().getString(R.string.input_profile_msg), Toast.LENGTH_SHORT).show();
			return;
		}

		nickname = Utils.removeSurrogateArea(nickname);

		// "f" is safe as the default because the check above ensures one of the two radios is
		// checked.
		String sex = "f";
		if (mRadioMale.isChecked()) {
			sex = "m";
		}

		// The PID defaults to "" when it is not stored, and country is always sent empty.
		String pid = mPref.getValue("PREF_PID","");
		String country = "";

		onSignUpProc( nickname, mMyProfileUrl, mMsg, mAge, country, sex, pid );
	}


	/**
	 * On success this turns on auto-login, stores the encrypted APPID plus device UUID under
	 * PREF_ID, and logs in. The known failure codes existid, existnickname and block words map to
	 * localized messages; any other "msg" is shown as the server sent it.
	 */
	private void  onSignUpProc( String nickname, String profile_img_url, String profileMsg, String age, String country, String sex, String pid ) {
		if ( is_signup_proc ) return;
		is_signup_proc = true;

		new HttpService(this, getResources().getString(R.string.waitingsignup) )
				.regist( nickname, profile_img_url, profileMsg, age, country, sex, pid,
				new HttpService.ResponseListener() {
					@Override
					public void onResponseResult(Boolean isSuccess, String sMessage) {
						is_signup_proc = false;

						if ( isSuccess ) {
							try {
								JSONObject json = new JSONObject(sMessage);

								if ("success".equals(json.getString("result"))) {
									mPref.put("PREF_ISAUTOLOGIN", true);
									mPref.put("PREF_ID", EncryptMgr.encrypt(Common.APPID + Utils.getDeviceUUID(mContext)), 4);
									onLogin();
								} else {
									if ("existid".equals(json.getString("msg"))) {
										new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setTitle(getResources().getString(R.string.signup_fail))
												.setMessage(getResources().getString(R.string.error_account_already_exist))
												.setPositiveButton(getResources().getString(R.string.ok), null).show();
									} else if ("existnickname".equals(json.getString("msg"))) {
										new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setTitle(getResources().getString(R.string.signup_fail))
												.setMessage(getResources().getString(R.string.error_nickname_already_exist))
												.setPositiveButton(getResources().getString(R.string.ok), null).show();
									} else if ("block words".equals(json.getString("msg"))) {
										new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setTitle(getResources().getString(R.string.signup_fail))
												.setMessage(getResources().getString(R.string.error_nickname_has_block_word))
												.setPositiveButton(getResources().getString(R.string.ok), null).show();
									} else {
										new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setTitle(getResources().getString(R.string.signup_fail))
												.setMessage( json.getString("msg"))
												.setPositiveButton(getResources().getString(R.string.ok), null).show();
									}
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
	 * "success" copies the user fields into MainApplication and opens MainActivity. "register"
	 * reveals the sign-up form, and any other result shows the server's message. A missing key
	 * throws before goMain, so only a toast appears.
	 */
	public void onLogin() {
		new HttpService(this, getResources().getString(R.string.waitinglogin) )
				.login(new HttpService.ResponseListener() {
					@Override
					public void onResponseResult(Boolean isSuccess, String sMessage) {
						if (isSuccess) {
							try {
								JSONObject json = new JSONObject(sMessage);
								if ("success".equals(json.getString("result"))) {
									mPref.put("PREF_ISAUTOLOGIN", true);

									// This user ID is built the same way as the value encrypted
									// into PREF_ID at sign-up.
									MainApplication.setUserId(Common.APPID + Utils.getDeviceUUID(LoginActivity.this));
									MainApplication.SetUserNickName(json.getString("nickname"));
									MainApplication.SetUserAge(json.getString("age"));
									MainApplication.SetUserPoint(json.getString("point"));
									MainApplication.SetUserSex(json.getString("sex"));
									MainApplication.SetUserCountry(json.getString("country"));
									MainApplication.SetUserProfileImgUrl(json.getString("profile_img_url"));
									MainApplication.SetUserLocation(json.getString("location"));
									MainApplication.setUserGiftAllow(json.getString("allow_gift"));
									MainApplication.setUserVideoAllow(json.getString("allow_video"));
									MainApplication.SetAuthKey(json.getString("auth_key"));
									MainApplication.SetPayable(json.getString("payable"));
									// The delay value is trimmed before storing; the other fields
									// are stored as received.
									MainApplication.setWaitingTime(json.getString("video_max_delay").trim());
									MainApplication.setRankWeekPoint(json.getString("week_point"));
									MainApplication.setRankDailyPoint(json.getString("daily_point"));
									MainApplication.setBalloonList( json.getString("balloon_list") );
									MainApplication.setBalloonPoint( json.getString("balloon_point") );
									MainApplication.SetUserAgentGirl( json.getString("agent_girl") );

									goMain();
								} else if ("register".equals(json.getString("result"))) {
									mLoginLayout.setVisibility(View.VISIBLE);
								} else {
									new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle( getResources().getString(R.string.login_fail))
											.setMessage(json.getString("msg"))
											.setPositiveButton( getResources().getString(R.string.ok), null).show();
								}
							} catch (JSONException e) {
								Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(LoginActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Opens the same privacy page as the tv_position_info link, with an upper-case title.
	 */
	public void onClickTerms1(View v) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("URL", HttpService.HTTP_DOMAIN() + "/web/policy.php");
		intent.putExtra("title","PRIVACY POLICY");
		startActivity(intent);
	}

	/**
	 * Opens the same terms page as the tv_use_terms link, with an upper-case title.
	 */
	public void onClickTerms2(View v) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("URL", HttpService.HTTP_DOMAIN() + "/web/license.php");
		intent.putExtra("title","TERMS AND CONDITIONS");
		startActivity(intent);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Returns a file Uri for the current mNewImageName. createSaveCropTempFile builds the
	 * identical path, so the two differ only by the name in effect when each is called.
	 */
	private Uri createSaveCropFile() {
		String strFilePath    = Utils.getLocalProfilePath(getApplicationContext(),mNewImageName);
		File   cropFile       = new File( strFilePath );

		return Uri.fromFile(cropFile); // 실제 파일 경로
	}

	private Uri createSaveCropTempFile() {
		String strFilePath    = Utils.getLocalProfilePath(getApplicationContext(),mNewImageName);
		File cropFile         = new File( strFilePath );

		return Uri.fromFile(cropFile); // 실제 파일 경로
	}

	/**
	 * URI 에 해당하는 이미지의 실제 파일을 찾는다
	 */
	private File getImageFile( Uri uri  )
	{
		// Reads only the legacy DATA column, sorted by modification time with newest first.
		String[] projection = new String[] {
				MediaStore.Images.ImageColumns.DATA
		};

		// ORDER BY DESC 를 해서 가장 첫번째 열의 Image_DATA 값을 다시 가져온다.
		if ( uri == null ){
			// With no Uri, the query covers the whole external image store and returns its most
			// recently modified image.
			uri =  MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		Cursor cursor                   = getContentResolver().query(uri,projection,null,null,MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
		if (cursor == null || cursor.getCount() < 1) { // 데이터가 없을시 예외 처리
			if (cursor != null) cursor.close();
			return null;
		}

		int    column_index             = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
		cursor.moveToFirst();
		String lastPath                 = cursor.getString(column_index);
		if ( cursor != null ) {
			cursor.close();
		}
		// A picker may give no file path in the legacy data column.
		return  lastPath == null ? null : new File(lastPath);
	}


	/**
	 * The photo name is the device UUID plus a timestamp. The camera writes into that file through
	 * EXTRA_OUTPUT, given as a file Uri.
	 */
	private void takePhotoAction() {

		mNewImageName = Utils.getDeviceUUID(mContext) + Utils.getNowDateTime("yyyyMMddHHmmss") + ".jpg";

		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, createSaveCropTempFile());
		startActivityForResult(captureIntent, PICK_FROM_CAMERA);
	}


	// 앨범에서 이미지 가져오기
	private void takeAlbumAction() {
		// Only the name is prepared here; the picked image is copied to that path once the result
		// arrives.
		mNewImageName = Utils.getDeviceUUID(mContext) + Utils.getNowDateTime("yyyyMMddHHmmss") + ".jpg";

		// 앨범 호출
		final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PICK_FROM_ALBUM);
	}

	/**
	 * Passes on the notification extras only when the launch came from a notification. finish()
	 * removes the login screen from the back stack.
	 */
	private void goMain() {
		Intent intent = new Intent(LoginActivity.this, MainActivity.class);

		if ( isFromNoti ) {
			intent.putExtra("isnoti", true);
			intent.putExtra("calluserid", callUserID);
		} else {
			intent.putExtra("isnoti", false);
		}

		startActivity( intent );
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not OK are ignored for every request code, so a cancelled crop or
		// picker leaves the earlier state unchanged.
		if (resultCode != Activity.RESULT_OK) return;

		switch (requestCode) {
			case PICK_FROM_CAMERA:
			case PICK_FROM_ALBUM: {
				// 이후의 처리가 카메라와 같으므로 일단  break없이 진행합니다.

				if ( requestCode == PICK_FROM_ALBUM ) {
					// The album image is copied into the temp file, so the crop below works on the
					// same path for both album and camera.
					Uri dataUri = data.getData(); // 선택된 이미지의 URI
					File albumFile = getImageFile( dataUri );
					// An image with no file behind it cannot be copied and cropped.
					if ( albumFile == null ) return;
					Uri    output = createSaveCropTempFile();
					File outFile = new File(output.getPath());
					copyFile( albumFile, outFile );
				}

				// The crop reads from the file under the current name, which is
				// <UUID><timestamp>.jpg. The name then changes to <timestamp>.jpg before the
				// output Uri is built, so the crop writes to a different file than it reads.
				// CROP_FROM_CAMERA uploads that second file.
				Intent intent = new Intent("com.android.camera.action.CROP");
				Uri    cropFile = createSaveCropTempFile();
				intent.setDataAndType(cropFile, "image/*");
				intent.putExtra("outputX", 512);   //크롭한 이미지를 512x512 크기로 저장
				intent.putExtra("outputY", 512);
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("scale", true);

				mNewImageName  = Utils.getNowDateTime("yyyyMMddHHmmss") + ".jpg";

				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, createSaveCropFile() );

				startActivityForResult(intent, CROP_FROM_CAMERA);
				break;
			}
			case CROP_FROM_CAMERA: {
				// Uploads the cropped file under the current name with the literal "before". On
				// success the returned URL is shown as a circle and kept for regist; a failure
				// leaves the old image.
				String strFilePath   = createSaveCropFile().getPath();

				new HttpService(this, getResources().getString(R.string.waitingImageUploading) )
						.uploadImage("before", mNewImageName, strFilePath, new HttpService.ResponseListener() {
							@Override
							public void onResponseResult(Boolean isSuccess, String sMessage) {
								if (isSuccess) {
									try {
										JSONObject json = new JSONObject(sMessage);

										if ("success".equals(json.getString("result"))) {
											mMyProfileUrl = json.getString("profile_img_url");
											if (null != mMyProfileUrl && mMyProfileUrl.length() > 0) {
												Picasso.get().load(Uri.parse(mMyProfileUrl)).fit().placeholder(R.drawable.default_profile).transform( new CircleTransform()).into(mImgProfile);
											} else {
												mImgProfile.setImageResource( R.drawable.default_profile );
											}
										}
									} catch (JSONException e) {
										Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
				break;
			}
			// The "target" extra picks the field. For age the key is stored, which is the raw age
			// array entry; for msg the value text is stored.
			case SELECT_DROP_DOWN_ITEM : {
				String itemTarget = data.getStringExtra( "target");
				String itemKey   = data.getStringExtra( "key" );
				String itemValue = data.getStringExtra( "value" );

				if ( itemTarget.equals( "age")) {
					mAge = itemKey;
					et_Age.setText( itemValue );
				}

				if ( itemTarget.equals("msg")) {
					mMsg = itemValue;
					et_Msg.setText ( itemValue );
				}
				break;
			}
			// Nothing else is done for this code; it goes straight to MainActivity.
			case INTRODUCE_ACTIVITY : {
				goMain();
				break;
			}
		}
	}

	/**
	 * Returns false on any IOException. The input stream is closed in finally whether or not the
	 * copy succeeds.
	 */
	public static boolean copyFile ( File srcFile, File dstFile) {
		try {
			InputStream  in  = new FileInputStream(srcFile);
			try {
				return copyToFile(in, dstFile);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1. The output is closed in finally, and an
	 * IOException returns false even if part of the file was already written.
	 */
	private static boolean copyToFile( InputStream inputStream, File destFile) {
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
	 * Stops at the first permission that is not granted and returns false. An empty array returns
	 * true.
	 */
	private boolean checkPermission(Context context, String[] permissions) {
		boolean result = true;
		for(int i=0; i<permissions.length; ++i) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				result = context.checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED;
			} else {
				result = PermissionChecker.checkSelfPermission(context, permissions[i]) == PermissionChecker.PERMISSION_GRANTED;
			}

			if(!result) {
				break;
			}
		}
		return  result;
	}


	/**
	 * If everything is already granted, this records it in MainApplication and continues the
	 * chain. Otherwise it hides the loading view and shows the permission panel, which waits for
	 * tv_permission_ok.
	 */
	private void checkReqPermission()
	{
		String[] permissions = new String[]{ android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
		boolean state = checkPermission (this,permissions);

		if(state)
		{
			MainApplication.setAllowPermission();
			nextStep();
		} else
		{
			mLoadingLayout.setVisibility(View.GONE);
			findViewById(R.id.lly_permission).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		// Any negative grant result, which includes PERMISSION_DENIED, shows a non-cancelable
		// dialog and returns, leaving the panel up so the user can try again. One listener only
		// dismisses; the other also opens this app's details in Settings.
		if(requestCode == 2002)
		{
			for(int i=0; i<grantResults.length; ++i) {
				if (grantResults[i] < 0) {
					mConfirmDialog = new ConfirmCustomDialog(this, getResources().getString(R.string.alarm), getResources().getString(R.string.denied_permission), getString(R.string.setting), getString(R.string.cancel), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mConfirmDialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mConfirmDialog.dismiss();

							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivity(intent);
						}
					
					});

					// Clears the field so a later denial builds a new dialog.
					mConfirmDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
						@Override			
						public void onDismiss(DialogInterface dialogInterface) {
							mConfirmDialog = null;
						}
					});

					mConfirmDialog.setCancelable(false);
					mConfirmDialog.show();
					return;
				}
			}

			// Every permission was granted: the panel is hidden, the grant is recorded, and the
			// chain resumes at nextStep.
			findViewById(R.id.lly_permission).setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.VISIBLE);

			MainApplication.setAllowPermission();
			nextStep();
		}

		super.onRequestPermissionsResult( requestCode, permissions, grantResults);
	}



	/**
	 * Fetches the advertising ID off the main thread and returns null on any of the caught
	 * exceptions.
	 */
	private class GoogleAppIdTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			try {
				AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());

				return idInfo.getId();

			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			// An empty ID shows an error toast and does not call cmdNext, so the startup chain
			// stops here.
			if(TextUtils.isEmpty(s))
			{
				Toast.makeText(LoginActivity.this, "NOT GAID. ERR_019", Toast.LENGTH_LONG).show();
			} else
			{
				MainApplication.setGoogleADID(s);
				cmdNext();
			}
		}
	}
}
