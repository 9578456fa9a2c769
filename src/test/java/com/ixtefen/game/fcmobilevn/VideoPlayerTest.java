/*
 * Drives VideoPlayer the way native code would, first beginLoad and then beginPlay. The VideoView
 * it adds to the game layout is found by type, and its listeners are fired by hand through
 * Robolectric's ShadowVideoView. loadedPlayer is the shared start: it loads a path, runs queued
 * work with idle(), checks the view got that path and fakes the prepared callback. Each test then
 * checks which native callbacks appear in nativeCalls(). The completion and error tests also check
 * that the layout ends with the children it had before.
 */
package com.ixtefen.game.fcmobilevn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.ea.ironmonkey.VideoPlayer;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;

/** The video overlay native code plays over the game surface. */
public class VideoPlayerTest extends GameTest {
    private ViewGroup gameLayout() {
        return activity.findViewById(R.id.mainlayout);
    }

    private VideoView videoView() {
        // Scans the layout's children and returns the first VideoView. Null means no view is
        // attached, which the skip test asserts after the player is torn down.
        for (int i = 0; i < gameLayout().getChildCount(); i++) {
            if (gameLayout().getChildAt(i) instanceof VideoView) return (VideoView) gameLayout().getChildAt(i);
        }
        return null;
    }

    private VideoPlayer loadedPlayer() {
        VideoPlayer player = new VideoPlayer();
        player.beginLoad("/sdcard/intro.mp4");
        // idle() runs before the lookup so any work beginLoad posted has run and the view is in
        // the layout.
        idle();
        ShadowVideoView video = Shadow.extract(videoView());
        assertEquals("/sdcard/intro.mp4", video.getVideoPath());
        // Fires the prepared callback by hand with a null MediaPlayer, so the player's handler
        // must not need that argument.
        video.getOnPreparedListener().onPrepared(null);
        return player;
    }

    @Test
    public void videoLoadsPlaysAndFinishes() {
        int childrenBefore = gameLayout().getChildCount();
        VideoPlayer player = loadedPlayer();
        assertTrue(nativeCalls().contains("VideoPlayer.onLoaded()"));

        player.beginPlay();
        idle();
        ShadowVideoView video = Shadow.extract(videoView());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        video.getOnCompletionListener().onCompletion(null);
        assertTrue(nativeCalls().contains("VideoPlayer.onFinished()"));
        // Completion must remove everything the player added, so the child count returns to its
        // value from before the load.
        assertEquals(childrenBefore, gameLayout().getChildCount());
    }

    @Test
    public void skippableVideoEndsOnATouch() {
        VideoPlayer player = loadedPlayer();
        player.setSkippable(true);
        player.beginPlay();
        idle();
        ImageView background = null;
        // The last ImageView child becomes the touch target; if none is found, background stays
        // null and the touch below throws.
        for (int i = 0; i < gameLayout().getChildCount(); i++) {
            if (gameLayout().getChildAt(i) instanceof ImageView) background = (ImageView) gameLayout().getChildAt(i);
        }
        // The MotionEvent is null, so the skip must happen without reading the event.
        background.onTouchEvent(null);
        assertTrue(nativeCalls().contains("VideoPlayer.onFinished()"));
        assertEquals(null, videoView());
    }

    @Test
    public void pauseAndResumeFollowTheActivity() {
        VideoPlayer player = loadedPlayer();
        player.beginPlay();
        idle();
        controller.pause();
        ShadowVideoView video = Shadow.extract(videoView());
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        controller.resume();
        assertEquals(ShadowVideoView.RESUME, video.getCurrentVideoState());
    }

    /** A failed video is handled by the player: it takes down its views without the system's dialog. */
    @Test
    public void errorReachesNativeAndEndsThePlayer() {
        int childrenBefore = gameLayout().getChildCount();
        loadedPlayer();
        // Returning true from onError tells VideoView the error is handled, which keeps it from
        // showing its own dialog; 1 and -1004 are passed as what and extra.
        assertTrue(Shadow.<ShadowVideoView>extract(videoView()).getOnErrorListener().onError(null, 1, -1004));
        assertTrue(nativeCalls().contains("VideoPlayer.onError()"));
        assertEquals(childrenBefore, gameLayout().getChildCount());
    }
}
