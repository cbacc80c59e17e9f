/*
 * Gives text alignment options wire numbers for protobuf lite, with NONE_ALIGN at 0 and center,
 * left, right and justify at 1 to 4.
 */
package render.types;

import com.google.protobuf.Internal;

public enum TextAlign implements Internal.EnumLite {
  /**
   * <code>NONE_ALIGN = 0;</code>
   */
  NONE_ALIGN(0),
  /**
   * <code>ALIGN_CENTER = 1;</code>
   */
  ALIGN_CENTER(1),
  /**
   * <code>ALIGN_LEFT = 2;</code>
   */
  ALIGN_LEFT(2),
  /**
   * <code>ALIGN_RIGHT = 3;</code>
   */
  ALIGN_RIGHT(3),
  /**
   * <code>ALIGN_JUSTIFY = 4;</code>
   */
  ALIGN_JUSTIFY(4),
  UNRECOGNIZED(-1),
  ;

  private static final Internal.EnumLiteMap<TextAlign> valueMap =
      new Internal.EnumLiteMap<TextAlign>() {
        @Override
        public TextAlign findValueByNumber(int number) {
          for (TextAlign value : values()) {
            // Returns the matching constant. Lookups of -1, or of anything above 4, end in null.
            if (value != UNRECOGNIZED && value.value == number) {
              return value;
            }
          }
          return null;
        }
      };

  private final int value;

  TextAlign(final int value) {
    this.value = value;
  }

  @Override
  public final int getNumber() {
    // Calling this on UNRECOGNIZED is a caller error and raises IllegalArgumentException.
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }
}
