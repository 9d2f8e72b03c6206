/*
 * Runs rewarded-video ads for a placement. getInstance creates one shared manager. Each show or
 * preload request reloads the ad source list and rotation settings from AdProxy. It then gives the
 * request to the IVideoManager for the chosen source, passing itself as the IVideoListener. Every
 * request overwrites the stored activity, position, callback and source list, and the later
 * listener callbacks read those fields, so only the latest request is tracked. onNoVideo falls
 * through to the next configured source. Load success or final failure persists where rotation
 * should start next time. A verified reward triggers a server request, and its parsed result goes
 * to the RewardCallback and is broadcast.
 */
package com.torbedor.iReader.business.rewardVideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.Platform.Collection.behavior.ReadingEventTracker;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.RequestSigner;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.PluginManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdBinder;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringHelper;
import com.torbedor.iReader.tools.NetworkUtils;
import com.torbedor.iReader.tools.NetStatus;
import com.torbedor.iReader.voice.media.AudioFocusManager;
import com.torbedor.iReader.voice.media.IFocusPlayer;
import com.torbedor.net.HttpRequestChannel;
import com.torbedor.net.OnHttpEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import adsdk.TTAdSdkState;

/**
 * 激励视频管理类
 */
public class RewardVideoManager2 implements IVideoListener {
    public static final String TAG = "RewardVideo";
    /**
     * Sends getVideoManager straight to RewardVideoManager3; resolveAdSource also returns it when
     * there is no position or source list.
     */
    public static final String TT_REWARD_SOURCE = "ttReward";
    /**
     * Matched exactly, case-sensitive, by isGdtSourceAvailable, which decides whether a preload is
     * sent.
     */
    public static final String GDT_SOURCE = "GDT";

    public static final String POSITION_SIGN = "video_sign";

    public static final String POSITION_BOOK = "video_book";

    /**
     * This and the next two positions are the only ones passed to
     * ReadingEventTracker.clickRewardVideo when a show starts.
     */
    public static final String POSITION_CHAPTER_END = "VIDEO_CHAPTEREND";

    public static final String POSITION_CHAPTER_END_FREE = "VIDEO_CHAPTEREND_FREE";

    public static final String POSITION_LOCAL_BOOK_CHAPTER_END = "LOCALBOOK_CHAPTEREND";

    public static final String POSITION_BOOKSHELF = "video_bookshelf";

    public static final String VALUE_ADLESS = "adless";

    public static final String VALUE_VOUCHER = "voucher";

    /**
     * The KEY_ constants here name Bundle entries in the preload request that preLoadOrShowAd
     * sends through AdProxy.transact.
     */
    public static final String KEY_ACTION = "reward_video_action";

    public static final String KEY_POSITION = "reward_video_position";
    public static final String KEY_TYPE = "reward_video_type";

    public static final String KEY_BOOK_ID = "reward_video_book_id";

    public static final String KEY_BOOK_NAME = "reward_video_book_name";

    public static final String KEY_CHAPTER_INDEX = "reward_video_chapter_index";

    public static final String KEY_CODE_ID = "reward_video_code_id";
    public static final String KEY_LOG_SOURCE = "reward_video_log_source";
    public static final String KEY_SUCCESS = "reward_video_success";
    public static final String KEY_PRE_LOAD = "reward_video_pre_load";
    /**
     * Read back from the preload reply bundle; a non-empty value is passed to onVideoLoad as the
     * source.
     */
    public static final String KEY_CALL_BACK_LOAD = "reward_video_call_back_load";

    /**
     * Stored under KEY_ACTION so the proxy handles the transact as a preload.
     */
    public static final int ACTION_PRELOAD = 100;

    public static final String TYPE_GDT = "reward_video_gdt";

    private static RewardVideoManager2 instance;
    /**
     * Held weakly so the long-lived singleton does not keep the activity alive; onNoVideo needs it
     * to show the next source.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Receives onResult from handleRewardResponse, and from onVideoClose when the network is down;
     * preLoad passes null here, which clears any caller's callback.
     */
    private RewardCallback callback;
    private String position;
    private String chapterId;
    private String bookName;
    private String bookId;
    /**
     * Position in adSources of the current attempt: set by pickSourceIndex, advanced by onNoVideo,
     * and read by saveNextIndex to choose the next starting point.
     */
    private int sourceIndex;
    /**
     * When non-empty it replaces the derived label in the "source" field of every reported event.
     */
    private String sourceOverride;

