/*
 * Wraps a view in a FrameLayout whose state saving and restoring stop at the wrapper itself, so
 * the state of the wrapped subtree is never written to or read from the hierarchy's saved state.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A FrameLayout that neither saves nor restores its children's view state. */
public class WrapNoSaveStateFrameLayout extends FrameLayout {

    public WrapNoSaveStateFrameLayout(Context context) {
        super(context);
    }

    /** Wraps a parentless view; the wrapper takes over the view's layout params. */
    public static View wrap(View child) {
        // child must not have a parent, or addView throws.
        WrapNoSaveStateFrameLayout wrapper = new WrapNoSaveStateFrameLayout(child.getContext());
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp != null) wrapper.setLayoutParams(lp);
        wrapper.addView(child, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return wrapper;
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Saves only this layout's own state; children are skipped.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }
}
