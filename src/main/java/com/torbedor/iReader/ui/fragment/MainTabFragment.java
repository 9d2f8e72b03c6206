/*
 * Hosts the app's bottom tab bar and drives one child fragment per tab by hand instead of through
 * the platform FragmentManager. A tab's fragment is built on its first visit, wired to this
 * fragment by reflection, and its view is added to the shared container; when another tab is
 * chosen it is paused, its state is captured and its view is hidden. The static
 * MainTabConfig.currentTab is the shared index of the visible tab, and lifecycle calls, back
 * presses, menu, results and getHandler are forwarded to the holder at that index. The starting
 * tab is chosen from saved state, the TabTracker value, network availability and a once-per-day
 * rule for logged-in users, and a free-mode change rebuilds the whole bar from a different tab
 * list. Floating tips are also anchored over tab 4: a one-time "moved" guide and a community
 * message-count badge that hides itself after five seconds.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.TabTracker;
import com.torbedor.iReader.bookLibrary.model.BookLibraryConfig;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig.BookStoreBottomTab;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfPopupHelper;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.free.FreeModeInfo;
import com.torbedor.iReader.free.FreeModeChangeListener;
import com.torbedor.iReader.free.FreeModeManager;
import com.torbedor.iReader.free.FreeModeRequest;
import com.torbedor.iReader.guide.FreeChannelGuide;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.DyncPluginNavigator;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.thirdplatform.push.PushMessageManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringHelper;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;
import com.torbedor.iReader.ui.presenter.MainTabPresenter;
import com.torbedor.iReader.ui.view.widget.MainTabItemView;

import badge.RedPointChecker;
import guard.GuideBlocker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class MainTabFragment extends BaseFragment<MainTabPresenter> {

    /**
     * SPHelperTemp key under which switchTab stores the chosen tab index on every successful
     * switch.
     */
    public static final String MAIN_TAB_PREF_KEY = "SP_MAIN_TAB";
    /**
     * Bundle key for currentTab in onSaveInstanceState; initPosition reads it back with -1 as the
     * default when it is absent.
     */
    public static final String TAB_FOCUS_KEY = "tabFocus";

    /**
     * True between onResume and onPause, so the current tab's fragment gets at most one forwarded
     * onResume or onPause per cycle even if the host calls repeat.
     */
    private boolean resumed;

    /**
     * Guard for showCommunityTip; see the note where it is set to true.
     */
    private boolean communityTipPosted;
    /**
     * Badge view built lazily on first use, added to the window root view rather than to the tab
     * container, and reused for later messages.
     */
    private LinearLayout communityTipView;
    /**
     * Set only through setTabVisible; the community badge is shown only while it is true.
     */
    private boolean tabVisible;
    /**
     * Records that a badge request arrived while the bar was hidden, so the next
     * setTabVisible(true) retries it.
     */
    private boolean tipDeferred;
    /**
     * True from the moment the discover-change tip is scheduled until its dismiss callback fires;
     * while set, showCommunityTipIfNeeded shows nothing so the two floats do not overlap.
     */
    private boolean discoverTipShowing;
    /**
     * Loaded from the persisted "has_show_discover_change_guide" flag and set true after the first
     * attempt, so onResume stops calling showDiscoverChangeGuide for the rest of this instance.
     */
    private boolean discoverTipChecked;
    /**
     * One slot per tab index, filled on demand by getOrCreateTabFragment; sized from the static
     * tab count when this object is built and reallocated by both rebuild methods.
     */
    private TabHolder[] tabHolders = new TabHolder[MainTabConfig.tabCount];
    /**
     * The container passed to onCreateView; it is returned as this fragment's root view and holds
     * both the tab buttons and every tab's content view.
     */
    private NightAnimateMainTabFrameLayout tabContainer;

    /**
     * Set at the end of initPosition; the rebuild methods only switch to a tab once it is true, so
     * a mode change that arrives first does not pick a tab before the start position is decided.
     */
    private boolean positionReady = false;
    /**
     * One guide helper shared by guide9 and the discover-change tip; dismissGuide closes whichever
     * of them is showing on pause.
     */
    private FreeChannelGuide guideHelper;

    /**
     * Click handler for the free-mode popup: one_bt_open asks the manager to switch mode, and
     * for_detail opens the mode's detail page.
     */
    private View.OnClickListener freeModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.one_bt_open == v.getId()) {
                // The switch goes through a server request first; the local mode change only
                // happens in the success callback after the privilege check.
                FreeModeManager.getInstance().requestSwitchMode(1, new FreeModeRequest.FreeModeCallback() {
                    @Override
                    public void onSuccess(final FreeModeInfo info) {
                        // The result is handled through getHandler, which is the current tab's
                        // handler when one exists, so the popup work runs on that handler's
                        // thread.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Only a privilege state of 1 proceeds: the animation fragment
                                // shows at once and the real switchMode follows 5000 ms later on
                                // the application handler rather than on a tab handler. A null
                                // info or any other state shows the error toast instead.
                                if (info != null && info.getPrivilegeState() == 1) {
                                    SwitchFreeModeAnimFragment.show();
                                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            FreeModeManager.getInstance().switchMode(info);
                                        }
                                    }, 5000);

                                } else {
                                    PluginRely.showToast("发生错误，请重试！");
                                }
                            }
                        });
                    }

                    @Override
                    public void onFail(String errorMsg) {
                        // An empty or null error message produces no toast.
                        if (!StringHelper.isEmpty(errorMsg)) {
                            PluginRely.showToast(errorMsg);
                        }
                    }
                });
            } else if (R.id.for_detail == v.getId()) {
                FreeModeInfo info = FreeModeManager.getInstance().getModeInfo();
                if (info != null) {
                    // Nothing opens when the manager has no cached mode info; otherwise the detail
                    // URL gets the common parameters appended before it is handed to the plugin
                    // navigator.
                    String url = URL.appendURLParam(info.getDetailUrl());
                    DyncPluginNavigator.open(getActivity(), url, null);
                }
            }
        }
    };

    /**
     * Opening free mode swaps the bar to the free tab list; closing it restores the normal list
     * and then offers the free-mode popup again if the manager reports it as due.
     */
    private FreeModeChangeListener freeModeListener = new FreeModeChangeListener() {
        @Override
        public void onFreeModeOpened() {
            rebuildFreeTabs();
        }

        @Override
        public void onFreeModeClosed() {
            rebuildTabs();
            showFreeModeGuide();
        }
    };


    /**
     * The presenter is set in the constructor so it exists before any lifecycle callback and
     * before switchTab can call onBookStoreShow.
     */
    public MainTabFragment() {
        setPresenter(new MainTabPresenter(this));
    }

    /**
     * Handles two message types itself and passes the rest to the base class. For MSG_NEW_COUNTS,
     * handled is reset to false after refreshing the red point and badge, so the base class also
     * sees the message.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case PushMessageManager.MSG_NEW_COUNTS:
                updateRedPoint();
                showCommunityTipIfNeeded();
                handled = false;
                break;
            // arg2 picks the tab when it is a valid non-zero index. Otherwise the store tab 1 is
            // shown and the message is resent with only arg1; after showTab(1), getHandler returns
            // the store fragment's handler, so that fragment gets the channel. Example: arg2 = 0
            // and arg1 = 5 show tab 1, and the store handler then receives MSG_OPEN_CHANNEL with
            // arg1 = 5.
            case BookLibraryFragment.MSG_OPEN_CHANNEL:
                if (msg.arg2 > 0 && msg.arg2 < MainTabConfig.tabCount) {
                    showTab(msg.arg2);
                } else {
                    showTab(1);
                    Message newMsg = getHandler().obtainMessage();
                    newMsg.what = BookLibraryFragment.MSG_OPEN_CHANNEL;
                    newMsg.arg1 = msg.arg1;
                    getHandler().sendMessage(newMsg);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return handled;
        }
        return super.handleMessage(msg);
    }


    /**
     * Order matters: free mode must be settled before initPosition, which reads isFreeMode to map
     * tracker values, and before addTabItems, which marks each item view with the mode. The tab
     * buttons must exist before showTab selects one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.time("MainTabFragment onCreateView");
        // The container itself becomes this fragment's view, so this fragment inflates no layout
        // of its own.
        if (container instanceof NightAnimateMainTabFrameLayout) {
            tabContainer = (NightAnimateMainTabFrameLayout) container;
        }
        initFreeMode();
        int position = initPosition(savedInstanceState);
        LOG.time("MainTabFragment setPosition start");
        addTabItems(tabContainer);
        showTab(position);
        addThemeView(tabContainer);
        return tabContainer;
    }


    /**
     * Registers the mode listener, which onDestroy removes, and restores the saved mode. The mode
     * state ends as 1 when free mode is active and 2 in both other branches.
     */
    private void initFreeMode() {
        FreeModeManager.getInstance().addModeChangeListener(freeModeListener);
        int savedMode = FreeModeManager.getInstance().getSavedMode();
        FreeModeManager.getInstance().setMode(savedMode);
        boolean freeMode = FreeModeManager.getInstance().isFreeMode();
        boolean gotoFreeMode = FreeModeManager.getInstance().isSwitchingToFreeMode();
        if (freeMode) {
            FreeModeManager.getInstance().setModeState(1);
        } else if (gotoFreeMode) {
            FreeModeManager.getInstance().setModeState(2);
        } else {
            FreeModeManager.getInstance().setModeState(2);
        }
    }

    /**
     * Does nothing unless the manager reports the popup as due, and marks it shown before any
     * image load. With an image URL the bitmap is loaded first; a load error still shows the
     * popup, only without an image.
     */
    private void showFreeModeGuide() {
        if (FreeModeManager.getInstance().needShowModePopup()) {
            FreeModeManager.getInstance().onModePopupShown();
            if (StringHelper.isEmpty(FreeModeManager.getInstance().getModePopupImageUrl())) {
                BookShelfPopupHelper.showFreeModePopup(getActivity(), null, freeModeClickListener);
            } else {
                ZyImageLoader.getInstance().get(FreeModeManager.getInstance().getModePopupImageUrl(), new ZyImageLoaderListener() {
                    @Override
                    public void onResponse(Bitmap bitmap, String url, boolean isImmediate) {
                        BookShelfPopupHelper.showFreeModePopup(getActivity(), bitmap, freeModeClickListener);
                    }

                    @Override
                    public void onError(Exception error, String url, Drawable resultDrawable) {
                        BookShelfPopupHelper.showFreeModePopup(getActivity(), null, freeModeClickListener);
                    }
                }, 0, 0, null);
            }
        }
    }

    /**
     * Chooses the starting tab index. Saved state or the "enterBookStore" flag only supply the
     * fallback used when TabTracker holds a value not listed below. Examples: tracker 3 in normal
     * mode gives 2, and tracker 7 in free mode gives 2.
     */
    private int initPosition(Bundle savedInstanceState) {
        int position = 0;
        int savedPosition;
        if (savedInstanceState == null) {
            // A fresh start resets the static index so the first switchTab is not skipped by its
            // same-tab check.
            MainTabConfig.currentTab = -1;
            if (SPHelper.getInstance().getBoolean("enterBookStore", false)) {
                savedPosition = 1;
            } else {
                savedPosition = 0;
            }
        } else {
            savedPosition = savedInstanceState.getInt(TAB_FOCUS_KEY, -1);
        }
        int tabFocus;
        // With a net type of -1 the tracker is skipped entirely, and the daily rule below also
        // needs network, so the result is 0 even if a saved position exists.
        if (Device.getNetType() != -1 ) {
            tabFocus = TabTracker.getCurrentTab();
            switch (tabFocus) {
                // Tracker 1, the bookshelf: the result stays 0 unless the database holds exactly
                // one book, in which case the store tab 1 opens.
                case 1:
                    if (DBAdapter.getInstance().queryALLBook().size() == 1) {
                        position = 1;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 7:
                    // Free mode maps 7 to 2, 5 to 3, and 3 or 4 to 1. Normal mode maps 3 to 2, 4
                    // to 3, and 5 or 7 to 4; these are the inverses of the values the log methods
                    // record.
                    boolean isFreeMode = FreeModeManager.getInstance().isFreeMode();

                    if (isFreeMode) {// 免费模式底bar位置
                        switch (tabFocus) {
                            case 7:
                                position = 2;
                                break;
                            case 5:
                                position = 3;
                                break;

                            default:
                                position = 1;
                                break;
                        }
                    } else {// 非免费模式底bar位置
                        switch (tabFocus) {
                            case 3:
                                position = 2;
                                break;
                            case 4:
                                position = 3;
                                break;
                            default:
                                position = 4;
                                break;
                        }
                    }

                    // When the result is the "me" tab (3 in free mode, 4 otherwise), the store tab
                    // 1 is used instead if the interval is 0 hours, or if the time stored under
                    // sp_home_key is set and at least that many hours old. The interval defaults
                    // to 1 hour when it is unset. Example: a time stored 2 hours ago gives
                    // 7,200,000 ms, which is at least 3,600,000 ms, so the result is 1.
                    long lastHomeTime = SPHelperTemp.getInstance().getLong("sp_home_key", 0L);
                    int launchInterval = 1;
                    int hours = SPHelperTemp.getInstance().getInt("APP_LAUNCH_INTERVAL", launchInterval);
                    long mseconds = (long) (hours * 60 * 60 * 1000);
                    if (position == (FreeModeManager.getInstance().isFreeMode()?3:4) && (mseconds == 0 || (lastHomeTime != 0 && System.currentTimeMillis() - lastHomeTime >= mseconds))) {
                        position = 1;
                    }
                    // The stored time is reset to 0 after each check, so it affects only one
                    // start.
                    SPHelperTemp.getInstance().setLong("sp_home_key", 0);
                    break;
                // Tracker 6 is what the log methods record for tab 1, so it maps straight back to
                // the store.
                case 6:
                    position = 1;
                    break;
                default:
                    position = savedPosition;
                    break;
            }
        }

        // Once per calendar day, for a logged-in user with network, the start tab becomes
        // BookLibraryConfig's default and the tracker is set to 6. Only the day of month is
        // compared, so a stored 5 matches the 5th of any month.
        int lastStoreDay = SPHelper.getInstance().getInt("key_to_store_day_of_month", -1);
        int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        if (Account.getInstance().hasLogin() && lastStoreDay != dayOfMonth && Device.getNetType() != -1) {
            position = BookLibraryConfig.getInstance().getDefaultTabPosition();
            SPHelper.getInstance().setInt("key_to_store_day_of_month", dayOfMonth);
            TabTracker.setCurrentTab(6);
        }
        LOG.W("initPosition", "position = " + position);
        // From here on the rebuild methods may call showTab.
        positionReady = true;
        return position;
    }

    /**
     * Builds one item view per configured tab. The index stored as the view's tag is what
     * tabClickListener reads back, and each item starts unselected until showTab picks one.
     */
    private void addTabItems(NightAnimateMainTabFrameLayout containerView) {
        List<MainTabConfig.BookStoreBottomTab> tabs = MainTabConfig.getTabs();
        MainTabItemView tabItemView;
        for (int i = 0, size = tabs.size(); i < size; i++) {
            BookStoreBottomTab tabInfo = tabs.get(i);
            tabItemView = new MainTabItemView(getActivity(), tabInfo.type);
            tabItemView.setIsFreeMode(FreeModeManager.getInstance().isFreeMode());
            tabItemView.setTopIconResId(tabInfo.tabIconNormal, tabInfo.tabIconSelected);
            tabItemView.setBottomText(getResources().getString(tabInfo.tabName));
            Util.setContentDesc(tabItemView, tabInfo.desc);
            tabItemView.setTag(i);
            tabItemView.setOnClickListener(tabClickListener);
            containerView.addTab(tabItemView);

            setTabSelected(i, false);
            addThemeView(tabItemView);
        }
    }


    /**
     * Clicks within 100 ms of the previous one are dropped. A different tab is shown and logged
     * with the mode's mapping, while a click on the current tab sends MSG_RELOAD to that tab's
     * handler. SignController.saveShownIndex runs when switching to any non-zero tab, and the sign
     * data is refreshed when switching to tab 0 with an expired cache.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Util.inQuickClick(100L)) return;
            int tabIndex = (Integer) v.getTag();
            if (tabIndex != MainTabConfig.currentTab) {
                showTab(tabIndex);
                if (FreeModeManager.getInstance().isFreeMode()) {
                    logFreeTabClick(tabIndex);
                } else {
                    logTabClick(tabIndex);
                }
                if (tabIndex != 0) {
                    SignController.getInstance().saveShownIndex();
                }
                if (tabIndex == 0 && SignController.getInstance().isSignCacheExpired()) {
                    SignController.getInstance().refreshSign();
                }
            } else {
                getHandler().sendEmptyMessage(WebPageFragment.MSG_RELOAD);
            }
            updateRedPoint();
        }
    };

    /**
     * Normal-mode logging: indices 0 to 4 set the tracker to 1, 6, 3, 4, 5, the values
     * initPosition maps back. The click event then carries the tab index and the tab's string
     * name.
     */
    private void logTabClick(int tabIndex) {
        int tabName = 0;
        switch (tabIndex) {
            case 0:
                TabTracker.setCurrentTab(1);
                BEvent.event("cl_read");
                tabName = R.string.tab_bookshelf;
                break;
            case 1:

                TabTracker.setCurrentTab(6);
                BEvent.event("cl_selection");
                tabName = R.string.tab_bookstore;
                break;
            case 2:
                TabTracker.setCurrentTab(3);
                tabName = R.string.tab_listenbook;
                break;
            case 3:
                TabTracker.setCurrentTab(4);

                tabName = R.string.tab_cartoon;
                break;
            case 4:
                TabTracker.setCurrentTab(5);
                tabName = R.string.tab_me;
                //【精细化运营】我的首页展现
                ArrayMap<String, String> showParams = new ArrayMap<>();
                showParams.put("page_type", "mine");
                showParams.put("page_name", "我的首页");
                showParams.put("cli_res_type", "show");
                // The "me" tab also reports a page-show event in addition to the common click
                // event below.
                BEvent.showEvent(showParams, true, null);
                break;
            default:
                break;
        }
        Map<String, String> params = new ArrayMap<>();
        params.put("page_type", "tab_bar");
        params.put("cli_res_type", "fn_tab");
        params.put("cli_res_id", String.valueOf(tabIndex));
        params.put("cli_res_name", getResources().getString(tabName));
        params.put("act_type", "switch");
        BEvent.clickEvent(params, true, null);
    }

    /**
     * Free-mode logging: indices 0 to 3 set the tracker to 1, 6, 7, 5, matching the free-mode
     * branch of initPosition.
     */
    private void logFreeTabClick(int tabIndex) {
        int tabName = 0;
        switch (tabIndex) {
            case 0:
                TabTracker.setCurrentTab(1);
                BEvent.event("cl_read");
                tabName = R.string.tab_bookshelf;
                break;
            case 1:

                TabTracker.setCurrentTab(6);
                BEvent.event("cl_selection");
                tabName = R.string.tab_bookstore;
                break;
            case 2:
                TabTracker.setCurrentTab(7);
                tabName = R.string.category;
                break;
            case 3:
                TabTracker.setCurrentTab(5);
                tabName = R.string.tab_me;
                //【精细化运营】我的首页展现
                ArrayMap<String, String> showParams = new ArrayMap<>();
                showParams.put("page_type", "mine");
                showParams.put("page_name", "我的首页");
                showParams.put("cli_res_type", "show");
                BEvent.showEvent(showParams, true, null);
                break;
            default:
                break;
        }
        Map<String, String> params = new ArrayMap<>();
        params.put("page_type", "tab_bar");
        params.put("cli_res_type", "fn_tab");
        params.put("cli_res_id", String.valueOf(tabIndex));
        params.put("cli_res_name", getResources().getString(tabName));
        params.put("act_type", "switch");
        BEvent.clickEvent(params, true, null);
    }

    /**
     * While a tab holder is current, anything sent through getHandler goes to that tab fragment's
     * handler, not this fragment's. That redirect is how handleMessage's resent channel message
     * reaches the store tab; the base handler is used only when no holder is current.
     */
    @Override
    public Handler getHandler() {
        TabHolder tabHolder = currentTabHolder();
        if (tabHolder != null) {
            return tabHolder.fragment.getHandler();
        }
        return super.getHandler();
    }

    /**
     * Null when currentTab is -1, when it is out of range after a rebuild shrinks the array, or
     * when that slot is not created yet.
     */
    private TabHolder currentTabHolder() {
        if (MainTabConfig.currentTab >= 0 && MainTabConfig.currentTab < tabHolders.length) {
            return tabHolders[MainTabConfig.currentTab];
        }
        return null;
    }

    /**
     * Besides switching, this notifies the host activity, which is cast to ActivityBookShelf.
     */
    public void showTab(int tabIndex) {
        switchTab(tabIndex, null, null);
        ((ActivityBookShelf) getActivity()).onTabSelected(tabIndex);
    }

    /**
     * No-op for the tab already shown. Otherwise the old tab is paused, saved and hidden, the new
     * fragment is fetched or built, its view is shown, the selection and static index move, and
     * the index is persisted. Arguments, when given, replace the fragment's arguments on every
     * call.
     */
    public void switchTab(int tabIndex, Bundle savedState, Bundle arguments) {
        if (tabIndex == MainTabConfig.currentTab) return;

        saveCurrentTab();
        BaseFragment fragment = getOrCreateTabFragment(tabIndex, savedState);
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        View contentView = fragment.getView();
        if (contentView.getParent() != null) {
            contentView.setVisibility(View.VISIBLE);
        } else {
            if (contentView.getLayoutParams() == null) {
                contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Index 0 puts the content before the tab button views in drawing order, so the
            // buttons draw over it.
            tabContainer.addView(contentView, 0);
        }
        LOG.time("Maintab addView");
        // The old selection is cleared first; on the first call currentTab is -1, which
        // setTabSelected ignores.
        setTabSelected(MainTabConfig.currentTab, false);
        setTabSelected(tabIndex, true);
        MainTabConfig.currentTab = tabIndex;

        // 记录用户tab位置
        SPHelperTemp.getInstance().setInt(MAIN_TAB_PREF_KEY, tabIndex);

        // Tab 1 is the book store, and the presenter is told each time it becomes visible.
        if (tabIndex == 1) {
            mPresenter.onBookStoreShow();
        }

        // Start and resume are forwarded only while this fragment is showing; otherwise this
        // fragment's own onStart and onResume forward them later.
        if (isShowing()) {
            LOG.time("fragment.onStart");
            fragment.onStart();
            LOG.time("fragment.onStart2");
            fragment.onResume();
            LOG.time("fragment.onResume");
        }
    }

    /**
     * Pauses and stops the visible tab's fragment if this fragment is showing, captures its state
     * into the holder's bundle (cleared and reused when it exists), then hides the view. The view
     * stays in the container, so switching back only makes it visible again.
     */
    private void saveCurrentTab() {
        if (MainTabConfig.currentTab == -1) {
            return;
        }
        TabHolder tabHolder = tabHolders[MainTabConfig.currentTab];
        if (tabHolder == null) {
            return;
        }
        BaseFragment fragment = tabHolder.fragment;
        if (isShowing()) {
            fragment.onPause();
            fragment.onStop();
        }

        Bundle bundle = tabHolder.savedState;
        if (bundle == null) {
            bundle = new Bundle();
        } else {
            bundle.clear();
        }
        fragment.onSaveInstanceState(bundle);
        tabHolder.savedState = bundle;

        if (fragment.getView() != null) {
            fragment.getView().setVisibility(View.GONE);
        }
    }

    /**
     * Builds a tab fragment outside the FragmentManager: reflection sets this as its parent along
     * with a stub host, and it is driven through attach, create, createView, viewCreated and
     * activityCreated by hand. The current mode decides which tab list it comes from. An existing
     * holder is reused and savedState is then ignored.
     */
    private BaseFragment getOrCreateTabFragment(int index, Bundle savedState) {
        BaseFragment fragment;
        if (index == -1 || tabHolders[index] == null) {
            TabHolder tabHolder = new TabHolder();
            if (FreeModeManager.getInstance().isFreeMode() == true) {
                fragment = MainTabConfig.createFreeTabFragment(index);
            } else {
                fragment = MainTabConfig.createTabFragment(index);
            }
            fragment.setCoverFragmentManager(getCoverFragmentManager());
            Util.setField(fragment, "mParentFragment", this);
            // The stub host posts on the application handler and returns null from onGetHost.
            Util.setField(fragment, "mHost", new FragmentHostCallback<Object>(getActivity(), IreaderApplication.getInstance().getHandler(), 0) {
                @Override
                public Object onGetHost() {
                    return null;
                }
            });
            fragment.onAttach(getActivity());
            fragment.onCreate(savedState);
            LOG.time("Maintab onCreateView");
            View contentView = fragment.onCreateView(fragment.getLayoutInflater(), tabContainer, savedState);
            // A view with no parent is wrapped in WrapNoSaveStateFrameLayout before being stored
            // as mView; a view that onCreateView already attached is kept as is.
            if (contentView.getParent() == null) {
                contentView = WrapNoSaveStateFrameLayout.wrap(contentView);
            }
            Util.setField(fragment, "mView", contentView);
            fragment.onViewCreated(contentView, savedState);
            fragment.onActivityCreated(savedState);
            fragment.setParentCallbak(this);
            tabHolder.fragment = fragment;
            tabHolders[index] = tabHolder;
        } else {
            fragment = tabHolders[index].fragment;
        }
        return fragment;
    }

    /**
     * A negative index is ignored, so a currentTab of -1 can be passed safely here.
     */
    private void setTabSelected(int tabIndex, boolean selected) {
        if (tabIndex < 0) {
            return;
        }
        MainTabItemView tabItemView = (MainTabItemView) tabContainer.getTabAt(tabIndex);
        tabItemView.setSelected(selected);
    }

    /**
     * The current tab gets onResume only when this fragment was not already marked resumed. The
     * free-mode popup is offered on every resume, the badge is checked unless the discover tab was
     * removed, and the discover guide is tried until it has been checked once.
     */
    @Override
    public void onResume() {
        super.onResume();
        showFreeModeGuide();
        if (!resumed) {
            TabHolder tabHolder = currentTabHolder();
            if (tabHolder != null && tabHolder.fragment != null) {
                tabHolder.fragment.onResume();
            }
            updateRedPoint();
        }
        resumed = true;

        if (!MainTabConfig.isDiscoverTabRemoved()) {
            showCommunityTipIfNeeded();
        }
        if (!discoverTipChecked) {
            showDiscoverChangeGuide();
        }
    }

    /**
     * Mirrors onResume for the current tab, then removes the community badge and any guide so they
     * do not stay above whatever screen comes next.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (resumed) {
            TabHolder tabHolder = currentTabHolder();
            if (tabHolder != null && tabHolder.fragment != null) {
                tabHolder.fragment.onPause();
            }
        }
        resumed = false;
        if (isCommunityTipShowing()) {
            hideCommunityTip();
        }

        dismissGuide();
    }

    /**
     * Only the visible tab is forwarded; hidden tabs were already stopped by saveCurrentTab when
     * they were left.
     */
    @Override
    public void onStart() {
        super.onStart();
        TabHolder tabHolder = currentTabHolder();
        if (tabHolder != null && tabHolder.fragment != null) {
            tabHolder.fragment.onStart();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        TabHolder tabHolder = currentTabHolder();
        if (tabHolder != null && tabHolder.fragment != null) {
            tabHolder.fragment.onStop();
        }
    }


    /**
     * Removes the listener added in initFreeMode and destroys every created tab fragment, hidden
     * ones included.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        FreeModeManager.getInstance().removeModeChangeListener(freeModeListener);
        for (int i = 0; i < tabHolders.length; i++) {
            if (tabHolders[i] != null && tabHolders[i].fragment != null) {
                tabHolders[i].fragment.onDestroy();
            }
        }

    }

    /**
     * Writes the current index and, under the keys "0", "1" and so on, each holder's non-empty
     * bundle. These bundles are the ones captured when a tab was left.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TAB_FOCUS_KEY, MainTabConfig.currentTab);
        for (int i = 0; i < tabHolders.length; i++) {
            if (tabHolders[i] != null && tabHolders[i].savedState != null && !tabHolders[i].savedState.isEmpty()) {
                outState.putBundle(String.valueOf(i), tabHolders[i].savedState);
            }
        }
    }

    /**
     * The current tab gets the first chance; the base class is asked only if that tab does not
     * consume the press.
     */
    @Override
    public boolean onBackPress() {
        TabHolder tabHolder = currentTabHolder();
        if (tabHolder != null && tabHolder.fragment != null) {
            if (tabHolder.fragment.onBackPress()) {
                return true;
            }
        }
        return super.onBackPress();
    }

    /**
     * Multi-window changes reach every created tab, not just the visible one, so hidden tabs are
     * up to date when shown again.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        for (int i = 0; i < tabHolders.length; i++) {
            if (tabHolders[i] != null && tabHolders[i].fragment != null) {
                tabHolders[i].fragment.onMultiWindowModeChanged(isInMultiWindowMode);
            }
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    public void setTabVisible(boolean visible) {
        tabVisible = visible;
        if (tabVisible && tipDeferred) {
            showCommunityTipIfNeeded();
        }
    }


    /**
     * Activity results are likewise sent to every created tab before the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (int i = 0; i < tabHolders.length; i++) {
            if (tabHolders[i] != null && tabHolders[i].fragment != null) {
                tabHolders[i].fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onFragmentResult is protected in BaseFragment, so it is reached on the current tab by
     * reflection. Access errors, and exceptions thrown inside the tab (wrapped as
     * InvocationTargetException), are only logged, and the base class still receives the result.
     */
    @Override
    protected void onFragmentResult(final int requestCode, final int resultCode, final Intent data) {
        TabHolder tabHolder = currentTabHolder();
        if (tabHolder != null && tabHolder.fragment != null) {
            Method method = Util.getMethod(BaseFragment.class, "onFragmentResult", int.class, int.class, Intent.class);
            try {
                method.invoke(currentTabHolder().fragment, requestCode, resultCode, data);
            } catch (IllegalAccessException e) {
                LOG.E("log", e.getMessage());
            } catch (InvocationTargetException e) {
                LOG.E("log", e.getMessage());
            }
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    /**
     * Tab 4 counts as the discover tab only when the container holds exactly tabCount tabs. When
     * this returns null, the red point, badge and discover tip methods all do nothing.
     */
    private MainTabItemView getDiscoverTabView() {
        // 找不到发现tab了
        if (tabContainer.getTabCount() != MainTabConfig.tabCount) {
            return null;
        }
        return (MainTabItemView) tabContainer.getTabAt(4);
    }

    /**
     * The visible tab alone decides whether the menu opens.
     */
    @Override
    public boolean onMenuOpened() {
        TabHolder tabHolder = currentTabHolder();
        if (tabHolder != null && tabHolder.fragment != null) {
            return tabHolder.fragment.onMenuOpened();
        }
        return super.onMenuOpened();
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }

    @Override
    public boolean canRecyle() {
        return false;
    }

    /**
     * True only while the store tab 1 is visible.
     */
    @Override
    public boolean hasWebView() {
        return MainTabConfig.currentTab == 1;
    }

    @Override
    protected boolean isUseToolbar() {
        return false;
    }


    /**
     * Pairs a tab's fragment with the bundle captured when it was last hidden; a null slot in
     * tabHolders means that tab has not been built.
     */
    static class TabHolder {
        BaseFragment fragment;
        Bundle savedState;
    }

    /**
     * guide9 is scheduled here because it needs the tab container, which onCreateView has set by
     * now.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showGuide9();
    }

    /**
     * When GuideHelper says guide9 is due, it is posted 800 ms later and re-checked at run time: a
     * blocking GuideBlocker, a missing container or a gone or finishing activity cancel it. It is
     * shown on the activity's parent, and any exception is logged.
     */
    private void showGuide9() {
        if (tabContainer == null) {
            return;
        }
        if (GuideHelper.shouldShow("guide9", 1002)) {
            if (guideHelper == null) {
                guideHelper = new FreeChannelGuide();
            }
            tabContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (GuideBlocker.getInstance().isBlocking()) {
                        return;
                    }
                    if (tabContainer == null || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    try {
                        guideHelper.showGuide((getActivity().getParent()), tabContainer, "guide9");
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    }
                }
            }, 800);
        }
    }


    /**
     * Runs at most once per instance because the flag is set before the view check, so a missing
     * discover tab also ends further attempts. The tip is built in a post to the discover view,
     * after layout, and anchored to that view.
     */
    private void showDiscoverChangeGuide() {
        discoverTipChecked = SPHelper.getInstance().getBoolean("has_show_discover_change_guide", false);
        if (discoverTipChecked) {
            return;
        }
        discoverTipChecked = true;
        final View discoverView = getDiscoverTabView();
        if (discoverView == null) {
            return;
        }
        discoverTipShowing = true;
        discoverView.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setBackgroundResource(R.drawable.tip_bg);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                // The bold span covers characters 1 to 4 (end 5 exclusive): the quoted word
                // together with its quote marks, after the leading space.
                Spannable sp = new SpannableString(" “发现” 频道搬家啦");

                sp.setSpan(new StyleSpan(Typeface.BOLD), 1, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                TextView textView = new TextView(getActivity());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                textView.setTextColor(getResources().getColor(R.color.color_dark_text_primary));
                textView.setText(sp);
                final ImageView imageView = new ImageView(getActivity());
                // A 24 dp square close icon with 8 dp padding on every side leaves 8 dp for the
                // image itself.
                int size = Util.dipToPixel2(24);
                int pading = Util.dipToPixel2(8);
                imageView.setImageBitmap(VolleyLoader.getInstance().get(getActivity(), R.drawable.tip_close));
                imageView.setPadding(pading, pading, pading, pading);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                imageView.setLayoutParams(params);
                ((LinearLayout.LayoutParams) imageView.getLayoutParams()).leftMargin = Util.dipToPixel2(5);
                linearLayout.setPadding(Util.dipToPixel2(4), Util.dipToPixel2(4), 0, Util.dipToPixel2(8));
                linearLayout.addView(textView);
                linearLayout.addView(imageView);
                linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Blocking and lifecycle checks run only after the layout is built, at post time,
                // so a tip may be built and then dropped; a null window token means the anchor is
                // no longer attached.
                if (GuideBlocker.getInstance().isBlocking()) {
                    return;
                }

                if (tabContainer == null || getActivity() == null || getActivity().isFinishing() || discoverView.getApplicationWindowToken() == null) {
                    return;
                }

                if (guideHelper == null) {
                    guideHelper = new FreeChannelGuide();
                }
                guideHelper.showTip(getActivity(), linearLayout, discoverView, "guide_discover_changed");
                guideHelper.setDismissCallback(new FreeChannelGuide.GuideDismissCallback() {
                    @Override
                    public void onDismiss(String guideId) {
                        discoverTipShowing = false;
                    }
                });
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (guideHelper != null && guideHelper.isShowing()) {
                            guideHelper.dismiss();
                        }
                    }
                });
                // Tapping the text closes the tip and goes to the discover content: the web page
                // when the tab is removed, otherwise tab 4 with a fromDiscoverGuide argument.
                // switchTab and onTabSelected are called directly because showTab cannot pass
                // arguments.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (guideHelper != null && guideHelper.isShowing()) {
                            guideHelper.dismiss();
                        }
                        if (MainTabConfig.isDiscoverTabRemoved()) {
                            openDiscoverPage();
                        } else {
                            Bundle fragmentArgs = new Bundle();
                            fragmentArgs.putBoolean("fromDiscoverGuide", true);
                            switchTab(4, null, fragmentArgs);
                            ((ActivityBookShelf) getActivity()).onTabSelected(4);
                        }
                    }
                });
            }
        });
    }

    private void dismissGuide() {
        if (guideHelper != null && guideHelper.isShowing()) {
            guideHelper.dismiss();
        }
    }

    /**
     * The discovery page opens in the plugin navigator once the common URL parameters are
     * appended.
     */
    private void openDiscoverPage() {
        String url = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&pca=ClientApi_Discovery.Index&key=FDA&a0=faxianquanzi01&pca=discovery&from=mine";
        url = URL.appendURLParam(url);
        DyncPluginNavigator.open(getActivity(), url, null);
    }


    /**
     * The red point on the discover tab shows when PushMessageManager has a new message or
     * RedPointChecker reports one; with no discover tab nothing happens.
     */
    public void updateRedPoint() {
        MainTabItemView mainTabItemView = getDiscoverTabView();
        if (mainTabItemView != null) {
            mainTabItemView.setRedPointShow(PushMessageManager.getInstance().hasNewMessage() || RedPointChecker.hasRedPoint());
        }
    }


    /**
     * Checked in order: a showing discover tip, a disabled config flag, or another cover fragment
     * on top stop it. A hidden bar only sets tipDeferred for setTabVisible; a visible one shows
     * the badge only when both the count and the time are positive.
     */
    private void showCommunityTipIfNeeded() {
        if (discoverTipShowing) {
            // 有其他悬浮层的时候不显示气泡
            return;
        }
        if (!ConfigMgr.getInstance().getGeneralConfig().mEnableCommunityTip) {
            return;
        }
        if (getCoverFragmentManager() == null || getCoverFragmentManager().getTopFragment() != this) {
            // 在书架之上有其他层
            return;
        }
        if (tabVisible) {
            tipDeferred = false;
            int communityCount = PushMessageManager.getInstance().getMessageCount("community");
            long communityTime = PushMessageManager.getInstance().getMessageTime("community");

            if (communityCount > 0 && communityTime > 0) {
                showCommunityTip(communityTime, communityCount);
            }
        } else {
            tipDeferred = true;
        }
    }


    /**
     * Throttled: nothing happens within the manager's show interval of the last show, or when the
     * message time is not newer than the last shown one. Example: a 60,000 ms interval and a show
     * 30 s ago means no badge. If the badge is already visible, only its count and width change
     * and the new time is recorded, with no new five-second timer.
     */
    private void showCommunityTip(final long creatTime, final int messageCount) {
        if (communityTipPosted) {
            return;
        }
        final View discoverView = getDiscoverTabView();
        if (discoverView == null || getView() == null) {
            return;
        }
        long lastShowTime = PushMessageManager.getInstance().getLastShowTime("community");
        long lastSucCreatTime = PushMessageManager.getInstance().getLastShowCreateTime("community");
        long maxShowInterval = PushMessageManager.getInstance().getShowInterval();
        if (System.currentTimeMillis() - lastShowTime < maxShowInterval) {
            return;
        }
        if (creatTime <= lastSucCreatTime) {
            return;
        }

        if (isCommunityTipShowing() && communityTipView != null) {
            updateCommunityBadge(messageCount, discoverView);
            PushMessageManager.getInstance().setLastShowCreateTime(creatTime, "community");
            return;
        }
        // Prevents a second post while one is pending or the tip is visible. hideCommunityTip
        // clears it, and so does the posted task when it gives up.
        communityTipPosted = true;
        discoverView.post(new Runnable() {
            @Override
            public void run() {
                // Conditions are checked again when the task runs, since state can change between
                // post and run; each early exit clears the posted flag.
                if (getView() == null) {
                    communityTipPosted = false;
                    return;
                }
                if (!ConfigMgr.getInstance().getGeneralConfig().mEnableCommunityTip) {
                    communityTipPosted = false;
                    return;
                }
                if (getCoverFragmentManager() == null || !(getCoverFragmentManager().getTopFragment() instanceof MainTabFragment)) {
                    communityTipPosted = false;
                    return;
                }
                // An existing badge view is reused: it is resized, given the new count and shown
                // again instead of being rebuilt.
                if (communityTipView != null) {
                    updateCommunityBadge(messageCount, discoverView);
                    showCommunityTipView(creatTime, discoverView);
                    return;
                }
                communityTipView = new LinearLayout(getActivity());
                communityTipView.setBackgroundResource(R.drawable.community_msg_tip);
                communityTipView.setGravity(Gravity.CENTER);

                ImageView imgView = new ImageView(getActivity());
                imgView.setImageBitmap(VolleyLoader.getInstance().get(getActivity(), R.drawable.community_msg_icon));
                imgView.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel2(14), (int) Util.dipToPixel4(14.4f)));

                TextView textView = new TextView(getActivity());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                textView.setTextColor(getResources().getColor(R.color.color_dark_text_primary));
                textView.setIncludeFontPadding(false);
                // Counts above 99 are shown as "99+".
                textView.setText(messageCount > 99 ? "99+" : String.valueOf(messageCount));
                textView.setPadding(Util.dipToPixel2(3), 0, 0, 0);

                communityTipView.addView(imgView);
                communityTipView.addView(textView);

                int padingHor = Util.dipToPixel2(15);
                int padingTop = Util.dipToPixel2(7);
                int padingBottom = Util.dipToPixel2(15);
                communityTipView.setPadding(padingHor, padingTop, padingHor, padingBottom);

                communityTipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap clears the stored message count, opens MessageFragment on the
                        // cover manager and reports a click event.
                        PushMessageManager.getInstance().setMessageCount(0);
                        if (getCoverFragmentManager() != null) {
                            getCoverFragmentManager().startFragment(new MessageFragment());
                        }
                        onNewsClick();
                    }
                });

                // The badge is 46 dp high with a width set by the count, centred over the discover
                // view and raised so only 12 dp overlaps its top. Example: a 90 px view and a 54
                // px badge give left = 18. The status bar height is added when the screen is not
                // immersive.
                int height = Util.dipToPixel2(46);
                int width = communityBadgeWidth(messageCount);
                communityTipView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                int left = (discoverView.getMeasuredWidth() - width) / 2;
                int top = -height + Util.dipToPixel2(12);
                if (!getIsImmersive()) {
                    top += Util.getStatusBarHeight();
                }
                communityTipView.setX(discoverView.getX() + left);
                communityTipView.setY(discoverView.getY() + top);
                showCommunityTipView(creatTime, discoverView);

            }
        });
    }

    /**
     * Below 10 gives 54 dp, 10 to 99 gives 64 dp, and 100 or more gives 72 dp for the
     * three-character "99+". Zero and negative counts fall in the first branch.
     */
    private int communityBadgeWidth(final int messageCount) {
        int width;
        if (messageCount < 10) {
            width = Util.dipToPixel2(54);
        } else if (messageCount >= 10 && messageCount < 100) {
            width = Util.dipToPixel2(64);
        } else {
            width = Util.dipToPixel2(72);
        }
        return width;
    }

    /**
     * Showing means being a direct child of the root view and VISIBLE; hideCommunityTip leaves the
     * view attached, so visibility has to be checked as well.
     */
    private boolean isCommunityTipShowing() {
        int index = -1;
        if (communityTipView != null && getView() != null && getView().getRootView() != null) {
            index = ((ViewGroup) getView().getRootView()).indexOfChild(communityTipView);
        }
        return index > -1 && communityTipView.getVisibility() == View.VISIBLE;
    }

    /**
     * Works only when the second child is the count TextView. It resets the width, re-centres x (y
     * is unchanged) and sets the text only when it differs.
     */
    private void updateCommunityBadge(final int messageCount, final View discoverView) {
        if (communityTipView.getChildCount() > 1 && communityTipView.getChildAt(1) instanceof TextView) {
            TextView textView = ((TextView) communityTipView.getChildAt(1));
            String msgCount = messageCount > 99 ? "99+" : String.valueOf(messageCount);
            int width = communityBadgeWidth(messageCount);
            if (communityTipView.getLayoutParams() != null) {
                communityTipView.getLayoutParams().width = width;
            }
            int left = (discoverView.getMeasuredWidth() - width) / 2;

            communityTipView.setX(discoverView.getX() + left);
            if (!(textView.getText() == null || msgCount.equals(textView.getText().toString()))) {
                textView.setText(msgCount);
            }
        }
    }

    /**
     * Makes the badge visible, attaches it to the root view only once, sends the exposure event
     * and records the show and creation times used for throttling. A hide is then scheduled 5000
     * ms later if the badge is still showing.
     */
    private void showCommunityTipView(final long creatTime, final View discoverView) {
        if (getView() == null) {
            return;
        }
        ViewGroup rootView = (ViewGroup) getView().getRootView();
        if (rootView != null) {
            communityTipView.setVisibility(View.VISIBLE);
            if (rootView.indexOfChild(communityTipView) <= -1) {
                rootView.addView(communityTipView);
            }

            Util.showPopupView();
            exposeFloatTip();

            PushMessageManager.getInstance().setLastShowTime(System.currentTimeMillis(), "community");
            PushMessageManager.getInstance().setLastShowCreateTime(creatTime, "community");

            discoverView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isCommunityTipShowing()) {
                        hideCommunityTip();
                    }
                }
            }, 5000);
        }
    }

    /**
     * Hides the view but keeps it attached for reuse, and clears the posted flag so the next
     * message can post again.
     */
    private void hideCommunityTip() {
        if (communityTipView != null) {
            Util.dismissPopupView();
            communityTipView.setVisibility(View.GONE);
            communityTipPosted = false;
        }
    }


    /**
     * The exposure event names the block after the current tab's string, with type "float" and the
     * tab index as its position.
     */
    private void exposeFloatTip() {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "tab_bar";
        mapData.cli_res_type = "expose";

        mapData.blocks = new ArrayList<ExposeBlock>();

        ExposeBlock exposeBlock = new ExposeBlock();
        exposeBlock.id = "";

        String tabName = "";
        // The index check and try block mean a bad index or a failed resource lookup leave the
        // name empty rather than stopping the event.
        if (MainTabConfig.getTabs() != null && MainTabConfig.currentTab < MainTabConfig.getTabs().size()) {
            if (MainTabConfig.getTabs().get(MainTabConfig.currentTab) != null) {

                try {
                    int tabNameResId = MainTabConfig.getTabs().get(MainTabConfig.currentTab).tabName;
                    if (getResources() != null && tabNameResId > -1) {
                        tabName = getResources().getString(tabNameResId);
                    }
                } catch (Exception e) {
                }
            }
        }
        exposeBlock.name = tabName;
        exposeBlock.type = "float";
        exposeBlock.pos = MainTabConfig.currentTab + "";

        mapData.blocks.add(exposeBlock);

        Util.showEvent(mapData);
    }

    /**
     * Reports a tap on the badge as a "news" click on the tab bar.
     */
    private void onNewsClick() {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "tab_bar";
        mapData.cli_res_type = "news";
        mapData.cli_res_name = "互动消息";

        Util.clickEvent(mapData);
    }

    /**
     * If find is the current tab, the replacement takes its holder slot, goes through the same
     * manual setup as getOrCreateTabFragment with null state, and its view replaces the old one at
     * index 0. If find sits in another slot, that slot is cleared so the tab is rebuilt on its
     * next visit.
     */
    @Override
    public void replaceFragment(BaseFragment find, BaseFragment replaceFragment) {
        if (currentTabHolder() != null && currentTabHolder().fragment == find) {

            currentTabHolder().fragment = replaceFragment;
            replaceFragment.setCoverFragmentManager(getCoverFragmentManager());
            Util.setField(replaceFragment, "mParentFragment", this);
            Util.setField(replaceFragment, "mHost", new FragmentHostCallback<Object>(getActivity(), IreaderApplication.getInstance().getHandler(), 0) {
                @Override
                public Object onGetHost() {
                    return null;
                }
            });
            replaceFragment.onAttach(getActivity());
            replaceFragment.onCreate(null);

            View contentView = replaceFragment.onCreateView(replaceFragment.getLayoutInflater(), tabContainer, null);

            if (contentView.getParent() == null) {
                contentView = WrapNoSaveStateFrameLayout.wrap(contentView);
            }

            Util.setField(replaceFragment, "mView", contentView);
            replaceFragment.onViewCreated(contentView, null);
            replaceFragment.onActivityCreated(null);
            replaceFragment.setParentCallbak(this);

            // Only a parentless view is swapped into the container; a view that onCreateView
            // already attached is just made visible.
            if (contentView.getParent() != null) {
                contentView.setVisibility(View.VISIBLE);
            } else {
                if (contentView.getLayoutParams() == null) {
                    contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                tabContainer.removeView(find.getView());
                tabContainer.addView(contentView, 0);
            }
        } else {
            for (int i = 0; i < tabHolders.length; i++) {
                if (tabHolders[i] != null && tabHolders[i].fragment == find) {
                    tabHolders[i] = null;
                }
            }
        }
    }

    /**
     * Posted through getHandler, so it runs on the current tab's handler; it refreshes only if
     * slot 1 exists and holds a BookLibraryFragment.
     */
    public void refreshBookLibrary() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (tabHolders[1] != null && tabHolders[1].fragment != null && tabHolders[1].fragment instanceof BookLibraryFragment) {
                    ((BookLibraryFragment) tabHolders[1].fragment).refresh();
                }
            }
        });
    }

    /** The running tab is paused and stopped, then every created tab fragment is destroyed. */
    private void destroyTabFragments() {
        // The current tab's state is captured before teardown, and the holder array is still the
        // old one, which the caller replaces afterwards.
        saveCurrentTab();
        for (int i = 0; i < tabHolders.length; i++) {
            if (tabHolders[i] != null && tabHolders[i].fragment != null) {
                tabHolders[i].fragment.onDestroy();
            }
        }
    }

    /**
     * Order matters: tabCount is updated first so the new array matches the new list, and the old
     * fragments are destroyed while the old array is still in place. removeAllViews drops the
     * content views too, and currentTab is reset to -1 so the later showTab(1) is not skipped.
     */
    public void rebuildFreeTabs() {
        MainTabConfig.tabCount = MainTabConfig.getFreeTabs().size();
        destroyTabFragments();
        tabHolders = new TabHolder[MainTabConfig.tabCount];
        tabContainer.removeAllViews();
        tabContainer.clearTabs();

        List<BookStoreBottomTab> tabs = MainTabConfig.getFreeTabs();
        MainTabItemView tabItemView;
        int size = tabs.size();
        MainTabConfig.currentTab = -1;
        for (int i = 0; i < size; i++) {
            BookStoreBottomTab tabInfo = tabs.get(i);
            tabItemView = new MainTabItemView(getActivity(), tabInfo.type);
            tabItemView.setIsFreeMode(FreeModeManager.getInstance().isFreeMode());
            tabItemView.setTopIconResId(tabInfo.tabIconNormal, tabInfo.tabIconSelected);
            tabItemView.setBottomText(getResources().getString(tabInfo.tabName));
            Util.setContentDesc(tabItemView, tabInfo.desc);
            tabItemView.setTag(i);
            tabItemView.setOnClickListener(tabClickListener);
            tabContainer.addTab(tabItemView);

            setTabSelected(i, false);
            addThemeView(tabItemView);
        }
        // The store tab and tracker 6 are applied only after initPosition has run; before that the
        // bar is left with no selection.
        if (positionReady) {
            showTab(1);
            TabTracker.setCurrentTab(6);
        }
    }

    /**
     * Same sequence as rebuildFreeTabs but with the normal tab list; the listener calls it when
     * free mode closes.
     */
    public void rebuildTabs() {
        MainTabConfig.tabCount = MainTabConfig.getTabs().size();
        destroyTabFragments();
        tabHolders = new TabHolder[MainTabConfig.tabCount];
        tabContainer.removeAllViews();
        tabContainer.clearTabs();
        List<BookStoreBottomTab> tabs = MainTabConfig.getTabs();
        MainTabItemView tabItemView;
        int size = tabs.size();
        MainTabConfig.currentTab = -1;
        for (int i = 0; i < size; i++) {
            BookStoreBottomTab tabInfo = tabs.get(i);
            tabItemView = new MainTabItemView(getActivity(), tabInfo.type);
            tabItemView.setIsFreeMode(FreeModeManager.getInstance().isFreeMode());
            tabItemView.setTopIconResId(tabInfo.tabIconNormal, tabInfo.tabIconSelected);
            tabItemView.setBottomText(getResources().getString(tabInfo.tabName));
            Util.setContentDesc(tabItemView, tabInfo.desc);
            tabItemView.setTag(i);
            tabItemView.setOnClickListener(tabClickListener);
            tabContainer.addTab(tabItemView);

            setTabSelected(i, false);
            addThemeView(tabItemView);
        }
        if (positionReady) {
            showTab(1);
            TabTracker.setCurrentTab(6);
        }
    }
}
