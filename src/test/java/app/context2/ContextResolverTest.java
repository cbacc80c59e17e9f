package app.context2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContextResolverTest {

    @Test
    public void wrappersAreUnwrappedToTheRequestedClass() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ContextWrapper wrapped = new ContextWrapper(new ContextWrapper(activity));
        assertSame(activity, ContextResolver.unwrapContext(wrapped, Activity.class));
        assertNull(ContextResolver.unwrapContext(wrapped, Application.class));

        // a wrapper that is its own base ends the walk instead of looping
        ContextWrapper loop = new ContextWrapper(null) {
            {
                attachBaseContext(this);
            }
        };
        assertNull(ContextResolver.unwrapContext(loop, Activity.class));
    }
}
