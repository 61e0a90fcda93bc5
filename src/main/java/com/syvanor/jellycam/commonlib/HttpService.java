/*
 * Wraps the app's server API as one method per operation, each building a form of named fields and
 * sending it by POST to a PHP endpoint under BASE_URL. Most methods go through postenc, which
 * turns the form into its URL-encoded text, encrypts that with EncryptMgr and sends it as a single
 * field q. postupload does the same and adds an image file in a multipart body, while the two
 * popup notice methods call post directly with their fields unencrypted. Every request is queued
 * asynchronously on the instance's OkHttpClient, and its outcome reaches the caller only through a
 * ResponseListener. Replies that look like Base64 are decrypted before delivery, and an Activity
 * context receives listener calls on its UI thread.
 */
package com.syvanor.jellycam.commonlib;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.encrypt.EncryptMgr;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * Keeps no per-request state besides the client and the context, so one instance can have several
 * calls in flight at once, each reporting to its own listener.
 */
public class HttpService {

    /**
     * Shared by every request this instance sends. It is created once in the constructor, so all
     * calls made through the same HttpService reuse its connection pool and dispatcher.
     */
    private OkHttpClient client;
    /**
     * Supplies device values through Utils and decides where replies are delivered: when it is an
     * Activity, listener calls are posted to its UI thread, and for any other Context they run on
     * OkHttp's callback thread.
     */
    private Context mContext;

    public static String HTTP_APPRTC_URL = "http://appr.tc/";
    /**
     * Computed once when the class loads, from HTTP_DOMAIN plus the API path, so changing the
     * jellycam.server property afterwards has no effect unless this field is reassigned.
     * getAbsoluteUrl reads it on every request. Example: a domain d and the relative name
     * api_login.php give d/apiv1/api_login.php.
     */
    public static String BASE_URL = HTTP_DOMAIN() + "/apiv1/";

    /**
     * Decides whether a reply body is encrypted text to decrypt or plain text to pass through. A
     * string qualifies only if its length is a multiple of four and it consists of at least one
     * Base64 alphabet character followed by at most two '=' padding characters.
     */
    public static boolean isBase64(String str) {
        // Examples: "abcd" and "ab==" pass. "abc" fails on length, and "ab c " fails because of
        // the space. A JSON reply such as {"r":1} fails because braces and quotes are outside the
        // alphabet. The empty string has length 0, which divides by 4, but the regex needs at
        // least one character, so it fails.
        if (str.length() % 4 == 0 && str.matches("^[A-Za-z0-9+/]+[=]{0,2}$")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Produces the text that postenc and postupload encrypt. For a FormBody this is the
     * URL-encoded name=value pairs joined by '&', in the order the fields were added.
     */
    private static String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            // Serialises the body into an in-memory okio Buffer. No network I/O happens here, and
            // the buffer is then read back as UTF-8.
            request.writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            // If serialising fails, this fixed text is returned in place of the form and is what
            // gets encrypted and sent.
            return "did not work";
        }
    }

    /**
     * Single callback for every request. isSuccess is true only when the server answered with a
     * 2xx status, and message is then the body, decrypted if it passed isBase64. On a transport
     * error or non-2xx status isSuccess is false and message is the exception's text.
     */
    public interface ResponseListener {
        void onResponseResult(Boolean isSuccess, String message);
    }

    /**
     * Builds a fresh OkHttpClient per instance. Requests are addressed through BASE_URL, not
     * through any value passed in here.
     */
    public HttpService(Context context, String baseUrl)
    {
        mContext = context;
        client = new OkHttpClient();
    }

