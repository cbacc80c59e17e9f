package render.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EnumNumbersTest {

    @Test
    public void enumsGiveTheirWireNumbers() {
        assertEquals(46, CanvasOp.DRAW_PARAGRAPH.getNumber());
        assertEquals(3, TileMode.TILE_MODE_MIRROR.getNumber());
        assertThrows(IllegalArgumentException.class, () -> TileMode.UNRECOGNIZED.getNumber());
    }
}
