/*
 * Turns a list of compressed still images into an H.264 MP4 in which each still holds for several
 * video frames. encode sets up the encoder and muxer, then sends each image through prepare
 * (rotate and crop to the output size) and toYuv (convert to the encoder's raw YUV layout). It
 * pushes each image to the codec with queue and pulls finished output with drain. The muxer track
 * only exists after drain sees the encoder's output format, so the track index and the started
 * flag pass between calls through DrainResult.
 */
package com.qualerix.cameracompanion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.ParcelFileDescriptor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * Has only static helpers; the private constructor stops anyone from creating an instance.
 */
final class StopMotionEncoder {
    private static final int FRAME_RATE = 6;
    /**
     * At 6 fps, three copies give each still 0.5 s, so the video advances two stills per second.
     */
    private static final int EACH_FRAME_COUNT = 3;
    /**
     * Asks for a key frame every second, which is every 6 frames at this rate.
     */
    private static final int I_FRAME_INTERVAL_SECONDS = 1;
    private static final int BIT_RATE = 2_600_000;

    private StopMotionEncoder() {
    }

    /**
     * The descriptor is not closed here, so the caller keeps ownership of it. With an empty list,
     * only the end-of-stream buffer is queued.
     */
    static void encode(List<byte[]> frames, int rotation, String aspectRatio, ParcelFileDescriptor output) throws Exception {
        int[] size = outputSize(aspectRatio);
        int width = size[0];
        int height = size[1];
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaMuxer muxer = null;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean muxerStarted = false;
        int track = -1;
        int encodedFrames = 0;
        try {
            // The format picked here must also be passed to toYuv so that the byte layout matches
            // what the codec was told.
            int colorFormat = chooseColorFormat(codec);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            muxer = new MediaMuxer(output.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            codec.start();
            for (byte[] frame : frames) {
                Bitmap bitmap = prepare(frame, rotation, width, height);
                byte[] input = toYuv(bitmap, colorFormat);
                // The pixels now live in the YUV array, so the bitmap is freed at once rather than
                // at the end.
                bitmap.recycle();
                // Each still is repeated so it stays on screen for several video frames
                for (int repeat = 0; repeat < EACH_FRAME_COUNT; repeat++) {
                    // The time comes from the running frame count, not from the still's position
                    // in the list. For example, the 5th encoded frame (count 4) gets 4 * 1000000 /
                    // 6 = 666666 µs.
                    queue(codec, input, encodedFrames * 1_000_000L / FRAME_RATE, 0);
                    encodedFrames++;
                    // A non-blocking drain after each input keeps output buffers moving so that
                    // queue can get free input buffers.
                    DrainResult drained = drain(codec, muxer, track, muxerStarted, info, false);
                    track = drained.track;
                    muxerStarted = drained.started;
                }
            }
            // An empty buffer that carries the end-of-stream flag tells the encoder to flush. The
            // blocking drain that follows runs until that flag comes back out.
            queue(codec, new byte[0], encodedFrames * 1_000_000L / FRAME_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            DrainResult drained = drain(codec, muxer, track, muxerStarted, info, true);
            track = drained.track;
            muxerStarted = drained.started;
            // Stopped here so that a failed stop, which leaves the MP4 unfinished, reaches the
            // caller.
            if (muxerStarted) {
                muxer.stop();
                muxerStarted = false;
            }
        } finally {
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
            // A muxer still started here is on a failure path, where stop is only tried so that
            // the first error is the one reported; one that never started only gets release.
            if (muxerStarted) {
                try {
                    muxer.stop();
                } catch (Exception ignored) {
                }
            }
            if (muxer != null) muxer.release();
        }
    }

    // Prefers planar YUV420, then semi-planar, otherwise falls back to the flexible format
    static int chooseColorFormat(MediaCodec codec) {
        // The fallback starts as the flexible format and becomes semi-planar only if the codec
        // lists it.
        int fallback = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        int[] formats = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats;
        for (int format : formats) {
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                return format;
            }
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                fallback = format;
            }
        }
        return fallback;
    }

    /**
     * Returns {width, height}. Any other value, null included, gives landscape 1280x720, because
     * equals is called on the literal.
     */
    static int[] outputSize(String aspectRatio) {
        if ("9:16".equals(aspectRatio)) {
            return new int[] {720, 1280};
        }
        if ("3:4".equals(aspectRatio)) {
            return new int[] {720, 960};
        }
        if ("1:1".equals(aspectRatio)) {
            return new int[] {720, 720};
        }
        if ("4:3".equals(aspectRatio)) {
            return new int[] {960, 720};
        }
        return new int[] {1280, 720};
    }

