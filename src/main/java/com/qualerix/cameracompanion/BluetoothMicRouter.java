/*
 * Routes the phone's communication audio to a Bluetooth headset so its microphone can be used for
 * capture. prepare switches to communication mode and, from API 31, asks the system to use a
 * chosen communication device; below that it starts Bluetooth SCO. pollRoute then checks the route
 * on the main looper every 120 ms until it is confirmed or 5 s pass, and finish reports the result
 * through Listener. The volatile flags preparing, ready and ownsRoute are shared between these
 * steps, and release cancels pending polls and undoes the route.
 */
package com.qualerix.cameracompanion;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

final class BluetoothMicRouter {
    /**
     * Results from polling arrive on the main thread, but the early answers in prepare and a first
     * check that already succeeds are delivered on the caller's thread.
     */
    interface Listener { void onResult(boolean ready, String message); }
    private static final String TAG = "BluetoothMicRouter";
    private final Activity activity;
    /**
     * Bound to the main looper so every poll retry runs on the main thread, whichever thread
     * called prepare.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioManager audio;
    /**
     * ownsRoute records that this object changed the route, so releaseRoute only clears a device
     * or SCO link that it set itself.
     */
    private volatile boolean preparing, ready, ownsRoute;
    /**
     * Placeholder shown until a device supplies a non-empty product name.
     */
    private volatile String deviceName = "眼镜";
    private volatile AudioDeviceInfo outputDevice, inputDevice;

    BluetoothMicRouter(Activity activity) {
        this.activity = activity;
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean isReady() { return ready; }
    String deviceName() { return deviceName; }
    AudioDeviceInfo inputDevice() { return inputDevice; }

    /**
     * Below API 31 findOutput returns null, so this is false there even though hasPermission is
     * true.
     */
    boolean isAvailable() {
        if (audio == null || !hasPermission()) return false;
        try {
            return findOutput() != null;
        } catch (Exception ignored) { return false; }
    }

    void prepare(Listener listener) {
        if (ready) { listener.onResult(true, "眼镜内置麦克风已连接"); return; }
        if (preparing) { listener.onResult(false, "眼镜内置麦克风正在连接"); return; }
        // Set before the permission check so that finish, which clears it, runs on every failure
        // path.
        preparing = true;
        if (audio == null || !hasPermission()) {
            finish(listener, false, "麦克风权限不可用"); return;
        }
        try {
            // Communication mode is set before choosing the device or starting SCO; a failure
            // later resets it to normal through finish.
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                outputDevice = findOutput();
                if (outputDevice == null) {
                    finish(listener, false, "未检测到眼镜可用麦克风"); return;
                }
                deviceName = safeName(outputDevice);
                boolean accepted = audio.setCommunicationDevice(outputDevice);
                Log.i(TAG, "setCommunicationDevice accepted=" + accepted
                        + " device=" + describe(outputDevice));
                // ownsRoute is still false here, so the release triggered by finish only restores
                // the audio mode.
                if (!accepted) { finish(listener, false, "系统未就绪麦克风路由"); return; }
                ownsRoute = true;
            } else {
                // SCO starts asynchronously, so readiness is found by polling the SCO audio state
                // rather than assumed here.
                audio.startBluetoothSco();
                audio.setBluetoothScoOn(true);
                ownsRoute = true;
            }
            // elapsedRealtime is monotonic, so changes to the wall clock cannot shorten or extend
            // the 5000 ms wait.
            pollRoute(listener, SystemClock.elapsedRealtime() + 5000L);
        } catch (Exception e) {
            Log.e(TAG, "prepare failed", e);
            finish(listener, false, "眼镜内置麦克风连接失败");
        }
    }

