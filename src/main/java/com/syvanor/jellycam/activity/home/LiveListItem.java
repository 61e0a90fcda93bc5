/*
 * Holds one row of the live list as twelve parallel String arrays, handed in by the constructor
 * and read back unchanged through one getter each. A caller assembles one user by reading slot i
 * from several getters; nothing here checks that the arrays have equal length, so i must be in
 * range for every array read.
 */
package com.syvanor.jellycam.activity.home;

/**
 * One live-list row: up to three users held as parallel arrays, slot i of every array belonging
 * to the same user. Only the arrays the list reads back are kept.
 */
public class LiveListItem
{
    /**
     * Arrays are stored and returned by reference, so later changes made to them by the
     * constructor's caller or by a getter's caller show through every later read.
     */
    private String[] mIndex;
    private String[] mUserid;
    private String[] mNickName;
    private String[] mSex;
    private String[] mAge;
    private String[] mLocation;
    private String[] mDistance;
    private String[] mProfileImgUrl;
    private String[] mProfileMsg;
    private String[] mCountry;
    private String[] mStatevideo;
    private String[] mProfileImgConfirm;

    /**
     * The parameters are positional and all String[], so swapped arguments still compile; only the
     * assignments below decide which array each getter returns.
     */
    public LiveListItem(String[] index, String[] userid, String[] nickname, String[] sex, String[] age,
                        String[] latitude, String[] longitude, String[] location, String[] distance,
                        String[] sprofile_msg, String[] regdate, String[] expiration_time, String[] ps_token,
                        String[] favorite_id, String[] before, String[] profile_img_url, String[] profile_msg,
                        String[] ulike, String[] country, String[] statevideo, String[] img_confirm)
    {
        mIndex = index;
        mUserid = userid;
        mNickName = nickname;
        mSex = sex;
        mAge = age;
        mLocation = location;
        mDistance = distance;
        mProfileImgUrl = profile_img_url;
        mProfileMsg = profile_msg;
        mCountry = country;
        mStatevideo = statevideo;
        mProfileImgConfirm = img_confirm;
    }

    public String[] getIndex() { return mIndex; }
    public String[] getUserid() { return mUserid; }
    public String[] getNickName() { return mNickName; }
    public String[] getSex() { return mSex; }
    public String[] getAge() { return mAge; }
    public String[] getLocation() { return mLocation; }
    public String[] getDistance() { return mDistance; }
    public String[] getProfileImgUrl() { return mProfileImgUrl; }
    /** The profile message ("profile_msg"), shown as the user's content. */
    public String[] getContent() { return mProfileMsg; }
    public String[] getCountry() { return mCountry; }
    public String[] getUserVideoState() { return mStatevideo; }
    public String[] getProfileImgConfirm() { return mProfileImgConfirm; }
}
