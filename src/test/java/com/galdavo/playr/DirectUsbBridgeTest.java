/*
 * Drives the Direct USB bridge of the app Robolectric starts, advancing the main looper's clock,
 * with mocked USB devices added to the shadow UsbManager. plugIn registers a device and the raw
 * descriptors that the DeviceConnection shadow returns when the bridge opens it. Results are read
 * through DirectUsbBridge.nativeChannels and through the log and receiver counts from
 * PlayRApplicationTest. Each test starts with Direct USB chosen and ends with the bridge shut down
 * and the shadow's static records emptied, so nothing carries into the next test.
 */
package com.galdavo.playr;

import static com.galdavo.playr.PlayRApplicationTest.PERMISSION_ACTION;
import static com.galdavo.playr.PlayRApplicationTest.logged;
import static com.galdavo.playr.PlayRApplicationTest.receiversFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 to 8 on the app as Robolectric starts it, with USB devices that the tests plug in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectUsbBridgeTest.DeviceConnection.class)
public class DirectUsbBridgeTest
{
    /** A connection that reads its own device's raw descriptors, and notes the native count at close. */
    @Implements(UsbDeviceConnection.class)
    public static class DeviceConnection extends ShadowUsbDeviceConnection
    {
        /**
         * Keyed by the mocked device. A device with no entry, or a null entry, yields null
         * descriptors, which the engine's parser reads as zero channels.
         */
        static final Map<UsbDevice, byte[]> descriptors = new HashMap<>();
        /**
         * One entry per close call, in call order. job6 reads it to see that the native side had
         * already dropped to 0 channels when the Java connection closed.
         */
        static final List<Integer> nativeChannelsAtClose = new ArrayList<>();

        @RealObject
        UsbDeviceConnection real;

        @Implementation
        protected byte[] getRawDescriptors()
        {
            // The shadow has no device of its own, so it reads the real connection's private
            // mDevice field to find which plugged-in device's bytes to return.
            return descriptors.get(ReflectionHelpers.<UsbDevice>getField(real, "mDevice"));
        }

        @Implementation
        protected void close()
        {
            // Records the count rather than closing anything, so the value stored is the engine's
            // channel count at the moment the bridge closes the connection.
            nativeChannelsAtClose.add(DirectUsbBridge.nativeChannels());
        }
    }

    /**
     * Robolectric has already run the manifest's application, so the bridge's receivers and scan
     * loop exist before any test body runs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = app.getSystemService(UsbManager.class);

    @Before
    public void chooseDirectUsb()
    {
        // The bridge leaves devices alone unless the engine reports Direct USB chosen, so every
        // test here starts in that mode.
        NativeAudioEngine.chooseDirectUsb(true);
    }

    @After
    public void tearDown()
    {
        // Shutting down and clearing the shadow's static map and list keep open connections,
        // devices and close records from reaching the next test.
        DirectUsbBridge.shutdown();
        NativeAudioEngine.chooseDirectUsb(false);
        DeviceConnection.descriptors.clear();
        DeviceConnection.nativeChannelsAtClose.clear();
    }

    /** UAC1 audio-streaming interface, format-type descriptor with the channels, OUT endpoint. */
    private static byte[] audioOut(int channels)
    {
        // The engine's parser reads this as follows. The 9-byte interface descriptor has class 1
        // and subclass 2, which marks it streaming. The 11-byte 0x24 subtype-2 descriptor puts
        // channels at its offset 4, so audioOut(2) gives formatChannels 2. The endpoint at address
        // 0x01 has bit 7 clear, so it counts as OUT and the result is 2.
        return new byte[] {9, 4, 1, 1, 1, 1, 2, 0, 0,
                           11, 0x24, 2, 1, (byte)channels, 3, 24, 1, (byte)0x80, (byte)0xBB, 0,
                           9, 5, 0x01, 5, 0, 2, 1, 0, 0};
    }

