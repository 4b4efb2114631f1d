/*
 * Checks BluetoothMicRouter against Host's fake Bluetooth SCO headset. A refused permission, a
 * locked communication device and an empty device list each report their own message, and the last
 * two leave the audio mode normal. A ready route answers at once and release undoes it, while
 * below API 31 readiness waits for the SCO connected broadcast. Each prepare idles the main looper
 * so callbacks posted there have run before the asserts.
 */
package com.qualerix.cameracompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMicRouterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private BluetoothMicRouter router;
    /**
     * Last text the callback passed; each prepare overwrites it.
     */
    private String message;

    @Before
    public void setUp() {
        // Host installs the headset device lists before the router is built.
        Host.install(app);
        router = new BluetoothMicRouter(Robolectric.setupActivity(Activity.class));
        // Granted by default; the failure test revokes it for its first step only.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    private void prepare() {
        router.prepare((ready, text) -> message = text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failuresReportAndLeaveTheModeNormal() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        prepare();
        assertEquals("麦克风权限不可用", message);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(audio).lockCommunicationDevice(true);
        prepare();
        assertEquals("系统未就绪麦克风路由", message);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        shadowOf(audio).setAvailableCommunicationDevices(List.of());
        prepare();
        assertEquals("未检测到眼镜可用麦克风", message);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(router.isReady());
    }

    @Test
    public void readyAnswersAtOnceAndReleaseUndoesTheRoute() {
        prepare();
        assertTrue(router.isReady());
        // A second prepare on a router that is already ready answers with the connected message.
        prepare();
        assertEquals("眼镜内置麦克风已连接", message);

        router.release();
        assertFalse(router.isReady());
        assertNull(router.inputDevice());
        assertNull(audio.getCommunicationDevice());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void belowApi31ReadinessWaitsForScoAudio() {
        // SDK_INT is changed by reflection and restored in finally, so a failed assert cannot
        // leave it at 30.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            prepare();
            assertFalse(router.isReady());
            app.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                    .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
            // Advances the main looper's clock by 120 ms, so work held until then runs after the
            // broadcast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
            assertTrue(router.isReady());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
