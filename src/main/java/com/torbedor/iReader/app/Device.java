/*
 * Reads the network type through the application context, so APP.init must have run first.
 */
package com.torbedor.iReader.app;

/** Device state. */
public class Device {
    /** Type of the connected network, -1 when offline. */
    public static int getNetType() {
        return DeviceInfor.getLastNetType(APP.getAppContext());
    }
}