    private UsbDevice plugIn(int id, boolean permission, byte[] descriptors, int deviceClass, int... interfaceClasses)
    {
        UsbDevice device = mock(UsbDevice.class);
        // The name depends on id, so devices plugged in during one test stay distinct in the
        // shadow manager. The interface mocks answer only their class.
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/00" + id);
        when(device.getDeviceId()).thenReturn(id);
        when(device.getDeviceClass()).thenReturn(deviceClass);
        when(device.getInterfaceCount()).thenReturn(interfaceClasses.length);

        for (int i = 0; i < interfaceClasses.length; ++i)
        {
            UsbInterface usbInterface = mock(UsbInterface.class);
            when(usbInterface.getInterfaceClass()).thenReturn(interfaceClasses[i]);
            when(device.getInterface(i)).thenReturn(usbInterface);
        }

        // Passing permission false makes the bridge request permission, as in job3. The
        // descriptors must be stored here so that the shadow connection can return them on open.
        shadowOf(usb).addOrUpdateUsbDevice(device, permission);
        DeviceConnection.descriptors.put(device, descriptors);
        return device;
    }

    private static void idleFor(long millis)
    {
        // Moves the paused main looper's clock forward and runs every task due by then, which is
        // what fires the bridge's periodic and delayed scans.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Sends a USB broadcast about the device (a permission answer grants) and delivers it. */
    private void broadcast(String action, UsbDevice device)
    {
        // EXTRA_PERMISSION_GRANTED is always true, so sending PERMISSION_ACTION through this
        // helper acts as a grant. idleFor(0) then runs the receivers posted to the main looper.
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idleFor(0);
    }

    /** Answers the bridge's permission request through its own PendingIntent, as the system does. */
    private void answerPermission(UsbDevice device, boolean granted) throws Exception
    {
        Intent request = new Intent(PERMISSION_ACTION).setPackage(app.getPackageName());
        // FLAG_NO_CREATE returns only a PendingIntent already made for this same action and
        // package, so a null result means the bridge made no permission request.
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, request, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("permission was requested", pi);
        // The request must be a mutable broadcast, or the device and grant extras that send adds
        // below would not reach the bridge's receiver.
        assertTrue(shadowOf(pi).isBroadcast() && (shadowOf(pi).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);

        pi.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idleFor(0);
    }

    @Test
    public void job2_periodicRescanOpensTheAudioDeviceWithPermission()
    {
        plugIn(1, true, audioOut(2), 1);

        // One simulated second covers a periodic scan, which opens the permitted device. The
        // single log shows that later scans, which see 2 channels, do not reopen it.
        idleFor(1000);

        assertEquals(1, logged("nativeOpen result=0, channels=2"));
    }

    @Test
    public void job2_skipsNonAudioDevicesAndPicksTheAudioDeviceWithMostInterfaces()
    {
        // Device 1 has device class 0 and only class-3 interfaces, so no audio device is found.
        // Devices 2 and 3 both qualify, through device class 1 or an interface of class 1. The
        // expected 6 channels show that device 3, with three interfaces against one, is the one
        // opened.
        plugIn(1, true, audioOut(9), 0, 3, 3, 3, 3);
        idleFor(0);
        assertEquals(1, logged("No USB audio device currently found"));

        plugIn(2, true, audioOut(2), 1, 0);
        plugIn(3, true, audioOut(6), 0, 0, 1, 1);
        idleFor(1000);

        assertEquals(6, DirectUsbBridge.nativeChannels());
    }

    @Test
    public void job2_reopensADeviceOnlyWhileItReportsNoChannels()
    {
        // The working device opens once across two seconds of scans. The next device has null
        // descriptors, so it opens with result -1 and 0 channels, and each later scan tries again,
        // giving two failed opens in two seconds.
        UsbDevice device = plugIn(1, true, audioOut(2), 1);
        idleFor(2000);
        assertEquals(1, logged("nativeOpen result"));

        shadowOf(usb).removeUsbDevice(device);
        plugIn(2, true, null, 1);
        idleFor(2000);

        assertEquals(2, logged("nativeOpen result=-1, channels=0"));
    }

    @Test
    public void job3_permissionIsRequestedOnceAndOnlyAGrantOpens() throws Exception
    {
        // Only this app's own PendingIntent broadcast can answer.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(
            wrapper -> wrapper.intentFilter.hasAction(PERMISSION_ACTION) && (wrapper.flags & Context.RECEIVER_NOT_EXPORTED) != 0));

        // The scan asks once for the unpermitted device. After a refusal, another second of scans
        // neither asks again nor opens anything. Only a manual rescan asks again, and a grant then
        // opens the device with 2 channels.
        UsbDevice device = plugIn(1, false, audioOut(2), 1);
        idleFor(1000);
        assertEquals(1, logged("Requesting Direct USB audio permission"));

        answerPermission(device, false);
        idleFor(1000);
        assertEquals(1, logged("Direct USB permission was not granted"));
        assertEquals(1, logged("Requesting Direct USB audio permission"));
        assertEquals(0, DirectUsbBridge.nativeChannels());

        DirectUsbBridge.rescan();
        assertEquals(2, logged("Requesting Direct USB audio permission"));
        answerPermission(device, true);
        assertEquals(2, DirectUsbBridge.nativeChannels());
    }

