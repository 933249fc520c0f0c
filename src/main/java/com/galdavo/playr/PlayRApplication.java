/*
 * Starts the Direct USB bridge when the application is created, after the base class setup; any
 * Throwable is logged so that startup continues.
 */
package com.galdavo.playr;

import android.util.Log;

import com.rmsl.juce.JuceApp;

public final class PlayRApplication extends JuceApp
{
    private static final String TAG = "PlayRDirectUsb";

    @Override
    public void onCreate()
    {
        super.onCreate();

        try
        {
            DirectUsbBridge.initialise(this);
            Log.i(TAG, "USB bridge initialised");
        }
        catch (Throwable t)
        {
            Log.e(TAG, "USB bridge initialisation failed", t);
        }
    }
}
