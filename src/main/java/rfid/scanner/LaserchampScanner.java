/*
 * Adapts the base scanner to a device whose packets end in a four-character key. After the base
 * parser accepts a packet, the suffix is cut off. It is sent back to the device, padded to five
 * bytes, but only when it differs from the previous key. The output buffer is then rewritten with
 * the shortened packet. Configuration finishes right after the base step, and each command send
 * also writes the matching entry of a one-entry byte table.
 */
package rfid.scanner;

// Protocol Laser Scanner Champ
public class LaserchampScanner extends ScannerBase {

  /**
   * Holds one empty entry, so only index 0 can be sent, and it writes no bytes; any other index
   * throws ArrayIndexOutOfBoundsException.
   */
  private static final byte[][] commands3 = {
      new byte[]{}
  };

  String label = "";

  private boolean trimSuffix = true;
  /**
   * Starts empty, so the first non-empty suffix always differs and is sent.
   */
  private String lastKey = "";

  LaserchampScanner(String name, String address, ScannerConfig config, int baudRate) {
    super(name, address, config, baudRate);
    ScannerHandler.log.print("Laserchamp scanner object created\n");
    setupMode = 28;
    startByte = 2;
    actionByte = 13;
  }

  // Sends the key (padded with 0x06) only when it differs from the last one sent
  private boolean setKeyIfChanged(String newKey) {
    byte[] keyBytes = {0x06, 0x06, 0x06, 0x06, 0x06};
    if (!lastKey.contentEquals(newKey)) {
      // Copies the key over the leading padding bytes; with a four-character key, byte five stays
      // 0x06, e.g. "1234" gives '1','2','3','4',0x06.
      System.arraycopy(newKey.getBytes(), 0, keyBytes, 0, newKey.length());
      sendRawData(keyBytes);
      lastKey = newKey;
      return true;
    }
    return false;
  }

  @Override
  public void startConfig() {
    ScannerHandler.log.print("LaserchampScanner.startConfig\n");
    super.startConfig();
    finishConfig();
  }

  @Override
  protected boolean parsePacket(GrowableBuffer rawData) {
    boolean result = super.parsePacket(rawData);
    if (result && trimSuffix) {
      // the last 4 characters of the packet are a key suffix
      String keyRaw = lastPacket.substring(lastPacket.length() - 4);
      setKeyIfChanged(keyRaw);
      lastPacket = lastPacket.substring(0, lastPacket.length() - 4);
      // Reset first so the buffer holds only the trimmed packet, "ABCD" in the example, not the
      // old bytes plus it.
      outputBuffer.reset();
      outputBuffer.writeBytes(lastPacket.getBytes(), 0, lastPacket.getBytes().length);
    }
    return result;
  }

  @Override
  protected boolean processCommandResponse(GrowableBuffer rawData) {
    boolean result = super.processCommandResponse(rawData);
    ScannerHandler.log.print("LaserchampScanner.processCommandResponse\n");
    return result;
  }

  @Override
  protected void sendCommand(int i) {
    ScannerHandler.log.print("LaserchampScanner.sendCommand\n");
    super.sendCommand(i);
    sendRawData(commands3[i]);
  }
}
