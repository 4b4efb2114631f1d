package com.qualerix.cameracompanion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStoreStub store;
    private MainActivity activity;

    @Before
    public void setUp() {
        // store is the MediaStoreStub that Host registered, used to read rows and their files.
        store = Host.install(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View child(int index) {
        // The content view's first child is the layout from onCreate. Indices follow its addView
        // order: 0 status, 1 connect, 2 record, 3 replace audio, 4 ratio, 5 rotation, 6 stop
        // motion.
        ViewGroup layout = (ViewGroup) activity.findViewById(android.R.id.content);
        return ((ViewGroup) layout.getChildAt(0)).getChildAt(index);
    }

    private String status() {
        return ((TextView) child(0)).getText().toString();
    }

    private void click(int index) {
        // performClick returns true only when a listener ran; idling then runs anything it posted.
        assertTrue(((Button) child(index)).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishWork() throws Exception {
        // The worker has one thread, so this empty task completes only after any job queued before
        // it. Idling afterwards runs the status update posted by runOnUiThread.
        activity.worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        // Both are granted, so click(1) goes straight to prepare without a request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        click(1);
    }

    @Test
    public void connectAsksForPermissionsThenRoutesTheHeadset() {
        click(1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Neither permission is granted yet, so both are asked for in the order connect lists
        // them.
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO},
                request.requestedPermissions);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Called directly, as the dialog would. The activity posts prepare, hence the idle.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("眼镜内置麦克风已连接 · 稳定收音 · robolectric", status());
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.getCommunicationDevice() != null);
    }

    @Test
    public void recordUsesTheMicrophoneUntilPressedAgain() {
        connect();
        click(2);
        MediaRecorder recorder = activity.recorder;
        assertEquals("正在录音", status());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertEquals(new File(app.getCacheDir(), "glasses.m4a").getPath(), shadowOf(recorder).getOutputPath());
        click(2);
        assertEquals("录音已保存", status());
        assertEquals("开始录音", ((Button) child(2)).getText().toString());
    }

    @Test
    public void replaceAudioPublishesTheVideoWithTheRecording() throws Exception {
        connect();
        click(2);
        // Read before the second click, which stops the recorder and clears the field.
        String recording = shadowOf(activity.recorder).getOutputPath();
        click(2);
        // Stands in for the recorded audio: bytes 7, 7, 7 in the file and as the extractor's audio
        // track.
        Host.recorded(recording, new byte[] {7, 7, 7});
        // Picked video: track bytes 1 to 4, old audio 9, 9, rotation 90.
        Uri video = Host.addVideo(app.getContentResolver(), store, new byte[] {1, 2, 3, 4}, new byte[] {9, 9}, 90);

        click(3);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
        finishWork();

        // rows keeps insertion order and the source row is removed, as asserted below, so the
        // first key is the new output.
        Uri output = store.rows.keySet().iterator().next();
        assertEquals("已保存 " + output, status());
        ContentValues row = store.rows.get(output);
        assertEquals(0, (int) row.getAsInteger(MediaStore.Video.Media.IS_PENDING));
        assertEquals("DCIM/QualerixCamera", row.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        // The published file holds the video track followed by the recording's audio; the old
        // audio 9, 9 is not in it.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 7, 7, 7}, Files.readAllBytes(store.file(output).toPath()));
        assertFalse(store.rows.containsKey(video));
        // The recording file is gone after a successful replacement.
        assertFalse(new File(recording).exists());
    }

    @Test
    public void replaceAudioWithoutARecordingShowsTheError() throws Exception {
        // No recording was made, so the job fails. The single row left is the picked video, so no
        // pending output remains.
        Uri video = Host.addVideo(app.getContentResolver(), store, new byte[] {1}, new byte[] {2}, 0);
        click(3);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(video));
        finishWork();
        assertEquals("失败: missing track", status());
        assertEquals(1, store.rows.size());
    }

    @Test
    public void stopMotionEncodesThePickedStills() throws Exception {
        ((Spinner) child(4)).setSelection(2);
        ((Spinner) child(5)).setSelection(1);
        ClipData stills = ClipData.newRawUri("stills", still(Color.RED));
        stills.addItem(new ClipData.Item(still(Color.BLUE)));

        click(6);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Intent picked = new Intent();
        picked.setClipData(stills);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        finishWork();

        Uri output = store.rows.keySet().iterator().next();
        assertEquals("已保存 " + output, status());
        assertEquals(0, (int) store.rows.get(output).getAsInteger(MediaStore.Video.Media.IS_PENDING));
        byte[] video = Files.readAllBytes(store.file(output).toPath());
        // One 720x720 YUV 4:2:0 frame is 720*720*3/2 = 777600 bytes. The stub encoder passes input
        // through, so the file is raw frames. Six frames come from two stills, with red's luma 82
        // first and blue's 41 at frame 3, so each still fills three frames.
        int frame = 720 * 720 * 3 / 2;
        assertEquals(6 * frame, video.length);
        assertEquals(82, video[0]);
        assertEquals(41, video[3 * frame]);
    }

    private Uri still(int color) throws Exception {
        // A 40x30 still in one solid color, saved as PNG in the cache and returned as a file Uri.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("still", ".png", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
