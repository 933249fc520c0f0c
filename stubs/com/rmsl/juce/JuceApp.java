package com.rmsl.juce;

import android.app.Application;

/**
 * Stand-in for JUCE's own Application class, which no package registry serves. It is a plain
 * Application: PlayRApplication calls only its onCreate.
 */
public class JuceApp extends Application
{
}
