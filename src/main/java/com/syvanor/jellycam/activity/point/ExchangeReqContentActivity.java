/*
 * Shows the user's cash-back request history. On start it fetches the list from the server,
 * rebuilds a shared list of ReqListInfo entries from the "data" array, and notifies the inner
 * adapter. The adapter formats amounts with thousands separators and turns timestamps into two
 * short lines per row. An empty-state layout is shown when the rebuilt list has no entries, and
 * each row's status decides whether the deposit date or a not-yet-deposited label appears.
 */
package com.syvanor.jellycam.activity.point;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.HttpService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeReqContentActivity extends Activity implements View.OnClickListener {
	
	private LinearLayout llyReqListEmpty;
	private ListView lsvcontent;
	private ArrayList<ReqListInfo> arrReqListInfo = new ArrayList<ReqListInfo>();
	private ReqListAdapter m_adpReqList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_req_content);
		LoadLayout();
		getReqList();
	}
	
	
	private void LoadLayout()
    {
       
		findViewById(R.id.bt_Back).setOnClickListener(this);
		
		llyReqListEmpty = findViewById(R.id.lly_req_content_empty);
		
		lsvcontent = findViewById(R.id.lsv_content);
		
		// The adapter is given this same list, so the clear and add calls in getReqList change
		// what it shows once notifyDataSetChanged runs.
		this.arrReqListInfo = new ArrayList<ReqListInfo>();
		
		m_adpReqList = new ReqListAdapter(this, arrReqListInfo);
		lsvcontent.setAdapter(m_adpReqList);
		
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.bt_Back:
			finish();
			break;
			
		}
		
	}
	
	/**
	 * Formats with US grouping whatever the device locale, so 1234567 becomes "1,234,567" and 950
	 * stays "950".
	 */
	public static String getCurrencyFormatString(int value) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        df.applyPattern("#,###");
        return df.format(value);
    }
	
	/**
	 * Takes characters 5–6 and 8–9 joined by a dot, then a newline, then characters 11–12 and
	 * 14–15 joined by a colon. Input shorter than 16 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private String ConvertDate(String strDate) {
        String strConverted = "";

        strConverted = strConverted + strDate.substring(5, 7);
        strConverted = strConverted + ".";
        strConverted = strConverted + strDate.substring(8, 10);
        strConverted = strConverted + "\n";

        strConverted = strConverted + strDate.substring(11, 13);
        strConverted = strConverted + ":";
        strConverted = strConverted + strDate.substring(14, 16);
        return strConverted;
    }
	
	
	private void getReqList() {
		HttpService pService = new HttpService(ExchangeReqContentActivity.this, getResources().getString(R.string.waitingloagding));	
		pService.getRefundList(MainApplication.GetUserID(), new HttpService.ResponseListener() {
			@Override
			public void onResponseResult(Boolean isSuccess,  String params) {
				if(isSuccess) {
					try {
						JSONObject jsonObject = new JSONObject(params);
						// The list is cleared before the result is checked. A non-success result
						// leaves it empty, and a parse error leaves only the entries read before
						// the error; the empty-view update and adapter refresh below still run in
						// both cases.
						arrReqListInfo.clear();
						
						String result = jsonObject.getString("result");
						if("success".equals(result)) {
							JSONArray jarrayReqList = jsonObject.getJSONArray("data");
							
							for (int i=0; i<jarrayReqList.length(); i++) {
								JSONObject subObject = jarrayReqList.getJSONObject(i);
								ReqListInfo reqInfo = new ReqListInfo();
								// Every key here is required, and a missing one throws and stops
								// the loop at that entry.
								reqInfo.uid = subObject.getInt("ind");
								reqInfo.req_account = subObject.getString("value_bank_account");
								reqInfo.req_money = subObject.getString("point");
								reqInfo.deposit_money = subObject.getString("refund_point");
								reqInfo.req_date = subObject.getString("event_time");
								reqInfo.deposit_date = subObject.getString("refund_time");
								reqInfo.status = subObject.getString("status");
								
								arrReqListInfo.add(reqInfo);
							}
						}
					} catch (JSONException e) {
						Toast.makeText(ExchangeReqContentActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
					
					// INVISIBLE hides the empty-state layout but keeps its space in the layout.
					if (arrReqListInfo.size()==0) {
						llyReqListEmpty.setVisibility(View.VISIBLE);
					} else {
						llyReqListEmpty.setVisibility(View.INVISIBLE);
					}
					m_adpReqList.notifyDataSetChanged();
				}
				else {
					// On a failed connection, the list and the empty view are left as they were.
					Toast.makeText(ExchangeReqContentActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	
	class ReqListAdapter extends BaseAdapter{

		LayoutInflater Inflater;  
		Context mainCon;  
		int layout;  
		ArrayList<ReqListInfo> arSrc;

		public ReqListAdapter(Context context,ArrayList<ReqListInfo> arsrc) {
			mainCon = context;  
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			arSrc = arsrc;		
		}

		public int getCount() {
			return arSrc.size();
		}

		public Object getItem(int position) {
			return arSrc.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across refreshes.
			return position;
		}
		
		public void setData(ArrayList<ReqListInfo> arsrc) {
			arSrc = arsrc;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			
			ReqListInfo reqListInfo = arSrc.get(position);

			// Recycled rows are reused as they are, so every text below is set on each call so
			// that no other row's values show through.
			if (convertView == null) {
				convertView = Inflater.inflate(R.layout.item_req_list, parent, false);
			}
			
			TextView tvReqAccount = convertView.findViewById(R.id.tv_req_account);
			tvReqAccount.setText(reqListInfo.req_account);
			
			TextView tvReqMoney = convertView.findViewById(R.id.tv_req_money);
			// Amounts arrive as strings and are parsed with Integer.valueOf, so a non-integer
			// value throws NumberFormatException while the row is drawn.
			tvReqMoney.setText(getCurrencyFormatString(Integer.valueOf(reqListInfo.req_money)));
			
			TextView tvDepositMoney = convertView.findViewById(R.id.tv_deposit_money);
			tvDepositMoney.setText(getCurrencyFormatString(Integer.valueOf(reqListInfo.deposit_money)));
			
			TextView tvReqDate = convertView.findViewById(R.id.tv_req_date);
			tvReqDate.setText(ConvertDate(reqListInfo.req_date));
			
			TextView tvDepositDate = convertView.findViewById(R.id.tv_deposit_date);
			
			TextView tvStatus = convertView.findViewById(R.id.tv_status);
			// Only the exact status "wait" counts as pending; any other value is shown as
			// finished, with the formatted deposit time.
			if(reqListInfo.status.equals("wait")) {
				tvStatus.setText(getResources().getString(R.string.req_wait));
				tvStatus.setTextColor(getResources().getColor(R.color.sub_title));
				tvDepositDate.setText(getResources().getString(R.string.deposit_before));
			}
			else {
				tvStatus.setText(getResources().getString(R.string.req_finish));
				tvStatus.setTextColor(getResources().getColor(R.color.color_ff6f8c));
				tvDepositDate.setText(ConvertDate(reqListInfo.deposit_date));
			}
				
			return convertView;
		}

	}
}
