/*
 * Settings screen that loads notification and video options from the private "setting" preferences
 * and the app-wide video flag, then keeps them in step as the user changes them. The alert, sound,
 * vibration and second-video checkboxes write "1" or "0" straight to preferences through one
 * shared listener. The video checkbox, and turning on the second-video box, go through a server
 * call in setAllowVideo that only commits on a "success" result. A delete-account link opens a
 * confirm dialog whose OK button asks the server to remove the user and, on success, turns off
 * auto-login and relaunches the app.
 */
package com.syvanor.jellycam.activity.more;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.PreferenceMgr;
import com.syvanor.jellycam.dialog.ConfirmCustomDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting2Activity extends Activity implements View.OnClickListener {

	Context mContext;
	CheckBox cb_Sound, cb_Vib, cb_Video, cb_Alert, cb_Video2;
	ConfirmCustomDialog mConfirmDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting2);
		mContext = this;
		
		ImageButton btnBack = findViewById(R.id.bt_Back);
		btnBack.setOnClickListener(this);
		
		TextView tvVersion = findViewById(R.id.tv_Version);
		tvVersion.setText(getPackageVersionName());
		
		cb_Alert = findViewById(R.id.cb_Alert);
		cb_Sound = findViewById(R.id.cb_Sound);
		cb_Vib = findViewById(R.id.cb_Vib);
		cb_Video = findViewById(R.id.cb_Video);
		cb_Video2 = findViewById(R.id.cb_Video2);
		
		// The video box mirrors the app-wide flag rather than the "video" preference, and only the
		// exact string "y" counts as allowed.
		if (MainApplication.GetUserVideoAllow().equals("y")) {
			cb_Video.setChecked(true);
		} else {
			cb_Video.setChecked(false);
		}
		
		// Every option is stored as the string "1" or "0", and a missing key defaults to "1", so a
		// fresh install starts with alerts, sound, vibration and second video on.
		SharedPreferences pref = this.getSharedPreferences("setting", Context.MODE_PRIVATE);
		// Only the enabled state set here lasts, because the sound and vib reads below overwrite
		// these checked states with their own stored values.
		if (pref.getString("alert", "1").equals("1")) {
			cb_Alert.setChecked(true);
			cb_Sound.setEnabled(true);
			cb_Vib.setEnabled(true);
			cb_Sound.setChecked(true);
			cb_Vib.setChecked(true);
		} else {
			cb_Alert.setChecked(false);
			cb_Sound.setEnabled(false);
			cb_Vib.setEnabled(false);
			cb_Sound.setChecked(false);
			cb_Vib.setChecked(false);
		}
		
		if (pref.getString("sound", "1").equals("1")) {
			cb_Sound.setChecked(true);
		} else {
			cb_Sound.setChecked(false);
		}
		
		if (pref.getString("vib", "1").equals("1")) {
			cb_Vib.setChecked(true);
		} else {
			cb_Vib.setChecked(false);
		}
		
		if (pref.getString("video2", "1").equals("1")) {
			cb_Video2.setChecked(true);
		} else {
			cb_Video2.setChecked(false);
		}
		
		// Listeners are attached only after the initial states are set, so loading the screen
		// writes no preferences and makes no server call.
		cb_Alert.setOnCheckedChangeListener(optionChangeListener);
		cb_Sound.setOnCheckedChangeListener(optionChangeListener);
		cb_Vib.setOnCheckedChangeListener(optionChangeListener);
		cb_Video2.setOnCheckedChangeListener(optionChangeListener);
		// This is a click listener rather than a checked-change one, so the setChecked calls
		// inside setAllowVideo do not start another request. The box has already toggled on screen
		// when this runs. The value sent is the opposite of the current flag (flag "y" sends "0"),
		// and setAllowVideo puts the box back if the server refuses.
		cb_Video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String state;
				if (MainApplication.GetUserVideoAllow().equals("y")) {
					state = "0";
				} else {
					state = "1";
				}
				setAllowVideo(state);
			}
		});
		
		findViewById(R.id.tv_delete_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The buttons are cancel then OK. The dialog is not cancelable, so only these two
				// close it, and the dismiss listener clears the field afterwards.
				mConfirmDialog = new ConfirmCustomDialog(Setting2Activity.this,
						getResources().getString(R.string.alert),
						getResources().getString(R.string.user_exit),
						getResources().getString(R.string.exit),
						getResources().getString(R.string.no),
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v) {
								//cancel
								mConfirmDialog.dismiss();
							}
						},
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v) {
								//ok
								HttpService pService = new HttpService(mContext, getString(R.string.waitingloagding));
								// The request is started and the dialog dismissed right away
								// without waiting, and the callback later uses mContext and this
								// activity.
								pService.leaveUser(MainApplication.GetUserID(), new HttpService.ResponseListener() {
									@Override
									public void onResponseResult(Boolean isSuccess,  String response) {
										if(isSuccess) {
											try {
												JSONObject jsonObject = new JSONObject(response);
												String result = jsonObject.getString("result");
												// Any result other than "success" shows nothing.
												if("success".equals(result)) {
													PreferenceMgr preferenceMgr = new PreferenceMgr(getApplicationContext());
													// Stores false under PREF_ISAUTOLOGIN, then starts
													// the package's launch activity; CLEAR_TOP drops the
													// activities above it if it is already in the task.
													preferenceMgr.put("PREF_ISAUTOLOGIN", false);
													Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName());
													mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(mStartActivity);
												}
											} catch (JSONException e) {
												Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
											}
										}
										else {
											Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
										}
									}
								});
								mConfirmDialog.dismiss();
							}
						}
				);

				mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mConfirmDialog = null;
					}
				});
				mConfirmDialog.setCancelable(false);
				mConfirmDialog.show();

			}
		});

	}
	
	/**
	 * Shared by the alert, sound, vib and video2 boxes. It maps the box to its preference key and
	 * commits isChecked as "1" or "0" at the end, after any case-specific work.
	 */
	CompoundButton.OnCheckedChangeListener optionChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			String value;
			if (isChecked) {
				value = "1";
			} else {
				value = "0";
			}
			
			String tag = "";
			switch (buttonView.getId()) {
				case R.id.cb_Video2:
					tag = "video2";
					// Turning the second-video option on also asks the server to allow video and
					// ticks the video box at once; setAllowVideo unticks it again on failure.
					// Turning it off only writes the preference and leaves video allowed.
					if (value.equals("1")) {
						setAllowVideo(value);
						cb_Video.setChecked(true);
					}
					break;
				case R.id.cb_Alert:
					tag = "alert";
					// Alert off forces sound and vib off and disables them, and alert on turns
					// both back on and enables them. Each setChecked that changes a box re-enters
					// this listener and writes that box's key, so those keys get written more than
					// once.
					if (value.equals("0")) {
                        cb_Sound.setChecked(false);
                        cb_Vib.setChecked(false);
                        getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("sound", "0").commit();
                        getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("vib", "0").commit();
                        cb_Sound.setEnabled(false);
                        cb_Vib.setEnabled(false);
					} else {
                        cb_Sound.setChecked(true);
                        cb_Vib.setChecked(true);
						getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("sound", "1").commit();
                        getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("vib", "1").commit();
						cb_Sound.setEnabled(true);
                        cb_Vib.setEnabled(true);
					}
					break;
				case R.id.cb_Sound:
					tag = "sound";
					break;
				case R.id.cb_Vib:
					tag = "vib";
					break;
			}
			
			getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString(tag, value).commit();
		}
	};
	
	/**
	 * value is "1" to allow video and "0" to deny it. On success the preference, the checkbox and
	 * the MainApplication flag are all updated. On any failure cb_Video is set back to that flag,
	 * the state the server last confirmed.
	 */
	private void setAllowVideo(final String value) {
		HttpService pService = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
		
		pService.setUserVideoState(value, new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess,  String response) {
				if(isSuccess) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						String result = jsonObject.getString("result");
						if("success".equals(result)) {
							getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("video", value).commit();
							// Denying video also clears the second-video box and its preference,
							// the reverse of the video2 case, which turns video on.
							if (value.equals("0")) {
								cb_Video2.setChecked(false);
								getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("video2", "0").commit();
								cb_Video.setChecked(false);
								MainApplication.setUserVideoAllow("n");
							} else {
								cb_Video.setChecked(true);
								MainApplication.setUserVideoAllow("y");
							}
						} else {
							cb_Video.setChecked(MainApplication.GetUserVideoAllow().equals("y"));
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
						cb_Video.setChecked(MainApplication.GetUserVideoAllow().equals("y"));
					}
				}
				else {
					Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
					cb_Video.setChecked(MainApplication.GetUserVideoAllow().equals("y"));
				}
			}
		});
	}
	
	/**
	 * Returns the installed versionName, or null when the package lookup throws
	 * NameNotFoundException.
	 */
	public String getPackageVersionName() {
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo   = null;
        try
        {
           packageInfo = pm.getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return packageInfo == null ? null : packageInfo.versionName;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_Back:
			finish();
			break;
		}
	}

}
