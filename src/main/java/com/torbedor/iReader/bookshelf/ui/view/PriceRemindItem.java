/*
 * Builds one price-reminder row in code. The book cover sits on the left, the name, current price
 * and reminder price are stacked to its right, and a fixed-size pay button is pinned to the
 * bottom-right corner. The child views are public fields, so the owner fills in text and cover and
 * attaches click handling directly. The text column is a RelativeLayout chain in which each view
 * points at the previous one's id through RIGHT_OF and BELOW rules. Those ids must therefore be
 * set on the views and stay unique within the row.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.tools.Util;

/**
 * Everything is built in initViews from the constructor; nothing in the AttributeSet is read apart
 * from what the superclass constructor handles.
 */
public class PriceRemindItem extends RelativeLayout {
    // 书的name
    public TextView nameView;
    // 书的图片
    public BookCoverView coverView;
    // 当前价格
    public TextView curPriceView;
    // 提醒价格
    public TextView remindPriceView;
    // 立即购买按钮
    public TextView payButton;

    public PriceRemindItem(Context context) {
        this(context, null);
    }

    public PriceRemindItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PriceRemindItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // 内边距
        int pRight = Util.dipToPixel(getContext(), 20);
        int pBottom = Util.dipToPixel(getContext(), 16);
        int pTop = Util.dipToPixel(getContext(), 12);
        int nameTopMargin = Util.dipToPixel(getContext(), 4);
        int payBottomMargin = Util.dipToPixel(getContext(), 10);
        int nameLeftMargin = Util.dipToPixel(getContext(), 6);
        int pLeft = Util.dipToPixel(getContext(), 13.3f);
        // The top and bottom padding subtract the name's top margin and the button's bottom
        // margin. This way the visible gaps still add up to pTop and pBottom. Example: 12-4 dip of
        // padding plus the name's 4 dip margin gives 12 dip above the name.
        setPadding(pLeft, pTop - nameTopMargin, pRight, pBottom - payBottomMargin);
        Drawable dr = getResources().getDrawable(R.drawable.bg_water_wave_rectangle);
        setBackgroundDrawable(dr);

        // 书的封面
        coverView = new BookCoverView(getContext());
        coverView.setId(R.id.id_book_cover);
        coverView.setShowShadow(true);
        // The cover width is fixed in dip and its height wraps, so the cover's measured height
        // sets the row's height.
        LayoutParams coverParams = new LayoutParams(
                Util.dipToPixel(getContext(), 94.37f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(coverView, coverParams);

        // 书的名字
        nameView = new TextView(getContext());
        // This id is needed because the current-price view places itself BELOW the name by
        // referencing it.
        nameView.setId(R.id.id_book_name);
        nameView.setTextColor(0xff222222);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // A single line with an end ellipsis keeps long titles from wrapping and pushing the price
        // views down.
        nameView.setLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams nameParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParams.addRule(RelativeLayout.RIGHT_OF, R.id.id_book_cover);
        nameParams.topMargin = nameTopMargin;
        // The left margin is pTop minus nameLeftMargin (12-6 = 6 dip). The same gap is used for
        // both price views, so the three texts line up.
        nameParams.leftMargin = pTop - nameLeftMargin;
        addView(nameView, nameParams);

        // 当前价格
        curPriceView = new TextView(getContext());
        curPriceView.setId(R.id.id_book_cur_price);
        curPriceView.setTextColor(0xffe8554d);
        curPriceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        TextPaint curPricePaint = curPriceView.getPaint();
        // Fake bold is applied by the view's paint rather than by a bold typeface, and it affects
        // any text the owner sets later.
        curPricePaint.setFakeBoldText(true);
        LayoutParams curPriceParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        curPriceParams.addRule(RelativeLayout.RIGHT_OF, R.id.id_book_cover);
        // Sits under the name with a pTop (12 dip) top margin. The reminder price repeats this
        // pattern, placing itself below the current price's id.
        curPriceParams.addRule(RelativeLayout.BELOW, R.id.id_book_name);
        curPriceParams.leftMargin = pTop - nameLeftMargin;
        curPriceParams.topMargin = pTop;
        addView(curPriceView, curPriceParams);

        // 提醒价格
        remindPriceView = new TextView(getContext());
        remindPriceView.setId(R.id.id_book_remind_price);
        remindPriceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        remindPriceView.setTextColor(0xffeebb45);
        LayoutParams remindPriceParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        remindPriceParams.addRule(RelativeLayout.RIGHT_OF, R.id.id_book_cover);
        remindPriceParams.addRule(RelativeLayout.BELOW, R.id.id_book_cur_price);
        remindPriceParams.leftMargin = pTop - nameLeftMargin;
        remindPriceParams.topMargin = pTop;
        addView(remindPriceView, remindPriceParams);

        // 立即购买按钮
        payButton = new TextView(getContext());
        payButton.setGravity(Gravity.CENTER);
        payButton.setTextColor(0xffffffff);
        payButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        payButton.setText(R.string.price_remind_pay_now);
        Drawable btnDr = getResources().getDrawable(R.drawable.bg_price_remind_pay_btn_selector);
        payButton.setBackgroundDrawable(btnDr);
        LayoutParams payButtonParams = new LayoutParams(
                Util.dipToPixel(getContext(), 80),
                Util.dipToPixel(getContext(), 28));
        // The button is anchored to the parent's right and bottom edges, independently of the text
        // column. Its bottomMargin plus the reduced bottom padding gives the full pBottom.
        payButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        payButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        payButtonParams.bottomMargin = payBottomMargin;
        addView(payButton, payButtonParams);
    }
}
