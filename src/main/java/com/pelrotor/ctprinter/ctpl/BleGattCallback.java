package com.pelrotor.ctprinter.ctpl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import java.nio.ByteBuffer;

abstract class BleGattCallback extends BluetoothGattCallback {

    /**
     * Static, so one 24576-byte direct buffer is shared by every callback instance and connection.
     */
    protected static volatile ByteBuffer sharedBuffer = ByteBuffer.allocateDirect(24 * 1024);

    private volatile Device device = null;

    public BleGattCallback() {}

    public Device getDevice() {
        return this.device;
    }

    protected void setDevice(Device device) { this.device = device; }

    protected abstract void onConnectionReady(BluetoothGatt gatt);
}
