/*
 * Keeps the current Context and tells listeners about it: each setContext call notifies every
 * registered listener, and clearing drops the context without notifying anyone.
 */
package app.context;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextHolder {

    private volatile Context context;
    private final Set<OnContextAvailableListener> listeners = new CopyOnWriteArraySet<>();

    /** A listener added while a context is set is notified right away. */
    public final void addListener(OnContextAvailableListener listener) {
        // Read the volatile field once so that the null check and the callback see the same
        // context.
        Context context = this.context;
        if (context != null) {
            listener.onContextAvailable(context);
        }
        this.listeners.add(listener);
    }

    public final void clear() {
        this.context = null;
    }

    public final void setContext(Context context) {
        this.context = context;
        for (OnContextAvailableListener listener : this.listeners) {
            listener.onContextAvailable(context);
        }
    }
}
