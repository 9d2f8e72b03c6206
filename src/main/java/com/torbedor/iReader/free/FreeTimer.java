/*
 * Holds one deadline under the object's lock, so start, stop and reads from different threads
 * never see a half-written long.
 */
package com.torbedor.iReader.free;

import com.torbedor.iReader.JNI.core;

/** The ad-free period after a reward video: its end time on core.getTimeStamp()'s clock, 0 when stopped. */
public class FreeTimer {

    private long endTime;

    public synchronized void start(int seconds) {
        // The multiplication is done in long, so large values can't overflow int: start(30) sets
        // the end 30000 ms after now.
        endTime = core.getTimeStamp() + seconds * 1000L;
    }

    public synchronized long getEndTime() {
        return endTime;
    }

    public synchronized void stop() {
        endTime = 0;
    }
}
