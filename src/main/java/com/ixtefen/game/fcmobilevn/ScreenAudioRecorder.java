/*
 * Records the screen, and the microphone when asked, into an MP4 file. The MediaProjection mirrors
 * the screen into a virtual display whose surface feeds the video encoder; an AudioRecord feeds
 * the AAC encoder; a muxer writes both tracks once their formats are known. All of it runs on one
 * worker thread from start until quit (or until the projection is stopped by the system or the
 * user), and the callback hears onStop, with the error if one ended the recording, from that
 * thread.
 */
package com.ixtefen.game.fcmobilevn;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class ScreenAudioRecorder {
    private static final String TAG = "ScreenAudioRecorder";
    private static final long TIMEOUT_US = 10000;

    public interface IRecordingCallback {
        void onStart();
        void onRecording(long presentationTimeUs);
        void onStop(Throwable error);
    }

    private final VideoEncodeConfig mVideoConfig;
    private final AudioEncodeConfig mAudioConfig;
    private final boolean mRecordAudio;
    private final int mDpi;
    private final MediaProjection mProjection;
    private final String mOutputPath;
    private final boolean mPermissionDialogJustShown;
    private IRecordingCallback mCallback;

    private volatile boolean mQuit;
    private Thread mWorker;
    private MediaCodec mVideoEncoder;
    private MediaCodec mAudioEncoder;
    private Surface mInputSurface;
    private VirtualDisplay mVirtualDisplay;
    private AudioRecord mAudioRecord;
    private MediaMuxer mMuxer;
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    private boolean mMuxerStarted;
    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            mQuit = true;
        }
    };

    /**
     * Audio is recorded only when recordAudio is true and an audio configuration is given. When the
     * capture permission dialog was just shown, recording starts half a second later, once the
     * dialog has left the screen.
     */
    public ScreenAudioRecorder(VideoEncodeConfig video, AudioEncodeConfig audio, boolean recordAudio, int dpi,
                               MediaProjection projection, String outputPath, boolean permissionDialogJustShown) {
        mVideoConfig = video;
        mAudioConfig = audio;
        mRecordAudio = recordAudio && audio != null;
        mDpi = dpi;
        mProjection = projection;
        mOutputPath = outputPath;
        mPermissionDialogJustShown = permissionDialogJustShown;
    }

    public void setCallback(IRecordingCallback callback) {
        mCallback = callback;
    }

    /**
     * onStarted runs on the main thread once the encoders and the virtual display are running.
     */
    public synchronized void start(final Runnable onStarted) {
        if (mWorker != null) {
            return;
        }
        mWorker = new Thread(TAG) {
            @Override
            public void run() {
                record(onStarted);
            }
        };
        mWorker.start();
    }

    public void quit() {
        mQuit = true;
    }

    private void record(Runnable onStarted) {
        Throwable error = null;
        try {
            if (mPermissionDialogJustShown) {
                SystemClock.sleep(500);
            }
            mProjection.registerCallback(mProjectionCallback, new Handler(Looper.getMainLooper()));
            prepareVideoEncoder();
            if (mRecordAudio) {
                prepareAudio();
            }
            mMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mVirtualDisplay = mProjection.createVirtualDisplay(TAG + "-display", mVideoConfig.width, mVideoConfig.height,
                    mDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mInputSurface, null, null);
            if (mCallback != null) {
                mCallback.onStart();
            }
            if (onStarted != null) {
                new Handler(Looper.getMainLooper()).post(onStarted);
            }
            while (!mQuit) {
                if (mRecordAudio) {
                    feedAudio(false);
                    drain(mAudioEncoder, false, false);
                }
                drain(mVideoEncoder, true, false);
            }
            mVideoEncoder.signalEndOfInputStream();
            if (mRecordAudio) {
                feedAudio(true);
                drain(mAudioEncoder, false, true);
            }
            drain(mVideoEncoder, true, true);
        } catch (Throwable t) {
            Log.e(TAG, "recording failed", t);
            error = t;
        } finally {
            Throwable releaseError = release();
            if (error == null) {
                error = releaseError;
            }
        }
        if (mCallback != null) {
            mCallback.onStop(error);
        }
    }

    private void prepareVideoEncoder() throws Exception {
        mVideoEncoder = MediaCodec.createByCodecName(mVideoConfig.codecName);
        mVideoEncoder.configure(mVideoConfig.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mVideoEncoder.createInputSurface();
        mVideoEncoder.start();
    }

    private void prepareAudio() throws Exception {
        int channelMask = mAudioConfig.channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int minBuffer = AudioRecord.getMinBufferSize(mAudioConfig.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mAudioConfig.sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer * 2, 8192));
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IllegalStateException("microphone unavailable");
        }
        mAudioEncoder = MediaCodec.createByCodecName(mAudioConfig.codecName);
        mAudioEncoder.configure(mAudioConfig.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mAudioEncoder.start();
        mAudioRecord.startRecording();
    }

    /**
     * Moves one buffer of microphone samples into the audio encoder, stamped with the time they
     * were read; the last one carries the end-of-stream flag.
     */
    private void feedAudio(boolean endOfStream) {
        int index = mAudioEncoder.dequeueInputBuffer(endOfStream ? TIMEOUT_US * 10 : 0);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = mAudioEncoder.getInputBuffer(index);
        int read = endOfStream ? 0 : Math.max(0, mAudioRecord.read(buffer, buffer.remaining()));
        mAudioEncoder.queueInputBuffer(index, 0, read, System.nanoTime() / 1000,
                endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    }

    /**
     * Takes what the encoder has produced into the muxer. Without endOfStream it returns as soon
     * as the encoder has nothing more; with it, it waits for the end-of-stream buffer (for at most
     * about a second). Output before the muxer has started (it waits for every track's format) is
     * dropped.
     */
    private void drain(MediaCodec encoder, boolean video, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int idleRounds = 0;
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++idleRounds > 100) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (video) {
                    mVideoTrack = mMuxer.addTrack(encoder.getOutputFormat());
                } else {
                    mAudioTrack = mMuxer.addTrack(encoder.getOutputFormat());
                }
                if (!mMuxerStarted && mVideoTrack >= 0 && (!mRecordAudio || mAudioTrack >= 0)) {
                    mMuxer.start();
                    mMuxerStarted = true;
                }
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && info.size > 0 && mMuxerStarted && data != null) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    mMuxer.writeSampleData(video ? mVideoTrack : mAudioTrack, data, info);
                    if (video && mCallback != null) {
                        mCallback.onRecording(info.presentationTimeUs);
                    }
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Releases everything in reverse order of creation and ends the projection; the first failure
     * is returned and the rest is still released.
     */
    private Throwable release() {
        Throwable error = null;
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
        if (mAudioRecord != null) {
            mAudioRecord.release();
        }
        for (MediaCodec codec : new MediaCodec[]{mVideoEncoder, mAudioEncoder}) {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException e) {
                    // not started
                }
                codec.release();
            }
        }
        if (mInputSurface != null) {
            mInputSurface.release();
        }
        if (mMuxer != null) {
            try {
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
            } catch (IllegalStateException e) {
                error = e;
            }
            mMuxer.release();
        }
        mProjection.unregisterCallback(mProjectionCallback);
        mProjection.stop();
        return error;
    }
}
