/*
 * Draws a row of round page dots centred in the view and colours the dot at currentIndex as
 * selected. The owner sets the page count with setRealPointCount and then moves the selection with
 * setCurrentPosition, which redraws. With more than seven pages, only a seven-dot window is drawn
 * around the selection, and its end dots shrink to the smaller radius while pages remain hidden
 * beyond them. All sizes are converted from dip once in initPaint, and a single Paint is
 * recoloured for each dot in onDraw.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

/**
 * description ：书架翻页指示器
 */
public class BSPagerPointView extends View {
    // 最多显示的指示点的个数
    private final int maxDots = 7;
    /**
     * Spacing between neighbouring dots, in pixels. Both radii are halves of converted dip
     * diameters, so integer division rounds them down.
     */
    private int     dotGap;
    private int     dotRadius;
    private int     minorRadius;
    // 当前的实际点的个数
    private int     pointCount;
    // 当前位置
    private int     currentIndex;
    // 默认颜色
    private int     normalColor;
    // 选中后的颜色
    private int     selectedColor;
    private Paint   paint;

    public BSPagerPointView(Context context) {
        this(context, null);
    }

    public BSPagerPointView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BSPagerPointView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        normalColor = 0xffd8d8d8;
        selectedColor = 0xffe8554d;
        dotRadius = Util.dipToPixel(getContext(), 6.67f) / 2;
        minorRadius = Util.dipToPixel(getContext(), 4.33f) / 2;
        dotGap = Util.dipToPixel(getContext(), 3);
        paint = new Paint();
        // 锯齿
        paint.setAntiAlias(true);
        // 抖动
        paint.setDither(true);
        paint.setColor(normalColor);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no points the view falls back to the default measurement. Otherwise the width is
        // always wide enough for maxDots dots, whatever pointCount is, and the height is one dot
        // diameter plus the vertical padding.
        if (pointCount <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(
                    dotRadius * 2 * maxDots + dotGap * (maxDots - 1),
                    getPaddingTop() + getPaddingBottom() + dotRadius * 2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // When every dot fits, the row is centred. Example: 3 points, dotRadius 10 and gap 3 give
        // a width of 60+6=66, so start is (getWidth()-66)/2 and dot i is centred at x =
        // start+23*i+10.
        if (pointCount <= maxDots) {
            // 总宽度
            int pointsWidth = dotRadius * 2 * pointCount + dotGap * (pointCount - 1);
            // 起始
            int start = (getWidth() - pointsWidth) / 2;
            for (int i = 0; i < pointCount; i++) {
                paint.setColor(i == currentIndex ? selectedColor : normalColor);
                canvas.drawCircle(start + (dotRadius * 2 + dotGap) * i + dotRadius, getHeight() / 2, dotRadius, paint);
            }
        } else {
            // The window keeps the selected dot in the fourth slot where possible, clamped to [0,
            // pointCount-maxDots]. Example: with 20 points, currentIndex 2 gives max(0,min(-1,13))
            // = 0, and currentIndex 18 gives min(15,13) = 13, so pages 13 to 19 are shown.
            int dotsStart = Math.max(0, Math.min(currentIndex - 3, pointCount - maxDots));
            int start = (getWidth() - (dotRadius * 2 * maxDots + dotGap * (maxDots - 1))) / 2;
            for (int i = 0; i < maxDots; i++) {
                // The first slot is small only when earlier pages are hidden, and the last slot
                // only when later pages are hidden. With 20 points and a window start of 0, only
                // the last slot is small.
                boolean minor = (i == 0 && dotsStart > 0) || (i == maxDots - 1 && dotsStart + maxDots < pointCount);
                paint.setColor(dotsStart + i == currentIndex ? selectedColor : normalColor);
                canvas.drawCircle(start + (dotRadius * 2 + dotGap) * i + dotRadius, getHeight() / 2, minor ? minorRadius : dotRadius, paint);
            }
        }
    }

    /**
     * 设置真实的点的个数
     */
    public void setRealPointCount(int pointCount) {
        // Only stores the count and triggers no redraw or relayout. A later setCurrentPosition
        // call or a layout pass is needed before the change shows.
        this.pointCount = pointCount;
    }

    /**
     * 设置当前选中的点的位置
     */
    public void setCurrentPosition(int position) {
        // Positions at or beyond the count are ignored, so the count has to be set first. A
        // negative position is stored but matches no dot, so no dot is highlighted.
        if (position >= pointCount) {
            return;
        }
        currentIndex = position;
        invalidate();
    }
}
