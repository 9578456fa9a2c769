/*
 * Settings of the screen recording's audio encoder.
 */
package com.ixtefen.game.fcmobilevn;

import android.media.MediaFormat;

public class AudioEncodeConfig {
    final String codecName;
    final String mimeType;
    final int bitRate;
    final int sampleRate;
    final int channelCount;
    final int profile;

    public AudioEncodeConfig(String codecName, String mimeType, int bitRate, int sampleRate, int channelCount, int profile) {
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.profile = profile;
    }

    /**
     * For example, audio/mp4a-latm at 44100 Hz with 2 channels, profile 2 (AAC LC) and bit rate
     * 128000 gives a stereo AAC format. Sample rate and channel count go into the format's
     * creation, and the rest are set afterwards.
     */
    MediaFormat toFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
        // The AAC profile key is set whatever the mime type is.
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        return format;
    }
}
