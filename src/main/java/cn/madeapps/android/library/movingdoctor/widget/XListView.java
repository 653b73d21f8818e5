/*
 * Adds a pull-down refresh header and a pull-up load-more footer to a ListView. init adds the
 * header as row 0, and setAdapter adds the footer once, so the two sit around the adapter's rows.
 * onTouchEvent turns vertical drags into header visible height or footer bottom margin, at 1/1.8
 * of the finger's travel. On release it starts a refresh or a load through IXListViewListener, and
 * a Scroller, applied frame by frame in computeScroll, animates the row back. The caller ends each
 * request with stopRefresh or stopLoadMore.
 */
package cn.madeapps.android.library.movingdoctor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.cyvevio.patient.R;

/**
 * A ListView with a pull-to-refresh header and a load-more footer. The header is the list's first row
 * (added here), so item positions are one more than adapter indexes. Refresh is on and load-more is off
 * until changed.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /** Told when the user asks for a refresh or for the next page. */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Selects which row computeScroll feeds: header visible height or footer bottom margin. It is
     * set before each startScroll.
     */
    private static final int SCROLL_BACK_HEADER = 0;
    private static final int SCROLL_BACK_FOOTER = 1;
    /**
     * Milliseconds for each snap-back animation.
     */
    private static final int SCROLL_DURATION = 400;
    /** Footer pulled further than this (px) loads more when released. */
    private static final int PULL_LOAD_MORE_DELTA = 50;
    /** Drag resistance. */
    private static final float OFFSET_RADIO = 1.8f;

    /**
     * Last raw Y of the gesture; -1 means there is no earlier point, so the next event seeds it.
     */
    private float lastY = -1;
    private Scroller scroller;
    private int scrollBack;
    private OnScrollListener scrollListener;
    private IXListViewListener listViewListener;

    private XListViewHeader headerView;
    private RelativeLayout headerViewContent;
    private TextView headerTimeView;
    /**
     * Pull threshold in px. A header taller than this is READY while dragging and starts a refresh
     * on release. While refreshing, the header is held at this height.
     */
    private int headerViewHeight;
    private boolean enablePullRefresh = true;
    private boolean pullRefreshing = false;

    private XListViewFooter footerView;
    private boolean enablePullLoad = false;
    private boolean pullLoading = false;
    private boolean footerReady = false;

    /**
     * Row count from onScroll, which counts the header and footer rows too. So totalItemCount - 1
     * is the footer's position once the footer is added.
     */
    private int totalItemCount;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        // Calls super because the setOnScrollListener override below only stores the client's
        // listener. This view stays the registered listener and forwards each call to the
        // client's.
        super.setOnScrollListener(this);

        headerView = new XListViewHeader(context);
        headerViewContent = (RelativeLayout) headerView.findViewById(R.id.xlistview_header_content);
        headerTimeView = (TextView) headerView.findViewById(R.id.xlistview_header_time);
        addHeaderView(headerView);
        // The header content's height (60dp in xlistview_header) until it has been laid out.
        headerViewHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

        footerView = new XListViewFooter(context);
        footerView.hide();

        // Replaces the estimate with the measured content height whenever layout gives it a
        // positive height.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (headerViewContent.getHeight() > 0) {
                    headerViewHeight = headerViewContent.getHeight();
                }
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes last, once.
        if (!footerReady) {
            footerReady = true;
            addFooterView(footerView);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        // Only hides the header content. Dragging still resizes the header, but with the flag off
        // no READY state or refresh follows.
        headerViewContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        if (!enable) {
            footerView.hide();
            footerView.setOnClickListener(null);
        } else {
            // Cleared so that an earlier load that never got stopLoadMore does not block the next
            // one.
            pullLoading = false;
            footerView.show();
            footerView.setState(XListViewFooter.STATE_NORMAL);
            footerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        }
    }

    public void stopRefresh() {
        if (pullRefreshing) {
            // Cleared before resetHeaderHeight so that it animates the header to 0 rather than
            // holding it at the threshold.
            pullRefreshing = false;
            resetHeaderHeight();
        }
        // Runs even when no refresh was running, returning the header to its normal look.
        headerView.setState(XListViewHeader.STATE_NORMAL);
    }

    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
            // Only the state changes here; the footer margin was already animated back on release.
            footerView.setState(XListViewFooter.STATE_NORMAL);
        }
    }

    public void setRefreshTime(String time) {
        headerTimeView.setText(time);
    }

    public void setXListViewListener(IXListViewListener listener) {
        listViewListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    private void updateHeaderHeight(float delta) {
        // setVisibleHeight clamps the height at 0. Example with a 120 px threshold: a 90 px drag
        // arrives as 50 px, and the header turns READY only once it is past 120 px.
        headerView.setVisibleHeight((int) delta + headerView.getVisibleHeight());
        if (enablePullRefresh && !pullRefreshing) {
            headerView.setState(headerView.getVisibleHeight() > headerViewHeight
                    ? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
        }
        // Keeps the list at its top so the growing header stays in view.
        setSelection(0);
    }

    /**
     * Example: height 200, threshold 120, refreshing, so the header scrolls from 200 by -80 to
     * 120. When not refreshing it goes to 0. When refreshing at or below the threshold it stays as
     * it is.
     */
    private void resetHeaderHeight() {
        int height = headerView.getVisibleHeight();
        if (height == 0) {
            return;
        }
        if (pullRefreshing && height <= headerViewHeight) {
            return;
        }
        int finalHeight = pullRefreshing && height > headerViewHeight ? headerViewHeight : 0;
        scrollBack = SCROLL_BACK_HEADER;
        scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private void updateFooterHeight(float delta) {
        // The state is judged on the unclamped sum, READY above 50 px. setBottomMargin then clamps
        // the stored margin at 0.
        int height = footerView.getBottomMargin() + (int) delta;
        if (enablePullLoad && !pullLoading) {
            footerView.setState(height > PULL_LOAD_MORE_DELTA
                    ? XListViewFooter.STATE_READY : XListViewFooter.STATE_NORMAL);
        }
        footerView.setBottomMargin(height);
    }

    private void resetFooterHeight() {
        int bottomMargin = footerView.getBottomMargin();
        if (bottomMargin > 0) {
            scrollBack = SCROLL_BACK_FOOTER;
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
            invalidate();
        }
    }

    /**
     * No guard here; callers check pullRefreshing and the threshold first.
     */
    private void startRefresh() {
        pullRefreshing = true;
        headerView.setState(XListViewHeader.STATE_REFRESHING);
        if (listViewListener != null) {
            listViewListener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Both a footer click and a pull release come through here. The guard allows one load at a
        // time, and none while load-more is off.
        if (!enablePullLoad || pullLoading) {
            return;
        }
        pullLoading = true;
        footerView.setState(XListViewFooter.STATE_LOADING);
        if (listViewListener != null) {
            listViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Seeds lastY when the first event seen here is not DOWN, so the first MOVE does not
        // measure from -1.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Header branch: row 0 is visible and the header is already open or the finger
                // moves down. deltaY / 1.8 means a 90 px drag opens 50 px.
                if (getFirstVisiblePosition() == 0
                        && (headerView.getVisibleHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (enablePullLoad && getLastVisiblePosition() == totalItemCount - 1
                        && (footerView.getBottomMargin() > 0 || deltaY < 0)) {
                    // Footer branch, only with load-more on: the footer row is last visible, and
                    // it is already pulled or the finger moves up. The sign flips so that an
                    // upward push grows the margin.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            // Every action other than DOWN and MOVE, such as UP or CANCEL, ends the drag here.
            default:
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // A refresh starts only past the threshold. resetHeaderHeight then sees
                    // pullRefreshing and holds the header at the threshold instead of closing it.
                    if (enablePullRefresh && !pullRefreshing
                            && headerView.getVisibleHeight() > headerViewHeight) {
                        startRefresh();
                    }
                    resetHeaderHeight();
                }
                if (getLastVisiblePosition() == totalItemCount - 1) {
                    // Loads only when the margin is above 50 px; either way the margin then
                    // animates back to 0.
                    if (enablePullLoad && footerView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        // The list's own scrolling, flinging and item clicks still run on every event.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // While the animation runs, applies its current Y to the chosen row and requests another
        // frame.
        if (scroller.computeScrollOffset()) {
            if (scrollBack == SCROLL_BACK_HEADER) {
                headerView.setVisibleHeight(scroller.getCurrY());
            } else {
                footerView.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Cached for the footer checks in onTouchEvent.
        this.totalItemCount = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
