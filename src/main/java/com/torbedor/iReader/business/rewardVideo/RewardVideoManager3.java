/*
 * Loads and shows the ad SDK's rewarded video ads through one shared instance, and reports each
 * stage to the IVideoListener from the latest showAd call. loadAd(String) preloads an ad into
 * cachedAd. showAd plays that cached ad if it is under an hour old; otherwise it loads a new one
 * and plays it as soon as it arrives. While a video plays, a fresh RewardDownloadListener reacts
 * to the ad's app download; once the video completes, the public onDownload* methods take over,
 * acting only for the app name read in saveAppName. The flags videoComplete, adClosed, downloading
 * and barClicked are reset on every show and shared by both download paths.
 */
package com.torbedor.iReader.business.rewardVideo;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadInfo;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetworkUtils;
import com.torbedor.iReader.tools.Util;

import adconfig.AdPositionConfig;

/**
 * 头条激励视频
 */
public class RewardVideoManager3 implements IVideoManager {

	public static final String TAG = "RewardVideo";

	private TTAdNative adNative;
	/**
	 * Key passed to every listener callback and used to look up code ids in AdPositionConfig.
	 */
	private String rewardKey = "ttReward";

	private boolean videoComplete; // 视频是否已播放完成
	private boolean adClosed; // 广告已关闭
	private String appName; // 下载APP的名字，没有下载任务时为null
	private boolean downloading; // 是否正在下载中
	private boolean barClicked; // 最近一次是否点击下载按钮

	/**
	 * Set only by onRewardVideoCached and cleared only on ad close, so a cached ad that has been
	 * shown stays in place until its video is closed.
	 */
	private volatile CachedRewardAd cachedAd; // 预加载缓存的广告
	/**
	 * Set by every load and cleared by onError or onRewardVideoCached; while it is set,
	 * loadAd(String) does nothing.
	 */
	private boolean loading; // 视频是否正在加载

	private String adPosition;
	private IVideoListener videoListener;
	private RewardDownloadListener downloadListener;

	private static RewardVideoManager3 sInstance;

	private RewardVideoManager3(Application application) {
		TTAdManager ttAdManager = TTAdSdkInitializer.getAdManager();
		TTAdSdkInitializer.getAdManager().requestPermissionIfNecessary(application);
		adNative = ttAdManager.createAdNative(application);
	}

	/**
	 * Builds the instance on the first call with the application context, so the permission
	 * request and ad native creation in the constructor run once.
	 */
	public static RewardVideoManager3 getInstance() {
		if (sInstance == null) {
			synchronized (RewardVideoManager3.class) {
				if (sInstance == null) {
					sInstance = new RewardVideoManager3(IreaderApplication.getInstance());
				}
			}
		}
		return sInstance;
	}

	/**
	 * Preload only: it is skipped while a load is running or the network is down, and the loaded
	 * ad goes to cachedAd instead of being shown.
	 */
	public void loadAd(String codeId) {
		if (loading) {
			return;
		}
		if (!NetworkUtils.isNetworkAvailable(IreaderApplication.getInstance())) {
			return;
		}
		loadAd(true, codeId, null);
	}

	@Override
	public void showAd(final Activity act, String from, String posId, IVideoListener listener) {
		showAd(act, false, from, posId, listener);
	}

	@Override
	public void showAd(final Activity act, boolean force, String from, String posId, IVideoListener listener) {
		if (act == null) {
			return;
		}
		videoListener = listener;
		adPosition = from;
		// An empty posId is looked up in the reward config by the from position.
		if (TextUtils.isEmpty(posId)) {
			posId = AdPositionConfig.getConfig(rewardKey).getCodeId(adPosition);
		}
		// A cached ad older than one hour is ignored, and a fresh load with the activity shows the
		// new ad when it arrives.
		if (cachedAd != null && cachedAd.isValid()) {
			showLoadedAd(act, cachedAd.ad);
			if (videoListener != null) {
				videoListener.onVideoLoad(rewardKey);
			}
		} else {
			loadAd(false, posId, act);
		}
	}

