/*
 * Sets up a separate analytics channel for real-time repair events, with its own cache-directory
 * log folder, EventConfig and RepairEventQueue. The constructor picks the folder, creates it,
 * builds the config with cache size 0, delay 0, scene 5 and the REALTIME_REPAIR topic, and
 * registers the config and queue with BEvent. postEvent queues events on BEvent's poster, and
 * triggerUpload asks BEvent to start an upload for this config. The constructor must have
 * completed its setup before the other methods are used, because they all read the fields it
 * assigns.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import analytics.AnalyticsTopics;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.RepairEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.RepairEventQueue;
import com.torbedor.iReader.Platform.Collection.behavior.repair.UploadListener;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.Map;

public class RealTimeRepairReporter {

    private static final String repairDirName = ".mob_analysis_rtime_repair";

    private String logPath;
    private EventConfig eventConfig;
    private RepairEventQueue eventQueue;

    /**
     * Tries the external cache directory first and falls back to the internal one when there is
     * none. If the fallback also throws, the constructor returns before the directory or config are
     * set up, so logPath, eventConfig and eventQueue stay null.
     */
    public RealTimeRepairReporter() {
        try {
            // A missing external cache directory surfaces as a NullPointerException here, which
            // the Throwable catch handles by trying the internal directory.
            logPath = BEvent.getAppContext().getExternalCacheDir().getPath() + File.separator + repairDirName;
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                logPath = BEvent.getAppContext().getCacheDir() + File.separator + repairDirName;
            } catch (Exception ex) {
                LOG.e(ex);
                return;
            }
        }
        // The folder is created before the config is built, because the config's log path points
        // at it.
        FILE.createDir(logPath);
        initRepairConfig();
    }

    private void initRepairConfig() {
        // Cache size 0 and delay 0 configure this channel with no cache size and no delay. Scene 5
        // must match the scene passed to each RepairEvent in postEvent.
        eventConfig = new EventConfig.Builder()
                .setLogPath(logPath)
                .setCacheSize(0)
                .setDelayTime(0L)
                .setTopic(AnalyticsTopics.REALTIME_REPAIR)
                .setScene(5)
                .setUploadListener(new UploadListener() {
                    // Only logs the outcome: a failed upload returns false and a successful one
                    // returns true.
                    @Override
                    public boolean onUploadFail() {
                        LOG.d("realtime2 initParams UploadListener onFail");
                        return false;
                    }

                    @Override
                    public boolean onUploadSuccess() {
                        LOG.d("realtime2 initParams UploadListener onSuccess");
                        return true;
                    }
                })
                .build();

        eventQueue = new RepairEventQueue(eventConfig);

        LOG.d("realtime2 RealTimeRepairManager mEventQueue: " + eventQueue
                + " mConfig: " + eventConfig
                + " mLogPath: " + logPath);

        // The queue and the config are both registered with BEvent, which is then given the
        // config; triggerUpload passes the same config object back.
        BEvent.addEventQueue(eventConfig, eventQueue);
        BEvent.addConfigs(eventConfig);
    }

    public void triggerUpload() {
        // Passes delay 0, the count 1 and this channel's config to BEvent's upload timer.
        BEvent.trigUploadTimer(0L, 1, eventConfig);
    }

    public void postEvent(final String name,
                          final String value) {
        // The event is built and queued inside a Runnable handed to BEvent.post rather than on the
        // calling thread. It uses an empty first argument and scene 5, as set in the config.
        BEvent.post(new Runnable() {

            @Override
            public void run() {
                RepairEvent event = new RepairEvent("", 5, name, value);
                eventQueue.addEvent(event);
            }
        });
    }

    public void postEvent(final String name,
                          final Map<String, String> map) {
        // Map overload of postEvent: the map is captured by the Runnable and read only when the
        // posted task runs.
        BEvent.post(new Runnable() {
            @Override
            public void run() {
                RepairEvent event = new RepairEvent("", 5, name, map);
                eventQueue.addEvent(event);
            }
        });
    }
}
