/*
 * Minimal session that records a name, a running flag and a map from Handler to message id.
 * shutdown returns 0 and calls stop only while running, and stop only logs.
 */
package app.weldalia;

import app.device.config.AppLog;

import android.os.Handler;

import java.util.HashMap;

public class LlrpSession {

    public LlrpSession(String name) {
        this.name = name;
    }

    boolean running = false;
    String name = "";
    int status = 0;

    private HashMap handlerIds = new HashMap<>();

    public void addHandler(Handler handler, int id) {
        handlerIds.put(handler, id);
    }

    public void removeHandler(Handler handler) {
        handlerIds.remove(handler);
    }

    public int shutdown () {
        if (running)
            stop();

        return 0;
    }

    public void stop() {
        AppLog.LOG.print("JavaLtk: stop\n");
    }
}
