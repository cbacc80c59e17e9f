package app.dynamic;

import android.os.IBinder;

import binder.BaseProxy;

public final class ObjectWrapperProxy extends BaseProxy implements IObjectWrapper {
    ObjectWrapperProxy(IBinder iBinder) {
        // Uses the same descriptor string as IObjectWrapper.Stub.
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
