/*
 * Holds one point-history record, with every field kept as the string read from JSON and set once
 * in the constructor. PointHistoryAdapter reads the kind, status, points, time and memo to build
 * each row.
 */
package com.syvanor.jellycam.activity.point;

public class PointHistoryListItem {

	private String mIndex;
	private String mKind;
	private String mStates;
	private String mPoints;
	private String mAfter_Points;
	private String mEvent_time;
	private String mMemo;
	

	public PointHistoryListItem(String index, String kind, String states, String points, String after_points, String event_time, String memo) {
		mIndex 			= index;
		mKind 			= kind;
		mStates 		= states;
		mPoints 		= points;
		mAfter_Points	= after_points;
		mEvent_time		= event_time;
		mMemo			= memo;
	}
	public String getIndex() {
		return this.mIndex;
	}
	
	public String getKind() {
		return this.mKind;
	}
	
	/**
	 * Returns the constructor's states value, which the adapter compares against "in".
	 */
	public String getStatus() {
		return this.mStates;
	}
	
	public String getPoint() {
		return this.mPoints;
	}
	
	public String getAfterPoint() {
		return this.mAfter_Points;
	}
	
	public String getEventTime() {
		return this.mEvent_time;
	}
	
	public String getMemo() {
		return this.mMemo;
	}
}
