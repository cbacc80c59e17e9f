package app.device.config;

/**
 * Plain flag holder; each instance starts enabled and verbose, with an empty label, and is not
 * paused, cancelled or finished.
 */
public class DownloadOptions {

	public boolean isEnabled = true;
	public boolean isPaused = false;
	public boolean isVerbose = true;
	public boolean isCancelled = false;
	public String label = "";
	public boolean isFinished = false;

}
