/*
 * Cash-back exchange entry screen. On start it fetches the user's cash-back percent and minimum
 * value, fills the description text with them, and keeps them for the next step. Confirm opens
 * ExchangeRequestActivity with both values, but only once the agreement toggle is selected.
 * Another button opens the request history in ExchangeReqContentActivity.
 */
package com.syvanor.jellycam.activity.point;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.HttpService;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeActivity extends Activity implements View.OnClickListener {

	private ImageButton btnInputCheck;
	private TextView tvContent;
	/**
	 * Strings from the server. They stay null until getCashBackSettingInfo succeeds, and are
	 * passed through as null if confirm is tapped earlier.
	 */
	private String backPercent, backMinValue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange);
		LoadLayout();
		
		getCashBackSettingInfo();
	}
	
	private void LoadLayout()
    {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        findViewById(R.id.tv_req_content).setOnClickListener(this);
        findViewById(R.id.rly_agree).setOnClickListener(this);
        btnInputCheck = findViewById(R.id.btn_radio);
        btnInputCheck.setOnClickListener(this);
    	// The agreement starts unselected each time the screen is created, so confirm is blocked
    	// until the user taps it.
    	btnInputCheck.setSelected(false);
        
        tvContent = findViewById(R.id.tv_content);
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The row and the radio button share one selected state, so tapping either one flips it.
		case R.id.rly_agree:
		case R.id.btn_radio:
			btnInputCheck.setSelected(!btnInputCheck.isSelected());
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_confirm:
			// Without agreement, a toast is shown and nothing is opened.
			if( btnInputCheck.isSelected()==false) {
				Toast.makeText(this, getResources().getString(R.string.agree_info_collect_use), Toast.LENGTH_SHORT).show();
				return;
			}
			
			Intent intent = new Intent(this, ExchangeRequestActivity.class);
			intent.putExtra("backPercent", backPercent);
			intent.putExtra("backMinValue", backMinValue);
			startActivity(intent);
			break;
		case R.id.tv_req_content:
			Intent intentReqContent = new Intent(this, ExchangeReqContentActivity.class);
			startActivity(intentReqContent);
			break;
		}
	}
	
	private void getCashBackSettingInfo() {
		HttpService pService = new HttpService(this, getResources().getString(R.string.waitingloagding));
		
		// On a "success" result both fields are set and the text is filled, while any other result
		// leaves the fields null and the text unchanged. A missing key throws partway, shows the
		// error as a toast, and skips the text update.
		pService.getCashBackSetting(MainApplication.GetUserID(), new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess,  String params) {
				if(isSuccess) {
					try {
						JSONObject jsonObject = new JSONObject(params);
						String result = jsonObject.getString("result");
						if("success".equals(result)) {
							backPercent = jsonObject.getString("back_percent");
							backMinValue = jsonObject.getString("back_min_value");
							
							// The format string takes the percent first and the minimum value
							// second, both as the raw server strings.
							String content = String.format(getString(R.string.exchange_conent2), backPercent, backMinValue);
							tvContent.setText(content);
						}
					} catch (JSONException e) {
						Toast.makeText(ExchangeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(ExchangeActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
