/*
 * Wraps one SharedPreferences file with typed put and getValue overloads for String, Boolean and
 * int. Every instance opens the same file, named after this class. Each write calls commit, so it
 * is saved before the method returns. Each read returns the supplied default when the key is
 * absent or holds a different type. The overloads with a mode argument use that mode for the
 * single call; the others use mMode.
 */
package com.syvanor.jellycam.commonlib;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceMgr {
	/**
	 * The canonical class name is the same for every instance, so all PreferenceMgr objects read
	 * and write one shared file.
	 */
	private final String PREF_NAME = PreferenceMgr.class.getCanonicalName();
	/**
	 * The context is static and shared by all instances, and each constructor overwrites it. Every
	 * existing instance therefore uses the context passed most recently.
	 */
	static Context mContext;
	/**
	 * The string values, not the field names, are the stored keys, so editing a value makes data
	 * already saved under the old key unreachable.
	 */
	public final String PREF_ISAUTOLOGIN = "PREF_ISAUTOLOGIN";
	public final String PREF_PID = "PREF_PID";
	public final String PREF_ID = "PREF_ID";
	public final String PREF_PUSHKEY = "PREF_PUSHKEY";
	public final String PREF_PROFILEIMGURL = "PREF_PROFILEEIMGURL";
	public final String PREF_NICKNAME = "PREF_NICKNAME";
	public final String PREF_AGE = "PREF_AGE";
	public final String PREF_POINT = "PREF_POINT";
	public final String PREF_SEX = "PREF_SEX";
	public final String PREF_COUNTRY = "PREF_COUNTRY";
	public final String PREF_LOCATION = "PREF_LOCATION";
	public final String PREF_CITY1 = "PREF_CITY1";
	public final String PREF_CITY2 = "PREF_CITY2";
	public final String PREF_LONGITUDE = "PREF_LONGITUDE";
	public final String PREF_LATITUDE = "PREF_LATITUDE";
	public final String PREF_AUTHKEY = "PREF_AUTHKEY";
	public final String PREF_PAYABLE = "PREF_PAYABLE";
	public final String PREF_GIFTALLOW = "PREF_GIFTALLOW";
	public final String PREF_VIDEOALLOW = "PREF_VIDEOALLOW";
	public final String PREF_READY_TIME = "PREF_READY_TIME";
	public final String PREF_RANK_WEEK_POINT = "PREF_RANK_WEEK_POINT";
    public final String PREF_RANK_DAILY_POINT = "PREF_RANK_DAILY_POINT";
    public final String PREF_BALLOON_LIST = "PREF_BALLOON_LIST";
    public final String PREF_BALLOON_POINT = "PREF_BALLOON_POINT";

    public final String PREF_VIDEO_PRICE = "PREF_VIDEO_PRICE";
    public final String PREF_AUDIO_PRICE = "PREF_AUDIO_PRICE";
    public final String PREF_CHAT_PRICE = "PREF_CHAT_PRICE";
    public final String PREF_PHOTO_PRICE = "PREF_PHOTO_PRICE";
    public final String PREF_VIDEO_REWARD = "PREF_VIDEO_REWARD";
    public final String PREF_AUDIO_REWARD = "PREF_AUDIO_REWARD";
    public final String PREF_CHAT_REWARD = "PREF_CHAT_REWARD";
    public final String PREF_PHOTO_REWARD = "PREF_PHOTO_REWARD";

    public final String PREF_AGENT_GIRL = "PREF_AGENT_GIRL";
    public final String RTC_SERVER_INFO = "RTC_SERVER_INFO";
    public final String TIME_PAYCALL = "TIME_PAYCALL";
    public final String VCHAT_DELAY_SEC = "VCHAT_DELAY_SEC";
    public final String LIVE_LIST_MODE = "LIVE_LIST_MODE";
    public final String FIRST_EXECUTE = "FIRST_EXECUTE";
    public final String PREF_GOOGLE_ADID = "PREF_GOOGLE_ADID";

	/**
	 * Defaults to 0, the value of Context.MODE_PRIVATE; only the two-argument constructor changes
	 * it.
	 */
	int mMode = 0; 
	
	public PreferenceMgr(Context context ) {
		mContext = context;
	}
	
	public PreferenceMgr(Context context, int mode) {
		mContext = context;
		mMode = mode;
	}

	/**
	 * commit writes synchronously on the calling thread, and its boolean success result is
	 * ignored.
	 */
	public void put(String key,String value) {
		SharedPreferences.Editor editor= mContext.getSharedPreferences(PREF_NAME, mMode).edit();
		editor.putString(key,value);
		editor.commit();
	}
	
	/**
	 * A null value throws NullPointerException when it is unboxed for putBoolean; there is no
	 * catch here.
	 */
	public void put(String key,Boolean value) {
		SharedPreferences.Editor editor= mContext.getSharedPreferences(PREF_NAME, mMode).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public void put(String key,int value) {
		SharedPreferences.Editor editor= mContext.getSharedPreferences(PREF_NAME, mMode).edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * getString throws ClassCastException when the key holds another type, and the catch turns
	 * that into the default. For example, after put(k, 5), getValue(k, "x") returns "x".
	 */
	public String getValue(String key,String defaultValue) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mMode);
		try {
			return prefs.getString(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public int getValue(String key,int defaultValue) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mMode);
		try {
			return prefs.getInt(key, defaultValue);
		} catch(Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * A null default throws while it is unboxed inside the try, so the catch returns that null.
	 */
	public Boolean getValue(String key,Boolean defaultValue) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mMode);
		try {
			return prefs.getBoolean(key, defaultValue);
		} catch(Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * The mode given here applies only to this call and does not change mMode.
	 */
	public void put(String key,String value, int mode) {
		SharedPreferences.Editor editor= mContext.getSharedPreferences(PREF_NAME, mode).edit();
		editor.putString(key,value);
		editor.commit();
	}
	
	public void put(String key,Boolean value, int mode) {
		SharedPreferences.Editor editor= mContext.getSharedPreferences(PREF_NAME, mode).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public void put(String key,int value, int mode) {
		SharedPreferences.Editor editor= mContext.getSharedPreferences(PREF_NAME, mode).edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public String getValue(String key,String defaultValue, int mode) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mode);
		try {
			return prefs.getString(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public int getValue(String key,int defaultValue, int mode) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mode);
		try {
			return prefs.getInt(key, defaultValue);
		} catch(Exception e) {
			return defaultValue;
		}
	}
	
	public Boolean getValue(String key,Boolean defaultValue, int mode) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, mode);
		try {
			return prefs.getBoolean(key, defaultValue);
		} catch(Exception e) {
			return defaultValue;
		}
	}
    
    /**
     * Removes every key in the file, including ones written through the mode overloads, and opens
     * the file with mMode.
     */
    public void clearPreference(){
    	SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_NAME, mMode).edit();
    	editor.clear();
    	editor.commit();
    }
}
