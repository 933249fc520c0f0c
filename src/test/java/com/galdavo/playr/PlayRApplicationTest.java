/*
 * Checks that the app, started from its manifest, sets up the Direct USB bridge once. Also holds
 * the log tag, the permission action and the counting helpers that DirectUsbBridgeTest imports.
 * logged counts this tag's log messages by prefix, and receiversFor counts the application's
 * registered receivers by action. tearDown shuts the bridge down and returns to Internal Audio
 * after each test.
 */
package com.galdavo.playr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 1: the app as Robolectric starts it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class PlayRApplicationTest
{
    static final String TAG = "PlayRDirectUsb";
    static final String PERMISSION_ACTION = "com.galdavo.playr.DIRECT_USB_PERMISSION";

    @After
    public void tearDown()
    {
        DirectUsbBridge.shutdown();
        NativeAudioEngine.chooseDirectUsb(false);
    }

    static long logged(String message)
    {
        // Matches by prefix, so a short message such as "nativeOpen result" counts every open
        // whatever its result and channel count.
        return ShadowLog.getLogsForTag(TAG).stream().filter(item -> item.msg.startsWith(message)).count();
    }

    static long receiversFor(String action)
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
               .filter(wrapper -> wrapper.intentFilter.hasAction(action)).count();
    }

    @Test
    public void appStartsFromItsManifestAndInitialisesTheBridge()
    {
        Application app = RuntimeEnvironment.getApplication();

        // Start-up from the manifest must have run the bridge's initialise exactly once: one log
        // each, and one receiver for each of the three actions.
        assertTrue(app instanceof PlayRApplication);
        assertEquals("PlayR", app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString());
        assertEquals(1, logged("Direct USB bridge initialised"));
        assertEquals(1, logged("USB bridge initialised"));
        assertEquals(1, receiversFor(PERMISSION_ACTION));
        assertEquals(1, receiversFor(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertEquals(1, receiversFor(UsbManager.ACTION_USB_DEVICE_DETACHED));

        // The queued loop scans now and again each second.
        NativeAudioEngine.chooseDirectUsb(true);
        // The loop's first scan is only queued, so it logs when the looper runs. One more
        // simulated second brings the next scan.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged("No USB audio device currently found"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, logged("No USB audio device currently found"));
    }

    @Test
    public void secondInitialiseRegistersNothingTwiceAndLeavesOneLoop()
    {
        NativeAudioEngine.chooseDirectUsb(true);
        // A second initialise on the same app must add no receivers and no second loop, so one
        // idle still gives a single scan log.
        DirectUsbBridge.initialise(RuntimeEnvironment.getApplication());

        assertEquals(1, receiversFor(PERMISSION_ACTION));
        assertEquals(1, receiversFor(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged("No USB audio device currently found"));
    }

    @Test
    public void initialiseWithNullContextIsIgnored()
    {
        // Shutting down first undoes the manifest app's own initialise, so the null call is
        // checked on its own: nothing gets registered and no scan runs within a second.
        DirectUsbBridge.shutdown();
        NativeAudioEngine.chooseDirectUsb(true);

        DirectUsbBridge.initialise(null);

        assertEquals(0, receiversFor(PERMISSION_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, logged("No USB audio device currently found"));
    }
}
