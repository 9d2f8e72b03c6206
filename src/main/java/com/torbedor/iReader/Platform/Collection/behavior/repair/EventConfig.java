/*
 * Settings for one RepairEventQueue, made with the nested Builder and then only read through
 * getters. The queue reads the log path once, when it is built, and reads the topic, cache size
 * and delay time on every added event.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

/** Where a queue keeps its lines, when it uploads, under which topic, and who hears the result. */
public class EventConfig {
    private String logPath;
    private int cacheSize;
    /**
     * Handed unchanged to BEvent.trigUploadTimer by RepairEventQueue.addEvent once the cache size
     * is reached.
     */
    private long delayTime;
    private String topic;
    private int scene;
    private UploadListener uploadListener;

    public String getLogPath() {
        return logPath;
    }

    /** Lines at which the queue uploads by itself; 0 uploads only when asked. */
    public int getCacheSize() {
        return cacheSize;
    }

    public long getDelayTime() {
        return delayTime;
    }

    public String getTopic() {
        return topic;
    }

    public int getScene() {
        return scene;
    }

    public UploadListener getUploadListener() {
        return uploadListener;
    }

    /**
     * Each Builder wraps a single EventConfig, and build returns that same object, so setters
     * called after build still change the built config; use a new Builder for each config. Fields
     * left unset stay null or 0.
     */
    public static class Builder {
        private final EventConfig config = new EventConfig();

        public Builder setLogPath(String path) {
            config.logPath = path;
            return this;
        }

        public Builder setCacheSize(int size) {
            config.cacheSize = size;
            return this;
        }

        public Builder setDelayTime(long delay) {
            config.delayTime = delay;
            return this;
        }

        public Builder setTopic(String topic) {
            config.topic = topic;
            return this;
        }

        public Builder setScene(int scene) {
            config.scene = scene;
            return this;
        }

        public Builder setUploadListener(UploadListener listener) {
            config.uploadListener = listener;
            return this;
        }

        public EventConfig build() {
            return config;
        }
    }
}