    /**
     * Volatile because a task posted to the main looper assigns it while listener callbacks read
     * it; it stays null until that task runs, so every use is null-checked.
     */
    private volatile AudioFocusManager audioFocusManager;

    /**
     * Uptime of the last accepted request; showAd and preLoadOrShowAd share it, so a preload also
     * blocks a show made within one second.
     */
    private long lastShowTime;

    /**
     * Ordered source names for the current position; circular and circularIndexes switch on
     * rotation and give the allowed starting indexes.
     */
    private String[] adSources;
    private boolean circular;
    private int[] circularIndexes;

    /**
     * Placeholder view that onVideoComplete hides once.
     */
    private WeakReference<View> viewRef;

    /**
     * The focus player is a stub: isPlaying returns false and its controls do nothing. The manager
     * is only asked to request and release focus around playback.
     */
    private RewardVideoManager2() {
        // 在主线程创建 AudioFocusManager
        new Handler(Looper.getMainLooper()).post(() -> {
            audioFocusManager = new AudioFocusManager(new IFocusPlayer() {
                @Override
                public boolean isPlaying() {
                    return false;
                }

                @Override
                public void pause() {

                }

                @Override
                public void start() {

                }

                @Override
                public void stop() {

                }
            });
        });
    }

    /**
     * Lazy double-checked creation; the constructor has to run before audio focus can be used.
     */
    public static RewardVideoManager2 getInstance() {
        if (instance == null) {
            synchronized (RewardVideoManager2.class) {
                if (instance == null) {
                    instance = new RewardVideoManager2();
                }
            }
        }
        return instance;
    }

    /**
     * Shows with no code id and no source override.
     */
    public void showAd(Activity activity, String position, RewardCallback callback) {
        showAd(activity, position, null, callback);
    }

    public void showAd(Activity activity, String position, String codeId, RewardCallback callback) {
        showAd(activity, position, codeId, null, callback);
    }

