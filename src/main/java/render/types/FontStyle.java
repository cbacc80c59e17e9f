/*
 * Encodes typeface styles as a protobuf lite enum, from NONE_TYPEFACE_STYLE at 0 to
 * STYLE_BOLD_ITALIC at 4, with UNRECOGNIZED outside the numbered range.
 */
package render.types;

import com.google.protobuf.Internal;

public enum FontStyle implements Internal.EnumLite {
  /**
   * <code>NONE_TYPEFACE_STYLE = 0;</code>
   */
  NONE_TYPEFACE_STYLE(0),
  /**
   * <code>STYLE_NORMAL = 1;</code>
   */
  STYLE_NORMAL(1),
  /**
   * <code>STYLE_BOLD = 2;</code>
   */
  STYLE_BOLD(2),
  /**
   * <code>STYLE_ITALIC = 3;</code>
   */
  STYLE_ITALIC(3),
  /**
   * <code>STYLE_BOLD_ITALIC = 4;</code>
   */
  STYLE_BOLD_ITALIC(4),
  UNRECOGNIZED(-1),
  ;

  private static final Internal.EnumLiteMap<FontStyle> valueMap =
      new Internal.EnumLiteMap<FontStyle>() {
        @Override
        public FontStyle findValueByNumber(int number) {
          // The scan walks all six constants in declaration order and returns the first match. The
          // numbers are distinct, so at most one constant can match.
          for (FontStyle value : values()) {
            if (value != UNRECOGNIZED && value.value == number) {
              return value;
            }
          }
          return null;
        }
      };

  private final int value;

  FontStyle(final int value) {
    this.value = value;
  }

  @Override
  public final int getNumber() {
    // Keeps the -1 sentinel from being returned as a number.
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }
}
