/*
 * Callback reporting a new event log for an NVR with its event bit.
 */
package com.Generic.NVRMobileV2.node;

public interface RentavelNvrEventLogCallback {
    void onNewEventLog(RentavelNvr nvr, int eventBit);
}
