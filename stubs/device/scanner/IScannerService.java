package device.scanner;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the scanner service interface of Janam's XG3 (device.scanner), which no registry
 * serves: the system "ScannerService" binder, with only the calls builtinreaders.JanamXG3Reader
 * makes. No scanner service runs here, so the lookup gives no binder and Stub.asInterface returns
 * null. A binder that carries a local IScannerService is handed back as that interface; there is
 * no proxy to a remote one.
 */
public interface IScannerService {

    void aDecodeAPIInit() throws RemoteException;

    void aDecodeAPIDeinit() throws RemoteException;

    void aDecodeSetDecodeEnable(int enable) throws RemoteException;

    void aDecodeSetResultType(int type) throws RemoteException;

    void aDecodeSetTriggerMode(int mode) throws RemoteException;

    void aDecodeSetTriggerOn(int on) throws RemoteException;

    void aDecodeSymSetEnable(int symbologyId, int enable) throws RemoteException;

    void aDecodeGetResult(DecodeResult result) throws RemoteException;

    abstract class Stub {

        static final String DESCRIPTOR = "device.scanner.IScannerService";

        public static IScannerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IScannerService) {
                return (IScannerService) local;
            }
            return null;
        }
    }
}
