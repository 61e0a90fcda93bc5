/*
 * Lets the user exchange earned points for money. The refund percent and the minimum amount arrive
 * as string extras. The points field converts the typed amount into a live money preview, and the
 * request button runs a chain of checks before sending the request. On load, two server calls run:
 * one stores and shows the user's current balance through MainApplication, and the other puts any
 * pending refund into waitPoint. requestRefund refuses to send while waitPoint is non-zero or
 * while bReqStatus marks an earlier request as unanswered; on success it opens DialogAlert and
 * closes this screen.
 */
package com.syvanor.jellycam.activity.point;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.Utils;
import com.syvanor.jellycam.dialog.BankSelectDialog;
import com.syvanor.jellycam.dialog.DialogAlert;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeRequestActivity extends Activity implements View.OnClickListener {

	/**
	 * Amount of points to exchange, set only after the earlier checks in the request branch of
	 * onClick pass, then sent to the server by requestRefund.
	 */
	int                  selectPoint = 0;
	private boolean      bReqStatus;
	private EditText     etCashUnit;
	/**
	 * Last value parsed from the points field by calcRealPoint on each non-empty edit; onClick
	 * compares it with the stored balance.
	 */
	private Long         earn_point;
	private TextView     tvUserPoint;
	private TextView     tvRealMoney;
	private TextView     tvMoneyAlert;
	/**
	 * Public and static, so it can be reached without a reference to this activity; it starts as
	 * Paypal and is sent as the payout method.
	 */
	public static EditText  edtBank;
	private EditText     etEmail;
	private EditText     etPhoneNum;
	/**
	 * Groups thousands and keeps at most two decimals, so 1234.5 shows as 1,234.5 and 1000 as
	 * 1,000.
	 */
	DecimalFormat        df = new DecimalFormat("#,##0.##");
	
	/**
	 * Pending refund already scaled by backPercent, filled by setRefundData; any non-zero value
	 * blocks a new request.
	 */
	double waitPoint = 0;
	/**
	 * Held as a fraction, not a percent, once onCreate divides the extra by 100.
	 */
	private float 		backPercent = 0f;
	private int   		backMinValue = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_req);
		bReqStatus = false;
		
		//get refund percent and min value
		backPercent = Float.parseFloat(getIntent().getStringExtra("backPercent"))/100;
		backMinValue = Integer.parseInt(getIntent().getStringExtra("backMinValue"));
		
		// LoadLayout reads backMinValue for the alert text, so it must run after the extras are
		// parsed.
		LoadLayout();
	}

	private void LoadLayout()
	{
		findViewById(R.id.bt_Back).setOnClickListener(this);
		findViewById(R.id.btn_request).setOnClickListener(this);
		findViewById(R.id.iv_bank_name).setOnClickListener(this);
		findViewById(R.id.lly_back).setOnClickListener(this);
		findViewById(R.id.btn_bank_name).setOnClickListener(this);

		tvUserPoint = findViewById(R.id.tv_user_point);
		tvRealMoney = findViewById(R.id.tv_real_money);
		tvMoneyAlert = findViewById(R.id.tv_money_alert);
		String alert = String.format(getString(R.string.exchange_alert), backMinValue + "");
		tvMoneyAlert.setText(alert);
		
		edtBank = findViewById(R.id.et_bank);
		edtBank.setText("Paypal");
		
		etEmail = findViewById(R.id.et_email);
		etPhoneNum = findViewById(R.id.et_phone_num);
		
		etCashUnit = findViewById(R.id.et_cash_unit);
		etCashUnit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {  
            } 
   
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
            } 
   
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// An empty field resets the preview instead of reaching calcRealPoint, whose parse
            	// would throw on empty text.
            	if( s.length() == 0 ) {
            		tvRealMoney.setText(getResources().getString(R.string.exchange_won));
            		return;
            	}
            	calcRealPoint();
            } 
        }); 
		
		// Both calls answer asynchronously; until setRefundData replies, waitPoint stays 0 and
		// requestRefund does not see a pending refund.
		setRefundData();
		userPointUpdate();
	}
	
	/**
	 * Points are divided by 100 in double arithmetic and then multiplied by backPercent, so 500
	 * points at 0.9 preview as 4.5; text beyond the long range throws NumberFormatException.
	 */
	private void calcRealPoint() {
		earn_point = Long.parseLong(etCashUnit.getText().toString());
		double real = earn_point.doubleValue()/100*backPercent;
		tvRealMoney.setText(df.format(real) + getResources().getString(R.string.exchange_won));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_bank_name:
			BankSelectDialog select = new BankSelectDialog(this, new BankSelectDialog.BankSelectDialogListener() {
				@Override
				public void onClose() {
				}
			});
			select.show();
			break;
		case R.id.iv_bank_name:
			break;
		case R.id.bt_Back:
			finish();
			break;
		case R.id.lly_back:
			hideKeyboard();
			break;
		case R.id.btn_request:
			// Each check below stops at its first failure with a toast, focusing the field at
			// fault where there is one, and only after all pass is requestRefund called.
			if( tvRealMoney.getText().toString().equals("$") ) {
				Toast.makeText(this, getResources().getString(R.string.select_request_money), Toast.LENGTH_SHORT).show();
				etCashUnit.requestFocus();
				return;
			}

			//check min value
		    if(Integer.valueOf(MainApplication.GetUserPoint()) < backMinValue)
		    {
		    	Toast.makeText(this, getResources().getString(R.string.exchange_request_small_point, backMinValue), Toast.LENGTH_SHORT).show();
		    	return;
		    }
		    
			if(etEmail.getText().toString().equals(""))
			{
				Toast.makeText(this, getResources().getString(R.string.exchange_email), Toast.LENGTH_SHORT).show();
				etEmail.requestFocus();
				return ;
			}
			if( !Utils.isValidEmail(etEmail.getText().toString())) {
				Toast.makeText(this, getResources().getString(R.string.exchange_correct_email), Toast.LENGTH_SHORT).show();
				etEmail.requestFocus();
				return ;
			}
			
			if( etPhoneNum.getText().toString().length() < 8) {
				Toast.makeText(this, getResources().getString(R.string.input_phone_correct), Toast.LENGTH_SHORT).show();
				etPhoneNum.requestFocus();
				return;
			}

			if(etCashUnit.getText().toString().equals(""))
			{
				Toast.makeText(this, getResources().getString(R.string.input_cash), Toast.LENGTH_SHORT).show();
				etCashUnit.requestFocus();
				return ;
			}
			if(etCashUnit.getText().toString().equals("0"))
			{
				Toast.makeText(this, getResources().getString(R.string.possible_form_cste_1), Toast.LENGTH_SHORT).show();
				etCashUnit.setText("");
				etCashUnit.requestFocus();
				return ;
			}
			// earn_point matches the current text here because the field was checked non-empty
			// above and every non-empty edit reparses it.
			if( earn_point > Long.parseLong(MainApplication.GetUserPoint()) ) {
				Toast.makeText(this, getResources().getString(R.string.req_money_big_own), Toast.LENGTH_SHORT).show();
				return;
			}
			selectPoint = Integer.parseInt(etCashUnit.getText().toString());
		    
			int userPoint = Integer.parseInt(MainApplication.GetUserPoint());
		    if( userPoint < selectPoint ) {
		    	Toast.makeText(this, getResources().getString(R.string.empty_point1), Toast.LENGTH_SHORT).show();
		    	return;
		    }
		    
		    if( selectPoint < backMinValue ) {
		    	Toast.makeText(this, getResources().getString(R.string.small_req_money), Toast.LENGTH_SHORT).show();
		    	return;
            }
			// Integer division drops the remainder, so 250 becomes 200 and is refused, while 300
			// stays 300 and passes.
			if(Long.parseLong(etCashUnit.getText().toString())/100*100 != Long.parseLong(etCashUnit.getText().toString()))
		    {
		    	Toast.makeText(this, "Please enter points in units of 100.", Toast.LENGTH_SHORT).show();
				return;
		    }

			requestRefund();
			
			break;
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Each call asks the input method to hide the keyboard for the window that holds that
		// field.
		imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etPhoneNum.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etCashUnit.getWindowToken(), 0);
	}

	/**
	 * Stores the fetched balance in MainApplication, where the request checks read it, and shows
	 * it formatted, e.g. 12345 as 12,345 followed by the point suffix; a JSON error shows its
	 * message and a failed connection shows a generic toast.
	 */
	public void userPointUpdate() {
		HttpService mHttpService = new HttpService(ExchangeRequestActivity.this, getResources().getString(R.string.waitingloagding));
		mHttpService.getPointInfo(MainApplication.GetUserID(), new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean result, String value) {
				if( result ) {
					try {
						JSONObject jsonObject = new JSONObject(value);
						if("success".equals(jsonObject.getString("result")))
						{
							String point = jsonObject.getString("point");
							MainApplication.SetUserPoint(point);
							tvUserPoint.setText(df.format(Long.parseLong(point)) + getResources().getString(R.string.point));
						}
					} catch (JSONException e) {
						Toast.makeText(ExchangeRequestActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ExchangeRequestActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Multiplies the server's refunding amount by backPercent into waitPoint; requestRefund uses
	 * it only to tell zero from non-zero.
	 */
	public void setRefundData() {
		HttpService service = new HttpService(ExchangeRequestActivity.this, getResources().getString(R.string.waitingloagding));
		service.getRefundData(MainApplication.GetUserID(), new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean result, String value) {
				if (result) {
					try {
						JSONObject jsonObject = new JSONObject(value);
						if ("success".equals(jsonObject.getString("result"))) {
							waitPoint = Long.parseLong(jsonObject.getString("refunding"));
							waitPoint *= backPercent;
						}
					} catch (JSONException e) {
						Toast.makeText(ExchangeRequestActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ExchangeRequestActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	
	/**
	 * bReqStatus stops a second request from being sent while one is in flight. It is cleared when
	 * the response or the connection failure arrives.
	 */
	public void requestRefund() {
		if(bReqStatus) {
			return ;
		}
		// A refund still waiting on the server blocks any new one.
		if(waitPoint != 0) {
			Toast.makeText(this, getResources().getString(R.string.pending_exist_app), Toast.LENGTH_SHORT).show();
			return;
		} 
		if(selectPoint > Integer.valueOf(MainApplication.GetUserPoint())) {
			Toast.makeText(this, getResources().getString(R.string.big_req_money), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Set only after every check passes, so a refused request never leaves the flag stuck.
		bReqStatus = true;

		String phoneNum = etPhoneNum.getText().toString();
		
		HttpService service = new HttpService(ExchangeRequestActivity.this, getResources().getString(R.string.waitingloagding));
		service.requestRefund(MainApplication.GetUserID(), selectPoint + "", edtBank.getText().toString(), etEmail.getText().toString(), phoneNum, new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean result, String value) {
				if (result)
				{
					try {
						// Cleared before parsing, so a reply that is not valid JSON still allows
						// another attempt.
						bReqStatus = false;
						JSONObject jsonObject = new JSONObject(value);
						if ("success".equals(jsonObject.getString("result"))) {

							Intent mIntent = new Intent(ExchangeRequestActivity.this, DialogAlert.class);
							mIntent.putExtra("text", getResources().getString(R.string.req_money_success));
							mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

							startActivity(mIntent);
							// The alert is started before this screen closes, so it appears over
							// the screen underneath.
							finish();
						} else {
							Toast.makeText(ExchangeRequestActivity.this, getResources().getString(R.string.working_process_error), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(ExchangeRequestActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					bReqStatus = false;
					Toast.makeText(ExchangeRequestActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The static field would otherwise keep this closed screen's views.
		edtBank = null;
		super.onDestroy();
	}
}
