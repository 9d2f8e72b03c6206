/*
 * Keeps the bookshelf header's daily sign-in state and a rotating list of book digests, and pushes
 * changes to one registered SignListener. The controller is a lazily built singleton. start()
 * registers a receiver for minute ticks and network changes, loads today's sign record from the
 * database and preferences, and fires the sign, calendar and read-time requests. A calendar
 * response always leads to a digest-list request. The calendar entry is placed at index 0 of that
 * list, and advanceDigest walks the list using two indexes that are kept in preferences across
 * launches. Network callbacks arrive off the main thread and reach the listener through a
 * main-looper Handler. The ReentrantLock guards the digest list and the current and calendar
 * digests.
 */
package com.torbedor.iReader.sign;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountParamHelper;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.ShelfSignManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.Entrance.EntranceLauncher;
import com.torbedor.iReader.free.FreeModeManager;
import com.torbedor.iReader.business.rewardVideo.RewardVideoManager2;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.apk.ApkDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpCacheListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener;

import es.UrlParamBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class SignController {
	public static final String readTimeKey = "shelfReadTime";
	public static final String listenTimeKey = "shelfListenTime";
	public static final String totalTimeKey = "shelfTotalTime";
	public static final String readDateKey = "shelfReadDate";
	public static final String defaultDigestKey = "default_bookdigest";
	private static final String logTag = "SignController";
	/**
	 * Query suffix added to every sign-page URL built in openSignPage.
	 */
	private static final String punchParam = "&pk=client_ShfDe_Punch";
	private static SignController instance;
	private SignData signData;
	private SignListener uiCallback;
	private Handler mainHandler;
	/**
	 * Uptime in milliseconds of the last reward-tip exposure; exposeRewardTip uses it to report at
	 * most once every 10 seconds.
	 */
	private long lastExposeTime;
	private BroadcastReceiver timeReceiver;
	private DigestData currentDigest;
	private List<DigestData> digestList;
	private DigestData calendarDigest;
	/**
	 * advanceDigest reads the digest at this index. saveShownIndex moves shownDigestIndex forward
	 * and saves it, and the next advanceDigest copies that value here, so a gap between the two
	 * means an advance is pending.
	 */
	public volatile int currentDigestIndex = 0;
	public volatile int shownDigestIndex = 0;
	private SignConfig recData;
	private boolean headRecommendEnabled;
	private boolean digestPaused;
	/**
	 * Reentrant because advanceDigest calls getDigestAt while holding the lock, and the digest
	 * cache listener calls prependCalendarDigest while holding it.
	 */
	private ReentrantLock lock = new ReentrantLock();
	private static final String showSignDateKey = "showSignDate";

	private SignController() {
		headRecommendEnabled = SPHelper.getInstance().getBoolean("bksh_head_recommend_switch", true);
		mainHandler = new Handler(Looper.getMainLooper());

		//只读取缓存数量值作为本次或下次默认显示的index
		shownDigestIndex = SPHelper.getInstance().getInt("KEY_DIGEST_SHOW_NUMBER", 0);
		// Both indexes start from the saved position so the rotation resumes where the last
		// session stopped.
		currentDigestIndex = shownDigestIndex;
		// isNewDay compares today with the day saved after the last digest response. A new day, or
		// a calendar not yet shown today, puts both indexes back to 0 so the calendar at index 0
		// comes first.
		if (isNewDay()) {//新的一天则清除"已显示过书摘日历"的flag
			SPHelper.getInstance().setBoolean("calendar_show", false);
			resetIndex();
		} else {
			if (!SPHelper.getInstance().getBoolean("calendar_show", false)) {//如果还没显示过日历
				resetIndex();
			}
		}
	}

	/**
	 * stop() sets the instance back to null, so a later call builds a fresh controller that reads
	 * the preferences again.
	 */
	public static SignController getInstance() {
		if (instance == null) {
			synchronized (SignController.class) {
				if (instance == null) {
					instance = new SignController();
				}
			}
		}
		return instance;
	}

	public void start(Context context) {
		registerTimeReceiver(context);

		String current = SignUtil.getToday();
		String userId = SignUtil.getUserId();
		// The query may return null when there is no record for this user and today. Later code
		// handles that: getSignData falls back to a default, and the request below still runs.
		signData = DBAdapter.getInstance().querySignData(userId, current);
		// The button and tip fields are stored in preferences by saveSignPrefs, not with the
		// database row, so they are laid back onto the loaded record here.
		loadSignPrefs(signData);
		exposeRewardTip(signData);

		if (signData == null || !signData.is_signed) {
			//如果当日尚未签到,才请求数据
			refreshSignIfUnsigned();
		}

		// Does not force a skip of the cache unless it is a new day. The calendar response then
		// starts the digest-list request.
		refreshCalendar(false);

		// Runs once with skipCache false (state 13) and once with true (state 10).
		reportReadTime(false);
		reportReadTime(true);

	}

	public void stop(Context context) {

		unregisterTimeReceiver(context);

		// Clearing the singleton means callers must call getInstance again, which gives them a new
		// controller.
		instance = null;
	}

	public void release(){
	}

	/**
	 * Does nothing while the header card is off. The result lands in recData, and the UI is told
	 * with state 2.
	 */
	public void reportReadTime(boolean skipCache) {
		if (headRecommendEnabled == false) {
			return;
		}
		HttpChannel channel = new HttpChannel();
		channel.setHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpEvent event, int msg, Object obj) {
				if (msg == 5) {
					// The switch is checked again because it may have been turned off while the
					// request was in flight.
					if (headRecommendEnabled == false || !(obj instanceof String)) {
						return;
					}
					String data = (String) obj;
					recData = SignConfig.parse(data);
					if (recData != null) {

						// Posted so that onStateChanged runs on the main thread; the HTTP callback
						// does not.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {

								if (uiCallback != null) {
									uiCallback.onStateChanged(2);
								}
							}
						});
					}
				}
			}
		});
		final int state = skipCache ? 10 : 13;

		channel.setCacheListener(new HttpCacheListener() {
			@Override
			public boolean isCacheAvailable(String path) {
				// Parses the string given to isCacheAvailable into recData and always accepts the
				// cache.
				recData = SignConfig.parse(path);
				return true;
			}
		});

		ThreadPoolHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// The third argument is the hash of today's date string.
				channel.request(URL.appendURLParam(URL.URL_BOOKSHELF_DIGEST_READTIME), state, SignUtil.getToday().hashCode());

			}
		});

	}

	public SignConfig getRecData() {
		return recData;
	}

	public void setUiCallback(SignListener callback) {
		uiCallback = callback;
	}

	private boolean isLoggedIn() {
		return !TextUtils.isEmpty(Account.getInstance().getUserName());
	}

	private boolean isNetworkAvailable() {
		// A last network type of -1 is treated as no network.
		return DeviceInfor.getLastNetType(APP.getAppContext()) != -1;
	}

	public void openSignPage() {
		//优先使用从服务器获取到的跳转url,为空时使用默认url
		if (isLoggedIn()) {
			// A button URL from the server wins. Otherwise the default depends on free mode.
			String jumpUrl = signData != null && !TextUtils.isEmpty(signData.buttonUrl) ? signData.buttonUrl : null;
			if (TextUtils.isEmpty(jumpUrl)) {
				if (FreeModeManager.getInstance().isFreeMode()) {
					jumpUrl = URL.URL_FREE_MODE_SIGN_JUMP_DEFAULT;
				} else {
					jumpUrl = URL.URL_SIGN_JUMP_DEFAULT;
				}
			}
			EntranceLauncher.launch(URL.appendURLParam(jumpUrl) + punchParam, "");
		} else {
			Activity activity = APP.getCurrActivity();
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.putExtra("LauncherBy", LauncherByType.Person);
			// Users who are not logged in go to LoginActivity instead, and nothing is launched.
			activity.startActivityForResult(intent, 28672);
			Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
		}

		//点击打点
		if (FreeModeManager.getInstance().getFreeModeSetting() != 1) {
			ArrayMap<String, String> map = new ArrayMap<>();
			String hasSign = signData != null && signData.is_signed ? "1" : "0";
			map.put("", hasSign);
			BEvent.event("bookRecDe", map);
			Map<String, String> dataMap = new ArrayMap<>();
			dataMap.put("page_type", "digest");
			dataMap.put("cli_res_type", "sign_in");
			// Falls back to the unsigned label only when there is no sign data at all. A record
			// with an empty buttonText reports it empty.
			String btntip = signData != null ? signData.buttonText :APP.getString(R.string.sign_unsigned) ;
			dataMap.put("cli_res_name",btntip);
			BEvent.clickEvent(dataMap,true,null);
		} else {
			Map<String, String> dataMap = new ArrayMap<>();
			dataMap.put("page_type", "bookshelf");//页面类型
			dataMap.put("page_name", "");//页面名称
			dataMap.put("page_key", "");
			dataMap.put("cli_res_type", signData != null && signData.is_signed ? "draw" : "sign_in");//已签到为领取, 否则为签到
			dataMap.put("", "");
			dataMap.put("cli_res_name", signData != null ? (signData.is_signed ? "" : "") : "");
			dataMap.put("cli_res_pos", "");
			dataMap.put("block_type", "sign_in");
			dataMap.put("block_id", "");
			dataMap.put("block_name", "");
			dataMap.put("block_pos", "");
			BEvent.clickEvent(dataMap, true, null);
		}

	}

	/**
	 * 当用户修改了书架头卡开关时的操作
	 *
	 * @param isChecked
	 */
	public void setHeadRecommendEnabled(boolean isChecked) {
		// Turning the card off calls uiCallback directly on the caller's thread with no null
		// check, so a listener must be set first.
		headRecommendEnabled = isChecked;
		if (!headRecommendEnabled) {
			uiCallback.onHeadRecommendDisabled();
		}
	}

	public void refreshSignIfUnsigned() {
		if (headRecommendEnabled) {
			//未签到或没有签到数据时, 才请求签到信息
			if (signData == null || !signData.is_signed) {
				// Skipped once today is signed; refreshSign below requests even then.
				requestSignData();
			}
		}
	}

	/**
	 * 刷新签到信息
	 */
	public void refreshSign() {
		if (headRecommendEnabled) {
			requestSignData();
		}
	}

	/**
	 * 向服务器请求签到数据
	 */
	private void requestSignData() {

		HttpChannel channel = new HttpChannel();
		// The TYPE_SIGN handler stores the response in the database and preferences, then notifies
		// the UI with state 4.
		channel.setHttpEventListener(new SignResponseHandler(SignResponseHandler.TYPE_SIGN));
		Map<String, String> user = new HashMap<>();
		//用户名
		user.put("", Account.getInstance().getUserName());
		AccountParamHelper.appendParams(user);
		channel.post(URL.appendURLParam(URL.URL_SIGN_DATA), user);
	}

	public void refreshCalendar(boolean skipCache) {
		// A new day always skips the cache, whatever the caller passed.
		if (isNewDay()) {
			skipCache = true;
		}
		int state = skipCache ? 10 : 13;

		requestCalendar(state);
	}

	private void requestCalendar(int state) {
		HttpChannel channel = new HttpChannel();
		// The chosen state goes to the handler, and the handler uses it for the digest-list
		// request that follows, after either success or failure.
		channel.setHttpEventListener(new SignResponseHandler(SignResponseHandler.TYPE_CALENDAR, state));

		SignUtil.log("开始获取日历");

		Map user = new HashMap();
		//用户名
		user.put("", Account.getInstance().getUserName());
		AccountParamHelper.appendParams(user);

		final String query = Util.getUrledParamStr(user, "");
		final String newUrl = URL.URL_CALENDAR + query + "&date=";
		final String url = URL.appendURLParam(newUrl);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The calendar itself is always requested with state 2. skipCache only changes the
				// chained digest request.
				channel.request(url, 2, 1);
			}
		}, "requestCalendar");

		t.start();
	}

	private void requestDigestList(int state) {
		if (headRecommendEnabled == false) {
			return;
		}

		HttpChannel channel = new HttpChannel();
		channel.setHttpEventListener(new SignResponseHandler(SignResponseHandler.TYPE_DIGEST));
		SignUtil.log("开始获取书摘");

		// Handles cached digest text: parses it, puts the calendar first, and selects the digest
		// at currentDigestIndex if that index is in range. If it is not, the previous
		// currentDigest stays.
		HttpCacheListener cacheListener = new HttpCacheListener() {
			@Override
			public boolean isCacheAvailable(String path) {

				lock.lock();
				try {
					digestList = DigestData.parseBookDigestList(path);
					if (digestList != null) {
						prependCalendarDigest();
						if (digestList.size() > 0 && currentDigestIndex < digestList.size()) {
							setCurrentDigest(digestList.get(currentDigestIndex));
						}
					}
				} finally {
					lock.unlock();
				}
				if (getCurrentDigest() == null) {
					// With no current digest the cache is rejected.
					return false;
				}

				//每次刷新时检查一下请求是否过期
				long endTime = getCurrentDigest().mEndTime;
				// A refresh is forced only when the digest's end time has passed and the last
				// digest request is more than two hours old. Otherwise the UI just redraws.
				if (DigestTimeUtil.isExpired(endTime) && isDigestRequestStale()) {
					refreshCalendar(true);
				} else {
					updateCalendarState();
				}
				return true;
			}
		};
		channel.setCacheListener(cacheListener);
		final int finalState = state;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				channel.request(URL.appendURLParam(URL.URL_BOOKSHELF_DIGEST_LIST), finalState, 1);
			}
		}, "requestBookDigest");

		t.start();
	}

	public void exposeCalendarBlock() {
		// Reports one exposure event for the calendar block on the digest page.
		ExposeBlock block = new ExposeBlock();
		block.id = "";
		block.name = "";
		block.type = "calendar";//书架书摘日历
		block.pos = "";
		List<ExposeBlock> blocks = new ArrayList<>();
		blocks.add(block);

		EventMapData eventMapData = new EventMapData();
		eventMapData.page_type = "digest";
		eventMapData.page_name = "";//页面名称
		eventMapData.page_key = "";
		eventMapData.cli_res_type = "expose";
		eventMapData.blocks = blocks;
		Util.showEvent(eventMapData);
	}

	/**
	 * 把日历书摘加入数据集中,以便数据处理
	 */
	private void prependCalendarDigest() {
		lock.lock();
		try {
			if (calendarDigest != null) {
				if (digestList == null) {
					digestList = new ArrayList<>();
				}
				// A calendar whose parse failed is marked isDefault and stays out of the list, so
				// index 0 is then an ordinary digest.
				if (!calendarDigest.isDefault) {
					digestList.add(0, calendarDigest);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	private void updateCalendarState() {
		notifyUi(1);

		// Marks the calendar as shown only when the digest tab is enabled, a real calendar exists
		// and the rotation is at index 0. nextIndex reads this flag to skip the calendar on the
		// next wrap.
		if (MainTabConfig.isDigestEnabled() && getCalendarDigest() != null && !getCalendarDigest().isDefault && currentDigestIndex == 0) {
			//有日历数据, 并且, 日历位被显示后, 置本次日历已显示为true
			SPHelper.getInstance().setBoolean("calendar_show", true);
			exposeCalendarBlock();
		}
	}

	/**
	 * 预加载下一个要显示的书摘图标
	 */
	private void preloadDigestIcon() {
		if (mainHandler == null) {
			return;
		}
		// Runs on the main thread. It computes the index after currentDigestIndex and downloads
		// the icon only for type-0 entries that have a picture URL.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				int nextIndex = nextIndex(currentDigestIndex);
				if (digestList != null && nextIndex >= 0 && nextIndex <= digestList.size() - 1) {
					DigestData d = digestList.get(nextIndex);
					if (d != null && d.mDataType == 0 && !StringHelper.isEmpty(d.mPic)) {
						String path = FileDownloadConfig.getDownloadFullIconPath(d.mPic);
						VolleyLoader.getInstance().get(d.mPic, path, null);
					}
				}
			}
		});
	}

	private void notifyUi(final int msg) {
		if (mainHandler == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (uiCallback != null) {
					uiCallback.onStateChanged(msg);
				}
			}
		});
	}

	public void saveSignData(final SignData data) {

		// Runs in the background. A null argument does nothing; otherwise the record replaces
		// signData, is saved to the database and preferences, and state 4 is posted.
		ThreadPoolHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				if (data != null) {
					signData = data;
					DBAdapter.getInstance().insertSignData(signData);
					saveSignPrefs(signData);
					notifyUi(4);
				}
			}
		});
	}

	/**
	 * Stores the fields that loadSignPrefs later reads back onto a record loaded from the
	 * database.
	 */
	private void saveSignPrefs(SignData signData) {
		if (signData == null) {
			return;
		}
		SPHelper.getInstance().setString("KEY_SIGN_BUTTON_ICON_URL", signData.buttonIconUrl);
		SPHelper.getInstance().setString("KEY_SIGN_BUTTON_TXT", signData.buttonText);
		SPHelper.getInstance().setString("KEY_SIGN_BUTTON_URL", signData.buttonUrl);
		SPHelper.getInstance().setString("KEY_SIGN_TIP", signData.tipListStr);
		SPHelper.getInstance().setString("KEY_SIGN_BUTTON", signData.btnListStr);
	}

	private void loadSignPrefs(SignData signData) {
		if (signData == null) {
			return;
		}
		signData.buttonIconUrl = SPHelper.getInstance().getString("KEY_SIGN_BUTTON_ICON_URL", "");
		signData.buttonText = SPHelper.getInstance().getString("KEY_SIGN_BUTTON_TXT", "");
		signData.buttonUrl = SPHelper.getInstance().getString("KEY_SIGN_BUTTON_URL", "");
		SignUtil.applyTipsAndButtons(signData, SPHelper.getInstance().getString("KEY_SIGN_TIP", ""), SPHelper.getInstance().getString("KEY_SIGN_BUTTON", ""));
	}

	public boolean getHeadRecommendEnabled() {
		return headRecommendEnabled;
	}

	public SignData getSignData() {
		// Caches the local default in signData. Later isDefault checks, such as in
		// refreshOnNetChange, then see it and not null.
		if (signData == null) {
			signData = SignUtil.getDefaultSignData();//本地默认数据
		}
		return signData;
	}

	/**
	 * 头卡总开关
	 *
	 * @return
	 */
	public boolean isSignEnabled() {
		String date = SignUtil.getToday();
		if (headRecommendEnabled == false) {
			return false;
		}
		return true;
	}

	/**
	 * Called on every minute tick. It acts only at 00:10 by DATE's fixed timestamp, and then waits
	 * a random 0 to 600000 ms; for example, a random value of 0.5 gives 300000 ms, which is five
	 * minutes.
	 */
	private void checkMidnightRefresh() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(DATE.getFixedTimeStamp());
		if (calendar.get(Calendar.HOUR_OF_DAY) != 0 || calendar.get(Calendar.MINUTE) != 10) {

		} else {
			// 随机0~10分钟再刷新，防止接口压力
			long time = (long) (Math.random() * 10 * 60 * 1000);
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SignUtil.log("");
					// Drops today's sign data and current digest, tells the UI with state 7, then
					// reloads the calendar and digests without the cache.
					signData = null;
					setCurrentDigest(null);
					if (uiCallback != null) {
						uiCallback.onStateChanged(7);
					}
					refreshCalendar(true);
				}
			}, time);
		}
	}

	private void refreshOnNetChange() {
		// Retries only data that never came from the server: missing or default sign data, and a
		// missing or default current digest.
		if (signData == null || signData.isDefault) {
			//未请求过服务端的签到数据, 尝试请求
			refreshSignIfUnsigned();
		}

		if (getCurrentDigest() == null || getCurrentDigest().isDefault) {
			//重新请求服务端日历书摘
			refreshCalendar(true);
		}
	}

	private void notifyRefreshDone() {
		if (uiCallback != null) {
			// The popup event is reported only when the popup is not already showing. showPopup is
			// called either way, and today's date is stored.
			if (!uiCallback.isPopupShown()) {
				BEvent.event("bookRecAU_popup");
			}
			uiCallback.showPopup();
		}
		SPHelperTemp.getInstance().setString(showSignDateKey, SignUtil.getToday());
	}

	public void refreshAll() {
		// Clearing signData makes refreshSignIfUnsigned request again even if today was already
		// signed.
		signData = null;
		resetState();

		refreshSignIfUnsigned();

		APP.getCurrHandler().post(new Runnable() {
			@Override
			public void run() {
				notifyRefreshDone();
			}
		});
	}

	private void resetState() {
		// Resets DigestTimeUtil first, then reloads the calendar chain and read time without the
		// cache.
		DigestTimeUtil.reset();
		refreshCalendar(true);
		reportReadTime(true);
	}

	/**
	 * Same loading as start(), but it registers no receiver and requests no calendar or read time.
	 */
	public void reloadSignData() {
		String current = SignUtil.getToday();
		String userId = SignUtil.getUserId();
		signData = DBAdapter.getInstance().querySignData(userId, current);
		loadSignPrefs(signData);
		refreshSignIfUnsigned();
	}

	private void registerTimeReceiver(Context context) {
		// One receiver handles both the minute tick and the app's network-change broadcast.
		timeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_TIME_TICK.equals(action)) {
					checkMidnightRefresh();
				} else if ("com.torbedor.iReader.net.change".equals(action)) {
					if (isNetworkAvailable()) {
						refreshOnNetChange();
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction("com.torbedor.iReader.net.change");
		context.registerReceiver(timeReceiver, filter);
	}

	private void unregisterTimeReceiver(Context context) {
		if (timeReceiver != null) {
			try {
				// Any exception from unregistering is logged and swallowed, so stop() still clears
				// the singleton.
				context.unregisterReceiver(timeReceiver);
			} catch (Exception exception) {
				LOG.e(exception);
			}
		}
	}

	private void setCurrentDigest(DigestData dg) {
		try {
			lock.lock();
			currentDigest = dg;
		} finally {
			lock.unlock();
		}
	}

	private DigestData getCurrentDigest() {
		try {
			lock.lock();
			return currentDigest;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 日历书摘
	 *
	 * @return
	 */
	public DigestData getCalendarDigest() {
		try {
			lock.lock();
			return calendarDigest;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 获取某个index的书摘
	 *
	 * @param atIndex
	 * @return
	 */
	public DigestData getDigestAt(int atIndex) {

		try {
			lock.lock();
			if (digestList != null && digestList.size() > 0) {
				if (atIndex < 0 || atIndex > digestList.size() - 1) {
					return null;
				}
				return digestList.get(atIndex);
			}
			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 取当前要显示的书摘, 读完集合后回到集合顶部
	 */
	public DigestData advanceDigest() {
		try {
			lock.lock();
			//index不同则以缓存的index为准
			if (needsDigestRefresh()) {
				currentDigestIndex = shownDigestIndex;
			}
			if (digestList != null && digestList.size() > 0) {//集合里至少有一条默认或服务端数据

				if (currentDigestIndex <= digestList.size() - 1) {//当前index在集合范围内
					currentDigest = digestList.get(currentDigestIndex);
					if (currentDigest != null) {
						if (currentDigest.mDataType == 1) {
							//日历不检查请求是否过期
						} else {
							long endTime = currentDigest.mEndTime;
							if (DigestTimeUtil.isExpired(endTime) && isDigestRequestStale()) {
								refreshCalendar(true);
							}
						}
						preloadDigestIcon();
					}
				} else {//已把集合里所有书摘读完
					// When the list has only the calendar, the calendar stays on screen, both
					// indexes go to 0 and the calendar is reloaded.
					currentDigest = digestList.get(0);
					if (currentDigest != null) {
						if (currentDigest.mDataType == 1) {
							DigestData dg = getDigestAt(1);//得到index1上的数据
							if (dg != null) {//index1上有数据才显示
								currentDigest = dg;
								currentDigestIndex = 1;
								shownDigestIndex = currentDigestIndex;
							} else {//index1上没有数据
								currentDigest = digestList.get(0);//默认日历
								//下次点击重回集合顶部
								resetIndex();
								refreshCalendar(true);
							}
						} else {//普通书摘
							//下次点击重回集合顶部
							resetIndex();
						}
					}
				}
			}

			// With a null or empty list the previous currentDigest is returned. The local default
			// is used only when there is none.
			if (currentDigest == null) { //集合里没有一条默认或服务端数据
				currentDigest = SignUtil.getDefaultDigest();
			}
		} finally {
			lock.unlock();
		}
		return currentDigest;
	}

	/**
	 * Moves the saved index one step and persists it. It does nothing while paused, without a
	 * list, or while an advance is already pending, so each advanceDigest moves at most one step.
	 */
	public void saveShownIndex() {
		if (digestPaused) {
			return;
		}
		if (digestList == null) {
			return;
		}
		if (shownDigestIndex != currentDigestIndex) {
			return;
		}
		shownDigestIndex = nextIndex(shownDigestIndex);
		SPHelper.getInstance().setInt("KEY_DIGEST_SHOW_NUMBER", shownDigestIndex);
	}

	/**
	 * Gives the index after the one passed in. At or past the last entry it wraps to 0, or to 1
	 * when entry 0 is the calendar and calendar_show is set. A null list gives 0. Example with
	 * size 3: 0 gives 1, and 2 gives 1 or 0 depending on the flag.
	 */
	private int nextIndex(int index) {
		int nextIndex = 0;
		if (digestList != null) {
			if (index >= digestList.size() - 1) {
				//日历已显示过则从index1开始
				DigestData dg = getDigestAt(0);
				if (dg != null && dg.mDataType == 1) {
					boolean calendarShow = SPHelper.getInstance().getBoolean("calendar_show", false);
					nextIndex = calendarShow ? 1 : 0;
				}
			} else {
				nextIndex = index + 1;
			}
		}
		return nextIndex;
	}

	public boolean needsDigestRefresh() {
		// While paused this stays true, so each advanceDigest copies the saved index again instead
		// of moving forward.
		return (shownDigestIndex != currentDigestIndex) || digestPaused;
	}

	private void resetIndex() {
		currentDigestIndex = 0;
		shownDigestIndex = 0;
	}

	/**
	 * 检查判断请求是否过期 2H
	 *
	 * @return
	 */
	private boolean isDigestRequestStale() {
		long lastRequestTime = SPHelper.getInstance().getLong("KEY_LAST_REQUEST_DIGEST_TIME", 0);
		// 7200000 ms is two hours. A missing timestamp defaults to 0, so a digest that was never
		// requested counts as stale.
		return (System.currentTimeMillis() - lastRequestTime) > 7200000;
	}

	private void markDigestRequested() {
		SPHelper.getInstance().setLong("KEY_LAST_REQUEST_DIGEST_TIME", System.currentTimeMillis());
	}

	private boolean isNewDay() {
		String rd = new SimpleDateFormat("").format(new Date(System.currentTimeMillis()));
		// This day string is written only by saveRequestDay, after a digest response.
		String ld = SPHelper.getInstance().getString("KEY_LAST_REQUEST_DAY", "");
		return !rd.equals(ld);
	}

	private void saveRequestDay() {
		String rd = new SimpleDateFormat("").format(new Date(System.currentTimeMillis()));
		SPHelper.getInstance().setString("KEY_LAST_REQUEST_DAY", rd);
	}

	private void markSignRequested() {
		SPHelper.getInstance().setLong("KEY_SIGN_LAST_REQUEST_TIME", System.currentTimeMillis());
	}

	private long getLastSignRequestTime() {
		// Defaults to the current time, so with no saved request isSignCacheExpired sees almost no
		// elapsed time.
		return SPHelper.getInstance().getLong("KEY_SIGN_LAST_REQUEST_TIME", System.currentTimeMillis());
	}

	/**
	 * 检查是否缓存过期
	 *
	 * @return
	 */
	public boolean isSignCacheExpired() {
		// cacheTime is in seconds; for example, 300 expires after 300000 ms. A cacheTime of 0 is
		// always expired because the comparison is >=.
		return (System.currentTimeMillis() - getLastSignRequestTime()) >= getSignData().cacheTime * 1000;
	}

	public void decrementRewardTip() {
		// Runs on the main thread. It lowers the reward tip's count, removes the tip and posts
		// state 4 once the count reaches 0 or below, and always saves the tip list again.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (signData == null) {
					return;
				}
				SignData.SignDigestInfo info = signData.getRewardTip();
				if (info != null) {
					info.count--;
					if (info.count <= 0) {
						signData.removeRewardTip();
						notifyUi(4);
					}
					SPHelper.getInstance().setString("KEY_SIGN_TIP", JSON.toJSONString(signData.tipList));
				}
			}
		});
	}

	/**
	 * 曝光：bookshelf页面曝光红包图标。每10秒最多上报一次
	 */
	private void exposeRewardTip(SignData signData) {
		// lastExposeTime changes only when a reward tip is found, so calls without a tip do not
		// restart the 10-second window.
		if (signData == null || SystemClock.uptimeMillis() - lastExposeTime < 10 * 1000) {
			return;
		}
		SignData.SignDigestInfo signT = signData.getRewardTip();
		if (signT != null) {
			EventMapData eventMapData = new EventMapData();
			eventMapData.page_type = "bookshelf";
			eventMapData.page_name = "";
			eventMapData.cli_res_type = "expose";
			HashMap<String, String> exts = new HashMap<>();
			exts.put("ad_source", RewardVideoManager2.getInstance().resolveAdSource("video_bookshelf"));//触发入口
			eventMapData.ext = exts;
			ArrayList<ExposeBlock> blocks = new ArrayList<>();
			ExposeBlock block = new ExposeBlock();
			block.name = "";
			block.type = "";
			block.id = "";
			blocks.add(block);
			eventMapData.blocks = blocks;
			Util.showEvent(eventMapData);
			lastExposeTime = SystemClock.uptimeMillis();
		}
	}

	public void setDigestPaused(boolean paused) {
		digestPaused = paused;
	}

	/**
	 * type selects the response branch. arg carries the calendar's state on to the digest-list
	 * request, and is -1 for the other types.
	 */
	private class SignResponseHandler implements HttpEventListener {
		static final int TYPE_SIGN = 0;
		static final int TYPE_DIGEST = 1;
		static final int TYPE_CALENDAR = 2;
		private int type;
		private int arg;

		SignResponseHandler(int type) {
			this(type, -1);
		}

		SignResponseHandler(int type, int arg) {
			this.type = type;
			this.arg = arg;
		}

		@Override
		public void onHttpEvent(HttpEvent event, int msg, Object obj) {
			switch (msg) {
				case 0:
					// After a digest failure the UI still redraws from whatever data it has.
					if (type == TYPE_DIGEST) {
						SignUtil.log("从服务端获取书摘发生网络错误 ");
						updateCalendarState();

					}
					if (type == TYPE_CALENDAR) {
						// After a calendar failure the digest list is still requested, so digests
						// load without a calendar.
						requestDigestList(arg);
					}
					break;
				case 10:
					// Message 10 hands obj to setServerTimeFromHeader.
					Util.setServerTimeFromHeader(obj);
					break;
				case 5: {
					if (type == TYPE_CALENDAR) {
						String calendarJson = String.valueOf(obj);
						CalendarBean result = CalendarBean.parseCalendarBean(calendarJson);
						calendarDigest = new DigestData();
						calendarDigest.mDataType = 1;
						calendarDigest.mCalendar = result;
						// A calendar that fails to parse is marked default, so
						// prependCalendarDigest leaves it out of the list.
						calendarDigest.isDefault = result == null;
						requestDigestList(arg);
					}
					// For every type, a disabled card or a non-string body stops here after
					// putting the calendar first. A calendar response with a string body goes past
					// this check, but no branch below handles it.
					if (headRecommendEnabled == false || !(obj instanceof String)) {
						prependCalendarDigest();
						return;
					}
					String data = (String) obj;

					if (type == TYPE_SIGN) {
						SignData result = SignUtil.parseSignData(data);
						//把服务器端签到数据存入数据库
						if (result != null) {
							signData = result;
							DBAdapter.getInstance().insertSignData(signData);
							// The parsed record is stored before ShelfSignManager converts it, so
							// memory holds the converted form while the database and preferences
							// hold the parsed one.
							saveSignPrefs(signData);
							signData = ShelfSignManager.getInstance().convert(result);
							notifyUi(4);
							//记录上次签到请求
							markSignRequested();
							exposeRewardTip(result);
						}
					} else if (TYPE_DIGEST == type) {
						List<DigestData> list = DigestData.parseBookDigestList(data);
						// A non-empty response replaces the list and records the request time and
						// day. These feed isDigestRequestStale and isNewDay.
						if (list != null && list.size() > 0) {
							lock.lock();
							try {
								digestList = list;
								prependCalendarDigest();
							} finally {
								lock.unlock();
							}
							updateCalendarState();

							//请求完成后记录时间
							markDigestRequested();
							//记录请求日期
							saveRequestDay();

						} else {//如果返回无效数据，维持现在的状态
							// An empty or unparsable response keeps any existing list. Only when
							// no list exists is the calendar shown alone, and the day is saved if
							// a calendar exists.
							if (digestList == null || digestList.size() == 0) {
								if (calendarDigest != null) {
									saveRequestDay();
								}
								prependCalendarDigest();
								updateCalendarState();
							}
						}
					}
				}

			}

		}
	}

	/**
	 * Both callbacks are posted to the main thread through mainHandler.
	 */
	public interface RecBookCallback {
		void onSuccess(String descript, String extra);

		void onFailure();
	}
  
/**
 * Allows only one description request at a time. It is cleared on success and in
 * notifyRecBookFailure.
 */
private boolean recBookLoading;

  public boolean isRecBookShownToday() {
			long lastTime = SPHelperTemp.getInstance().getLong("sp_rec_book_time", 0);
			// Counts as shown within 86400000 ms, which is 24 hours, of the stored time. After
			// that window, a stored time triggers ApkDownloadManager.clearAll; a time of 0 (never
			// stored) returns false without clearing.
			if (System.currentTimeMillis() - lastTime < 24 * 60 * 60 * 1000) {
				return true;
			} else if (lastTime != 0) {
				//显示过且24小时过了
				ApkDownloadManager.clearAll();
			}
			return false;
		}
  
public void requestRecBookDesc(int bookId, int type, final RecBookCallback callback) {
	// A second call while a request is in flight is dropped and gets no callback.
	if (recBookLoading) {
		return;
	}
	recBookLoading = true;
	HttpChannel mChannel = new HttpChannel();
	mChannel.setHttpEventListener(new HttpEventListener() {
		@Override
		public void onHttpEvent(HttpEvent event, int msg, Object obj) {
			switch (msg) {
				case 0:
					notifyRecBookFailure(callback);
					recBookLoading = false;
					break;
				case 5: {
					try {
						JSONObject root = new JSONObject((String) obj);
						int code = root.optInt("code");
						// Success requires code 0 and a body object. Any other code, a missing
						// body or a parse exception reports failure.
						if (code == 0) {
							JSONObject dataObj = root.optJSONObject("body");
							if (dataObj == null) {
								notifyRecBookFailure(callback);
								return;
							}
							final String descript = dataObj.optString("des");
							final String extra = dataObj.optString("");
							// A success with a null callback or handler still clears the loading
							// flag.
							if (callback != null && mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										if (callback != null) {
											callback.onSuccess(descript, extra);
										}
									}
								});
							}
							recBookLoading = false;
						} else {
							notifyRecBookFailure(callback);
						}
					} catch (Exception e) {
						notifyRecBookFailure(callback);
					}
				}
			}
		}
	});
	StringBuilder sb = new StringBuilder(URL.URL_REC_BOOK_DESC);
	final Map<String, String> p = new HashMap<>();
	p.put("", PluginRely.getUserName());
	p.put("bookId", String.valueOf(bookId));
	p.put("type", String.valueOf(type));
	PluginRely.addSignParam(p);
	// The user name, book id, type and sign parameters are built into a query appended to the base
	// URL, and then the common parameters are added.
	final String query = UrlParamBuilder.buildQuery(p, "");
	String newUrl = URL.appendURLParam(sb.append(query).toString());
	mChannel.request(newUrl, 2, 1);
}

private void notifyRecBookFailure(final RecBookCallback callback) {
	// The flag is cleared before posting so a new request can start at once.
	recBookLoading = false;
	if (callback != null && mainHandler != null) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onFailure();
				}
			}
		});
	}
}

}
