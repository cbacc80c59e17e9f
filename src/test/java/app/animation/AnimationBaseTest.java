package app.animation;

import static org.junit.Assert.assertEquals;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimationBaseTest {

    @Test
    public void themeWithoutMotionValuesGivesTheDefaultDurations() {
        View view = new View(RuntimeEnvironment.getApplication());
        // both read their offsets from the dimens, which must exist
        AnimationBase two = new TwoDimensionAnimation(view);
        AnimationBase three = new ThreeDimensionAnimation(view);
        for (AnimationBase animation : new AnimationBase[] {two, three}) {
            assertEquals(300, animation.longDuration);
            assertEquals(150, animation.mediumDuration);
            assertEquals(100, animation.shortDuration);
        }
    }
}
