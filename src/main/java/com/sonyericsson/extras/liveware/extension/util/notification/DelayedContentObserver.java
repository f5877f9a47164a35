/*
 * Debounces content change notifications. Each onChange cancels the pending call and schedules a
 * new one on the handler, so only the last change of a burst reaches onChangeDelayed.
 */
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * A content observer that reports a burst of changes once, when the given delay has passed
 * after the last change.
 */
public abstract class DelayedContentObserver extends ContentObserver {

    private final Handler mHandler;

    private final long mDelay;

    /**
     * A single Runnable instance, so removeCallbacks can find and cancel the post that is still
     * pending.
     */
    private final Runnable mChangeRunnable = new Runnable() {
        @Override
        public void run() {
            onChangeDelayed();
        }
    };

    /**
     * @param handler The handler the delayed call runs on.
     * @param delay The delay in milliseconds.
     */
    public DelayedContentObserver(Handler handler, long delay) {
        super(handler);
        mHandler = handler;
        mDelay = delay;
    }

    @Override
    public void onChange(boolean selfChange) {
        // For example, with a delay of 500 and changes at 0, 200 and 300 ms, onChangeDelayed runs
        // once, at 800 ms. selfChange is not used, and the handler must not be null, since it is
        // used directly.
        mHandler.removeCallbacks(mChangeRunnable);
        mHandler.postDelayed(mChangeRunnable, mDelay);
    }

    /**
     * Called once the delay has passed after the last change.
     */
    public abstract void onChangeDelayed();
}
