package app.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ReaderOptionsTest {

    @Test
    public void optionsAreEqualByValueAndHashEachFlag() {
        assertEquals(ReaderOptions.DEFAULT_OPTIONS, ReaderOptions.create(Integer.MAX_VALUE, true, true));
        assertNotEquals(ReaderOptions.create(10, true, false), ReaderOptions.create(10, false, true));
        assertEquals(12582922, ReaderOptions.create(10, true, true).hashCode());
        assertEquals(10 ^ 4194304, ReaderOptions.create(10, true, false).hashCode());
    }
}
