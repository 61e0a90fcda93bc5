/*
 * Plain holder of public string fields for one listed user. Each field starts as an empty string
 * except ranking_num, which stays null until assigned.
 */
package com.syvanor.jellycam.activity.home;

public class ReconListInfo
{
    public String uid = "";
    public String profile = "";
    public String nickname = "";
    public String age = "";
    public String sex = "";
    public String state_video = "";
    public String img_confirm = "";
    public String ulike = "";
    public String ranking_num;
    public String distance = "";
    public String content = "";
    public String index = "";
    public String location = "";
    public String longitude = "";
    public String latitude = "";
}
