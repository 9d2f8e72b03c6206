/*
 * Presenter holding the main tab fragment; the bookstore-shown event makes the fragment reload the
 * book library.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.ui.fragment.MainTabFragment;

/** Presenter of the main tab: a shown bookstore tab refreshes its page. */
public class MainTabPresenter {
    private final MainTabFragment mView;

    public MainTabPresenter(MainTabFragment view) {
        mView = view;
    }

    public void onBookStoreShow() {
        mView.refreshBookLibrary();
    }
}
