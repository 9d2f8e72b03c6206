/*
 * Int constants only; no state or behavior.
 */
package com.torbedor.iReader.account;

/** Where a login screen was launched from (intent extra "LauncherBy"). */
public class LauncherByType {
    public static final int Person = 1;
}
