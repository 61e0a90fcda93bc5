/*
 * Shows a paged, pull-to-refresh list of community posts fetched from the server, and turns taps
 * on each row into chat, delete, video-profile or profile screens. onCreateView builds the
 * adapter, registers a broadcast receiver and loads page 0. Scrolling to the bottom then asks
 * getTalkList for the next page, using mListPage, mTotalPage and mIsReady to decide. On someone
 * else's post, the chat/delete button checks the message price against the user's points before
 * checkOpenChat. On the user's own post, it confirms and calls deleteTalk, which reloads the list.
 * The receiver is registered in onCreateView and must be unregistered in onDestroy.
 */
package com.syvanor.jellycam.activity.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.baoyz.widget.PullRefreshLayout;
import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.activity.user.ChatContentsViewActivity;
import com.syvanor.jellycam.activity.user.MoreProfileActivity;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.Utils;
import com.syvanor.jellycam.dialog.ConfirmCustomDialog;
import com.syvanor.jellycam.dialog.DialogCharge;
import com.syvanor.jellycam.dialog.DialogSendTalk;
import com.syvanor.jellycam.dialog.DialogVideoProfile;
import com.syvanor.jellycam.dialog.DialogWriteTalk;

import org.json.JSONException;
import org.json.JSONObject;

//커뮤니티 뷰 화면
public class TalkListFragment extends Fragment {
    private TalkListAdapter mAdapter;
    private Context mContext;
    private MainActivity mParentActivity;

    /**
     * Compared with each row's user id to decide whether the chat/delete button deletes the user's
     * own post or opens a chat with another user.
     */
    private String mMyUserID;

    private boolean isDone = false;

    /**
     * Filter string sent with every list request and passed to the adapter; no code in this class
     * reassigns it.
     */
    private String mCondition = "all";
    private PullRefreshLayout refreshLayout;

