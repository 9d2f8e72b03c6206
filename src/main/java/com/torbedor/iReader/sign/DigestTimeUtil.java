package com.torbedor.iReader.sign;

import com.torbedor.iReader.tools.DATE;

/** Tells whether a digest's end time has passed, on the server-corrected clock (read at most once a minute). */
public class DigestTimeUtil {
    private static long sNow;
    private static long sReadAt;

    public static synchronized boolean isExpired(long time) {
        long up = System.currentTimeMillis();
        if (sReadAt == 0 || up - sReadAt > 60000 || up < sReadAt) {
            sNow = DATE.getFixedTimeStamp();
            sReadAt = up;
        }
        return time <= 0 || sNow + (up - sReadAt) >= time;
    }

    public static synchronized void reset() {
        sReadAt = 0;
    }
}
