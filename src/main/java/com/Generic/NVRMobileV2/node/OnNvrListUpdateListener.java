/*
 * Callback contract for an NVR node being added to, removed from or changed in a list.
 */
package com.Generic.NVRMobileV2.node;

import com.rentavel.lib.cam.SixVr;

public interface OnNvrListUpdateListener {

    void onAddNvr(SixVr node);

    void onRemoveNvr(SixVr node);

    void onUpdateNvr(SixVr node);

}
