/*
 * Checks ICamera's factory and shared helpers without a device. It covers which back end Create
 * returns for each Build.MODEL, which key code counts as a trigger, how DrawFrame lays a frame
 * onto the surface, and the test frame TestCamera hands its decoder. The model is set through
 * ShadowBuild right before each call, because the results depend on it at call time.
 */
package decoding.twodtg.com.cameralib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ICameraTest
{
    private static Class<?> backEnd(String model, boolean useStandardCam)
    {
        ShadowBuild.setModel(model);
        ICamera camera = ICamera.Create(RuntimeEnvironment.getApplication(), new Host.Decoder(0), useStandardCam);
        // Cross-checks the factory against isStandardCamera: a PhoneCamera comes back exactly when
        // the model is a standard camera or the caller forces one. The model string serves as the
        // assertion message.
        assertEquals(model, camera instanceof PhoneCamera, ICamera.isStandardCamera() || useStandardCam);
        return camera.getClass();
    }

    @Test
    public void createPicksTheBackEndByModel()
    {
        assertSame(NautizCamera.class, backEnd("Nautiz X4", false));
        assertSame(DolphinCamera.class, backEnd("Dolphin 70e", false));
        assertSame(DolphinCamera.class, backEnd("Dolphin CT50", false));
        assertSame(DolphinCT50Camera.class, backEnd("CT50", false));
        assertSame(DolphinCT50Camera.class, backEnd("CN75e", false));
        assertSame(PhoneCamera.class, backEnd("Nautiz X6", false));
        assertSame(PhoneCamera.class, backEnd("Pixel 7", false));
        // useStandardCam overrides the model, giving a phone camera even on an imager model.
        assertSame(PhoneCamera.class, backEnd("Dolphin 70e", true));
    }

    @Test
    public void keyCodeZeroIsTheTriggerOnHoneywellImagersOnly()
    {
        ShadowBuild.setModel("Dolphin 70e");
        // Key code 0 counts as the trigger for the Dolphin and CT50 models but not for the Nautiz;
        // code 1 is rejected on the Dolphin.
        assertTrue(Util.isTriggerKey(0));
        assertFalse(Util.isTriggerKey(1));
        ShadowBuild.setModel("CT50");
        assertTrue(Util.isTriggerKey(0));
        ShadowBuild.setModel("Nautiz X4");
        assertFalse(Util.isTriggerKey(0));
    }

    @Test
    public void drawFrameFillsWhiteThenScalesAndCentresTheFrame()
    {
        Host.BitmapHolder holder = new Host.BitmapHolder(1080, 1920);
        TestCamera camera = new TestCamera();
        camera.frameView = holder;
        // camRun and frameView are set directly, so DrawFrame runs with no Open call.
        camera.camRun = true;

        camera.DrawFrame();
        // With no image yet, the surface is filled white; the centre pixel of 1080x1920 is the one
        // checked.
        assertEquals(Color.WHITE, holder.surface.getPixel(540, 960));

        camera.image = Bitmap.createBitmap(832, 640, Bitmap.Config.RGB_565);
        camera.DrawFrame();
        // The frame is scaled to the surface width, keeping its aspect: 640*1080/832 = 830.7,
        // truncated to 830, then centred vertically at (1920-830)/2 = 545.
        assertTrue(shadowOf(holder.surface).getDescription(),
                shadowOf(holder.surface).getDescription().endsWith("Bitmap (832 x 640) at (0,545) with height=830 and width=1080"));
    }

    @Test
    public void testCameraHandsOnAWhiteDiagonalOnBlack() throws CameraException
    {
        Host.Decoder decoder = new Host.Decoder(0);
        TestCamera camera = new TestCamera();
        camera.decoder = decoder;

        camera.StartCapture();

        // The assertions follow at once, so TestCamera must hand over its single frame before
        // StartCapture returns.
        assertEquals(1, decoder.frames);
        assertEquals(832, decoder.image.getWidth());
        assertEquals(640, decoder.image.getHeight());
        for (int[] xy : new int[][] {{0, 0}, {100, 100}, {639, 639}, {1, 0}, {0, 1}, {700, 639}, {831, 0}})
        {
            int pixel = decoder.image.getPixel(xy[0], xy[1]);
            // The expected frame is white on the diagonal x == y and black elsewhere; (700,639)
            // and (831,0) lie off the diagonal.
            int grey = xy[0] == xy[1] ? 0xff : 0;
            // red and green sit in the same bits whichever byte order the graphics read
            assertEquals(grey, Color.red(pixel));
            assertEquals(grey, Color.green(pixel));
        }
    }
}
