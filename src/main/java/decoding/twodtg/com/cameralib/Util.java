/*
 * Treats key code 0 as a trigger key only when either DolphinCT50Camera.isDolphinCT50Imager or
 * DolphinCamera.isDolphinImager returns true.
 */
package decoding.twodtg.com.cameralib;

public class Util {
    public static boolean isTriggerKey(int keyCode) {
        if (keyCode==0 && (DolphinCT50Camera.isDolphinCT50Imager() || DolphinCamera.isDolphinImager()))
            return true;
        else return false;
    }
}
