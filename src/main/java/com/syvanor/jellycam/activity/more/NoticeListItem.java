/*
 * Holds one notice's index, title, body and registration date, which are set once in the
 * constructor. It also holds an expanded flag that NoticeAdapter flips when the title row is
 * tapped. Only that flag can change after construction.
 */
package com.syvanor.jellycam.activity.more;

public class NoticeListItem {

	private String mIndex = "";
	private String mTitle = "";
	private String mContent = "";
	private String mRegDate = "";
	/**
	 * Starts false, so every new notice is shown collapsed.
	 */
	private boolean isExpanded = false;
	
	public NoticeListItem(String index, String title, String content, String regDate)
	{
		this.mIndex = index;
		this.mTitle = title;
		this.mContent = content;
		this.mRegDate = regDate;
	}

	public String getIndex()
	{
		return mIndex;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	public String getContent()
	{
		return mContent;
	}
	public String getRegDate()
	{
		return mRegDate;
	}
	
	public boolean isExpanded(){
		return isExpanded;
	}
	public void setExpand(boolean isExpand){
		this.isExpanded = isExpand;
	}
}
