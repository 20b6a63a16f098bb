/*
 * Callback receiving a trigger's pressed state as a boolean.
 */
package decoding.twodtg.com.cameralib;

public interface TriggerListener {
    void TriggerEvent(boolean pressed);
}
