/*
 * Drives the three imager back ends through open, capture, success and close under Robolectric,
 * and reads the SDK stubs' private state by reflection to see what the library asked of them. The
 * Dolphin back end holds an ImagingManager, the CT50 one an AIDC reader, and the Nautiz one talks
 * to the scanner service. Capture runs on background threads, so the tests wait with
 * Host.runUntil, which also pumps the main looper for posted work such as the overlay and the AIDC
 * manager callback. A trigger press is simulated by broadcasting the hotkey intent and draining
 * the main looper so the registered receiver runs.
 */
package decoding.twodtg.com.cameralib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.imagingmanager.ImagingManager;

import device.scanner.ScannerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImagerTest
{
    private static final String HOTKEY = "com.honeywell.tools.action.HOTKEY_PRESSED";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host.BitmapHolder holder = new Host.BitmapHolder(1080, 1920);
    /**
     * This is a synchronized list because the listener may be called off the test thread while the
     * test reads it.
     */
    private final List<Boolean> triggerEvents = Collections.synchronizedList(new ArrayList<Boolean>());
    /**
     * This field is volatile because the anonymous decoders below read camera from the capture
     * thread.
     */
    private volatile ICamera camera;

    private void create(String model, FrameDecoder decoder)
    {
        ShadowBuild.setModel(model);
        camera = ICamera.Create(app, decoder, false);
    }

    private boolean drawn()
    {
        // Matches the draw record Robolectric keeps for the surface bitmap: an 832x640 frame
        // scaled to 1080 wide lands at y 545, as traced in ICameraTest.
        return shadowOf(holder.surface).getDescription().contains("Bitmap (832 x 640) at (0,545)");
    }

    private void pressTrigger()
    {
        app.sendBroadcast(new Intent(HOTKEY));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // test checks the events.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dolphinDecodesAndDrawsFramesUntilSuccess() throws Exception
    {
        Host.Decoder decoder = new Host.Decoder(3);
        create("Dolphin 70e", decoder);
        FrameLayout preview = Host.previewLayout();
        camera.setView(preview);
        camera.Open(app, holder, true, 90, null);
        ImagingManager manager = ReflectionHelpers.getField(camera, "cam");
        camera.StartCapture();

        // Decoder(3) succeeds on the third frame, so capture should stop there.
        assertTrue(Host.runUntil(() -> decoder.frames == 3));
        assertEquals(832, decoder.image.getWidth());
        assertTrue(drawn());
        // Open with flash true must leave lightMode at 7 on the stub, and Open with flash false
        // gives 0 further down.
        assertEquals(7, (int) ReflectionHelpers.getField(manager, "lightMode"));
        // While capture runs, the aim overlay is the layout's only child.
        assertEquals(1, preview.getChildCount());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One more simulated second must bring no frame after the successful third one.
        assertEquals("no request after success", 3, decoder.frames);

        camera.Close();
        assertFalse(ReflectionHelpers.getField(manager, "scanning"));
        assertTrue(ReflectionHelpers.getField(manager, "released"));
        camera.Open(app, holder, false, 90, null);
        camera.StartCapture();
        ShadowLooper.idleMainLooper();
        // cam is read afresh, since the second Open may hold a different manager after the first
        // was released.
        assertEquals(0, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "cam"), "lightMode"));
        camera.Close();
        ShadowLooper.idleMainLooper();
        // The overlay's removal is posted, so the child count drops only after the looper has run.
        assertEquals(0, preview.getChildCount());
    }

    @Test
    public void dolphinTriggerReportsPressThenReleaseAfterTheKeyIsLetGo() throws Exception
    {
        create("Dolphin 70e", new Host.Decoder(0));
        camera.setTriggerListener(triggerEvents::add);
        pressTrigger();
        // A press within 500 ms of setTriggerListener is ignored; the 510 ms sleep moves past that
        // window.
        assertEquals("within 500 ms of setTriggerListener", 0, triggerEvents.size());
        Thread.sleep(510);
        pressTrigger();
        // Outside capture, a press is reported at once as true, with no release yet.
        assertEquals(Arrays.asList(true), triggerEvents);

        camera.Open(app, holder, false, 90, null);
        camera.StartCapture();
        Thread.sleep(510);
        pressTrigger();
        long held = System.currentTimeMillis();
        assertTrue(Host.runUntil(() -> triggerEvents.size() == 2));
        // The release is required to arrive more than 400 ms after the press, not straight away.
        assertTrue(System.currentTimeMillis() - held > 400);
        assertEquals("a press while capture runs is not reported", Arrays.asList(true, false), triggerEvents);

        camera.Close();
        camera.DestroyTriggerListener();
        // DestroyTriggerListener must unregister the hotkey receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(HOTKEY)));
    }

    @Test
    public void ct50ClaimsTheReaderAndClosesItselfAfterSuccess() throws Exception
    {
        // A one-element array lets the anonymous decoder change the flag. It starts true and is
        // ANDed with the reader's claimed state on every frame, so a single unclaimed frame fails
        // the test.
        final boolean[] claimed = {true};
        Host.Decoder decoder = new Host.Decoder(3)
        {
            @Override
            public boolean OnFrame(byte[] yuvFrame, Bitmap image)
            {
                // reader is a static field of DolphinCT50Camera, null until the main looper has
                // delivered the stub manager.
                BarcodeReader reader = ReflectionHelpers.getStaticField(DolphinCT50Camera.class, "reader");
                claimed[0] &= ReflectionHelpers.<Boolean>getField(reader, "claimed");
                return super.OnFrame(yuvFrame, image);
            }
        };
        create("CT50", decoder);
        camera.setTriggerListener(triggerEvents::add);
        camera.Open(app, holder, false, 90, null);
        camera.StartCapture();
        BarcodeReader reader = ReflectionHelpers.getStaticField(DolphinCT50Camera.class, "reader");
        // StartCapture has not pumped the main looper, so the stub's posted create callback is
        // still queued.
        assertNull("the manager reports after Open returns", reader);

        // camRun turning false without any Close call shows that the camera closed itself after
        // the third, successful frame.
        assertTrue(Host.runUntil(() -> decoder.frames == 3 && !camera.camRun));
        reader = ReflectionHelpers.getStaticField(DolphinCT50Camera.class, "reader");
        AidcManager manager = ReflectionHelpers.getStaticField(DolphinCT50Camera.class, "manager");
        assertTrue(claimed[0]);
        assertFalse("released by the camera's own Close", ReflectionHelpers.<Boolean>getField(reader, "claimed"));
        assertTrue(drawn());

        camera.DestroyTriggerListener();
        // DestroyTriggerListener, not Close, closes the reader and the manager and clears the
        // static reader.
        assertTrue(ReflectionHelpers.<Boolean>getField(reader, "closed"));
        assertTrue(ReflectionHelpers.<Boolean>getField(manager, "closed"));
        assertNull(ReflectionHelpers.getStaticField(DolphinCT50Camera.class, "reader"));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(HOTKEY)));
    }

    @Test
    public void ct50CloseStopsCaptureAtAnyPointWithoutRecyclingTheFrameInUse() throws Exception
    {
        // Filled from the capture thread, hence synchronized.
        final List<Boolean> recycledInUse = Collections.synchronizedList(new ArrayList<Boolean>());
        Host.Decoder decoder = new Host.Decoder(0)
        {
            @Override
            public boolean OnFrame(byte[] yuvFrame, Bitmap image)
            {
                super.OnFrame(yuvFrame, image);
                if (frames == 1)
                {
                    // Holds the first frame for 300 ms so that Close lands while the decoder still
                    // owns the bitmap; the bitmap is then checked for recycling.
                    try { Thread.sleep(300); } catch (InterruptedException e) { }
                    recycledInUse.add(image.isRecycled());
                }
                return false;
            }
        };
        create("CT50", decoder);
        camera.Open(app, holder, false, 90, null);
        // Close right after Open, before the queued manager callback has run, must still leave the
        // camera stopped once that callback arrives.
        camera.Close();
        ShadowLooper.idleMainLooper();
        assertFalse("closed before the manager reported", camera.camRun);

        camera.Open(app, holder, false, 90, null);
        assertTrue(Host.runUntil(() -> decoder.frames == 1));
        // Closes mid-frame, while the decoder is still asleep inside OnFrame.
        camera.Close();
        assertTrue(Host.runUntil(() -> recycledInUse.size() == 1));
        assertFalse("recycled while the decoder held it", recycledInUse.get(0));

        camera.Open(app, holder, false, 90, null);
        // This snapshot makes the wait count only frames from this Open; the decoder keeps
        // failing, so capture runs until it is stopped.
        final int seen = decoder.frames;
        assertTrue(Host.runUntil(() -> decoder.frames > seen));
        camera.DestroyTriggerListener();
        assertTrue("closed once the reader was gone", Host.runUntil(() -> !camera.camRun));
        // An Open after DestroyTriggerListener must get a reader again and deliver frames.
        camera.Open(app, holder, false, 90, null);
        final int reopened = decoder.frames;
        assertTrue(Host.runUntil(() -> decoder.frames > reopened));
        camera.Close();
        camera.DestroyTriggerListener();
    }

    @Test
    public void nautizSetsUpTheScannerAndExpandsGreyFramesIntoThePreview() throws Exception
    {
        ScannerService service = Host.addScannerService();
        final int[] wrongPixels = {0};
        Host.Decoder decoder = new Host.Decoder(3)
        {
            @Override
            public boolean OnFrame(byte[] yuvFrame, Bitmap image)
            {
                // Samples every 4099th byte of the 832x640 grey frame, 130 points in all, and
                // compares each with camera.image at column i % 832 and row i / 832.
                for (int i = 0; i < yuvFrame.length; i += 4099)
                {
                    int pixel = camera.image.getPixel(i % 832, i / 832);
                    // Each grey byte must appear unchanged in both red and green; & 0xff turns the
                    // signed byte into the range 0 to 255.
                    if (Color.red(pixel) != (yuvFrame[i] & 0xff) || Color.green(pixel) != (yuvFrame[i] & 0xff))
                        wrongPixels[0]++;
                }
                return super.OnFrame(yuvFrame, image);
            }
        };
        create("Nautiz X4", decoder);
        camera.Open(app, holder, true, 90, null);
        // Open with flash true sets lightMode 3 on the stub service and starts streaming; flash
        // false gives 1 further down, and closing gives 0.
        assertEquals(3, (int) ReflectionHelpers.getField(service, "lightMode"));
        assertTrue(ReflectionHelpers.getField(service, "streaming"));
        Object exposure = ReflectionHelpers.getField(service, "exposure");
        // These are the exposure settings Open must apply, read from the stub's fields as they are
        // named.
        assertEquals(200, (int) ReflectionHelpers.getField(exposure, "maxExpousre"));
        assertEquals(65, (int) ReflectionHelpers.getField(exposure, "targetPercentile"));

        camera.StartCapture();
        assertTrue(Host.runUntil(() -> decoder.frames == 3 && !camera.camRun));
        // Nautiz frames reach the decoder as one grey byte per pixel, 832*640 = 532480 bytes, with
        // a null bitmap; the expanded image sits in camera.image instead.
        assertEquals(832 * 640, decoder.bytes.length);
        assertNull(decoder.image);
        assertEquals(0, wrongPixels[0]);
        assertTrue(drawn());
        assertEquals("light off after the camera's own Close", 0, (int) ReflectionHelpers.getField(service, "lightMode"));
        assertFalse(ReflectionHelpers.getField(service, "streaming"));

        camera.Open(app, holder, false, 90, null);
        assertEquals(1, (int) ReflectionHelpers.getField(service, "lightMode"));
        camera.Close();
    }

    @Test
    public void nautizWithoutScannerServiceFailsToOpen()
    {
        // a service registered by another test outlives it
        ShadowServiceManager.setServiceAvailability("ScannerService", false);
        create("Nautiz X4", new Host.Decoder(0));
        // Open must throw CameraException when the lookup finds no ScannerService.
        assertThrows(CameraException.class, () -> camera.Open(app, holder, false, 90, null));
    }
}
