/*
 * Holds one request as public fields that callers set directly, with the strings starting empty
 * and uid starting at zero.
 */
package com.syvanor.jellycam.activity.point;

public class ReqListInfo {
	public int uid = 0;
    public String req_account = "";
    public String req_money = "";
    public String deposit_money = "";
    public String req_date = "";
    public String deposit_date = "";
    public String status = "";
    
}
