/*
 * Drives a device camera through the legacy android.hardware.Camera API and feeds each preview
 * frame to the decoder, starting a new autofocus pass when frames keep failing to decode.
 * Open_Impl opens a back-facing camera and chooses the preview size, focus mode and NV21 or YV12
 * format, then registers this object for preview and error callbacks; StartCapture starts the
 * preview. The volatile flags form a focus state machine shared by StartFindFocus, onAutoFocus and
 * onPreviewFrame, so with autofocus frames are decoded only after a focus pass ends. Zoom level,
 * maximum and step are static and outlive Close_Impl.
 */
package decoding.twodtg.com.cameralib;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

class PhoneCamera extends ICamera implements Camera.PreviewCallback, Camera.AutoFocusCallback, Camera.ErrorCallback {

    private Camera cam = null;
    /**
     * -1 means not chosen yet; FindCameraId keeps its first choice for later opens.
     */
    private int camId = -1;
    /**
     * Preview size, 0 until chosen; FindCameraFrameSize treats a width of 0 as having no candidate
     * yet.
     */
    private int camWidth = 0;
    private int camHeight = 0;

    /**
     * True only when Open_Impl set macro or auto focus mode; otherwise every frame is decoded
     * without waiting for focus.
     */
    private volatile boolean autoFocus = false;
    /**
     * toFocus asks the next frame to start a focus pass and inFocus marks that the pass reported
     * back; volatile because callbacks and control calls both write them.
     */
    private volatile boolean inFocus = false;
    private volatile boolean toFocus = false;

    /**
     * Failed decodes counted since the last reset; once it reaches MaxFrameInFocus, the next
     * failure starts a new focus pass.
     */
    private int frameInFocus=0;
    private final static int MaxFrameInFocus = 2;

    private static final String CamNoRunMsg = "The camera is not already running!";
//-------------------------------------------- Zoom Function -----------------------------------

    private static int lastZoom = 1;         //Start from 1
    private static int MaxZoom = 0;          //0 until queried from the camera
    /**
     * Zoom index per level, set in getMaxZoom so that level times incZoom spans the camera's zoom
     * indexes.
     */
    private static int incZoom=1;
    @Override
    public void IncreaseZoom() throws CameraException {
        // Makes MaxZoom known before bounding the level; throws if it is not cached and the camera
        // is closed.
        getMaxZoom();
        if (lastZoom >= MaxZoom) return;
        lastZoom++;
        setZoom(lastZoom * incZoom);
    }
    @Override
    public void DecreaseZoom() throws CameraException {
        getMaxZoom();
        if (lastZoom == 1) return;
        lastZoom--;
        // Level 1 sends zoom index 1 itself rather than 1 * incZoom.
        if (lastZoom == 1) setZoom(1); else setZoom(lastZoom * incZoom);
    }

    @Override
    public int getMaxZoom() throws CameraException {
        // Cached after the first query; being static, all instances share it.
        if (MaxZoom != 0) return MaxZoom;
        if (cam==null) throw new CameraException(CamNoRunMsg);
        Camera.Parameters p = cam.getParameters();
        if (p.isZoomSupported()) {
            List<Integer> ratios = p.getZoomRatios();
            // Zoom ratios are in hundredths, so the ratio at the top index gives whole
            // magnification levels: max index 60 with ratio 400 gives MaxZoom 4, incZoom 15, and
            // level 2 maps to index 30.
            MaxZoom = ratios.get(p.getMaxZoom()) /100;
            incZoom = p.getMaxZoom() / MaxZoom;
        } else MaxZoom=1;
        return MaxZoom;
    }

    /**
     * Does nothing when zoom is unsupported; otherwise the new zoom makes the next frame start a
     * focus pass.
     */
    void setZoom(int zoom) throws CameraException {
        if (cam==null) throw new CameraException(CamNoRunMsg);
        Camera.Parameters p = cam.getParameters();
        if (p.isZoomSupported()) {
            p.setZoom(zoom);
            cam.setParameters(p);
            StartFindFocus();
        }
    }

    @Override
    public int getZoom() { return lastZoom; }

//------------------------------------- End of Zoom Function -----------------------------------

    @Override
    public void FlashSwitch() throws CameraException {
        if (cam==null) throw new CameraException(CamNoRunMsg);
        // Toggled before applying; torch mode keeps the LED lit during preview.
        flash = !flash;
        Camera.Parameters p = cam.getParameters();
        if (flash) p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        else p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        cam.setParameters(p);
        StartFindFocus();
    }

    @Override
    protected void Open_Impl(Context context, SurfaceHolder holder, boolean Flash, int DisplayOrientationDegrees, CameraImageSize CameraSize) throws CameraException, IOException {
        // Cleared so frames wait for the focus pass that StartCapture starts.
        toFocus = false;
        inFocus = false;
        camRun = true;
        flash = Flash;

        FindCameraId();
        cam = Camera.open(camId);
        Camera.Parameters param = cam.getParameters();

        if (CameraSize==null) {
            // With no requested size, look for a preview of at least 640x480, then at least
            // 480x360 if none fits.
            if (!FindCameraFrameSize(param, 640, 480)) FindCameraFrameSize(param, 480, 360);
        } else {
            camWidth = CameraSize.width;
            camHeight = CameraSize.height;
        }
        param.setPreviewSize(camWidth, camHeight);

        // Reapplies a level kept from an earlier session, using the incZoom kept with it.
        if (lastZoom>1) param.setZoom(lastZoom * incZoom);

        if (flash) param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

        List<String> focus = param.getSupportedFocusModes();
        // Macro is preferred over auto; if neither is supported autoFocus stays false.
        if (focus.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            autoFocus = true;
        } else
        if (focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            autoFocus = true;
        }

        List<Integer> format = param.getSupportedPreviewFormats();
        // NV21 is preferred and YV12 accepted; any other set of formats ends the open with
        // CameraException.
        if (format.contains(ImageFormat.NV21))
            param.setPreviewFormat(ImageFormat.NV21);
        else if (format.contains(ImageFormat.YV12))
                param.setPreviewFormat(ImageFormat.YV12);
             else throw new CameraException("Not supported image formats!");

        cam.setParameters(param);
        cam.setPreviewDisplay(holder);
        cam.setPreviewCallback(this);
        cam.setErrorCallback(this);
        // A negative value leaves the default display orientation.
        if (DisplayOrientationDegrees>=0) cam.setDisplayOrientation(DisplayOrientationDegrees);
        if (parentView!=null) AimOverlay.addOverlay(context, parentView);
    }

