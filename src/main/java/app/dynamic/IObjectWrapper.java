/*
 * Binder interface registered under the gms IObjectWrapper descriptor string, which Stub and
 * ObjectWrapperProxy both pass to their superclasses.
 */
package app.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.zzb;

public interface IObjectWrapper extends IInterface {
    abstract class Stub extends zzb implements IObjectWrapper {
        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        /**
         * Returns null for a null binder, the same-process implementation when queryLocalInterface
         * finds one under the descriptor, and otherwise a new ObjectWrapperProxy around the remote
         * binder.
         */
        public static IObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (localInterface instanceof IObjectWrapper) {
                return (IObjectWrapper) localInterface;
            }
            return new ObjectWrapperProxy(iBinder);
        }
    }
}
