/*
 * Stand-in for the native side of VideoPlayer (libFIFAMobileNeon): records the three outcomes.
 */
package com.ixtefen.shadows;

import com.ea.ironmonkey.VideoPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoPlayer.class)
public class ShadowVideoPlayer {
    @Implementation protected void onLoaded() { NativeCalls.record("VideoPlayer.onLoaded"); }
    @Implementation protected void onError() { NativeCalls.record("VideoPlayer.onError"); }
    @Implementation protected void onFinished() { NativeCalls.record("VideoPlayer.onFinished"); }
}
