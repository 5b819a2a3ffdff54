package com.pelrotor.ctprinter.ctpl;

import android.os.HandlerThread;

/**
 * A HandlerThread that starts itself, so its looper can be read right after construction.
 */
final class LooperThread extends HandlerThread {
    LooperThread(String name) {
        super(name);
        start();
    }
}
