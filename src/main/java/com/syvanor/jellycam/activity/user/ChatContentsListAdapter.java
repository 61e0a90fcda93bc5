/*
 * Backs a chat message list by parsing a JSON array string of message objects into
 * ChatContentListItem rows held in mItems. getView then binds each row to one recycled layout that
 * holds both a sent-message area and a peer area, showing one and hiding the other by the row's
 * kind. addListItem can be called again with isRefresh to put newly parsed rows ahead of the
 * current ones, and a successful call re-derives every row's date-header and time flags from its
 * neighbours. Callers must call notifyDataSetChanged after addListItem, while removeListItem and
 * readAll notify on their own. Taps on profile images and photos go to the single listener passed
 * in, with the row position as the view's tag.
 */
package com.syvanor.jellycam.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.Utils;
import com.syvanor.jellycam.view.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatContentsListAdapter extends BaseAdapter {

    /**
     * Used for resources, strings and drawables, and to start a viewer when a link is tapped; it
     * is held for the adapter's whole life.
     */
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Read once in the constructor; only its widthPixels is kept, in mViewWidth, while getView
     * reads density from the activity each time.
     */
    DisplayMetrics displayMetrics;

    /**
     * Screen width in pixels at construction time. Bubble maximum widths are a percentage of it,
     * so a later change of screen width is not picked up.
     */
    private int mViewWidth;
    /**
     * Shared click handler for the peer profile image and both photo views. Each of those views
     * carries its row position as its tag, so the handler can look the row up with getItem.
     */
    private View.OnClickListener btnClickListener;

    /**
     * Rows in display order, top to bottom; written by addListItem and removeListItem, read by
     * getView and readAll.
     */
    private List<ChatContentListItem> mItems = new ArrayList<>();


    /**
     * An empty strChatList leaves the list empty without parsing; any other value goes through
     * addListItem as a plain append. No notify is needed here, since a freshly built adapter has
     * no observers yet.
     */
    public ChatContentsListAdapter(Activity activity, String strChatList,View.OnClickListener listener) {

        this.activity = activity;
        displayMetrics = activity.getResources().getDisplayMetrics();
        mViewWidth=displayMetrics.widthPixels;
        btnClickListener=listener;


        if(!strChatList.equals("")) addListItem(strChatList, false);

        // Obtained from the activity, so inflated rows take the activity's theme.
        inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The JSON array is read from its last element to its first and appended in that order, so an
     * array given newest-first ends up oldest-first in mItems. With isRefresh true, the parsed
     * rows go in front of the existing rows. Afterwards every row's date and time flags are
     * recomputed. The caller must call notifyDataSetChanged itself, because this method never
     * does.
     */
    public synchronized void addListItem(String strChatList, final Boolean isRefresh) {

        try {

            // A string that is not a JSON array throws here, and the catch below ends the method
            // with mItems untouched.
            JSONArray arr = new JSONArray(strChatList);
            List<ChatContentListItem> oldItems = new ArrayList<ChatContentListItem>();
            JSONObject obj;

            // On refresh the current rows are set aside and the list emptied, so the new rows land
            // first and the old ones are appended after them.
            if (isRefresh) {
                oldItems.addAll(mItems);
                mItems.removeAll(mItems);
            }
            for (int i = arr.length() - 1; i >= 0; i--) {
                obj = arr.getJSONObject(i);
                // Every key read here must exist on each object. getString throws JSONException
                // for a missing key, which ends the method and leaves the rows added so far in
                // place.
                ChatContentListItem item = new ChatContentListItem(
                        obj.getString("ind"),obj.getString("id"),obj.getString("peer_id"),obj.getString("type"),obj.getString("kind")
                        ,obj.getString("peer_nickname"),obj.getString("peer_profile_img_url"),obj.getString("peer_profile_thumb_url")
                        ,obj.getString("content"),obj.getString("read"),obj.getString("photo_url"),obj.getString("wtime")
                        ,"","","");
                mItems.add(item);
            }

            if (isRefresh)
                mItems.addAll(oldItems);

            // The flag pass walks the whole list, old and new rows alike, since a new row at a
            // boundary can change its neighbour's flags.
            String lastDay = "";

            String senddate = "";
            String receivedate = "";


            for(int i=0 ; i < mItems.size() ; i++)
            {
                // Flags are cleared first because rows kept from an earlier call still hold flags
                // computed against their old neighbours.
                mItems.get(i).setVisibleDate("");
                mItems.get(i).setViewType("");

                ChatContentListItem item = mItems.get(i);

                String day="";
                // The date string must begin with a ten-character day such as yyyy-MM-dd. A
                // shorter string throws StringIndexOutOfBoundsException, which the JSONException
                // catch does not handle.
                day = item.getDate().substring(0,10);

                // A date header is shown on the first row of each new day. Row 0 always gets one,
                // since lastDay starts empty.
                if(!lastDay.equals(day))
                {
                    mItems.get(i).setVisibleDate("yes");
                    lastDay = day;
                }

                // senddate and receivedate are reset from the current row on every pass, so the
                // checks below compare the next row's full date string with this row's.
                if(item.getKind().equals("send") )
                {
                    senddate = item.getDate();
                    receivedate = "";
                }
                else
                {
                    senddate = "";
                    receivedate = item.getDate();
                }

                // time
                if(mItems.size()-1>i)
                {
                    // The time flag becomes "yes/<next kind>/<next date>" when the next row is
                    // from the other side or has a different date string, and "no/..." when it is
                    // from the same side with an identical date. Example: two sent rows with the
                    // same date string followed by a received row give the first sent row
                    // "no/send/..." and the second "yes/receive/...". Every kind other than "send"
                    // counts as received.
                    if(item.getKind().equals("send") )
                    {
                        // 다음것이 send 가아니면
                        if(!mItems.get(i+1).getKind().equals("send"))
                            mItems.get(i).setVisibleTime("yes"+"/"+mItems.get(i+1).getKind()+"/"+mItems.get(i+1).getDate());
                        else if (!mItems.get(i+1).getDate().equals(senddate))
                            mItems.get(i).setVisibleTime("yes"+"/"+mItems.get(i+1).getKind()+"/"+mItems.get(i+1).getDate());
                        else
                            mItems.get(i).setVisibleTime("no"+"/"+mItems.get(i+1).getKind()+"/"+mItems.get(i+1).getDate());
                    }
                    else
                    {
                        // 다음것이 send 이면
                        if(mItems.get(i+1).getKind().equals("send"))
                            mItems.get(i).setVisibleTime("yes"+"/"+mItems.get(i+1).getKind()+"/"+mItems.get(i+1).getDate());
                        else if (!mItems.get(i+1).getDate().equals(receivedate))
                            mItems.get(i).setVisibleTime("yes"+"/"+mItems.get(i+1).getKind()+"/"+mItems.get(i+1).getDate());
                        else
                            mItems.get(i).setVisibleTime("no"+"/"+mItems.get(i+1).getKind()+"/"+mItems.get(i+1).getDate());
                    }
                }
                else
                {
                    // The last row has no neighbour, so it always gets a bare "yes" without the
                    // kind and date suffix.
                    mItems.get(i).setVisibleTime("yes");
                }

            }
        }
        catch (JSONException je) {
        }
    }


    /**
     * Clears every row and refreshes the list at once.
     */
    public void removeListItem() {
        mItems.removeAll(mItems);
        notifyDataSetChanged();
    }
    

    /**
     * Zero after removeListItem, or when the constructor got an empty string.
     */
    public int getCount() {
        return mItems.size();
    }

    /**
     * Sets every row's readShow to "0" and redraws. In getView, any value other than "1" leaves
     * the read marker invisible on sent rows.
     */
    public void readAll(){

        for(int i=0 ; i < mItems.size() ; i++) {
            mItems.get(i).setReadShow("0");
        }
        notifyDataSetChanged();

    }

    /**
     * Returns the ChatContentListItem at that position; a position outside 0 to getCount()-1
     * throws IndexOutOfBoundsException.
     */
    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * The position doubles as the id, so ids shift when a refresh inserts rows in front.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View contentView, ViewGroup parent) {

        View v = contentView;

        // A recycled view keeps the visibility, text, background, listener and layout changes from
        // the row it last showed, so the code below sets most of these again on every call.
        if (contentView == null) {
            // Inflated without a parent, so the layout root's layout params are not resolved
            // against the list.
            v = inflater.inflate(R.layout.chat_contents_list_item, null);
        }

        final TextView peer_nickname = v.findViewById(R.id.peer_nickname);
        final TextView peer_chat_content = v.findViewById(R.id.peer_chat_content);
        final ImageView peer_chat_photo = v.findViewById(R.id.peer_chat_photo);
        final TextView peer_chat_date = v.findViewById(R.id.peer_chat_date);

        final RelativeLayout peer_profile_layout = v.findViewById(R.id.peer_profile_layout);
        final CircleImageView peer_profile_image = v.findViewById(R.id.peer_profile_image);

        final TextView my_chat_content = v.findViewById(R.id.my_chat_content);
        final ImageView my_chat_photo = v.findViewById(R.id.my_chat_photo);
        final TextView my_chat_date = v.findViewById(R.id.my_chat_date);
        final TextView read_show = v.findViewById(R.id.read_show);
        final LinearLayout ll_chat_content = v.findViewById(R.id.ll_ChatContent);

        // Both photo views start hidden on every bind, and only the photo branches show one.
        my_chat_photo.setVisibility(View.GONE);
        peer_chat_photo.setVisibility(View.GONE);
        // Tagged with the position on every bind, so a recycled view reports its current row to
        // btnClickListener.
        peer_profile_image.setTag(position);
        peer_profile_image.setOnClickListener(btnClickListener);


        // Fetched without a bounds check; the list only asks for positions below getCount().
        ChatContentListItem item = mItems.get(position);
        //chat  message  상태 관리

        final String chatContent = item.getChatContent(); //텍스트 컨텐츠

        final LinearLayout ll_line_date = v.findViewById(R.id.ll_LineDate);
        final TextView tv_line_date = v.findViewById(R.id.tv_LineDate);

        // visibleDate is "yes" only on the first row of each day, as set in addListItem.
        if (item.getVisibleDate().equals("yes") ) {
            ll_line_date.setVisibility(View.VISIBLE);
            tv_line_date.setText(item.getDate().substring(0,10));

            try {
                // The day part is reformatted to the pattern MMMM dd,yyyy with US month names. If
                // parsing fails, the raw day set just above stays shown.
                SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat outFormat = new SimpleDateFormat("MMMM dd,yyyy", Locale.US);

                String formattedString;
                formattedString = item.getDate().substring(0, 10);
                Date trxDate = inFormat.parse(formattedString);
                formattedString  = outFormat.format(trxDate);
                tv_line_date.setText(formattedString);
            }catch( Exception e)
            {
                e.printStackTrace();
            }
        }
        else {
            ll_line_date.setVisibility(View.GONE);
        }

        //내가 보낸 메세지
        if ("send".equals(item.getKind())) {
            // Sent rows hide the peer nickname, content, date, profile image and profile layout
            // and show the own date. Whether the own content view is shown is decided per type
            // below.
            peer_nickname.setVisibility(View.GONE);
            peer_chat_content.setVisibility(View.GONE);
            peer_chat_date.setVisibility(View.GONE);
            peer_profile_image.setVisibility(View.GONE);
            my_chat_date.setVisibility(View.VISIBLE);

            peer_profile_layout.setVisibility(View.GONE);
            my_chat_content.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            my_chat_content.setBackgroundResource(R.drawable.my_chat_message);
            my_chat_date.setVisibility(View.VISIBLE);

            // Bottom margin of 15 dp converted with the screen density; at density 2.0 it is 30
            // pixels.
            final float scale = activity.getResources().getDisplayMetrics().density;
            final LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ll_chat_content.getLayoutParams();
            param.setMargins(0, 0, 0, (int) (15 * scale));

            // readShow "1" shows the read marker, and any other value keeps its space blank; the
            // last step of getView sets it GONE again for every row.
            if ("1".equals(item.getReadShow())) {
                read_show.setVisibility(View.VISIBLE);
            } else {
                read_show.setVisibility(View.INVISIBLE);
            }


            // Text and photo rows keep this background, while gift and call rows replace it below.
            my_chat_content.setBackgroundResource(R.drawable.right1);
            if ("text".equals(item.getType())) {  //메세지 타입이 텍스트라면.......

                my_chat_content.setText(chatContent);
                // Characters 11 to 15 of the date are shown as the time, so the date string must
                // be at least 16 characters long, as with a yyyy-MM-dd HH:mm prefix.
                my_chat_date.setText(item.getDate().substring(11, 16));
                my_chat_content.setVisibility(View.VISIBLE);
                // Integer division runs first: a 1080-pixel screen gives 1080 / 100 * 70 = 700,
                // not 756.
                my_chat_content.setMaxWidth(mViewWidth / 100 * 70);
                my_chat_photo.setVisibility(View.GONE);
                peer_chat_photo.setVisibility(View.GONE);

            } else if ("photo".equals(item.getType())) {
                my_chat_content.setText(chatContent);
                my_chat_date.setText(item.getDate().substring(11, 16));
                my_chat_content.setVisibility(View.GONE);

                //기본 이미지 세팅.
                int width = (int) Utils.convertDpToPixel(120, activity);

                // Width and height both take the converted 120 dp value, making the photo box
                // square before Picasso fits the image into it.
                ViewGroup.LayoutParams photoParams = my_chat_photo.getLayoutParams();
                photoParams.width = width;
                photoParams.height = width;
                my_chat_photo.setLayoutParams(photoParams);

                Uri uri = Uri.parse(item.getPhotoUrl());
                // fit() scales the image to the view's measured size, and blank_frame shows while
                // loading.
                Picasso.get().load(uri).fit().placeholder(R.drawable.blank_frame).into(my_chat_photo);
                my_chat_photo.setVisibility(View.VISIBLE);
                my_chat_photo.setTag(position);
                my_chat_photo.setOnClickListener(btnClickListener);

            } else if ("gift_send".equals(item.getType()) || "balloon_send".equals(item.getType())) {

                // Gift and balloon rows use a wider 80 percent limit and append a fixed gift
                // string after the content.
                my_chat_content.setBackgroundResource(R.drawable.right4);

                Drawable left_Icon = activity.getResources().getDrawable(R.drawable.icon_balloon);
                //해당 아이콘을 오버랩 시킨다
                my_chat_content.setText(chatContent + " " + activity.getString(R.string.send_gift_msg));

                my_chat_content.setCompoundDrawablesWithIntrinsicBounds(left_Icon, null, null, null);
                my_chat_date.setText(item.getDate().substring(11, 16));
                my_chat_content.setVisibility(View.VISIBLE);
                my_chat_content.setMaxWidth(mViewWidth / 100 * 80);

                my_chat_photo.setVisibility(View.GONE);
                peer_chat_photo.setVisibility(View.GONE);

            } else {

                // Only the four call types get text, background, icon and date here. For any other
                // type this branch changes nothing, so the view keeps what the earlier steps and
                // the reused view left.
                Drawable left_Icon = null;
                if ("audio".equals(item.getType())) {
                    left_Icon = activity.getResources().getDrawable(R.drawable.icon_audio_call);
                    my_chat_content.setText(activity.getString(R.string.send_request_Voice_chat));
                    my_chat_content.setBackgroundResource(R.drawable.right3);
                } else if ("video".equals(item.getType())) {
                    left_Icon = activity.getResources().getDrawable(R.drawable.icon_video_call);
                    my_chat_content.setText(activity.getString(R.string.send_request_video_chat));
                    my_chat_content.setBackgroundResource(R.drawable.right2);
                } else if ("ask_audio".equals(item.getType())) {
                    left_Icon = activity.getResources().getDrawable(R.drawable.icon_audio_call);
                    my_chat_content.setText(activity.getString(R.string.send_ask_request_Voice_chat));
                    my_chat_content.setBackgroundResource(R.drawable.right3);
                } else if ("ask_video".equals(item.getType())) {
                    left_Icon = activity.getResources().getDrawable(R.drawable.icon_video_call);
                    my_chat_content.setText(activity.getString(R.string.send_ask_request_video_chat));
                    my_chat_content.setBackgroundResource(R.drawable.right2);
                }

                // A non-null icon means one of the four call types matched.
                if (left_Icon != null) {
                    my_chat_content.setCompoundDrawablesWithIntrinsicBounds(left_Icon, null, null, null); //메세지 좌측에 아이콘을 삽입한다.
                    my_chat_date.setText(item.getDate().substring(11, 16));
                    my_chat_content.setVisibility(View.VISIBLE);
                    my_chat_content.setMaxWidth(mViewWidth / 100 * 70);

                    my_chat_photo.setVisibility(View.GONE);
                    peer_chat_photo.setVisibility(View.GONE);
                }
            }

        } else { //받은 메세지

            // Received rows show the peer profile, nickname and date, and hide the own content,
            // date and read marker.
            peer_nickname.setVisibility(View.VISIBLE);
            peer_chat_date.setVisibility(View.VISIBLE);
            peer_profile_image.setVisibility(View.VISIBLE);


            my_chat_content.setVisibility(View.GONE);
            my_chat_date.setVisibility(View.GONE);

            peer_profile_layout.setVisibility(View.VISIBLE);

            read_show.setVisibility(View.GONE);
            peer_chat_content.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            peer_profile_layout.setVisibility(View.VISIBLE);
            peer_nickname.setVisibility(View.VISIBLE);
            peer_chat_content.setBackgroundResource(R.drawable.peer_chat_message);


            final float scale = activity.getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams profileParams = peer_profile_layout.getLayoutParams();
            // Profile area height is 40 dp in pixels; at density 3.0 that is 120 pixels.
            profileParams.height = (int) (40 * scale);

            peer_chat_date.setVisibility(View.VISIBLE);

            final LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ll_chat_content.getLayoutParams();
            param.setMargins(0, 0, 0, (int) (15 * scale));

            peer_chat_content.setBackgroundResource(R.drawable.left1);
            // The listener is cleared first so a recycled view, whatever its message type, does
            // not keep a link handler from a previous row.
            peer_chat_content.setOnClickListener(null);
            if ("text".equals(item.getType())) {

                peer_nickname.setText(item.getPeerNickName());
                peer_chat_content.setText(chatContent);
                peer_chat_date.setText(item.getDate().substring(11, 16));
                peer_chat_content.setVisibility(View.VISIBLE);
                // Same integer arithmetic as the sent side: the 70 percent cap is taken from the
                // screen width divided by 100 first.
                peer_chat_content.setMaxWidth(mViewWidth / 100 * 70);

                my_chat_photo.setVisibility(View.GONE);
                peer_chat_photo.setVisibility(View.GONE);

                // Only rows whose peer nickname equals this fixed value get a link handler; other
                // received texts stay not clickable.
                if(item.getPeerNickName().equals("JellyCam"))
                {
                    //URL 포함되어져 있을때.....
                    final int linkStart = chatContent.indexOf("[");
                    // The link is the text between the first "[" and the next "]" after it.
                    // Example: content ab[cd]ef gives linkStart 2 and linkEnd 5, and the URL taken
                    // is cd.
                    final int linkEnd = chatContent.indexOf("]", linkStart + 1);
                    // With no "[" or no later "]", no listener is set and the cleared state from
                    // above stays.
                    if (linkStart >= 0 && linkEnd > linkStart) {
                        peer_chat_content.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String url = chatContent.substring(linkStart + 1, linkEnd);
                                // ACTION_VIEW with the parsed URI lets the system pick an activity
                                // that can show it.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                activity.startActivity(browserIntent);

                            }
                        });
                    }
                }

            } else if ("photo".equals(item.getType())) {
                peer_nickname.setText(item.getPeerNickName());
                peer_chat_content.setText(chatContent);
                peer_chat_date.setText(item.getDate().substring(11, 16));
                peer_chat_content.setVisibility(View.GONE);

                //기본 이미지 세팅.
                int width = (int) Utils.convertDpToPixel(120, activity);
                ViewGroup.LayoutParams photoParams = peer_chat_photo.getLayoutParams();
                photoParams.width = width;
                photoParams.height = width;
                peer_chat_photo.setLayoutParams(photoParams);

                // The same square 120 dp box and Picasso call as the sent side, so both sides size
                // photos alike.
                Uri uri = Uri.parse(item.getPhotoUrl());
                Picasso.get().load(uri).fit().placeholder(R.drawable.blank_frame).into(peer_chat_photo);
                peer_chat_photo.setVisibility(View.VISIBLE);
                peer_chat_photo.setTag(position);
                peer_chat_photo.setOnClickListener(btnClickListener);

            } else if ("gift_send".equals(item.getType()) || "balloon_send".equals(item.getType())) {
                // Laid out like a sent gift, but with the left-side background and the receive
                // gift string.
                peer_nickname.setText(item.getPeerNickName());
                peer_chat_content.setBackgroundResource(R.drawable.left4);

                //balloon
                Drawable left_Icon = activity.getResources().getDrawable(R.drawable.icon_balloon);
                //해당 아이콘을 오버랩 시킨다
                peer_chat_content.setText(chatContent + " " + activity.getString(R.string.receive_gift_msg));
                peer_chat_content.setCompoundDrawablesWithIntrinsicBounds(left_Icon, null, null, null);
                peer_chat_date.setText(item.getDate().substring(11, 16));
                peer_chat_content.setVisibility(View.VISIBLE);
                // Gift bubbles on this side also get the wider 80 percent cap.
                peer_chat_content.setMaxWidth(mViewWidth / 100 * 80);

                my_chat_photo.setVisibility(View.GONE);
                peer_chat_photo.setVisibility(View.GONE);
            } else {

                peer_nickname.setText(item.getPeerNickName());

                // Same four call types as the sent side, with left-side backgrounds; the texts use
                // the same string resources as sent rows.
                Drawable left_Icon = null;
                if ("audio".equals(item.getType())) {
                    left_Icon = activity.getResources().getDrawable(R.drawable.icon_audio_call);
                    peer_chat_content.setText(activity.getString(R.string.send_request_Voice_chat));
                    peer_chat_content.setBackgroundResource(R.drawable.left3);
                } else if ("video".equals(item.getType())) {
                    left_Icon = activity.getResources().getDrawable(R.drawable.icon_video_call);
                    peer_chat_content.setText(activity.getString(R.string.send_request_video_chat));
                    peer_chat_content.setBackgroundResource(R.drawable.left2);
                } else if ("ask_audio".equals(item.getType())) {
                    left_Icon = activity.getResources().getDrawable(R.drawable.icon_audio_call);
                    peer_chat_content.setText(activity.getString(R.string.send_ask_request_Voice_chat));
                    peer_chat_content.setBackgroundResource(R.drawable.left3);
                } else if ("ask_video".equals(item.getType())) {
                    left_Icon = activity.getResources().getDrawable(R.drawable.icon_video_call);
                    peer_chat_content.setText(activity.getString(R.string.send_ask_request_video_chat));
                    peer_chat_content.setBackgroundResource(R.drawable.left2);
                }

                if (left_Icon != null) {
                    peer_chat_content.setCompoundDrawablesWithIntrinsicBounds(left_Icon, null, null, null); //메세지 좌측에 아이콘을 삽입
                    peer_chat_date.setText(item.getDate().substring(11, 16));
                    peer_chat_content.setVisibility(View.VISIBLE);
                    peer_chat_content.setMaxWidth(mViewWidth / 100 * 70);

                    my_chat_photo.setVisibility(View.GONE);
                    peer_chat_photo.setVisibility(View.GONE);
                }
            }
        }
        // Runs for both kinds of row, so on sent rows the hidden profile view is still loaded. An
        // empty URL falls back to a bundled image chosen by MainApplication.GetUserSex(): "m"
        // picks default_woman, and any other value picks default_man.
        if (!"".equals(item.getPeerProfileImgUrl())) {
            Uri uri = Uri.parse(item.getPeerProfileImgUrl());
            Picasso.get().load(uri).fit().placeholder(R.drawable.blank_frame).into(peer_profile_image);
        } else {
            peer_profile_image.setImageResource("m".equals(MainApplication.GetUserSex()) ? R.drawable.default_woman : R.drawable.default_man);
        }

        //고정.
        read_show.setVisibility(View.GONE);

        return v;
    }

}
