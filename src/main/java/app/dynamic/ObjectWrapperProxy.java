/*
 * Caller-side wrapper for a binder, built by IObjectWrapper.Stub.asInterface; its package-private
 * constructor limits creation to app.dynamic.
 */
package app.dynamic;

import android.os.IBinder;

import com.google.android.gms.internal.common.zza;

public final class ObjectWrapperProxy extends zza implements IObjectWrapper {
    ObjectWrapperProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