    private ListView mList;
    /**
     * Index of the next page to request. New loads reset it to 0, and each successful response
     * increments it.
     */
    int mListPage = 0;
    /**
     * Page count from the latest response. It starts at 1 so the scroll check does not stop paging
     * before any reply has arrived.
     */
    int mTotalPage = 1;
    /**
     * Guards against overlapping page requests: scroll and refresh clear it before loading, and
     * only a successful list response sets it back to true.
     */
    Boolean mIsReady = false;
    /**
     * The delete confirmation dialog; its dismiss listener sets it back to null.
     */
    private ConfirmCustomDialog mConfirmDialog = null;
    /**
     * Set once onResume has run; setUserVisibleHint reads it only to decide whether to log.
     */
    boolean calledResume = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_community_view_fragment, container, false);

        mContext = getActivity();
        isDone = true;

        // The cast needs the host activity to be a MainActivity, or it throws ClassCastException.
        mParentActivity = ( MainActivity )getActivity();
        mMyUserID = MainApplication.GetUserID();

        rootView.findViewById(R.id.rly_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent move = new Intent(mParentActivity, DialogWriteTalk.class);
                startActivity(move);
            }
        });

        mList = rootView.findViewById(R.id.community_list);
        registerForContextMenu(mList);

        // 커뮤니티 리스트 아답터 초기화
        mAdapter = new TalkListAdapter((Activity)mContext, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is cast to int, so every clicked view must carry its row position as an
                // Integer tag; that position selects the item from the adapter.
                final int pos = (int) v.getTag();
                final CommunityListItem curItem = (CommunityListItem) mAdapter.getItem(pos);
                switch (v.getId())
                {
                    // Delete and chat share one branch; talkButtonClick later picks the action by
                    // whether the row belongs to the current user.
                    case R.id.btn_delete:
                    case R.id.btn_chat:
                        // Blocks contact between users of the same sex, but lets the user's own
                        // post through so it can be deleted. Example: a user with sex "M" tapping
                        // another "M" user's post sees the toast; tapping their own post goes on
                        // to talkButtonClick.
                        if(MainApplication.GetUserSex().equals(curItem.getSex()) && !mMyUserID.equals(curItem.getUserid()))
                        {
                            Toast.makeText(getActivity(), getResources().getString(R.string.same_sex_msg_stop), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // Distance is worked out from the row's latitude and longitude
                            // strings, which must parse as doubles.
                            String strDistance = Utils.getDistanceDiff(getActivity(), Double.valueOf(curItem.getLatitude()), Double.valueOf(curItem.getLongitude()));

                            talkButtonClick(curItem.getIndex(), curItem.getUserid(), curItem.getNickName(), curItem.getSex(), curItem.getAge(), curItem.getCountry(), curItem.getPhotoImgUrl(), strDistance);
                        }
                        break;
                    case R.id.btn_call: {
                        // While the shared Common.video_chatting_req_dialog flag is set, the tap
                        // is ignored and no profile dialog opens.
                        if (Common.video_chatting_req_dialog)
                            return;

                        Intent imoveIntent = new Intent(getActivity(), DialogVideoProfile.class);
                        imoveIntent.putExtra("peer_id", curItem.getUserid());
                        imoveIntent.putExtra("index", curItem.getIndex());
                        imoveIntent.putExtra("profile_img_url", curItem.getProfileImgUrl());
                        imoveIntent.putExtra("nickname", curItem.getNickName());
                        imoveIntent.putExtra("sex", curItem.getSex());
                        imoveIntent.putExtra("age", curItem.getAge());
                        imoveIntent.putExtra("country", curItem.getCountry());
                        imoveIntent.putExtra("confirm", curItem.getProfileImgConfirm());
                        imoveIntent.putExtra("location", curItem.getLocation());
                        imoveIntent.putExtra("content", curItem.getContent());
                        imoveIntent.putExtra("distance", curItem.getDistance());
                        startActivity(imoveIntent);
                    }
                    break;
                    // Tapping the row background opens the full profile screen, with the row's
                    // data passed as extras.
                    case R.id.lly_back:
                        Intent moveIntent = new Intent(getActivity(), MoreProfileActivity.class);
                        moveIntent.putExtra("peer_id", curItem.getUserid());
                        moveIntent.putExtra("profile_img_url", curItem.getProfileImgUrl());
                        moveIntent.putExtra("nickname", curItem.getNickName());
                        moveIntent.putExtra("sex", curItem.getSex());
                        moveIntent.putExtra("age", curItem.getAge());
                        moveIntent.putExtra("ulike", curItem.getHitCount());
                        moveIntent.putExtra("confirm", curItem.getProfileImgConfirm());
                        moveIntent.putExtra("distance", curItem.getDistance());
                        moveIntent.putExtra("content", curItem.getContent());
                        moveIntent.putExtra("location", curItem.getLocation());
                        startActivity(moveIntent);
                        break;
                }
            }
        });

        mList.setAdapter(mAdapter);
        mList.setClickable(false);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(
                    AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Loads more only when the list holds more than 12 rows and the last row is on
                // screen. Example: 20 rows, first visible 14, 6 visible gives 14 + 6 = 20, so a
                // load may start. A first page of 12 rows or fewer never triggers paging.
                if(totalItemCount > 12 && firstVisibleItem + visibleItemCount == totalItemCount){
                    //리스트 스크롤이 끝났을때 이벤트 입력
                    if(mTotalPage <= mListPage || !mIsReady)
                        return;

                    getTalkList(mCondition, mListPage, false);

                    // onScroll fires many times while the end stays visible. Clearing the flag
                    // keeps those calls from requesting the same page again.
                    mIsReady = false;
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.UPDATE_COMMUNITY_LIST);

        // Registered on the host activity rather than the fragment; onDestroy must unregister it
        // to keep the pair balanced.
        getActivity().registerReceiver(mBroadcastReceiver, filter);

        // First load of page 0 as a new load, which clears and refills the adapter.
        getTalkList(mCondition, mListPage, true);

        refreshLayout = rootView.findViewById(R.id.communitylist_layout);
        // Pull-to-refresh starts over from page 0 and blocks scroll paging until the reload
        // succeeds.
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // start refresh
                mListPage = 0;
                mIsReady = false;
                getTalkList(mCondition, mListPage, true);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        calledResume = true;
        Log.e("onResume", "1");
    }

    @Override
    public void setUserVisibleHint( boolean isVisibleToUser) {
        super.setUserVisibleHint( isVisibleToUser);
        if (isVisibleToUser) {
            //보여질때
            if(calledResume) {
                Log.e("setUserVisibleHint", "1");
            }
        }
    }

    /**
     * Any UPDATE_COMMUNITY_LIST broadcast reloads the list from the first page through update().
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Common.UPDATE_COMMUNITY_LIST))
            {
                update();
            }
        }
    };

    /**
     * For another user's post, fetches the point settings and either opens chat or asks the user
     * to charge points. For the user's own post, the same button instead asks for confirmation and
     * deletes the post.
     */
    private void talkButtonClick(String boardIndex, String targetId, String nickname, String sex, String age, String country, String photo_image_url, String distance)
    {
        if(!mMyUserID.equals(targetId))
        {
            HttpService httpService = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
            httpService.getPointSetting(new HttpService.ResponseListener() {
                public void onResponseResult(Boolean isSuccess, String response) {
                if (isSuccess) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String result = jsonObject.getString("result");
                        // A non-success result or a failed request leaves the screen unchanged.
                        if ("success".equals(result)) {

                            // Chat opens when the user's points cover the message price; fewer
                            // points lead to the charge dialog.
                            if(Integer.valueOf(jsonObject.getString("price_msg")) <= Integer.valueOf(MainApplication.GetUserPoint())) {
                                // The price string is passed on unchanged as the point value shown
                                // in the send dialog. Because the check uses <=, a price of 10
                                // with exactly 10 points still opens chat.
                                checkOpenChat(mMyUserID, targetId, nickname, sex, age, country, jsonObject.getString("price_msg"), distance);
                            }
                            else
                            {
                                //채팅 콜 비용
                                Intent imoveIntent = new Intent(mContext, DialogCharge.class);

                                // The charge dialog's message is built by putting the message
                                // price into the point_empty_msg_stop format string.
                                String msgText = String.format(getResources().getString(R.string.point_empty_msg_stop), jsonObject.getString("price_msg"));

                                imoveIntent.putExtra("message", msgText);
                                imoveIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(imoveIntent);
                            }
                        }
                    } catch (JSONException ex) {
                        Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                }
            });
        }
        else
        {
            // The first listener only dismisses the dialog. The second dismisses it and then
            // deletes the post, using the board index and photo URL captured from the row.
            mConfirmDialog = new ConfirmCustomDialog(getActivity(), getResources().getString(R.string.alarm), getResources().getString(R.string.delete_sel_item),
                    getString(R.string.ok), getString(R.string.cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mConfirmDialog.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mConfirmDialog.dismiss();
                            deleteTalk(mMyUserID, boardIndex, photo_image_url);
                        }
                    });
            mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mConfirmDialog = null;
                }
            });
            // Not cancelable, so the dialog closes only through one of its two buttons, each of
            // which dismisses it.
            mConfirmDialog.setCancelable(false);
            mConfirmDialog.show();
        }
    }

    /**
     * Asks the server to delete the post and shows a success or error toast. It reloads the list
     * from the first page whatever the server's result, as long as the request itself succeeded.
     */
    public void deleteTalk(String userid, String talkIndex, String profile_img_url)
    {
        HttpService httpService = new HttpService(getActivity(), getResources().getString(R.string.waitingloagding));
        httpService.deleteTalk(userid, talkIndex, new HttpService.ResponseListener() {
            public void onResponseResult(Boolean isSuccess, String response) {
            if (isSuccess) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.getString("result");
                    if ("success".equals(result))
                    {
                        // On success, the saved "talk" value in the "talksave" preferences is
                        // cleared; commit writes it synchronously before the toast.
                        SharedPreferences prefs = getActivity().getSharedPreferences("talksave", Activity.MODE_MULTI_PROCESS);
                        prefs.edit().putString("talk", "").commit();

                        Toast.makeText(mContext, getResources().getString(R.string.success_del), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(mContext, getResources().getString(R.string.working_process_error), Toast.LENGTH_SHORT).show();
                    }

                    // Reloads from the first page as a new load, so paging starts over.
                    getTalkList(mCondition, 0, true);

                } catch (JSONException ex) {
                    Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            }
        });
    }

    /**
     * Asks the server whether a chat room with the target already exists. If it does, the chat
     * screen opens for that user. Otherwise DialogSendTalk opens with the target's details, the
     * message price passed in as point, and the distance.
     */
    public void checkOpenChat(String userid, String targetId, String nickname, String sex, String age, String country, String point, String distance)
    {
        HttpService httpService = new HttpService(getActivity(), getResources().getString(R.string.waitingloagding));
        httpService.checkOpenRoom(userid, targetId, new HttpService.ResponseListener() {
            public void onResponseResult(Boolean isSuccess, String response) {
            if (isSuccess) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.getString("result");
                    if ("success".equals(result))
                    {
                        Intent imoveIntent2 = new Intent(mContext, ChatContentsViewActivity.class);
                        imoveIntent2.putExtra("calluserid", targetId);
                        startActivity(imoveIntent2);
                    }
                    else
                    {
                        Intent imoveIntent = new Intent(mContext, DialogSendTalk.class);
                        imoveIntent.putExtra("myId", mMyUserID);
                        imoveIntent.putExtra("targetId", targetId);
                        imoveIntent.putExtra("targetNickName", nickname);
                        imoveIntent.putExtra("targetSex", sex);
                        imoveIntent.putExtra("targetAge", age);
                        imoveIntent.putExtra("targetCountry", country);
                        imoveIntent.putExtra("point", point);
                        imoveIntent.putExtra("distance", distance);
                        imoveIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(imoveIntent);
                    }
                } catch (JSONException ex) {
                    Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            }
        });
    }
    /* get talk list from server */
    private void getTalkList(String condition, int count, Boolean newLoad)
    {
        if(newLoad)
        {
            mListPage = 0;

            mList.setSelection(0);
        }

        String longitude = MainApplication.GetUserLongitude();
        String latitude = MainApplication.GetUserLatitude();
        String country = MainApplication.GetUserLocation();
        String city1 = MainApplication.GetUserCity1();
        String city2 = MainApplication.GetUserCity2();

        HttpService httpService = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
        httpService.getTalkList(longitude, latitude, country, city1, city2, condition, Integer.toString(count), new HttpService.ResponseListener() {
            public void onResponseResult(Boolean isSuccess, String response) {
                // The refresh spinner stops on every response, whether or not it succeeded.
                refreshLayout.setRefreshing(false);

            if (isSuccess) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.getString("result");
                    if ("success".equals(result)) {
                        // Rows are cleared only after a successful reply, so a failed reload keeps
                        // the previous rows on screen.
                        if(newLoad)
                            mAdapter.removeListItem();

                        mTotalPage = Integer.parseInt(jsonObject.getString("total_page"));

                        // The board list is handed to the adapter as a JSON string, tagged with
                        // the condition used for the request.
                        mAdapter.addListItem(jsonObject.getString("boardList"), condition);
                        mAdapter.notifyDataSetChanged();

                        mIsReady = true;
                        // Moves on to the next page for scroll paging. Example: a new load of page
                        // 0 with total_page 1 leaves mListPage at 1, and since 1 <= 1 the scroll
                        // check stops further requests.
                        mListPage++;
                    }
                } catch (JSONException ex) {
                    Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            }
        });
    }
    /**
     * Public entry point that reloads the list from page 0; the broadcast receiver calls it too.
     */
    public void update() {
        getTalkList(mCondition, 0, true);
    }
    @Override
    public void onDestroy() {
        // Matches the registerReceiver call in onCreateView so the activity no longer delivers
        // broadcasts to this fragment after it is destroyed.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }
}
