/*
 * Keeps a stack of fragments shown over one another in the activity's root view and drives their
 * lifecycle by hand instead of through a FragmentManager. startFragment takes a new fragment
 * through attach, create and view creation, pushes it, then pauses the fragment it covers.
 * finishFragment runs the reverse and resumes the fragment that becomes the top. The activity
 * forwards its own lifecycle calls, which set mStarted and mResumed so that fragments pushed later
 * reach the same state. Every fragment in the stack is started, but only the top one is ever
 * resumed.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentHostCallback;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of fragments of the main activity: the main tab at the bottom, pages started over it on top. Each
 * fragment is attached by hand (host set by reflection, then attach, create, create view, view created,
 * activity created) and its view added over the others in the activity's root.
 */
public class CoverFragmentManager {
    private final FragmentActivity mActivity;
    private final ViewGroup mRoot;
    /**
     * Main-looper handler handed to each fragment's host callback.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BaseFragment> mStack = new ArrayList<>();
    /**
     * These mirror the activity's state; startFragment and finishFragment read them to decide
     * which lifecycle calls a fragment receives.
     */
    private boolean mStarted;
    private boolean mResumed;

    public CoverFragmentManager(FragmentActivity activity, ViewGroup root) {
        mActivity = activity;
        mRoot = root;
    }

    public void startFragment(BaseFragment fragment) {
        startFragment(fragment, mRoot, null);
    }

    /**
     * Attaches the fragment with container as the parent for its onCreateView and puts it on top. A view the
     * fragment already placed (the main tab returns its container) is kept where it is.
     */
    public void startFragment(BaseFragment fragment, ViewGroup container, Bundle savedState) {
        // Read before the push so that the fragment being covered can be paused afterwards.
        BaseFragment covered = getTopFragment();
        fragment.setCoverFragmentManager(this);
        // Gives the fragment a host whose onGetHost returns the activity, set before any of the
        // lifecycle calls below.
        Util.setField(fragment, "mHost", new FragmentHostCallback<Object>(mActivity, mHandler, 0) {
            @Override
            public Object onGetHost() {
                return mActivity;
            }
        });
        fragment.onAttach(mActivity);
        fragment.onCreate(savedState);
        // container serves only as the inflation parent; the returned view must be non-null,
        // because getParent is called on it straight away.
        View view = fragment.onCreateView(fragment.getLayoutInflater(), container, savedState);
        // Only a parentless view is added, at full size and above mRoot's earlier children.
        if (view.getParent() == null) {
            view.setClickable(true); // touches stay on the page instead of reaching the pages below
            mRoot.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Stored by reflection so that getView returns it; finishFragment relies on getView to
        // remove it from mRoot.
        Util.setField(fragment, "mView", view);
        fragment.onViewCreated(view, savedState);
        fragment.onActivityCreated(savedState);
        mStack.add(fragment);
        // The covered fragment is paused only when the activity is resumed, since otherwise it was
        // never resumed.
        if (covered != null && mResumed) covered.onPause();
        if (mStarted) fragment.onStart();
        if (mResumed) fragment.onResume();
        updateTabVisible();
    }

    public BaseFragment getTopFragment() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    /** The fragment at the bottom of the stack (the main tab). */
    public BaseFragment getRootFragment() {
        return mStack.isEmpty() ? null : mStack.get(0);
    }

    /** Removes a page from the stack (the root stays); the page below resumes when the top one goes. */
    public void finishFragment(BaseFragment fragment) {
        // indexOf gives -1 for a fragment not in the stack and 0 for the root, and both return
        // here, so the root can't be finished.
        int index = mStack.indexOf(fragment);
        if (index <= 0) return;
        // A page removed from the middle gets stop and destroy but no pause, and the current top
        // keeps running.
        boolean top = index == mStack.size() - 1;
        if (top && mResumed) fragment.onPause();
        if (mStarted) fragment.onStop();
        fragment.onDestroy();
        mStack.remove(index);
        if (fragment.getView() != null) mRoot.removeView(fragment.getView());
        // The fragment below becomes the top; index > 0 guarantees that one exists.
        if (top && mResumed) getTopFragment().onResume();
        updateTabVisible();
    }

    /** Back goes to the top fragment first, then closes it; false when only the root is left. */
    public boolean onBackPressed() {
        BaseFragment top = getTopFragment();
        if (top == null) return false;
        if (top.onBackPress()) return true;
        // Above the root, back closes the top page; with only the root left, false lets the
        // activity handle it.
        if (mStack.size() > 1) {
            finishFragment(top);
            return true;
        }
        return false;
    }

    public void onStart() {
        mStarted = true;
        // Covered fragments are started too.
        for (BaseFragment f : mStack) f.onStart();
    }

    public void onResume() {
        mResumed = true;
        // Only the top fragment is resumed.
        if (getTopFragment() != null) getTopFragment().onResume();
    }

    public void onPause() {
        mResumed = false;
        if (getTopFragment() != null) getTopFragment().onPause();
    }

    public void onStop() {
        mStarted = false;
        for (BaseFragment f : mStack) f.onStop();
    }

    public void onDestroy() {
        // Fragments are destroyed from top to bottom; their views stay in mRoot, and the stack
        // ends up empty.
        for (int i = mStack.size() - 1; i >= 0; i--) mStack.get(i).onDestroy();
        mStack.clear();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach only the top fragment.
        if (getTopFragment() != null) getTopFragment().onActivityResult(requestCode, resultCode, data);
    }

    /** The main tab is told whether its bar is visible, that is whether nothing covers it. */
    private void updateTabVisible() {
        BaseFragment root = getRootFragment();
        // A size of 1 means only the main tab is on the stack, so its bar shows; any page above it
        // hides the bar.
        if (root instanceof MainTabFragment) ((MainTabFragment) root).setTabVisible(mStack.size() == 1);
    }
}
