/*
 * Scanner link contract: start and stop, buffer reads and writes, readiness, mode, timeout and
 * enable settings.
 */
package rfid.scanner;

public interface ScannerPort 
{
	public void start();
	public void setMode(int mode);
	public void write( GrowableBuffer buff );
	public void read( GrowableBuffer buff );
	public void stop();
	public boolean isReady();
	public void setTimeout( int timeout );
	public String getName();
	public void setEnabled(boolean enabled);
	public GrowableBuffer readBuffer();
}
