/*
 * Lists the tile modes clamp, repeat and mirror at 1 to 3 after NONE_TILE_MODE at 0, as a protobuf
 * lite enum with UNRECOGNIZED for unknown numbers.
 */
package render.types;

import com.google.protobuf.Internal;

public enum TileMode implements Internal.EnumLite {
  /**
   * <code>NONE_TILE_MODE = 0;</code>
   */
  NONE_TILE_MODE(0),
  /**
   * <code>TILE_MODE_CLAMP = 1;</code>
   */
  TILE_MODE_CLAMP(1),
  /**
   * <code>TILE_MODE_REPEAT = 2;</code>
   */
  TILE_MODE_REPEAT(2),
  /**
   * <code>TILE_MODE_MIRROR = 3;</code>
   */
  TILE_MODE_MIRROR(3),
  UNRECOGNIZED(-1),
  ;

  private static final Internal.EnumLiteMap<TileMode> valueMap =
      new Internal.EnumLiteMap<TileMode>() {
        @Override
        public TileMode findValueByNumber(int number) {
          // The search is linear. For example, TILE_MODE_REPEAT is found for 2 on the third step.
          for (TileMode value : values()) {
            if (value != UNRECOGNIZED && value.value == number) {
              return value;
            }
          }
          return null;
        }
      };

  private final int value;

  TileMode(final int value) {
    this.value = value;
  }

  @Override
  public final int getNumber() {
    // Throws rather than expose the -1 sentinel as a number.
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }
}
