/*
 * Callback receiving scanner events and info, tagged with scanner name.
 */
package rfid.scanner;

public interface ScannerConfig 
{
	public void sendToDevice( String name, int event, int aParam, int seqNo, Object info);
	
	public void notifyInfo(String name, String value, String key);
}
