package com.torbedor.iReader.tools;

import com.torbedor.net.NetConfig;

/** Date helpers. */
public class DATE {
    /** Now in server time: local clock plus the offset learnt from the last response's Date header. */
    public static long getFixedTimeStamp() {
        return System.currentTimeMillis() + NetConfig.serverTimeOffset;
    }
}
