package render.types;

import com.google.protobuf.Internal;

/**
 * Paint styles by wire number. 0 is a placeholder, and 1 to 3 are fill, fill and stroke, and
 * stroke.
 */
public enum PaintStyle implements Internal.EnumLite {
  /**
   * <code>NONE_PAINT_STYLE = 0;</code>
   */
  NONE_PAINT_STYLE(0),
  /**
   * <pre>
   * Fill the geometry
   * </pre>
   *
   * <code>STYLE_FILL = 1;</code>
   */
  STYLE_FILL(1),
  /**
   * <pre>
   * Fill and stroke the geometry
   * </pre>
   *
   * <code>STYLE_FILL_AND_STROKE = 2;</code>
   */
  STYLE_FILL_AND_STROKE(2),
  /**
   * <pre>
   * Stroke the geometry
   * </pre>
   *
   * <code>STYLE_STROKE = 3;</code>
   */
  STYLE_STROKE(3),
  /**
   * Used for a number not listed; it has no number of its own.
   */
  UNRECOGNIZED(-1),
  ;

  private static final Internal.EnumLiteMap<PaintStyle> valueMap =
      new Internal.EnumLiteMap<PaintStyle>() {
        @Override
        public PaintStyle findValueByNumber(int number) {
          for (PaintStyle value : values()) {
            // UNRECOGNIZED is skipped, so -1 and any number outside 0 to 3 give null.
            if (value != UNRECOGNIZED && value.value == number) {
              return value;
            }
          }
          return null;
        }
      };

  private final int value;

  PaintStyle(final int value) {
    this.value = value;
  }

  @Override
  public final int getNumber() {
    // Refuses to return the -1 marker as a number.
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }
}
