/*
 * Drives Dolphin imagers through Honeywell ImagingManager, where every step runs from messages
 * delivered to a Handler. Open_Impl creates the manager with that handler. Message 17 starts
 * scanning, and RunCaptureImage sizes the bitmaps, sets the light and requests the first image.
 * Each message 18 copies the frame into the parcel, converts it into image, draws it and passes it
 * to the decoder, then requests the next image unless the decoder accepted it or capture stopped.
 * Images are only requested once StartCapture has set camRun, and Close_Impl stops scanning and
 * frees every bitmap.
 */
package decoding.twodtg.com.cameralib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.honeywell.decodemanager.barcode.BitmapParcel;
import com.honeywell.imagingmanager.ImageConst;
import com.honeywell.imagingmanager.ImagingManager;

import java.io.IOException;

class DolphinCamera extends ICamera implements ImageConst
{
    static public boolean isDolphinImager()
    {
        String model = android.os.Build.MODEL;
        if (model.contains("Dolphin"))
            return true;

        return false;
    }

    DolphinCamera()
    {
    }

    /**
     * Every ImagingManager result is compared against this value, and any other value is logged or
     * treated as a failure.
     */
    final private int CamApiOk = 0;

    private ImagingManager cam = null;

    /**
     * ALPHA_8 buffer allocated once by RunCaptureImage at the imager's size and wrapped by parcel.
     */
    volatile private Bitmap camFrame = null;
    /**
     * Created on the first message 18 around camFrame and reused for every later frame until
     * Close_Impl releases it.
     */
    private BitmapParcel parcel = null;

    @Override
    protected void Open_Impl(Context context, SurfaceHolder frameView, boolean flash, int DisplayOrientationDegrees, CameraImageSize CameraSize) throws CameraException, IOException
    {
        this.frameView = frameView;
        this.flash = flash;

        cam = new ImagingManager(context, CreateHandler());

        if (cam == null)
        {
            Failed("new ImagingManager");
            throw new CameraException("Failed create ImagingManager!");
        }
    }

    @Override
    public void StartCapture()
    {
        // Only sets the flag; RunCaptureImage and the frame messages check it, so no image is
        // requested until this has run.
        camRun = true;
    }

    @Override
    protected void Close_Impl()
    {
        // Cleared first, so a frame message handled after Close skips its work and requests no
        // further image.
        camRun = false;

        if (cam == null)
            return;

        try
        {
            cam.stopScanning();
            cam.release();
        } catch (Exception e)
        {
            Failed("cam.release()", e);
        }
        cam = null;

        if (parcel != null)
        {
            parcel.releaseBitmap();
            parcel = null;
        }

        if (camFrame != null)
        {
            camFrame.recycle();
            camFrame = null;
        }

        if (image != null)
        {
            image.recycle();
            image = null;
        }

        frameView = null;

        if (parentView != null)
            AimOverlay.removeOverlay();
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

    /**
     * The Handler binds to the calling thread's Looper, so Open must run on a thread that has one,
     * and messages are handled there.
     */
    private Handler CreateHandler()
    {
        return new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                try
                {
                    switch (msg.what)
                    {
                        case 17:
                            if (cam == null)
                                return false;

                            int res = cam.startScanning();
                            if (res != CamApiOk)
                            {
                                // Close runs before the throw; the catch below only logs it, and
                                // the message still counts as handled.
                                Close();
                                throw new CameraException("Failed startScanning! " + res);
                            }

                            RunCaptureImage();
                            return true;

                        case 18:
                            // Release of the trigger is only checked as frame messages arrive.
                            CheckTriggerEvent();

                            if (camRun == false)
                                return true;

                            synchronized (camLock)
                            {
                                boolean decRes = false;

                                // camFrame was already allocated by RunCaptureImage, because this
                                // message only follows an image request.
                                if (parcel == null)
                                    parcel = new BitmapParcel(camFrame);

                                res = cam.doImageAction(parcel, 0);
                                if (res != CamApiOk)
                                    Failed("doImageAction OPERATION_FRAME " + res);
                                else
                                {
                                    res = cam.ImageProcessingFrame(parcel.getBitmap(), image, 0);
                                    if (res != CamApiOk)
                                        Failed("ImageProcessingFrame OPERATION_FRAME" + res);
                                    else
                                    {
                                        DrawFrame();
                                        decRes = decoder.OnFrame(null, image);
                                    }
                                }

                                // No request is sent after an accepted frame, so no further
                                // message 18 arrives and capture stays idle.
                                if (decRes == false && camRun == true)
                                    cam.sendImageRequest(0);
                            }
                            return true;
                    }
                    return true;
                } catch (Exception e)
                {
                    Failed("CreateHandler", e);
                }
                return true;
            }
        });
    }

    private void RunCaptureImage() throws CameraException
    {
        if (camRun == false || cam == null)
            return;

        // Both bitmaps use the imager's reported size; Close_Impl recycles and nulls them, so the
        // next Open allocates them again.
        if (camFrame == null)
        {
            int h = cam.getImageHeight();
            int w = cam.getImageWidth();
            // camFrame receives the raw 8-bit frame, and image is the RGB_565 target that
            // ImageProcessingFrame fills for drawing and decoding.
            camFrame = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
            image = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        }

        // Checked again after the allocation, since Close may have run on another thread in
        // between.
        if (camRun == false || cam == null)
            return;

        if (flash)
            cam.setLightMode(7);
        else
            cam.setLightMode(0);

        cam.sendImageRequest(0);

        if (parentView != null)
            AimOverlay.addOverlay(context, parentView);

    }

    @Override
    protected String TriggerIntent() {
    return "com.honeywell.tools.action.HOTKEY_PRESSED";
    }
}
