/*
 * Holds one bank name for the bank selection grid, starting as an empty string.
 */
package com.syvanor.jellycam.dialog;

public class BankNameListInfo {
    public String bank_name;
    public BankNameListInfo() {
        bank_name = "";
    }
}
