package ui.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutsideTouchListenerTest {

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void touchOutsideTheInsetContentReachesTheDialogAsOutside() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new View(activity), new ViewGroup.LayoutParams(200, 100));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = dialog.getWindow().getDecorView();
        View content = decor.findViewById(android.R.id.content);
        OutsideTouchListener listener = new OutsideTouchListener(dialog, new Rect(16, 24, 16, 24));

        float insideX = 16 + content.getLeft() + 5, insideY = 24 + content.getTop() + 5;
        assertFalse(listener.onTouch(decor, touch(MotionEvent.ACTION_UP, insideX, insideY)));
        assertTrue(dialog.isShowing());

        // only the release outside counts, as the platform's own outside touch does
        assertFalse(listener.onTouch(decor, touch(MotionEvent.ACTION_DOWN, 2, 2)));
        assertTrue(dialog.isShowing());
        assertTrue(listener.onTouch(decor, touch(MotionEvent.ACTION_UP, 2, 2)));
        assertFalse(dialog.isShowing());
    }
}