    static Bitmap prepare(byte[] source, int rotation, int targetWidth, int targetHeight) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
        Matrix rotate = new Matrix();
        rotate.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotate, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        // Takes the larger ratio so the image covers the whole frame and the overflow is cropped.
        // Example: 3000x4000 into 720x1280 gives max(0.24, 0.32) = 0.32, which yields 960x1280,
        // drawn at x = -120 so 120 px are cut off each side.
        float scale = Math.max(
                (float) targetWidth / rotated.getWidth(),
                (float) targetHeight / rotated.getHeight()
        );
        int scaledWidth = Math.round(rotated.getWidth() * scale);
        int scaledHeight = Math.round(rotated.getHeight() * scale);
        Bitmap scaled = Bitmap.createScaledBitmap(rotated, scaledWidth, scaledHeight, true);
        if (scaled != rotated) {
            rotated.recycle();
        }
        Bitmap frame = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        // The black fill shows only where rounding leaves the scaled image a pixel short of the
        // target.
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(
                scaled,
                (targetWidth - scaledWidth) / 2.0f,
                (targetHeight - scaledHeight) / 2.0f,
                null
        );
        scaled.recycle();
        return frame;
    }

    // RGB to YUV420; semi-planar interleaves U and V, otherwise U and V are separate planes
    static byte[] toYuv(Bitmap bitmap, int colorFormat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // For 720x1280, frameSize is 921600 and the array holds 1382400 bytes. U starts at 921600
        // and, in planar mode, V starts at 1152000.
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[frameSize * 3 / 2];
        int uIndex = frameSize;
        int vIndex = frameSize + frameSize / 4;
        boolean semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        int yIndex = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                int red = (pixel >> 16) & 0xff;
                int green = (pixel >> 8) & 0xff;
                int blue = pixel & 0xff;
                // These are the usual integer BT.601 studio-range coefficients: Y lands in 16 to
                // 235, and U and V center on 128.
                int yValue = ((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16;
                int uValue = ((-38 * red - 74 * green + 112 * blue + 128) >> 8) + 128;
                int vValue = ((112 * red - 94 * green - 18 * blue + 128) >> 8) + 128;
                yuv[yIndex++] = (byte) clamp(yValue);
                // Chroma is taken from the top-left pixel of each 2x2 block, not averaged, which
                // gives a quarter-size chroma plane per channel.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    if (semiPlanar) {
                        yuv[uIndex++] = (byte) clamp(uValue);
                        yuv[uIndex++] = (byte) clamp(vValue);
                    } else {
                        yuv[uIndex++] = (byte) clamp(uValue);
                        yuv[vIndex++] = (byte) clamp(vValue);
                    }
                }
            }
        }
        return yuv;
    }

    /**
     * Keeps values in byte range before the cast, so out-of-range results do not wrap.
     */
    static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    static void queue(MediaCodec codec, byte[] data, long timestampUs, int flags) throws Exception {
        while (true) {
            // Waits up to 10 ms per try and retries with no limit until an input buffer frees up.
            int index = codec.dequeueInputBuffer(10_000L);
            if (index < 0) {
                continue;
            }
            ByteBuffer buffer = codec.getInputBuffer(index);
            ((Buffer) buffer).clear();
            if (data.length > 0) {
                buffer.put(data);
            }
            // A zero-length buffer is valid here; the end-of-stream marker depends on it.
            codec.queueInputBuffer(index, 0, data.length, timestampUs, flags);
            return;
        }
    }

    static DrainResult drain(
            MediaCodec codec,
            MediaMuxer muxer,
            int track,
            boolean started,
            MediaCodec.BufferInfo info,
            boolean endOfStream
    ) throws Exception {
        while (true) {
            // In mid-stream it polls without waiting and returns once nothing is ready. At end of
            // stream it waits in 10 ms steps until the end-of-stream buffer appears.
            int index = codec.dequeueOutputBuffer(info, endOfStream ? 10_000L : 0L);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return new DrainResult(track, started);
                }
                continue;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format arrives once, before any encoded frame, so the track is added
                // and the muxer started before any sample is written.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                started = true;
                continue;
            }
            if (index < 0) {
                continue;
            }
            ByteBuffer output = codec.getOutputBuffer(index);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // Codec-config data is dropped because the muxer already takes that setup from the
                // output format.
                info.size = 0;
            }
            if (info.size > 0 && started) {
                ((Buffer) output).position(info.offset);
                ((Buffer) output).limit(info.offset + info.size);
                muxer.writeSampleData(track, output, info);
            }
            boolean complete = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // The flag is read before release because the buffer and its info may be reused
            // afterward.
            codec.releaseOutputBuffer(index, false);
            if (complete) {
                return new DrainResult(track, started);
            }
        }
    }

    /**
     * Java passes the caller's locals by value, so drain returns the possibly updated track index
     * and started flag in this holder.
     */
    static final class DrainResult {
        final int track;
        final boolean started;

        DrainResult(int track, boolean started) {
            this.track = track;
            this.started = started;
        }
    }
}
