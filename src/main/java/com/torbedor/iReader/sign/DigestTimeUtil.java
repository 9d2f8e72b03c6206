/*
 * Caches one fixed timestamp and advances it by the local time elapsed between reads.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.tools.DATE;

/** Tells whether a digest's end time has passed, on the server-corrected clock (read at most once a minute). */
public class DigestTimeUtil {
    private static long sNow;
    private static long sReadAt;

    public static synchronized boolean isExpired(long time) {
        long localNow = System.currentTimeMillis();
        // Refreshes on first use, after a minute, or when the local clock went back. For example,
        // a cached 1000000 read 20 s ago gives 1020000.
        if (sReadAt == 0 || localNow - sReadAt > 60000 || localNow < sReadAt) {
            sNow = DATE.getFixedTimeStamp();
            sReadAt = localNow;
        }
        return time <= 0 || sNow + (localNow - sReadAt) >= time;
    }

    public static synchronized void reset() {
        sReadAt = 0;
    }
}
