package render.types;

import com.google.protobuf.Internal;

/**
 * Canvas operations by wire number, 0 to 46 with no gaps. Unlike the other enums here, 0 is a real
 * operation, CLIP_OUT_RECT, not a placeholder, so a default or unset 0 reads as a clip.
 */
public enum CanvasOp implements Internal.EnumLite {
  /**
   * <code>CLIP_OUT_RECT = 0;</code>
   */
  CLIP_OUT_RECT(0),
  /**
   * <code>CLIP_PATH = 1;</code>
   */
  CLIP_PATH(1),
  /**
   * <code>CLIP_RECT = 2;</code>
   */
  CLIP_RECT(2),
  /**
   * <code>CLOSE_VIEW = 3;</code>
   */
  CLOSE_VIEW(3),
  /**
   * <code>CONCAT = 4;</code>
   */
  CONCAT(4),
  /**
   * <code>DRAW_ARGB = 5;</code>
   */
  DRAW_ARGB(5),
  /**
   * <code>DRAW_ARC = 6;</code>
   */
  DRAW_ARC(6),
  /**
   * <code>DRAW_BITMAP = 7;</code>
   */
  DRAW_BITMAP(7),
  /**
   * <code>DRAW_BITMAP_MESH = 8;</code>
   */
  DRAW_BITMAP_MESH(8),
  /**
   * <code>DRAW_CIRCLE = 9;</code>
   */
  DRAW_CIRCLE(9),
  /**
   * <code>DRAW_COLOR = 10;</code>
   */
  DRAW_COLOR(10),
  /**
   * <code>DRAW_DOUBLE_ROUND_RECT = 11;</code>
   */
  DRAW_DOUBLE_ROUND_RECT(11),
  /**
   * <code>DRAW_LINE = 12;</code>
   */
  DRAW_LINE(12),
  /**
   * <code>DRAW_LINES = 13;</code>
   */
  DRAW_LINES(13),
  /**
   * <code>DRAW_OVAL = 14;</code>
   */
  DRAW_OVAL(14),
  /**
   * <code>DRAW_PAINT = 15;</code>
   */
  DRAW_PAINT(15),
  /**
   * <code>DRAW_PATCH = 16;</code>
   */
  DRAW_PATCH(16),
  /**
   * <code>DRAW_PATH = 17;</code>
   */
  DRAW_PATH(17),
  /**
   * <code>DRAW_PICTURE = 18;</code>
   */
  DRAW_PICTURE(18),
  /**
   * <code>DRAW_POINT = 19;</code>
   */
  DRAW_POINT(19),
  /**
   * <code>DRAW_POINTS = 20;</code>
   */
  DRAW_POINTS(20),
  /**
   * <code>DRAW_POS_TEXT = 21;</code>
   */
  DRAW_POS_TEXT(21),
  /**
   * <code>DRAW_RGB = 22;</code>
   */
  DRAW_RGB(22),
  /**
   * <code>DRAW_RECT = 23;</code>
   */
  DRAW_RECT(23),
  /**
   * <code>DRAW_RENDER_NODE = 24;</code>
   */
  DRAW_RENDER_NODE(24),
  /**
   * <code>DRAW_ROUND_RECT = 25;</code>
   */
  DRAW_ROUND_RECT(25),
  /**
   * <code>DRAW_TEXT = 26;</code>
   */
  DRAW_TEXT(26),
  /**
   * <code>DRAW_TEXT_ON_PATH = 27;</code>
   */
  DRAW_TEXT_ON_PATH(27),
  /**
   * <code>DRAW_TEXT_RUN = 28;</code>
   */
  DRAW_TEXT_RUN(28),
  /**
   * <code>DRAW_VERTICES = 29;</code>
   */
  DRAW_VERTICES(29),
  /**
   * <code>DISABLE_Z = 30;</code>
   */
  DISABLE_Z(30),
  /**
   * <code>ENABLE_Z = 31;</code>
   */
  ENABLE_Z(31),
  /**
   * <code>OPEN_VIEW = 32;</code>
   */
  OPEN_VIEW(32),
  /**
   * <code>RESTORE = 33;</code>
   */
  RESTORE(33),
  /**
   * <code>RESTORE_TO_COUNT = 34;</code>
   */
  RESTORE_TO_COUNT(34),
  /**
   * <code>ROTATE = 35;</code>
   */
  ROTATE(35),
  /**
   * <code>SAVE = 36;</code>
   */
  SAVE(36),
  /**
   * <code>SAVE_LAYER = 37;</code>
   */
  SAVE_LAYER(37),
  /**
   * <code>SAVE_LAYER_ALPHA = 38;</code>
   */
  SAVE_LAYER_ALPHA(38),
  /**
   * <code>SCALE = 39;</code>
   */
  SCALE(39),
  /**
   * <code>SET_BITMAP = 40;</code>
   */
  SET_BITMAP(40),
  /**
   * <code>SET_DENSITY = 41;</code>
   */
  SET_DENSITY(41),
  /**
   * <code>SET_DRAW_FILTER = 42;</code>
   */
  SET_DRAW_FILTER(42),
  /**
   * <code>SET_MATRIX = 43;</code>
   */
  SET_MATRIX(43),
  /**
   * <code>SKEW = 44;</code>
   */
  SKEW(44),
  /**
   * <code>TRANSLATE = 45;</code>
   */
  TRANSLATE(45),
  /**
   * <code>DRAW_PARAGRAPH = 46;</code>
   */
  DRAW_PARAGRAPH(46),
  /**
   * Stands for a number outside 0 to 46. It carries -1 only as a marker, and getNumber throws for
   * it.
   */
  UNRECOGNIZED(-1),
  ;

  private static final Internal.EnumLiteMap<CanvasOp> valueMap =
      new Internal.EnumLiteMap<CanvasOp>() {
        @Override
        public CanvasOp findValueByNumber(int number) {
          // Linear scan over all 48 constants, copying the values() array each time; cost grows
          // with every added operation.
          for (CanvasOp value : values()) {
            if (value != UNRECOGNIZED && value.value == number) {
              return value;
            }
          }
          // Unknown numbers give null, so callers have to check before use.
          return null;
        }
      };

  private final int value;

  CanvasOp(final int value) {
    this.value = value;
  }

  @Override
  public final int getNumber() {
    // Guards the -1 marker from being written out as if it were a real number.
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }
}
