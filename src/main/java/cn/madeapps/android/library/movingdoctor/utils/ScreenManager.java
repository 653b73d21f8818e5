/*
 * Keeps one shared stack of live activities, guarded by the instance lock, so
 * popAllActivityExceptOne can finish every screen except those of one class. Activities must call
 * pushActivity and popActivity themselves.
 */
package cn.madeapps.android.library.movingdoctor.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/** The stack of live activities: pushed in onCreate, popped in onDestroy. */
public final class ScreenManager {
    private static ScreenManager instance = null;
    private final Stack<Activity> activityStack = new Stack<Activity>();

    private ScreenManager() {
    }

    public static synchronized ScreenManager getScreenManager() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    public synchronized void pushActivity(Activity activity) {
        // The contains check stops an activity from being pushed twice, which would leave a stale
        // entry after a single pop.
        if (activity != null && !activityStack.contains(activity)) {
            activityStack.push(activity);
        }
    }

    /** Forgets {@code activity} (it is being destroyed). */
    public synchronized void popActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
        }
    }

    /** Finishes every tracked activity that is not of class {@code cls}. */
    public void popAllActivityExceptOne(Class cls) {
        List<Activity> toFinish = new ArrayList<Activity>();
        // Targets are gathered and removed under the lock, but finish() runs after the lock is
        // released, so the activities are not called into while it is held.
        synchronized (this) {
            for (Activity activity : activityStack) {
                // Exact class match: a subclass of cls is finished too, and a null cls finishes
                // all.
                if (!activity.getClass().equals(cls)) {
                    toFinish.add(activity);
                }
            }
            activityStack.removeAll(toFinish);
        }
        for (Activity activity : toFinish) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
