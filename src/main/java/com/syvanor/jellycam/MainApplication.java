/*
 * Runs app-wide setup when the process starts: it creates a notification channel and installs a
 * crash handler that logs and uploads the full cause chain of any uncaught exception, then passes
 * it on to the previous handler. It also creates one PreferenceMgr that many static getters and
 * setters share. Most user profile values pass through EncryptMgr.encrypt on write and
 * EncryptMgr.decrypt on read. Prices, rewards, rank thresholds, balloon settings and push times
 * are stored as plain strings with fixed defaults. An in-memory list of close notices and some
 * public timing fields are also kept as shared static state.
 */
package com.syvanor.jellycam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.syvanor.jellycam.commonlib.HttpService;
import com.syvanor.jellycam.commonlib.PreferenceMgr;
import com.syvanor.jellycam.encrypt.EncryptMgr;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class MainApplication extends MultiDexApplication {
    /**
     * Holds the handler that was installed before this class replaced it, so every crash can still
     * be handed on to it after upload.
     */
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;
    /**
     * Kept only in memory, so it is lost when the process restarts; clearNotice swaps in a new
     * list, so a list returned earlier by GetCloseNotice keeps its old entries.
     */
    private static ArrayList closeNotice = new ArrayList();

    private static PreferenceMgr mPref;
    public static long mLastVchatTime = 0;
    public static int mVTalkDelay = 10;

    public static long mLastTalkTime = 0;

    @Override
    public void onCreate() {
        initNotification();


        // Read before the replacement on the next line, otherwise the previous handler would be
        // lost and the delegation at the end of uncaughtException could not reach it.
        mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerApplication());

        // Every static accessor below dereferences mPref, so they can be used only after this
        // assignment has run.
        mPref = new PreferenceMgr(getApplicationContext());
        super.onCreate();
    }

    public void initNotification() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions notifications need no
        // channel, so nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Uses the same channel id on every launch; creating a channel whose id already exists
            // does not add a second one.
            NotificationChannel notificationChannel = new NotificationChannel("100", "name", importance);
            notificationChannel.setDescription("description");

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * An inner class rather than a static one, so it can call getApplicationContext and reach
     * mUncaughtExceptionHandler of the enclosing application.
     */
    class UncaughtExceptionHandlerApplication implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Log.e("uncaughtException", getStackTrace(e));

            // Sends the stored user id with the trace text; the listener ignores both the success
            // flag and the response.
            new HttpService(getApplicationContext(), "").sendCrashLog(GetUserID(), getStackTrace(e), new HttpService.ResponseListener() {
                @Override
                public void onResponseResult(Boolean success, String response) {

                }
            });

            // Hands the exception to the previous handler so the platform's normal crash handling
            // still takes place after logging and upload.
            mUncaughtExceptionHandler.uncaughtException(t, e);
        }
    }

    /**
     * Builds one string from the exception and each of its causes in turn; since printStackTrace
     * already prints "Caused by" sections, a chain A caused by B yields A's trace with B's
     * section, followed by B's trace again.
     */
    private String getStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Throwable t = throwable;
        while(t != null) {
            t.printStackTrace(pw);
            t = t.getCause();
        }

        String stacktrace = sw.toString();
        // The text has already been copied out of the StringWriter, so closing the writer here
        // does not affect the returned string.
        pw.close();
        return stacktrace;
    }

    public static void addCloseNotice(String str) {
        closeNotice.add(str);
    }

    public static ArrayList GetCloseNotice() {
        return closeNotice;
    }

    public static void clearNotice() {
        closeNotice = new ArrayList();
    }

    public static void SetUserPushKey(String _value) {
        // The push key, id and profile image url are written and read with MODE_MULTI_PROCESS,
        // unlike the other encrypted entries; the getters must pass the same value.
        mPref.put("PREF_PUSHKEY", EncryptMgr.encrypt(_value), MODE_MULTI_PROCESS);
    }

    public static void SetUserNickName(String _value) {
        // Stored as plain text, unlike the other profile values, so GetUserNickName reads it back
        // without decrypting.
        mPref.put("PREF_NICKNAME", _value);
    }

    public static void SetUserAge(String _value) {
        mPref.put("PREF_AGE", EncryptMgr.encrypt(_value));
    }

    public static void SetUserLocation(String _value) {
        mPref.put("PREF_LOCATION", EncryptMgr.encrypt(_value));
    }

    public static void setUserId(String _value) {
        mPref.put("PREF_ID", EncryptMgr.encrypt(_value), MODE_MULTI_PROCESS);
    }

    public static void SetUserPoint(String _value) {
        mPref.put("PREF_POINT", EncryptMgr.encrypt(_value));
    }

    public static void SetUserSex(String _value) {
        mPref.put("PREF_SEX", EncryptMgr.encrypt(_value));
    }

    public static void SetUserCountry(String _value) {
        mPref.put("PREF_COUNTRY", EncryptMgr.encrypt(_value));
    }

    public static void SetAuthKey(String _value) {
        mPref.put("PREF_AUTHKEY", EncryptMgr.encrypt(_value));
    }

    public static void SetPayable(String _value) {
        mPref.put("PREF_PAYABLE", EncryptMgr.encrypt(_value));
    }

    public static void SetUserProfileImgUrl(String _value) {
        mPref.put("PREF_PROFILEEIMGURL", EncryptMgr.encrypt(_value), MODE_MULTI_PROCESS);
    }

    public static String GetUserID() {
        // Reads with MODE_MULTI_PROCESS to match the mode setUserId writes with; when no id has
        // been stored, the empty default is passed to decrypt.
        return EncryptMgr.decrypt(mPref.getValue("PREF_ID", "", MODE_MULTI_PROCESS));
    }
    public static String GetUserPushKey() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_PUSHKEY", "", MODE_MULTI_PROCESS));
    }
    public static String GetUserProfileImgUrl() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_PROFILEEIMGURL", "", MODE_MULTI_PROCESS));
    }
    public static String GetUserNickName() {
        return mPref.getValue("PREF_NICKNAME", "");
    }

    public static String GetUserAge() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_AGE", ""));
    }

    public static String GetUserLocation() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_LOCATION", ""));
    }

    /**
     * Reads and decrypts the value under PREF_CITY1; the empty default is used when nothing is
     * stored there.
     */
    public static String GetUserCity1() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_CITY1", ""));
    }

    public static String GetUserCity2() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_CITY2", ""));
    }

    public static String GetUserLongitude() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_LONGITUDE", ""));
    }

    public static String GetUserLatitude() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_LATITUDE", ""));
    }

    public static void SetUserLatitude(String _value) {
        mPref.put("PREF_LATITUDE", EncryptMgr.encrypt(_value));
    }

    public static void SetUserLongitude(String _value) {
        mPref.put("PREF_LONGITUDE", EncryptMgr.encrypt(_value));
    }

    public static String GetUserPoint() {
        // When the key is absent, the plain default "0" is passed to decrypt instead of an
        // encrypted value; GetUserSex, GetUserCountry and GetUserVideoAllow below behave the same
        // way with their own defaults.
        return EncryptMgr.decrypt(mPref.getValue("PREF_POINT", "0"));
    }

    public static String GetUserSex() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_SEX", "m"));
    }

    public static String GetUserCountry() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_COUNTRY", "kr"));
    }

    public static String GetAuthKey() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_AUTHKEY", ""));
    }

    public static String GetPayable() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_PAYABLE", ""));
    }

    public static String GetUserGiftAllow() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_GIFTALLOW", ""));
    }

    public static String GetUserVideoAllow() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_VIDEOALLOW", "Y"));
    }

    public static void setUserGiftAllow(String allow) {
        mPref.put("PREF_GIFTALLOW" , EncryptMgr.encrypt(allow));
    }

    public static void setUserVideoAllow(String allow) {
        mPref.put("PREF_VIDEOALLOW" , EncryptMgr.encrypt(allow));
    }

    public static void setWaitingTime(String sec) {
        // Stored unencrypted as a string; getWaitingTime returns "10" until a value is set, and
        // callers must parse it.
        mPref.put("PREF_READY_TIME", sec);
    }

    public static String getWaitingTime() {
        return mPref.getValue("PREF_READY_TIME", "10");
    }

    public static void setRankWeekPoint(String point) {
        mPref.put("PREF_RANK_WEEK_POINT", point);
    }

    public static String getRankWeekPoint() {
        // The default is a colon-separated string of three values; it is stored as plain text, and
        // callers must split it.
        return mPref.getValue("PREF_RANK_WEEK_POINT", "30000:20000:10000");
    }

    public static void setRankDailyPoint(String point) {
        mPref.put("PREF_RANK_DAILY_POINT", point);
    }

    public static String getRankDailyPoint() {
        return mPref.getValue("PREF_RANK_DAILY_POINT", "10000:5000:3000");
    }

    public static void setBalloonList(String list) {
        mPref.put("PREF_BALLOON_LIST", list);
    }

    public static void setBalloonPoint(String point) {
        mPref.put("PREF_BALLOON_POINT", point);
    }

    public static void setPushRecvTime(String id, String time) {
        // The caller's id is used directly as the preference key, so each caller gets a separate
        // entry; PushControlActivity reads it back for the calling user and parses it as epoch
        // milliseconds.
        mPref.put(id, time);
    }

    public static String getPushRecvTime(String id) {
        // Returns an empty string when no time has been stored for this id.
        return mPref.getValue(id, "");
    }

    public static String getBalloonList() {
        // The default is a colon-separated list of six entries, returned as plain text.
        return mPref.getValue("PREF_BALLOON_LIST", "1:2:3:4:5:6");
    }

    public static String getBalloonPoint() {
        return mPref.getValue("PREF_BALLOON_POINT", "1");
    }

    public static void setVideoPrice(String price) {
        mPref.put("PREF_VIDEO_PRICE", price);
    }

    public static void setAudioPrice(String price) {
        mPref.put("PREF_AUDIO_PRICE", price);
    }

    public static void setChatPrice(String price) {
        mPref.put("PREF_CHAT_PRICE", price);
    }

    public static void setPhotoPrice(String price) {
        mPref.put("PREF_PHOTO_PRICE", price);
    }

    public static String getVideoPrice() {
        // Price and reward values are plain strings with fixed defaults; each getter returns its
        // default until the matching setter has stored a value.
        return mPref.getValue("PREF_VIDEO_PRICE", "900");
    }

    public static String getAudioPrice() {
        return mPref.getValue("PREF_AUDIO_PRICE", "600");
    }

    public static String getChatPrice() {
        return mPref.getValue("PREF_CHAT_PRICE", "100");
    }

    public static String getPhotoPrice() {
        return mPref.getValue("PREF_PHOTO_PRICE", "200");
    }

    public static void setVideoReward(String reward) {
        mPref.put("PREF_VIDEO_REWARD", reward);
    }

    public static void setAudioReward(String reward) {
        mPref.put("PREF_AUDIO_REWARD", reward);
    }

    public static void setChatReward(String reward) {
        mPref.put("PREF_CHAT_REWARD", reward);
    }

    public static void setPhotoReward(String reward) {
        mPref.put("PREF_PHOTO_REWARD", reward);
    }

    public static String getVideoReward() {
        return mPref.getValue("PREF_VIDEO_REWARD", "306");
    }

    public static String getAudioReward() {
        return mPref.getValue("PREF_AUDIO_REWARD", "204");
    }

    public static String getChatReward() {
        return mPref.getValue("PREF_CHAT_REWARD", "10");
    }

    public static String getPhotoReward() {
        return mPref.getValue("PREF_PHOTO_REWARD", "100");
    }

    public static String getGoogleADID() {
        return mPref.getValue("PREF_GOOGLE_ADID", "");
    }

    public static void setGoogleADID( String adid) {
        mPref.put("PREF_GOOGLE_ADID", adid);
    }

    public static void setAllowPermission() {
        // Only ever stores true; no method here sets the flag back to false, so getAllowPermission
        // returns false only until this has been called once.
        mPref.put("PREF_ALLOW_PERMISSION", true);
    }

    public static boolean getAllowPermission() {
        return mPref.getValue("PREF_ALLOW_PERMISSION", false);
    }

    public static void SetUserAgentGirl(String _value) {
        // Encrypted like most profile entries, so it must be read through GetUserAgentGirl to be
        // decrypted.
        mPref.put("PREF_AGENT_GIRL", EncryptMgr.encrypt(_value));
    }

    public static String GetUserAgentGirl() {
        return EncryptMgr.decrypt(mPref.getValue("PREF_AGENT_GIRL", ""));
    }
}