    public void showAd(Activity activity, String position, String codeId, String sourceOverride, RewardCallback callback) {
        // Debounce on uptime: with lastShowTime 4500, a call at 5200 gives 700 < 1000 and is
        // dropped without any callback.
        if (activity == null || SystemClock.uptimeMillis() - lastShowTime < 1000) {
            return;
        }
        // Stamped before the configuration checks, so even a request that later returns early
        // starts a new one-second window.
        lastShowTime = SystemClock.uptimeMillis();

        // Configuration is fetched again on every request, so rotation settings for one position
        // never carry over to another.
        IAdBinder adProxy = ProxyFactory.createProxy(AdProxy.class);
        circular = adProxy.isCircular(position);
        circularIndexes = adProxy.circularIndexes(position);
        adSources = adProxy.getAdSource(position);

        activityRef = new WeakReference<>(activity);

        this.position = position;
        this.callback = callback;
        this.sourceOverride = sourceOverride;

        // With no configured sources the request ends silently; the caller's callback is not
        // invoked.
        if (adSources == null || adSources.length <= 0) {
            return;
        }
        // The index is picked before the offline check, so an offline attempt still moves
        // sourceIndex.
        sourceIndex = pickSourceIndex();
        if (NetStatus.isOffline()) {
            APP.showToast(R.string.online_net_error_tip);
            return;
        }
        // With sourceIndex from the saved rotation, e.g. 1 and sources [A, B], this resolves to B.
        String adSource = resolveAdSource(position);
        LOG.E(TAG, "showAd mIndex= " + sourceIndex + ", adSource= " + adSource);
        // A null manager ends the request without a progress dialog or callback.
        IVideoManager manager = getVideoManager(adSource);
        if (manager != null) {
            // The dialog stays up until onVideoLoad, onVideoClose or the final failure in
            // onNoVideo hides it.
            APP.showProgressDialog(APP.getString(R.string.dealing_tip));
            manager.showAd(activity, position, codeId, this);
            if (!StringHelper.isEmpty(position)) {
                switch (position) {
                    case POSITION_CHAPTER_END_FREE:
                    case POSITION_CHAPTER_END:
                    case POSITION_LOCAL_BOOK_CHAPTER_END:
                        ReadingEventTracker.clickRewardVideo(bookName, bookId, position, adSource);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Same setup as showAd. With preLoad true it only asks the proxy to preload the GDT source and
     * picks no index. With preLoad false it runs the normal show path, but checks connectivity
     * through NetworkUtils and shows UI through PluginRely.
     */
    public void preLoadOrShowAd(Activity activity, boolean preLoad, String position, String codeId, String sourceOverride, RewardCallback callback) {
        if (activity == null || SystemClock.uptimeMillis() - lastShowTime < 1000) {
            return;
        }
        lastShowTime = SystemClock.uptimeMillis();

        IAdBinder adProxy = ProxyFactory.createProxy(AdProxy.class);
        circular = adProxy.isCircular(position);
        circularIndexes = adProxy.circularIndexes(position);
        adSources = adProxy.getAdSource(position);
        activityRef = new WeakReference<>(activity);

        this.position = position;
        this.callback = callback;
        this.sourceOverride = sourceOverride;

        if (adSources == null || adSources.length <= 0) {
            LOG.D(TAG, "mSourceArray is null ");
            return;
        }

        if (preLoad) {
            // 预加载只处理配置了广点通激励广告源的情况
            if (isGdtSourceAvailable()) {
                LOG.D(TAG, "预加载 " + position);
                AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
                if (proxy != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(KEY_ACTION, ACTION_PRELOAD);
                    bundle.putString(KEY_POSITION, position);
                    bundle.putString(KEY_TYPE, TYPE_GDT);
                    bundle.putBoolean(KEY_PRE_LOAD, true);
                    bundle.putString(KEY_CODE_ID, codeId);
                    // A reply carrying a load code goes through onVideoLoad, which hides the
                    // progress dialog and saves the next rotation index just as a real load does.
                    proxy.transact(bundle, new Callback() {
                        @Override
                        public void onReply(Bundle bundle, Object... args) {
                            LOG.D(TAG, "onReply " + bundle.toString());
                            String code = bundle.getString(KEY_CALL_BACK_LOAD);
                            if (!StringHelper.isEmpty(code)) {
                                onVideoLoad(code);
                            }
                        }
                    });
                }
            } else {
                LOG.D(TAG, "忽略本次预加载，因为没有配置广点通广告源");
            }
        } else {
            // 正常显示广告流程
            sourceIndex = pickSourceIndex();
            if (!NetworkUtils.isNetworkAvailable()) {
                PluginRely.showToast(R.string.online_net_error_tip);
            } else {
                String adSource = resolveAdSource(position);
                LOG.E(TAG, "预加载 -》showAd mIndex= " + sourceIndex + ", adSource= " + adSource);
                IVideoManager manager = getVideoManager(adSource);
                if (manager != null) {
                    PluginRely.showProgressDialog(PluginRely.getAppContext().getString(R.string.dealing_tip));
                    // The explicit false tells the source manager that this is a real show and not
                    // a preload.
                    manager.showAd(activity, false, position, codeId, this);
                    if (!TextUtils.isEmpty(position)) {
                        switch (position) {
                            case POSITION_CHAPTER_END_FREE:
                            case POSITION_CHAPTER_END:
                            case POSITION_LOCAL_BOOK_CHAPTER_END:
                                ReadingEventTracker.clickRewardVideo(bookName, bookId, position, adSource);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    LOG.D(TAG, "manager is null ");
                }
            }
        }
    }

    /**
     * 检查当前配饰的广告源里是否包含广点通
     */
    private boolean isGdtSourceAvailable() {
        if (adSources == null || adSources.length == 0) {
            return false;
        }
        for (String source : adSources) {
            if (!TextUtils.isEmpty(source) && GDT_SOURCE.equals(source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * These values stay on the singleton across requests until replaced; setBookInfo leaves
     * chapterId as it was.
     */
    public void setBookAndChapter(String bookId, String bookName, String chapterId) {
        this.bookId = bookId;
        this.bookName = bookName;
        this.chapterId = chapterId;
    }

    public void setBookInfo(String bookId, String bookName) {
        this.bookId = bookId;
        this.bookName = bookName;
    }

    public void setPlaceholderView(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    /**
     * Priority: empty position gives "", then a non-empty override, then fixed labels for sign,
     * book and bookshelf; any other position is reported as itself, e.g. VIDEO_CHAPTEREND stays
     * VIDEO_CHAPTEREND.
     */
    private String getSourceForReport() {
        if (TextUtils.isEmpty(position)) {
            return "";
        }
        if (!TextUtils.isEmpty(sourceOverride)) {
            return sourceOverride;
        }
        switch (position) {
            case POSITION_SIGN:
                return "welfare";
            case POSITION_BOOK:
                return "reading";
            case POSITION_BOOKSHELF:
                return "bookshelf";
            default:
                return position;
        }
    }

    /**
     * With rotation on, a saved index of 5 and 3 sources gives 5 % 3 = 2; without rotation every
     * request starts at source 0.
     */
    private int pickSourceIndex() {
        return circular && circularIndexes != null && adSources != null && adSources.length > 0
                ? loadSavedIndex() % adSources.length
                : 0;
    }

    /**
     * The modulo keeps a stale or large saved index inside the array bounds.
     */
    public String resolveAdSource(String position) {
        if (TextUtils.isEmpty(position) || adSources == null || adSources.length == 0) {
            return TT_REWARD_SOURCE;
        }
        return adSources[sourceIndex % adSources.length];
    }

    /**
     * Posts the reward claim. On listener event type 0 it shows a network-failure toast. On type 5
     * it parses the response string on the UI thread. Other event types are ignored, so no
     * callback fires for them.
     */
    private void requestReward() {
        HttpRequestChannel channel = new HttpRequestChannel(new OnHttpEventListener() {
            @Override
            public void onHttpEvent(int type, Object data) {
                switch (type) {
                    case 0:
                        APP.showToast("网络不给力，礼券未到账哦~");
                        break;
                    case 5:

                        PluginRely.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                LOG.D("GZGZ", "drawReward 响应--》" + (String) data);
                                handleRewardResponse((String) data);
                            }
                        });
                        break;
                }
            }
        });
        // A null position sends an empty string. The sign position and any unlisted value map to
        // "sign", bookshelf maps to "bookshelf", and the chapter-end and book positions are sent
        // unchanged.
        String position = "";
        if (this.position != null) {
            switch (this.position) {
                case POSITION_SIGN:
                default:
                    position = "sign";
                    break;
                case POSITION_BOOK:
                    position = POSITION_BOOK;
                    break;
                case POSITION_CHAPTER_END:
                    position = POSITION_CHAPTER_END;
                    break;
                case POSITION_LOCAL_BOOK_CHAPTER_END:
                    position = POSITION_LOCAL_BOOK_CHAPTER_END;
                    break;
                case POSITION_CHAPTER_END_FREE:
                    position = POSITION_CHAPTER_END_FREE;
                    break;
                case POSITION_BOOKSHELF:
                    position = "bookshelf";
                    break;
            }
        }
        //礼券
        Map<String, String> params = new HashMap<>();
        params.put("position", position);
        params.put("usr", Account.getInstance().getUserName());
        // Only position and usr go into the signed parameter map; bookId and chapterId are
        // appended to the URL afterwards.
        RequestSigner.addSign(params);
        StringBuilder sb = new StringBuilder(URL.appendURLParamNoSign(URL.REWARD_VIDEO_REPORT));
        sb.append("&bookId=");
        sb.append(bookId);
        sb.append("&chapterId=");
        sb.append(chapterId);

        LOG.D("GZGZ", "drawReward 请求--》" + sb.toString() + "&" + Util.getUrledParamStr(params));
        channel.postParams(sb.toString(), params);
    }

    /**
     * Code 0 parses the body with fastjson and reports success from isSendGift.
     * CODE_NO_MORE_VIDEOS shows a dialog and logs an exposure event. Any other code shows msg as a
     * toast. Every non-zero code reaches the callback as (false, null). Any exception skips both
     * the callback and the broadcast.
     */
    private void handleRewardResponse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            int code = object.optInt("code");
            String msg = object.optString("msg");
            boolean success = false;
            RewardBean bean = null;
            if (code == 0) {
                bean = JSON.parseObject(json, RewardBean.class);
                if (bean != null) {
                    success = bean.body.isSendGift;
                }
                APP.showToast(msg);
            } else {
                if (code == CODE_NO_MORE_VIDEOS) {
                    APP.showDialog(msg, R.array.open_notebook_error_i_know, null, null);
                    EventMapData mapData = new EventMapData();
                    // The exposure event is attributed to the reading page only for the book
                    // position; every other position is reported as welfare.
                    if (POSITION_BOOK.equals(position) ) {
                        mapData.page_type="reading";
                        mapData.page_key=bookId;
                        mapData.page_name = bookName;
                        HashMap ext = new HashMap<>();
                        ext.put("type", "inset_page");
                        mapData.ext = ext;
                    } else {
                        mapData.page_type="welfare";
                    }
                    mapData.cli_res_type="expose";
                    ArrayList<ExposeBlock> blocks = new ArrayList<>();
                    ExposeBlock block = new ExposeBlock();
                    block.name="视频次数已用完";
                    block.type="window";
                    blocks.add(block);
                    mapData.blocks = blocks;
                    Util.showEvent(mapData);
                } else {
                    APP.showToast(msg);
                }
            }
            if (callback != null) {
                callback.onResult(success, bean);
            }
            // Sent after every parsed response, success or not.
            ActionManager.sendBroadcast(new Intent("ACTION_REWARD_VIDEO_COMPLETE"));
        } catch (Exception e) {

        }
    }

    @Override
    public void onRewardVerify(String source) {
        // Offline, no claim is sent here; onVideoClose tells the caller when the video was not
        // closed mid-play.
        if (NetworkUtils.isNetworkAvailable()) {
            requestReward();
        }
    }

    @Override
    public void onClickSee(String source, boolean videoEnded) {
        EventMapData mapData = new EventMapData();
        // videoEnded picks the end page or the playing page as the event's page.
        mapData.page_type = videoEnded ? "business_videoend" : "business_video";
        mapData.page_name = videoEnded ? "商业化视频结束页" : "商业化视频";
        mapData.cli_res_type = "see";
        mapData.cli_res_name = "立即查看";
        HashMap ext = new HashMap<>();
        ext.put("source", getSourceForReport());
        ext.put("ad_source", source);
        mapData.ext = ext;
        Util.clickEvent(mapData);
    }

    @Override
    public void onClickDownload(String source) {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "business_video";
        mapData.page_name = "商业化视频";
        mapData.cli_res_type = "download";
        mapData.cli_res_name = "下载";
        HashMap ext = new HashMap<>();
        ext.put("source", getSourceForReport());
        ext.put("ad_source", source);
        mapData.ext = ext;
        Util.clickEvent(mapData);
    }

    /**
     * whilePlaying selects the page reported. A close after playback while offline reports (false,
     * null) to the callback. Focus taken in onVideoShow is released here or in onVideoComplete.
     */
    @Override
    public void onVideoClose(String source, boolean whilePlaying) {
        APP.hideProgressDialog();
        EventMapData mapData = new EventMapData();
        mapData.page_type = whilePlaying ? "business_video" : "business_videoend";
        mapData.page_name = whilePlaying ? "商业化视频" : "商业化视频结束页";
        mapData.cli_res_type = "close";
        mapData.cli_res_name = "关闭";
        HashMap ext = new HashMap<>();
        ext.put("source", getSourceForReport());
        ext.put("ad_source", source);
        mapData.ext = ext;
        Util.clickEvent(mapData);
        if (!NetworkUtils.isNetworkAvailable() && !whilePlaying) {
            APP.showToast("网络不给力，礼券未到账哦~");
            if (callback != null) {
                callback.onResult(false, null);
            }
        }
        if (audioFocusManager != null) {
            audioFocusManager.releaseFocus();
        }
    }

    @Override
    public void onVideoComplete(String source) {
        // Runs on the UI thread because view visibility must change there; clearing viewRef means
        // the view is hidden once per setPlaceholderView.
        PluginRely.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewRef != null && viewRef.get() != null) {
                    viewRef.get().setVisibility(View.GONE);
                    viewRef = null;
                }
            }
        });
        LOG.E(TAG, "onVideoComplete ");
        EventMapData mapData = new EventMapData();
        mapData.page_type = "business_videoend";
        mapData.page_name = "商业化视频结束页";
        mapData.cli_res_type = "show";
        ArrayMap map = new ArrayMap<>();
        map.put("source", getSourceForReport());
        map.put("ad_source", source);
        mapData.ext = map;
        Util.showEvent(mapData);
        if (audioFocusManager != null) {
            audioFocusManager.releaseFocus();
        }
    }

    @Override
    public void onVideoShow(String source) {
        // Paired with releaseFocus in onVideoClose and onVideoComplete.
        if (audioFocusManager != null) {
            audioFocusManager.requestFocus();
        }
    }

    @Override
    public void onVideoLoad(String source) {
        LOG.E(TAG, "onVideoLoad " + source);
        APP.hideProgressDialog();
        // A successful load moves rotation on so the next request for this position starts from a
        // later source.
        saveNextIndex();
    }

    /**
     * Server response code for which handleRewardResponse shows a dialog and logs an exposure
     * event instead of a toast.
     */
    private static final int CODE_NO_MORE_VIDEOS = 33707;

    /**
     * Logs a load failure, then tries the next source without wrapping: with sources [A, B, C] and
     * sourceIndex 1 failing, it tries C at index 2. If C also fails, index 3 is past the end, so
     * the progress dialog is hidden, msg is shown and rotation is saved. The retry passes no code
     * id.
     */
    @Override
    public void onNoVideo(String source, String msg) {
        LOG.E(TAG, "onNoVideo " + source);
        EventMapData mapData = new EventMapData();
        mapData.page_type = "business_video";
        mapData.page_name = "商业化视频";
        mapData.cli_res_type = "load_fail";
        ArrayMap map = new ArrayMap<>();
        map.put("source", getSourceForReport());
        map.put("ad_source", source);
        map.put("fail_code", "");
        map.put("ad_id", "");
        mapData.ext = map;
        Util.clickEvent(mapData);
        boolean next = false;
        sourceIndex++;
        if (adSources != null && adSources.length > sourceIndex) {// 还有下一个源
            String adSource = adSources[sourceIndex];
            if (adSource != null) {
                // If the activity has been collected, no retry is made and the failure is shown
                // instead.
                if (activityRef != null && activityRef.get() != null) {
                    IVideoManager manager = getVideoManager(adSource);
                    if (manager != null) {
                        manager.showAd(activityRef.get(), position, null, this);
                        next = true;
                    }
                }
            }
        }
        if (!next) {
            APP.hideProgressDialog();
            APP.showToast(msg);
            saveNextIndex();
        }
    }

    /**
     * Picks the first entry in circularIndexes greater than sourceIndex, wrapping to the first
     * entry. For [0, 2, 4], sourceIndex 2 saves 4 and sourceIndex 4 saves 0. The key matches
     * loadSavedIndex, so each position rotates on its own.
     */
    private void saveNextIndex() {
        if (circular && circularIndexes != null && circularIndexes.length > 0) {
            int index = -1;
            for (int i = 0; i < circularIndexes.length; i++) {
                if (circularIndexes[i] > sourceIndex) {
                    index = circularIndexes[i];
                    break;
                }
            }
            if (index == -1) {
                index = circularIndexes[0];
            }
            SPHelper.getInstance().setInt("Reward" + position, index);
        }
    }

    /**
     * The TT source waits for the SDK init plugin group and yields RewardVideoManager3 only if the
     * SDK reports itself initialized. Other sources ask the proxy first and fall back to the TT
     * manager in the same way. A null result makes callers skip the show.
     */
    private IVideoManager getVideoManager(String adSource) {
        IVideoManager manager = null;
        switch (adSource) {
            case TT_REWARD_SOURCE:
                PluginManager.getInstance().waiting("group_id_ttad_sdk_init");
                if (TTAdSdkState.isInitialized()) {
                    manager = RewardVideoManager3.getInstance();
                }
                break;
            default:
                AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
                manager = proxy.getRewardVideoManager(adSource);
                if (manager == null) {
                    PluginManager.getInstance().waiting("group_id_ttad_sdk_init");
                    if (TTAdSdkState.isInitialized()) {
                        manager = RewardVideoManager3.getInstance();
                    }
                }
                break;
        }
        return manager;
    }

    /**
     * Returns 0 until saveNextIndex has stored a value for this position.
     */
    private int loadSavedIndex() {
        return SPHelper.getInstance().getInt("Reward" + position, 0);
    }
}
