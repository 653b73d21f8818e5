/*
 * Draws the pull-to-refresh row for XListView. An inflated container's layout height is the row's
 * visible height, starting at 0 and growing as XListView calls setVisibleHeight. setState swaps
 * the arrow for a progress bar while refreshing, and sets a hint text for each state. It rotates
 * the arrow up on READY and back down when a READY pull returns to NORMAL.
 */
package cn.madeapps.android.library.movingdoctor.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvevio.patient.R;

/** The pull-to-refresh header of {@link XListView}: its visible height grows as the list is pulled. */
class XListViewHeader extends LinearLayout {
    static final int STATE_NORMAL = 0;
    static final int STATE_READY = 1;
    static final int STATE_REFRESHING = 2;

    private static final int ROTATE_ANIM_DURATION = 180;

    private final LinearLayout container;
    private final ImageView arrow;
    private final ProgressBar progressBar;
    private final TextView hint;
    private final Animation rotateUp;
    private final Animation rotateDown;
    /**
     * Last state applied; setState compares against it to choose the arrow animation.
     */
    private int state = STATE_NORMAL;

    XListViewHeader(Context context) {
        super(context);
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        // Height 0 hides the content until pulled. Bottom gravity keeps the content at the lower
        // edge, so it is revealed from the bottom as the height grows.
        addView(container, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        setGravity(Gravity.BOTTOM);

        arrow = (ImageView) findViewById(R.id.xlistview_header_arrow);
        hint = (TextView) findViewById(R.id.xlistview_header_hint_textview);
        progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);

        rotateUp = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUp.setDuration(ROTATE_ANIM_DURATION);
        // Fill-after leaves the arrow turned at the end of each animation instead of snapping
        // back.
        rotateUp.setFillAfter(true);
        rotateDown = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDown.setDuration(ROTATE_ANIM_DURATION);
        rotateDown.setFillAfter(true);
    }

    int getState() {
        return state;
    }

    void setState(int newState) {
        // Repeating the current state is ignored, so READY on every drag step does not restart the
        // rotation.
        if (newState == state) {
            return;
        }
        if (newState == STATE_REFRESHING) {
            arrow.clearAnimation();
            arrow.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            arrow.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
        switch (newState) {
            case STATE_NORMAL:
                // Only an arrow that is turned up from READY animates back down. After a refresh,
                // the arrow just loses any leftover rotation.
                if (state == STATE_READY) {
                    arrow.startAnimation(rotateDown);
                } else if (state == STATE_REFRESHING) {
                    arrow.clearAnimation();
                }
                hint.setText(R.string.xlistview_header_hint_normal);
                break;
            case STATE_READY:
                arrow.clearAnimation();
                arrow.startAnimation(rotateUp);
                hint.setText(R.string.xlistview_header_hint_ready);
                break;
            case STATE_REFRESHING:
                hint.setText(R.string.xlistview_header_hint_loading);
                break;
            default:
                break;
        }
        state = newState;
    }

    void setVisibleHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.getLayoutParams();
        // Clamped at 0; getVisibleHeight returns this same layout height.
        lp.height = Math.max(0, height);
        container.setLayoutParams(lp);
    }

    int getVisibleHeight() {
        return container.getLayoutParams().height;
    }
}
