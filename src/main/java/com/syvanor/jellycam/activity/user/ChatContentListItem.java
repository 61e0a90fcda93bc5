/*
 * Holds the data for one chat message row: ids, type and kind, the peer's nickname and profile
 * image URLs, message content, read marker, photo URL, and date strings. All fifteen values are
 * set by the constructor. The read marker, view type, visible date and visible time can also be
 * changed afterwards through setters, while the other fields have only getters or no accessor at
 * all. The myid, peer id and thumbnail URL values are stored but have no getters here.
 */
package com.syvanor.jellycam.activity.user;

public class ChatContentListItem {

	private String mInd;
	private String mMyid;
	private String mPeerId;
	private String mType;
	private String mKind;
	private String mPeerNickName;
	private String mPeerProfileImgUrl;
	private String mPeerProfileThumbUrl;
	private String mChatContent;
	private String mReadShow;
	private String mPhotoUrl;
	private String mDate;
	private String mViewType;
	private String mVisibleDate;
	private String mVisibleTime;

	/**
	 * The arguments map to fields by position, and because they are all Strings, swapped arguments
	 * still compile; callers must keep exactly this order.
	 */
	public ChatContentListItem(String ind, String myid, String peer_id,
			String type, String kind, String peer_nickname, String peer_url_profile_image,  
            String peer_thumb_profile_image, String chat_content, String read_show, String photo_url, String date, String view_type, 
            String visible_date, String visible_time) {

		mInd = ind;
		mMyid = myid;
		mPeerId = peer_id;
		mType = type;
		mKind = kind;
		mPeerNickName = peer_nickname;
		mPeerProfileImgUrl = peer_url_profile_image;
		mPeerProfileThumbUrl = peer_thumb_profile_image;
		mChatContent = chat_content;
		mReadShow = read_show;
		mPhotoUrl = photo_url;
		mDate = date;
		mViewType = view_type;
		mVisibleDate = visible_date;
		mVisibleTime = visible_time;
	}

	public String getInd() {
		return this.mInd;
	}

	public String getType() {
		return this.mType;
	}

	public String getKind() {
		return this.mKind;
	}

	public String getPeerNickName() {
		return this.mPeerNickName;
	}

	public String getPeerProfileImgUrl() {
		return this.mPeerProfileImgUrl;
	}

	public String getChatContent() {
		return this.mChatContent;
	}

	public String getReadShow() {
		return this.mReadShow;
	}
	
	/**
	 * Updates the read marker on an existing item so the row can be redrawn without building a new
	 * object.
	 */
	public void setReadShow(String readShow) {
		this.mReadShow = readShow;
	}

	public String getPhotoUrl() {
		return this.mPhotoUrl;
	}

	public String getDate() {
		return this.mDate;
	}
	
	public String getViewType() {
		return this.mViewType;
	}
	
	/**
	 * The view type, like the visible date and time below, can be reassigned after construction,
	 * so code that renders rows should read it fresh each time.
	 */
	public void setViewType(String viewType) {
		this.mViewType = viewType;
	}

	public String getVisibleDate() {
		return this.mVisibleDate;
	}
	
	public void setVisibleDate(String visibleDate) {
		this.mVisibleDate = visibleDate;
	}
	
	public String getVisibleTime() {
		return this.mVisibleTime;
	}
	
	public void setVisibleTime(String visibleTime) {
		this.mVisibleTime = visibleTime;
	}
}
