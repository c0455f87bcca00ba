package com.telvitor.ble_light.fragment;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the host calls Robolectric leaves out of Visualizer (the capture size range and
 * the capture rate, which a phone's audio service reports); keeps the last visualizer switched on,
 * so a test can feed it waveforms.
 */
@Implements(Visualizer.class)
public class ShadowVisualizer extends org.robolectric.shadows.ShadowVisualizer {
    static ShadowVisualizer last;

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Override
    @Implementation
    protected int native_setEnabled(boolean enabled) {
        if (enabled) {
            last = this;
        }
        return super.native_setEnabled(enabled);
    }
}
