package com.galdavo.playr;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for PlayR's native audio engine, which JUCE loads on a device and which is not rebuilt
 * here. Named in robolectric.properties, it takes the place of DirectUsbBridge's four native
 * methods: it holds the output mode chosen on the native side (Android Internal Audio until
 * chosen) and reads the output channel count from the USB descriptors that the bridge passes in.
 */
@Implements(DirectUsbBridge.class)
public class NativeAudioEngine
{
    private static boolean directUsbChosen = false;
    private static int channels = 0;

    /** Chooses Direct USB (true) or Android Internal Audio (false), as PlayR's own settings do. */
    public static synchronized void chooseDirectUsb(boolean directUsb)
    {
        directUsbChosen = directUsb;
    }

    @Implementation
    protected static synchronized boolean nativeDirectUsbRequested()
    {
        return directUsbChosen;
    }

    /** Gives 0 when the descriptors name an output channel count, -1 otherwise. */
    @Implementation
    protected static synchronized int nativeOpen(int fileDescriptor, byte[] descriptors)
    {
        channels = outputChannels(descriptors);
        return channels > 0 ? 0 : -1;
    }

    @Implementation
    protected static synchronized void nativeClose()
    {
        channels = 0;
    }

    @Implementation
    protected static synchronized int nativeChannels()
    {
        return channels;
    }

    /**
     * Walks the descriptors. In an audio-streaming interface (class 1, subclass 2) the USB Audio
     * Class format-type descriptor (CS_INTERFACE 0x24, subtype 2) holds bNrChannels at offset 4;
     * it counts when that interface's endpoint is OUT (bit 7 of bEndpointAddress clear).
     */
    private static int outputChannels(byte[] d)
    {
        int best = 0;
        int formatChannels = 0;
        boolean streaming = false;

        for (int i = 0; d != null && i + 2 < d.length && d[i] > 0 && i + d[i] <= d.length; i += d[i])
        {
            int type = d[i + 1] & 0xff;

            if (type == 4 && d[i] >= 9)
            {
                streaming = d[i + 5] == 1 && d[i + 6] == 2;
                formatChannels = 0;
            }
            else if (type == 0x24 && streaming && d[i] >= 5 && d[i + 2] == 2)
                formatChannels = d[i + 4] & 0xff;
            else if (type == 5 && streaming && (d[i + 2] & 0x80) == 0)
                best = Math.max(best, formatChannels);
        }

        return best;
    }
}
