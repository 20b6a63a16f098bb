package decoding.twodtg.com.cameralib;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;

import device.scanner.IScannerService;
import device.scanner.ScannerService;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import sdkstub.TestFrames;

/**
 * The host's part under Robolectric: what the device and the app's screen give the library.
 */
final class Host
{
    /** A SurfaceHolder whose canvas draws into a bitmap, since Robolectric's gives none. */
    static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder
    {
        final Bitmap surface;

        BitmapHolder(int width, int height)
        {
            surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas()
        {
            return new Canvas(surface);
        }
    }

    static void addBackCamera()
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The Nautiz X4's scanner service, registered as the device registers it. */
    static ScannerService addScannerService()
    {
        ScannerService service = new ScannerService();
        ShadowServiceManager.addBinderService("ScannerService", IScannerService.class, service);
        return service;
    }

    static Camera openedCamera(ICamera phone)
    {
        return ReflectionHelpers.getField(phone, "cam");
    }

    /** Delivers one NV21 preview frame as the phone camera does, first finishing a pending autofocus. */
    static void previewFrame(ICamera phone)
    {
        Camera camera = openedCamera(phone);
        ShadowCamera shadow = shadowOf(camera);
        if (shadow.hasRequestedAutoFocus())
            shadow.invokeAutoFocusCallback(true, camera);
        byte[] frame = new byte[phone.Width() * phone.Height() * 3 / 2];
        TestFrames.next(frame);
        shadow.invokePreviewCallback(frame);
    }

    /**
     * Runs the main looper a frame interval at a time, and lets capture threads work, until done
     * holds; false after ten seconds.
     */
    static boolean runUntil(BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        return true;
    }
}