    @Override
    public void StartCapture() {
        cam.startPreview();
        // The first focus pass starts at once, and onPreviewFrame drops frames until it reports
        // back.
        if (autoFocus) cam.autoFocus(this);
    }


    @Override
    public void StartFindFocus() {
        // The next frame will drop itself and start autofocus; the failed-frame count restarts.
        toFocus = true;
        inFocus = false;
        frameInFocus = 0;
    }

    @Override
    public int Width() {
        return camWidth;
    }
    @Override
    public int Height() {
        return camHeight;
    }

    @Override
    protected void Close_Impl() {
        // Repeated calls do nothing once camRun is false.
        if (!camRun) return;
        camRun = false;
        if (cam==null) return;
        cam.stopPreview();
        // Detached after stopping so no further frames or errors reach this object.
        cam.setPreviewCallback(null);
        cam.setErrorCallback(null);

        Camera.Parameters param = cam.getParameters();
        // Torch is turned off before release so the LED does not stay on.
        param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        cam.setParameters(param);

        cam.release();
        if (parentView != null) AimOverlay.removeOverlay();
        // Null marks the camera closed; zoom and flash calls then throw CameraException.
        cam = null;
    }

    @Override
    public void onError(int error, Camera camera) {
        Failed("CameraError " + String.valueOf(error));
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Late callbacks after Close_Impl are ignored, and success is not checked, so a failed
        // pass still lets frames through.
        if(camRun) {
            inFocus = true; toFocus = false;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            if (!camRun) return;
            if (autoFocus) {
                if (toFocus) {  //To Focus
                    inFocus = false;
                    toFocus = false;
                    // The triggering frame is dropped, as is each frame until onAutoFocus sets
                    // inFocus.
                    cam.autoFocus(this);
                    return;
                }
                if (!inFocus) return;
            }
            if (!decoder.OnFrame(data, null)) {
                // With MaxFrameInFocus 2, failures raise the count from 0 to 1 to 2; the third
                // resets it and refocuses. Successful decodes leave the count unchanged.
                if (frameInFocus < MaxFrameInFocus) { //Wait for goodFocus
                    frameInFocus++;
                } else {
                    frameInFocus = 0;
                    inFocus = false;
                    cam.autoFocus(this);
                }
            }
        }
        catch (Exception e) {
            // Exceptions, including the decoder's, go to Failed instead of leaving the camera
            // callback.
            Failed("Failed onPreviewFrame: ", e);
        }
    }

//--------------------------------------------------------------------------------------------


    private void FindCameraId() {
        if (camId>=0) return;
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            Failed("Camera no presents!");
            return;
        }
        else {
            // With several cameras the first back-facing one is taken; a single camera is used
            // whatever its facing.
            if (count>1) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                for (int i=0; i<count; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        camId=i; break;
                    }
                }
            } else camId=0;
        }
        // Reached when several cameras exist but none faces back.
        if (camId<0) Failed("Not found CameraId");
    }

    /**
     * Sets camWidth and camHeight to a supported preview size covering ImageSize1 by ImageSize2 in
     * either orientation, returning false when none does.
     */
    private boolean FindCameraFrameSize(Camera.Parameters param, int ImageSize1, int ImageSize2) {
        // Skips the search when the current size already equals the pair in either orientation.
        if (!(
                (camWidth==ImageSize1 || camWidth==ImageSize2) &&
                (camHeight==ImageSize1 || camHeight==ImageSize2)) ) {
            List<Camera.Size> previewSize = param.getSupportedPreviewSizes();
            for (int i = 0; i < previewSize.size(); i++) {
                Camera.Size size = previewSize.get(i);
                if ((size.width >= ImageSize1 && size.height >= ImageSize2) || (size.width >= ImageSize2 && size.height >= ImageSize1)) {
                    if (camWidth == 0) {
                        camWidth = size.width;
                        camHeight = size.height;
                    } else {
                        // A fitting size replaces the choice when smaller in either dimension: for
                        // 1280x720, 640x480, 800x600 against 640,480 the pick becomes 1280x720,
                        // then 640x480, and 800x600 is rejected.
                        if (camHeight > size.height || camWidth > size.width) {
                            camWidth = size.width;
                            camHeight = size.height;
                        }
                    }
                }
            }
            if (previewSize.size()==0) Failed("previewSize.size == 0");
            // Width still 0 means nothing fit, letting Open_Impl try the smaller pair.
            if (camWidth==0) {
                Failed("frameSize == null");
                return false;
            }
            return true;
        } else return true;
    }
}
