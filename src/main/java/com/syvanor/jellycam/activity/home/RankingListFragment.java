/*
 * Shows a ranking of users filtered by a gender tab and a period tab (today, this week, last
 * week), loading it from the server through HttpService into a RankingListAdapter. onCreateView
 * binds the views, selects the gender opposite to the user's own and today as defaults, builds the
 * adapter and makes the first request. A tab click, the refresh button, pull-to-refresh, a
 * Common.UPDATE_VIDEO_LIST broadcast, or becoming visible after onResume each reload the list from
 * the start. The selected state of the tab views is the filter that getRankingList reads. Clicking
 * a user opens MoreProfileActivity with that user's fields, and clicking the banner opens a
 * RankingDialog.
 */
package com.syvanor.jellycam.activity.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.activity.user.MoreProfileActivity;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.dialog.RankingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingListFragment extends Fragment {

    /**
     * Set in onCreateView and used for HttpService and toasts; it is null before then.
     */
    private Context mContext;

    private boolean isDone = false;

    private String mUserSex;

    private String mMyUserID;
    private String mMyNickName;
    private String mMyLocation;

    /**
     * Passed through to the adapter's addListItem and never reassigned in this class.
     */
    private String mCondition = "all";

    private RecyclerView mRankingList;
    public RankingListAdapter mRankingAdapter;

    private PullRefreshLayout refreshLayout;
    final int tabPosition = 1;

    /**
     * mListPage is reset to 0 on every new load and incremented after each successful response.
     * mIsReady is false while a reload is pending and true after a success.
     */
    int mListPage = 0;
    int mTotalPage = 1;
    Boolean mIsReady = false;
    /**
     * Set by onResume and never cleared. setUserVisibleHint checks it so no reload starts before
     * the views exist.
     */
    boolean calledResume = false;

    TextView tvToday, tvThisWeek, tvLastWeek, tvFemale, tvMale;
    LinearLayout linear_spinner;
    RelativeLayout rlyRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_ranking_view_fragment, container, false);

        mContext = getActivity();
        isDone = true;

        mMyUserID = MainApplication.GetUserID();
        mUserSex = MainApplication.GetUserSex();
        mMyNickName = MainApplication.GetUserNickName();
        mMyLocation = MainApplication.GetUserLocation();

        linear_spinner = v.findViewById(R.id.linear_spinner);
        tvThisWeek = v.findViewById(R.id.tv_this_week);
        tvLastWeek = v.findViewById(R.id.tv_last_week);
        tvToday = v.findViewById(R.id.tv_today);
        tvFemale = v.findViewById(R.id.tv_female);
        tvMale = v.findViewById(R.id.tv_male);
        rlyRefresh = v.findViewById(R.id.rly_refresh);

        // Defaults to the opposite gender: a user whose sex is "m" starts on the female tab, and
        // any other value starts on the male tab.
        tvMale.setSelected(false);
        tvFemale.setSelected(false);
        if (mUserSex.equals("m")) {
            tvFemale.setSelected(true);
        } else {
            tvMale.setSelected(true);
        }

        mRankingList = v.findViewById(R.id.rv_rank);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRankingList.setLayoutManager(llm);

        tvThisWeek.setSelected(false);
        tvLastWeek.setSelected(false);
        tvToday.setSelected(true);

        // Makes the first request with the defaults chosen above.
        setRankingAdapter();

        // Any UPDATE_VIDEO_LIST broadcast reloads the ranking. The receiver is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.UPDATE_VIDEO_LIST);
        getActivity().registerReceiver(mBroadcastReceiver, filter);

        // Each period tab selects itself and deselects the other two before reloading, so exactly
        // one period tab stays selected.
        tvThisWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvThisWeek.setSelected(true);
                tvLastWeek.setSelected(false);
                tvToday.setSelected(false);

                refreshList();
            }
        });

        tvLastWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvThisWeek.setSelected(false);
                tvLastWeek.setSelected(true);
                tvToday.setSelected(false);

                refreshList();
            }
        });

        tvToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvThisWeek.setSelected(false);
                tvLastWeek.setSelected(false);
                tvToday.setSelected(true);

                refreshList();
            }
        });

        // The two gender tabs work as a pair, and exactly one of them is selected at a time.
        tvFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvFemale.setSelected(true);
                tvMale.setSelected(false);

                refreshList();
            }
        });

        tvMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvFemale.setSelected(false);
                tvMale.setSelected(true);

                refreshList();
            }
        });

        rlyRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshList();
            }
        });

        refreshLayout = v.findViewById(R.id.livelist_layout);
        // Performs the same reset as refreshList. The response callback stops the spinner on every
        // outcome.
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mListPage = 0;
                mIsReady = false;
                getRankingList(mCondition, 0, true);
            }
        });

        return v;
    }

    /**
     * Restarts from the first page with the current tab filters. bNewLoad makes the response
     * replace the list instead of appending to it.
     */
    private void refreshList() {
        mListPage = 0;
        mIsReady = false;
        getRankingList(mCondition, 0, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        calledResume = true;
    }

    /**
     * Reattaches the adapter, shows the filter bar and reloads from page 0. setRankingAdapter
     * calls it for the first load.
     */
    public void setRankingTabClick() {
        mRankingList.setAdapter(mRankingAdapter);
        linear_spinner.setVisibility(View.VISIBLE);
        mListPage = 0;
        mIsReady = false;
        getRankingList(mCondition, mListPage, true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // onResume always runs after onCreateView, while setUserVisibleHint can be called before
        // the view exists. Requiring calledResume ensures that mRankingList and the tabs used by
        // getRankingList are set.
        if (isVisibleToUser && calledResume) {
            Log.e("VideoListFragment", "1");
            update();
        }
    }

    /**
     * Requests the ranking for the selected gender and period. The callback runs later and
     * captures condition and bNewLoad from this call. With bNewLoad, the old users stay shown
     * until a successful response replaces them; otherwise new users are appended.
     */
    private void getRankingList(String condition, int page_number, Boolean bNewLoad) {

        if (bNewLoad) {
            mListPage = 0;
            mRankingList.scrollToPosition(0);
        }

        // The filters go to the server as Korean words for male or female and for today, this week
        // or last week. Male and today are the fallbacks when neither alternative tab is selected.
        String strSex = "남자";
        if (tvFemale.isSelected())
            strSex = "여자";

        String strTerm = "오늘";
        if (tvThisWeek.isSelected())
            strTerm = "이번주";
        else if (tvLastWeek.isSelected())
            strTerm = "지난주";

        HttpService httpService = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
        httpService.get_Ranking_list(strSex, strTerm, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean isSuccess, String response) {

                // Stops the pull-to-refresh spinner first, so it ends on success, on failure and
                // on bad JSON alike.
                refreshLayout.setRefreshing(false);

                if (isSuccess) {
                    try {
                        JSONObject object = new JSONObject(response);

                        String results = object.getString("result");

                        // Any other result value leaves the list unchanged and shows no message.
                        if ("success".equals(results)) {

                            if (bNewLoad) {
                                mRankingAdapter.removeListItem();
                            }

                            // Both dates must be present. A missing key throws into the catch
                            // below, and on a new load the list has already been cleared at that
                            // point.
                            String startDatetime = object.getString("start_date");
                            String endDatetime = object.getString("end_date");

                            // addListItem does not notify, so the notify below is what redraws the
                            // header and rows.
                            mRankingAdapter.addListItem(object.getString("user_list"), condition);
                            mRankingAdapter.notifyDataSetChanged();
                            mIsReady = true;
                            mListPage++;
                        }
                    } catch (JSONException e) {
                        // Shows the JSON parser's message, e.g. for a missing key or a body that
                        // is not a JSON object.
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.fail_to_connect) + "1", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A full reload from the start with the current filters, called by the broadcast receiver and
     * by setUserVisibleHint.
     */
    public void update() {
        getRankingList(mCondition, 0, true);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Common.UPDATE_VIDEO_LIST)) {
                update();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Creates the adapter and immediately makes the first request. This must run after mRankingList
     * and the tab views are set up, since the request reads their selected state.
     */
    private void setRankingAdapter() {
        mRankingAdapter = new RankingListAdapter(getActivity(), "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dispatches by view id. The banner opens the ranking dialog, while a row and each
                // of the three header profile images open that user's profile. Any other id is
                // ignored.
                switch (view.getId()) {
                    case R.id.iv_banner:
                        showRankingDialog();
                        break;

                    case R.id.lly_back:
                    case R.id.iv_profile_1:
                    case R.id.iv_profile_2:
                    case R.id.iv_profile_3:
                        getDataClick(view);
                        break;
                }
            }
        });

        mRankingList.setAdapter(mRankingAdapter);
        setRankingTabClick();
    }

    private void getDataClick(View view) {
        // The tag is the Integer mItems index set by bind or headerBind in the same step that
        // attaches this listener, so every view routed here carries one.
        int pos = (int) view.getTag();
        RankingListItem data = (RankingListItem) mRankingAdapter.getItem(pos);

        // Copies the user's fields into extras keyed by name; "index" is written twice with the
        // same value.
        Intent intent = new Intent(getActivity(), MoreProfileActivity.class);
        intent.putExtra("peer_id", data.getUserid());
        intent.putExtra("index", data.getIndex());
        intent.putExtra("profile_img_url", data.getProfileImgUrl());
        intent.putExtra("nickname", data.getNickName());
        intent.putExtra("sex", data.getSex());
        intent.putExtra("age", data.getAge());
        intent.putExtra("index", data.getIndex());
        intent.putExtra("ulike", data.getUserLike());
        intent.putExtra("confirm", data.getProfileImgConfirm());
        intent.putExtra("distance", data.getDistance());
        intent.putExtra("content", data.getContent());
        intent.putExtra("location", data.getLocation());

        startActivity(intent);
    }

    /**
     * A new dialog is created for each banner click.
     */
    private void showRankingDialog() {
        RankingDialog rankingDialog = new RankingDialog(getContext());
        rankingDialog.show();
    }
}
