/*
 * Tracks one touch gesture and calls the listener when the finger is lifted near where it went
 * down, within the system long-press timeout. A down event records time and position. Move events
 * cancel the pending press once the pointer strays past the touch slop on either axis, and a
 * cancel event ends tracking.
 */
package app.touch;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class LongPressDetector {
    LongPressListener listener;
    boolean longPressPending;
    long downTime;
    float downX;
    float downY;
    final float touchSlop;
    boolean tracking;

    public interface LongPressListener {
        boolean onLongPress();
    }

    public LongPressDetector(Context context) {
        // Touch slop in pixels for this display; movement beyond it on either axis cancels the
        // pending press.
        touchSlop = (float) ViewConfiguration.get(context).getScaledTouchSlop();
        reset();
    }

    public static LongPressDetector create(Context context) {
        return new LongPressDetector(context);
    }

    public void reset() {
        listener = null;
        resetState();
    }

    public boolean isTracking() {
        return tracking;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // Cases 0 to 3 are MotionEvent's down, up, move and cancel actions.
        switch (ev.getAction()) {
            case 0:
                tracking = true;
                longPressPending = true;
                downTime = ev.getEventTime();
                downX = ev.getX();
                downY = ev.getY();
                break;
            case 1:
                tracking = false;
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    longPressPending = false;
                }
                // Example: with a 400 ms timeout, a release within the slop 300 ms after down
                // calls the listener, and a release at 450 ms does not. The listener's return
                // value is ignored.
                if (!longPressPending || ev.getEventTime() - downTime > ((long) ViewConfiguration.getLongPressTimeout())) {
                    longPressPending = false;
                } else {
                    if (listener != null) {
                        listener.onLongPress();
                    }
                    longPressPending = false;
                }
                break;
            case 2:
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    longPressPending = false;
                }
                break;
            case 3:
                tracking = false;
                longPressPending = false;
                break;
        }
        return true;
    }

    public void resetState() {
        tracking = false;
        longPressPending = false;
    }

    public void setListener(LongPressListener listener) {
        this.listener = listener;
    }
}
