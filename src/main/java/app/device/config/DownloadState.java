/*
 * Names the states of a download, including error and stopped outcomes.
 */
package app.device.config;

public enum DownloadState {
DOWNLOAD_STARTED,
SENT_DATA_CMD,
RECEIVED_DATA_RESPONSE,
ERROR,
STOPPED,
DOWNLOADING,
DOWNLOADED
}
