/*
 * STAND-IN for MobTech's SMSSDK (cn.smssdk), an SMS verification service that cannot be had here:
 * told how each request ended.
 */
package cn.smssdk;

public abstract class EventHandler {
    /**
     * @param result {@link SMSSDK#RESULT_COMPLETE} or {@link SMSSDK#RESULT_ERROR}
     * @param data on an error, the Throwable that says why
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
