/*
 * Host callbacks a live-view fragment uses to ask whether sliding is active and report panomorp
 * mode.
 */
package com.Generic.NVRMobileV2.components;

public interface RentavelLiveFragmentCallback {
	public boolean IsSliding ();
	public void setPanomorp (boolean panomorp);
}
