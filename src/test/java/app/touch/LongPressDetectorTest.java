package app.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LongPressDetectorTest {

    private int fired;

    private int press(float upX, long upTime) {
        LongPressDetector detector = LongPressDetector.create(RuntimeEnvironment.getApplication());
        fired = 0;
        detector.setListener(() -> ++fired > 0);
        assertTrue(detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0)));
        assertTrue(detector.onTouchEvent(MotionEvent.obtain(0, upTime, MotionEvent.ACTION_UP, upX, 50, 0)));
        return fired;
    }

    @Test
    public void releaseInPlaceBeforeTheTimeoutFiresOnce() {
        assertEquals(1, press(52, 100));
    }

    @Test
    public void movingPastSlopOrReleasingLateDoesNotFire() {
        float slop = ViewConfiguration.get(RuntimeEnvironment.getApplication()).getScaledTouchSlop();
        assertEquals(0, press(50 + slop + 1, 100));
        assertEquals(0, press(50, ViewConfiguration.getLongPressTimeout() + 1));
    }
}