    private void pollRoute(Listener listener, long deadline) {
        // A release or an earlier finish clears preparing, which makes any already-posted retry
        // exit without reporting.
        if (!preparing) return;
        boolean routeReady = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo communication = audio.getCommunicationDevice();
                // The route counts as ready only when the system reports a Bluetooth SCO or BLE
                // headset as the communication device; that reported device replaces the one
                // picked in prepare.
                routeReady = communication != null && isBluetoothHeadset(communication);
                if (routeReady) {
                    outputDevice = communication;
                    inputDevice = findMatchingInput(communication);
                }
            } else {
                // isBluetoothScoOn only echoes the flag set in prepare, so the SCO audio state
                // comes from the system's sticky broadcast.
                Intent sco = activity.registerReceiver(null,
                        new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
                routeReady = sco != null && sco.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                        AudioManager.SCO_AUDIO_STATE_ERROR) == AudioManager.SCO_AUDIO_STATE_CONNECTED;
                if (routeReady) inputDevice = findAnyInput();
            }
        } catch (Exception ignored) {}

        if (routeReady) {
            ready = true;
            Log.i(TAG, "route ready output=" + describe(outputDevice)
                    + " input=" + describe(inputDevice));
            finish(listener, true, "眼镜内置麦克风已连接 · 稳定收音");
        } else if (SystemClock.elapsedRealtime() >= deadline) {
            finish(listener, false, "眼镜内置麦克风连接超时");
        } else {
            // The first check runs at once and later ones every 120 ms, so about 42 checks fit
            // before the 5000 ms deadline ends the attempt.
            handler.postDelayed(() -> pollRoute(listener, deadline), 120L);
        }
    }

    private void finish(Listener listener, boolean result, String message) {
        preparing = false;
        // A failed attempt drops the ready flag and undoes the route before the listener hears of
        // it.
        if (!result) { ready = false; releaseRoute(); }
        listener.onResult(result, message);
    }

    void release() {
        preparing = false;
        ready = false;
        // Drops queued poll callbacks; a prepare still polling then receives no result.
        handler.removeCallbacksAndMessages(null);
        releaseRoute();
        outputDevice = null;
        inputDevice = null;
    }

    private void releaseRoute() {
        if (audio == null) return;
        try {
            if (ownsRoute) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
                else { audio.setBluetoothScoOn(false); audio.stopBluetoothSco(); }
            }
            // Runs even when ownsRoute is false, so the mode always returns to normal here unless
            // the calls throw.
            audio.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ex) {
            Log.w(TAG, "release route failed", ex);
        }
        ownsRoute = false;
    }

    /**
     * Returns the first headset whose lowercased product name contains one of three keywords;
     * otherwise the first headset found, or null when none exists or below API 31.
     */
    private AudioDeviceInfo findOutput() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
        AudioDeviceInfo fallback = null;
        for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
            if (!isBluetoothHeadset(device)) continue;
            if (fallback == null) fallback = device;
            String name = safeName(device).toLowerCase(Locale.ROOT);
            if (name.contains("glasses") || name.contains("qualerix") || name.contains("乐奇")) {
                return device;
            }
        }
        return fallback;
    }

    /**
     * Checks each headset input in order and returns the first that matches by address or by name
     * keyword, so an early name match wins over a later address match; otherwise the first headset
     * input.
     */
    private AudioDeviceInfo findMatchingInput(AudioDeviceInfo output) {
        // An empty address turns address matching off, leaving only the name test.
        String outputAddress = output == null ? "" : output.getAddress();
        AudioDeviceInfo fallback = null;
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (!isBluetoothHeadset(device)) continue;
            if (fallback == null) fallback = device;
            if (!outputAddress.isEmpty() && outputAddress.equalsIgnoreCase(device.getAddress())) {
                return device;
            }
            String name = safeName(device).toLowerCase(Locale.ROOT);
            if (name.contains("glasses") || name.contains("qualerix") || name.contains("乐奇")) {
                return device;
            }
        }
        return fallback;
    }

    /**
     * Used below API 31, where no communication device is known; it takes the first headset input
     * with no name or address preference.
     */
    private AudioDeviceInfo findAnyInput() {
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (isBluetoothHeadset(device)) return device;
        }
        return null;
    }

    private boolean isBluetoothHeadset(AudioDeviceInfo device) {
        int type = device.getType();
        // The && binds tighter than ||, so BLE headsets count only from API 31 while SCO devices
        // count on all versions.
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && type == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    private boolean hasPermission() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so earlier versions are
        // treated as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Falls back to the placeholder for a null device, an empty or null name, or a
     * SecurityException while reading the name.
     */
    private String safeName(AudioDeviceInfo device) {
        if (device == null) return "眼镜";
        try {
            CharSequence name = device.getProductName();
            return name == null || name.length() == 0 ? "眼镜" : name.toString();
        } catch (SecurityException ex) {
            return "眼镜";
        }
    }

    /**
     * Used only in log messages; a null device prints as "none".
     */
    private String describe(AudioDeviceInfo device) {
        if (device == null) return "none";
        return safeName(device) + " type=" + device.getType()
                + " id=" + device.getId()
                + " source=" + device.isSource()
                + " sink=" + device.isSink();
    }
}
