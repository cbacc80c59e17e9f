/*
 * Lists the typeface choices as a protobuf lite enum numbered 0 to 5, with UNRECOGNIZED standing
 * for numbers outside that set. valueMap turns a number back into a constant.
 */
package render.types;

import com.google.protobuf.Internal;

public enum FontFamily implements Internal.EnumLite {
  /**
   * <code>NONE_DEFAULT_TYPEFACE = 0;</code>
   */
  NONE_DEFAULT_TYPEFACE(0),
  /**
   * <code>DEFAULT_TYPEFACE = 1;</code>
   */
  DEFAULT_TYPEFACE(1),
  /**
   * <code>DEFAULT_TYPEFACE_BOLD = 2;</code>
   */
  DEFAULT_TYPEFACE_BOLD(2),
  /**
   * <code>DEFAULT_TYPEFACE_MONOSPACE = 3;</code>
   */
  DEFAULT_TYPEFACE_MONOSPACE(3),
  /**
   * <code>DEFAULT_TYPEFACE_SANS_SERIF = 4;</code>
   */
  DEFAULT_TYPEFACE_SANS_SERIF(4),
  /**
   * <code>DEFAULT_TYPEFACE_SERIF = 5;</code>
   */
  DEFAULT_TYPEFACE_SERIF(5),
  UNRECOGNIZED(-1),
  ;

  private static final Internal.EnumLiteMap<FontFamily> valueMap =
      new Internal.EnumLiteMap<FontFamily>() {
        @Override
        public FontFamily findValueByNumber(int number) {
          for (FontFamily value : values()) {
            // Skipping UNRECOGNIZED means a lookup of -1 returns null rather than that constant.
            if (value != UNRECOGNIZED && value.value == number) {
              return value;
            }
          }
          // Any number other than 0 to 5, such as 6, ends here.
          return null;
        }
      };

  private final int value;

  FontFamily(final int value) {
    this.value = value;
  }

  @Override
  public final int getNumber() {
    // -1 is not a real wire number, so asking UNRECOGNIZED for its number throws instead.
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }
}
