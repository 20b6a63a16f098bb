/*
 * Callback for each captured frame, as raw bytes or bitmap; true ends capture.
 */
package decoding.twodtg.com.cameralib;

import android.graphics.Bitmap;

public interface FrameDecoder
{
    public boolean OnFrame( final byte[] yuvFrame, Bitmap image );
}
