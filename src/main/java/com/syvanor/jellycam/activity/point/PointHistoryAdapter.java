/*
 * Turns a JSON array of point-history records into PointHistoryListItem objects and serves them to
 * a list view as an Android BaseAdapter. The constructor parses the initial JSON (unless it is
 * empty) and gets the layout inflater. addListItem appends further records, and the two remove
 * methods clear the list and refresh the view. getView fills one row: the time, a title chosen
 * from the record's kind and status (often prefixed with the first comma-separated part of the
 * memo), and a signed, thousands-grouped point amount.
 */
package com.syvanor.jellycam.activity.point;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvanor.jellycam.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointHistoryAdapter extends BaseAdapter {

	/**
	 * Used both for the inflater lookup and for reading the title strings in getView.
	 */
	private Activity activity;
	private List<PointHistoryListItem> mItems = new ArrayList<PointHistoryListItem>();
	private LayoutInflater inflater = null;
	public int width = 0;

	/**
	 * Groups thousands with no decimals, using the default locale's separators; e.g. 12345 formats
	 * as "12,345" and 0 as "0".
	 */
	DecimalFormat df = new DecimalFormat("#,##0");
	
	/**
	 * jsonStr must not be null because equals is called on it; an empty string skips parsing and
	 * leaves the list empty.
	 */
	public PointHistoryAdapter(Activity _activity, String jsonStr) {
		activity = _activity;
		
		if (!jsonStr.equals(""))
			addListItem(jsonStr);
		
		// getView inflates rows with this, so it must be set before the list is shown.
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Appends to the existing items rather than replacing them, and does not call
	 * notifyDataSetChanged, so a caller adding to a list already on screen has to do that itself.
	 * Every element needs all seven keys: getString throws on a missing key, which ends the loop,
	 * and the elements added before it stay in the list.
	 */
	public void addListItem(String jsonStr) {
		try {
			JSONArray item_list	= new JSONArray(jsonStr);
			
			for (int i = 0; i < item_list.length(); i++) {
				Log.e("load222", "ok");
				
				JSONObject item_json = item_list.getJSONObject(i);
				PointHistoryListItem item = new PointHistoryListItem(
						item_json.getString("ind"), item_json.getString("kind"), item_json.getString("states"), item_json.getString("points"), item_json.getString("after_points"), item_json.getString("event_time"), item_json.getString("memo"));
				mItems.add(item);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Empties the list and notifies observers so the attached view redraws with no rows.
	 */
	public void removeAllItem() {
		mItems.removeAll(mItems);
		notifyDataSetChanged();
	}

	/**
	 * Has the same effect as removeAllItem.
	 */
	public void removeListItem() {
		mItems.removeAll(mItems);
		notifyDataSetChanged();
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * The position serves as the id, so ids shift when items are removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled row is only inflated when convertView is null, so every view below is rewritten
	 * on each call to avoid showing text left over from an earlier position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null)
			convertView = inflater.inflate(R.layout.pointhistory_item, null);
		
			TextView tvEventTime = convertView
					.findViewById(R.id.tv_EventTime);
	
			TextView tvTitle = convertView
					.findViewById(R.id.tv_Title);
	
			TextView tvPoint = convertView
					.findViewById(R.id.tv_Point);
	
	
			final PointHistoryListItem item = mItems.get(position);
	
			// Starts empty so that reward_nas and any unmatched kind show a blank title instead of
			// the recycled row's old one.
			String title = "";
			tvEventTime.setText(item.getEventTime());
			// For kinds tied to another user, the memo's text before its first comma is prefixed
			// to the string; e.g. memo "abc,12" gives "abc" plus the resource text. Status "in"
			// selects the reward or receive string, and any other status selects the cost or send
			// string.
			if(item.getKind().equals("msg")){
				if(item.getStatus().equals("in")){
					title = item.getMemo().split(",")[0] + activity.getResources().getString(R.string.reward_recv_msg);
				}else{
					title = item.getMemo().split(",")[0] + activity.getResources().getString(R.string.cost_send_msg);
				}
			}else if(item.getKind().equals("msg_new")){
				if(item.getStatus().equals("in")){
					title = activity.getResources().getString(R.string.recv_new_message);
				}else{
					title = activity.getResources().getString(R.string.sned_new_message);
				}
			}else if(item.getKind().equals("chatphoto")){
				if(item.getStatus().equals("in")){
					title = item.getMemo().split(",")[0] + activity.getResources().getString(R.string.reward_send_photo);
				}else{
					title = item.getMemo().split(",")[0] + activity.getResources().getString(R.string.cost_recv_photo);
				}
			}else if(item.getKind().equals("first_write_community")){
				title = activity.getResources().getString(R.string.reward_alarm_talk);
			}else if(item.getKind().equals("attendance")){
				title = activity.getResources().getString(R.string.reward_attend);
			}else if(item.getKind().equals("refund")){
				title = activity.getResources().getString(R.string.reward_req_exchange);
			}else if(item.getKind().equals("freepoint")){
				title = activity.getResources().getString(R.string.reward_free_charge);
			}else if(item.getKind().equals("group_message")){
				title = activity.getResources().getString(R.string.reward_all_message);
			}else if(item.getKind().equals("video")){
				if(item.getStatus().equals("in")){
					title = item.getMemo().split(",")[0] + activity.getResources().getString(R.string.reward_video_talk);
				}else{
					title = item.getMemo().split(",")[0] + activity.getResources().getString(R.string.cost_video_talk);
				}
			}else if(item.getKind().equals("audio")){
				if(item.getStatus().equals("in")){
					title = item.getMemo().split(",")[0] + activity.getResources().getString(R.string.reward_sound_talk);
				}else{
					title = item.getMemo().split(",")[0] + activity.getResources().getString(R.string.cost_sound_talk);
				}
			} else if (item.getKind().equals("gift")) {
				if (item.getStatus().equals("in")) {
					title = item.getMemo().split(",")[0] + activity.getResources().getString(R.string.recv_point_persent);
				} else {
					title = item.getMemo().split(",")[0] + activity.getResources().getString(R.string.send_point_persent);
				}
			} else if (item.getKind().equals("balloon")) {
				if (item.getStatus().equals("in")) {
					title = item.getMemo().split(",")[0] + activity.getResources().getString(R.string.recv_star_persent);
				} else {
					title = item.getMemo().split(",")[0] + activity.getResources().getString(R.string.send_star_persent);
				}
			}else if(item.getKind().equals("signup")){
				title = activity.getResources().getString(R.string.login_point);
			}else if(item.getKind().equals("reward_nas")){
				// no title for this kind
			}else if(item.getKind().equals("purchase")) {
				title = activity.getResources().getString(R.string.point_charging);
			} else if(item.getKind().equals("chat")){
				if(item.getStatus().equals("in")){
					title = item.getMemo().split(",")[0] + activity.getResources().getString(R.string.reward_chatting);
				}else{
					title = item.getMemo().split(",")[0] + activity.getResources().getString(R.string.cost_chatting);
				}
			}else if(item.getKind().equals("photo")){
				if(item.getStatus().equals("in")){
					title = activity.getResources().getString(R.string.reward_recv_photo);
				}else{
					title = activity.getResources().getString(R.string.cost_send_photo);
				}
			} else if (item.getKind().equals("ranking")) {
				// ranking, deposite and MMS show the whole memo unsplit.
				title = item.getMemo();
			} else if (item.getKind().equals("deposite")) {
				title = item.getMemo();
			} else if (item.getKind().equals("MMS")) {
				title = item.getMemo();
			}
			tvTitle.setText(title);
	
			// Any status other than "in" gets the minus sign and the second color. The points
			// string must parse as a long, or Long.parseLong throws; e.g. "1500" with status "in"
			// shows "+1,500 Point".
			if(item.getStatus().equals("in")){
				tvPoint.setTextColor(Color.parseColor("#C93437"));
				tvPoint.setText("+" + df.format(Long.parseLong(item.getPoint())) + " Point");
			}else{
				tvPoint.setTextColor(Color.parseColor("#6373B1"));
				tvPoint.setText("-" + df.format(Long.parseLong(item.getPoint())) + " Point");
			}
		
		return convertView;
	}
}
