/*
 * Stand-in for the Honeywell imaging manager of the Dolphin device SDK, which no registry serves.
 * It drives no imager: it hands out the 832x640 grey test frames of sdkstub.TestFrames through
 * the same calls and handler messages (17 ready, 18 an image is there) as the device.
 */
package com.honeywell.imagingmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.honeywell.decodemanager.barcode.BitmapParcel;

import sdkstub.TestFrames;

public class ImagingManager
{
    private static final int MSG_READY = 17;
    private static final int MSG_IMAGE = 18;
    private static final long FRAME_INTERVAL_MS = 33;
    private static final int OK = 0;

    private final Handler handler;
    private boolean scanning = false;
    private boolean released = false;
    private int lightMode = 0;

    public ImagingManager(Context context, Handler handler)
    {
        this.handler = handler;
        handler.sendEmptyMessage(MSG_READY);
    }

    public int startScanning()
    {
        scanning = true;
        return OK;
    }

    public void stopScanning()
    {
        scanning = false;
        handler.removeMessages(MSG_IMAGE);
    }

    public void release()
    {
        released = true;
        handler.removeMessages(MSG_IMAGE);
    }

    public void setLightMode(int mode)
    {
        lightMode = mode;
    }

    public int getImageWidth()
    {
        return TestFrames.WIDTH;
    }

    public int getImageHeight()
    {
        return TestFrames.HEIGHT;
    }

    /** One image message follows a frame interval later, while scanning and not released. */
    public void sendImageRequest(int mode)
    {
        if (scanning && !released)
            handler.sendEmptyMessageDelayed(MSG_IMAGE, FRAME_INTERVAL_MS);
    }

    /** Fills the parcel's ALPHA_8 bitmap with the next grey frame, the grey held as alpha. */
    public int doImageAction(BitmapParcel parcel, int mode)
    {
        byte[] frame = new byte[TestFrames.WIDTH * TestFrames.HEIGHT];
        TestFrames.next(frame);
        int[] alpha = new int[frame.length];
        for (int i = 0; i < frame.length; i++)
            alpha[i] = (frame[i] & 0xff) << 24;
        parcel.getBitmap().setPixels(alpha, 0, TestFrames.WIDTH, 0, 0, TestFrames.WIDTH, TestFrames.HEIGHT);
        return OK;
    }

    /** Turns the grey frame in source, held as alpha, into the colour image dest. */
    public int ImageProcessingFrame(Bitmap source, Bitmap dest, int mode)
    {
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++)
            grey[i] = (byte) (pixels[i] >>> 24);
        TestFrames.draw(grey, dest);
        return OK;
    }
}
