/*
 * Singleton whose user name lives only in SPHelper preferences and is read fresh on every call;
 * hasLogin treats a null or empty name as signed out.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;

/** The signed-in user; the user name is kept in preferences. */
public class Account {
    private static final String KEY_USER_NAME = "account_user_name";
    private static final Account INSTANCE = new Account();

    public static Account getInstance() {
        return INSTANCE;
    }

    public String getUserName() {
        return SPHelper.getInstance().getString(KEY_USER_NAME, null);
    }

    public void setUserName(String name) {
        // Storing an empty name makes hasLogin return false.
        SPHelper.getInstance().setString(KEY_USER_NAME, name);
    }

    public boolean hasLogin() {
        return !TextUtils.isEmpty(getUserName());
    }
}
