/*
 * Exercises PhoneCamera on Robolectric's ShadowCamera: which camera Open picks and how it sets
 * preview size, format, focus and flash, plus the focus-gated capture loop, zoom stepping, torch
 * switching and the aim overlay. Frames and autofocus results are injected through the shadow, so
 * each step runs on the test thread and the decoder count can be checked straight afterwards.
 * PhoneCamera keeps its zoom state in static fields, so setUp resets them before each test.
 */
package decoding.twodtg.com.cameralib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhoneCameraTest
{
    /**
     * Decoder(0) never reports success, so capture keeps running across every injected frame.
     */
    private final Host.Decoder decoder = new Host.Decoder(0);
    private ICamera camera;

    @Before
    public void setUp()
    {
        // the zoom step and its maximum outlive a camera
        ReflectionHelpers.setStaticField(PhoneCamera.class, "lastZoom", 1);
        ReflectionHelpers.setStaticField(PhoneCamera.class, "MaxZoom", 0);
        ReflectionHelpers.setStaticField(PhoneCamera.class, "incZoom", 1);
        ShadowBuild.setModel("Pixel 7");
        camera = ICamera.Create(RuntimeEnvironment.getApplication(), decoder, false);
    }

    private Camera open(boolean flash, CameraImageSize size) throws Exception
    {
        camera.Open(RuntimeEnvironment.getApplication(), new Host.BitmapHolder(1080, 1920), flash, 90, size);
        return Host.openedCamera(camera);
    }

    @Test
    public void scanDecodesFocusedFramesAndRefocusesAfterThreeFailures() throws Exception
    {
        Host.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Host.addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera cam = open(false, null);
        ShadowCamera shadow = shadowOf(cam);
        Camera.Parameters parameters = cam.getParameters();
        // With a front camera at id 0 and a back camera at id 1, Open must pick id 1, the back
        // one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // With no size asked for, the preview must be 640x480.
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        byte[] frame = new byte[640 * 480 * 3 / 2];

        camera.StartCapture();
        assertTrue(shadow.isPreviewing());
        shadow.invokePreviewCallback(frame);
        assertEquals("a frame before focus is dropped", 0, decoder.frames);
        assertTrue(shadow.hasRequestedAutoFocus());
        // Focus reported as failed still lets frames through, and the next three are all decoded.
        shadow.invokeAutoFocusCallback(false, cam);
        for (int i = 0; i < 3; i++)
            shadow.invokePreviewCallback(frame);
        assertEquals(3, decoder.frames);
        assertTrue("three failures refocus", shadow.hasRequestedAutoFocus());
        // While that refocus is pending, this fourth frame is dropped, so the count stays at 3.
        shadow.invokePreviewCallback(frame);
        assertEquals(3, decoder.frames);
        shadow.invokeAutoFocusCallback(true, cam);
        shadow.invokePreviewCallback(frame);
        assertEquals(4, decoder.frames);
        // A single failure after a fresh focus does not request focus again.
        assertFalse(shadow.hasRequestedAutoFocus());

        // StartFindFocus requests autofocus at once and drops frames until it completes.
        camera.StartFindFocus();
        shadow.invokePreviewCallback(frame);
        assertEquals(4, decoder.frames);
        assertTrue(shadow.hasRequestedAutoFocus());

        camera.Close();
        assertFalse(shadow.isPreviewing());
        assertTrue(shadow.isReleased());
        // Close must leave the flash mode set to off.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());
    }

    @Test
    public void zoomStepsThroughTheZoomRatios() throws Exception
    {
        Host.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera cam = open(false, null);
        Camera.Parameters parameters = cam.getParameters();
        // Builds 31 ratios, 100, 110 and so on up to 400, for zoom indices 0 to 30, matching
        // max-zoom 30.
        StringBuilder ratios = new StringBuilder("100");
        for (int i = 1; i <= 30; i++)
            ratios.append(',').append(100 + 10 * i);
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        parameters.set("zoom-ratios", ratios.toString());
        cam.setParameters(parameters);

        // Thirty hardware steps come out as four user levels; levels 2, 3 and 4 must set indices
        // 14, 21 and 28, and level 1 sets index 1.
        assertEquals(4, camera.getMaxZoom());
        camera.IncreaseZoom();
        // setUp put lastZoom at 1, so one step reaches level 2.
        assertEquals(2, camera.getZoom());
        assertEquals(14, cam.getParameters().getZoom());
        for (int i = 0; i < 3; i++)
            camera.IncreaseZoom();
        // Three more steps must stop at the maximum level 4 instead of going past it.
        assertEquals(4, camera.getZoom());
        assertEquals(28, cam.getParameters().getZoom());
        camera.DecreaseZoom();
        assertEquals(3, camera.getZoom());
        assertEquals(21, cam.getParameters().getZoom());
        for (int i = 0; i < 3; i++)
            camera.DecreaseZoom();
        // Decreasing must stop at level 1, which is index 1.
        assertEquals(1, camera.getZoom());
        assertEquals(1, cam.getParameters().getZoom());
        camera.Close();
    }

    @Test
    public void torchFollowsOpenAndFlashSwitch() throws Exception
    {
        Host.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // The explicit 320x240 size replaces the default 640x480, and flash true must turn the
        // torch on at Open.
        Camera cam = open(true, new CameraImageSize(320, 240));
        assertEquals(320, cam.getParameters().getPreviewSize().width);
        assertEquals(240, cam.getParameters().getPreviewSize().height);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        assertTrue(camera.getFlash());

        camera.FlashSwitch();
        // FlashSwitch toggles between torch and off, and getFlash must follow.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());
        assertFalse(camera.getFlash());
        camera.FlashSwitch();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        assertTrue(camera.getFlash());
        camera.Close();
    }

    @Test
    public void zoomAndTorchNeedAnOpenPhoneCamera()
    {
        // On a phone model these throw before Open, since no camera is held yet.
        assertThrows(CameraException.class, camera::IncreaseZoom);
        assertThrows(CameraException.class, camera::DecreaseZoom);
        assertThrows(CameraException.class, camera::FlashSwitch);

        ShadowBuild.setModel("Dolphin 70e");
        ICamera imager = ICamera.Create(RuntimeEnvironment.getApplication(), decoder, false);
        // Imager back ends must reject zoom and flash with this message, matched letter for
        // letter.
        assertEquals("Unsoported!", assertThrows(CameraException.class, imager::IncreaseZoom).getMessage());
        assertEquals("Unsoported!", assertThrows(CameraException.class, imager::DecreaseZoom).getMessage());
        assertEquals("Unsoported!", assertThrows(CameraException.class, imager::FlashSwitch).getMessage());
    }

    @Test
    public void aimOverlayIsOverTheViewWhileTheCameraRuns() throws Exception
    {
        Host.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        FrameLayout preview = Host.previewLayout();
        camera.setView(preview);

        open(false, null);
        // The overlay's addView is posted, so the looper must run before the child appears.
        ShadowLooper.idleMainLooper();
        assertEquals(1, preview.getChildCount());
        // The layout started empty, so index 0 is the overlay.
        assertTrue(preview.getChildAt(0) instanceof AimOverlay);

        camera.Close();
        ShadowLooper.idleMainLooper();
        assertEquals(0, preview.getChildCount());
    }
}
