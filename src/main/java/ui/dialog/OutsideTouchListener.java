/*
 * Forwards touches outside a dialog's content area to the dialog so it can react to an outside
 * tap. onTouch rebuilds the content bounds from the stored window offset on each event, ignores
 * touches inside them, and passes a rewritten copy of outside touches to Dialog.onTouchEvent.
 */
package ui.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {

    private final int left;
    private final int top;
    private final int touchSlop;
    private final Dialog dialog;

    public OutsideTouchListener(Dialog dialog, Rect rect) {
        this.dialog = dialog;
        this.left = rect.left;
        this.top = rect.top;
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final View content = v.findViewById(android.R.id.content);
        // Content bounds are shifted by the left and top of the rect given at construction, which
        // places them in the same coordinates as the event position.
        final int contentLeft = left + content.getLeft();
        final int contentRight = contentLeft + content.getWidth();
        final int contentTop = top + content.getTop();
        final int contentBottom = contentTop + content.getHeight();
        final RectF contentRect =
                new RectF(contentLeft, contentTop, contentRight, contentBottom);

        if (contentRect.contains(event.getX(), event.getY())) {
            return false;
        }

        final MotionEvent eventCopy = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            eventCopy.setAction(MotionEvent.ACTION_OUTSIDE);
        }

        // Before Android P the copy becomes ACTION_DOWN at a point one pixel beyond the slop
        // margin, e.g. (-9, -9) for a slop of 8; this overrides the ACTION_OUTSIDE set just above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            eventCopy.setAction(MotionEvent.ACTION_DOWN);
            eventCopy.setLocation(-touchSlop - 1, -touchSlop - 1);
        }

        v.performClick();
        return dialog.onTouchEvent(eventCopy);
    }
}
