/*
 * Holds app-wide constants and mutable static state: broadcast action names, request and result
 * codes, timing numbers, and call-session fields that any class can read or overwrite.
 */
package com.syvanor.jellycam.commonlib;

import com.syvanor.jellycam.activity.user.MoreProfileActivity;

public class Common {
    public static final Boolean DEBUG_MODE = false;                 // 디버그 모드 체크

    /**
     * APPID is not final, but the action strings below are built from it once when the class
     * initializes. A later assignment to APPID therefore leaves them unchanged; for example,
     * UPDATE_POINT stays "camchat" + "update_point" = "camchatupdate_point".
     */
    public static String APPID = "camchat";                          // 앱구분자
    /**
     * Unlike the action names that follow, these two carry no APPID prefix.
     */
    public static final String ACT_ADDED_BLOCK = "ACT_ADDED_BLOCK";
    public static final String ACT_DELETED_CHAT_ROOM = "ACT_DELETED_CHAT_ROOM";
    public static final String UPDATE_CHAT_ROOM_LIST = APPID + "update_chat_room_list";
    public static final String UPDATE_COMMUNITY_LIST = APPID + "update_community_list";
    public static final String UPDATE_VIDEO_LIST = APPID + "update_video_list";
    public static final String UPDATE_READ_COUNT = APPID + "update_read_count";
    public static final String REQUEST_VIDEO_CHAT = APPID + "request_video_chat";
    public static final String REQUEST_AUDIO_CHAT = APPID + "request_audio_chat";
    public static final String RESPONSE_VIDEO_CHAT = APPID + "response_video_chat";
    public static final String RESPONSE_AUDIO_CHAT = APPID + "response_audio_chat";
    public static final String RESPONSE_AUDIO_DIALOG = APPID + "response_audio_dialog";
    public static final String RESPONSE_VIDEO_DIALOG = APPID + "response_video_dialog";
    public static final String RESPONSE_VIDEO_AUDIO_END = APPID + "response_video_audio_end";
    public static final String PEER_READ_CHAT = APPID + "peer_read_chat";
    public static final String CHAT_REFRESH = APPID + "peer_chat_refresh";
    public static final String REFUSE_VIDEO_AUDIO_CHAT = APPID + "refuse_video_audio_chat";
    public static final String UPDATE_POINT = APPID + "update_point";
    public static final String USER_BLOCK = APPID + "user_block";
    /**
     * Request and result codes; each value here differs from the others, so keep any new code
     * distinct from them.
     */
    public static final int REQ_CODE_SETTING = 10000;
    public static final int REQ_SEND_GIFT = 10006;
    public static final int RESULT_SEND_GIFT_OK = 20010;
    public static final int RESULT_SEND_GIFT_CANCEL = 20011;

    /**
     * These static fields are shared by the whole process. They hold their last assigned value
     * until something overwrites them, and return to these defaults only when the process
     * restarts. vc_mode starts as "video" and every other vc_ string starts empty.
     */
    public static boolean video_chatting_req_dialog = false;
    public static boolean audio_chatting_req_dialog = false;
    public static boolean evaluation_dialog = false;
    public static String vc_room_id = "";
    public static String vc_peer_id = "";
    public static String vc_peer_nickname = "";
    public static String vc_peer_sex = "";
    public static String vc_reviewer_id = "";
    public static String vc_reviewer_nickname = "";
    public static String vc_reviewer_sex = "";
    public static String vc_review_content = "";
    public static String vc_review_star = "";
    public static String vc_seconds = "";
    public static String vc_mode = "video";
    /**
     * Holds an activity instance statically; it stays referenced until some code assigns null.
     */
    public static MoreProfileActivity mpActivity = null;

    public static boolean show_accept_dialog = false;
    public static String call_id = "";

    public static final int CYCLE_PAY_TIME = 30;
    public static final int WAITING_CLOSE_TIME = 20;


}
