/*
 * Holds one ranked user's record as strings. The constructor fills the record once and the getters
 * read it back. Counts, coordinates and flags all stay strings. setUserLike is the only method
 * that changes a value: it raises the like count in place, so a view already showing the count
 * needs to be redrawn to show the change.
 */
package com.syvanor.jellycam.activity.home;

public class RankingListItem
{
    // 멤버변수
    private String mIndex;      // index
    private String mUserid;     // id       (userid)
    private String mNickName;   // nickname (닉네임)
    private String mSex;        // sex      (성별)
    private String mAge;        // age      (나이)
    private String mLocation;   // location (location)
    private String mContent;    // content
    private String mPhotoImgUrl; // photo_url
    private String mDate;       // 등록날자
    private String mHitCount;   // hit_count        (방문수)
    private String mRecommend;  // recommend_count  (추천횟수)
    private String mAllowChat;  // allow_chat   (채팅허용)
    private String mCondition;  // condition
    private String mBefore;     // before   (몇시간전)
    private String mProfileImgUrl;  // 프로필이미지 url
    private String mUserLike;   // ulike    (좋아요 수)
    private String mPhotoImgConfirm;    // 이미지 인증
    private String mProfileImgConfirm;  // 프로필이미지 인증
    private String mStateVideo;      // 영상통화 상태
    private String mPoint;      // 포인트
    private String mPrevRank;      // 이전 랭킹
    private String mDistance;   // 거리
    private String mLatitude;
    private String mLongitude;
    private String mCountry;

    /**
     * Takes all 24 values by position. Every parameter is a String, so two swapped arguments still
     * compile and silently land in the wrong fields. Callers must keep this exact order: for
     * example, userstate comes right after pro_img_confirm, and preranking comes right after
     * point.
     */
    public RankingListItem(String index, String userid, String nickname, String sex, String age,
                           String location, String content, String photo_img_url, String date, String hit_count,
                           String recommend_count, String allow_chat, String condition, String before,
                           String profile_img_url, String ulike, String m_img_confirm, String pro_img_confirm, String userstate, String point, String preranking,
                           String latitude, String longitude, String country)
    {
        super();
        mIndex = index;
        mUserid = userid;
        mNickName = nickname;
        mSex = sex;
        mAge = age;
        mLocation = location;
        mContent = content;
        mPhotoImgUrl = photo_img_url;
        mDate = date;
        mHitCount = hit_count;
        mRecommend = recommend_count;
        mAllowChat = allow_chat;
        mCondition = condition;
        mBefore = before;
        mProfileImgUrl = profile_img_url;
        mUserLike = ulike;
        mPhotoImgConfirm = m_img_confirm;
        mProfileImgConfirm = pro_img_confirm;
        // The userstate argument is stored as the video call state returned by getStateVideo.
        mStateVideo = userstate;
        mPoint = point;
        // The preranking argument is what getPrevRank later returns.
        mPrevRank = preranking;
        // Latitude and longitude are kept as the strings given; nothing here parses or checks
        // them.
        mLatitude = latitude;
        mLongitude = longitude;
        mCountry = country;
    }

    public String getCountry()
    {
        return mCountry;
    }

    public String getIndex()
    {
        return mIndex;
    }
    public String getUserid()
    {
        return mUserid;
    }
    public String getNickName()
    {
        return mNickName;
    }
    public String getPrevRank()
    {
        return mPrevRank;
    }

    public String getSex()
    {
        return mSex;
    }
    public String getPoint()
    {
        return mPoint;
    }
    public String getAge()
    {
        return mAge;
    }
    public String getLocation()
    {
        return mLocation;
    }
    public String getContent()
    {
        return mContent;
    }
    public String getPhotoImgUrl()
    {
        return mPhotoImgUrl;
    }
    public String getDate()
    {
        return mDate;
    }
    public String getHitCount()
    {
        return mHitCount;
    }
    public String getRecommend()
    {
        return mRecommend;
    }
    public String getAllowChat()
    {
        return mAllowChat;
    }
    public String getCondition()
    {
        return mCondition;
    }
    public String getBefore()
    {
        return mBefore;
    }
    public String getProfileImgUrl()
    {
        return mProfileImgUrl;
    }
    public String getUserLike()
    {
        return mUserLike;
    }
    public String getPhotoImgConfirm() { return mPhotoImgConfirm; }
    public String getProfileImgConfirm() { return mProfileImgConfirm; }
    public String getStateVideo() { return mStateVideo; }
    /**
     * Parses the stored like count, adds one and writes it back as text, so "12" becomes "13".
     * mUserLike must hold a plain integer: null, "" or other text makes Integer.parseInt throw
     * NumberFormatException and leaves the count unchanged. A count already at Integer.MAX_VALUE
     * wraps to a negative number.
     */
    public void setUserLike()
    {
        int nLike = Integer.parseInt(mUserLike);
        nLike++;
        mUserLike = nLike + "";
    }

    public String getDistance() { return mDistance; }
    public String getLatitude() { return mLatitude; }
    public String getLongitude() { return mLongitude; }

}
