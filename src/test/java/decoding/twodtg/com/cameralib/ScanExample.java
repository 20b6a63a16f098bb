/*
 * Runs one complete scan as an app would, printing each frame and trigger event, so the flow can
 * be watched on any back end by choosing the model and flash through system properties. The host
 * part registers a back camera and the scanner service up front, so whichever back end Create
 * picks can open. The app part supplies a decoder that succeeds on its third frame. The final loop
 * feeds preview frames only to a PhoneCamera; in ImagerTest the other back ends produce frames by
 * themselves.
 */
package decoding.twodtg.com.cameralib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * One scan as an app does it, on the back end for the device model, run under Robolectric:
 * mvn -B test -Dtest=ScanExample [-Dmodel="Dolphin 70e"|CT50|"Nautiz X4"] [-Dflash=true]
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample
{
    /**
     * Set by the decoder to the thread that reported success; it is volatile because it may be
     * written on a capture thread and read on the test thread.
     */
    private volatile Thread decodedOn = null;

    @Test
    public void scan() throws Exception
    {
        // The host's part: the device, its back camera and scanner service, and the app's screen.
        if (System.getProperty("model") != null)
            ShadowBuild.setModel(System.getProperty("model"));
        Host.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Host.addScannerService();
        FrameLayout preview = Host.previewLayout();
        // previewLayout built the layout inside an activity, which is recovered here to serve as
        // the context for Create and Open.
        Activity activity = (Activity) preview.getContext();
        Host.BitmapHolder holder = new Host.BitmapHolder(1080, 1920);

        // The app's part.
        FrameDecoder decoder = new FrameDecoder()
        {
            private int frames = 0;

            @Override
            public boolean OnFrame(byte[] yuvFrame, Bitmap image)
            {
                frames++;
                // Exactly one of yuvFrame and image is expected here: null bytes are taken to mean
                // the frame came as a bitmap.
                if (yuvFrame != null)
                    System.out.println("frame " + frames + ": " + yuvFrame.length + " bytes");
                else
                    System.out.println("frame " + frames + ": bitmap " + image.getWidth() + "x" + image.getHeight());
                if (frames < 3)
                    return false;
                decodedOn = Thread.currentThread();
                return true;
            }
        };
        ICamera camera = ICamera.Create(activity, decoder, false);
        camera.setView(preview);
        camera.setTriggerListener(new TriggerListener()
        {
            @Override
            public void TriggerEvent(boolean pressed)
            {
                System.out.println(pressed ? "trigger pressed" : "trigger released");
            }
        });
        // Boolean.getBoolean reads the system property flash and gives false when it is unset.
        camera.Open(activity, holder, Boolean.getBoolean("flash"), 90, null);
        camera.StartCapture();

        // The host's part: the phone camera's frames, the main looper and the capture thread.
        final boolean phone = camera instanceof PhoneCamera;
        // Each poll feeds at most one preview frame to a phone camera, stopping once success has
        // been recorded.
        if (!Host.runUntil(() -> {
            if (phone && decodedOn == null)
                Host.previewFrame(camera);
            return decodedOn != null;
        }))
            throw new AssertionError("no frame was decoded");
        // Success may come on a capture thread, so joining it lets that thread finish before
        // Close; on a phone camera success comes on this thread and there is nothing to wait for.
        if (decodedOn != Thread.currentThread())
            decodedOn.join();

        System.out.println("back end: " + camera.getClass().getSimpleName());
        camera.Close();
        camera.DestroyTriggerListener();
    }
}
