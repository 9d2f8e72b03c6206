package com.torbedor.iReader.bookshelf.manager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.free.FreeModeManager;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.WebPageFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The main tab bar: the normal bar (shelf, bookstore, listen, cartoon, me), the free-mode bar (shelf,
 * bookstore, category, me) and the page fragment of each tab. Tab types are TabTracker's codes.
 * getTabs() is the bar of the current mode, so a launch in free mode builds the free bar.
 */
public class MainTabConfig {
    private static final int NORMAL_TAB_COUNT = 5;
    /** Items of the bar now shown. */
    public static int tabCount = NORMAL_TAB_COUNT;
    /** Bar index of the shown tab, -1 for none. */
    public static int currentTab = -1;

    private static List<BookStoreBottomTab> sTabs;
    private static List<BookStoreBottomTab> sFreeTabs;

    /** One item of the bar. */
    public static class BookStoreBottomTab {
        public int type;
        public int tabName;
        public int tabIconNormal;
        public int tabIconSelected;
        public String desc;
        /** Name of the tab's page on the server. */
        public String page;

        BookStoreBottomTab(int type, int tabName, int normal, int selected, String page) {
            this.type = type;
            this.tabName = tabName;
            this.tabIconNormal = normal;
            this.tabIconSelected = selected;
            this.desc = APP.getString(tabName);
            this.page = page;
        }
    }

    /** The tabs of the current mode's bar. */
    public static List<BookStoreBottomTab> getTabs() {
        return FreeModeManager.getInstance().isFreeMode() ? getFreeTabs() : getNormalTabs();
    }

    private static synchronized List<BookStoreBottomTab> getNormalTabs() {
        if (sTabs == null) {
            sTabs = Collections.unmodifiableList(Arrays.asList(
                    new BookStoreBottomTab(1, R.string.tab_bookshelf, R.drawable.tab_shelf_normal, R.drawable.tab_shelf_selected, "shelf"),
                    new BookStoreBottomTab(6, R.string.tab_bookstore, R.drawable.tab_store_normal, R.drawable.tab_store_selected, "bookstore"),
                    new BookStoreBottomTab(3, R.string.tab_listenbook, R.drawable.tab_listen_normal, R.drawable.tab_listen_selected, "listen"),
                    new BookStoreBottomTab(4, R.string.tab_cartoon, R.drawable.tab_cartoon_normal, R.drawable.tab_cartoon_selected, "cartoon"),
                    new BookStoreBottomTab(5, R.string.tab_me, R.drawable.tab_me_normal, R.drawable.tab_me_selected, "me")));
        }
        return sTabs;
    }

    public static synchronized List<BookStoreBottomTab> getFreeTabs() {
        if (sFreeTabs == null) {
            List<BookStoreBottomTab> normal = getNormalTabs(); // shelf, bookstore and me are the same tabs
            sFreeTabs = Collections.unmodifiableList(Arrays.asList(normal.get(0), normal.get(1),
                    new BookStoreBottomTab(7, R.string.category, R.drawable.tab_category_normal, R.drawable.tab_category_selected, "category"),
                    normal.get(4)));
        }
        return sFreeTabs;
    }

    public static BaseFragment createTabFragment(int index) {
        return create(getNormalTabs().get(index));
    }

    public static BaseFragment createFreeTabFragment(int index) {
        return create(getFreeTabs().get(index));
    }

    private static BaseFragment create(BookStoreBottomTab tab) {
        if (tab.type == 1) return new BookShelfFragment();
        if (tab.type == 6) return new BookLibraryFragment();
        return WebPageFragment.newInstance(URL.appendURLParam(URL.URL_PAGE_TAB + tab.page));
    }

    /** The bar has no fifth (discover) tab: the free-mode bar is shown. */
    public static boolean isDiscoverTabRemoved() {
        return tabCount < NORMAL_TAB_COUNT;
    }

    /** Whether the shelf shows the digest/calendar header (preference, default on). */
    public static boolean isDigestEnabled() {
        return SPHelper.getInstance().getBoolean("shelf_digest_enabled", true);
    }
}
