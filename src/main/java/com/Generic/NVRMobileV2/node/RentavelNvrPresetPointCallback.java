/*
 * Callback delivering the array of preset point names.
 */
package com.Generic.NVRMobileV2.node;

public interface RentavelNvrPresetPointCallback {

    void onGetPresetPointNames(String names[]);
}
