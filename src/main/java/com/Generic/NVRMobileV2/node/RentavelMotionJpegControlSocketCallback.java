/*
 * Receives the control socket's session ID, image-update indexes, check ends and closure.
 */
package com.Generic.NVRMobileV2.node;

public interface RentavelMotionJpegControlSocketCallback {
    void onSessionId(int sessionID);
    void onImageUpdateAvailable(int index);
    void onImageCheckEnd();
    void onSocketClosed();
}
