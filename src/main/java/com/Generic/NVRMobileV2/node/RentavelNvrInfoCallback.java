/*
 * Callback delivering a device's brand, name and firmware version strings.
 */
package com.Generic.NVRMobileV2.node;

public interface RentavelNvrInfoCallback {
    void onDeviceInfo(String brand, String name, String firmwareVersion);
}
