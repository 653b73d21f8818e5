/*
 * Holds the load-more row that XListView pulls and clicks. The inflated content view carries the
 * pull distance as its bottom margin, which XListView reads and writes through getBottomMargin and
 * setBottomMargin. setState switches between a hint text and a progress bar. hide and show
 * collapse or restore the content.
 */
package cn.madeapps.android.library.movingdoctor.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevio.patient.R;

/** The load-more footer of {@link XListView}: pulled up (bottom margin) or clicked to load the next page. */
class XListViewFooter extends LinearLayout {
    /**
     * NORMAL is the resting state, READY means pulled past the load threshold, and LOADING lasts
     * while a page is requested.
     */
    static final int STATE_NORMAL = 0;
    static final int STATE_READY = 1;
    static final int STATE_LOADING = 2;

    private final View content;
    private final View progressBar;
    private final TextView hint;

    XListViewFooter(Context context) {
        super(context);
        LinearLayout footer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
        addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content = footer.findViewById(R.id.xlistview_footer_content);
        progressBar = footer.findViewById(R.id.xlistview_footer_progressbar);
        hint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
    }

    void setState(int state) {
        // Both are hidden first, so exactly one of hint or progress bar ends up visible. Any
        // unknown state shows the normal hint.
        progressBar.setVisibility(View.INVISIBLE);
        hint.setVisibility(View.INVISIBLE);
        if (state == STATE_READY) {
            hint.setVisibility(View.VISIBLE);
            hint.setText(R.string.xlistview_footer_hint_ready);
        } else if (state == STATE_LOADING) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            hint.setVisibility(View.VISIBLE);
            hint.setText(R.string.xlistview_footer_hint_normal);
        }
    }

    void setBottomMargin(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content.getLayoutParams();
        // Negative values from an upward animation or drag are clamped to 0.
        lp.bottomMargin = Math.max(0, height);
        content.setLayoutParams(lp);
    }

    int getBottomMargin() {
        return ((LinearLayout.LayoutParams) content.getLayoutParams()).bottomMargin;
    }

    /** Collapses the footer (load-more off). */
    void hide() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content.getLayoutParams();
        // Height 0 together with GONE leaves the content taking no space in the row.
        lp.height = 0;
        content.setLayoutParams(lp);
        content.setVisibility(View.GONE);
    }

    void show() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        content.setLayoutParams(lp);
        content.setVisibility(View.VISIBLE);
    }
}
