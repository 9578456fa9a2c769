/*
 * Settings of the screen recording's video encoder.
 */
package com.ixtefen.game.fcmobilevn;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Holds the values exactly as passed, with no checks; ScreenAudioRecorder reads the
 * package-private fields directly, with width and height sizing its virtual display and codecName
 * picking the encoder by name, then configures that encoder with toFormat.
 */
public class VideoEncodeConfig {
    final int width;
    final int height;
    final int bitrate;
    final int framerate;
    final int iframeInterval;
    final String codecName;
    final String mimeType;
    final MediaCodecInfo.CodecProfileLevel codecProfileLevel;

    public VideoEncodeConfig(int width, int height, int bitrate, int framerate, int iframeInterval,
                             String codecName, String mimeType, MediaCodecInfo.CodecProfileLevel codecProfileLevel) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.framerate = framerate;
        this.iframeInterval = iframeInterval;
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.codecProfileLevel = codecProfileLevel;
    }

    /**
     * The encoder reads its frames from an input surface; a profile and level are set only when
     * one was chosen.
     */
    MediaFormat toFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // Surface input is what lets ScreenAudioRecorder call createInputSurface after configure,
        // so the virtual display draws its frames straight into the encoder.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval);
        // A zero profile or level counts as not chosen: a fresh CodecProfileLevel, whose fields
        // start at 0, sets neither key and leaves the choice to the encoder.
        if (codecProfileLevel != null && codecProfileLevel.profile != 0 && codecProfileLevel.level != 0) {
            format.setInteger(MediaFormat.KEY_PROFILE, codecProfileLevel.profile);
            format.setInteger(MediaFormat.KEY_LEVEL, codecProfileLevel.level);
        }
        return format;
    }
}
