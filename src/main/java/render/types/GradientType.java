/*
 * Names the gradient kinds linear, radial and sweep, numbered 1 to 3 beside a zero NONE entry, as
 * a protobuf lite enum whose numbers map back to constants through valueMap.
 */
package render.types;

import com.google.protobuf.Internal;

public enum GradientType implements Internal.EnumLite {
  /**
   * <code>NONE_GRADIENT_TYPE = 0;</code>
   */
  NONE_GRADIENT_TYPE(0),
  /**
   * <pre>
   * Linear gradient
   * </pre>
   *
   * <code>LINEAR_GRADIENT = 1;</code>
   */
  LINEAR_GRADIENT(1),
  /**
   * <pre>
   * Radial gradient
   * </pre>
   *
   * <code>RADIAL_GRADIENT = 2;</code>
   */
  RADIAL_GRADIENT(2),
  /**
   * <pre>
   * Sweep gradient
   * </pre>
   *
   * <code>SWEEP_GRADIENT = 3;</code>
   */
  SWEEP_GRADIENT(3),
  UNRECOGNIZED(-1),
  ;

  private static final Internal.EnumLiteMap<GradientType> valueMap =
      new Internal.EnumLiteMap<GradientType>() {
        @Override
        public GradientType findValueByNumber(int number) {
          for (GradientType value : values()) {
            // Excluding UNRECOGNIZED keeps its -1 from ever matching, and a number such as 4 falls
            // through to null.
            if (value != UNRECOGNIZED && value.value == number) {
              return value;
            }
          }
          return null;
        }
      };

  private final int value;

  GradientType(final int value) {
    this.value = value;
  }

  @Override
  public final int getNumber() {
    // Only UNRECOGNIZED lacks a usable number, so it alone throws here.
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }
}
