/*
 * Shows the user's point history as a paged list with the current balance above it. drawList
 * requests one page per call and appends it to the adapter. The scroll listener calls drawList
 * when the last row comes into view, and pull-to-refresh resets paging through initdrawList and
 * reloads the balance. Two flags coordinate this: isLockListView blocks a second request while one
 * is in flight, and isLoadingEnd stops requests after the last page.
 */
package com.syvanor.jellycam.activity.point;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.HttpService;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PointHistoryActivity extends Activity implements View.OnClickListener {

    private ListView mList;
    Context mContext;

    private PointHistoryAdapter mAdapter;
    private int nPageCount;
    private PullRefreshLayout refreshLayout;

    DecimalFormat df = new DecimalFormat("#,##0");

    private boolean isLoadingEnd = false;
    private boolean isLockListView = false;
    /**
     * Zero-based index of the next page to request. drawList advances it only after a page parses,
     * so a failed request retries the same page on the next scroll.
     */
    private int PageNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_point_history);
        nPageCount = 0;

        mContext = this;
        findViewById(R.id.bt_Back).setOnClickListener(this);

        mList = findViewById(R.id.lv_List);
        registerForContextMenu(mList);

        mAdapter = new PointHistoryAdapter((Activity) mContext, "");
        mList.setAdapter(mAdapter);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // count is the first-visible index at which the final row is on screen. With 20
                // rows and 8 visible, count is 12, and firstVisibleItem 12 shows rows 12 to 19.
                // The totalItemCount check means an empty list never loads from scrolling; its
                // first page comes from initdrawList.
                int count = totalItemCount - visibleItemCount;

                if (isLoadingEnd)
                    return;

                if (firstVisibleItem >= count && totalItemCount != 0 && !isLockListView) {
                    drawList();
                }
            }
        });

        refreshLayout = findViewById(R.id.prl_List);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initdrawList();
                userPointUpdate();
            }
        });

        initdrawList();
        userPointUpdate();
    }

    /**
     * Clears the adapter and resets both flags before requesting page 0. Otherwise page 0 would be
     * appended after the old rows, and a list that had reached its end would never load again on
     * scroll.
     */
    private void initdrawList() {
        PageNum = 0;
        isLoadingEnd = false;
        isLockListView = false;

        mAdapter.removeAllItem();
        mAdapter.notifyDataSetChanged();
        drawList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void drawList() {
        isLockListView = true;

        HttpService httpService = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
        httpService.getPointHistory(MainApplication.GetUserID(), PageNum, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean isSuccess, String sResult) {
                refreshLayout.setRefreshing(false);
                isLockListView = false;
                if (isSuccess) {
                    try {
                        // Parsing the fetched Json String to JSON Object
                        JSONObject jo = new JSONObject(sResult);
                        // total_page is read before the result check, so a reply without it fails
                        // as a JSON error and leaves PageNum unchanged.
                        nPageCount = jo.getInt("total_page");
                        String sStatus = jo.getString("result");
                        if ("success".equals(sStatus)) {
                            mAdapter.addListItem(jo.getString("data"));
                            mAdapter.notifyDataSetChanged();
                        }

                        // Paging ends once the page just loaded is the last one. With total_page
                        // 3, pages 0, 1 and 2 load, and 2 >= 2 sets isLoadingEnd. With total_page
                        // 0, the first reply ends paging.
                        if (PageNum >= nPageCount - 1) {
                            isLoadingEnd = true;
                        }

                        else PageNum++;

                    } catch (JSONException e) {
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                    isLockListView = false;
                }
            }
        });
    }

    /**
     * Sends the same balance request as the purchase screen but shows the number here without the
     * "P" suffix.
     */
    public void userPointUpdate() {
        HttpService httpService = new HttpService(this, getResources().getString(R.string.waitingloagding));
        httpService.getPointInfo(MainApplication.GetUserID(), new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean isSuccess, String sResult) {
                if (isSuccess) {
                    JSONObject jo = null;
                    try {
                        // Parsing the fetched Json String to JSON Object
                        jo = new JSONObject(sResult);
                        String sStatus = jo.getString("result");
                        if ("success".equals(sStatus)) {
                            String sPoint = jo.getString("point");
                            MainApplication.SetUserPoint(sPoint);
                            ((TextView) findViewById(R.id.tv_Point)).setText(df.format(Long.parseLong(sPoint)));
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_Back:
                finish();
                break;
        }
    }
}
