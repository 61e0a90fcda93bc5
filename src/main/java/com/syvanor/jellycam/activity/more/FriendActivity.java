package com.syvanor.jellycam.activity.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.activity.user.ChatContentsViewActivity;
import com.syvanor.jellycam.commonlib.DLog;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.Utils;
import com.syvanor.jellycam.dialog.DialogCharge;
import com.syvanor.jellycam.dialog.DialogSendTalk;
import com.syvanor.jellycam.dialog.DialogVideoProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendActivity extends Activity {
    private ListView mList;
    private FriendListAdapter mAdapter;

    private Context mContext;

    private boolean isDone = false;

    private String mCondition = "ireg";
    private String mMyUserID;
    private String mUserSex;
    private String mMyNickName;
    private String mMyLocation;

    int mListPage = 0, mTotalPage = 1;
    Boolean mIsReady = false;

    private LinearLayout llyFriendListEmpty;
    private LinearLayout llyBlockListEmpty;
    String mType;

    boolean isModify = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);

        mType = getIntent().getStringExtra("type");

        final TextView titleText = findViewById(R.id.btn_title);

        llyFriendListEmpty = findViewById(R.id.lly_friend_list_empty);
        llyBlockListEmpty = findViewById(R.id.lly_block_list_empty);

        if (isDone == false) {
            mContext = this;
            isDone = true;

            mMyUserID = MainApplication.GetUserID();
            mUserSex = MainApplication.GetUserSex();
            mMyNickName = MainApplication.GetUserNickName();
            mMyLocation = MainApplication.GetUserLocation();

            mList = findViewById(R.id.list);
            mList.setDividerHeight(3);
            mList.setBackgroundColor(getResources().getColor(R.color.white));

            final TextView btn_modify = findViewById(R.id.btn_modify);

            btn_modify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isModify) {
                        isModify = false;
                        btn_modify.setText(getResources().getString(R.string.edit));
                        mAdapter.setModify(false);
                    } else {
                        isModify = true;
                        btn_modify.setText(getResources().getString(R.string.close));
                        mAdapter.setModify(true);
                    }
                }
            });

            mAdapter = new FriendListAdapter(
                    (Activity)mContext,
                    "",
                    mType,
                    new View.OnClickListener() {
                        //버튼 클릭시 처리
                        public void onClick(View v) {
                            final int position = (int) v.getTag();

                            final FriendListItem item = (FriendListItem) mAdapter.getItem(position);

                            // 버튼 선택 처리
                            switch (v.getId()) {
                                case R.id.btn_message:  // 메시지
                                    if (mUserSex.equals(item.getSex())) {
                                        Toast.makeText(FriendActivity.this, getResources().getString(R.string.same_sex_msg_stop), Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    String distance = Utils.getDistanceDiff(FriendActivity.this, Double.valueOf(item.getLatitude()), Double.valueOf(item.getLongitude()));

                                    talkButtonClick(item.getIndex(), item.getUserid(),
                                            item.getNickName(), item.getSex(), item.getAge(), item.getCountry(),
                                            item.getProfileImgUrl(), distance);
                                    break;
                                case R.id.btn_video:    // 비디오
                                    Intent intent = new Intent(mContext, DialogVideoProfile.class);

                                    intent.putExtra("peer_id", item.getUserid());
                                    intent.putExtra("index", item.getIndex());
                                    intent.putExtra("profile_img_url", item.getProfileImgUrl());

                                    intent.putExtra("nickname", item.getNickName());
                                    intent.putExtra("sex", item.getSex());
                                    intent.putExtra("age", item.getAge());
                                    intent.putExtra("confirm", "1");

                                    intent.putExtra("distance", item.getDistance());
                                    intent.putExtra("location", item.getLocation());
                                    intent.putExtra("content", item.getProfileMsg());

                                    startActivity(intent);  // 프로파일 정보를 화면에 표시.
                                    break;

                                case R.id.btn_modify:   // 삭제
                                    HttpService service = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
                                    service.deleteFriend(MainApplication.GetUserID(), item.getUserid(), new HttpService.ResponseListener() {

                                        @Override
                                        public void onResponseResult(Boolean isSuccess, String result) {
                                            if (isSuccess) {
                                                try {
                                                    JSONObject total = new JSONObject(result);

                                                    if ("success".equals(total.getString("result"))) {
                                                        // 삭제 시 아이템의 포지션 번호로 삭제
                                                        mAdapter.removeListItem(position);

                                                        if (mType.equals("friend")) {
                                                            Toast.makeText(mContext, getResources().getString(R.string.delete_friend), Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(mContext, getResources().getString(R.string.delete_block), Toast.LENGTH_SHORT).show();
                                                        }

                                                        showNoDataMsg(mAdapter.getCount());
                                                    }
                                                } catch (JSONException e) {
                                                    Log.d("BKY", "err.. : " + e.toString());
                                                    Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    break;
                            }
                        }
                    });

            mList.setAdapter(mAdapter);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    if ("block".equals(mCondition) == true) {
                        final FriendListItem item = (FriendListItem) mAdapter.getItem(position);

                        clearBlockFriend(item);
                    }
                }
            });

            mList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                        if (mTotalPage > mListPage && mIsReady && mTotalPage > 1) {

                            DLog.d("page", "load");

                            // 추가로 리스트 불러오기
                            drawFriendList(mCondition, mListPage, false);

                            // 한번에 한번만 수행되도록...
                            mIsReady = false;
                        }
                    }
                }
            });

            final Handler sHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    drawFriendList(mCondition, mListPage, true);
                }
            };

            // 800ms 후 최초 데이터 리스트를 요청한다.
            sHandler.sendEmptyMessageDelayed(0, 800);

            findViewById(R.id.bt_Back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            if (mType.equals("friend")) {
                titleText.setText(getResources().getString(R.string.friend));
            } else {
                titleText.setText(getResources().getString(R.string.block));

                isModify = false;
                mAdapter.setModify(false);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void drawFriendList(String condition, int pages, Boolean bNewLoad) {
        if (bNewLoad == true) {
            mListPage = 0;

            mList.setSelection(0);
        }

        HttpService service = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
        service.getFriendList(mMyUserID, condition, Integer.toString(pages), mType, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean isSuccess, String result) {
                if (isSuccess) {
                    try {
                        Log.d("BKY",  "res : " + result);

                        JSONObject total = new JSONObject(result);
                        Log.d("BKY",  "res : " + result);

                        if ("success".equals(total.getString("result"))) {
                            if (bNewLoad == true) {
                                mAdapter.removeListItem();
                            }

                            mTotalPage = Integer.parseInt(total.getString("total_page"));

                            mAdapter.addListItem(total.getString("friendList"), condition);

                            showNoDataMsg(mAdapter.getCount());

                            mAdapter.notifyDataSetChanged();

                            mIsReady = true;

                            mListPage++;
                        } else {
                            // A refused page may be asked for again by scrolling.
                            mIsReady = true;
                        }
                        Log.d("BKY", "END " + mAdapter.getCount());
                    } catch (JSONException e) {
                        Log.d("BKY", "err.. : " + e.toString());
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                        mIsReady = true;
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                    mIsReady = true;
                }
            }
        });
    }

    // 메시지 가격과 보유 포인트를 비교해서 대화를 열거나 충전 화면을 표시한다.
    private void talkButtonClick(final String peer_ind, final String peer_id, final String peer_nickname, final String peer_sex, final String peer_age, final String peer_country, final String peer_profile_img_url, final String distance) {
        HttpService service = new HttpService(mContext, getResources().getString(R.string.waitingloagding));

        service.getPointSetting(new HttpService.ResponseListener() {

            @Override
            public void onResponseResult(Boolean isSuccess, String result) {
                if (isSuccess) {
                    try {
                        JSONObject total = new JSONObject(result);

                        if ("success".equals(total.getString("result"))) {

                            if (Integer.valueOf(total.getString("price_msg")) <= Integer.valueOf(MainApplication.GetUserPoint())) {
                                checkOpenChat(mMyUserID, peer_id, peer_nickname, peer_sex, peer_age, peer_country, total.getString("price_msg"), distance);
                            } else {
                                Intent intent = new Intent(mContext, DialogCharge.class);
                                intent.putExtra("message", String.format(getResources().getString(R.string.point_empty_msg_stop), total.getString("price_msg")));
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    public void checkOpenChat(final String myuserid, final String calluserid, final String callusername, final String peer_sex, final String peer_age, final String peer_country, final String point, final String distance) {
        HttpService service = new HttpService(mContext, getResources().getString(R.string.waitingloagding));

        service.checkOpenRoom(myuserid, calluserid, new HttpService.ResponseListener() {

            @Override
            public void onResponseResult(Boolean isSuccess, String result) {
                if (isSuccess) {
                    try {
                        JSONObject total = new JSONObject(result);

                        if ("success".equals(total.getString("result"))) {
                            Intent intent = new Intent(mContext, ChatContentsViewActivity.class);
                            intent.putExtra("calluserid", calluserid);

                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, DialogSendTalk.class);
                            intent.putExtra("myId", mMyUserID);
                            intent.putExtra("targetId", calluserid);
                            intent.putExtra("targetNickName", callusername);
                            intent.putExtra("targetSex", peer_sex);
                            intent.putExtra("targetAge", peer_age);
                            intent.putExtra("targetCountry", peer_country);
                            intent.putExtra("point", point);
                            intent.putExtra("distance", distance);

                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void clearBlockFriend(FriendListItem item) {
        HttpService service = new HttpService(mContext, getResources().getString(R.string.waitingloagding));

        service.clearBlockFriend(item.getIndex(), new HttpService.ResponseListener() {

            @Override
            public void onResponseResult(Boolean isSuccess, String result) {
                if (isSuccess == true) {
                    try {
                        JSONObject json_result = new JSONObject(result);

                        if ("success".equals(json_result.getString("result"))) {
                            update();
                            Toast.makeText(mContext, getResources().getString(R.string.block_clear_success), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mContext, getResources().getString(R.string.block_clear_fail), Toast.LENGTH_SHORT).show();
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

    // 모든 데이터를 갱신한다...
    public void update() {
        mListPage = 0;
        mIsReady = false;
        drawFriendList(mCondition, 0, true);
    }

    private void showNoDataMsg(int count) {
        if (count == 0) {
            if (mType.equals("friend")) {
                llyFriendListEmpty.setVisibility(View.VISIBLE);
            } else {
                llyBlockListEmpty.setVisibility(View.VISIBLE);
            }
        } else {
            if (mType.equals("friend")) {
                llyFriendListEmpty.setVisibility(View.INVISIBLE);
            } else {
                llyBlockListEmpty.setVisibility(View.INVISIBLE);
            }
        }
    }

}
