/*
 * Callback receiving the remote display state parsed from an NVR reply.
 */
package com.Generic.NVRMobileV2.node;

public interface RentavelRemoteNvrStateListener {

    void onStateUpdate(int screenMode, boolean mute, boolean fullScreen, boolean sequential, boolean ptzSupport, boolean audioSupport);

}
