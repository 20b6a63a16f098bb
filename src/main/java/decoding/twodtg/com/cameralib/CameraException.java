/*
 * A checked exception that carries only a message, with no cause.
 */
package decoding.twodtg.com.cameralib;

/**
 * Thrown by ICamera and every back end when the camera can't be opened or used.
 */
public class CameraException extends Exception
{
    public CameraException(String message)
    {
        super(message);
    }
}
