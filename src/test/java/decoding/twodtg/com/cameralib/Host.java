/*
 * Provides test fixtures that stand in for the device and the app around the library under
 * Robolectric. They register shadow cameras and the scanner binder service, build an
 * activity-backed preview layout, and supply a surface holder that paints into a readable bitmap.
 * Decoder records what the library hands it. previewFrame pulls the opened android.hardware.Camera
 * out of a back end by reflection and feeds it one NV21 frame through the shadow. runUntil pumps
 * the main looper so that posted work and background capture threads make progress.
 */
package decoding.twodtg.com.cameralib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.widget.FrameLayout;

import device.scanner.IScannerService;
import device.scanner.ScannerService;

import org.robolectric.Robolectric;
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
            // ARGB_8888 keeps colours exact, so tests can read back pixels such as white with
            // getPixel.
            surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas()
        {
            // Each lock gets a fresh Canvas, but all of them draw into the same bitmap, so a test
            // reads the latest drawing over whatever earlier frames left.
            return new Canvas(surface);
        }
    }

    /** Records the frames it is handed and reports success on the given one, 0 for none. */
    static class Decoder implements FrameDecoder
    {
        private final int successAt;
        /**
         * These fields are volatile because OnFrame runs on the library's capture thread while the
         * test thread polls them.
         */
        volatile int frames = 0;
        volatile byte[] bytes = null;
        volatile Bitmap image = null;

        Decoder(int successAt)
        {
            this.successAt = successAt;
        }

        @Override
        public boolean OnFrame(byte[] yuvFrame, Bitmap image)
        {
            bytes = yuvFrame;
            this.image = image;
            // The pre-increment counts this frame first. With successAt 3 the third call returns
            // true; with 0 the count starts at 1, so it never matches and every frame fails.
            return ++frames == successAt;
        }
    }

    /** The app's screen: a FrameLayout, shown by an activity, to hold the preview. */
    static FrameLayout previewLayout()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout preview = new FrameLayout(activity);
        activity.setContentView(preview);
        return preview;
    }

    static void addCamera(int id, int facing)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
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
        // Reads the private field cam by reflection; it yields a Camera only for a back end whose
        // cam field holds one, as PhoneCamera's does in these tests.
        return ReflectionHelpers.getField(phone, "cam");
    }

    /** Delivers one NV21 preview frame as the phone camera does, first finishing a pending autofocus. */
    static void previewFrame(ICamera phone)
    {
        Camera camera = openedCamera(phone);
        ShadowCamera shadow = shadowOf(camera);
        // The camera drops frames until focus is reported, so a pending autofocus is completed as
        // successful first.
        if (shadow.hasRequestedAutoFocus())
            shadow.invokeAutoFocusCallback(true, camera);
        // NV21 takes 1.5 bytes per pixel, a full luma plane plus quarter-resolution interleaved
        // chroma; 640x480 gives 460800 bytes.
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
            // Advances the paused main looper by 33 ms, about one frame at 30 per second, running
            // whatever is due; the sleep then yields to capture threads.
            ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        return true;
    }
}
