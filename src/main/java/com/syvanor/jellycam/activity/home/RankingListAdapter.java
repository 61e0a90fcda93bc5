/*
 * Shows a ranking in a RecyclerView: a header at adapter position 0 holds the first three ranked
 * users, and one row follows for each remaining user. addListItem parses a JSON array string into
 * mItems, and removeListItem clears it. getItemCount and onBindViewHolder map adapter positions to
 * list indices so each user appears exactly once. Both holder types attach the same
 * caller-supplied click listener and tag each clickable user view with its index in mItems, so the
 * listener can fetch the user back through getItem. Points are shown with grouping separators, and
 * the country flag is a drawable looked up by the item's country value.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvanor.jellycam.R;
import com.syvanor.jellycam.view.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType; onCreateViewHolder inflates the header layout for 0
     * and the row layout for 1.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    private Activity activity;
    private LayoutInflater inflater = null;
    /**
     * Shared by every row and by the header. Row backgrounds and header profile images carry an
     * Integer tag holding their mItems index. The banner is attached without a tag.
     */
    private View.OnClickListener btnClickListener = null;
    /**
     * Ranked users in server order, so index 0 is rank 1. Indices 0 to 2 fill the header and index
     * 3 onward fill the rows.
     */
    public List<RankingListItem> mItems = new ArrayList<>();
    /**
     * Groups thousands and shows no decimals, e.g. 1234567 becomes "1,234,567" with an English
     * default locale, and 0 stays "0".
     */
    DecimalFormat df = new DecimalFormat("#,##0");

    public RankingListAdapter(Activity activity, String itemArray, View.OnClickListener listener) {
        this.activity = activity;
        btnClickListener = listener;
        // An empty string skips parsing, so the adapter starts with no users.
        if (!itemArray.equals(""))
            addListItem(itemArray, "");
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends one RankingListItem per object in the array, keeping any items already in mItems. It
     * does not notify the adapter, so callers must call notifyDataSetChanged themselves.
     */
    public void addListItem(String data, String condition) {
        try {
            // If data is not a JSON array, this throws straight into the empty catch and nothing
            // is added.
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);

                // Every key read here must be present, because getString throws JSONException for
                // a missing key. The catch then ends the loop, so users parsed before the bad
                // object stay added and the rest are dropped.
                RankingListItem item = new RankingListItem(object.getString("ind"), object.getString("id")
                        , object.getString("nickname"), object.getString("sex")
                        , object.getString("age"), object.getString("location"), object.getString("profile_msg")
                        , object.getString("profile_img_url"), ""
                        , "", "", "", "",
                        "", object.getString("profile_img_url"), object.getString("ulike"), "", object.getString("img_confirm"), object.getString("statevideo"),
                        object.getString("point"), object.getString("prev_rank"),
                        object.getString("latitude"), object.getString("longitude"), object.getString("country"));

                mItems.add(item);
            }

        } catch (JSONException e) {
        }
    }

    public void removeListItem() {
        // Removing every element of mItems from itself empties it. After the notify, getItemCount
        // returns 1, so only an empty header is drawn.
        mItems.removeAll(mItems);
        notifyDataSetChanged();
    }

    /**
     * Returns Object, so callers cast to RankingListItem. position must be a valid mItems index,
     * or List.get throws IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The final null is reached only for a view type other than these two, which
        // getItemViewType never produces.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rankinglist_item, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rankinglist_header, parent, false);
            return new HeaderViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows start at adapter position 1, so the offset of 2 skips the three header users:
        // position 1 binds mItems[3], which is shown as rank 4.
        if (holder instanceof ItemViewHolder) {
            // the first three items are shown in the header
            ((ItemViewHolder) holder).bind(position + 2);
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind();
        }
    }

    @Override
    public int getItemCount() {
        // Counts the header plus one row per user beyond the third. With 10 users this returns 8:
        // the header and rows for indices 3 to 9. With 3 or fewer users it returns 1, so only the
        // header is bound, with as many slots filled as there are users.
        if (mItems.size() >= 3) {
            return mItems.size() - 2;
        }
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header and every other position is a row.
        if (position == 0) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    /**
     * Holds the views of one rankinglist_item row. bind sets all of them again because
     * RecyclerView reuses a holder for other positions.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        CircleImageView imageCommunity;
        TextView textNickname;
        TextView textSexAge;
        TextView textPoint;
        TextView textCount;
        LinearLayout llyBack;
        ImageView ivCountry;

        public ItemViewHolder(View itemView) {
            super(itemView);

            llyBack = itemView.findViewById(R.id.lly_back);
            imageCommunity = itemView.findViewById(R.id.community_image);
            textNickname = itemView.findViewById(R.id.tv_nickName);
            textSexAge = itemView.findViewById(R.id.tv_sex_age);
            textPoint = itemView.findViewById(R.id.tv_point);
            textCount = itemView.findViewById(R.id.tv_count);
            ivCountry = itemView.findViewById(R.id.iv_country);
        }

        /**
         * pos is an index into mItems that onBindViewHolder has already shifted past the header
         * users.
         */
        public void bind(int pos) {

            // The fragment's listener reads this tag back and passes it to getItem to find the
            // clicked user.
            llyBack.setTag(pos);
            llyBack.setOnClickListener(btnClickListener);

            final RankingListItem data = mItems.get(pos);

            // Any sex value other than "f" gets the male default image.
            int defId;
            if ("f".equals(data.getSex()))
                defId = R.drawable.default_woman;
            else
                defId = R.drawable.default_man;

            textNickname.setText(data.getNickName());
            String strSex = "Female";
            // The label checks for "m" instead, so every value other than "m" is labelled Female.
            if (data.getSex().equals("m"))
                strSex = "Male";
            textSexAge.setText(strSex + "/" + data.getAge());
            // The shown rank is the one-based index, e.g. mItems[5] shows 6.
            textCount.setText((pos + 1) + "");

            // point must be a whole-number string, or Long.parseLong throws NumberFormatException.
            textPoint.setText(df.format(Long.parseLong(data.getPoint())));

            // The country value is used as a drawable resource name. getIdentifier returns 0 when
            // no drawable has that name, and getDrawable(0) throws Resources.NotFoundException,
            // which the catch turns into a hidden flag. INVISIBLE keeps the flag's space in the
            // layout.
            if (!TextUtils.isEmpty(data.getCountry())) {
                try {
                    Resources resources = activity.getResources();
                    Drawable drawable = resources.getDrawable(resources.getIdentifier(
                            data.getCountry(), "drawable", activity.getPackageName()));
                    ivCountry.setVisibility(View.VISIBLE);
                    ivCountry.setImageDrawable(drawable);
                } catch (Exception e) {
                    ivCountry.setVisibility(View.INVISIBLE);
                }
            } else {
                ivCountry.setVisibility(View.INVISIBLE);
            }

            imageCommunity.setVisibility(View.VISIBLE);
            // An unconfirmed ("0") or empty profile image falls back to the gendered default. No
            // network load is made in that case, and one still pending for the row's last item is
            // cancelled.
            Picasso.get().cancelRequest(imageCommunity);
            if (data.getProfileImgConfirm().equals("0") || TextUtils.isEmpty(data.getProfileImgUrl())) {
                imageCommunity.setImageResource(defId);
                return;
            }

            // fit() scales the image to the view's measured size and centerCrop fills it without
            // distortion. The gendered default shows until the download completes.
            Picasso.get().load(Uri.parse(data.getProfileImgUrl())).fit().centerCrop().placeholder(defId).into(imageCommunity);
        }
    }

    /**
     * Binds the top three users into fixed slots of rankinglist_header, so slot n shows
     * mItems[n-1].
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView ivBanner;

        CircleImageView ivProfile1;
        CircleImageView ivProfile2;
        CircleImageView ivProfile3;

        ImageView ivCountry1;
        ImageView ivCountry2;
        ImageView ivCountry3;

        TextView tvPoint1;
        TextView tvPoint2;
        TextView tvPoint3;

        TextView tvNick1;
        TextView tvNick2;
        TextView tvNick3;

        TextView tvSexAge1;
        TextView tvSexAge2;
        TextView tvSexAge3;

        LinearLayout llyPoint1;
        LinearLayout llyPoint2;
        LinearLayout llyPoint3;

        LinearLayout llyInfo1;
        LinearLayout llyInfo2;
        LinearLayout llyInfo3;

        public HeaderViewHolder(View view) {
            super(view);

            ivBanner = view.findViewById(R.id.iv_banner);
            ivProfile1 = view.findViewById(R.id.iv_profile_1);
            ivProfile2 = view.findViewById(R.id.iv_profile_2);
            ivProfile3 = view.findViewById(R.id.iv_profile_3);

            ivCountry1 = view.findViewById(R.id.iv_country_1);
            ivCountry2 = view.findViewById(R.id.iv_country_2);
            ivCountry3 = view.findViewById(R.id.iv_country_3);

            tvPoint1 = view.findViewById(R.id.tv_point_1);
            tvPoint2 = view.findViewById(R.id.tv_point_2);
            tvPoint3 = view.findViewById(R.id.tv_point_3);

            tvNick1 = view.findViewById(R.id.tv_nickName_1);
            tvNick2 = view.findViewById(R.id.tv_nickName_2);
            tvNick3 = view.findViewById(R.id.tv_nickName_3);

            tvSexAge1 = view.findViewById(R.id.tv_sex_age_1);
            tvSexAge2 = view.findViewById(R.id.tv_sex_age_2);
            tvSexAge3 = view.findViewById(R.id.tv_sex_age_3);

            llyPoint1 = view.findViewById(R.id.lly_point_1);
            llyPoint2 = view.findViewById(R.id.lly_point_2);
            llyPoint3 = view.findViewById(R.id.lly_point_3);
            llyInfo1 = view.findViewById(R.id.lly_info_1);
            llyInfo2 = view.findViewById(R.id.lly_info_2);
            llyInfo3 = view.findViewById(R.id.lly_info_3);
        }

        public void bind() {

            // The fragment's listener recognises the banner by its view id, not by a tag.
            ivBanner.setOnClickListener(btnClickListener);

            // Every slot is cleared first so a reused header keeps no image, listener or visible
            // info from an earlier, longer list. The checks below then refill only the slots that
            // have a user; with 2 users, slot 3 stays hidden.
            ivProfile1.setImageDrawable(null);
            ivProfile2.setImageDrawable(null);
            ivProfile3.setImageDrawable(null);

            ivProfile1.setOnClickListener(null);
            ivProfile2.setOnClickListener(null);
            ivProfile3.setOnClickListener(null);

            llyPoint1.setVisibility(View.INVISIBLE);
            llyPoint2.setVisibility(View.INVISIBLE);
            llyPoint3.setVisibility(View.INVISIBLE);

            llyInfo1.setVisibility(View.INVISIBLE);
            llyInfo2.setVisibility(View.INVISIBLE);
            llyInfo3.setVisibility(View.INVISIBLE);


            if (mItems.size() > 0) {
                llyPoint1.setVisibility(View.VISIBLE);
                llyInfo1.setVisibility(View.VISIBLE);

                headerBind(mItems.get(0), 0, tvNick1, tvSexAge1, tvPoint1, ivProfile1, ivCountry1);
            }

            if (mItems.size() > 1) {
                llyPoint2.setVisibility(View.VISIBLE);
                llyInfo2.setVisibility(View.VISIBLE);

                headerBind(mItems.get(1), 1, tvNick2, tvSexAge2, tvPoint2, ivProfile2, ivCountry2);
            }

            if (mItems.size() > 2) {
                llyPoint3.setVisibility(View.VISIBLE);
                llyInfo3.setVisibility(View.VISIBLE);

                headerBind(mItems.get(2), 2, tvNick3, tvSexAge3, tvPoint3, ivProfile3, ivCountry3);
            }
        }

        /**
         * Fills one header slot. position is the user's mItems index (0 to 2) and becomes the
         * profile image's tag for the click listener.
         */
        private void headerBind(RankingListItem data, int position, TextView nick, TextView sex_age, TextView point, CircleImageView pro, ImageView flag) {

            int defId;

            pro.setTag(position);
            pro.setOnClickListener(btnClickListener);

            if ("f".equals(data.getSex()))
                defId = R.drawable.default_woman;
            else
                defId = R.drawable.default_man;

            nick.setText(data.getNickName());
            String strSex = "Female";
            if (data.getSex().equals("m"))
                strSex = "Male";
            sex_age.setText(strSex + "/" + data.getAge());

            // Uses the same format and the same whole-number requirement as the row's point text.
            point.setText(df.format(Long.parseLong(data.getPoint())));

            // Same flag lookup as in the row: an unknown name or an empty country hides the flag.
            if (!TextUtils.isEmpty(data.getCountry())) {
                try {
                    Resources resources = activity.getResources();
                    Drawable drawable = resources.getDrawable(resources.getIdentifier(
                            data.getCountry(), "drawable", activity.getPackageName()));
                    flag.setVisibility(View.VISIBLE);
                    flag.setImageDrawable(drawable);
                } catch (Exception e) {
                    flag.setVisibility(View.INVISIBLE);
                }
            } else {
                flag.setVisibility(View.INVISIBLE);
            }

            pro.setVisibility(View.VISIBLE);

            // Cancels any download still aimed at this image, so an older request cannot later
            // replace the default or the new picture.
            Picasso.get().cancelRequest(pro);
            if (data.getProfileImgConfirm().equals("0") || TextUtils.isEmpty(data.getProfileImgUrl())) {
                pro.setImageResource(defId);
                return;
            }

            Picasso.get().load(Uri.parse(data.getProfileImgUrl())).fit().centerCrop().placeholder(defId).into(pro);
        }

    }
}
