/*
 * Finds a Context of a requested class, such as an Activity, by walking getBaseContext through
 * ContextWrapper layers.
 */
package app.context2;

import android.content.Context;
import android.content.ContextWrapper;

public final class ContextResolver {
    public static final ContextResolver instance = new ContextResolver();

    private ContextResolver() {
    }

    // walks the ContextWrapper chain until a context of the requested class is found
    public static final Object unwrapContext(Context context, Class clazz) {
        while (!clazz.isInstance(context)) {
            if (!(context instanceof ContextWrapper)) {
                // A context that is not a wrapper and not of the wanted class, or null, ends the
                // search with null.
                return null;
            }
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            // A wrapper whose base is itself would loop forever, so that case also returns null.
            if (context == baseContext) {
                return null;
            }
            context = baseContext;
        }
        return context;
    }
}
