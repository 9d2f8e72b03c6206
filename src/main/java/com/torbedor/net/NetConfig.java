/*
 * Static network setting, volatile so that every thread sees the latest write.
 */
package com.torbedor.net;

public class NetConfig {
    /** Server time minus local time in ms, taken from the Date header of the last response. */
    public static volatile long serverTimeOffset;
}
