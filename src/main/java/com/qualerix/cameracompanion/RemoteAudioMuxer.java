/*
 * Replaces the audio of a MediaStore video with samples from a local audio file and publishes the
 * result as a new MP4 under DCIM. replaceAudio reads the source rotation, creates a pending output
 * entry, and muxes the source's video track and the file's audio track into it with find, duration
 * and copy. On a muxing error the output entry is deleted and the error rethrown; after success
 * the source video and the audio file are deleted and the output is made visible.
 */
package com.qualerix.cameracompanion;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

final class RemoteAudioMuxer {
    static Uri replaceAudio(ContentResolver resolver, Uri videoUri, File audioFile,
            String outputName) throws Exception {
        // Rotation is read in a separate pass; any failure leaves 0, which means no orientation
        // hint is set.
        int rotation = 0;
        try (MediaMetadataRetriever meta = new MediaMetadataRetriever();
             ParcelFileDescriptor input = resolver.openFileDescriptor(videoUri, "r")) {
            meta.setDataSource(input.getFileDescriptor());
            String value = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (value != null) rotation = Integer.parseInt(value);
        } catch (Exception ignored) {}

        Uri output = createPending(resolver, outputName);

        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try (ParcelFileDescriptor videoFd = resolver.openFileDescriptor(videoUri, "r");
             ParcelFileDescriptor outputFd = resolver.openFileDescriptor(output, "w")) {
            videoExtractor.setDataSource(videoFd.getFileDescriptor());
            audioExtractor.setDataSource(audioFile.getAbsolutePath());
            muxer = new MediaMuxer(outputFd.getFileDescriptor(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoIn = find(videoExtractor, "video/");
            // The source's own audio track is not copied; its index is kept only to read its
            // duration.
            int droppedVideoAudio = find(videoExtractor, "audio/");
            int audioIn = find(audioExtractor, "audio/");
            if (videoIn < 0 || audioIn < 0) throw new IOException("missing track");
            int videoOut = muxer.addTrack(videoExtractor.getTrackFormat(videoIn));
            int audioOut = muxer.addTrack(audioExtractor.getTrackFormat(audioIn));
            // The longer of the video and old-audio durations, or Long.MAX_VALUE when a duration
            // is missing. For example, video 10.0 s and old audio 10.2 s give 10,200,000 µs, so a
            // replacement sample at 10,250,000 µs ends the audio copy.
            long expectedDuration = duration(videoExtractor, videoIn);
            if (droppedVideoAudio >= 0) {
                expectedDuration = Math.max(expectedDuration,
                        duration(videoExtractor, droppedVideoAudio));
            }
            // The orientation hint and both addTrack calls must happen before start.
            if (rotation != 0) muxer.setOrientationHint(rotation);
            muxer.start();
            // The tracks are written one after another, the whole video first and then the audio,
            // not interleaved.
            copy(videoExtractor, videoIn, muxer, videoOut, Long.MAX_VALUE);
            // Replacement audio is cut off at the original recording's length.
            copy(audioExtractor, audioIn, muxer, audioOut, expectedDuration);
            muxer.stop();
        } catch (Exception error) {
            // Removes the partial output entry so a failed run leaves no pending file behind.
            resolver.delete(output, null, null);
            throw error;
        } finally {
            // Released on failure too, so a failed run holds no extractor or muxer.
            videoExtractor.release();
            audioExtractor.release();
            if (muxer != null) muxer.release();
        }

        // The source is deleted only after a successful mux; the count is logged and not checked.
        int deleted = resolver.delete(videoUri, null, null);
        Log.i("RemoteAudioMuxer",
                "source delete count=" + deleted + " uri=" + videoUri);
        publish(resolver, output);
        audioFile.delete();
        return output;
    }

    /**
     * A new MP4 entry in DCIM/QualerixCamera, pending until publish; StopMotionEncoder's output
     * is created the same way.
     */
    static Uri createPending(ContentResolver resolver, String outputName) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, outputName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/QualerixCamera");
        // Keeps the new entry pending until the caller's work is done.
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        Uri output = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (output == null) throw new IOException("create output failed");
        return output;
    }

    static void publish(ContentResolver resolver, Uri output) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        resolver.update(output, values, null, null);
    }

    /**
     * Index of the first track whose MIME type starts with the prefix, or -1 if none does.
     */
    static int find(MediaExtractor ex, String prefix) {
        for (int i = 0; i < ex.getTrackCount(); i++) {
            String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) return i;
        }
        return -1;
    }
    /**
     * Long.MAX_VALUE stands in for an unknown duration, so copy then applies no time limit.
     */
    static long duration(MediaExtractor ex, int track) {
        MediaFormat format = ex.getTrackFormat(track);
        return format.containsKey(MediaFormat.KEY_DURATION)
                ? format.getLong(MediaFormat.KEY_DURATION)
                : Long.MAX_VALUE;
    }
    /**
     * Copies samples from the start of the track until the extractor runs out or a sample's time
     * exceeds maximumTimeUs; a sample exactly at the limit is still written.
     */
    static void copy(MediaExtractor ex, int track, MediaMuxer muxer,
            int outTrack, long maximumTimeUs) {
        ex.selectTrack(track);
        ex.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // One direct buffer of 4 MiB is reused for every sample; clear resets it before each read.
        ByteBuffer buffer = ByteBuffer.allocateDirect(4 * 1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            buffer.clear();
            int size = ex.readSampleData(buffer, 0);
            long time = ex.getSampleTime();
            if (size < 0 || time < 0 || time > maximumTimeUs) break;
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = time;
            // Only the sync flag is carried over, as the muxer's key-frame flag; other sample
            // flags are dropped.
            info.flags = (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(outTrack, buffer, info);
            ex.advance();
        }
        // Unselected so a later copy on the same extractor reads only its own track.
        ex.unselectTrack(track);
    }
}
