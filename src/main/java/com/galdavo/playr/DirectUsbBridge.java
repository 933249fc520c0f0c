/*
 * Links the Android USB host APIs to native audio code for direct USB output, but only while the
 * native side reports that mode as requested. initialise registers receivers for attach, detach
 * and permission broadcasts and starts a rescan on the main looper once a second. Each scan picks
 * a USB audio device, asks the user for permission when needed, opens it and hands its file
 * descriptor and raw descriptors to native code. All state lives in static fields, mostly guarded
 * by class-level synchronized methods. Every check of shouldUseDirectUsb also releases the open
 * device when the mode switches from requested to not requested.
 */
package com.galdavo.playr;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public final class DirectUsbBridge
{
    private static final String TAG = "PlayRDirectUsb";
    /**
     * Package-private action shared by the PendingIntent built in connectBest and the filter of
     * permissionReceiver, so only that result broadcast reaches the receiver.
     */
    private static final String PERMISSION_ACTION = "com.galdavo.playr.DIRECT_USB_PERMISSION";

    private static UsbManager manager;
    private static Context context;
    /**
     * connection and openedDevice are set together in open and cleared together in closeCurrent.
     */
    private static UsbDeviceConnection connection;
    private static UsbDevice openedDevice;
    private static boolean permissionReceiverRegistered = false;
    private static boolean usbStateReceiverRegistered = false;
    /**
     * Last answer of the native mode query, kept so shouldUseDirectUsb can spot a change from true
     * to false.
     */
    private static boolean directUsbWasRequested = false;
    private static boolean modeQueryUnavailableLogged = false;
    /**
     * Device for which a permission dialog was last shown; it keeps the one-second rescan from
     * opening a new dialog on every pass.
     */
    private static UsbDevice permissionRequestedDevice;

    /**
     * Main-looper handler, so the periodic rescan and the delayed connect after attach run on the
     * main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checked inside the runnable, so a pass that is already queued stops rescheduling itself once
     * shutdown clears the flag.
     */
    private static boolean rescanRunning = false;

    private static final Runnable rescanRunnable = new Runnable()
    {
        public void run()
        {
            if (!rescanRunning)
                return;

            // The failure is caught and logged before the repost below, so one bad scan does not
            // end the loop.
            try
            {
                connectBest();
            }
            catch (Throwable t)
            {
                Log.e(TAG, "Periodic USB rescan failed", t);
            }

            // Reposts itself every 1000 ms for as long as rescanRunning stays true.
            handler.postDelayed(this, 1000);
        }
    };

    private static final BroadcastReceiver permissionReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context ctx, Intent intent)
        {
            if (intent == null)
                return;

            if (!PERMISSION_ACTION.equals(intent.getAction()))
                return;

            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            UsbDevice device = getUsbDevice(intent);

            Log.i(TAG, "Direct USB permission result: " + granted + ", device=" + describeDevice(device));

            // The mode is checked again because the user may have switched back to internal audio
            // while the dialog was open.
            if (!shouldUseDirectUsb())
            {
                Log.i(TAG, "Ignoring USB permission result because Android Internal Audio is selected");
                return;
            }

            // A refusal leaves permissionRequestedDevice set, so connectBest does not ask again
            // for that device.
            if (granted && device != null)
                open(device);
            else
                Log.w(TAG, "Direct USB permission was not granted");
        }
    };

    private static final BroadcastReceiver usbStateReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context ctx, Intent intent)
        {
            if (intent == null)
                return;

            String action = intent.getAction();
            UsbDevice device = getUsbDevice(intent);

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                Log.i(TAG, "USB attached: " + describeDevice(device));

                if (!shouldUseDirectUsb())
                {
                    Log.i(TAG, "USB audio left to Android because Internal Audio is selected");
                    return;
                }

                // Connects after a 500 ms delay rather than at once; the periodic rescan would
                // also find the device within about a second.
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        connectBest();
                    }
                }, 500);
                return;
            }

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                Log.i(TAG, "USB detached: " + describeDevice(device));

                // Device ids are compared, so detaching some other USB device leaves the current
                // connection open.
                if (openedDevice != null && device != null && openedDevice.getDeviceId() == device.getDeviceId())
                    closeCurrent();
            }
        }
    };

    private static native boolean nativeDirectUsbRequested();

    private static boolean isDirectUsbRequestedByPlayR()
    {
        // Any Throwable, including a link error while the native library is not yet loaded, counts
        // as not requested; the message is logged once until shutdown resets the flag.
        try { return nativeDirectUsbRequested(); }
        catch (Throwable ignored) { if (!modeQueryUnavailableLogged) { modeQueryUnavailableLogged = true; Log.i(TAG, "Direct USB mode query not ready; Android audio remains in control"); } return false; }
    }

    private static synchronized boolean shouldUseDirectUsb()
    {
        boolean requested = isDirectUsbRequestedByPlayR();

        if (!requested && directUsbWasRequested)
        {
            Log.i(TAG, "PlayR returned to Android Internal Audio; releasing Direct USB");
            // Example: true on one call and false on the next closes the device on the second
            // call.
            closeCurrent();
        }

        directUsbWasRequested = requested;
        return requested;
    }

    private static UsbDevice getUsbDevice(Intent intent)
    {
        if (intent == null)
            return null;

        // On API 33 and later the typed getParcelableExtra is used; older releases only offer the
        // untyped form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);

        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    private DirectUsbBridge()
    {
    }

    /**
     * Calling this again registers only receivers that are not yet registered, and removeCallbacks
     * keeps exactly one rescan pending.
     */
    public static synchronized void initialise(Context ctx)
    {
        if (ctx == null)
            return;

        // The application context is kept because these static fields outlive any activity.
        context = ctx.getApplicationContext();
        manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        if (manager == null)
        {
            Log.e(TAG, "UsbManager unavailable");
            return;
        }

        registerReceivers();

        rescanRunning = true;
        handler.removeCallbacks(rescanRunnable);
        handler.post(rescanRunnable);

        Log.i(TAG, "Direct USB bridge initialised");
    }

    public static synchronized void rescan()
    {
        if (!shouldUseDirectUsb())
        {
            Log.i(TAG, "Manual Direct USB rescan ignored while Android Internal Audio is selected");
            return;
        }

        Log.i(TAG, "Manual Direct USB rescan requested");
        // Clearing this lets a device that was refused or left pending be asked for again.
        permissionRequestedDevice = null;
        connectBest();
    }

    private static void registerReceivers()
    {
        if (context == null)
            return;

        if (!permissionReceiverRegistered)
        {
            IntentFilter filter = new IntentFilter(PERMISSION_ACTION);

            // From API 33 an export flag must be given for broadcasts the system does not own. The
            // permission result arrives through this app's own PendingIntent broadcast, so other
            // apps need not reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                context.registerReceiver(permissionReceiver, filter);

            permissionReceiverRegistered = true;
        }

        if (!usbStateReceiverRegistered)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

            // Attach and detach are system broadcasts, so this receiver is registered as exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.registerReceiver(usbStateReceiver, filter, Context.RECEIVER_EXPORTED);
            else
                context.registerReceiver(usbStateReceiver, filter);

            usbStateReceiverRegistered = true;
        }
    }

    public static synchronized void shutdown()
    {
        // The loop stops before the device is closed, so no queued pass can reopen it during
        // shutdown.
        rescanRunning = false;
        handler.removeCallbacks(rescanRunnable);

        closeCurrent();

        if (context != null && permissionReceiverRegistered)
        {
            try { context.unregisterReceiver(permissionReceiver); } catch (Throwable ignored) {}
            permissionReceiverRegistered = false;
        }

        if (context != null && usbStateReceiverRegistered)
        {
            try { context.unregisterReceiver(usbStateReceiver); } catch (Throwable ignored) {}
            usbStateReceiverRegistered = false;
        }

        directUsbWasRequested = false;
        // Reset so that, after a later initialise, a failed mode query is logged again.
        modeQueryUnavailableLogged = false;
        manager = null;
        context = null;
    }

    // The USB audio class counts at device or interface level.
    private static boolean isAudioDevice(UsbDevice device)
    {
        if (device == null)
            return false;

        if (device.getDeviceClass() == UsbConstants.USB_CLASS_AUDIO)
            return true;

        for (int i = 0; i < device.getInterfaceCount(); ++i)
        {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO)
                return true;
        }

        return false;
    }

    private static String describeDevice(UsbDevice device)
    {
        if (device == null)
            return "null";

        return device.getDeviceName()
               + ", vendor=" + device.getVendorId()
               + ", product=" + device.getProductId()
               + ", interfaces=" + device.getInterfaceCount();
    }

    /**
     * Tries, in order: keep a device that is already open, open one that is already permitted, or
     * request permission once per device.
     */
    private static synchronized void connectBest()
    {
        if (manager == null || context == null)
            return;

        if (!shouldUseDirectUsb())
            return;

        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        UsbDevice best = null;

        // Prefer the audio device exposing the most interfaces.
        for (UsbDevice device : devices.values())
        {
            // Logs every USB device on every pass, which means once a second while the rescan
            // runs.
            Log.i(TAG, "USB scan: " + describeDevice(device) + ", audio=" + isAudioDevice(device));

            if (!isAudioDevice(device))
                continue;

            // The comparison is strict, so on a tie the device seen first in map iteration wins;
            // with 3 and 5 interfaces the 5-interface device is chosen.
            if (best == null || device.getInterfaceCount() > best.getInterfaceCount())
                best = device;
        }

        if (best == null)
        {
            Log.i(TAG, "No USB audio device currently found");
            return;
        }

        // The current device is kept only if native code reports at least one channel; with zero
        // channels a permitted device is opened again on the next pass.
        if (openedDevice != null
            && connection != null
            && openedDevice.getDeviceId() == best.getDeviceId()
            && nativeChannels() > 0)
        {
            return;
        }

        if (manager.hasPermission(best))
        {
            Log.i(TAG, "Direct USB permission already granted: " + describeDevice(best));
            open(best);
            return;
        }

        // A request still open or refused is not repeated for the same device until a manual
        // rescan, a release or a new plug-in.
        if (permissionRequestedDevice != null && permissionRequestedDevice.getDeviceId() == best.getDeviceId())
            return;

        permissionRequestedDevice = best;
        Log.i(TAG, "Requesting Direct USB audio permission: " + describeDevice(best));

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent rather
        // than leaving the old ones.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        // Mutable, so the system can add the permission result extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;

        Intent permissionIntent = new Intent(PERMISSION_ACTION).setPackage(context.getPackageName());
        // With request code 0 and FLAG_UPDATE_CURRENT, every request reuses one PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, permissionIntent, flags);

        // The answer comes back asynchronously to permissionReceiver, which then calls open.
        manager.requestPermission(best, pi);
    }

    private static synchronized void open(UsbDevice device)
    {
        if (manager == null || device == null)
            return;

        if (!shouldUseDirectUsb())
        {
            Log.i(TAG, "Direct USB open ignored while Android Internal Audio is selected");
            return;
        }

        // Any earlier device is released first, so at most one connection is ever held.
        closeCurrent();

        connection = manager.openDevice(device);

        if (connection == null)
        {
            Log.e(TAG, "manager.openDevice failed: " + describeDevice(device));
            return;
        }

        // openedDevice is set only after openDevice succeeds, so a failed open leaves both fields
        // null.
        openedDevice = device;

        int fd = connection.getFileDescriptor();
        byte[] descriptors = connection.getRawDescriptors();
        // The descriptor stays owned by connection, which closeCurrent closes only after
        // nativeClose.
        int result = nativeOpen(fd, descriptors);
        int channels = nativeChannels();

        Log.i(TAG, "nativeOpen result=" + result + ", channels=" + channels + ", device=" + describeDevice(device));

        // Only the channel count is checked here; the connection stays open even at zero, and
        // connectBest opens the device again on its next pass.
        if (channels <= 0)
            Log.e(TAG, "Direct USB opened but reported no output channels");
    }

    private static synchronized void closeCurrent()
    {
        // Native code is told to close before connection.close, so it lets go of the descriptor
        // before that descriptor is closed.
        try { nativeClose(); } catch (Throwable t) { Log.e(TAG, "nativeClose failed", t); }

        if (connection != null)
        {
            connection.close();
            connection = null;
        }

        openedDevice = null;
        // Clearing this lets the next scan request permission again, for example after a device is
        // plugged back in.
        permissionRequestedDevice = null;
    }

    private static native int nativeOpen(int fileDescriptor, byte[] descriptors);
    private static native void nativeClose();
    /**
     * Public so other code can read the channel count of the open device; connectBest and open
     * treat zero or less as having no usable output.
     */
    public static native int nativeChannels();
}
