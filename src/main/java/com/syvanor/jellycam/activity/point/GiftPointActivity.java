/*
 * Shows a dimmed, dialog-style screen where the user picks a point amount and sends it as a gift
 * to the peer named by the peerid extra. Each radio button's tag holds its amount, which is copied
 * into mSelectPoint when it is checked. On server success the stored balance drops by that amount,
 * and the result Intent carries the point and the server's msg before the screen closes. Pressing
 * back sets a cancel result instead.
 */
package com.syvanor.jellycam.activity.point;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.HttpService;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftPointActivity extends Activity {

	private RadioGroup mGroupPoint;
    private String mSelectPoint = "";

    private String mUserID;
    private String mPeerID;
    private Context mContext;
    private TextView mGiftPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // A new LayoutParams with FLAG_DIM_BEHIND is applied to the window, so whatever is behind
        // this screen is dimmed to 60%.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.6f;
        getWindow().setAttributes(layoutParams);

		setContentView(R.layout.gift_point_dialog);
		mContext = GiftPointActivity.this;
		mUserID = MainApplication.GetUserID();
		mPeerID = getIntent().getStringExtra("peerid");
		mGiftPoint = findViewById(R.id.tv_gift_point);
		mGroupPoint = findViewById(R.id.rg_gift_point);
		mGroupPoint.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked button's tag must be a String, or this cast throws
				// ClassCastException.
				mSelectPoint = (String) findViewById(checkedId).getTag();
			}
		});

	}


    @Override
    public void onBackPressed() {

	    setResult(Common.RESULT_SEND_GIFT_CANCEL);
		super.onBackPressed();

    }



	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}



	/**
	 * Click handler bound from the layout. It does nothing until a point amount is
	 * selected.
	 */
	public void onClickGiftPoint(View view) {

		if("".equals(mSelectPoint))
			return;


		// Disabled to absorb repeated taps for one second; the delayed message enables it again
		// whether or not the request has answered.
		mGiftPoint.setEnabled(false);

		SendGift(mSelectPoint);

		Handler handler =	new Handler(){

			@Override
			public void handleMessage(Message msg) {
				mGiftPoint.setEnabled(true);
			}
		};

		handler.sendEmptyMessageDelayed(0,1000);

	}

	public void onClickExit(View view) {

		finish();
	}




	public void SendGift(final String point) {
		HttpService httpService = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
		httpService.pointProc("gift", "gift", mUserID, mPeerID, point, new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean result, String value) {
				if (result) {
					try {
						JSONObject jsonObject = new JSONObject(value);
						if ("success".equals(jsonObject.getString("result"))) {
							// The balance is updated locally rather than refetched: a stored 1500
							// minus a 100 gift is saved as "1400".
							MainApplication.SetUserPoint(Long.parseLong(MainApplication.GetUserPoint()) - Integer.parseInt(point) + "");
							Log.e("debugTag","3");

							Intent intent = new Intent();
							intent.putExtra("point",point);
							intent.putExtra("reward",jsonObject.getString("msg"));
							// The caller receives the point sent and the server's msg as the
							// reward text.
							setResult(Common.RESULT_SEND_GIFT_OK,intent);
							finish();

						} else {

                            Log.e("debugTag","4");
							Toast.makeText(mContext, getResources().getString(R.string.working_process_error), Toast.LENGTH_SHORT).show();

						}
					} catch (JSONException e) {
						Log.e("debugTag","5");
						Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					Log.e("debugTag","6");

					Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}


}
