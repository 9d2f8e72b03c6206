package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Book cover keeping a width:height ratio; an explicit height fixes the size. */
public class BookCoverImageView extends ImageView {
    private int ratioW = 3;
    private int ratioH = 4;
    private int fixedHeight;

    public BookCoverImageView(Context context) {
        this(context, null);
    }

    public BookCoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setWH(int w, int h) {
        if (w <= 0 || h <= 0) return;
        ratioW = w;
        ratioH = h;
        requestLayout();
    }

    public void setHeight(int height) {
        fixedHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fixedHeight > 0) {
            setMeasuredDimension(fixedHeight * ratioW / ratioH, fixedHeight);
        } else {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(w, w * ratioH / ratioW);
        }
    }
}
