package app.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread
 */
public abstract class ToastUtil
{
    /**
     * Shows a toast with the text
     *
     * @param context
     * @param text
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public static void show(Context context, CharSequence text, int duration)
    {
        // A null context shows nothing.
        if (context == null)
        { return; }

        // A toast needs a looper: calls from other threads are posted to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, duration).show());
            return;
        }
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Shows a toast with the text of a string resource
     *
     * @param context
     * @param resId string resource id
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public static void show(Context context, int resId, int duration)
    {
        if (context == null)
        { return; }

        show(context, context.getResources().getText(resId), duration);
    }
}
