package com.syvanor.jellycam.activity.more;

public class FriendListItem {
    private String mIndex;
    private String mUserid;
    private String mNickName;
    private String mAge;
    private String mSex;
    private String mLocation;
    private String mProfileMsg;
    private String mProfileImgUrl;
    private String mProfileImgConfirm;

    private String mDistance;
    private String mLatitude;
    private String mLongitude;
    private String mCountry;

    public boolean mModify;

    public FriendListItem(String index,
                          String userid,
                          String nickName,
                          String userAge,
                          String userSex,
                          String userLocation,
                          String profileMsg,
                          String profileImgUrl,
                          String latitude,
                          String longitude,
                          String userCountry,
                          String profileImgConfirm) {
        this.mIndex = index;
        this.mUserid = userid;
        this.mNickName = nickName;
        this.mAge = userAge;
        this.mSex = userSex;
        this.mLocation = userLocation;
        this.mProfileMsg = profileMsg;
        this.mProfileImgUrl = profileImgUrl;
        this.mLatitude = latitude;
        this.mLongitude = longitude;

        this.mModify = false;
        this.mCountry = userCountry;
        this.mProfileImgConfirm = profileImgConfirm;
    }

    public String getProfileImgConfirm() { return this.mProfileImgConfirm; }

    public String getCountry() { return this.mCountry; }

    public String getIndex() {
        return this.mIndex;
    }

    public String getUserid() {
        return this.mUserid;
    }

    public String getNickName() {
        return this.mNickName;
    }

    public String getAge() {
        return this.mAge;
    }

    public String getSex() {
        return this.mSex;
    }

    public String getLocation() {
        return this.mLocation;
    }

    public String getProfileMsg() {
        return this.mProfileMsg;
    }

    public String getProfileImgUrl() {
        return this.mProfileImgUrl;
    }

    public String getDistance() { return this.mDistance; }

    public String getLatitude() {
        return this.mLatitude;
    }

    public String getLongitude() {
        return this.mLongitude;
    }
}
