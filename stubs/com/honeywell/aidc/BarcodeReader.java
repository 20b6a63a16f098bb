/*
 * Stand-in for the barcode reader of the Honeywell AIDC device SDK, which no registry serves:
 * captureImage gives the 832x640 grey test frames of sdkstub.TestFrames instead of the imager's.
 */
package com.honeywell.aidc;

import android.graphics.Bitmap;

import sdkstub.TestFrames;

public class BarcodeReader
{
    private boolean claimed = false;
    private boolean closed = false;

    BarcodeReader()
    {
    }

    public void claim()
    {
        claimed = true;
    }

    public void release()
    {
        claimed = false;
    }

    public void close()
    {
        claimed = false;
        closed = true;
    }

    /** A new bitmap of the next test frame. */
    public Bitmap captureImage()
    {
        byte[] frame = new byte[TestFrames.WIDTH * TestFrames.HEIGHT];
        TestFrames.next(frame);
        Bitmap image = Bitmap.createBitmap(TestFrames.WIDTH, TestFrames.HEIGHT, Bitmap.Config.ARGB_8888);
        TestFrames.draw(frame, image);
        return image;
    }
}
