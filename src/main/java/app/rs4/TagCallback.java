/*
 * Reader-side hooks a tag uses for state, logging, progress, completion and errors.
 */
package app.rs4;

public interface TagCallback
{
	/**
	 * BasicTag.appendReadData skips the NDEF completion check when this returns 0 or 9.
	 */
	int getReaderState();
	void log(String msg);
	void notifyProgress(int iPercent, int bytesRead);
	void notifyDone();
	void notifyError(int iErrorCode);
}
