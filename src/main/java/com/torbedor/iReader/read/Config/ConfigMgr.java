/*
 * Lazy, process-wide singleton. Each config object is built from SPHelper on its first getter call
 * and then cached, so later preference writes are not seen through the same object.
 */
package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;

/** Holds the reader and general settings, loaded from preferences on first use. */
public class ConfigMgr {
    private static ConfigMgr sInstance;
    private ReadConfig mReadConfig;
    private GeneralConfig mGeneralConfig;

    public static synchronized ConfigMgr getInstance() {
        if (sInstance == null) sInstance = new ConfigMgr();
        return sInstance;
    }

    /**
     * Synchronized so two threads asking at the same time still share one ReadConfig.
     */
    public synchronized ReadConfig getReadConfig() {
        if (mReadConfig == null) mReadConfig = new ReadConfig(SPHelper.getInstance());
        return mReadConfig;
    }

    public synchronized GeneralConfig getGeneralConfig() {
        if (mGeneralConfig == null) mGeneralConfig = new GeneralConfig(SPHelper.getInstance());
        return mGeneralConfig;
    }
}
