/*
 * Stand-in for the phone's parts that Robolectric lacks, for the start command and the tests,
 * never for src/main: an H.264 encoder that passes its input through, a Bluetooth SCO glasses
 * headset (output and input) in the AudioManager, the MediaStore provider (MediaStoreStub), and
 * the media extractor's tracks for videos in that provider and for the microphone's recording.
 */
package com.qualerix.cameracompanion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

final class Host {
    private static final int LARGEST_FRAME = 1280 * 720 * 3 / 2;

    private Host() {
    }

    static MediaStoreStub install(Application app) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(LARGEST_FRAME, LARGEST_FRAME, (in, out) -> out.put(in)));
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        audio.setAvailableCommunicationDevices(List.of(headset()));
        audio.setInputDevices(List.of(headset()));
        MediaStoreStub store = Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        DataSource.setFileDescriptorTransform((fd, offset) -> store.opened.getOrDefault(fd, fd + "@" + offset));
        return store;
    }

    private static AudioDeviceInfo headset() {
        return AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
    }

    /**
     * A video in the MediaStore stand-in: its file holds both tracks' bytes, which the extractor
     * serves as one sample a track, and its metadata holds the rotation.
     */
    static Uri addVideo(ContentResolver resolver, MediaStoreStub store, byte[] video, byte[] audio,
            int rotation) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "glasses_" + System.nanoTime() + ".mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/Camera");
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        File file = store.file(uri);
        write(file, video, audio);
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280), video);
        ShadowMediaExtractor.addTrack(source, audioFormat(), audio);
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
        return uri;
    }

    /**
     * What the glasses' microphone recorded to path: the file gets the bytes and the extractor
     * serves them as its only audio track, in place of what an earlier recording there registered.
     */
    static void recorded(String path, byte[] audio) throws IOException {
        write(new File(path), audio);
        DataSource source = DataSource.toDataSource(path);
        Map<DataSource, ?> tracks = ReflectionHelpers.getStaticField(ShadowMediaExtractor.class, "tracksMap");
        tracks.remove(source);
        ShadowMediaExtractor.addTrack(source, audioFormat(), audio);
    }

    private static MediaFormat audioFormat() {
        return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
    }

    private static void write(File file, byte[]... parts) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) out.write(part);
        }
    }
}
