/*
 * Single shared instance holding one RewardConfig per reward type (free, chapter, local) plus the
 * state that controls when a reward page may appear. That state is a per-book next-allowed time, a
 * set of shown book_chapter pairs and a FreeTimer for the ad-free window. setConfig creates or
 * replaces a type's config and clearConfig removes it. The queries return false, 0 or "" when a
 * config is missing. isLimited combines the count, repeat and interval checks. recordWatch,
 * markShown and startFreeTime update the state after a video. Only the interval map is persisted,
 * through saveIntervals and loadIntervals.
 */
package com.torbedor.iReader.business.rewardVideo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.free.FreeModeManager;
import com.torbedor.iReader.free.FreeTimer;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RewardVideoManager {

    /**
     * setConfig receives these values from the server config, so they must stay as they are.
     */
    public static final int TYPE_FREE    = 1; // 免广告模式广告
    public static final int TYPE_CHAPTER = 2; // 广告，收费模块章节
    public static final int TYPE_LOCAL   = 3; // 广告，本地书

    private static final RewardVideoManager instance = new RewardVideoManager();
    private RewardConfig freeConfig;
    private RewardConfig chapterConfig;
    private RewardConfig localConfig;

    /**
     * Keyed only by the book id as a string, so all three types share one next-allowed time per
     * book. Values are compared with now(), and recordWatch adds intervals to it in milliseconds.
     */
    private Map<String, Long> showTimes = new HashMap<>(); // 下次允许显示的时间
    /**
     * Entries have the form bookId_chapterId; this class only ever adds to the set.
     */
    private Set<String>       shownSet  = new HashSet<>(); // 已经显示过的章节
    private FreeTimer freeTimer = new FreeTimer();
    /**
     * Starts as true so no expiry toast appears before startFreeTime arms it. It is set back to
     * true after the toast, so the toast shows once per window.
     */
    private boolean expiryNotified = true;

    private RewardVideoManager() {
    }

    public static RewardVideoManager getInstance() {
        return instance;
    }

    public boolean hasRemainCount(int rewardType) {
        if (rewardType == TYPE_FREE) {
            return freeConfig != null && freeConfig.remainCount > 0;
        } else if (rewardType == TYPE_CHAPTER) {
            return chapterConfig != null && chapterConfig.remainCount > 0;
        } else if (rewardType == TYPE_LOCAL) {
            return localConfig != null && localConfig.remainCount > 0;
        }
        return false;
    }

    /**
     * Overwrites the count only when that type's config exists; otherwise the value is dropped.
     */
    public void setRemainCount(int type, int totalAmount) {
        if (type == TYPE_FREE) {
            if (freeConfig != null) {
                freeConfig.remainCount = totalAmount;
            }
        } else if (type == TYPE_CHAPTER) {
            if (chapterConfig != null) {
                chapterConfig.remainCount = totalAmount;
            }
        } else if (type == TYPE_LOCAL) {
            if (localConfig != null) {
                localConfig.remainCount = totalAmount;
            }
        }
    }

    /** 开关、次数 */
    public boolean hasRewardChance() {
        // True when chapter rewards have count left. It is also true when free rewards have count
        // left and the user has neither an ad-free privilege nor an active free window.
        return hasRemainCount(TYPE_CHAPTER) || (!FreeModeManager.getInstance().hasAdFreePrivilege() && !getInstance().isFreeTimeValid() && hasRemainCount(TYPE_FREE));
    }

    /** 当前时间 */
    private long now() {
        return core.getTimeStamp();
    }

    /** 是否仍在展示间隔内，true代表不允许展示 */
    private boolean isInInterval(int type, int id) {
        Long endTime = showTimes.get(String.valueOf(id));
        // A book with no entry has never been recorded, so display is allowed.
        return endTime != null && endTime > now();
    }

    /** 是否达到最小章节数 */
    public boolean hasEnoughChapters(int chapsCount) {
        // chapsCount must reach minChapter. For example, minChapter 10 with 9 chapters returns
        // false.
        return localConfig != null && chapsCount >= localConfig.minChapter;
    }

    /** 判断本章是否受限不展示 */
    boolean isLimited(int bookId, int chapterId, int type) {
        // Checks run in order: no remaining count, then already shown for this book and chapter,
        // then the book still inside its interval. Any one of them marks the chapter as limited.
        if (!hasRemainCount(type)) {
            return true;
        }

        if (hasShown(bookId, chapterId)) {
            return true;
        }

        if (isInInterval(type, bookId)) {
            return true;
        }
        return false;
    }

    // ================ 免广告 ================
    public boolean isFreeTimeValid() {
        long now = now();
        long freeEndTime = getFreeEndTime();

        // An end time in the past counts as expired: the toast is shown once, the timer is stopped
        // and false is returned. Example: an end of 1000 with now at 1500 is expired. An end time
        // of 0 skips this branch, and the final check then returns false.
        if (freeEndTime > 0 && freeEndTime <= now) {
            // 过期
            if (!expiryNotified){
                PluginRely.showToast("您的免广告时长已结束");
                expiryNotified = true;
            }
            stopFreeTime();
            return false;
        }

        // Requires a positive clock value and an end time still in the future.
        return now > 0 && freeEndTime > now;
    }

    public void startFreeTime(int seconds) {
        // Re-arms the one-time expiry toast for the new window.
        expiryNotified = false;
        freeTimer.start(seconds);
    }

    private long getFreeEndTime() {
        return freeTimer.getEndTime();
    }

    private void stopFreeTime() {
        freeTimer.stop();
    }

    // ================ 展示记录 ================
    public void recordWatch(int type, int id) {
        // The next allowed time is now plus the type's interval. Example: intervalSeconds 600 at
        // now 1,000,000 stores 1,600,000. The type's config must exist, because intervalSeconds is
        // read without a null check.
        switch (type) {
            case TYPE_FREE:
                long ts = now() + freeConfig.intervalSeconds * 1000;
                LOG.D("GZGZ","添加观看的时间间隔 -> " + ts);
                // The entry replaces any earlier one for the same book id, whatever type wrote it.
                showTimes.put(String.valueOf(id), ts);
                break;
            case TYPE_CHAPTER:
                long ts2 = now() + chapterConfig.intervalSeconds * 1000;
                LOG.D("GZGZ","添加观看的时间间隔 -> " + ts2);
                showTimes.put(String.valueOf(id), ts2);
                break;
            case TYPE_LOCAL:
                long ts3 = now() + localConfig.intervalSeconds * 1000;
                LOG.D("GZGZ","本地书，添加观看的时间间隔 -> " + ts3);
                showTimes.put(String.valueOf(id), ts3);
                break;
            default:
        }
    }

    public void saveIntervals() {
        try {
            // The whole map is stored as one JSON string under a fixed preference key, and any
            // error is swallowed.
            SPHelper.getInstance().setString("free_ad_reward_video_show_interval", JSON.toJSONString(showTimes));
        } catch (Throwable ignored) {
        }
    }

    public void loadIntervals() {
        try {
            // Stored entries are merged into the current map and replace in-memory values for the
            // same id. Expired entries are kept, and isInInterval treats them as already past. A
            // null result or any exception leaves the map unchanged.
            Map<String, Long> stored = JSON.parseObject(SPHelper.getInstance().getString("free_ad_reward_video_show_interval", ""),
                new TypeReference<Map<String, Long>>() {
                });
            if (stored == null) {
                return;
            }
            Iterator<Map.Entry<String, Long>> iterator = stored.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> next = iterator.next();
                String key = next.getKey();
                Long value = next.getValue();
                showTimes.put(key, value);
            }
        } catch (Throwable ignored) {
        }
    }

    // ================ 排重 ================
    private boolean hasShown(int bookId, int chapterId) {
        return shownSet.contains(bookId + "_" + chapterId);
    }

    public void markShown(int bookId, int chapterId) {
        shownSet.add(bookId + "_" + chapterId);
    }

    public String getRewardText(int rewardType) {
        if (rewardType == TYPE_CHAPTER) {
            // 广告，收费模式，在线区章节
            return chapterConfig != null ? chapterConfig.text : "";
        } else if (rewardType == TYPE_FREE) {
            // 广告，免广告模式，在线区章节
            return freeConfig != null ? freeConfig.text : "";
        } else if (rewardType == TYPE_LOCAL) {
            // 广告，收费模式，本地书
            return localConfig != null ? localConfig.text : "";
        }
        return "";
    }

    /**
     * Each call builds a new config, so the remaining count resets to maxCount and earlier values
     * are lost. An unknown type does nothing. This class stores title, freeSeconds, maxShowCount
     * and maxPerDay but never reads them.
     */
    public void setConfig(int type, String title, String text, int maxCount, int freeSeconds, int maxShowCount, int maxPerDay, int intervalSeconds, int minChapter, int frequency) {
        if (type == TYPE_LOCAL) {
            localConfig = new RewardConfig();
            localConfig.type = type;
            localConfig.title = title;
            localConfig.text = text;
            localConfig.remainCount = maxCount;
            localConfig.freeSeconds = freeSeconds;
            localConfig.maxShowCount = maxShowCount;
            localConfig.maxPerDay = maxPerDay;
            localConfig.intervalSeconds = intervalSeconds;
            localConfig.minChapter = minChapter;
            localConfig.frequency = frequency;
        } else if (type == TYPE_CHAPTER) {
            chapterConfig = new RewardConfig();
            chapterConfig.type = type;
            chapterConfig.title = title;
            chapterConfig.text = text;
            chapterConfig.remainCount = maxCount;
            chapterConfig.freeSeconds = freeSeconds;
            chapterConfig.maxShowCount = maxShowCount;
            chapterConfig.maxPerDay = maxPerDay;
            chapterConfig.intervalSeconds = intervalSeconds;
            chapterConfig.minChapter = minChapter;
            chapterConfig.frequency = frequency;
        } else if (type == TYPE_FREE) {
            freeConfig = new RewardConfig();
            freeConfig.type = type;
            freeConfig.title = title;
            freeConfig.text = text;
            freeConfig.remainCount = maxCount;
            freeConfig.freeSeconds = freeSeconds;
            freeConfig.maxShowCount = maxShowCount;
            freeConfig.maxPerDay = maxPerDay;
            freeConfig.intervalSeconds = intervalSeconds;
            freeConfig.minChapter = minChapter;
            freeConfig.frequency = frequency;
        }
    }

    public void clearConfig(int type) {
        if (type == TYPE_LOCAL) {
            localConfig = null;
        } else if (type == TYPE_CHAPTER) {
            chapterConfig = null;
        } else if (type == TYPE_FREE) {
            freeConfig = null;
        }
    }

    public int getFrequency(int rewardType) {
        if(rewardType == TYPE_LOCAL){
            return localConfig != null ? localConfig.frequency : 0;
        }else if(rewardType == TYPE_CHAPTER){
            return chapterConfig != null ? chapterConfig.frequency : 0;
        }else if(rewardType == TYPE_FREE){
            return freeConfig != null ? freeConfig.frequency : 0;
        }
        return 0;
    }

    public static class RewardConfig {
        public int type;
        public String title;
        public String text;
        public int remainCount;             // 剩余的广告观看次数
        public int freeSeconds;
        public int maxShowCount;
        public int maxPerDay;
        public int intervalSeconds;     // 同一本书两次展示的最小间隔时间
        public int minChapter;          // 展示的最小章节限制
        public int frequency;           // 展示的频率
    }
}
