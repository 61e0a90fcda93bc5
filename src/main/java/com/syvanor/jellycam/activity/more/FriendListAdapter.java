package com.syvanor.jellycam.activity.more;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.CircleTransform;
import com.syvanor.jellycam.view.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater = null;
    public int width = 0;
    private List<FriendListItem> mItems = new ArrayList<FriendListItem>();
    private View.OnClickListener btnClickListener;
    private String type;

    public FriendListAdapter(Activity activity, String data, String type, View.OnClickListener btnClick) {
        this.activity = activity;
        this.btnClickListener = btnClick;

        if (data.equals("") == false) {
            addListItem(data, "");
        }

        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.type = type;
    }

    public void addListItem(String data, String condition) {
        try {
            JSONArray jsonarray = new JSONArray(data);

            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jObject = jsonarray.getJSONObject(i);

                FriendListItem item = new FriendListItem(jObject.getString("ind"),
                        jObject.getString("id"),
                        jObject.getString("nickname"),
                        jObject.getString("age"),
                        jObject.getString("sex"),
                        jObject.getString("location"),
                        jObject.getString("profile_msg"),
                        jObject.getString("profile_img_url"),
                        jObject.getString("latitude"),
                        jObject.getString("longitude"),
                        jObject.optString("country", ""),
                        jObject.optString("img_confirm", ""));

                mItems.add(item);
            }

            Log.d("BKY", "mItems.size : " + mItems.size());
        } catch (JSONException e) {
            Log.d("BKY", "Err : " + e.toString());
        }
    }

    public void removeListItem() {
        mItems.removeAll(mItems);

        notifyDataSetChanged();
    }

    public void removeListItem(int pos) {
        mItems.remove(pos);

        notifyDataSetChanged();
    }

    public void setModify(boolean modify) {
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).mModify = modify;
        }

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.friendlist_item, null);

        TextView text_msg = convertView.findViewById(R.id.text_msg);

        CircleImageView profile_image = convertView.findViewById(R.id.profile_image);
        ImageView iv_sex = convertView.findViewById(R.id.iv_sex);
        TextView text_age = convertView.findViewById(R.id.text_userage);

        ImageView btnMessage = convertView.findViewById(R.id.btn_message);
        ImageView btnVideo = convertView.findViewById(R.id.btn_video);
        ImageView btnModify = convertView.findViewById(R.id.btn_modify);

        profile_image.setTag(position);
        profile_image.setOnClickListener(btnClickListener);

        btnMessage.setTag(position);
        btnMessage.setOnClickListener(btnClickListener);

        btnVideo.setTag(position);
        btnVideo.setOnClickListener(btnClickListener);

        btnModify.setTag(position);
        btnModify.setOnClickListener(btnClickListener);

        FriendListItem item = mItems.get(position);

        text_msg.setText(item.getNickName());
        int placeholder = 0;

        if ("f".equals(item.getSex())) {
            placeholder = R.drawable.default_woman;
            iv_sex.setImageResource(R.drawable.ic_female);
            text_age.setTextColor(Color.parseColor("#F66363"));
        } else {
            placeholder = R.drawable.default_man;
            iv_sex.setImageResource(R.drawable.ic_male);
            text_age.setTextColor(Color.parseColor("#004e92"));
        }

        text_age.setText(item.getAge());

        if ("".equals(item.getProfileImgUrl()) == false) {
            // Photo_confirm

            if (item.getProfileImgConfirm().equals("1")) {  // 이미지를 보여준다.
                Picasso.get().load(Uri.parse(item.getProfileImgUrl()))
                        .fit()
                        .placeholder(placeholder)
                        .transform(new CircleTransform())
                        .into(profile_image);
            } else {  // 이미지를 표시하지 않는다.
                Picasso.get()
                        .load(placeholder)
                        .fit()
                        .transform(new CircleTransform())
                        .into(profile_image);
            }
        } else {
            Picasso.get()
                    .load(placeholder)
                    .fit()
                    .transform(new CircleTransform())
                    .into(profile_image);
        }

        if (item.mModify == true || type.equals("block") == true) {
            btnMessage.setVisibility(View.GONE);
            btnVideo.setVisibility(View.GONE);
            btnModify.setVisibility(View.VISIBLE);
        } else {
            btnMessage.setVisibility(View.VISIBLE);
            btnVideo.setVisibility(View.VISIBLE);
            btnModify.setVisibility(View.GONE);
        }

        return convertView;
    }
}
