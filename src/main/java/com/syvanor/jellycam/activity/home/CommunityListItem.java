/*
 * Holds one community post entry as strings: the author's profile data, the post text and photo
 * URL, hit and recommendation counters, chat and video values, and coordinates. All values arrive
 * through the constructor and are read only through getters. There are no setters, so changing any
 * field means building a new item.
 */
package com.syvanor.jellycam.activity.home;

public class CommunityListItem {

    private String mIndex;
    private String mUserid;
    private String mNickName;
    private String mSex;
    private String mAge;
    private String mLocation;
    private String mDistance;
    private String mContent;
    private String mPhotoImgUrl;
    /**
     * There are two separate confirm values. mImgConfirm is passed next to the post photo URL, and
     * mProfileImgConfirm is passed next to the profile image URL, so keep them distinct when
     * wiring the constructor.
     */
    private String mImgConfirm;
    private String mDate;
    /**
     * Counters are stored as text, so any sorting or arithmetic on hits or recommendations needs
     * the caller to parse them first.
     */
    private String mHitCount;
    private String mRecommend;
    private String mAllowChat;
    private String mCondition;
    private String mBefore;
    private String mProfileImgUrl;
    private String mProfileImgConfirm;
    private String mLatitude;
    private String mLongitude;
    private String mCountry;
    private String mAllowVideo;
    private String mStateVideo;


    /**
     * The parameter imgConfirm is stored in mImgConfirm. latitude and longitude are
     * assigned before before, but that has no effect because every assignment is independent.
     */
    public CommunityListItem(String index, String userid, String nickname, String sex, String age, String location, String content, String imgurl, String imgConfirm, String date, String hitcount, String recommend, String allowChat, String condition, String before, String profileImgUrl, String profileImgConfirm, String latitude, String longitude,String country,String allowVideo,String stateVideo) {
        // Every argument is stored unchanged, null included. All 22 parameters are Strings, so
        // swapping two arguments at a call site still compiles; keep call sites in exactly this
        // order.
        this.mIndex = index;
        this.mUserid = userid;
        this.mNickName = nickname;
        this.mSex = sex;
        this.mAge = age;
        this.mLocation = location;
        this.mContent = content;
        this.mPhotoImgUrl = imgurl;
        this.mImgConfirm = imgConfirm;
        this.mDate = date;
        this.mHitCount = hitcount;
        this.mRecommend = recommend;
        this.mAllowChat = allowChat;
        this.mCondition = condition;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mBefore = before;
        this.mProfileImgUrl = profileImgUrl;
        this.mProfileImgConfirm = profileImgConfirm;
        this.mCountry = country;
        this.mAllowVideo = allowVideo;
        this.mStateVideo = stateVideo;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getAllowVideo() {
        return mAllowVideo;
    }

    public String getStateVideo() {
        return mStateVideo;
    }

    public String getIndex() {
        return mIndex;
    }

    public String getUserid() {
        return mUserid;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getSex() {
        return mSex;
    }

    public String getAge() {
        return mAge;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getDistance() {
        return mDistance;
    }

    public String getContent() {
        return mContent;
    }

    public String getPhotoImgUrl() {
        return mPhotoImgUrl;
    }

    public String getImgConfirm() {
        return mImgConfirm;
    }

    /**
     * Returns the date text as given to the constructor, with no formatting. getBefore returns a
     * separately supplied string.
     */
    public String getDate() {
        return mDate;
    }

    public String getHitCount() {
        return mHitCount;
    }

    public String getRecommend() {
        return mRecommend;
    }

    public String getAllowChat() {
        return mAllowChat;
    }

    public String getCondition() {
        return mCondition;
    }

    public String getBefore() {
        return mBefore;
    }

    public String getProfileImgUrl() {
        return mProfileImgUrl;
    }

    public String getProfileImgConfirm() {
        return mProfileImgConfirm;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }
}
