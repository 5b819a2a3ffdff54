package com.pelrotor.ctprinter.ctpl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Connection settings for one printer (port type, addresses, UUIDs, USB ids) together with the
 * live handles the connection uses.
 */
public final class Device {
    volatile CTPL.Port port;
    /**
     * The BLE payload size per write: 20 until the MTU exchange sets it to the MTU less 3. copy()
     * carries it over.
     */
    volatile int packetSize = 20;
    volatile BluetoothGatt bluetoothGatt;
    volatile boolean busy = false;
    volatile List<byte[]> pendingData;
    volatile BluetoothSocket bluetoothSocket;
    /**
     * -1 means the USB id has not been set.
     */
    volatile int usbVendorId = -1;
    volatile int usbProductId = -1;
    volatile UsbEndpoint usbReadEndpoint;
    volatile UsbEndpoint usbWriteEndpoint;
    volatile UsbDeviceConnection usbDeviceConnection;
    volatile int wifiPort;
    volatile Long connectedAt;
    /**
     * True while a connect, bond or retry of this device is under way.
     */
    volatile boolean inProgress = false;
    volatile BluetoothGattCharacteristic bleWriteCharacteristic, bleReadCharacteristic;
    String bleServiceUuid;
    String bleWriteUuid;
    String bleReadUuid;
    /**
     * Defaults to 5; copy() carries it over.
     */
    public volatile int queueSize = 5;
    private volatile String name;
    volatile String bluetoothMacAddr;
    private volatile String deviceId;
    private volatile String wifiAddr;

    /**
     * Live handles (GATT, socket, USB connection, endpoints, characteristics) are copied by
     * reference, so the copy and the original share one connection. busy always starts false.
     * Queued data is never carried over: the copy gets a new empty synchronized list when
     * withQueue is true, and null otherwise.
     */
    public Device copy(boolean withQueue) {
        Device device = new Device();
        device.port = this.port;
        device.name = this.name;
        device.deviceId = this.deviceId;
        device.bluetoothMacAddr = this.bluetoothMacAddr;
        device.bleServiceUuid = this.bleServiceUuid;
        device.bleWriteUuid = this.bleWriteUuid;
        device.bleReadUuid = this.bleReadUuid;
        device.packetSize = this.packetSize;
        device.usbVendorId = this.usbVendorId;
        device.usbProductId = this.usbProductId;
        device.usbReadEndpoint = this.usbReadEndpoint;
        device.usbWriteEndpoint = this.usbWriteEndpoint;
        device.usbDeviceConnection = this.usbDeviceConnection;
        device.wifiAddr = this.wifiAddr;
        device.wifiPort = this.wifiPort;
        device.busy = false;
        device.connectedAt = this.connectedAt;
        device.inProgress = this.inProgress;
        // Single add and remove calls are synchronized, but iterating the list still requires
        // synchronizing on the list itself.
        device.pendingData = withQueue ? Collections.synchronizedList(new LinkedList<byte[]>()) : null;
        device.queueSize = this.queueSize;
        device.bluetoothGatt=this.bluetoothGatt;
        device.bleWriteCharacteristic=this.bleWriteCharacteristic;
        device.bleReadCharacteristic=this.bleReadCharacteristic;
        device.bluetoothSocket=this.bluetoothSocket;
        return device;
    }

    /**
     * 获取蓝牙mac地址
     *
     * @return
     */
    public String getBluetoothMacAddr() {
        return this.bluetoothMacAddr;
    }

    /**
     * 设置 BLE 读特征
     */
    public void setBleReadUUID(String bleReadUuid) {

        this.bleReadUuid = bleReadUuid;
    }

    /**
     * 设置 BLE 服务 ID
     *
     * @param bleServiceUuid BLE 服务 ID
     */
    public void setBleServiceUUID(String bleServiceUuid) {
        this.bleServiceUuid = bleServiceUuid;
    }

    /**
     * 设置 BLE 写特征
     */
    public void setBleWriteUUID(String bleWriteUuid) {
        this.bleWriteUuid = bleWriteUuid;
    }

    /**
     * 设置蓝牙mac地址
     *
     * @param bluetoothMacAddr mac地址
     */
    public void setBluetoothMacAddr(String bluetoothMacAddr) {
        this.bluetoothMacAddr = bluetoothMacAddr;
    }

    public void setName(final String name) {
        this.name = name;
    }


    /**
     * 设置 USB 设备产品 ID
     *
     * @param usbProductId USB 产品 ID
     */
    public void setUsbDeviceProductId(int usbProductId) {
        this.usbProductId = usbProductId;
    }

    /**
     * 设置 USB 设备厂商 ID
     *
     * @param usbVendorId USB 设备厂商 ID
     */
    public void setUsbDeviceVendorId(int usbVendorId) {
        this.usbVendorId = usbVendorId;
    }

    public void setPort(final CTPL.Port port) {
        this.port = port;
    }

    /**
     * 设置 WIFI 地址
     *
     * @param wifiAddr
     */
    public void setWifiAddr(String wifiAddr) {
        this.wifiAddr = wifiAddr;
    }

    /**
     * 设置 WIFI 端口
     *
     * @param wifiPort
     */
    public void setWifiPort(int wifiPort) {
        this.wifiPort = wifiPort;
    }
}
