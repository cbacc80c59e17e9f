/*
 * Callbacks from chip code to the application: messages at several levels, raw data out, status
 * in, disconnect, busy state and key slot writes; BasicChip uses showMessage and writeKeySlot.
 */
package nfc.chip;

public interface ChipCallback {

	public void logInfo(String s);

	public void showDebug(String s);

	public void showError(String s);

	public void showStatus(String s);

	public void showWarning(String s);

	public void sendData(byte[] buffer, int length);

	public byte readStatus();

	public void disconnect();

	public void signalReady();

	public void showInfo(String s);

	public void showMessage(String string);

	public void writeKeySlot(final int jobId, int jobId2);

	public void setBusy(boolean b);

	public String getDeviceId();
}
