package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

/** Book cover at a 3:4 ratio, optionally with a thin shadow frame. */
public class BookCoverView extends ImageView {
    private boolean showShadow;
    private final Paint shadowPaint = new Paint();

    public BookCoverView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
        shadowPaint.setColor(0x33000000);
        shadowPaint.setStyle(Paint.Style.STROKE);
    }

    public void setShowShadow(boolean show) {
        showShadow = show;
        int pad = show ? 2 : 0;
        setPadding(pad, pad, pad, pad);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || h >= w * 4 / 3) h = w * 4 / 3; else w = h * 3 / 4;
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showShadow) {
            shadowPaint.setStrokeWidth(getPaddingLeft());
            canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, shadowPaint);
        }
    }
}
