/*
 * Drives CT50 and 75e imagers through the Honeywell AIDC barcode reader API and pulls raw images
 * from it, not decoded codes. Open_Impl asks AidcManager for a manager, and its callback creates
 * the reader. Capture then starts: the reader is claimed and a background thread loops over
 * captureImage, drawing each bitmap and handing it to the decoder under camLock. Manager and
 * reader are static, so a later Open on any instance reuses them; only DestroyTriggerListener
 * closes them.
 */
package decoding.twodtg.com.cameralib;

import android.content.Context;
import android.view.SurfaceHolder;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;

import java.io.IOException;

class DolphinCT50Camera extends ICamera implements Runnable
{
    static private AidcManager manager = null;
    /**
     * Volatile because the creation callback writes it and the capture thread reads it.
     */
    static private volatile BarcodeReader reader = null;
    private boolean flashOn = true;
    /**
     * Cleared by Open_Impl and set by Close_Impl; onCreated reads it to decide whether capture may
     * still start.
     */
    private volatile boolean closed = false;

    /**
     * Matches substrings of Build.MODEL. ICamera.Create tests the Nautiz and Dolphin checks first,
     * so a model name containing both "Dolphin" and "CT50" gets DolphinCamera.
     */
    static public boolean isDolphinCT50Imager()
    {
        String model = android.os.Build.MODEL;
        if (model.contains("CT50"))
            return true;

        if (model.contains("75e"))
            return true;

        return false;
    }

    DolphinCT50Camera()
    {
    }

    @Override
    public void DestroyTriggerListener()
    {
        super.DestroyTriggerListener();

        // Both static objects are closed only when a reader exists, and the result is shared by
        // every instance.
        if (reader != null)
        {
            reader.close();
            reader = null;

            manager.close();
            manager = null;
        }
    }

    @Override
    protected String TriggerIntent()
    {
        return "com.honeywell.tools.action.HOTKEY_PRESSED";
    }

    @Override
    protected void Open_Impl(Context context, SurfaceHolder frameView, boolean flash, int DisplayOrientationDegrees, CameraImageSize CameraSize) throws CameraException, IOException
    {
        try
        {
            this.context = context;
            flashOn = flash;
            this.frameView = frameView;
            closed = false;

            // AidcManager.create reports back through a callback, so Open returns before capture
            // starts. Capture is started from onCreated, unless Close came first, which is why
            // StartCapture is empty.
            if (reader == null)
            {
                AidcManager.create(context, new AidcManager.CreatedCallback()
                {
                    @Override
                    public void onCreated(AidcManager aidcManager)
                    {
                        manager = aidcManager;
                        reader = manager.createBarcodeReader();

                        if (manager == null || reader == null)
                            Failed("manager or decoder is null");

                        if (closed == false)
                            StartCaptureAsync();
                    }
                });
            } else
                StartCaptureAsync();
        } catch (Exception e)
        {
            Failed("DolphinCT50Camera open", e);
            throw new CameraException("Failed open");
        }
    }

    @Override
    public void StartCapture() throws CameraException
    {
    }

    private void StartCaptureAsync()
    {
        try
        {
            // Guards against a second claim and a second capture thread when capture has already
            // started.
            if (camRun == true)
                return;
            camRun = true;

            // The claim is held until Close_Impl releases it, so a later Open with the reused
            // reader can claim it again.
            reader.claim();

            if (parentView != null)
                AimOverlay.addOverlay(context, parentView);

            Thread decThread = new Thread(this);
            decThread.start();
        } catch (Exception e)
        {
            Failed("DolphinCT50Camera StartCaptureAsync", e);
        }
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

    public void run()
    {
        try
        {
            while (camRun)
            {
                // Called outside camLock, so Close can take the lock while this call waits for a
                // frame; camRun is checked again after the lock is taken.
                image = reader.captureImage();

                // Close recycles image under camLock, so it waits for this frame.
                synchronized (camLock)
                {
                    if (camRun == false)
                        break;

                    DrawFrame();

                    // When the decoder accepts a frame, the loop exits with image still set and
                    // camRun still true, so the Close below recycles it.
                    if (image != null && decoder.OnFrame(null, image) == true)
                        break;

                    if (image != null)
                    {
                        image.recycle();
                        image = null;
                    }
                }
            }
        } catch (Exception e)
        {
            Failed("DolphinCT50Camera", e);
        }

        // camRun is still true only if the loop ended by a decode or an exception; if Close ended
        // it, the flag is already false and no second Close runs.
        if (camRun == true)
            Close();
    }

    @Override
    protected void Close_Impl()
    {
        try
        {
            // Marked first, so a manager that reports after an early Close starts no capture.
            closed = true;

            // A Close before onCreated returns here with only closed set, and nothing has been
            // claimed yet.
            if (camRun == false) //not opened!
                return;

            camRun = false;

            if (reader != null)
                reader.release();

            if (parentView != null)
                AimOverlay.removeOverlay();
        } catch (Exception e)
        {
            Failed("DolphinCT50Camera Close", e);
        }
    }
}
