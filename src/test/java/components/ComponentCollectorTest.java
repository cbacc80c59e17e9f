package components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class ComponentCollectorTest {

    @Test
    public void namedComponentsGetATracedFactoryOthersPassThrough() {
        Component<String> named = Component.builder(String.class).name("n").factory(c -> "v").build();
        Component<Integer> plain = Component.of(7, Integer.class);

        List<Component<?>> out = new ComponentCollector().processRegistrar(() -> Arrays.asList(named, plain));

        assertEquals(2, out.size());
        assertNotSame(named, out.get(0));
        assertEquals("n", out.get(0).getName());
        assertEquals("v", out.get(0).getFactory().create(null));
        assertEquals("[n]", ShadowTrace.getPreviousSections().toString());
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        assertSame(plain, out.get(1));
    }
}
