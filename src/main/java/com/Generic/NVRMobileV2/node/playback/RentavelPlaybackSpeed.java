/*
 * Seven playback speed steps, ordered from SLOW_4 through NORMAL to FAST_16.
 */
package com.Generic.NVRMobileV2.node.playback;

public enum RentavelPlaybackSpeed {
    SLOW_4,
    SLOW_2,
    NORMAL,
    FAST_2,
    FAST_4,
    FAST_8,
    FAST_16
}
