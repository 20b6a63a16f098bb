/*
 * Stand-in for the binder interface of the Nautiz X4 scanner service, which no registry serves,
 * in the shape AIDL gives it: the calls NautizCamera makes, and a Stub that the service extends.
 */
package device.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScannerService extends IInterface
{
    void aDecodeAPIInit() throws RemoteException;

    void aDecodeAPIDeinit() throws RemoteException;

    void aDecodeSetBeepEnable(int enable) throws RemoteException;

    void aDecodeGetExposureSettings(ExposureSettings settings) throws RemoteException;

    void aDecodeSetExposureSettings(ExposureSettings settings) throws RemoteException;

    void aDecodeSetScanImageMode(int mode) throws RemoteException;

    void aDecodeImageSetLightMode(int mode) throws RemoteException;

    void aDecodeSetDecodeDelay(int delay) throws RemoteException;

    void aDecodeImageStreamInit() throws RemoteException;

    void aDecodeImageStreamStart() throws RemoteException;

    void aDecodeImageStreamStop() throws RemoteException;

    /** Fills buffer with one grey frame, a byte a pixel. */
    void aDecodeImageCapture(byte[] buffer) throws RemoteException;

    /**
     * Unlike an AIDL Stub, this one has no onTransact, so calls arriving from another process
     * never reach these methods.
     */
    abstract class Stub extends Binder implements IScannerService
    {
        private static final String DESCRIPTOR = "device.scanner.IScannerService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface that binder holds; null for null. */
        public static IScannerService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            // A binder from another process gives null here; AIDL's asInterface wraps it in a
            // Proxy instead.
            return (IScannerService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