	/**
	 * With onlyCache set, or with no activity, errors are silent and the ad is kept for caching;
	 * otherwise errors go to onNoVideo and the ad is shown as soon as it loads.
	 */
	private void loadAd(boolean onlyCache, String codeId, final Activity act) {
		loading = true;
		downloading = false;
		barClicked = false;

		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(codeId)
				.setSupportDeepLink(true)
				.setImageAcceptedSize(1080, 1920)
				.setMediaExtra("media_extra")
				.setOrientation(1) // 竖屏
				.build();
		// 加载广告
		adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
			// Filled only on the cache path, so onRewardVideoCached stores a cachedAd only for
			// preloads; an ad shown on load is never cached.
			private volatile TTRewardVideoAd ad;

			@Override
			public void onError(int code, String message) {
				loading = false;
				if (!onlyCache) {
					LOG.E(TAG, code + " " + message);
					if (videoListener != null) {
						videoListener.onNoVideo(rewardKey, message);
					}
				}
			}

			@Override
			public void onRewardVideoAdLoad(final TTRewardVideoAd
												ad) {
				LOG.E(TAG, "onRewardVideoAdLoad ");
				if (onlyCache || act == null) {
					this.ad = ad;
					return;
				}
				showLoadedAd(act, ad);
				if (videoListener != null) {
					videoListener.onVideoLoad(rewardKey);
				}
			}

			@Override
			public void onRewardVideoCached() {
				LOG.E(TAG, "onRewardVideoCached ");
				// Runs on both paths; on the show path the ad was already shown in
				// onRewardVideoAdLoad, so here only loading is cleared.
				APP.hideProgressDialog();
				loading = false;
				if (ad != null) {
					cachedAd = new CachedRewardAd(ad);
				}
			}
		});
	}

	private void showLoadedAd(final Activity act, final TTRewardVideoAd ad) {
		if (ad == null) {
			return;
		}
		// Posts to the UI thread because it is called both from showAd and from the SDK's load
		// callback.
		PluginRely.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Per-show state is reset and a new download listener is made each time, so
				// toastShown and the flags from an earlier video never carry over.
				videoComplete = false;
				adClosed = false;
				downloading = false;
				barClicked = false;
				saveAppName(ad);
				ad.setShowDownLoadBar(true);
				ad.setDownloadListener(downloadListener = new RewardDownloadListener());
				ad.setRewardAdInteractionListener(new RewardInteractionListener());
				ad.showRewardVideoAd(act);
				if (videoListener != null) {
					videoListener.onVideoShow(rewardKey);
				}
			}
		});
	}

	/**
	 * Reads the download app name through nested fields of the ad object by reflection;
	 * matchesAppName compares against this value.
	 */
	private void saveAppName(TTRewardVideoAd ad) {
		try {
			// On any failure appName stays null. matchesAppName then returns false and the global
			// download handlers do nothing.
			appName = (String) Util.getField(Util.getField(Util.getField(ad, "c"), "k"), "b");
		} catch (Exception e) {
			appName = null;
		}
	}

	private class RewardInteractionListener implements TTRewardVideoAd.RewardAdInteractionListener {

		@Override
		public void onAdShow() {
			LOG.E(TAG, "onAdShow ");
		}

		@Override
		public void onAdVideoBarClick() {
			if (videoListener != null) {
				// A bar click after the video finished counts as "see", before it as "download".
				// barClicked is set either way for the global download handlers.
				if (videoComplete) {
					videoListener.onClickSee(rewardKey, true);
				} else {
					videoListener.onClickDownload(rewardKey);
				}
			}
			barClicked = true;
		}

		@Override
		public void onAdClose() {
			// Closing drops the cache and appName, so the global download handlers stop reacting
			// and the next showAd loads a new ad.
			cachedAd = null;
			adClosed = true;
			appName = null;
			if (videoListener != null) {
				videoListener.onVideoClose(rewardKey, false);
			}
		}

		@Override
		public void onVideoComplete() {
			// From here on, the per-ad download listener ignores events and the global onDownload*
			// methods handle them.
			videoComplete = true;
			if (videoListener != null) {
				videoListener.onVideoComplete(rewardKey);
			}
		}

		@Override
		public void onVideoError() {
			APP.showToast("观看视频失败，奖励未到账哦~");
		}

		@Override
		public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
			LOG.E(TAG, "onRewardVerify ");
			if (videoListener != null) {
				videoListener.onRewardVerify(rewardKey);
			}
		}

		@Override
		public void onSkippedVideo() {
			LOG.D(TAG, "onSkippedVideo");
			APP.showToast("观看视频失败，奖励未到账哦~");
		}
	}

	/**
	 * Handles download events only while the video still plays; once videoComplete is set, the global
	 * download methods take over. toastShown lets the "downloading" toast show once per active run, and
	 * pause or fail toasts show only after it.
	 */
	private class RewardDownloadListener implements TTAppDownloadListener {
		private boolean toastShown;

		@Override
		public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
			if (videoComplete) {
				return;
			}
			if (!toastShown) {
				toastShown = true;
				if (!adClosed) {
					APP.showToast("下载中，点击下载区域暂停");
				}
			}
			// Each active event clears barClicked, so a later bar click is needed before the
			// global handlers show a toast again.
			barClicked = false;
		}

		@Override
		public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
			if (videoComplete) {
				return;
			}
			if (!adClosed && toastShown) {
				APP.showToast("下载暂停，点击下载区域继续");
			}
			toastShown = false;
			barClicked = false;
		}

		@Override
		public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
			if (videoComplete) {
				return;
			}
			if (!adClosed && toastShown) {
				APP.showToast("下载失败，点击下载区域重新下载");
			}
			toastShown = false;
			barClicked = false;
		}

		@Override
		public void onDownloadFinished(long totalBytes, String fileName, String appName) {

		}

		@Override
		public void onInstalled(String fileName, String appName) {

		}

		@Override
		public void onIdle() {

		}
	}

	/**
	 * Acts only after the video has completed and only for the saved app. The downloading toast
	 * needs a prior bar click and shows once until a pause or failure clears downloading. For
	 * example, after a bar click and two active events, the first event shows the toast and sets
	 * downloading, and the second does nothing.
	 */
	public void onDownloadActive(TTAppDownloadInfo info) {
		if (!matchesAppName(info) || !videoComplete) {
			return;
		}
		if (!downloading && barClicked) {
			downloading = true;
			if (!adClosed) {
				APP.showToast("下载中，点击下载区域暂停");
			}
			barClicked = false;
		}
	}

	/**
	 * The pause toast needs downloading and a bar click recorded since the download started;
	 * either way, downloading and barClicked are reset.
	 */
	public void onDownloadPaused(TTAppDownloadInfo info) {
		if (!matchesAppName(info) || !videoComplete) {
			return;
		}
		if (!adClosed && downloading && barClicked) {
			APP.showToast("下载暂停，点击下载区域继续");
		}
		downloading = false;
		barClicked = false;
	}

	/**
	 * Unlike a pause, a failure shows its toast without a bar click, as long as a download was
	 * marked active.
	 */
	public void onDownloadFailed(TTAppDownloadInfo info) {
		if (!matchesAppName(info) || !videoComplete) {
			return;
		}
		if (!adClosed && downloading) {
			APP.showToast("下载失败，点击下载区域重新下载");
		}
		downloading = false;
		barClicked = false;
	}

	public void onDownloadProgress(String name, String path, long bytes, int percent) {
	}

	/**
	 * Returns false when no app name was saved, so downloads of other apps, or any download after
	 * close, are ignored.
	 */
	private boolean matchesAppName(TTAppDownloadInfo info) {
		if (TextUtils.isEmpty(appName) || info == null) {
			return false;
		}
		// 现在已有下载APP的名字
		return appName.equals(info.getAppName());
	}

	public void onDownloadIdle(TTAppDownloadInfo info) {
	}

	private static class CachedRewardAd {
		public TTRewardVideoAd ad;
		/**
		 * elapsedRealtime keeps counting in deep sleep and is not affected by clock changes, so
		 * the one-hour validity holds across both.
		 */
		public long loadTimeMillis;

		public CachedRewardAd(TTRewardVideoAd ad) {
			this.ad = ad;
			loadTimeMillis = SystemClock.elapsedRealtime();
		}

		public boolean isValid() {
			// 广告有效期一小时
			return SystemClock.elapsedRealtime() - loadTimeMillis <= DateUtils.HOUR_IN_MILLIS;
		}
	}
}
