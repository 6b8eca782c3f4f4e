/*
 * Receives each valid node found by discovery, called on the receiver thread.
 */
package com.Generic.NVRMobileV2.autodiscovery;

public interface RentavelAutoDiscoveryListener {
	public void onNodeDiscovered (RentavelAutoDiscoveredNode node);
}
