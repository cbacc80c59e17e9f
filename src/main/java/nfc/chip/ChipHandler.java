/*
 * Chip operations a tag can call back into, such as getBlockLimit.
 */
package nfc.chip;

public interface ChipHandler {

	 public int getBlockLimit();

	 public  void logMessage(String str);

	 public void clearAuthState();

	 public void assignKeyToSector(int sector, int keyId);

}
