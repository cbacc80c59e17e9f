package label;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LabelEntryTest {

    @Test
    public void titleAndSubtitleStayInTheirPlaces() {
        LabelEntry entry = new LabelEntry(2, "Title", "Sub");
        assertEquals("Title", entry.title);
        assertEquals("Sub", entry.subtitle);
        assertEquals(2, entry.index);
    }
}
