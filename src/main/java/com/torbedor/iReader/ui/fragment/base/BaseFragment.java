package com.torbedor.iReader.ui.fragment.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's fragment: driven by hand (CoverFragmentManager, MainTabFragment) rather than by a FragmentManager.
 * It has a presenter, a main-looper handler whose unhandled messages go to the parent fragment, its own
 * showing state (resumed and not paused) and the cover-fragment stack it lives on.
 */
public class BaseFragment<P> extends Fragment implements Handler.Callback {
    protected P mPresenter;
    private Handler mHandler;
    private BaseFragment mParent;
    private boolean mShowing;
    private CoverFragmentManager mCoverFragmentManager;
    private final List<View> mThemeViews = new ArrayList<>();

    public void setPresenter(P presenter) {
        mPresenter = presenter;
    }

    public Handler getHandler() {
        if (mHandler == null) mHandler = new Handler(Looper.getMainLooper(), this);
        return mHandler;
    }

    /** Messages this fragment does not handle go to its parent (a tab passes them to the main tab). */
    @Override
    public boolean handleMessage(Message msg) {
        return mParent != null && mParent.handleMessage(msg);
    }

    public void setParentCallbak(BaseFragment parent) {
        mParent = parent;
    }

    /** A hand-attached fragment has no FragmentManager to set up its inflater: use the host's context. */
    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        return LayoutInflater.from(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        mShowing = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mShowing = false;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public CoverFragmentManager getCoverFragmentManager() {
        return mCoverFragmentManager;
    }

    public void setCoverFragmentManager(CoverFragmentManager manager) {
        mCoverFragmentManager = manager;
    }

    /** true when the back key was consumed. */
    public boolean onBackPress() {
        return false;
    }

    public boolean onMenuOpened() {
        return false;
    }

    /** Result of a fragment this one started for a result. */
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
    }

    protected boolean enableGesture() {
        return true;
    }

    public boolean canRecyle() {
        return true;
    }

    public boolean hasWebView() {
        return false;
    }

    protected boolean isUseToolbar() {
        return false;
    }

    /** Replaces a fragment this one hosts; a plain fragment hosts none and asks its parent. */
    public void replaceFragment(BaseFragment find, BaseFragment replacement) {
        if (mParent != null) mParent.replaceFragment(find, replacement);
    }

    /** Views that follow the theme (day/night). */
    public void addThemeView(View view) {
        if (view != null && !mThemeViews.contains(view)) mThemeViews.add(view);
    }

    public boolean getIsImmersive() {
        return false;
    }
}