    /**
     * Plain concatenation, so relativeUrl must not start with '/' or the URL gets a double slash
     * after the API path.
     */
    private String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    /**
     * Sends the device profile with type checkBlock to api_userInfo.php, the same endpoint that
     * regist, getRegisterInfo, updateProfile and others use; the server tells them apart by the
     * type field. imei comes from the caller here, while regist reads it through Utils.
     */
    public void checkBlock(String imei, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("type", "checkBlock")
                .add("appid", Common.APPID)
                .add("id", Common.APPID + Utils.getDeviceUUID(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .add("androidversion", android.os.Build.VERSION.RELEASE)
                .add("account_email", Utils.getGoogleAccount(mContext))
                .add("hp", Utils.getPhoneNumber(mContext))
                .add("hp_model", Build.MODEL)
                .add("imei", imei)
                .add("app_version", Utils.getVersionName(mContext))
                .build();
        postenc("api_userInfo.php", body, responseListener);
    }

    /**
     * Reports this install's version and package name for the app identified by APPID. No type
     * field is sent, so the endpoint api_appInfo.php alone selects the action.
     */
    public void updateInfo(final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .add("pkg_nm", mContext.getPackageName())
                .build();
        postenc("api_appInfo.php", body, responseListener);
    }

    /**
     * Logs in with the APPID+UUID account id and the push key stored in MainApplication. The reply
     * arrives through the listener only; nothing here stores a session.
     */
    public void login(final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("id", Common.APPID + Utils.getDeviceUUID(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .add("pkey", MainApplication.GetUserPushKey())
                .build();
        postenc("api_login.php", body, responseListener);
    }

    /**
     * Creates the account for this device. The caller supplies nickname, profile and demographic
     * fields, and device identity, phone number, account email, locale and version are added from
     * Utils and the system. sex goes out under the name gender and profile_msg_item under
     * profile_msg.
     */
    public void regist(String nickname, String profile_img_url, String profile_msg_item, String age, String country, String sex, String pid, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "regist")
                .add("id", Common.APPID + Utils.getDeviceUUID(mContext))
                .add("nickname", nickname)
                .add("profile_img_url", profile_img_url)
                .add("profile_msg", profile_msg_item)
                .add("age", age)
                .add("gender", sex)
                .add("location", country == null ? "" : country)
                .add("account_email", Utils.getGoogleAccount(mContext))
                .add("hp", Utils.getPhoneNumber(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .add("imei", Utils.getDeviceIMEI(mContext))
                .add("androidversion", android.os.Build.VERSION.RELEASE)
                .add("hp_model", Build.MODEL)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("pid", pid)
                .build();
        postenc("api_userInfo.php", body, responseListener);
    }

    /**
     * Asks api_userInfo.php for the stored registration data of the APPID+UUID account, using type
     * getregisterinfo.
     */
    public void getRegisterInfo(final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "getregisterinfo")
                .add("id", Common.APPID + Utils.getDeviceUUID(mContext))
                .build();
        postenc("api_userInfo.php", body, responseListener);
    }


    /**
     * Fetches one page of chat rooms for id. page is an int turned into decimal text by string
     * concatenation, so page 2 is sent as "2".
     */
    public void getChatRoomList(String id, int page, String isFriend, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("id", id)
                .add("page", page + "")
                .add("is_friend", isFriend)
                .add("type", "get_chat_room_v2")
                .build();
        postenc("api_chatInfo.php", body, responseListener);
    }

    /**
     * Reports a user. from is sent as id and to as report_id. This form carries no appid, unlike
     * most others.
     */
    public void sendReportLog(String from, String to, String content, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("id", from)
                .add("report_id", to)
                .add("content", content)
                .build();
        postenc("reportLog.php", body, responseListener);
    }


    /**
     * Sends a chat message with type send to api_chatInfo.php. send_message_style becomes kind and
     * appname becomes peerNick, and the locale string, for example en_US, goes as lang.
     */
    public void sendChatAPI(String id, String peer_id, String send_message_style, String pay_type, String message, String appname, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("id", id)
                .add("type", "send")
                .add("kind", send_message_style)
                .add("pay_type", pay_type)
                .add("peer_id", peer_id)
                .add("content", message)
                .add("peerNick", appname)
                .add("lang", Locale.getDefault().toString())
                .build();
        postenc("api_chatInfo.php", body, responseListener);
    }

    /**
     * Asks the server to push a notification to peerId. sendfcmtype is used as the type field, so
     * the caller picks the push kind, and the caller's sex and age are read from MainApplication
     * at call time.
     */
    public void sendFCM(String sendfcmtype, String nickname, String id, String callkind, String point, String peerId, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", sendfcmtype)
                .add("callnickname", nickname)
                .add("calluserid", id)
                .add("callkind", callkind)
                .add("callusersex", MainApplication.GetUserSex())
                .add("calluserage", MainApplication.GetUserAge())
                .add("friendUserId", peerId)
                .add("point", point)
                .build();
        postenc("api_fcmPush.php", body, responseListener);
    }

    /**
     * Records a video call start or end with type videostate_v2. The id field holds the logged-in
     * user's ID from MainApplication, and the id parameter is the peer and is sent as peerid.
     */
    public void sendVideoStartEnd(String kind, String id, String room_id, String req_res, String chat_type, String proc_time, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "videostate_v2")
                .add("id", MainApplication.GetUserID())
                .add("peerid", id)
                .add("room_id", room_id)
                .add("kind", kind)
                .add("req_res", req_res)
                .add("chat_type", chat_type)
                .add("proc_time", proc_time)
                .build();
        postenc("api_videoInfo.php", body, responseListener);
    }

    /**
     * Starts a video chat request with type send to api_videoInfo.php. pay_type is fixed at no and
     * content is sent empty.
     */
    public void sendVideoChat(String id, String peer_id, String mode, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "send")
                .add("id", id)
                .add("peer_id", peer_id)
                .add("kind", mode)
                .add("pay_type", "no")
                .add("content", "")
                .build();
        postenc("api_videoInfo.php", body, responseListener);
    }

    /**
     * Registers the push key for the logged-in user.
     */
    public void sendFcmKey(String fcmkey, final ResponseListener responseListener) {
        // Without an auth key the method returns without sending anything, and the listener is
        // never called, so callers cannot wait on a reply in that case.
        if (MainApplication.GetAuthKey() == null) {
            return;
        }

        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("auth_key", MainApplication.GetAuthKey())
                .add("type", "fcmkey")
                .add("pkey", fcmkey)
                .add("id", MainApplication.GetUserID())
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .build();
        postenc("api_videoInfo.php", body, responseListener);
    }


    /**
     * Stores a review of a video chat. w_ fields are the writer, r_ fields the reviewed user, and
     * v_ fields the room, its length in seconds and its mode. The form has no appid and goes to
     * its own endpoint.
     */
    public void insertChatReview(String w_id, String w_nic, String r_id, String r_nic, String review, String stars, String v_roomid, String v_seconds, String v_mode, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("w_id", w_id)
                .add("w_nic", w_nic)
                .add("r_id", r_id)
                .add("r_nic", r_nic)
                .add("review", review)
                .add("stars", stars)
                .add("v_roomid", v_roomid)
                .add("v_seconds", v_seconds)
                .add("v_mode", v_mode)
                .build();
        postenc("insertChatReview.php", body, responseListener);
    }


    /**
     * Files a report about a video chat partner, with the same writer, target and room field
     * layout as insertChatReview plus both users' sex, the report type and reason.
     */
    public void insertChatReport(String w_id, String w_nic, String w_sex, String r_id,
                                 String r_nic, String r_sex, String r_report, String r_reason, String v_roomid, String v_seconds, String v_mode,
                                 final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("w_id", w_id)
                .add("w_nic", w_nic)
                .add("w_sex", w_sex)
                .add("r_id", r_id)
                .add("r_nic", r_nic)
                .add("r_sex", r_sex)
                .add("r_reason", r_reason)
                .add("r_report", r_report)
                .add("v_roomid", v_roomid)
                .add("v_seconds", v_seconds)
                .add("v_mode", v_mode)
                .build();
        postenc("insertChatReport.php", body, responseListener);
    }

    /**
     * Accepts an incoming video call with type receive. room_id goes out as videosockid, and
     * peer_ind and peer_id fill peerid and calluserid; the receiving side's id and auth key come
     * from MainApplication.
     */
    public void receiveVideoChat(String peer_ind, String peer_name, String peer_id, String room_id, String call_kind, String mode, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("auth_key", MainApplication.GetAuthKey())
                .add("type", "receive")
                .add("kind", mode)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .add("id", MainApplication.GetUserID())
                .add("calluserid", peer_id)
                .add("videosockid", room_id)
                .add("callnickname", peer_name)
                .add("callkind", call_kind)
                .add("peerid", peer_ind)
                .build();
        postenc("api_videoInfo.php", body, responseListener);
    }

    /**
     * Sends a photo in chat. The fields are encrypted into q as in postenc, and the file at
     * image_path is attached under the name image_file_name, which is also sent inside the fields
     * as photo_name.
     */
    public void sendPhotoChat(String id, String peer_id, String image_file_name, String image_path, final ResponseListener responseListener) {

        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("auth_key", MainApplication.GetAuthKey())
                .add("id", id)
                .add("type", "send_photo")
                .add("peer_id", peer_id)
                .add("photo_name", image_file_name)
                .add("content", "")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .build();
        // new File only builds a path object. Whether the file exists and can be read is checked
        // later, when OkHttp writes the request body on its own thread.
        postupload("api_chatInfo.php", image_file_name, new File(image_path), body, responseListener);

    }

    /**
     * Leaves all chat rooms for id, using type chat_room_out_all with the auth key and device
     * fields.
     */
    public void chatRoomOutAll(String id, final ResponseListener responseListener) {

        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("auth_key", MainApplication.GetAuthKey())
                .add("id", id)
                .add("type", "chat_room_out_all")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .build();
        postenc("api_chatInfo.php", body, responseListener);

    }

    /**
     * Marks every chat room of id as read, using type chat_room_read_all.
     */
    public void chatRoomReadAll(String id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("auth_key", MainApplication.GetAuthKey())
                .add("id", id)
                .add("type", "chat_room_read_all")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .build();
        postenc("api_chatInfo.php", body, responseListener);

    }

    /**
     * Leaves the single chat room shared with peer_id, using type chat_room_out.
     */
    public void chatRoomOut(String id, String peer_id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("auth_key", MainApplication.GetAuthKey())
                .add("id", id)
                .add("peer_id", peer_id)
                .add("type", "chat_room_out")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .build();
        postenc("api_chatInfo.php", body, responseListener);
    }

    /**
     * Uploads a profile image for the APPID+UUID account, with mode sent as a field. fileUrl is a
     * local file path that postupload attaches under fileName.
     */
    public void uploadImage(String mode, String fileName, String fileUrl, final ResponseListener responseListener) {

        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("mode", mode)
                .add("id", Common.APPID + Utils.getDeviceUUID(mContext))
                .build();

        postupload("api_imageUpload.php", fileName, new File(fileUrl), body, responseListener);
    }

    /**
     * Updates the nickname, age and intro text for id. intro goes out as msg, and the sex
     * parameter is not placed in the form.
     */
    public void updateProfile(String id, String name, String age, String sex, String intro, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("type", "update_profile")
                .add("appid", Common.APPID)
                .add("auth_key", MainApplication.GetAuthKey())
                .add("id", id)
                .add("nickname", name)
                .add("age", age)
                .add("msg", intro)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .build();
        postenc("api_userInfo.php", body, responseListener);

    }

    /**
     * Fetches a page of talk posts filtered by location and condition, with type get_list_v2.
     */
    public void getTalkList(String longitude, String latitude, String country, String city1, String city2, String condition, String page, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "get_list_v2")
                .add("longitude", TextUtils.isEmpty(longitude) ? "0" : longitude)       // 위치찾기
                .add("latitude", TextUtils.isEmpty(latitude) ? "0" : latitude)
                .add("location", country == null ? "" : country)
                .add("city1", city1 == null ? "" : city1)
                .add("city2", city2 == null ? "" : city2)
                .add("condition", condition)
                .add("page", page)
                .build();
        postenc("api_talkInfo.php", body, responseListener);
    }

    /**
     * Fetches a page of the live list with type get_list_new_tap1. It applies the same coordinate
     * and location defaulting as getTalkList, adds the tab index as text, for example 0 becomes
     * "0", and adds three caller filters.
     */
    public void getLiveList(String longitude, String latitude, String country, String city1, String city2, String condition, String page, int tabposition, String filter1, String filter2, String filter3, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "get_list_new_tap1")
                .add("longitude", TextUtils.isEmpty(longitude) ? "0" : longitude)
                .add("latitude", TextUtils.isEmpty(latitude) ? "0" : latitude)
                .add("location", country == null ? "" : country)
                .add("city1", city1 == null ? "" : city1)
                .add("city2", city2 == null ? "" : city2)
                .add("condition", condition)
                .add("page", page)
                .add("tabposition", "" + tabposition)
                .add("filter1", filter1)
                .add("filter2", filter2)
                .add("filter3", filter3)
                .build();
        postenc("api_liveInfo.php", body, responseListener);
    }

