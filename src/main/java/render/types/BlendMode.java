package render.types;

import com.google.protobuf.Internal;

/**
 * Blend modes by wire number. The numbers run 0 to 30 with no gaps, and 0 is a placeholder meaning
 * no mode.
 */
public enum BlendMode implements Internal.EnumLite {
  /**
   * <code>NONE_COMPOSITE_TYPE = 0;</code>
   */
  NONE_COMPOSITE_TYPE(0),
  /**
   * <code>ADD = 1;</code>
   */
  ADD(1),
  /**
   * <code>CLEAR = 2;</code>
   */
  CLEAR(2),
  /**
   * <code>COLOR = 3;</code>
   */
  COLOR(3),
  /**
   * <code>COLOR_BURN = 4;</code>
   */
  COLOR_BURN(4),
  /**
   * <code>COLOR_DODGE = 5;</code>
   */
  COLOR_DODGE(5),
  /**
   * <code>DARKEN = 6;</code>
   */
  DARKEN(6),
  /**
   * <code>DIFFERENCE = 7;</code>
   */
  DIFFERENCE(7),
  /**
   * <code>DST = 8;</code>
   */
  DST(8),
  /**
   * <code>DST_ATOP = 9;</code>
   */
  DST_ATOP(9),
  /**
   * <code>DST_IN = 10;</code>
   */
  DST_IN(10),
  /**
   * <code>DST_OUT = 11;</code>
   */
  DST_OUT(11),
  /**
   * <code>DST_OVER = 12;</code>
   */
  DST_OVER(12),
  /**
   * <code>EXCLUSION = 13;</code>
   */
  EXCLUSION(13),
  /**
   * <code>HARD_LIGHT = 14;</code>
   */
  HARD_LIGHT(14),
  /**
   * <code>HUE = 15;</code>
   */
  HUE(15),
  /**
   * <code>LIGHTEN = 16;</code>
   */
  LIGHTEN(16),
  /**
   * <code>LUMINOSITY = 17;</code>
   */
  LUMINOSITY(17),
  /**
   * <code>MODULATE = 18;</code>
   */
  MODULATE(18),
  /**
   * <code>MULTIPLY = 19;</code>
   */
  MULTIPLY(19),
  /**
   * <code>OVERLAY = 20;</code>
   */
  OVERLAY(20),
  /**
   * <code>PLUS = 21;</code>
   */
  PLUS(21),
  /**
   * <code>SATURATION = 22;</code>
   */
  SATURATION(22),
  /**
   * <code>SOFT_LIGHT = 23;</code>
   */
  SOFT_LIGHT(23),
  /**
   * <code>SCREEN = 24;</code>
   */
  SCREEN(24),
  /**
   * <code>SRC = 25;</code>
   */
  SRC(25),
  /**
   * <code>SRC_ATOP = 26;</code>
   */
  SRC_ATOP(26),
  /**
   * <code>SRC_IN = 27;</code>
   */
  SRC_IN(27),
  /**
   * <code>SRC_OUT = 28;</code>
   */
  SRC_OUT(28),
  /**
   * <code>SRC_OVER = 29;</code>
   */
  SRC_OVER(29),
  /**
   * <code>XOR = 30;</code>
   */
  XOR(30),
  /**
   * Stands for a number outside 0 to 30. It has no number of its own, and getNumber throws rather
   * than return -1.
   */
  UNRECOGNIZED(-1),
  ;

  private static final Internal.EnumLiteMap<BlendMode> valueMap =
      new Internal.EnumLiteMap<BlendMode>() {
        @Override
        public BlendMode findValueByNumber(int number) {
          // values() returns a new array on each call, so every lookup scans and copies all 32
          // constants.
          for (BlendMode value : values()) {
            if (value != UNRECOGNIZED && value.value == number) {
              return value;
            }
          }
          // A number with no constant gives null, not UNRECOGNIZED; callers pick the fallback.
          return null;
        }
      };

  private final int value;

  BlendMode(final int value) {
    this.value = value;
  }

  @Override
  public final int getNumber() {
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }
}
