package com.syvanor.jellycam.activity.home;

/**
 * Plain holder for one favourites-drawer entry; every field starts as an empty string.
 */
public class PopularityListInfo
{
    /**
     * Empty-string defaults mean a field that was never set reads back as "" rather than null.
     */
    public String uid = "";
    public String nickname = "";
    public String profile = "";
    public String score = "";
    public String sex = "";
    public String age = "";
    public String img_confirm = "";
}
