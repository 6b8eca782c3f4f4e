package com.Generic.NVRMobileV2.app.fragment;

import androidx.fragment.app.Fragment;

/**
 * Playback page of RemoteControlActivity; the pager shows only the live page, so it has no
 * content yet.
 */
public class RemotePlaybackFragment extends Fragment {
}
