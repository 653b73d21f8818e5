package cn.madeapps.android.library.movingdoctor.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup holding {@code contentView}: a menu dropped under {@code anchor} ({@link #show()}), or, made with
 * the 4-argument constructor, a dialog-like box in the middle of the anchor's window ({@link #showCenter()}).
 * It takes focus and touches, so its buttons, pickers and text fields work; Back closes it.
 */
public class MyPop {
    private final PopupWindow popupWindow;
    private View anchor;

    /** A drop-down menu under {@code anchor}; a touch outside closes it. */
    public MyPop(View contentView, Context context, View anchor) {
        this(contentView, context, anchor, false);
    }

    /** {@code center}: a box shown in the middle of the window (a touch outside does not close it). */
    public MyPop(View contentView, Context context, View anchor, boolean center) {
        this.anchor = anchor;
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(!center);
        // A background lets Back and outside touches reach the window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** The view the popup is shown against from now on. */
    public void setView(View anchor) {
        this.anchor = anchor;
    }

    /** Shows the popup under the anchor. */
    public void show() {
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(anchor);
        }
    }

    /** Shows the popup in the middle of the anchor's window. */
    public void showCenter() {
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(anchor.getRootView(), Gravity.CENTER, 0, 0);
        }
    }

    public void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
