/*
 * Backs a list in which each row shows up to three users side by side. addListItem parses a JSON
 * array of user objects and packs them three at a time into LiveListItem rows made of parallel
 * arrays. getView then fills the three slots of a row layout from those arrays and hides slots
 * with no user. A slot's profile image, fallback image and lower panel all send clicks to the one
 * listener passed in, each tagged "row_slot" so that listener can locate the user. Rows only
 * accumulate until removeListItem clears them.
 */
package com.syvanor.jellycam.activity.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.syvanor.jellycam.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Each element is one display row holding three user slots, so getCount reports rows, not
     * users.
     */
    private List<LiveListItem> mItems = new ArrayList<LiveListItem>();
    private LayoutInflater inflater = null;
    private View.OnClickListener btnClickListener;
    public int width = 0;

    public LiveListAdapter(Activity _activity, String data, View.OnClickListener listener) {
        activity = _activity;
        btnClickListener = listener;

        // data must be non-null because equals is called on it. An empty string builds an empty
        // adapter, and initial items get an empty favorite id.
        if (!data.equals("")) {
            addListItem(data,"");
        }

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addListItem(String data, String favorite_id) {
        // A JSONException, such as one from a missing key, ends parsing. Rows added before it
        // stay, and the row being filled is dropped. Rows are appended without
        // notifyDataSetChanged, so the caller must refresh the list afterwards.
        try {
            JSONArray arr = new JSONArray(data);
            // k advances only inside the inner loop, three times per pass, so each pass uses three
            // array positions even past the end. For example, 7 objects give the rows [0,1,2],
            // [3,4,5] and [6,null,null]. An empty array adds no rows.
            for (int k = 0; k < arr.length();) {
                String[] indices = new String[3];
                String[] userids = new String[3];
                String[] nicknames = new String[3];
                String[] sexes = new String[3];
                String[] ages = new String[3];
                String[] slatitudes = new String[3];
                String[] slongitudes = new String[3];
                String[] slocations = new String[3];
                String[] sdistances = new String[3];
                String[] sprofile_msgs = new String[3];
                String[] regdate = new String[3];
                String[] expiration_time = new String[3];
                String[] psTokens = new String[3];
                String[] favorite_ids = new String[3];
                String[] befores = new String[3];
                String[] profile_img_urls = new String[3];
                String[] profile_msgs = new String[3];
                String[] ulikes = new String[3];
                String[] countries = new String[3];
                String[] statevideos = new String[3];
                String[] img_confirms = new String[3];

                for (int i = 0; i < 3; i++) {
                    // Slots past the end of the array keep null in every array, and getView relies
                    // on the null index to hide them.
                    if(k < arr.length()){
                        // getString throws a JSONException when a key is absent, so each object
                        // must carry all the keys read below.
                        JSONObject json = arr.getJSONObject(k);
                        indices[i] = json.getString("ind");
                        userids[i] = json.getString("id");
                        nicknames[i] = json.getString("nickname");
                        sexes[i] = json.getString("sex");
                        ages[i] = json.getString("age");
                        // Every filled slot in this call gets the same favorite_id.
                        favorite_ids[i] = favorite_id;
                        befores[i] = json.getString("before");
                        profile_img_urls[i] = json.getString("profile_img_url");
                        profile_msgs[i] = json.getString("profile_msg");
                        ulikes[i] = json.getString("ulike");
                        countries[i] = json.getString("country");
                        statevideos[i] = json.getString("statevideo");
                        img_confirms[i] = json.getString("img_confirm");
                    }
                    k++;
                }

                LiveListItem item = new LiveListItem(indices, userids, nicknames, sexes, ages, slatitudes, slongitudes, slocations, sdistances, sprofile_msgs, regdate, expiration_time, psTokens, favorite_ids, befores, profile_img_urls, profile_msgs, ulikes, countries,statevideos,img_confirms);
                mItems.add(item);
            }

        } catch (JSONException e) {
        }
    }

    public void removeListItem() {
        // Empties the whole list, then notifies so the attached view redraws with zero rows.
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
        // The id is just the position, so ids are not stable across removeListItem or appended
        // rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is offered. Each visible slot's views are set again
        // below, and empty slots are hidden, so the previous row's content is not shown.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.videolist_item2, null);
        }

        // Views are looked up on every call. Each array's index 0..2 matches slot i of the row.
        LinearLayout[] ll_Item = new LinearLayout[]{
                convertView.findViewById(R.id.ll_Item_1),
                convertView.findViewById(R.id.ll_Item_2),
                convertView.findViewById(R.id.ll_Item_3)
        };

        SelectableRoundedImageView[] iv_Item_Profile = new SelectableRoundedImageView[]{
                convertView.findViewById(R.id.iv_Item_Profile_1),
                convertView.findViewById(R.id.iv_Item_Profile_2),
                convertView.findViewById(R.id.iv_Item_Profile_3)
        };

        ImageView[] iv_Item_Profile_2 = new ImageView[]{
                convertView.findViewById(R.id.iv_Item_Profile_1_2),
                convertView.findViewById(R.id.iv_Item_Profile_2_2),
                convertView.findViewById(R.id.iv_Item_Profile_3_2)
        };

        LinearLayout[] iv_Item_Profile_Video = new LinearLayout[]{
               convertView.findViewById(R.id.iv_Item_Profile_Video_1),
               convertView.findViewById(R.id.iv_Item_Profile_Video_2),
               convertView.findViewById(R.id.iv_Item_Profile_Video_3)
        };

        LinearLayout[] ll_Item_Under = new LinearLayout[]{
                convertView.findViewById(R.id.ll_Item_Under_1),
                convertView.findViewById(R.id.ll_Item_Under_2),
                convertView.findViewById(R.id.ll_Item_Under_3)
        };

        TextView[] tv_Item_NickName = new TextView[]{
                convertView.findViewById(R.id.tv_Item_NickName_1),
                convertView.findViewById(R.id.tv_Item_NickName_2),
                convertView.findViewById(R.id.tv_Item_NickName_3)
        };

        ImageView[] img_Item_Gender = new ImageView[]{
                convertView.findViewById(R.id.img_Item_Gender_1),
                convertView.findViewById(R.id.img_Item_Gender_2),
                convertView.findViewById(R.id.img_Item_Gender_3)
        };

        TextView[] tv_Item_GenderAge = new TextView[]{
                convertView.findViewById(R.id.tv_Item_GenderAge_1),
                convertView.findViewById(R.id.tv_Item_GenderAge_2),
                convertView.findViewById(R.id.tv_Item_GenderAge_3)
        };

        LiveListItem listViewItem = mItems.get(position);

        String[] index = listViewItem.getIndex();
        // The bound is index.length, which is 3 for rows built by addListItem. Every slot gets its
        // visibility set on each pass, either shown or hidden.
        for(int i = 0; i <index.length; i++){
            // A slot with a null index, such as the empty tail of the last row, falls to the else
            // branch and is hidden.
            if (index != null && index[i] != null && !index.equals("")) {
                ll_Item[i].setVisibility(View.VISIBLE);
                String gender = "";
                // Only "f" counts as female for the label and its pink colour; any other value,
                // including an unexpected one, gets the male label and blue.
                if ("f".equals(listViewItem.getSex()[i])) {
                    gender = activity.getResources().getString(R.string.female1);
                    tv_Item_GenderAge[i].setTextColor(Color.parseColor("#FF5F7A"));
                } else {
                    gender = activity.getResources().getString(R.string.male1);
                    tv_Item_GenderAge[i].setTextColor(Color.parseColor("#5C9AFF"));
                }

                // The placeholder is chosen by a separate test: only "m" selects default_man, and
                // every other value selects default_woman.
                int resourceId = listViewItem.getSex()[i].equals("m") ? R.drawable.default_man : R.drawable.default_woman;

                // An empty URL shows the plain fallback image with the default drawable. A
                // non-empty URL shows the rounded view unless its confirm value is "0".
                if (!"".equals(listViewItem.getProfileImgUrl()[i])) {

                    iv_Item_Profile[i].setVisibility(View.VISIBLE);
                    iv_Item_Profile_2[i].setVisibility(View.GONE);

                    iv_Item_Profile[i].setCornerRadiiDP(10, 10, 10, 10);
                    if(listViewItem.getProfileImgConfirm()[i].equals("0")) {
                        iv_Item_Profile[i].setVisibility(View.GONE);
                        iv_Item_Profile_2[i].setVisibility(View.VISIBLE);
                        iv_Item_Profile_2[i].setBackgroundResource(resourceId);
                    } else {
                        // Picasso scales the image to fill the rounded view and shows the default
                        // drawable while loading and on failure.
                        Picasso.get()
                                .load(Uri.parse(listViewItem.getProfileImgUrl()[i]))
                                .fit()
                                .centerCrop()
                                .placeholder(resourceId)
                                .error(resourceId)
                                .into(iv_Item_Profile[i]);
                    }
                } else {
                    iv_Item_Profile[i].setVisibility(View.GONE);
                    iv_Item_Profile_2[i].setVisibility(View.VISIBLE);
                    iv_Item_Profile_2[i].setBackgroundResource(resourceId);
                }

                // The video marker is hidden only for "0"; any other state value shows it.
                if(listViewItem.getUserVideoState()[i].equals("0")) {
                    iv_Item_Profile_Video[i].setVisibility(View.GONE);
                } else {
                    iv_Item_Profile_Video[i].setVisibility(View.VISIBLE);
                }

                // The tag encodes row and slot, so row 4, slot 2 gives "4_2". The listener can
                // split it to find mItems.get(4) and array index 2.
                iv_Item_Profile[i].setTag(position + "_" + i);
                iv_Item_Profile[i].setOnClickListener(btnClickListener);

                iv_Item_Profile_2[i].setTag(position + "_" + i);
                iv_Item_Profile_2[i].setOnClickListener(btnClickListener);

                ll_Item_Under[i].setTag(position + "_" + i);
                ll_Item_Under[i].setOnClickListener(btnClickListener);

                tv_Item_NickName[i].setText(listViewItem.getNickName()[i]);

                // This compares the label chosen above, so the icon follows the same "f" test as
                // the text colour.
                if (gender.equals(activity.getResources().getString(R.string.male1))) {
                    img_Item_Gender[i].setBackgroundResource(R.drawable.ic_male);
                }else{
                    img_Item_Gender[i].setBackgroundResource(R.drawable.ic_female);
                }

                // Only the age is written here. Gender shows through the text colour set earlier
                // and the icon.
                tv_Item_GenderAge[i].setText(listViewItem.getAge()[i]);
            }else{
                ll_Item[i].setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
