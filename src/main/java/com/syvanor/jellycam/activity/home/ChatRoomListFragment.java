/*
 * Shows the user's chat rooms in a paged, pull-to-refresh list filtered by the All and Friend
 * tabs, and offers read-all, delete-all and leave-one-room actions through confirm dialogs. The
 * first onResume wires up views found in the host activity, creates the adapter, registers a
 * broadcast receiver and loads page 0; later resumes only re-attach the refresh listener. Every
 * reload goes through initDrawList, which resets paging state and calls getRoomList, and scrolling
 * to the bottom calls getRoomList again for the next page. Each response fills the adapter, sets
 * the empty-state view, and either advances pageNum or marks loading as ended.
 */
package com.syvanor.jellycam.activity.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.baoyz.widget.PullRefreshLayout;
import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.activity.user.ChatContentsViewActivity;
import com.syvanor.jellycam.activity.user.MoreProfileActivity;
import com.syvanor.jellycam.commonlib.Common;
import com.syvanor.jellycam.commonlib.DLog;
import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.dialog.ConfirmCustomDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomListFragment extends Fragment {

    private ListView  	mList;
    private Context     mContext;
    /**
     * Guards the one-time setup in onResume.
     */
    private boolean     isDone = false;
    private String      mMyUserID = "";
    /**
     * Total page count from the last successful response, compared with pageNum to detect the last
     * page.
     */
    private int         nPageCount;
    private ChatRoomListAdapter mAdapter;
    /**
     * Set once the last page has loaded.
     */
    private boolean     isLoadingEnd = false;
    /**
     * True while a room list request is pending, so onScroll does not send duplicate requests for
     * the same page.
     */
    private boolean 	isLockListView = false;
    /**
     * Zero-based index of the next page to request; a page-0 response also clears the adapter
     * first.
     */
    private int         pageNum = 0;
    /** Counts room list requests; only the newest one's response is used. */
    private int         roomListRequest = 0;
    private LinearLayout llNoChatRoom;
    /**
     * The confirm dialog currently shown; each dialog's dismiss listener sets this back to null,
     * and a new dialog replaces it.
     */
    private ConfirmCustomDialog mConfirmDialog = null;

    private DisplayMetrics mMetrics;
    private PullRefreshLayout refreshLayout;
    TextView tvAll;
    TextView tvFriend;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_chat_room_fragment, container, false);
        // The host activity is kept as the context, and the adapter constructor later casts it to
        // Activity.
        mContext = this.getActivity();
        return v;
    }

    /**
     * Starts a fresh load from page 0. Clearing isLoadingEnd and isLockListView lets scrolling
     * request pages again, and the page-0 response replaces the adapter contents instead of
     * appending to them.
     */
    private void initDrawList() {
        pageNum = 0;
        isLoadingEnd = false;
        isLockListView = false;
        getRoomList();
    }

    /**
     * Set at the end of onResume so that setUserVisibleHint reloads only after the views and
     * adapter exist.
     */
    boolean calledResume = false;

    @Override
    public void onResume() {
        DLog.d("ChatRoomListFragment", "onResume()");
        // The views below are looked up in the host activity's layout, not in the view returned by
        // onCreateView.
        if (!isDone) {
            isDone = true;
            mMyUserID = MainApplication.GetUserID();
            mMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

            // Read-all: after confirmation it sends chatRoomReadAll, and on a "success" result it
            // shows a toast and reloads from page 0. A failed request shows no message.
            getActivity().findViewById(R.id.rly_all_read).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first listener only closes the dialog; the second closes it and sends
                    // the request.
                    mConfirmDialog = new ConfirmCustomDialog(getActivity(),
                            getResources().getString(R.string.menu_go_memo_room_out),
                            getResources().getString(R.string.change_all_message_read),
                            getString(R.string.ok), getString(R.string.cancel),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mConfirmDialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mConfirmDialog.dismiss();
                            HttpService httpService = new HttpService(mContext,
                                    getResources().getString(R.string.waitingloagding));
                            httpService.chatRoomReadAll(mMyUserID, new HttpService.ResponseListener() {
                                @Override
                                public void onResponseResult(Boolean isSuccess, String strRet) {
                                    if (isSuccess) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(strRet);
                                            if ("success".equals(jsonObject.getString("result"))) {
                                                Toast.makeText(mContext, getResources().getString(R.string.success_all_process), Toast.LENGTH_SHORT).show();
                                                update();
                                            }
                                        } catch (JSONException e) {
                                            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        }
                    });

                    mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            DLog.d("dlg", "setOnDismissListener ");
                            // Clearing the field on dismiss drops the reference to the closed
                            // dialog.
                            mConfirmDialog = null;
                        }
                    });
                    // The dialog cannot be cancelled, so it closes only through its two listeners.
                    mConfirmDialog.setCancelable(false);
                    mConfirmDialog.show();

                }
            });

            // Delete-all follows the same flow as read-all but calls chatRoomOutAll, and it also
            // shows a connection-failure toast when the request fails.
            getActivity().findViewById(R.id.rly_all_delete).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mConfirmDialog = new ConfirmCustomDialog(getActivity(),
                            getResources().getString(R.string.menu_go_memo_room_out),
                            getResources().getString(R.string.delete_all_chatting_room),
                            getString(R.string.ok), getString(R.string.cancel),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mConfirmDialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mConfirmDialog.dismiss();
                            HttpService httpService = new HttpService(mContext,
                                    getResources().getString(R.string.waitingloagding));
                            httpService.chatRoomOutAll(mMyUserID, new HttpService.ResponseListener() {
                                @Override
                                public void onResponseResult(Boolean isSuccess, String strRet) {
                                    if (isSuccess) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(strRet);
                                            if ("success".equals(jsonObject.getString("result"))) {
                                                Toast.makeText(mContext, getResources().getString(R.string.success_all_process), Toast.LENGTH_SHORT).show();
                                                update();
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
                    });

                    mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            DLog.d("dlg", "setOnDismissListener ");
                            mConfirmDialog = null;
                        }
                    });
                    mConfirmDialog.setCancelable(false);
                    mConfirmDialog.show();
                }
            });

            tvAll = getActivity().findViewById(R.id.tv_all);
            tvFriend = getActivity().findViewById(R.id.tv_friend);
            // All is the default filter. getRoomList reads tvAll's selected state to choose the
            // room type, so these flags must be set before the first load.
            tvAll.setSelected(true);
            tvFriend.setSelected(false);

            tvAll.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             tvAll.setSelected(true);
                                             tvFriend.setSelected(false);
                                             // Switching the filter reloads from page 0; the
                                             // request counter in getRoomList drops any response
                                             // still pending for the other filter.
                                             initDrawList();
                                         }
                                     });

            tvFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvAll.setSelected(false);
                    tvFriend.setSelected(true);
                    initDrawList();
                }
            });

            llNoChatRoom = getActivity().findViewById(R.id.no_chat_room);
            mList = getActivity().findViewById(R.id.chatroom_list);
            mList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // count is the first-visible index at which the last row is on screen. With 20
                    // rows and 8 visible it is 12, so reaching index 12 or beyond asks for the
                    // next page.
                    int count = totalItemCount - visibleItemCount;

                    // Stops more requests once the last page has arrived; initDrawList resets
                    // this.
                    if (isLoadingEnd) return;
                    //If scrolled to the bottom, load the next page
                    if (firstVisibleItem >= count && totalItemCount != 0 && !isLockListView) {
                        // totalItemCount != 0 stops an empty list from requesting on its own,
                        // because page 0 is requested by initDrawList.
                        getRoomList();
                    }
                }
            });
            registerForContextMenu(mList);

            // The adapter starts empty. Its listener handles profile-image taps and takes the row
            // position from the tag set in getView.
            mAdapter = new ChatRoomListAdapter((Activity) mContext, "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    ChatRoomListItem item = (ChatRoomListItem) mAdapter.getItem(pos);
                    if (v.getId() == R.id.profile_image) {
                        // Admin peers have no profile screen; for other peers, the profile
                        // activity receives the peer's fields as extras.
                        if(!item.getPeerId().equals("admin") && !item.getPeerId().equals("adminchat")) {
                            Intent intent = new Intent(getActivity(), MoreProfileActivity.class);
                            intent.putExtra("peer_id", item.getPeerId());
                            intent.putExtra("profile_img_url", item.getPeerProfileImgUrl());
                            intent.putExtra("nickname", item.getPeerNickName());
                            intent.putExtra("sex", item.getPeerSex());
                            intent.putExtra("age", item.getPeerAge());
                            intent.putExtra("ulike", item.getUlike());
                            intent.putExtra("confirm", item.getImgConfirm());
                            intent.putExtra("distance", item.getDistance());
                            intent.putExtra("content", item.getMemoContent());
                            intent.putExtra("location", item.getPeerLocation());

                            startActivity(intent);
                        }
                    }
                }
            });
            mList.setAdapter(mAdapter);

            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    // Clears the row's unread badge locally before the chat opens.
                    mAdapter.read(pos);
                    // The list stays disabled for 500 ms so that a quick second tap cannot open
                    // another chat screen; the handler re-enables it.
                    mList.setEnabled(false);

                    ChatRoomListItem item = (ChatRoomListItem) mAdapter.getItem(pos);

                    Intent intentChat = new Intent(mContext, ChatContentsViewActivity.class);

                    intentChat.putExtra("calluserid", item.getPeerId());

                    startActivity(intentChat);

                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            mList.setEnabled(true);
                        }
                    };
                    handler.sendEmptyMessageDelayed(0, 500);
                }
            });

            mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is captured now so the leave request uses this room's peer id even
                    // if the list reloads before confirmation.
                    final ChatRoomListItem item = (ChatRoomListItem) mAdapter.getItem(position);

                    mConfirmDialog = new ConfirmCustomDialog(getActivity(),
                            getResources().getString(R.string.menu_go_memo_room_out),
                            getResources().getString(R.string.ask_memo_room_out),
                            getString(R.string.ok), getString(R.string.cancel),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mConfirmDialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mConfirmDialog.dismiss();
                            HttpService httpService = new HttpService(mContext,
                                    getResources().getString(R.string.waitingloagding));
                            // Leaves one room, and on a "success" result reloads from page 0. A
                            // failure shows no message unless the body is not valid JSON.
                            httpService.chatRoomOut(mMyUserID, item.getPeerId(), new HttpService.ResponseListener() {
                                                @Override
                                                public void onResponseResult(Boolean isSuccess, String strRet) {
                                                    if (isSuccess) {
                                                        try {
                                                            JSONObject jsonObject = new JSONObject(strRet);
                                                            if ("success".equals(jsonObject.getString("result"))) {
                                                                update();
                                                            }
                                                        } catch (JSONException e) {
                                                            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }
                                            });
                        }
                    });

                    mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            DLog.d("dlg", "setOnDismissListener ");
                            mConfirmDialog = null;
                        }
                    });
                    mConfirmDialog.setCancelable(false);
                    mConfirmDialog.show();

                    // Returning true marks the long press as handled.
                    return true;
                }
            });
            // Any UPDATE_CHAT_ROOM_LIST broadcast reloads from page 0; the receiver is
            // unregistered in onDestroy.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction( Common.UPDATE_CHAT_ROOM_LIST );
            getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
            initDrawList();
        }

        // Re-attached on every resume, outside the one-time block. A pull reloads from page 0, and
        // the newest response turns the spinner off.
        refreshLayout = getActivity().findViewById(R.id.room_layout);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                initDrawList();
            }
        });

        super.onResume();
        calledResume = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        // Reloads each time the fragment becomes visible after its first resume; before that, the
        // first resume does the loading.
        if (isVisibleToUser && calledResume) {
            update();
        }
    }

    /**
     * Loads page pageNum for the selected filter: "0" for All, "1" for Friend. isLockListView
     * blocks scroll-triggered requests until the response arrives.
     */
    private void getRoomList() {
    	isLockListView = true;
        String roomType;
        // The filter is read from the tab's selected state: "0" for All and "1" for Friend.
        if (tvAll.isSelected())
            roomType = "0";
        else
            roomType = "1";

    	// Numbers this request; the callback compares it with roomListRequest to tell whether it
    	// is still the newest.
    	final int request = ++roomListRequest;
    	HttpService httpService = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
    	httpService.getChatRoomList(mMyUserID, pageNum, roomType, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean isSuccess, String strRet) {
                // A response to a request that a newer one (filter change, refresh) replaced is dropped.
                if (request != roomListRequest) return;
                // Only the newest response stops the refresh spinner and unlocks scrolling,
                // because an older one returned above.
                refreshLayout.setRefreshing(false);

                isLockListView = false;
                if (isSuccess) {
                    try {
                        JSONObject jsonObject = new JSONObject(strRet);
                        if("success".equals(jsonObject.getString("result"))) {
                            // total_page comes with every page, so a changed count is picked up
                            // while paging continues.
                            nPageCount = jsonObject.getInt("total_page");
                            // Page 0 clears the old rows first, so a refresh or filter switch
                            // replaces the list; later pages append to it.
                            if(pageNum == 0) mAdapter.removeAllItem();
                            mAdapter.addListItem(jsonObject.getString("roomList"));
                            mAdapter.notifyDataSetChanged();
                            // The empty-state view shows when no rows remain after this page is
                            // added.
                            if(mAdapter.getCount() < 1) llNoChatRoom.setVisibility(View.VISIBLE);
                            else llNoChatRoom.setVisibility(View.INVISIBLE);
                            // total_page is a count, so the last index is total_page - 1; e.g. 3
                            // pages means pageNum 2 ends loading. When total_page is 0, page 0
                            // also ends it.
                            if(pageNum >= nPageCount -1 ) isLoadingEnd = true;
                            else pageNum++;
                        } else {
                        	// On a non-success result pageNum stays the same, so the next scroll
                        	// to the bottom asks for the same page again.
                        	isLockListView = false;
                        }

                    } catch (JSONException e) {
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                        isLockListView = false;
                    }
                } else {
                    isLockListView = false;
                }
            }
        });
        // Every list request also broadcasts UPDATE_READ_COUNT. FLAG_RECEIVER_REGISTERED_ONLY
        // limits delivery to receivers registered at runtime, not those declared in the manifest.
        Intent intent = new Intent( Common.UPDATE_READ_COUNT );
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        mContext.sendBroadcast(intent);
    }

    /**
     * Used after server-side changes and when the fragment becomes visible; it always reloads from
     * page 0.
     */
    private void update() {
        initDrawList();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in the first onResume.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( action.equals(Common.UPDATE_CHAT_ROOM_LIST)){
                initDrawList();
            }
        }
    };

}
