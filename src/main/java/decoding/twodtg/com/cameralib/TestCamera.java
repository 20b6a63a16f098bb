/*
 * Acts as a camera that decodes one synthetic 832x640 image: StartCapture draws a white diagonal
 * on black, turns it into an opaque ARGB bitmap and passes only the bitmap to the decoder.
 * Opening, closing and focusing do nothing, and the trigger listener methods report through
 * Failed.
 */
package decoding.twodtg.com.cameralib;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;

class TestCamera extends ICamera {
    @Override
    protected void Open_Impl(Context context, SurfaceHolder holder, boolean flash, int DisplayOrientationDegrees, CameraImageSize CameraSize) throws CameraException, IOException {

    }

    @Override
    public void StartCapture() throws CameraException {
        // One grey byte per pixel, zero except the pixel at row r, column r; height 640 is below
        // width 832, so each such pixel stays in its row.
        byte[] data = new byte[this.Width()*this.Height()];
        int col=0;
        for (int row=0; row<this.Height(); row++) {
            data[row* this.Width() + col++]=(byte)0xff;
        }

        // The RGBA buffer and bitmap are allocated only when not yet set, then reused.
        if (rgb32==null)
            rgb32=new byte[data.length*4];
        for (int i=0; i<data.length; i++) {
            // Copies the grey value into the three colour bytes and sets alpha to 0xff.
            rgb32[i*4]=data[i]; rgb32[(i*4)+1]=data[i]; rgb32[(i*4)+2]=data[i]; rgb32[(i*4)+3]=(byte)0xff;
        }
        if (image==null) image = Bitmap.createBitmap(Width(), Height(), Bitmap.Config.ARGB_8888);
        image.copyPixelsFromBuffer(ByteBuffer.wrap(rgb32));
        decoder.OnFrame(null, image);
    }

    @Override
    protected void Close_Impl() {

    }

    @Override
    public void StartFindFocus() {

    }

    @Override
    public void setTriggerListener(TriggerListener triggerListener) {
         Failed("setTriggerListener");
    }

    @Override
    public void DestroyTriggerListener() {
        Failed("DestroyTriggerListener");
    }

    @Override
    public int Width() {
        return 832;
    }

    @Override
    public int Height() {
        return 640;
    }
}
