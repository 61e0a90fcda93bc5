/*
 * Holds one chat-room list entry as plain strings: the peer's profile details, the last memo, the
 * read count, flags and coordinates, all passed in through the constructor. Every value stays a
 * String, so numeric data such as the read count or the coordinates must be parsed by callers.
 * setReadCount is the only way to change a field after construction.
 */
package com.syvanor.jellycam.activity.home;

public class ChatRoomListItem {
    private String mMyid;
    private String mPeerId;
    private String mKind;
    private String mPeerNickName;
    private String mPeerSex;
    private String mPeerAge;
    private String mPeerLocation;
    private String mDistance;
    private String mPeerProfileImgUrl;
    private String mMemoContent;
    private String mDate;
    /**
     * This is the only field that can change after construction: setReadCount replaces it in
     * place, so the same item object can show a new count without being rebuilt.
     */
    private String mReadCount;
    private String mBefore;
    private String mIsFriend;
    private String mUlike;
    private String mAdminNoRead;
    private String mImgConfirm;

    /**
     * Coordinates are kept exactly as the strings supplied, and nothing here parses or
     * range-checks them, so a caller computing a distance must handle null or malformed text.
     */
    private String mLatitude;
    private String mLongitude;
    private String mPeerCountry;

    /**
     * Argument order differs from field order: mUlike and mAdminNoRead come before mIsFriend, so
     * callers must pass them in this signature's order. mMyid and mDate are stored but have no
     * getters.
     */
    public ChatRoomListItem(String mMyid, String mPeerId, String mKind, String mPeerNickName, String mPeerSex, String mPeerAge, String mPeerLocation, String mPeerProfileImgUrl, String mMemoContent, String mDate, String mReadCount, String mBefore, String mUlike, String mAdminNoRead, String mIsFriend, String mImgConfirm, String mLatitude, String mLongitude, String mPeerCountry) {
        this.mMyid = mMyid;
        this.mPeerId = mPeerId;
        this.mKind = mKind;
        this.mPeerNickName = mPeerNickName;
        this.mPeerSex = mPeerSex;
        this.mPeerAge = mPeerAge;
        this.mPeerLocation = mPeerLocation;
        this.mPeerProfileImgUrl = mPeerProfileImgUrl;
        this.mMemoContent = mMemoContent;
        this.mDate = mDate;
        this.mReadCount = mReadCount;
        this.mBefore = mBefore;
        this.mUlike = mUlike;
        this.mAdminNoRead = mAdminNoRead;
        this.mIsFriend = mIsFriend;
        this.mImgConfirm = mImgConfirm;
        this.mLatitude = mLatitude;
        this.mLongitude = mLongitude;
        this.mPeerCountry = mPeerCountry;
    }

    public String getPeerCountry() {
        return mPeerCountry;
    }

    public String getDistance() {
        return mDistance;
    }

    public String getImgConfirm() {
        return mImgConfirm;
    }

    public String getBefore() {
        return mBefore;
    }

    public String getPeerId() {
        return mPeerId;
    }

    public String getKind() {
        return mKind;
    }

    public String getPeerNickName() {
        return mPeerNickName;
    }

    public String getPeerSex() {
        return mPeerSex;
    }

    /**
     * Returns the mIsFriend field under the name getIsFriend.
     */
    public String getIsFriend() {
        return mIsFriend;
    }

    public String getPeerAge() {
        return mPeerAge;
    }

    public String getPeerLocation() {
        return mPeerLocation;
    }

    public String getPeerProfileImgUrl() {
        return mPeerProfileImgUrl;
    }

    public String getMemoContent() {
        return mMemoContent;
    }

    public String getReadCount() {
        return mReadCount;
    }

    public String getUlike() {
        return mUlike;
    }

    public String getAdminNoRead() {
        return mAdminNoRead;
    }

    /**
     * Stores the value unchecked: null or non-numeric text is kept as it is and returned by
     * getReadCount.
     */
    public void setReadCount(String count) {
        this.mReadCount = count;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }
}
