/*
 * Turns a JSON array string of chat rooms into ChatRoomListItem entries and draws each one as a
 * list row with the peer's nickname, age and elapsed time, last message, country flag, friend
 * marker, profile picture and unread badge. Items build up across addListItem calls, so a paged
 * caller clears them with removeAllItem before the first page and appends later pages. Taps on the
 * profile picture go to the listener given to the constructor, which reads the row position from
 * the view's tag. read zeroes one row's unread count locally.
 */
package com.syvanor.jellycam.activity.home;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomListAdapter extends BaseAdapter {
    private Activity activity = null;
    private LayoutInflater inflater = null;
    /**
     * Backing list for every row; positions passed to getItem, read and removeItem index straight
     * into it, so an out-of-range position throws IndexOutOfBoundsException.
     */
    private List<ChatRoomListItem> mItems = new ArrayList<ChatRoomListItem>();

    /**
     * One listener is shared by every row's profile image; the row position stored in the image's
     * tag tells it which room was tapped.
     */
    private View.OnClickListener btnClickListener;

    public ChatRoomListAdapter(Activity act, String list, View.OnClickListener listener) {
        this.activity = act;
        this.btnClickListener = listener;
        // An empty string skips parsing, so the adapter can be created before any data arrives and
        // filled later through addListItem.
        if (!list.equals(""))
            addListItem(list);
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Each element must carry all nineteen string fields read below, because getString throws on a
     * missing key. The catch then ends the loop, so rooms parsed before the bad element stay and
     * later ones are dropped. This method does not call notifyDataSetChanged, so the caller must.
     */
    public void addListItem(String list) {
    	try {
            ChatRoomListItem item;
            JSONArray roomList = new JSONArray(list);
            for(int i=0; i < roomList.length(); i++) {
                JSONObject roomInfo = roomList.getJSONObject(i);
                item = new ChatRoomListItem(roomInfo.getString("id"), roomInfo.getString("peer_id"),
                							roomInfo.getString("kind"), roomInfo.getString("peer_nickname"),
                							roomInfo.getString("peer_sex"), roomInfo.getString("peer_age"),
                							roomInfo.getString("peer_location"), roomInfo.getString("peer_profile_img_url"),
                							roomInfo.getString("content"), roomInfo.getString("wtime"),
                							roomInfo.getString("read_count"), roomInfo.getString("before"),
                                            roomInfo.getString("ulike"), roomInfo.getString("admin_noread"),
                                            roomInfo.getString("is_friend"), roomInfo.getString("img_confirm"),
                                            roomInfo.getString("latitude"), roomInfo.getString("longitude"),
                                            roomInfo.getString("peer_country")
                );
                mItems.add(item);
            }
    	}
    	catch (JSONException e){
        }
    }

    public void removeAllItem() {
        // Removing every element of the list from itself empties it, and the notify call redraws
        // the ListView with zero rows.
        mItems.removeAll(mItems);
        notifyDataSetChanged();
    }

    public void removeItem(int index) {
        mItems.remove(index);
        notifyDataSetChanged();
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are removed.
        return position;
    }

    public void read(int position) {
        ChatRoomListItem item = mItems.get(position);
        // A read count of "0" makes getView hide the badge on the next redraw; the set call stores
        // the same object back.
        item.setReadCount("0");
        mItems.set(position, item);
        
        notifyDataSetChanged();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
    	// Recycled row views are reused, so every widget below is set on each call in both its
    	// visible and hidden branches; otherwise a reused row would keep a previous room's badge,
    	// flag or friend marker.
    	View v = convertView;
        if(v == null)
            v = inflater.inflate(R.layout.chat_room_list_item, null);
        TextView text_nickname_country_age_beforetime = v.findViewById(R.id.text_nickname_country_age_beforetime);
        TextView memo_content = v.findViewById(R.id.memo_content);
        ImageView profile_image = v.findViewById(R.id.profile_image);
        TextView read_count = v.findViewById(R.id.read_count);
        ImageView countryImg = v.findViewById(R.id.iv_country);
        ImageView friendImg = v.findViewById(R.id.iv_friend);

        // The click listener calls getItem with this tag, so it must be the current position.
        profile_image.setTag(position);
        profile_image.setOnClickListener( btnClickListener );

        ChatRoomListItem item = mItems.get(position);
        memo_content.setText(item.getMemoContent());

        friendImg.setVisibility(item.getIsFriend().equals("1") ? View.VISIBLE : View.INVISIBLE);

        // The two admin peer ids get no age and no flag; other peers show "nickname / age /
        // before".
        if (!item.getPeerId().equals("admin") && !item.getPeerId().equals("adminchat")) {
            text_nickname_country_age_beforetime.setText(item.getPeerNickName() + " / " + item.getPeerAge() + " / " + item.getBefore());
        } else {
            text_nickname_country_age_beforetime.setText(item.getPeerNickName() + " / " + item.getBefore());
            countryImg.setVisibility(View.INVISIBLE);
        }

        if(!TextUtils.isEmpty(item.getPeerCountry())) {
            try {
                Resources res = activity.getResources();
                // getIdentifier returns 0 when no drawable has the country string as its name, and
                // getDrawable(0) then throws, which the catch turns into a hidden flag.
                int flagResId = res.getIdentifier(item.getPeerCountry(), "drawable",
                        activity.getPackageName());
                Drawable flagDrawable = res.getDrawable(flagResId);
                countryImg.setVisibility(View.VISIBLE);
                countryImg.setImageDrawable(flagDrawable);
            } catch (Exception e) {
                countryImg.setVisibility(View.INVISIBLE);
            }

            // Re-hides the flag for admin peers, since the block above may have made it visible.
            if (item.getPeerId().equals("admin") || item.getPeerId().equals("adminchat")) countryImg.setVisibility(View.INVISIBLE);
        } else {
            countryImg.setVisibility(View.INVISIBLE);
        }

        int defaultResId = R.drawable.default_man;

        // The default avatar depends on sex: "f" gives the woman image, and any other value gives
        // the man image.
        if("f".equals(item.getPeerSex())) defaultResId = R.drawable.default_woman;

        if(!"".equals(item.getPeerProfileImgUrl())){
            // The remote picture is shown only when img_confirm is "1". Otherwise, or when the URL
            // is empty, the default avatar is loaded. Every branch fits the image to the view and
            // passes it through CircleTransform.
            if(item.getImgConfirm().equals("1")) {
                Picasso.get()
                        .load(Uri.parse(item.getPeerProfileImgUrl()))
                        .fit()
                        .placeholder( defaultResId )
                        .transform(new CircleTransform())
                        .into(profile_image);
            } else {
                Picasso.get()
                        .load( defaultResId )
                        .fit()
                        .transform(new CircleTransform())
                        .into(profile_image);
            }

        } else {
            Picasso.get()
                    .load( defaultResId )
                    .fit()
                    .transform(new CircleTransform())
                    .into(profile_image);
        }

        // Only the "admin" peer takes its badge from admin_noread; "adminchat" and all other peers
        // use read_count. "0" hides the badge, and any other string is shown as it is.
        if(item.getPeerId().equals("admin")) {
            if(!"0".equals(item.getAdminNoRead())) {
                read_count.setVisibility( View.VISIBLE );
                read_count.setText( item.getAdminNoRead() );
            } else {
                read_count.setVisibility( View.INVISIBLE );
            }

        } else {
            if(!"0".equals(item.getReadCount())) {
                read_count.setVisibility( View.VISIBLE );
                read_count.setText( item.getReadCount() );
            } else {
                read_count.setVisibility( View.INVISIBLE );
            }
        }

        return v;
    }
}
