/*
 * The launcher screen. It connects the glasses' microphone through BluetoothMicRouter, records
 * from it, replaces a picked video's audio with that recording through RemoteAudioMuxer and turns
 * picked stills into a stop-motion video through StopMotionEncoder. Muxing and encoding run on
 * one worker thread; every result shows in the status line on the UI thread.
 */
package com.qualerix.cameracompanion;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Request codes: PERMISSIONS tags the permission request made by connect, while PICK_VIDEO and
     * PICK_IMAGES choose which branch of onActivityResult handles a returned pick.
     */
    static final int PERMISSIONS = 1, PICK_VIDEO = 2, PICK_IMAGES = 3;
    /**
     * It has one thread, so a mux and an encode never overlap and jobs finish in the order queued.
     * It is package-visible so tests can queue an empty task behind a job and wait on it.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private BluetoothMicRouter router;
    /**
     * Fixed cache file: each recording overwrites the one before. The audio replacement reads
     * whatever is there when its job runs.
     */
    private File recording;
    /**
     * Non-null exactly while a recording is running. record() uses this to decide between starting
     * and stopping, and tests read it.
     */
    MediaRecorder recorder;
    private TextView status;
    private Button record;
    private Spinner aspectRatio, rotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        router = new BluetoothMicRouter(this);
        recording = new File(getCacheDir(), "glasses.m4a");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        layout.addView(status);
        layout.addView(button("连接眼镜麦克风", v -> connect()));
        record = button("开始录音", v -> record());
        layout.addView(record);
        layout.addView(button("替换视频音频", v -> startActivityForResult(
                new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), PICK_VIDEO)));
        aspectRatio = spinner("9:16", "3:4", "1:1", "4:3", "16:9");
        // Holds Integer values by autoboxing. onActivityResult casts the selection back to
        // Integer, so the item type must stay Integer.
        rotation = spinner(0, 90, 180, 270);
        layout.addView(aspectRatio);
        layout.addView(rotation);
        // With EXTRA_ALLOW_MULTIPLE the picker may answer with ClipData for several images or with
        // a single data Uri, and onActivityResult accepts both.
        layout.addView(button("制作定格视频", v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_IMAGES)));
        setContentView(layout);
    }

    private Button button(String text, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(onClick);
        return button;
    }

    /**
     * Needed for generic varargs. choices become the adapter's items, and a new Spinner shows the
     * first one selected until the user changes it.
     */
    @SafeVarargs
    private <T> Spinner spinner(T... choices) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, choices));
        return spinner;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so it replaces whatever the status line showed before.
        status.setText(router.isAvailable() ? "眼镜麦克风可用" : "眼镜麦克风不可用");
    }

    @Override
    protected void onDestroy() {
        // A recording still running at destroy is released without stop. shutdown lets queued jobs
        // finish but accepts no new ones.
        if (recorder != null) recorder.release();
        router.release();
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Asks only for permissions not yet granted. BLUETOOTH_CONNECT exists from API 31 (S) on, and
     * RECORD_AUDIO is always needed. With neither granted on API 31, the request lists
     * BLUETOOTH_CONNECT then RECORD_AUDIO; with both granted, prepare runs at once with no dialog.
     */
    private void connect() {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) missing.add(Manifest.permission.BLUETOOTH_CONNECT);
        missing.add(Manifest.permission.RECORD_AUDIO);
        missing.removeIf(permission -> checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        if (missing.isEmpty()) prepare();
        else requestPermissions(missing.toArray(new String[0]), PERMISSIONS);
    }

    // Posted, so the answer shows after the onResume that follows the permission dialog.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The grant results are not checked: prepare runs either way, and the router's callback
        // message is what shows a refusal.
        status.post(this::prepare);
    }

    private void prepare() {
        // A ready route shows the message and the device name joined by " · ", and a failure shows
        // the message alone.
        router.prepare((ready, message) ->
                status.setText(ready ? message + " · " + router.deviceName() : message));
    }

    /**
     * Toggles: a live recorder is stopped, released and cleared, otherwise a new one is built. The
     * setter order follows MediaRecorder's state machine: source, then format, then encoder and
     * file, then prepare and start.
     */
    private void record() {
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
                record.setText("开始录音");
                status.setText("录音已保存");
                return;
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recording.getPath());
            // Without a ready route no preferred device is set, and the system picks the
            // microphone.
            if (router.isReady()) recorder.setPreferredDevice(router.inputDevice());
            recorder.prepare();
            recorder.start();
            record.setText("停止录音");
            status.setText("正在录音");
        } catch (Exception e) {
            // Reached if setup, start or stop throws. Releasing and clearing the recorder lets the
            // next press start from scratch with the button back at its start label.
            if (recorder != null) recorder.release();
            recorder = null;
            record.setText("开始录音");
            status.setText("录音失败: " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a result without data does nothing.
        if (resultCode != RESULT_OK || data == null) return;
        // Each job writes a new MediaStore entry under this millisecond-stamped name.
        String name = "Qualerix_" + System.currentTimeMillis() + ".mp4";
        if (requestCode == PICK_VIDEO) {
            run(() -> RemoteAudioMuxer.replaceAudio(getContentResolver(), data.getData(), recording, name));
        } else if (requestCode == PICK_IMAGES) {
            List<Uri> images = new ArrayList<>();
            ClipData clip = data.getClipData();
            // A single pick comes back in getData with no ClipData, while several come as ClipData
            // items, kept in picked order.
            if (clip == null) images.add(data.getData());
            else for (int i = 0; i < clip.getItemCount(); i++) images.add(clip.getItemAt(i).getUri());
            // Both selections are read on the UI thread before queuing, so changing the spinners
            // while the job runs has no effect on it.
            String ratio = (String) aspectRatio.getSelectedItem();
            int degrees = (Integer) rotation.getSelectedItem();
            run(() -> stopMotion(images, degrees, ratio, name));
        }
    }

    /**
     * Shows the pending text at once, then runs the job on the worker. Success shows the returned
     * Uri, and failure shows the exception's message.
     */
    private void run(Callable<Uri> job) {
        status.setText("处理中…");
        worker.execute(() -> {
            String text;
            try {
                text = "已保存 " + job.call();
            } catch (Exception e) {
                text = "失败: " + e.getMessage();
            }
            // text is assigned in two branches, so it is not effectively final; this copy lets the
            // lambda capture it. runOnUiThread brings the update back to the thread that owns the
            // views.
            String shown = text;
            runOnUiThread(() -> status.setText(shown));
        });
    }

    /**
     * All images are read into memory before any output exists, so an unreadable image fails
     * without leaving an entry. The output is created pending, written through its descriptor and
     * deleted again if encoding fails. The try block closes the descriptor before publish runs.
     */
    private Uri stopMotion(List<Uri> images, int degrees, String ratio, String name) throws Exception {
        ContentResolver resolver = getContentResolver();
        List<byte[]> frames = new ArrayList<>();
        for (Uri image : images) {
            try (InputStream in = resolver.openInputStream(image)) {
                frames.add(in.readAllBytes());
            }
        }
        Uri output = RemoteAudioMuxer.createPending(resolver, name);
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(output, "w")) {
            StopMotionEncoder.encode(frames, degrees, ratio, fd);
        } catch (Exception error) {
            resolver.delete(output, null, null);
            throw error;
        }
        RemoteAudioMuxer.publish(resolver, output);
        return output;
    }
}
