package app.decoder;

import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reads a MaxiCode symbol's 144 codewords from its bits: zxing's maxicode BitMatrixParser, which
 * zxing keeps package-private, reached through reflection.
 */
final class BleCommand {

  private final Object parser;

  BleCommand(BitMatrix bits) {
    try {
      Constructor<?> create = Class.forName("com.google.zxing.maxicode.decoder.BitMatrixParser")
          .getDeclaredConstructor(BitMatrix.class);
      create.setAccessible(true);
      parser = create.newInstance(bits);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  byte[] readCodewords() {
    try {
      Method read = parser.getClass().getDeclaredMethod("readCodewords");
      read.setAccessible(true);
      return (byte[]) read.invoke(parser);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
