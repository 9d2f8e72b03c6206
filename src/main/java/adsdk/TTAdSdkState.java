/*
 * Process-wide flag for TT ad SDK initialisation; volatile, so a write on one thread is seen by
 * readers on any other.
 */
package adsdk;

/**
 * Whether the TT ad SDK has been initialised (set by the app's SDK init group).
 */
public class TTAdSdkState {
    private static volatile boolean sInitialized;

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void setInitialized(boolean initialized) {
        sInitialized = initialized;
    }
}
