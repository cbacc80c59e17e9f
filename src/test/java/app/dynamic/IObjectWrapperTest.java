package app.dynamic;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IObjectWrapperTest {

    @Test
    public void asInterfaceGivesNullTheLocalStubOrAProxy() {
        assertNull(IObjectWrapper.Stub.asInterface(null));

        IObjectWrapper.Stub stub = new IObjectWrapper.Stub() {};
        assertSame(stub, IObjectWrapper.Stub.asInterface(stub));

        Binder remote = new Binder();
        IObjectWrapper proxy = IObjectWrapper.Stub.asInterface(remote);
        assertTrue(proxy instanceof ObjectWrapperProxy);
        assertSame(remote, proxy.asBinder());
    }
}
