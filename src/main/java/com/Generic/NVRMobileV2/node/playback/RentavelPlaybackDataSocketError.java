/*
 * Kinds of failure the data socket passes to onDataSocketError.
 */
package com.Generic.NVRMobileV2.node.playback;

public enum RentavelPlaybackDataSocketError {
    Unknown,
    Network,
    InvalidInfo
}
