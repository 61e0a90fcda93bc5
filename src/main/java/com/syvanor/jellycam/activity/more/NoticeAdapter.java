/*
 * Turns a JSON array given as text into NoticeListItem objects and shows each one as a row with a
 * title, a date and a collapsible body. Tapping the title row flips that item's expanded flag and
 * redraws the list. If the body holds a "[...]" span, tapping the body opens the text inside the
 * brackets as a URI with ACTION_VIEW. Items are added only through addListItem and removed only
 * all at once.
 */
package com.syvanor.jellycam.activity.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.jellycam.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeAdapter extends BaseAdapter{
    private LayoutInflater inflater = null;//layout을 inflate하기 위해 사용
    private Activity activity;
    public int width = 0;
	private List<NoticeListItem> mItems = new ArrayList<NoticeListItem>();
	
	/**
	 * An empty string skips parsing, and any other value is parsed right away as the first batch
	 * of items.
	 */
	public NoticeAdapter(Activity activity,String list){

		this.activity = activity;
		if(!list.equals(""))
			addListItem(list);
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Appends to the existing items and does not replace them. Each element must have "title",
	 * "content" and "reg_date". Its index is its position in this array as text, so a later call
	 * starts again at "0". A JSONException stops the loop quietly, so items read before the bad
	 * element stay. For example, if the third element lacks "title", only the first two are added.
	 */
	public void addListItem(String json){

			try {
		    	JSONArray list = new JSONArray(json);
			    for(int i = 0; i < list.length(); i++){
			    	Log.e("load222", "ok");
			    	JSONObject noticeObject = list.getJSONObject(i);
			
			    	NoticeListItem item = new NoticeListItem(""+i, noticeObject.getString("title"),
			    			noticeObject.getString("content"), noticeObject.getString("reg_date"));
	
			    	mItems.add(item);
			    }
			
			} catch (JSONException e) {
			}

	}
	public void removeAllItem()
	{
		// Removing the list's own elements from itself empties it. removeListItem below does the
		// same thing.
		mItems.removeAll(mItems);
	     notifyDataSetChanged();
	}
	public void removeListItem()
	{
		mItems.removeAll(mItems);
	     notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row keeps the text, visibility and listeners of the item it showed before, so
		// every field below is set again for this position.
		if(view == null)
		{
			view = inflater.inflate(R.layout.notice_item, null);//layout을 inflate시켜서 view생성
		}
		
		TextView tv_Title = view.findViewById(R.id.tv_Title);
		TextView tv_Date = view.findViewById(R.id.tv_Date);
		TextView tv_Content = view.findViewById(R.id.tv_content);
		LinearLayout lly_content = view.findViewById(R.id.lly_content);
		LinearLayout lly_title = view.findViewById(R.id.lly_title);
		ImageView iv_arrow = view.findViewById(R.id.iv_arrow);
		
		final NoticeListItem item = mItems.get(position);//position에 해당되는 data를 mItems로 부터 얻어온다.
		tv_Title.setText(item.getTitle());//item클래스에서 title얻어와 셋팅
		tv_Date.setText(item.getRegDate());

        tv_Content.setText(item.getContent());
        // The expanded state is stored on the item and not on the row, so it survives scrolling
        // and view reuse.
        lly_content.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);
        iv_arrow.setSelected(item.isExpanded());
        // Example: for content "a[bc]d", linkStart is 1 and linkEnd is 4, so the click opens "bc".
        // With no "[", linkStart is -1 and the check below rejects it. With no "]" after the "[",
        // linkEnd is -1.
        final int linkStart = item.getContent().indexOf("[");
        final int linkEnd = item.getContent().indexOf("]", linkStart + 1);
        if(linkStart >= 0 && linkEnd > linkStart){
			tv_Content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The link is the text between the first "[" and the "]" after it in the content.
					String linkStr = item.getContent().substring(linkStart + 1, linkEnd);

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(linkStr));
					activity.startActivity(intent);
				}
			});
		}else{
			// Clearing the listener stops a recycled row from keeping a link handler that belongs
			// to another notice.
			tv_Content.setOnClickListener(null);
		}
        tv_Content.setText(item.getContent());
        
        lly_title.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The flag is flipped on the item, and notifyDataSetChanged rebuilds the rows so
				// that getView applies the new visibility and arrow state.
				item.setExpand(!item.isExpanded());
				notifyDataSetChanged();
			}
		});

		return view;
	}


}
