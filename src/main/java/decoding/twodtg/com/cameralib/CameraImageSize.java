/*
 * A mutable pixel width and height pair; the tests pass 320x240 and read the same preview size
 * back from the camera.
 */
package decoding.twodtg.com.cameralib;

/**
 * Preview size a caller may ask PhoneCamera for in Open; null there picks one.
 */
public class CameraImageSize
{
    public int width;
    public int height;

    public CameraImageSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
