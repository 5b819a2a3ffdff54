package com.pelrotor.ctprinter.ctpl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import java.nio.ByteBuffer;

abstract class BleGattCallback extends BluetoothGattCallback {

    /**
     * Static, so one 24576-byte direct buffer is shared by every callback instance and connection.
     */
    protected static volatile ByteBuffer buffer = ByteBuffer.allocateDirect(24 * 1024);

    private volatile Device device = null;

    /**
     * Flow control: paused follows the printer's 6/89 frames and errorState a status report that
     * holds the queue; either stops flushQueue while set. fastMode picks the shorter pacing step.
     */
    protected volatile boolean paused = false;
    protected volatile boolean errorState = false;
    protected volatile boolean fastMode = false;

    /**
     * Pacing counters of flushQueue: bytes sent since the last reset, and bytes in the current
     * pacing window once more than windowKb KB have gone out.
     */
    protected volatile long sentBytes = 0;
    protected volatile long windowBytes = 0;
    protected volatile int windowKb = 20;

    public BleGattCallback() {}

    public Device getCurrentDevice() {
        return this.device;
    }

    protected void bindDevice(Device device) { this.device = device; }

    protected abstract void resetCounters();

    protected abstract void setPaused(boolean state);

    protected abstract void setErrorState(boolean errorStatus);

    protected abstract void setFastMode(boolean fast);

    protected abstract void flushQueue(BluetoothGatt gatt);
}
