/*
 * Lazily builds one shared AppLog on first request. reset clears it, so the next request builds
 * another.
 */
package app.device.config;

public abstract class InstanceHolder {
    static private AppLog instance = null;

    static public void reset(){
        instance = null;
    }

    static public synchronized AppLog getInstance(){
        if(instance==null){
            instance=new AppLog();
        }
        return instance;
    }
}
