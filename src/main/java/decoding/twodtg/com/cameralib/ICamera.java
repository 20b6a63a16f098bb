/*
 * Base for every imager back end. Create picks a subclass from the device model, and Open and
 * Close wrap subclass hooks under camLock; Open does nothing while camRun is set. DrawFrame scales
 * the current image into the SurfaceHolder, and DrawFrameImpl first turns 8-bit gray data into an
 * ARGB bitmap. As a BroadcastReceiver it listens for the subclass's trigger intent: onReceive
 * reports a press, and CheckTriggerEvent reports the release after 400 ms without broadcasts.
 * Expected order: Create, then optionally setView and setTriggerListener, Open, StartCapture and
 * finally Close.
 */
package decoding.twodtg.com.cameralib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class  ICamera extends BroadcastReceiver
{
    public boolean getFlash()
    {
        return flash;
    }

    public int getMaxZoom() throws CameraException
    {
        return 1;
    }

    public void IncreaseZoom() throws CameraException
    {
        Unsupported();
    }

    public void DecreaseZoom() throws CameraException
    {
        Unsupported();
    }

    public int getZoom()
    {
        return 1;
    }

    public void FlashSwitch() throws CameraException
    {
        Unsupported();
    }

    public void StartFindFocus()
    {
    }

    private void Unsupported() throws CameraException
    {
        throw new CameraException("Unsoported!");
    }

    /**
     * Uses context, so it needs Create to have run first. Any earlier registration is dropped
     * before the new one is made.
     */
    public void setTriggerListener(TriggerListener listener)
    {
        DestroyTriggerListener();

        if (listener == null)
            return;

        triggerListener = listener;

        String intentName = TriggerIntent();
        if (intentName != null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TriggerIntent());
            // Setting the time to now makes onReceive ignore any broadcast within the next 500 ms.
            triggerDownTime = System.currentTimeMillis();
            triggerDown = false;

            context.registerReceiver(this, intentFilter );
        }
    }

    public void DestroyTriggerListener()
    {
        // Unregisters only when a listener was registered, which happens only when TriggerIntent
        // is non-null.
        if (TriggerIntent() != null && triggerListener != null)
        {
            context.unregisterReceiver(this);
            triggerListener = null;
        }
    }

    protected String TriggerIntent()
    {
        return null;
    }

    protected SurfaceHolder frameView=null;
    protected View parentView=null;

    /**
     * Set when capture starts and cleared by Close_Impl; it gates Open, DrawFrame and onReceive.
     */
    protected volatile boolean camRun = false;
    protected volatile Bitmap image = null;
    protected byte []rgb32=null;
    /**
     * Serialises Open and Close against the frame loops and handlers that draw and decode image.
     */
    protected Object camLock=new Object();
    protected FrameDecoder decoder=null;
    protected Context context=null;
    /**
     * Time of the last trigger broadcast, ignored ones included; both the 500 ms filter and the
     * 400 ms release check measure from it.
     */
    volatile protected long triggerDownTime=0;
    volatile protected boolean triggerUp=false, triggerDown = false;
    protected TriggerListener triggerListener = null;
    protected boolean flash = false;

    abstract public void StartCapture() throws CameraException;

    abstract public int Width();
    abstract public int Height();

    /**
     * Returns silently while capture runs, so a repeated Open neither reopens nor reconfigures the
     * device.
     */
    final public void Open(Context context, SurfaceHolder frameView, boolean flash, int DisplayOrientationDegrees, CameraImageSize CameraSize) throws CameraException, IOException
    {
        synchronized (camLock)
        {
            if (camRun)
                return;

            Open_Impl(context, frameView, flash, DisplayOrientationDegrees, CameraSize);
        }
    }

    abstract protected void Open_Impl(Context context, SurfaceHolder frameView, boolean flash, int DisplayOrientationDegrees, CameraImageSize CameraSize) throws CameraException, IOException;

    /**
     * Callable from a capture thread as well as by the owner. NautizCamera calls it only after
     * leaving camLock, which avoids holding the lock while it is taken again. The image is
     * recycled under camLock, so not while a capture thread or handler draws or decodes it.
     */
    final public void Close()
    {
        synchronized (camLock)
        {
            if (image != null)
            {
                image.recycle();
                image = null;
            }
            rgb32 = null;

            Close_Impl();
        }
    }

    abstract protected void Close_Impl();

    public static boolean isStandardCamera()
    {
        if (NautizCamera.isNautizImager())
            return false;

        if (DolphinCamera.isDolphinImager())
            return false;

        if (DolphinCT50Camera.isDolphinCT50Imager())
            return false;

        return true;
    }

    /**
     * With useStandardCam set, PhoneCamera is always used. Otherwise the model checks run in a
     * fixed order: Nautiz, Dolphin, CT50, then PhoneCamera. Only decoder and context are set here.
     */
    public static ICamera Create(Context context, FrameDecoder dec, boolean useStandardCam)
    {
        ICamera cam=null;

        if (cam == null)
        {
            if (useStandardCam == false)
            {
                if (NautizCamera.isNautizImager())
                    cam = new NautizCamera();
                else if (DolphinCamera.isDolphinImager())
                    cam = new DolphinCamera();
                else if (DolphinCT50Camera.isDolphinCT50Imager())
                    cam = new DolphinCT50Camera();
                else
                    cam = new PhoneCamera();
            } else
            {
                cam = new PhoneCamera();
            }
        }

        cam.decoder = dec;
        cam.context = context;

        return cam;
    }

    /**
     * Takes the larger of the two ratios, so the image fits inside the canvas, keeps its shape and
     * is centred. For an 832x640 image on a 1080x1920 canvas, coef = 832/1080 ≈ 0.770, so the
     * image is drawn 1080x830 with left 0 and top (1920-830)/2 = 545. With no image, the whole
     * canvas is filled white.
     */
    protected void DrawFrame()
    {
        if (frameView == null)
            return;
        if (camRun == false)
            return;

        Canvas canvas = frameView.lockCanvas();
        if (canvas == null)
            return;

        Paint p = new Paint();
        p.setColor(Color.WHITE);
        Rect previewRect =new Rect();
        previewRect.set(0, 0, canvas.getWidth(), canvas.getHeight());

        if (image != null)
        {
            double xCoef = (double) image.getWidth() / previewRect.right;
            double yCoef = (double) image.getHeight() / previewRect.bottom;
            double coef = Math.max(xCoef, yCoef);

            int previewWidth = (int) (image.getWidth() / coef);
            int previewHeight = (int) (image.getHeight() / coef);

            int left = Math.abs(previewRect.right - previewWidth) / 2;
            int top = Math.abs(previewRect.bottom - previewHeight) / 2;

            previewRect.set(left, top, previewWidth + left, previewHeight + top);

            canvas.drawBitmap(image, null, previewRect, p);
        }
        else
        {
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(previewRect, p);
        }

        frameView.unlockCanvasAndPost(canvas);
    }

    /**
     * rgb32 is sized from the first data array and reused until Close clears it. Data must hold
     * Width()*Height() bytes, since it is copied into a bitmap of that size; 832*640 = 532480
     * bytes become 2129920.
     */
    protected void DrawFrameImpl(byte[] data)
    {
        if (rgb32 == null)
            rgb32 = new byte[data.length * 4];

        try
        {
            // expand 8-bit gray pixels to opaque 32-bit pixels
            for (int i = 0; i < data.length; i++)
            {
                rgb32[i * 4] = data[i];
                rgb32[1 + i * 4] = data[i];
                rgb32[2 + i * 4] = data[i];
                rgb32[3 + i * 4] = (byte) 0xff;
            }

            if (image == null)
                image = Bitmap.createBitmap(Width(), Height(), Bitmap.Config.ARGB_8888);

            image.copyPixelsFromBuffer(ByteBuffer.wrap(rgb32));

            DrawFrame();

        } catch (Exception e)
        {
            Failed("DrawFrame", e);
        }
    }

    protected void DrawFrame(byte[] data)
    {
        DrawFrameImpl(data);
    }

    final public void onReceive(Context context, Intent intent)
    {
        // Broadcasts at 0, 300 and 600 ms report one press, because each repeat moves
        // triggerDownTime forward.
        long time = System.currentTimeMillis();

        // ignore repeated trigger broadcasts while the button is held or the camera runs
        if (camRun || (time - triggerDownTime) <= 500)
        {
            triggerDownTime = time;
            return;
        }

        triggerDownTime = time;

        if (triggerListener != null)
            triggerListener.TriggerEvent(true);

        triggerUp = false;
        triggerDown = true;
    }

    /**
     * Reports at most one release per press, once 400 ms pass with no broadcast; the subclass
     * calls it on every frame it handles.
     */
    protected void CheckTriggerEvent()
    {
        if (triggerListener == null)
            return;

        if (triggerUp || triggerDown == false)
            return;

        if ((System.currentTimeMillis() - triggerDownTime) > 400)
        {
            triggerUp = true;
            triggerDown = false;

            triggerListener.TriggerEvent( false);
        }
    }

    /**
     * Only logs; callers decide whether to throw or carry on.
     */
    static public void Failed( String msg, Exception e )
    {
        Log.e("CAMERA_Lib", msg + " " + e.getMessage());
        Log.e("CAMERA_Lib", Log.getStackTraceString(e));
    }

    static public void Failed( String msg )
    {
        Log.e("CAMERA_Lib", msg);
    }

    public void setView(View view)
    {
        parentView = view;
    }
}
