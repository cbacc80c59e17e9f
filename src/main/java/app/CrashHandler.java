/*
 * Writes any uncaught exception to the app log, shows its message in a toast, then passes it on to
 * the handler kept in AppLog.defaultExceptionHandler.
 */
package app;

import app.bluetooth.BluetoothUtils;
import app.bluetooth.ToastUtil;
import app.device.config.AppLog;
import app.device.config.DeviceConfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class CrashHandler implements Thread.UncaughtExceptionHandler{

    Context context;

    public CrashHandler(Context context) {
        this.context = context;
    }

    private void showCrashToast(Throwable ex) {
        String toastMessage = "SDM exception:\n" + ex.getMessage();
        ToastUtil.show(context, toastMessage, Toast.LENGTH_LONG);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // If logging has not started yet, it is started in the temp directory; the header lines
        // are written only when that start succeeds.
        if(!AppLog.LOG.isStarted() && AppLog.LOG.start(DeviceConfig.tempDir, true)) {
            AppLog.LOG.log("=== Start log ===\n");
            AppLog.LOG.logFormat("OS Version: %s\n", System.getProperty("os.version"));
        }
        AppLog.LOG.logFormat("CustomUncaughtExceptionHandler.uncaughtException: \n\tThread %d \n\tMessage %s\r\n",
                thread.getId(), ex.getMessage());
        AppLog.LOG.logFormat("Stack trace:\r\n%s\n", Log.getStackTraceString(ex));

        if(context != null) {
            // The toast is posted to the main looper, because the crashing thread may have no
            // looper of its own.
            new Handler(Looper.getMainLooper()).post(() -> {
                showCrashToast(ex);
            });
        }

        // Delegation happens after logging and after the toast is queued, so both are attempted
        // first.
        AppLog.defaultExceptionHandler.uncaughtException(thread, ex);
        BluetoothUtils.clearUncaughtExceptionHandler();
    }
}