    @Test
    public void job4_attachScansHalfASecondLaterAndDetachClosesOnlyTheOpenDevice()
    {
        // Runs the scan queued at start-up before the device exists. The 2 channels below can then
        // come only from attach handling, which opens nothing at once and opens the device 500 ms
        // later.
        idleFor(0);
        UsbDevice device = plugIn(1, true, audioOut(2), 1);

        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        assertEquals(0, DirectUsbBridge.nativeChannels());
        idleFor(500);
        assertEquals(2, DirectUsbBridge.nativeChannels());

        // Detaching a different device, one with no descriptors and a class-3 interface, must
        // leave the open device alone.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, plugIn(2, true, null, 0, 3));
        assertEquals(2, DirectUsbBridge.nativeChannels());

        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        assertEquals(0, DirectUsbBridge.nativeChannels());
    }

    @Test
    public void job5_and_job8_manualRescanConnectsAtOnceAndGivesTheDevicesChannelCount()
    {
        assertEquals(0, DirectUsbBridge.nativeChannels());
        plugIn(1, true, audioOut(8), 1);

        // rescan opens the device without any looper idling, so the count can be read straight
        // afterwards. The 8 comes from the descriptor's channel byte.
        DirectUsbBridge.rescan();

        assertEquals(8, DirectUsbBridge.nativeChannels());
    }

    @Test
    public void job6_switchingToInternalAudioReleasesTheDeviceNativeSideFirst()
    {
        plugIn(1, true, audioOut(2), 1);
        DirectUsbBridge.rescan();

        // Only the next scan, within 1000 ms, sees the mode change. The recorded 0 shows that
        // nativeClose ran before the Java connection closed.
        NativeAudioEngine.chooseDirectUsb(false);
        idleFor(1000);

        assertEquals(1, logged("PlayR returned to Android Internal Audio; releasing Direct USB"));
        assertEquals(List.of(0), DeviceConnection.nativeChannelsAtClose);
    }

    @Test
    public void internalAudioLeavesEveryDeviceAlone()
    {
        // With Internal Audio chosen, the device meets a periodic scan, an attach, a granted
        // permission broadcast and a manual rescan. Each path logs once that it stays out, and
        // none opens the device.
        NativeAudioEngine.chooseDirectUsb(false);
        UsbDevice device = plugIn(1, true, audioOut(2), 1);

        idleFor(1000);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        idleFor(500);
        broadcast(PERMISSION_ACTION, device);
        DirectUsbBridge.rescan();

        assertEquals(1, logged("USB audio left to Android because Internal Audio is selected"));
        assertEquals(1, logged("Ignoring USB permission result because Android Internal Audio is selected"));
        assertEquals(1, logged("Manual Direct USB rescan ignored"));
        assertEquals(0, logged("nativeOpen result"));
    }

    @Test
    public void job7_shutdownStopsTheLoopReleasesTheDeviceAndUnregisters()
    {
        plugIn(1, true, audioOut(2), 1);
        DirectUsbBridge.rescan();

        // Shutdown must remove the queued loop, leaving no task on the main looper, close the
        // device and unregister the receivers. A later initialise rebuilds all three, and its
        // first scan reopens the still-plugged device.
        DirectUsbBridge.shutdown();

        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertEquals(0, DirectUsbBridge.nativeChannels());
        assertEquals(0, receiversFor(PERMISSION_ACTION) + receiversFor(UsbManager.ACTION_USB_DEVICE_ATTACHED));

        DirectUsbBridge.initialise(app);
        idleFor(0);
        assertEquals(2, DirectUsbBridge.nativeChannels());
        assertEquals(1, receiversFor(PERMISSION_ACTION));
    }
}
