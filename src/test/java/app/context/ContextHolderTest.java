package app.context;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import androidx.activity.contextaware.OnContextAvailableListener;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextHolderTest {

    @Test
    public void listenersHearOfTheContextWhenSetOrAtOnce() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        OnContextAvailableListener early = c -> heard.add("early " + (c == app));
        ContextHolder holder = new ContextHolder();

        holder.addListener(early);
        holder.addListener(early);
        assertEquals(0, heard.size());
        holder.setContext(app);
        assertEquals("[early true]", heard.toString());
        holder.addListener(c -> heard.add("late " + (c == app)));
        assertEquals("[early true, late true]", heard.toString());

        // after clear a new listener waits for the next context
        holder.clear();
        holder.addListener(c -> heard.add("after clear"));
        assertEquals(2, heard.size());
    }
}
