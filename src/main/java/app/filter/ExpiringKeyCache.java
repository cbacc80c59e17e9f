/*
 * Tracks when each string key was last accepted and decides whether a repeat is accepted again.
 * isAcceptable records a new key with the current time and accepts it; a known key is accepted
 * again only in mode 2 with a timeout other than -1, once that timeout has passed, and then gets a
 * fresh timestamp. clear and reset empty the map.
 */
package app.filter;

import app.device.config.AppLog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExpiringKeyCache {

    /**
     * Raw map from key string to the acceptance time in milliseconds; lookups scan the entries
     * with contentEquals instead of hashing.
     */
    private HashMap keyTimestamps = new HashMap();
    int timeoutSeconds = 60;
    int mode = 0;

    /**
     * Linear scan of the map; returns the stored time, or null when the key is absent.
     */
    protected Long findTimestamp(String key){

        Iterator it = keyTimestamps.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry  entry = (Map.Entry)it.next();
            if (key.contentEquals((String)entry.getKey())){
                Date date = new Date((long)entry.getValue());
                AppLog.LOG.logf("this key is detected in map at: %s\n", date.toString());
                return (Long)entry.getValue();
            }
        }
        return null;
    }

    public void clear() {
        keyTimestamps.clear();
    }

    public void setMode(int mode){
        this.mode = mode;
    }
    protected void putKey(String key, long value){

        AppLog.LOG.log("insertData\n");
        keyTimestamps.put(key, value);

        AppLog.LOG.logf("key is inserted: %s\n", key);
    }

    public void reset() {
        clear();
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    protected void replaceKey(String key, long timestamp) {
        Iterator it = keyTimestamps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry  entry = (Map.Entry)it.next();
            if(key.contentEquals((String)entry.getKey())){
                AppLog.LOG.log("this key is detected. need to remove it\n");
                keyTimestamps.remove(entry.getKey());
                break;
            }
        }
        keyTimestamps.put(key, timestamp);
    }

    public boolean isAcceptable(String key) {
        long timestampMs = Calendar.getInstance().getTimeInMillis();

        Long data = findTimestamp(key);

        if (data != null) {
            // a timeout of -1 means a known key never expires
            if((mode == 2)|| timeoutSeconds == -1){
                // Example with mode 2 and a 60-second timeout: a key stored at 1000000 is accepted
                // again at 1060000, because 1060000 minus 60000 equals the stored value, and it
                // gets restamped; at 1059999 it is refused.
                if (timeoutSeconds != -1 && (timestampMs - (timeoutSeconds * 1000) >= data)) {
                    AppLog.LOG.log("old data received long time ago\n");
                    replaceKey(key, timestampMs);
                    return true;
                }
            }
            // Every other case with a known key is refused, including any mode other than 2.
            return false;
        }
        putKey(key, timestampMs);
        return true;
    }

    public int size() {
        return (keyTimestamps != null) ? keyTimestamps.size() : 0;
    }
}
