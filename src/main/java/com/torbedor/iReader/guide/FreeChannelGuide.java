/*
 * Shows one popup at a time. open dismisses the previous popup and builds a new one whose dismiss
 * listener lifts the guide block and reports the id; the show method then places it, and shown
 * sets the block and records the id. There is only one popup field, so opening a second guide
 * closes the first, and the callback fires with the first id.
 */
package com.torbedor.iReader.guide;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

import guard.GuideBlocker;

/**
 * A guide or tip in a PopupWindow: the free-channel guide over the tab bar, or a given tip view above its
 * anchor. Showing marks the guide id shown (GuideHelper) and blocks other guides until it is dismissed.
 */
public class FreeChannelGuide {

    public interface GuideDismissCallback {
        void onDismiss(String guideId);
    }

    private PopupWindow popup;
    private GuideDismissCallback dismissCallback;

    /** The free-channel guide just above the tab bar (anchorRoot); activity may be null (then the root's). */
    public void showGuide(Activity activity, View anchorRoot, String guideId) {
        // Falls back to the anchor's context, so anchorRoot must not be null.
        Context context = activity != null ? activity : anchorRoot.getContext();
        TextView text = new TextView(context);
        text.setBackgroundResource(R.drawable.tip_bg);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        text.setTextColor(context.getResources().getColor(R.color.color_dark_text_primary));
        text.setText("免费频道在这里，好书免费读");
        int pad = Util.dipToPixel2(10);
        text.setPadding(pad, pad, pad, pad);
        // Tapping the text closes it through the usual dismiss path, so the block is lifted there
        // too.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        open(text, guideId);
        // Centered horizontally on the root's bottom edge and raised by 56dp.
        popup.showAtLocation(anchorRoot, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, Util.dipToPixel2(56));
        shown(guideId);
    }

    /** content centred above anchor. */
    public void showTip(Activity activity, View content, View anchor, String guideId) {
        open(content, guideId);
        // Measured without bounds so its natural size is known before showing, since the popup
        // itself wraps its content.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Centers over the anchor: an anchor 300 px wide and content 200 px wide give x 50, and
        // wider content gives a negative x.
        int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        // The drop-down starts at the anchor's bottom, so moving up by both heights puts the
        // content's bottom on the anchor's top: an anchor 100 px high and content 40 px high give
        // -140.
        popup.showAsDropDown(anchor, x, -(anchor.getHeight() + content.getMeasuredHeight()));
        shown(guideId);
    }

    private void open(View content, final String id) {
        // Closing the old popup first runs its listener, which unblocks and reports the old id
        // before the new popup is set up.
        dismiss();
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                GuideBlocker.getInstance().setBlocking(false);
                // The callback is read at dismissal time, so one set after showing is still used.
                if (dismissCallback != null) dismissCallback.onDismiss(id);
            }
        });
    }

    private void shown(String id) {
        GuideBlocker.getInstance().setBlocking(true);
        // Marked shown as soon as it is displayed, so it is not offered again even if it is never
        // dismissed.
        GuideHelper.setShown(id);
    }

    public void setDismissCallback(GuideDismissCallback callback) {
        dismissCallback = callback;
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (isShowing()) popup.dismiss();
    }
}
