/*
 * Stand-in for the bitmap holder of the Honeywell decode manager SDK, which no registry serves:
 * it carries the bitmap that ImagingManager.doImageAction fills.
 */
package com.honeywell.decodemanager.barcode;

import android.graphics.Bitmap;

public class BitmapParcel
{
    private Bitmap bitmap;

    public BitmapParcel(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    /** Lets go of the bitmap; its owner recycles it. */
    public void releaseBitmap()
    {
        bitmap = null;
    }
}
