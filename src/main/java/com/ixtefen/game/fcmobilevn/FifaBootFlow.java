/*
 * The boot screens shown over the game while native code starts: the logo video (raw/logo), then
 * the looping loading video (raw/loading) until native code stops it, and the warning and update
 * popups native code sends (layouts dolphin_update_required / dolphin_update_suggested), whose
 * buttons are reported back to native code. Native code may call in from any thread; the views
 * are only touched on the UI thread.
 */
package com.ixtefen.game.fcmobilevn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

public class FifaBootFlow {
    private static final String TAG = "FifaBootFlow";

    private static Activity sActivity;
    private static View sVideoLayout;
    private static VideoView sVideoView;
    private static volatile boolean sVideoCompleted = false;
    private static boolean sPlayingLoadingVideo = false;
    private static Dialog sPopup;

    /**
     * Plays the logo video over the game surface; when it ends, IsVideoCompleted turns true and
     * the loading video loops until StopLoadingVideo. A video that cannot play counts as done and
     * its overlay goes away.
     */
    public static void ShowVideo(Activity activity, final Context context) {
        sActivity = activity;
        sVideoCompleted = false;
        sVideoLayout = activity.getLayoutInflater().inflate(R.layout.video, null);
        activity.addContentView(sVideoLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sVideoView = sVideoLayout.findViewById(R.id.bootflowVideo);
        sVideoView.setZOrderMediaOverlay(true);
        sVideoView.setOnCompletionListener(player -> {
            if (!sPlayingLoadingVideo) {
                sVideoCompleted = true;
                play(context, R.raw.loading, true);
            }
        });
        sVideoView.setOnErrorListener((player, what, extra) -> {
            Log.e(TAG, "boot video failed: what=" + what + " extra=" + extra);
            sVideoCompleted = true;
            removeVideo();
            return true;
        });
        play(context, R.raw.logo, false);
    }

    private static void play(Context context, int rawId, final boolean loop) {
        sPlayingLoadingVideo = loop;
        sVideoView.setOnPreparedListener(player -> player.setLooping(loop));
        sVideoView.setVideoURI(Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId));
        sVideoView.start();
    }

    private static void removeVideo() {
        if (sVideoView != null) {
            sVideoView.stopPlayback();
            ((ViewGroup) sVideoLayout.getParent()).removeView(sVideoLayout);
            sVideoView = null;
            sVideoLayout = null;
        }
    }

    public static void PauseVideo() {
        if (sVideoView != null && sVideoView.isPlaying()) {
            sVideoView.pause();
        }
    }

    public static void ResumeVideo() {
        if (sVideoView != null && !sVideoView.isPlaying()) {
            sVideoView.start();
        }
    }

    public static void StopLoadingVideo() {
        if (sActivity == null) {
            return;
        }
        sActivity.runOnUiThread(() -> {
            sVideoCompleted = true;
            removeVideo();
        });
    }

    public static boolean IsVideoCompleted() {
        return sVideoCompleted;
    }

    /**
     * With the link box, the popup shows the message and link under the body and stays up until
     * native code dismisses it; OK opens the link. Without it, OK and Cancel both close the popup.
     * Each button is reported to native code.
     */
    public static void SendWarningPopup(final FifaMainActivity activity, final String title, final String body,
                                        final boolean useLinkBox, final String message, final String linkUrl) {
        activity.runOnUiThread(() -> {
            dismissPopup();
            View content = activity.getLayoutInflater().inflate(
                    useLinkBox ? R.layout.dolphin_update_required : R.layout.dolphin_update_suggested, null);
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(content);
            dialog.setCancelable(false);
            if (useLinkBox) {
                ((TextView) content.findViewById(R.id.updateRequiredTitle)).setText(title);
                ((TextView) content.findViewById(R.id.updateRequiredText)).setText(body + "\n\n" + message + "\n" + linkUrl);
                content.findViewById(R.id.okButton).setOnClickListener(v -> {
                    activity.NativeDolphinOkClicked();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
                });
            } else {
                ((TextView) content.findViewById(R.id.updateSuggestedTitle)).setText(title);
                ((TextView) content.findViewById(R.id.updateSuggestedText)).setText(body);
                content.findViewById(R.id.okButton).setOnClickListener(v -> {
                    dismissPopup();
                    activity.NativeDolphinOkClicked();
                });
                content.findViewById(R.id.cancelButton).setOnClickListener(v -> {
                    dismissPopup();
                    activity.NativeDolphinCancelClicked();
                });
            }
            sPopup = dialog;
            dialog.show();
        });
    }

    public static void DismissDolphinPopup(FifaMainActivity activity) {
        activity.runOnUiThread(FifaBootFlow::dismissPopup);
    }

    private static void dismissPopup() {
        if (sPopup != null) {
            sPopup.dismiss();
            sPopup = null;
        }
    }
}
