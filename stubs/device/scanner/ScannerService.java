/*
 * Stand-in for the Nautiz X4's own scanner service, which no registry serves. It drives no
 * imager: it keeps the settings it is given and captures the 832x640 grey test frames of
 * sdkstub.TestFrames. The host registers it as the system service "ScannerService".
 */
package device.scanner;

import sdkstub.TestFrames;

/**
 * Records each setting and flag without acting on it. Exposure settings are copied field by field
 * both ways, so no object is shared, and capture fills the given buffer of any length, whatever
 * the flags.
 */
public class ScannerService extends IScannerService.Stub
{
    private final ExposureSettings exposure = new ExposureSettings();
    private boolean initialised = false;
    private boolean beep = true;
    private int scanImageMode = 0;
    private int lightMode = 0;
    private int decodeDelay = 0;
    private boolean streamReady = false;
    private boolean streaming = false;

    @Override
    public void aDecodeAPIInit()
    {
        initialised = true;
    }

    @Override
    public void aDecodeAPIDeinit()
    {
        initialised = false;
    }

    @Override
    public void aDecodeSetBeepEnable(int enable)
    {
        beep = enable != 0;
    }

    @Override
    public void aDecodeGetExposureSettings(ExposureSettings settings)
    {
        copy(exposure, settings);
    }

    @Override
    public void aDecodeSetExposureSettings(ExposureSettings settings)
    {
        copy(settings, exposure);
    }

    @Override
    public void aDecodeSetScanImageMode(int mode)
    {
        scanImageMode = mode;
    }

    @Override
    public void aDecodeImageSetLightMode(int mode)
    {
        lightMode = mode;
    }

    @Override
    public void aDecodeSetDecodeDelay(int delay)
    {
        decodeDelay = delay;
    }

    @Override
    public void aDecodeImageStreamInit()
    {
        streamReady = true;
    }

    @Override
    public void aDecodeImageStreamStart()
    {
        streaming = true;
    }

    @Override
    public void aDecodeImageStreamStop()
    {
        streaming = false;
    }

    @Override
    public void aDecodeImageCapture(byte[] buffer)
    {
        TestFrames.next(buffer);
    }

    private static void copy(ExposureSettings from, ExposureSettings to)
    {
        to.maxExpousre = from.maxExpousre;
        to.maxGain = from.maxGain;
        to.targetValue = from.targetValue;
        to.targetPercentile = from.targetPercentile;
        to.targetAcceptGap = from.targetAcceptGap;
    }
}