    /**
     * Requests the ranking list for a sex and period from api_liveInfo.php.
     */
    public void get_Ranking_list(String sex, String period, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("sex", sex)
                .add("type", "get_ranking_list")
                .add("period", period)
                .build();
        postenc("api_liveInfo.php", body, responseListener);
    }

    /**
     * Requests the real-time ranking list for a user and gender. No type field is sent, so the
     * endpoint selects the action.
     */
    public void get_Recon_list(String uid, String gender, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("id", uid)
                .add("sex", gender)
                .build();
        postenc("getRankingRealTimeList.php", body, responseListener);
    }

    /**
     * Lists the users that id has marked (jjim), using type jjim_list on the shared notification
     * endpoint getNotiAreaList.php.
     */
    public void getJjimList(String id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("id", id)
                .add("type", "jjim_list")
                .build();
        postenc("getNotiAreaList.php", body, responseListener);
    }

    /**
     * Removes one marked peer. This form sends only id, peer_id and type, with no appid, to the
     * same endpoint.
     */
    public void deleteJjim(String id, String peer_id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("id", id)
                .add("peer_id", peer_id)
                .add("type", "jjim_delete")
                .build();
        postenc("getNotiAreaList.php", body, responseListener);
    }

    /**
     * Lists pending video call requests for id, using type video_req_list on getNotiAreaList.php.
     */
    public void getVideoAlarmList(String id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("id", id)
                .add("type", "video_req_list")
                .build();
        postenc("getNotiAreaList.php", body, responseListener);
    }

