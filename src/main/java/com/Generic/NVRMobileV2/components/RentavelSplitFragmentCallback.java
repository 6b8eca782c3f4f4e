/*
 * Host callbacks for a split view: channel selection, per-channel dewarp and PTZ toggles, the
 * selected view index, a stop hook, and a sliding query.
 */
package com.Generic.NVRMobileV2.components;

import com.Generic.NVRMobileV2.node.RentavelNvr;

public interface RentavelSplitFragmentCallback {
	public void onChannelSelected (int channel);
	public void onDewarp (boolean status, RentavelNvr Nvr, int ch);
	public void onOpenPTZ (boolean status, RentavelNvr Nvr, int ch);

	public int getSelectView ();
	public void setSelectView (int view);
	public void onStopSetDefault();
	public boolean IsSliding ();
}
