/*
 * Test frames for the device SDK stand-ins in stubs/: 832x640 8-bit grey images, each one
 * different from the one before, so a decoder can tell them apart.
 */
package sdkstub;

import android.graphics.Bitmap;

public final class TestFrames
{
    public static final int WIDTH = 832;
    public static final int HEIGHT = 640;

    private static int count = 0;

    private TestFrames()
    {
    }

    /** Fills frame with the next test frame: a grey ramp that moves on by 16 levels each time. */
    public static synchronized void next(byte[] frame)
    {
        int shift = 16 * count++;
        for (int i = 0; i < frame.length; i++)
            frame[i] = (byte) (i % WIDTH + i / WIDTH + shift);
    }

    /** Draws grey bytes, one a pixel, into target as opaque grey pixels. */
    public static void draw(byte[] grey, Bitmap target)
    {
        int[] pixels = new int[grey.length];
        for (int i = 0; i < grey.length; i++)
        {
            int g = grey[i] & 0xff;
            pixels[i] = 0xff000000 | (g << 16) | (g << 8) | g;
        }
        target.setPixels(pixels, 0, target.getWidth(), 0, 0, target.getWidth(), target.getHeight());
    }
}
