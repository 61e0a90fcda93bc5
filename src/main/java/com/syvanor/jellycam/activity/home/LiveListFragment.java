/*
 * Shows a paged list of live users in a ListView backed by LiveListAdapter, with a horizontal
 * ranking strip above it in a RecyclerView backed by the inner ReconListAdapter. The sex tabs and
 * the order tabs choose the filters. Tab clicks, the refresh button, pull-to-refresh and the
 * UPDATE_VIDEO_LIST broadcast reset paging and reload the data through HttpService: the list
 * alone, or the list and the ranking. Paging state is shared between getLiveList and the scroll
 * listener: mListPage, mTotalPage and mIsReady. Tapping a user in either view opens
 * DialogVideoProfile with that user's fields as extras, unless Common.video_chatting_req_dialog is
 * set.
 */
package com.syvanor.jellycam.activity.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.felipecsl.gifimageview.library.GifImageView;
import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.PreferenceMgr;
import com.syvanor.jellycam.commonlib.Utils;
import com.syvanor.jellycam.dialog.DialogVideoProfile;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveListFragment extends Fragment {
    private Context mContext;
    LinearLayout linear_spinner;
    TextView tvTop, tvLogin, tvPopular, tvFemale, tvMale;
    private String mUserSex;
    private ListView mVideoList;
    /**
     * Passed as the mode to every list request and to addListItem; nothing in this class ever
     * reassigns it.
     */
    private String mCondition = "all";
    /**
     * Creates a fragment lazily, but onCreateView also stores this into instance, so after a view
     * has been created it returns the last fragment whose view was built.
     */
    public static LiveListFragment getInstance() {
        if (instance == null)
            instance = new LiveListFragment();

        return instance;
    }
    private static LiveListFragment instance;
    private PullRefreshLayout refreshLayout;
    private RecyclerView rvReconList;
    private ArrayList<ReconListInfo> arrReconInfo;
    private ReconListAdapter adpReconList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tab_live_view_fragment, container, false);
        this.mContext = getActivity();

        // Decides which sex tab starts selected: the opposite sex is chosen further down.
        mUserSex = MainApplication.GetUserSex();
        this.linear_spinner = root.findViewById(R.id.linear_spinner);

        rvReconList = root.findViewById(R.id.rv_recon);
        // The ranking strip scrolls horizontally, with a drawable divider between entries.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvReconList.setLayoutManager(layoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.HORIZONTAL);
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.rv_recon_divider));
        rvReconList.addItemDecoration(divider);
        // The same list object is handed to the adapter, and getReconList clears and refills it in
        // place, so it must not be replaced by a new list.
        arrReconInfo = new ArrayList<>();
        adpReconList = new ReconListAdapter(getActivity(), arrReconInfo);
        rvReconList.setAdapter(adpReconList);
        tvTop = root.findViewById(R.id.tv_top);
        tvLogin = root.findViewById(R.id.tv_login);
        tvPopular = root.findViewById(R.id.tv_popular);
        tvFemale = root.findViewById(R.id.tv_female);
        tvMale = root.findViewById(R.id.tv_male);
        rlyRefresh = root.findViewById(R.id.rly_refresh);

        // Each tab handler updates the selection before reloading, because getLiveList and
        // getReconList read the tab state at call time. Setting mIsReady to false keeps the scroll
        // listener from requesting another page until the first page has arrived.
        tvMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMale.setSelected(true);
                tvFemale.setSelected(false);
                mListPage = 0;
                mIsReady = false;
                getLiveList(mCondition, mListPage, true);
                getReconList("m");
            }
        });

        tvFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMale.setSelected(false);
                tvFemale.setSelected(true);
                mListPage = 0;
                mIsReady = false;
                getLiveList(mCondition, mListPage, true);
                getReconList("f");
            }
        });

        // The order tabs reload only the live list; the ranking request takes no order.
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvLogin.setSelected(true);
                tvPopular.setSelected(false);
                mListPage = 0;
                mIsReady = false;
                getLiveList(mCondition, mListPage, true);
            }
        });

        tvPopular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvLogin.setSelected(false);
                tvPopular.setSelected(true);
                mListPage = 0;
                mIsReady = false;
                getLiveList(mCondition, mListPage, true);
            }
        });

        // Reloads both views for the currently selected sex tab; any state other than male counts
        // as female.
        rlyRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListPage = 0;
                mIsReady = false;
                getLiveList(mCondition, mListPage, true);
                getReconList(tvMale.isSelected()?"m":"f");
            }
        });
        // Makes getInstance return this fragment from now on.
        instance = this;
        tvFemale.setSelected(false);
        tvMale.setSelected(false);
        // A male user starts on the female tab, and anyone else on the male tab. For example, "m"
        // selects tvFemale, and "f" or any other value selects tvMale.
        if (mUserSex.equals("m"))
            tvFemale.setSelected(true);
        else
            tvMale.setSelected(true);
        tvLogin.setSelected(false);
        tvPopular.setSelected(false);
        PreferenceMgr storeEdit = new PreferenceMgr(getActivity());
        // A stored value of 1, or no stored value, selects the login tab; any other value selects
        // the popular tab.
        int liveListMode = storeEdit.getValue("LIVE_LIST_MODE", 1);
        if (liveListMode == 1)
            tvLogin.setSelected(true);
        else
            tvPopular.setSelected(true);
        mVideoList = root.findViewById(R.id.live_list);
        // This divider height is overridden to 0 by setTabClick, which runs a few lines later.
        mVideoList.setDividerHeight(3);
        mVideoList.setBackgroundColor(getResources().getColor(R.color.white));
        this.registerForContextMenu(mVideoList);
        // getReconList and setRegVideoAdapter must run before setTabClick, because setTabClick
        // reuses mVideoAdapter and starts the first page load.
        getReconList(tvMale.isSelected()?"m":"f");
        setRegVideoAdapter();

        setTabClick();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Common.UPDATE_VIDEO_LIST);
        // Registered on the host activity, so it must be unregistered there too, which onDestroy
        // does.
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

        // The response callbacks in getLiveList and getReconList call setRefreshing on this field,
        // so it has to be assigned before any response is delivered.
        refreshLayout = root.findViewById(R.id.livelist_layout);
        // Both reloads end by calling setRefreshing(false), so the spinner stops as soon as the
        // first of the two responses arrives.
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mListPage = 0;
                mIsReady = false;
                getLiveList(mCondition, mListPage, true);
                String sex = tvMale.isSelected()?"m":"f";
                getReconList(sex);
            }
        });

        return root;
    }


    final int mTabPosition = 1;
    /**
     * Index of the next page to request. It goes back to 0 on each new load and is incremented
     * after each successful response.
     */
    int mListPage = 0;
    /**
     * Page count reported by the last successful response. It starts at 1 so that the first page
     * counts as available.
     */
    int mTotalPage = 1;
    /**
     * True only between a successful response and the next request, so the scroll listener asks
     * for each page at most once.
     */
    Boolean mIsReady = false;
    /**
     * Set in onResume and read only by setUserVisibleHint.
     */
    boolean mCalledResume = false;

    @Override
    public void onResume() {
        super.onResume();
        this.mCalledResume = true;
    }

    /**
     * Resets paging and loads the first page into the shared adapter. mVideoList and
     * mVideoAdapter must already be set.
     */
    public void setTabClick() {
        // Rebinds mVideoAdapter; it must already exist, which is why setRegVideoAdapter runs
        // first.
        this.mVideoList.setDividerHeight(0);
        this.mVideoList.setAdapter(mVideoAdapter);
        linear_spinner.setVisibility(View.VISIBLE);
        mListPage = 0;
        mIsReady = false;
        getLiveList(mCondition, mListPage, true);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only logs when the tab becomes visible after a resume; no data is reloaded here.
        if (isVisibleToUser && mCalledResume) {
            Log.e("VideoListFragment", "1");
        }
    }

    public LiveListAdapter mVideoAdapter;


    /**
     * When bNewLoad is true, mListPage is reset and the list scrolls to the top, but the request
     * still uses iPage as passed; every new-load caller passes 0 or a freshly reset mListPage. On
     * success a new load clears the adapter first so the page replaces the old rows, while a later
     * page is appended. Example with total_page 3: page 0 leaves mListPage at 1, scrolling then
     * loads page 1 (mListPage 2) and page 2 (mListPage 3), after which mTotalPage > mListPage
     * fails and loading stops.
     */
    private void getLiveList(final String mode, int iPage, final Boolean bNewLoad) {
        if (bNewLoad) {
            mListPage = 0;
            mVideoList.setSelection(0);
        }
        String strUserLongitude = MainApplication.GetUserLongitude();
        String strUserLatitude = MainApplication.GetUserLatitude();
        String strMyLocation = MainApplication.GetUserLocation();
        String strMyCity1 = MainApplication.GetUserCity1();
        String strMyCity2 = MainApplication.GetUserCity2();
        // The server receives labels, not codes: the sex label follows tvFemale and the order
        // label follows tvLogin.
        String sex = tvFemale.isSelected()?"여자":"남자";
        String arrangementOrder = tvLogin.isSelected()?"접속순":"인기순";
        HttpService httpService = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
        httpService.getLiveList(strUserLongitude, strUserLatitude, strMyLocation, strMyCity1, strMyCity2, mode, Integer.toString(iPage), 1, sex, "전세계", arrangementOrder, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean isSuccessful, String response) {
                // Stops the pull spinner whatever the outcome.
                refreshLayout.setRefreshing(false);
                if (isSuccessful) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        String result = jsonResponse.getString("result");
                        // When the result is not "success", nothing changes and mIsReady stays
                        // false, so scrolling loads nothing more until a new load succeeds.
                        if ("success".equals(result)) {
                            if (bNewLoad){
                                mVideoAdapter.removeListItem();
                            }
                            mTotalPage = Integer.parseInt(jsonResponse.getString("total_page"));
                            String videosString = jsonResponse.getString("boardList");
                            mVideoAdapter.addListItem(videosString,mode);
                            mVideoAdapter.notifyDataSetChanged();
                            mIsReady = true;
                            mListPage ++;
                        }
                    } catch (JSONException e) {
                        // A malformed response leaves the adapter, the page counters and mIsReady
                        // as they were.
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.fail_to_connect) + 1, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reloads the first page and the ranking. Unlike the click handlers, it leaves mIsReady as it
     * finds it.
     */
    public void update() {
        getLiveList(mCondition, 0, true);
        getReconList(tvMale.isSelected()?"m":"f");
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores any other action; the filter registers only UPDATE_VIDEO_LIST.
            if (action.equals(Common.UPDATE_VIDEO_LIST)) {
                update();
            }
        }
    };

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void setRegVideoAdapter() {
 
    		// The listener is shared by every clickable view in every row. The tag encodes a row
    		// index for getItem and a column index into the item's per-user arrays, so the tag
    		// "4_2" reads index 2 of every array of row 4. View ids not listed in the switch do
    		// nothing.
    		mVideoAdapter = new LiveListAdapter((Activity) mContext, "", new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
                    // tag format: "<row>_<column>"
                    String tag = v.getTag().toString();
                    String[] stringArr = tag.split("_");
                    int id = Integer.valueOf(stringArr[0]);
                    int position = Integer.valueOf(stringArr[1]);
                    LiveListItem item = (LiveListItem) mVideoAdapter.getItem(id);
                    switch (v.getId()) {
                        case R.id.iv_Item_Profile_1:
                        case R.id.iv_Item_Profile_1_2:
                        case R.id.iv_Item_Profile_2:
                        case R.id.iv_Item_Profile_2_2:
                        case R.id.iv_Item_Profile_3:
                        case R.id.iv_Item_Profile_3_2:
                        case R.id.ll_Item_Under_1:
                        case R.id.ll_Item_Under_2:
                        case R.id.ll_Item_Under_3:
                            // While a video chat request dialog is showing, no profile is opened.
                            if (Common.video_chatting_req_dialog)
                                return;
                            Intent intent1 = new Intent(getActivity(), DialogVideoProfile.class);
                            intent1.putExtra("peer_id", item.getUserid()[position]);
                            intent1.putExtra("index", item.getIndex()[position]);
                            intent1.putExtra("profile_img_url", item.getProfileImgUrl()[position]);
                            intent1.putExtra("nickname", item.getNickName()[position]);
                            intent1.putExtra("sex", item.getSex()[position]);
                            intent1.putExtra("age", item.getAge()[position]);
                            intent1.putExtra("country", item.getCountry()[position]);
                            intent1.putExtra("confirm", item.getProfileImgConfirm()[position]);
                            intent1.putExtra("location", item.getLocation()[position]);
                            intent1.putExtra("content", item.getContent()[position]);
                            intent1.putExtra("distance", item.getDistance()[position]);
                            startActivity(intent1);
                            break;
                    }
    			}
    		});
 
        mVideoList.setAdapter(mVideoAdapter);
        // Clicks are handled by the per-view listener above, not by the list rows.
        mVideoList.setClickable(false);
        mVideoList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fetches the next page only when the list has more than 4 rows, the last row is
                // visible, pages remain and no request is pending. For example, with 10 rows,
                // firstVisibleItem 6 and 4 rows visible, 6 + 4 == 10, so a request is made.
                if (totalItemCount > 4
                        && firstVisibleItem + visibleItemCount == totalItemCount
                        && mTotalPage > mListPage  && mIsReady) {
                    getLiveList(mCondition, mListPage, false);
                    // Cleared at once because onScroll fires repeatedly while the request is in
                    // flight; the success handler sets it back to true.
                    mIsReady = false;
                }
            }
        });
    }

	/**
	 * Copies the stream to a byte array in 1024-byte chunks until read returns -1. An empty stream
	 * gives an empty array, and the stream is left open for the caller to close.
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;

		byte[] buffer = new byte[bufferSize];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}
	RelativeLayout rlyRefresh;
	private void getReconList(String sex){
        // The top label turns blue for "m" and pink for any other value. This happens at once,
        // before the request returns.
        if (sex.equals("m")){
            tvTop.setBackgroundResource(R.drawable.xml_round3_blue);
        }
        else{
            tvTop.setBackgroundResource(R.drawable.xml_round3_pink);
        }
        String id = MainApplication.GetUserID();
        final HttpService httpService = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
        httpService.get_Recon_list(id, sex, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean isSuccessful, String response) {
                refreshLayout.setRefreshing(false);
                // The ranking list is cleared before the result is checked. A failed parse, a
                // non-success result or a connection failure therefore leaves the strip empty.
                arrReconInfo.clear();
                if (isSuccessful) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        String result = jsonResponse.getString("result");
                        if ("success".equals(result)) {
                            JSONArray rankingArr = new JSONArray(jsonResponse.getString("rankingList"));
                            // Each entry's rank is its 1-based position in rankingList, so the
                            // server's order decides gold, silver and bronze. If an entry lacks a
                            // key, getString throws; the entries added before it remain in the
                            // list, because notifyDataSetChanged runs after the catch.
                            for (int i = 0; i< rankingArr.length(); i++){
                                JSONObject rankingObj = rankingArr.getJSONObject(i);
                                ReconListInfo info = new ReconListInfo();
                                info.uid = rankingObj.getString("id");
                                info.sex = rankingObj.getString("sex");
                                info.state_video = rankingObj.getString("statevideo");
                                info.img_confirm = rankingObj.getString("img_confirm");
                                info.nickname = rankingObj.getString("nickname");
                                info.age = rankingObj.getString("age");
                                info.profile = rankingObj.getString("pro_img_url");
                                info.ranking_num = (i+1)+"";
                                info.latitude = rankingObj.getString("latitude");
                                info.longitude = rankingObj.getString("longitude");
                                info.content = rankingObj.getString("profile_msg");
                                info.index = rankingObj.getString("ind");
                                info.location = rankingObj.getString("location");
                                arrReconInfo.add(info);
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.fail_to_connect) + 1, Toast.LENGTH_SHORT).show();
                }
                // Runs on every path, including failures, so the strip always reflects the cleared
                // or refilled list.
                adpReconList.notifyDataSetChanged();
            }
        });
    }

    /**
     * Binds the shared ranking list directly. Changes come from getReconList followed by
     * notifyDataSetChanged.
     */
    class ReconListAdapter extends RecyclerView.Adapter<ReconListAdapter.ViewHolder>{
        private Activity activity;
        private List<ReconListInfo> mDataset;

        public ReconListAdapter(Activity activity, List<ReconListInfo> mDataset) {
            this.mDataset = mDataset;
            this.activity = activity;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the item layout's own layout params are not applied by
            // a parent.
            View contactView = View.inflate(parent.getContext(), R.layout.reconlist_item, null);
            ViewHolder viewHolder = new ViewHolder(contactView);
            viewHolder.ivIcon = contactView.findViewById(R.id.iv_profile);
            viewHolder.ivSex = contactView.findViewById(R.id.iv_sex);
            viewHolder.ivBonus = contactView.findViewById(R.id.iv_bonus);
            viewHolder.tvNickname = contactView.findViewById(R.id.tv_nickname);
            viewHolder.tvAge = contactView.findViewById(R.id.tv_age);
            viewHolder.tvRankingNum = contactView.findViewById(R.id.tv_rank_num);
            viewHolder.rlyBack = contactView.findViewById(R.id.rly_back);
            viewHolder.rlyGif = contactView.findViewById(R.id.rly_gifbg);
            viewHolder.gifView = contactView.findViewById(R.id.gifImageView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final ReconListInfo info = mDataset.get(position);
            // The placeholder follows sex: "f" gets the female default, and every other value gets
            // the male one.
            int defaultImage = R.drawable.default_man;
            if ("f".equals(info.sex))
                defaultImage = R.drawable.default_woman;
            if (!"".equals(info.profile)) {
                // An unconfirmed image ("0") shows only the default image even when a URL is
                // present. Otherwise the URL loads center-cropped, with the default image as
                // placeholder and on error.
                if (info.img_confirm.equals("0"))
                    Picasso.get().load(defaultImage).fit().placeholder(defaultImage).into(holder.ivIcon);
                else
                    Picasso.get().load(Uri.parse(info.profile)).fit().centerCrop().placeholder(defaultImage).error(defaultImage).into(holder.ivIcon);
            }
            else
                Picasso.get().load(defaultImage).fit().placeholder(defaultImage).into(holder.ivIcon);
            holder.tvNickname.setText(info.nickname);
            holder.tvRankingNum.setText(info.ranking_num);
            holder.tvAge.setText(info.age);
            // ranking_num is always the numeric string built in getReconList, so parsing succeeds:
            // 1 gives gold, 2 silver, 3 bronze, and higher ranks the normal badge.
            if (Integer.parseInt(info.ranking_num) == 1){
                holder.ivBonus.setBackgroundResource(R.drawable.ic_rank_gold);
            }
            else if (Integer.parseInt(info.ranking_num) == 2){
                holder.ivBonus.setBackgroundResource(R.drawable.ic_rank_silver);
            }
            else if (Integer.parseInt(info.ranking_num) == 3){
                holder.ivBonus.setBackgroundResource(R.drawable.ic_rank_bronze);
            }
            else {
                holder.ivBonus.setBackgroundResource(R.drawable.ic_rank_normal);
            }
            if (info.sex.equals("f")){
                holder.ivSex.setBackgroundResource(R.drawable.ic_female_small);
                holder.tvAge.setTextColor(getContext().getResources().getColor(R.color.womantext));
            }
            else{
                holder.ivSex.setBackgroundResource(R.drawable.ic_male_small);
                holder.tvAge.setTextColor(getContext().getResources().getColor(R.color.blue));
            }
            // The listener is replaced on every bind, so a recycled holder opens the user it now
            // shows. The distance is computed at click time from the entry's stored coordinates.
            holder.rlyBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Common.video_chatting_req_dialog)
                        return;
                    String distance = Utils.getDistanceDiff(getActivity(), Double.valueOf(info.latitude), Double.valueOf(info.longitude));
                    Intent intent1 = new Intent(getActivity(), DialogVideoProfile.class);
                    intent1.putExtra("peer_id", info.uid);
                    intent1.putExtra("index", info.index);
                    intent1.putExtra("profile_img_url", info.profile);
                    intent1.putExtra("nickname", info.nickname);
                    intent1.putExtra("sex", info.sex);
                    intent1.putExtra("age", info.age);
                    intent1.putExtra("confirm", info.img_confirm);
                    intent1.putExtra("location", info.location);
                    intent1.putExtra("content", info.content);
                    intent1.putExtra("distance", distance);
                    startActivity(intent1);
                }
            });
            // INVISIBLE rather than GONE keeps the space for the overlay, so entries keep the same
            // size whether or not the user is streaming.
            if (info.state_video.equals("1")){
                holder.gifView.setVisibility(View.VISIBLE);
                holder.rlyGif.setVisibility(View.VISIBLE);
            }
            else{
                holder.gifView.setVisibility(View.INVISIBLE);
                holder.rlyGif.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }


        /**
         * Its view fields are filled by onCreateViewHolder, not by this constructor.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivIcon, ivSex, ivBonus;
            TextView tvNickname, tvAge, tvRankingNum;
            RelativeLayout rlyBack, rlyGif;
            GifImageView gifView;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