    /**
     * Deletes the video request from peer_id, using type video_req_delete; like deleteJjim it
     * sends no appid.
     */
    public void deleteVideoAlarm(String id, String peer_id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("id", id)
                .add("peer_id", peer_id)
                .add("type", "video_req_delete")
                .build();
        postenc("getNotiAreaList.php", body, responseListener);
    }

    /**
     * Marks peer_id as liked by id, using type set_user_like.
     */
    public void setUserLike(String id, String peer_id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "set_user_like")
                .add("id", id)
                .add("peer_id", peer_id)
                .build();
        postenc("api_liveInfo.php", body, responseListener);
    }

    /**
     * Fetches chat messages between myId and peerId inside an index window. first_message_index
     * and last_message_index are sent as first_ind and last_ind.
     */
    public void getChatContentsList(String myId, String peerId, String kind, String first_message_index, String last_message_index, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "get_chat")
                .add("id", myId)
                .add("peer_id", peerId)
                .add("kind", kind)
                .add("first_ind", first_message_index)
                .add("last_ind", last_message_index)
                .build();
        postenc("api_chatInfo.php", body, responseListener);
    }

    /**
     * Fetches the profile of peer_id. The peer's ID is sent under the field name id.
     */
    public void getProfileInfo(String peer_id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "get_profile_info")
                .add("id", peer_id)
                .build();
        postenc("api_userInfo.php", body, responseListener);
    }

    /**
     * Fetches the point balance for id, with the auth key and the locale, version and UUID fields.
     */
    public void getPointInfo(String id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("type", "get_point_info")
                .add("appid", Common.APPID)
                .add("auth_key", MainApplication.GetAuthKey())
                .add("id", id)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .build();
        postenc("api_userInfo.php", body, responseListener);
    }

    /**
     * Posts a talk entry with the author's nickname, sex and age. It applies the same coordinate
     * and location defaulting as getTalkList, and msg goes out as content.
     */
    public void writeTalk(String id, String nickname, String sex, String age, String longitude, String latitude, String location, String city1, String city2, String msg, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "write")
                .add("id", id)
                .add("nickname", nickname)
                .add("sex", sex)
                .add("age", age)
                .add("longitude", TextUtils.isEmpty(longitude) ? "0" : longitude)
                .add("latitude", TextUtils.isEmpty(latitude) ? "0" : latitude)
                .add("location", location == null ? "" : location)
                .add("city1", city1 == null ? "" : city1)
                .add("city2", city2 == null ? "" : city2)
                .add("content", msg)
                .build();
        postenc("api_talkInfo.php", body, responseListener);
    }

    /**
     * Deletes a live entry by its index ind, passing its stored file path as photo_url.
     */
    public void deleteVideo(String id, String ind, String filePath, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "delete")
                .add("id", id)
                .add("ind", ind)
                .add("photo_url", filePath)
                .build();
        postenc("api_liveInfo.php", body, responseListener);
    }

    /**
     * Deletes a talk entry with the same field set as deleteVideo but sent to api_talkInfo.php,
     * with photo_url empty because talk entries carry no file here.
     */
    public void deleteTalk(String id, String ind, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "delete")
                .add("id", id)
                .add("ind", ind)
                .add("photo_url", "")
                .build();
        postenc("api_talkInfo.php", body, responseListener);
    }

    /**
     * Uploads a crash log together with the model, OS release, version and locale.
     */
    public void sendCrashLog(String userId, String crashLog, final ResponseListener responseListener) {
        String id = userId;
        // Crashes can happen before any user ID exists, so a null ID is replaced by the marker
        // before_login, which keeps the form free of nulls.
        if (id == null) {
            id = "before_login";
        }
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("id", id)
                .add("log", crashLog)
                .add("hp_model", Build.MODEL)
                .add("androidversion", android.os.Build.VERSION.RELEASE)
                .add("app_version", Utils.getVersionName(mContext))
                .add("lang", Locale.getDefault().toString())
                .build();
        postenc("sendCrashLog.php", body, responseListener);
    }

    /**
     * Fetches terms text. kind is sent directly as the type field, so it selects which document
     * the server returns.
     */
    public void getTerms(String kind, final ResponseListener responseListener) {

        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", kind)
                .add("auth_key", MainApplication.GetAuthKey())
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .build();
        postenc("getTerms.php", body, responseListener);
    }

    /**
     * Records a daily attendance for userId at api_attendance.php.
     */
    public void attendance(String userId, final ResponseListener responseListener) {

        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("id", userId)
                .build();
        postenc("api_attendance.php", body, responseListener);
    }

    /**
     * Fetches the notice list for the given gender.
     */
    public void getNoticeList(String gender, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("gender", gender)
                .build();
        postenc("getNoticeList.php", body, responseListener);
    }

    /**
     * Fetches reviews for userId. Only the id field is sent.
     */
    public void getReviewList(String userId, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("id", userId)
                .build();
        postenc("api_otherInfo.php", body, responseListener);
    }

    /**
     * Fetches the gift catalogue. kind selects the request through the type field.
     */
    public void getGiftList(String kind, String code, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", kind)
                .add("code", code)
                .build();
        postenc("api_giftInfo.php", body, responseListener);
    }

    /**
     * Purchases a gift. The recipient goes out as mdn, and the buyer is the logged-in user from
     * MainApplication.
     */
    public void getGiftPurchase(String kind, String code, String receiveUserId, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", kind)
                .add("code", code)
                .add("mdn", receiveUserId)
                .add("id", MainApplication.GetUserID())
                .build();
        postenc("api_giftInfo.php", body, responseListener);
    }

    /**
     * Calls post directly instead of postenc, so these fields go out as plain form data and the
     * server must accept unencrypted input here. The reply still passes through the same Base64
     * check and decryption.
     */
    public void getPopupNoticeList(String gender, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("gender", gender)
                .add("auth_key", MainApplication.GetAuthKey())
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .build();
        post("getPopupNoticeList.php", body, responseListener);
    }

    /**
     * Same as getPopupNoticeList, including plain unencrypted fields, but aimed at a second
     * endpoint.
     */
    public void getPopupNoticeList2(String gender, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("gender", gender)
                .add("auth_key", MainApplication.GetAuthKey())
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .build();
        post("getPopupNoticeList2.php", body, responseListener);
    }

    /**
     * Submits a help desk ticket. subject goes out as title, and device, version and locale fields
     * are added.
     */
    public void writeHelpDesk(String id, String subject, String content, String email, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "write")
                .add("id", id)
                .add("title", subject)
                .add("content", content)
                .add("email", email)
                .add("hp_model", Build.MODEL)
                .add("androidversion", android.os.Build.VERSION.RELEASE)
                .add("app_version", Utils.getVersionName(mContext))
                .add("lang", Locale.getDefault().toString())
                .build();
        postenc("api_help.php", body, responseListener);
    }

    /**
     * Runs a point operation. The kind parameter fills the type field and type fills kind, so
     * callers must pass them in that crossed order. receiveId is sent as giftid.
     */
    public void pointProc(String kind, String type, String sendId, String receiveId, String pointCount, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", kind)
                .add("kind", type)
                .add("id", sendId)
                .add("giftid", receiveId)
                .add("point", pointCount)
                .build();
        postenc("api_pointInfo.php", body, responseListener);
    }

    /**
     * Runs a balloon operation with the same crossed kind and type mapping as pointProc. The count
     * is sent as balloon_count.
     */
    public void balloonProc(String kind, String type, String sendId, String receiveId, String balloonCount, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", kind)
                .add("kind", type)
                .add("sendId", sendId)
                .add("receiveId", receiveId)
                .add("balloon_count", balloonCount)
                .build();
        postenc("api_balloonInfo.php", body, responseListener);
    }

    /**
     * Fetches point items. type is passed straight through.
     */
    public void getPointItems(String type, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", type)
                .build();
        postenc("getPointItems.php", body, responseListener);
    }

    /**
     * Fetches in-app purchase item definitions from api_pointInfo.php.
     */
    public void getInappItem(final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "get_inapp_item")
                .build();
        postenc("api_pointInfo.php", body, responseListener);
    }

    /**
     * Logs a store purchase for the logged-in user, sending the purchase data and its signature
     * exactly as the caller received them.
     */
    public void savePurchaseLog(String signature, String purchase_info, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "purchase")
                .add("id", MainApplication.GetUserID())
                .add("signature", signature)
                .add("purchase_info", purchase_info)
                .build();
        postenc("api_purchaseInfo.php", body, responseListener);
    }

    /**
     * Fetches the choices for the profile message, localised by the lang field.
     */
    public void getProfileMsgItem(final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "get_profile_msg_item")
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .build();
        postenc("api_userInfo.php", body, responseListener);
    }

    /**
     * Adds peer_id as a friend of id, using type add on api_friendInfo.php.
     */
    public void addFriend(String id, String peer_id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "add")
                .add("id", id)
                .add("peer_id", peer_id)
                .build();
        postenc("api_friendInfo.php", body, responseListener);
    }

    /**
     * Removes peer_id from id's friends, using type delete.
     */
    public void deleteFriend(String id, String peer_id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "delete")
                .add("id", id)
                .add("peer_id", peer_id)
                .build();
        postenc("api_friendInfo.php", body, responseListener);
    }

    /**
     * Blocks peer_id for id, using type block.
     */
    public void addBlockFriend(String id, String peer_id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "block")
                .add("id", id)
                .add("peer_id", peer_id)
                .build();
        postenc("api_friendInfo.php", body, responseListener);
    }

    /**
     * Clears a block entry. The argument is sent as ind, the entry index, and not as id.
     */
    public void clearBlockFriend(String id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "block_clear")
                .add("ind", id)
                .build();
        postenc("api_friendInfo.php", body, responseListener);
    }

    /**
     * Fetches a page of friends. categorycode goes out as condition, index as page and group as
     * stype.
     */
    public void getFriendList(String id, String categorycode, String index, String group, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("id", id)
                .add("type", "get_list")
                .add("condition", categorycode)
                .add("page", index)
                .add("stype", group)
                .build();
        postenc("api_friendInfo.php", body, responseListener);
    }

    /**
     * Asks whether a chat room between myId and peerId is open, using the field names myId and
     * targetId.
     */
    public void checkOpenRoom(String myId, String peerId, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "get_is_open")
                .add("myId", myId)
                .add("targetId", peerId)
                .build();
        postenc("api_chatInfo.php", body, responseListener);
    }

    /**
     * Fetches the unread message count for myId.
     */
    public void getReadCount(String myId, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "getReadCount")
                .add("myId", myId)
                .build();
        postenc("api_chatInfo.php", body, responseListener);
    }

    /**
     * Fetches one page of point history. The int index becomes decimal text, for example 3 becomes
     * "3".
     */
    public void getPointHistory(String id, int index, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "get_history")
                .add("myId", id)
                .add("page", index + "")
                .build();
        postenc("api_pointInfo.php", body, responseListener);
    }

    /**
     * Deletes the account id, using type leave_id.
     */
    public void leaveUser(String id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "leave_id")
                .add("id", id)
                .build();
        postenc("api_userInfo.php", body, responseListener);
    }

    /**
     * Fetches cash-back settings for id, sent as myId.
     */
    public void getCashBackSetting(String id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("type", "get_cash_back_setting")
                .add("appid", Common.APPID)
                .add("myId", id)
                .build();
        postenc("api_refundInfo.php", body, responseListener);
    }

    /**
     * Fetches the refund request list for id.
     */
    public void getRefundList(String id, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "get_list")
                .add("myId", id)
                .build();
        postenc("api_refundInfo.php", body, responseListener);
    }

    /**
     * Fetches refund information for myId.
     */
    public void getRefundData(String myId, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("type", "get_refund_info")
                .add("appid", Common.APPID)
                .add("myId", myId)
                .build();
        postenc("api_refundInfo.php", body, responseListener);
    }

    /**
     * Submits a refund request with bank, account and phone details. name, jumin1 and jumin2 are
     * sent as empty strings, so the server receives the fields without values.
     */
    public void requestRefund(String myId, String requestPoint, String bank, String account, String telNumber, final ResponseListener responseListener) {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "request_refund")
                .add("myId", myId)
                .add("requestPoint", requestPoint)
                .add("bank", bank)
                .add("account", account)
                .add("name", "")
                .add("jumin1", "")
                .add("jumin2", "")
                .add("tel", telNumber)
                .build();
        postenc("api_refundInfo.php", body, responseListener);
    }

    /**
     * Fetches point pricing settings, with the auth key and the device fields.
     */
    public void getPointSetting(final ResponseListener responseListener)
    {
        RequestBody body = new FormBody.Builder()
                .add("type", "get_point_setting")
                .add("appid", Common.APPID)
                .add("auth_key", MainApplication.GetAuthKey())
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .build();
        postenc("api_pointInfo.php", body, responseListener);
    }

    /**
     * Sets the logged-in user's video availability to mode, using type video on
     * api_settingInfo.php.
     */
    public void setUserVideoState(String mode, final ResponseListener responseListener)
    {
        RequestBody body = new FormBody.Builder()
                .add("type", "video")
                .add("appid", Common.APPID)
                .add("kind", mode)
                .add("id", MainApplication.GetUserID())
                .add("auth_key", MainApplication.GetAuthKey())
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .build();
        postenc("api_settingInfo.php", body, responseListener);
    }

    /**
     * Fetches the point information needed before chatting with peerId.
     */
    public void getPointInfoForChat(String myId, String peerId, final ResponseListener responseListener)
    {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "get_point_info_for_chat")
                .add("myId", myId)
                .add("peerId", peerId)
                .build();
        postenc("api_pointInfo.php", body, responseListener);
    }

    /**
     * Charges the points for opening a paid chat between myId and peerId, sending both nicknames
     * and the payer's sex.
     */
    public void payChat(String myId, String peerId, String myNickname, String peerNickname, String mySex, final ResponseListener responseListener)
    {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "pay_chat")
                .add("myId", myId)
                .add("peerId", peerId)
                .add("peerNick", peerNickname)
                .add("myNick", myNickname)
                .add("mySex", mySex)
                .build();
        postenc("api_pointInfo.php", body, responseListener);
    }

    /**
     * Sends a group message from myId. The me and targetGroup values go out as target1 and
     * target2.
     */
    public void sendGroupMessage(String myId, String me, String targetGroup, String message, final ResponseListener responseListener)
    {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "group_msg")
                .add("myId", myId)
                .add("target1", me)
                .add("target2", targetGroup)
                .add("message", message)
                .build();
        postenc("api_pointInfo.php", body, responseListener);
    }

    /**
     * Logs an install referral pid with device and account details. The time is the current local
     * time in yyyyMMddHHmmss form, 14 digits such as 20240101093000.
     */
    public void installReferrerLog(String pid, final ResponseListener responseListener)
    {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("pid", pid)
                .add("time", Utils.getNowDateTime("yyyyMMddHHmmss"))
                .add("androidversion", android.os.Build.VERSION.RELEASE)
                .add("account_email", Utils.getGoogleAccount(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .add("lang", Locale.getDefault().toString())
                .add("hp_model", Build.MODEL)
                .add("app_version", Utils.getVersionName(mContext))
                .build();
        postenc("installReferrerLog.php", body, responseListener);
    }

    /**
     * Saves the logged-in user's location. The names are turned into text by concatenation, and
     * the coordinates fall back to "0" when empty or null, as in getTalkList.
     */
    public void updateLocation(String location, String city1, String city2, String longitude, String latitude, final ResponseListener responseListener)
    {
        RequestBody body = new FormBody.Builder()
                .add("type", "update_location")
                .add("appid", Common.APPID)
                .add("auth_key", MainApplication.GetAuthKey())
                .add("id", MainApplication.GetUserID())
                .add("location", "" + location)
                .add("city1", "" + city1)
                .add("city2", "" + city2)
                .add("longitude", TextUtils.isEmpty(longitude) ? "0" : longitude)
                .add("latitude", TextUtils.isEmpty(latitude) ? "0" : latitude)
                .add("lang", Locale.getDefault().toString())
                .add("app_version", Utils.getVersionName(mContext))
                .add("uuid", Utils.getDeviceUUID(mContext))
                .build();
        postenc("api_userInfo.php", body, responseListener);
    }

    /**
     * Sends a plain text message, with kind fixed to text, through api_newMessage.php rather than
     * the chat endpoint that sendChatAPI uses.
     */
    public void sendMsg(String id, String peer_id, String message, final ResponseListener responseListener)
    {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "send")
                .add("id", id)
                .add("peer_id", peer_id)
                .add("kind", "text")
                .add("content", message)
                .build();
        postenc("api_newMessage.php", body, responseListener);
    }

    /**
     * Records rank points for a call room with type pay_call_vpoint. The logged-in user is outId
     * and inId is the other party.
     */
    public void updateRankPoint(String call_type, String inId, String room_id, int times, final ResponseListener responseListener)
    {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "pay_call_vpoint")
                .add("call_type", call_type)
                .add("outId", MainApplication.GetUserID())
                .add("inId", inId)
                .add("room_id", room_id)
                .add("times", "" + 1)
                .build();
        postenc("api_scoreInfo.php", body, responseListener);
    }

    /**
     * Charges for a call with type pay_call. The logged-in user pays as sendId and inId receives
     * as receiveId.
     */
    public void payCall(String call_type, String inId, String room_id, int times, final ResponseListener responseListener)
    {
        RequestBody body = new FormBody.Builder()
                .add("appid", Common.APPID)
                .add("type", "pay_call")
                .add("call_type", call_type)
                .add("sendId", MainApplication.GetUserID())
                .add("receiveId", inId)
                .add("room_id", room_id)
                .add("times", "" + 1)
                .build();
        postenc("api_scoreInfo.php", body, responseListener);
    }

    /**
     * Hides the form contents from the wire format: the whole form is turned into one string,
     * encrypted, and sent as the only field q. The server must decrypt q to recover the original
     * fields, so field names inside params are never visible as separate form parts.
     */
    private void postenc(String postUrl, RequestBody params, final ResponseListener responseListener)
    {
        // The form must be turned into text before encryption because EncryptMgr works on strings.
        // Field order and URL-encoding are kept exactly as FormBody produced them.
        String s = bodyToString(params);
        String encrypted = EncryptMgr.encrypt(s);

        RequestBody body = new FormBody.Builder()
                .add("q", encrypted)
                .build();
        post(postUrl, body, responseListener);
    }

    /**
     * Sends one POST and returns at once. The result comes back later through the listener, either
     * on the UI thread or on OkHttp's thread, depending on mContext.
     */
    private void post(String postUrl, RequestBody params, final ResponseListener responseListener) {
        final String url = getAbsoluteUrl(postUrl);

        final Request request = new Request.Builder()
                .url(url)
                .post(params)
                .build();

        // enqueue runs the call on OkHttp's dispatcher threads, so nothing here blocks the caller.
        // Exactly one of the two callbacks below runs per request.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp callbacks are on a background thread, so an Activity context gets the
                // listener posted to its UI thread, where views may be touched. Other contexts get
                // the call directly on the OkHttp thread.
                if(mContext instanceof Activity)
                {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            responseListener.onResponseResult(false, e.toString());
                        }
                    });
                }
                else
                {
                    responseListener.onResponseResult(false, e.toString());
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // The body is closed before giving up, so the connection is released even
                    // though its content is not read.
                    response.close();
                    // Reuses this callback's onFailure, so a status error reaches the listener the
                    // same way as a network error, with a message such as "HTTP 500".
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // string() reads the whole body into memory and closes it. This happens here on
                // the OkHttp thread so the UI thread never does network I/O.
                final String sres = response.body().string();
                if(mContext instanceof Activity)
                {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The decrypt-or-pass decision is made per reply: text passing
                            // isBase64 is decrypted with EncryptMgr, and anything else, such as
                            // JSON or an empty body, is delivered as received.
                            boolean isbase64 = isBase64(sres);
                            if (true == isbase64) {
                                String res = EncryptMgr.decrypt(sres);
                                responseListener.onResponseResult(true, res);
                            } else {
                                responseListener.onResponseResult(true, sres);
                            }
                        }
                    });
                }
                else
                {
                    // Same decision as in the UI-thread branch, run directly on the OkHttp thread
                    // for contexts that are not an Activity.
                    boolean isbase64 = isBase64(sres);
                    if (true == isbase64) {
                        String res = EncryptMgr.decrypt(sres);
                        responseListener.onResponseResult(true, res);
                    } else {
                        responseListener.onResponseResult(true, sres);
                    }
                }
            }
        });
    }

    /**
     * Builds a multipart form with two parts, the encrypted fields as q, in the same way as
     * postenc, and the file as uploadfile. It then hands the result to post, so replies are
     * handled the same way as for other calls.
     */
    private void postupload(String url, String fileName, File file, RequestBody body, final ResponseListener responseListener)
    {
        String encQuery = EncryptMgr.encrypt(bodyToString(body));
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("q", encQuery)
                .addFormDataPart("uploadfile", fileName, RequestBody.create(MediaType.parse("image/*"), file));

        post(url, multipartBuilder.build(), responseListener);

    }

    /**
     * Returns the server origin without a trailing slash, since BASE_URL appends "/apiv1/". It is
     * read from the JVM system property jellycam.server, with a fixed default when that property
     * is unset.
     */
    public static String HTTP_DOMAIN()
    {
        return System.getProperty("jellycam.server", "https://203.0.113.10");
    }

}
