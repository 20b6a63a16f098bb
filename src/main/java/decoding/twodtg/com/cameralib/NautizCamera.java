/*
 * Drives the Nautiz X4 imager through the system "ScannerService" binder. Open_Impl initialises
 * its decode API, sets exposure and light and starts the image stream. StartCapture starts a
 * thread that, under camLock, captures an 832x640 gray frame into a reused buffer. That thread
 * then draws the frame through DrawFrame(byte[]) and passes the raw bytes to the decoder.
 * Close_Impl turns the light off, stops the stream and deinitialises, then clears the static
 * service handle.
 */
package decoding.twodtg.com.cameralib;

import android.content.Context;
import android.os.ServiceManager;
import android.view.SurfaceHolder;

import device.scanner.ExposureSettings;
import device.scanner.IScannerService;

import java.io.IOException;

class NautizCamera extends ICamera implements Runnable
{
    static public boolean isNautizImager()
    {
        String model = android.os.Build.MODEL;
        // Both substrings are required, so a model with only "Nautiz" is not treated as this
        // imager.
        if( model.contains("Nautiz") && model.contains("X4"))
            return true;

        return false;
    }

    private static IScannerService iScanner=null;
    private byte []data=null;

    @Override
    protected void Open_Impl(Context context, SurfaceHolder frameView, boolean flash, int DisplayOrientationDegrees, CameraImageSize CameraSize) throws CameraException, IOException
    {
        try
        {
            this.frameView = frameView;
            Trace("ServiceManager.getService");
            iScanner = IScannerService.Stub.asInterface(ServiceManager.getService("ScannerService"));
            Trace("aDecodeAPIInit");
            iScanner.aDecodeAPIInit();
            Thread.sleep(100);
            iScanner.aDecodeSetBeepEnable(0);

            ExposureSettings exposureSetting = new ExposureSettings();
            // The current settings are read first, so fields not set below keep the device's
            // values.
            iScanner.aDecodeGetExposureSettings(exposureSetting);
            exposureSetting.maxExpousre = 200;
            exposureSetting.maxGain = 1;
            exposureSetting.targetValue = 160;
            exposureSetting.targetPercentile = 65;
            exposureSetting.targetAcceptGap = 5;
            iScanner.aDecodeSetExposureSettings(exposureSetting);
            Trace("aDecodeSetExposureSettings");

            iScanner.aDecodeSetScanImageMode(1);

            // The light mode follows the flash argument, and Close_Impl sets mode 0 before
            // stopping the stream.
            if( flash == true )
                iScanner.aDecodeImageSetLightMode(3);
            else
                iScanner.aDecodeImageSetLightMode(1);

            Trace("aDecodeImageSetLightMode");

            iScanner.aDecodeSetDecodeDelay(200);

            iScanner.aDecodeImageStreamInit();
            iScanner.aDecodeImageStreamStart();

        } catch (Exception e)
        {
            Failed("NautizCamera open", e);
            throw new CameraException("Failed open");
        }
    }

    private void Trace(String msg)
    {
    }

    @Override
    public void StartCapture()
    {
        // Prevents a second thread when StartCapture is called twice.
        if (camRun == true)
            return;

        camRun = true;

        Thread decThread = new Thread(this);
        decThread.start();
    }

    @Override
    protected void Close_Impl()
    {
        try
        {
            camRun = false;

            if (iScanner != null)
            {
                iScanner.aDecodeImageSetLightMode(0);

                iScanner.aDecodeImageStreamStop();
                iScanner.aDecodeAPIDeinit();
                iScanner = null;
            }
        } catch (Exception e)
        {
            Failed("NautizCamera stop", e);
        }
    }

    public void run()
    {
        try
        {
            while (true)
            {
                // The whole iteration, capture included, holds camLock, so Close waits until the
                // current frame has been decoded.
                synchronized (camLock)
                {
                    if( camRun == false )
                        break;

                    // Allocated once at one byte per pixel, 832*640 = 532480 bytes, which is the
                    // size DrawFrameImpl expects.
                    if (data == null)
                        data = new byte[Width() * Height()];

                    iScanner.aDecodeImageCapture(data);
                    DrawFrame(data);

                    // A decoder acceptance exits with camRun still true, so the Close below shuts
                    // the device down.
                    if (decoder.OnFrame(data, null) == true)
                        break;
                }
            }
        } catch (Exception e)
        {
            Failed("NautizCamera", e);
        }

        // False only if Close_Impl already ran, so Close is not repeated; it is called after
        // camLock has been released.
        if (camRun == true)
            Close();
    }

    @Override
    public int Width()
    {
        return 832;
    }

    @Override
    public int Height()
    {
        return 640;
    }
}
