/*
 * Feeds a list view with community posts parsed from JSON text and builds one row per post. Posts
 * live in mItems: the constructor and addListItem append to it, removeListItem empties it, and
 * getView binds the item at each position into a row. Every clickable view shares the one listener
 * passed in and carries its row position as a tag. addListItem does not notify, so callers must
 * call notifyDataSetChanged after adding.
 */
package com.syvanor.jellycam.activity.home;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.view.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkListAdapter extends BaseAdapter
{
    /**
     * Backs getCount, getItem and getView; the position tags on row views index into it.
     */
    private List<CommunityListItem> mItems = new ArrayList<>();
    private LayoutInflater inflater;
    private Activity activity;
    private View.OnClickListener btnClickListener;
    public int width = 0;

    /**
     * data must not be null, since equals is called on it. An empty string starts the list empty;
     * other text is parsed with an empty condition for each post.
     */
    public TalkListAdapter(Activity a, String data, View.OnClickListener listener)
    {
        activity = a;
        btnClickListener = listener;

        if(!data.equals(""))
        {
            addListItem(data, "");
        }

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Appends one item per object in the JSON array, in array order, all sharing the given
     * condition. A missing key makes getString throw, and the catch swallows it. Posts parsed
     * before the failing element are kept, and that element and the rest are dropped. Text that is
     * not a JSON array adds nothing.
     */
    public void addListItem(String data, String condition)
    {
        try
        {
            // json 풀기
            JSONArray jsonArray = new JSONArray(data);

            int len = jsonArray.length();
            for (int j = 0; j < len; j++)
            {
                JSONObject obj = jsonArray.getJSONObject(j);
                // Each argument is a String matched by position, so moving a key here changes
                // which field receives it with no compile error.
                CommunityListItem item = new CommunityListItem(obj.getString("ind"),     // 번호
                        obj.getString("id"),        // 아이디
                        obj.getString("nickname"),  // 닉네임
                        obj.getString("sex"),       // 성별
                        obj.getString("age"),       // 나이
                        obj.getString("location"),  // 로케이션
                        obj.getString("content"),   // 내용
                        obj.getString("photo_url"), // 이미지 주소
                        obj.getString("img_confirm"),   // 이미지 인증
                        obj.getString("wtime"),     // 글쓰기한 날자시간
                        obj.getString("hit_count"), // 조회수
                        obj.getString("recommend_count"),   // 추천수
                        obj.getString("allow_chat"),        // 채팅가능회원
                        condition,                       // condition
                        obj.getString("before"),                 // before : 몇일/몇시간/몇분전
                        obj.getString("profile_img_url"),       // 대표이미지 url
                        obj.getString("pro_img_confirm"),   // profile image confirm 1:인증
                        obj.getString("latitude"),      // 위도
                        obj.getString("longitude"),     // 경도
                        obj.getString("country"),       // 해당국가
                        obj.getString("allow_video"),   // 영상통화 허용 (n:불가)
                        obj.getString("statevideo")     // 영상통화 상태
                );

                // 아이템 배열에 넣기
                mItems.add(item);
            }
        } catch(JSONException e)
        {

        }

    }

    public void removeListItem()
    {
        // Removing the list's contents from itself empties it, and the notify redraws the view
        // with zero rows.
        mItems.removeAll(mItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup)
    {
        // A recycled row keeps the previous post's colors, visibility, image and listeners. That
        // is why each view below is set on every branch.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.communitylist_item, null);
        }

        LinearLayout lly_back   = convertView.findViewById(R.id.lly_back);
        CircleImageView iv_profile = convertView.findViewById(R.id.iv_profile);

        TextView tv_community_info = convertView.findViewById(R.id.community_info);
        TextView tv_community_title = convertView.findViewById(R.id.community_title);
        TextView btn_del = convertView.findViewById(R.id.btn_delete);
        TextView btn_call = convertView.findViewById(R.id.btn_call);
        TextView btn_chat = convertView.findViewById(R.id.btn_chat);
        ImageView iv_country = convertView.findViewById(R.id.iv_country);

        // The position tag lets the shared listener tell which row was tapped.
        lly_back.setTag(position);
        lly_back.setOnClickListener(btnClickListener);

        final CommunityListItem item = mItems.get(position);

        // Only "f" picks the pink text; any other value, null included, gets the dark blue.
        if("f".equals(item.getSex()))
        {
            tv_community_info.setTextColor(Color.parseColor("#FB9AAB"));
        }
        else
        {
            tv_community_info.setTextColor(Color.parseColor("#293763"));
        }

        // For example, nickname "abc", age "25" and before "5분전" show as "abc / 25 / 5분전".
        String strInfo = item.getNickName() + " / " + item.getAge() + " / " + item.getBefore();
        tv_community_info.setText(strInfo);

        tv_community_title.setText(item.getContent());

        // The country string is looked up as a drawable name. getIdentifier gives 0 when no
        // drawable matches, getDrawable then throws, and the catch hides the flag. INVISIBLE keeps
        // the flag's space so the row does not shift.
        if(!TextUtils.isEmpty(item.getCountry()))
        {
            try
            {
                Resources res = activity.getResources();
                Drawable drawable = res.getDrawable(res.getIdentifier(item.getCountry(), "drawable", activity.getPackageName()));
                iv_country.setVisibility(View.VISIBLE);
                iv_country.setImageDrawable(drawable);
            }
            catch(Exception e)
            {
                iv_country.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            iv_country.setVisibility(View.INVISIBLE);
        }

        // "m" gets the male default and any other value the female one. The chosen image also
        // serves as the placeholder and the error image.
        int res = R.drawable.default_man;
        if(item.getSex().equals("m"))
            res = R.drawable.default_man;
        else
            res = R.drawable.default_woman;

        // A load still pending for the row's last post is cancelled first.
        Picasso.get().cancelRequest(iv_profile);
        // The remote image loads only for a non-empty URL whose confirm flag is exactly "1".
        // Otherwise the default is set directly, replacing any image left from a recycled row.
        if(!"".equals(item.getProfileImgUrl()))
        {
            if(item.getProfileImgConfirm().equals("1"))
            {
                Picasso.get().load(Uri.parse(item.getProfileImgUrl())).fit().centerCrop()
                        .placeholder(res)
                        .error(res)
                        .into(iv_profile);
            }
            else
            {
                iv_profile.setImageResource(res);
            }
        }
        else
        {
            iv_profile.setImageResource(res);
        }

        btn_chat.setTag(position);
        btn_chat.setOnClickListener(btnClickListener);
        btn_call.setTag(position);
        // Three states are checked in order: video not allowed ("n"), video state "1", then
        // active. allow_video "n" wins even when statevideo is "1". Clearing the listener in the
        // first two stops a recycled row from keeping an earlier row's handler.
        if(item.getAllowVideo().equals("n"))
        {
            btn_call.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.btn_call_2, 0, 0);
            btn_call.setTextColor(Color.parseColor("#FB9AAB"));
            btn_call.setOnClickListener(null);
        }
        else if(item.getStateVideo().equals("1"))
        {
            btn_call.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.btn_call_1, 0, 0);
            btn_call.setTextColor(Color.parseColor("#9BE7F9"));
            btn_call.setOnClickListener(null);
        }
        else
        {
            btn_call.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.btn_call, 0, 0);
            btn_call.setTextColor(Color.parseColor("#FFFFFF"));
            btn_call.setOnClickListener(btnClickListener);
        }

        // The signed-in user's own post shows only the delete button. Its listener is attached
        // only here, and the else branch hides the button with GONE.
        if(item.getUserid().equals(MainApplication.GetUserID()))
        {
            btn_call.setVisibility(View.GONE);
            btn_chat.setVisibility(View.GONE);
            btn_del .setVisibility(View.VISIBLE);
            
            btn_del.setTag(position);
            btn_del.setOnClickListener(btnClickListener);
        }
        else
        {
            btn_call.setVisibility(View.VISIBLE);
            btn_chat.setVisibility(View.VISIBLE);
            btn_del .setVisibility(View.GONE);
        }

        return convertView;
    }

}
