/*
 * Lays out the tab pages and a bottom bar by hand. onMeasure sizes bar items to equal shares of
 * the width and every other child to the space above the bar, onLayout places them, and onDraw
 * paints the bar background beneath the items. The mTabs list, filled by addTab, decides which
 * children are bar items and the order of their slots.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The main tab's container: the tab pages fill the space above a bottom bar, and the bar's items are direct
 * children laid out side by side along the bottom edge (so an item's x/y are its place in this container).
 */
public class NightAnimateMainTabFrameLayout extends FrameLayout {
    private static final int BAR_HEIGHT_DP = 56;
    private final List<View> mTabs = new ArrayList<>();
    private final Paint mBarPaint = new Paint();
    private final int mBarHeight;

    public NightAnimateMainTabFrameLayout(Context context) {
        this(context, null);
    }

    public NightAnimateMainTabFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 56 dp to pixels with rounding; at density 1.5 this gives 84 px.
        mBarHeight = (int) (BAR_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        mBarPaint.setColor(Color.rgb(0xF7, 0xF7, 0xF7));
        // A FrameLayout skips onDraw by default; without this line the bar rectangle would never
        // be painted.
        setWillNotDraw(false);
    }

    public View getTabAt(int index) {
        return index >= 0 && index < mTabs.size() ? mTabs.get(index) : null;
    }

    public int getTabCount() {
        return mTabs.size();
    }

    public void addTab(View tab) {
        mTabs.add(tab);
        addView(tab);
    }

    /** Forgets the bar's items (their views are removed with removeAllViews or here). */
    public void clearTabs() {
        for (View tab : mTabs) removeView(tab);
        mTabs.clear();
    }

    private int barHeight() {
        // With no tabs the pages take the full height.
        return mTabs.isEmpty() ? 0 : mBarHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the parent's sizes whatever the spec mode, so this view always fills the space it
        // is offered.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        int n = mTabs.size();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // A bar item gets exactly w / n by the bar height. n counts gone items too, so a gone
            // tab still keeps its share, left empty. With w 1080 and 4 tabs, each item is 270 px
            // wide.
            if (mTabs.contains(child)) {
                child.measure(MeasureSpec.makeMeasureSpec(w / n, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mBarHeight, MeasureSpec.EXACTLY));
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(0, h - barHeight()), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        int n = mTabs.size();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int index = mTabs.indexOf(child);
            if (index >= 0) {
                // The multiplication comes before the division, so rounding stays close: w 1000
                // and 3 tabs give x 0, 333 and 666, each item 333 wide.
                int x = index * w / n;
                child.layout(x, h - mBarHeight, x + child.getMeasuredWidth(), h);
            } else {
                child.layout(0, 0, w, h - barHeight());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn before the children, so the items appear on top of this strip.
        if (!mTabs.isEmpty()) canvas.drawRect(0, getHeight() - mBarHeight, getWidth(), getHeight(), mBarPaint);
    }
}
