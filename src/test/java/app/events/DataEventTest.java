package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.events.RCTModernEventEmitter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataEventTest {

    @Test
    public void eventReachesTheEmitterWithItsNameAndPayload() {
        List<String> received = new ArrayList<>();
        RCTModernEventEmitter emitter = (RCTModernEventEmitter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RCTModernEventEmitter.class}, (p, m, a) -> received.add(Arrays.toString(a)));
        JavaOnlyMap payload = JavaOnlyMap.of("tag", "E200");

        new DataEvent("topScan", payload, 3, 7).dispatchModern(emitter);
        // without a surface the emitter gets the view tag only
        new DataEvent("topScan", payload, -1, 7).dispatchModern(emitter);

        assertEquals("[3, 7, topScan, true, 0, {tag=E200}, 2]", received.get(0));
        assertEquals("[7, topScan, {tag=E200}]", received.get(1));
        assertThrows(NullPointerException.class, () -> new DataEvent(null, payload, 3, 7));
    }
}
