/*
 * Shows the notice list in a pull-to-refresh ListView backed by NoticeAdapter. drawList asks the
 * server through HttpService.getNoticeList, passing the user's sex value from MainApplication. It
 * runs once 500 ms after onCreate and again on each pull gesture. Each reply stops the refresh
 * spinner. The adapter is emptied when the reply parses, and it is refilled only when "result" is
 * "success". The back button closes the screen.
 */
package com.syvanor.jellycam.activity.more;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.HttpService;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends Activity implements View.OnClickListener{
    private NoticeAdapter mAdapter;
    private ListView mList;
    private PullRefreshLayout refreshLayout;
    /**
     * Assigned in onCreate and used by the adapter and the response callbacks for toasts and
     * resources.
     */
    Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        mContext = this;

        ImageButton bt_back=findViewById(R.id.bt_Back);
        bt_back.setOnClickListener(this);

        //ListView를 사용하기 위해서 Id를 설정하여 가져옴
        mList = findViewById(R.id.lv_List);
        registerForContextMenu(mList);
        // Passing an empty string makes the adapter start with no items, so the list fills only
        // after drawList gets a reply.
        mAdapter = new NoticeAdapter((Activity) mContext, "");
        mList.setAdapter(mAdapter);

        refreshLayout = findViewById(R.id.prl_List);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh uses the same request as the first load, and the spinner is
                // turned off in the response callback.
                drawList();
            }
        });
        
        // Load the list shortly after the screen opens
        new Handler() {
        	@Override
        	public void handleMessage(Message msg)
        	{
        		
        		// The message content is ignored, so any delivery triggers one list load.
        		drawList();
        	}
        }.sendEmptyMessageDelayed(0, 500);
        
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Liste를 그리기
     */
    private void drawList(){
    	// The request and the listener are built again on every call, so a refresh and the delayed
    	// first load can overlap if both fire.
    	HttpService http = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
    	http.getNoticeList(MainApplication.GetUserSex(), new HttpService.ResponseListener() {
			
			@Override
			public void onResponseResult(Boolean success, String response) {
        		// This runs first for every reply, so the spinner stops even when the request
        		// fails or the JSON does not parse.
        		refreshLayout.setRefreshing(false);
				if(success)
				{
					try {
						JSONObject json = new JSONObject(response.toString());
	
						// The list is cleared before "result" is checked, so a parsed reply whose
						// result is not "success" leaves the list empty.
						mAdapter.removeAllItem();
						if ("success".equals(json.getString("result"))){
							// The "noticeList" value is passed on as text, and
							// NoticeAdapter.addListItem parses it as a JSON array.
							mAdapter.addListItem(json.getString("noticeList"));
							mAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, e.getMessage(),Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					// A failed connection does not reach removeAllItem, so the notices shown
					// before stay on screen.
					Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();        	
				}
			}
		});

    }
    
	public void onClick(View v)
	{
    	// Only the back button is handled here, and clicks from any other view that uses this
    	// listener are ignored.
    	switch(v.getId())
    	{
    	
    		case R.id.bt_Back:
    			finish();
    			break;
    	}
	}
}
