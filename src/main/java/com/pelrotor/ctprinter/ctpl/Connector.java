/*
 * Keeps one printer link at a time over SPP, BLE or USB and carries outgoing bytes, incoming
 * frames and connection results between that link and a single RespCallback. connect() validates a
 * request, stores a copy of the device in pendingDevice and runs the blocking step on the
 * executor; on success the device moves to currentDevice and message 256, 257 or 258 on
 * mainHandler starts input polling and reports the result. BLE goes through one shared
 * BleGattCallback that negotiates the MTU, finds the read and write characteristics, and sends
 * queued packets one per confirmed write, driven by writeHandler on the BLE_QUEUE looper. Received
 * frames are parsed by Command and posted as message 0x1000, which builds a field map for the
 * callback and steps the static OTA transfer state. init() must run first, because connect()
 * rejects with status 1 while the context or mainHandler is null.
 */
package com.pelrotor.ctprinter.ctpl;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class Connector {

    /**
     * Looper thread named BLE_QUEUE whose looper backs writeHandler. It is replaced only in init,
     * and only while mainHandler is still null.
     */
    private LooperThread bleThread;
    protected Context context;
    /**
     * Bound to the main looper, so every status or frame routed through it reaches RespCallback on
     * the main thread. notifyConnectResult is the exception: it calls the callback directly on the
     * caller's thread.
     */
    protected volatile Handler mainHandler;
    /**
     * Receives message 0x1100 after each successful characteristic write. Its handler ignores the
     * message code and pushes the next BLE packet.
     */
    protected volatile Handler writeHandler;
    /**
     * Pool of three threads shared by blocking connect tasks, BLE packet sends and the repeating
     * input poll. disconnect and closeCurrentDevice shut it down, and ensureExecutor builds a new
     * one before the next connect uses it.
     */
    protected volatile ScheduledExecutorService executor;

    /**
     * Set by init. sendConnectStatus and sendMessageToHandler post nothing while it is null, so no
     * status or frame reaches mainHandler before init has supplied a callback.
     */
    private RespCallback responseCallback;
    private Runnable refreshCallback;

    /**
     * Holds the copy being connected. It is marked inProgress while work is outstanding and handed
     * to currentDevice once the link is up.
     */
    private volatile Device pendingDevice;
    /**
     * Set only after a link is fully established, on the executor thread for SPP and USB and in
     * onServicesDiscovered for BLE. That is why these slots are volatile.
     */
    private volatile Device currentDevice;
    /**
     * BLE device waiting for another GATT attempt after a failed status. Its queueSize counts the
     * attempts still left.
     */
    private volatile Device retryDevice;
    private volatile Device mtu;
    /**
     * SPP device waiting for bonding, or USB device waiting for the permission dialog. Message 0
     * reconnects it and message 1 fails it.
     */
    private volatile Device bondingDevice;

    /**
     * Registered once in init. connect also stores the default PINs and a retry count on it when
     * autoSPPBond is on.
     */
    private volatile ConnectionStateReceiver usbPermissionReceiver;
    /**
     * Bond-state receiver created for each SPP bond attempt. unregBond removes it after bonding
     * ends or after 30 seconds.
     */
    private volatile BroadcastReceiver bondReceiver;
    private volatile BleGattCallback gattCallback;
    /**
     * While true, flushQueue keeps its byte counters when the queue runs empty. A BLE disconnect
     * clears it.
     */
    protected static volatile boolean writeLocked;
    /**
     * Packet size announced by the printer for firmware transfer, or -1 when no transfer is
     * running. The acknowledgement branch advances only while it is above zero.
     */
    protected static volatile int otaPacketSize =-1;
    /**
     * Index of the OTA packet last sent. It starts at 0 on the size announcement and goes back to
     * -1 in finishOta.
     */
    protected static volatile int otaPacketIndex =-1;
    /**
     * Firmware image stored by startOta and cleared by finishOta once the checksum has been taken.
     */
    protected static volatile byte[] otaFirmware;

    private Connector() {
    }

    // 静态内部类中初始化实例
    private static class InstanceHolder {
        /**
         * The holder class is initialised only on the first getInstance call, and JVM class
         * initialisation creates the instance exactly once, even when threads race.
         */
        private static final Connector instance = new Connector();
    }


    public static Connector getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * Reads the CTPL_EXTRA manifest meta-data. A missing or empty value gives "9", and any
     * exception, including a null metaData bundle, gives "".
     */
    private String readExtraMetaData(Application app) {
        try {
            Object o = app.getPackageManager().getApplicationInfo(
                    app.getPackageName(),
                    PackageManager.GET_META_DATA
            ).metaData.get("CTPL_EXTRA");
            if (o == null) o = "";
            if (TextUtils.isEmpty(o.toString())) return "9";
            return o.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * inProgress marks a device still being connected, so a device that is set but mid-connect
     * does not count as connected.
     */
    public boolean isConnected() {
        if (currentDevice == null) return false;
        return !currentDevice.inProgress;
    }


    /**
     * Only USB clears the connect slots and reports 4 here. SPP closes its socket and leaves the
     * rest to message 7, as a link loss does. BLE state is cleared later in
     * onConnectionStateChange. shutdownNow also stops polling and pending queue tasks, and
     * ensureExecutor creates a new pool on the next connect.
     */
    public void disconnect() {
        // A device still marked inProgress counts as not connected, so this returns early: a
        // connect in progress is not cancelled and the executor keeps running.
        if (!isConnected()) return;
        if (currentDevice.port == null) return;
        switch (currentDevice.port) {
            case USB:
                if (null != currentDevice.usbDeviceConnection) {
                    currentDevice.usbDeviceConnection.close();
                    currentDevice.usbDeviceConnection = null;
                    currentDevice.usbReadEndpoint = null;
                    currentDevice.usbWriteEndpoint = null;
                    currentDevice.usbVendorId =-1;
                    currentDevice.usbProductId =-1;
                    pendingDevice = null;
                    currentDevice = null;
                    bondingDevice = null;
                    retryDevice = null;
                    if (null != responseCallback) {
                        responseCallback.onConnectRespsonse(CTPL.Port.USB.ordinal(), 4);
                    }
                }
                break;
            case BLE:
                if (null != currentDevice.bluetoothGatt) {
                    try {
                        currentDevice.bluetoothGatt.disconnect();
                    } catch (Exception ignored) {
                    }
                }
                break;
            case SPP:
                if (null != currentDevice.bluetoothSocket) {
                    try {
                        currentDevice.bluetoothSocket.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    mainHandler.sendEmptyMessage(7);
                }
                break;
        }
        if (null != executor) {
            executor.shutdownNow();
        }
    }


    /**
     * Tears down whatever link currentDevice holds, then clears all four connect slots whatever
     * the port. Only the USB branch reports 4 itself; messages 6 and 7 report the loss for the
     * other ports after calling this. Shutting the executor down also stops the poll task started
     * on connect.
     */
    protected void closeCurrentDevice() {
        if (currentDevice == null) return;
        if (currentDevice.port == null) return;
        switch (currentDevice.port) {
            case USB:
                if (null != currentDevice.usbDeviceConnection) {
                    currentDevice.usbDeviceConnection.close();
                    currentDevice.usbDeviceConnection = null;
                    currentDevice.usbReadEndpoint = null;
                    currentDevice.usbWriteEndpoint = null;
                    currentDevice.usbVendorId =-1;
                    currentDevice.usbProductId =-1;
                    if (null != responseCallback) {
                        responseCallback.onConnectRespsonse(CTPL.Port.USB.ordinal(), 4);
                    }
                }
                break;
            case BLE:
                if (null != currentDevice.bluetoothGatt) {
                    try {
                        currentDevice.bluetoothGatt.disconnect();
                    } catch (Exception ignored) {
                    }
                }
                break;
            case SPP:
                if (null != currentDevice.bluetoothSocket) {
                    try {
                        currentDevice.bluetoothSocket.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
                break;
        }
        if (null != executor) {
            executor.shutdownNow();
        }
        pendingDevice = null;
        currentDevice = null;
        bondingDevice = null;
        retryDevice = null;
    }


    /**
     * Returns 0 once the data has been handed off. It returns -1 for null or empty data, for no
     * device, for COM, WIFI or unknown ports, and when SPP or USB throws. For BLE, 0 means only
     * that the packets were queued. The SPP write blocks the calling thread until the stream
     * accepts the bytes.
     */
    public int write2(byte[] data) {
        Device device = currentDevice;
        if (null == device || null == data || data.length == 0) return -1;
        if (device.port == CTPL.Port.COM) return -1;
        if (device.port == CTPL.Port.WIFI) return -1;
        switch (device.port) {
            case SPP:
                try {
                    device.bluetoothSocket.getOutputStream().write(data);
                    device.bluetoothSocket.getOutputStream().flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
                break;
            case BLE:
                // With a packet size of 253 and 600 bytes of data, the loop yields packets of 253,
                // 253 and 94 bytes.
                Queue<byte[]> blePackets = new LinkedList<>();
                // The loop stops once a start offset would reach data.length, so it runs
                // ceil(length / packetSize) times. packetSize must be positive or the condition
                // never fails.
                for (int i = 0; i * device.packetSize <= data.length - 1; i++) {
                    int start = i * device.packetSize;
                    int end = Math.min(data.length, start + device.packetSize);
                    if (start < end) {
                        blePackets.add(Arrays.copyOfRange(data, start, end));
                    }
                }

                if (!blePackets.isEmpty()) {
                    device.pendingData.addAll(blePackets);
                }

                // Only an idle queue is kicked here, and it is marked busy at once so a second
                // write2 does not kick it again. While a write is in flight, each successful
                // onCharacteristicWrite posts to writeHandler, which sends the next packet, so the
                // queue drains one packet per confirmed write.
                if (!device.busy && !device.pendingData.isEmpty()) {
                    device.busy = true;
                    gattCallback.flushQueue(device.bluetoothGatt);
                }
                break;
            case USB:
                try {
                    // Data of up to 16384 bytes goes out in one bulk transfer. Anything larger is
                    // sent as full 16384-byte chunks and then the remainder; for 40000 bytes q is
                    // 2, giving two chunks of 16384 and a last transfer of 7232. A timeout of 0
                    // makes each transfer wait without limit.
                    if (data.length <= 16384) {
                        device.usbDeviceConnection.bulkTransfer(device.usbWriteEndpoint, data, data.length, 0);
                    } else {
                        final int q = data.length / 16384;
                        if (q >= 1) {
                            // One buffer is reused for every full chunk. Each bulkTransfer returns
                            // before the next arraycopy overwrites it.
                            final byte[] segmentSend = new byte[16384];
                            for (int j = 0; j <= q - 1; j++) {
                                System.arraycopy(data, 16384 * j, segmentSend, 0, 16384);
                                device.usbDeviceConnection.bulkTransfer(device.usbWriteEndpoint, segmentSend, 16384, 0);
                            }
                            // When the length is an exact multiple of 16384, such as 32768,
                            // send_last is 0 and the final transfer carries zero bytes.
                            final int send_last = data.length - 16384 * q;
                            final byte[] lastSend = new byte[send_last];
                            System.arraycopy(data, 16384 * q, lastSend, 0, data.length - 16384 * q);
                            device.usbDeviceConnection.bulkTransfer(device.usbWriteEndpoint, lastSend, send_last, 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
                break;
            default:
                return -1;
        }
        return 0; // 发送后立即返回，包解析在读取线程中完成
    }


    public String getDeviceAddress() {
        // For BLE, onServicesDiscovered overwrites this address with the one reported by the GATT
        // device.
        return null == currentDevice ? null : currentDevice.bluetoothMacAddr;
    }


    public String getDeviceName() {
        // Only a BLE device carries a GATT client, so SPP and USB connections return null here.
        return (null == currentDevice || null == currentDevice.bluetoothGatt) ? null : currentDevice.bluetoothGatt.getDevice().getName();
    }


    /**
     * Returns false and changes nothing when the process command line differs from the package
     * name, so only the main app process sets up receivers and handlers. The receiver and both
     * handlers are built once; a repeated call replaces only the context and the callback.
     */
    public boolean init(Application application, RespCallback callback) {
        Context ctx = application.getApplicationContext();
        String processName = SystemUtils.readProcessCmdline(android.os.Process.myPid());
        if (!processName.equals(application.getPackageName())) return false;
        context = ctx;
        responseCallback = callback;
        if (usbPermissionReceiver == null) {
            // The action is the package name plus the suffix, the same string the USB permission
            // PendingIntent uses in connect, so this receiver gets the dialog result.
            usbPermissionReceiver = new ConnectionStateReceiver(context.getPackageName() + PrinterConstants.usbPermissionRespSuffix);
            boolean autoSPPBond = false;
            if (null != responseCallback) {
                autoSPPBond = responseCallback.autoSPPBond();
            }
            // autoSPPBond is read only when the receiver is first registered, so a later init
            // cannot change the intent filter.
            context.registerReceiver(usbPermissionReceiver,
                    usbPermissionReceiver.buildIntentFilter(autoSPPBond)
            );
        }
        // The handlers are created only once. A leftover bleThread is quit before a new one is
        // started, so only one BLE_QUEUE looper runs.
        if (mainHandler == null) {
            if (null != bleThread) {
                bleThread.quit();
            }
            bleThread = new LooperThread("BLE_QUEUE");
            // Runs on BLE_QUEUE. Each message pushes at most one packet through flushQueue, which
            // keeps sends serial and paced by write confirmations.
            writeHandler = new Handler(bleThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (null == currentDevice) {
                        return;
                    }

                    // busy becomes false when the packet just sent was the last one queued, so a
                    // confirmation that finds busy false belongs to that last packet and
                    // refreshCallback marks the drain.
                    if (!currentDevice.busy) {
                        if(refreshCallback != null){
                            refreshCallback.run();
                        }
                    }

                    gattCallback.flushQueue(currentDevice.bluetoothGatt);
                }
            };
            // Main-thread dispatcher: 0 ends a bond wait, 3 carries a connect status, 0x1000
            // carries parsed frames, 6 and 7 report a lost link, 5 closes silently, 1 fails a bond
            // or permission wait, and 256 to 258 announce a connection.
            mainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0: {
                            // Bonding finished. inProgress is cleared first because connect()
                            // rejects with 513 while bondingDevice is still marked as connecting.
                            if (null != bondingDevice) {
                                bondingDevice.inProgress = false;
                                connect(bondingDevice);
                            }
                        }
                        break;
                        case 3: {
                            // sendConnectStatus puts the port ordinal in arg1 and the status code
                            // in arg2.
                            int targetPort = msg.arg1;
                            int status = msg.arg2;
                            // The port of bondingDevice is used when it is known, and every slot
                            // is cleared before 518 goes out, so the next connect is not refused
                            // with 513.
                            if (status == 1) {
                                if (null != bondingDevice && null != bondingDevice.port)
                                    targetPort = bondingDevice.port.ordinal();
                                bondingDevice = null;
                                retryDevice = null;
                                pendingDevice = null;
                                if (null != responseCallback) {
                                    responseCallback.onConnectRespsonse(targetPort, 518);
                                }
                            } else if (status == 2) {
                                // Status 2 is a GATT retry. inProgress must be off, or
                                // connect() would reject retryDevice with 513.
                                if (null != retryDevice)
                                    retryDevice.inProgress = false;
                                connect(retryDevice);
                            } else {
                                if (null != responseCallback) {
                                    pendingDevice = null;
                                    retryDevice = null;
                                    bondingDevice = null;
                                    responseCallback.onConnectRespsonse(targetPort, status);
                                }
                            }
                        }
                        break;
                        // msg.obj is the ArrayList of ResponseFrame built by Command.parseBuffer
                        // or Command.parseChunk. OTA control frames are collected into local
                        // flags, and every other frame is merged into one field map for a single
                        // onDataResponse.
                        case 0x1000: {
                            Object obj = msg.obj;
                            if (obj != null) {
                                ArrayList<ResponseFrame> packets = (ArrayList<ResponseFrame>) obj;
                                LinkedHashMap<String, String> response = new LinkedHashMap<>();
                                byte otaResult = -1;
                                int otaSize = -1;
                                int acked = 0;
                                for(int i=0;i<packets.size();i++) {
                                    ResponseFrame packet = packets.get(i);
                                    if (packet == null) continue;
                                    if (packet.category == (byte) 2) {
                                        if (packet.payload == null) continue;
                                        if (packet.payload.length != packet.length) continue;
                                        // Command -126 with a 2-byte payload sets the OTA packet
                                        // size. Command -125 with payload 0 acknowledges one OTA
                                        // packet. Command -124 carries the OTA result.
                                        // Flow-control packets (category 6, -119) were already acted
                                        // on in onCharacteristicChanged and are skipped.
                                        if (packet.command == (byte) -126 && packet.length == 2) {
                                            // The two payload bytes form a big-endian size; for
                                            // example 0x01 0x00 gives 256.
                                            otaSize = ((packet.payload[0] & 255) << 8) + (packet.payload[1] & 255);
                                            continue;
                                        } else if (packet.command == (byte) -125 && packet.length == 1) {
                                            // A non-zero payload on command -125 does not count as
                                            // an acknowledgement. It falls through to the generic
                                            // field mapping below.
                                            if (packet.payload[0] == 0) {
                                                acked = 1;
                                                continue;
                                            }
                                        } else if (packet.command == (byte) -124 && packet.length == 1) {
                                            otaResult = packet.payload[0];
                                            continue;
                                        }
                                    } else if (packet.category == (byte) 6 && packet.command == (byte) -119) {
                                        continue;
                                    }
                                    LinkedHashMap<String, String> parsed = Command.toFieldMap(packet);
                                    // A status-report frame switches the BLE sender to the fast
                                    // pacing table for the rest of the connection. A BLE
                                    // disconnect resets it.
                                    if (packet.isStatusReport) {
                                        gattCallback.setFastMode(true);
                                    }
                                    String serial = parsed.get("PrintSerial");
                                    // Frames whose PrintSerial is set to anything but "0" are left
                                    // out of the response map.
                                    if (!TextUtils.isEmpty(serial) && !"0".equals(serial)) {
                                        Integer.parseInt(serial);
                                    } else if (!parsed.isEmpty()) {
                                        // A key repeated in a later frame overwrites the earlier
                                        // value but keeps its original position in the
                                        // LinkedHashMap.
                                        response.putAll(parsed);
                                    }
                                }


                                // The three OTA outcomes are exclusive, in this order: a size
                                // announcement starts the transfer at index 0, then an
                                // acknowledgement advances it, then the OTA result is reported.
                                if (otaSize > 0) {
                                    otaPacketIndex = 0;
                                    otaPacketSize = otaSize;
                                    getInstance().sendOtaPacket();
                                    response.put("OTAPackage", otaPacketSize + "");
                                } else if (acked != 0 && otaPacketSize > 0) {
                                    // Rounds the packet count up. A 1000-byte image with packet
                                    // size 256 gives 3 full packets plus one of 232 bytes, so 4.
                                    int totalPackets = (otaFirmware.length % otaPacketSize == 0)
                                            ? otaFirmware.length / otaPacketSize
                                            : otaFirmware.length / otaPacketSize + 1;
                                    // Progress shows the index just acknowledged, before it
                                    // advances, so the first acknowledgement of a 4-packet image
                                    // reports "0/4".
                                    response.put("OTAProgress", otaPacketIndex + "/" + totalPackets);
                                    // When the acknowledged index is the last one (3 of 4), the
                                    // checksum is sent instead of another packet.
                                    if (otaPacketIndex >= totalPackets - 1) {
                                        getInstance().finishOta();
                                    } else {
                                        otaPacketIndex++;
                                        getInstance().sendOtaPacket();
                                    }
                                } else if (otaResult != -1) {
                                    response.put("OTA", otaResult == 0 ? "true" : "false");
                                }
                                // A batch made only of OTA control or flow-control frames that
                                // produced no key triggers no callback.
                                if (response.isEmpty()) break;
                                if (null != responseCallback) {
                                    responseCallback.onDataResponse(response);
                                }
                            }
                        }
                        break;
                        case 6:
                        case 7: {
                            if (null != currentDevice) {
                                // The port is read before closeCurrentDevice clears currentDevice.
                                // A null port is reported as UNKNOW with status 4.
                                CTPL.Port targ = currentDevice.port;
                                closeCurrentDevice();
                                if (null != responseCallback) {
                                    responseCallback.onConnectRespsonse(null == targ ? CTPL.Port.UNKNOW.ordinal() : targ.ordinal(), 4);
                                }
                            }
                        }
                        break;
                        case 5: {
                            // Closes the link without telling the callback.
                            if (null != currentDevice) closeCurrentDevice();
                        }
                        break;
                        // Message 1 comes from ConnectionStateReceiver when the USB permission is
                        // denied or the PINs run out; it ends the wait like a failed bond, as 518.
                        case 1: {
                            if (null != bondingDevice) {
                                sendConnectStatus(bondingDevice.port, 1, responseCallback);
                            }
                        }
                        break;
                        case 256:
                        case 258:
                        case 257: {
                            // Starts a new repeating poll for each connect message. For BLE each
                            // tick finds neither SPP nor USB and does nothing, because BLE input
                            // arrives through the GATT callbacks.
                            pollInput();
                            if (null != responseCallback) {
                                responseCallback.onConnectRespsonse(currentDevice.port.ordinal(), msg.what);
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
            };
        }
        return true;
    }


    /**
     * disconnect and closeCurrentDevice call shutdownNow, so a shut-down pool is rebuilt here
     * before the next connect submits work.
     */
    private void ensureExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newScheduledThreadPool(3);
        }
    }

    /**
     * One callback object serves every BLE connection for the life of the singleton. Its counters
     * and flags carry over until a disconnect resets them.
     */
    private void initGattCallback() {
        if (gattCallback != null) {
            return;
        }

        gattCallback = new BleGattCallback() {

            @Override
            protected void resetCounters() {
                // Called when the printer signals resume (state 1), so pacing counts from zero
                // again after a pause.
                windowBytes = 0;
                sentBytes = 0;
            }

            @Override
            protected void setPaused(boolean state) {
                // Only a real change is acted on. Moving to unpaused with packets queued restarts
                // the flush, since flushQueue returned early for as long as paused was set.
                if (state != this.paused) {
                    this.paused = state;
                    Device device = Connector.this.currentDevice;
                    if (!paused && null != device) {
                        if (null != device.bluetoothGatt && !device.pendingData.isEmpty()) {
                            flushQueue(device.bluetoothGatt);
                        }
                    }
                }
            }

            @Override
            protected void setErrorState(boolean errorStatus) {
                // Mirrors setPaused: clearing the error state with packets waiting restarts the
                // flush that the error had halted.
                if (errorStatus != this.errorState) {
                    this.errorState = errorStatus;
                    Device device = Connector.this.currentDevice;
                    if (!errorState && null != device) {
                        if (null != device.bluetoothGatt && !device.pendingData.isEmpty()) {
                            flushQueue(device.bluetoothGatt);
                        }
                    }
                }
            }


            @Override
            protected void setFastMode(boolean fast) {
                this.fastMode = fast;
            }


            @Override
            protected void flushQueue(BluetoothGatt gatt) {
                // Uses currentDevice rather than the device being connected, so nothing is sent
                // until onServicesDiscovered has promoted it.
                Device device = Connector.this.currentDevice;
                if (null == device) return;
                if (device.bleWriteCharacteristic == null) return;
                if (paused) return;
                if (errorState) return;
                // Each call sends at most one packet, on the executor. paused and errorState are
                // checked again inside the task because they can change between scheduling and
                // running. Tasks take the device's lock, so one packet goes out at a time and in
                // queue order.
                getInstance().executor.execute(() -> {
                    synchronized (device) {
                        if (paused) return;
                        if (errorState) return;
                        byte[] dequeue = null;
                        // null entries in the queue are skipped until a real packet or the end of
                        // the queue is found.
                        while (!device.pendingData.isEmpty()) {
                            dequeue = device.pendingData.remove(0);
                            if (dequeue != null) {
                                break;
                            }
                        }
                        if (null != dequeue) {
                            sentBytes += dequeue.length;
                            // Pacing starts only after windowKb KB have gone out since the last
                            // reset. From then on every packet's bytes also count into windowBytes.
                            // Each time windowBytes passes pacing[0], the thread sleeps pacing[1]
                            // milliseconds and carries the excess over.
                            if (sentBytes > windowKb * 1024L) {
                                windowBytes += dequeue.length;
                                long[] pacing = PrinterConstants.getPageSizeForModel(fastMode ? "0XFF" : "F18");
                                // After the sleep only the excess stays in windowBytes. A window
                                // at pacing[0] + 40 bytes sleeps pacing[1] milliseconds and then
                                // holds 40.
                                if (windowBytes > pacing[0]) {
                                    windowBytes -= pacing[0];
                                    try {
                                        Thread.sleep(pacing[1]);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            device.bleWriteCharacteristic.setValue(dequeue);
                            // A refused write goes back to the head of the queue; the confirmation
                            // of the write in flight sends it.
                            if (!gatt.writeCharacteristic(device.bleWriteCharacteristic)) {
                                device.pendingData.add(0, dequeue);
                            }
                        }
                        // busy tracks whether anything is still queued, so once the queue is empty
                        // the next write2 kicks the flush again.
                        device.busy = !device.pendingData.isEmpty();
                        // When a job drains, the counters restart so the next job gets a full
                        // unpaced window again, unless writeLocked holds them.
                        if (device.pendingData.isEmpty() && !writeLocked) {
                            sentBytes = 0;
                            windowBytes = 0;
                        }
                    }
                });
            }


            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                Device connecting = getCurrentDevice();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Asks for an MTU of 256. Service discovery is chained from onMtuChanged
                        // rather than started here.
                        gatt.requestMtu(256);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // close releases the client. Every flow flag is reset and the packet size
                        // returns to 20, so the next connection starts unpaused with default
                        // pacing.
                        gatt.close();
                        windowBytes=0;
                        sentBytes=0;
                        boolean wasInProgress = false;
                        CTPL.Port pt = null;
                        errorState = false;
                        paused = false;
                        fastMode = false;
                        writeLocked=false;
                        if (null != connecting) {
                            connecting.pendingData.clear();
                            connecting.packetSize = 20;
                            wasInProgress = connecting.inProgress;
                            pt = connecting.port;
                            bindDevice(null);
                        }
                        // 519 is reported only if the device was still mid-connect (inProgress
                        // true). The established device is no longer bound, so it is found by its
                        // GATT client, cleared, and its loss reported as 4.
                        if (wasInProgress) {
                            sendConnectStatus(pt, 519, responseCallback);
                        } else if (null != Connector.this.currentDevice && gatt == Connector.this.currentDevice.bluetoothGatt) {
                            Connector.this.currentDevice = null;
                            sendConnectStatus(CTPL.Port.BLE, 4, responseCallback);
                        }
                    }
                    return;
                }
                // Any status other than success counts as a failed attempt. With queueSize 2, two
                // further attempts are made through status 2 and message 3 before 517 is reported.
                if (null != connecting && connecting.queueSize > 0) {
                    gatt.disconnect();
                    gatt.close();
                    retryDevice = connecting;
                    retryDevice.inProgress = true;
                    retryDevice.queueSize--;
                    bindDevice(null);
                    sendConnectStatus(CTPL.Port.BLE, 2, responseCallback);
                } else {
                    gatt.disconnect();
                    gatt.close();
                    sendConnectStatus(CTPL.Port.BLE, 517, responseCallback);
                }
            }


            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                Device connecting = getCurrentDevice();
                // With no bound device the connect was already given up, so the link is dropped
                // and 519 reported.
                if (null == connecting) {
                    gatt.disconnect();
                    sendConnectStatus(CTPL.Port.BLE, 519, responseCallback);
                    return;
                }
                // Three bytes per write go to the ATT header, so an MTU of 256 leaves 253-byte
                // packets. A failed exchange keeps the 20-byte default of the 23-byte minimum MTU.
                connecting.packetSize = (status == BluetoothGatt.GATT_SUCCESS) ? (mtu - 3) : 20;
                gatt.discoverServices();
            }


            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Device connecting = getCurrentDevice();
                if (null == connecting) {
                    sendConnectStatus(CTPL.Port.BLE, 519, responseCallback);
                    return;
                }
                List<BluetoothGattService> services = gatt.getServices();
                int svcCount = (services == null) ? 0 : services.size();
                for (int i = 0; i < svcCount; i++) {
                    BluetoothGattService svc = services.get(i);
                    // A configured bleServiceUuid limits the search to that one service; with
                    // none, every service is scanned.
                    if (connecting.bleServiceUuid != null && !connecting.bleServiceUuid.equals(svc.getUuid().toString())) {
                        continue;
                    }
                    List<BluetoothGattCharacteristic> characteristics = svc.getCharacteristics();
                    int characteristicCount = (characteristics == null) ? 0 : characteristics.size();
                    if (characteristicCount < 1) continue;
                    for (int j = 0; j < characteristicCount; j++) {
                        BluetoothGattCharacteristic characteristic = characteristics.get(j);
                        if (characteristic == null) continue;
                        int properties = characteristic.getProperties();
                        // Bits 0x02, 0x10 and 0x20 are READ, NOTIFY and INDICATE, so
                        // bleReadCharacteristic ends up as the characteristic the printer answers
                        // on. Each slot is only filled while still null, so the first match across
                        // all services wins.
                        if ((connecting.bleReadCharacteristic == null && connecting.bleReadUuid != null && connecting.bleReadUuid.equals(characteristic.getUuid().toString())) || (connecting.bleReadCharacteristic == null && (properties & 0x02) != 0) || (connecting.bleReadCharacteristic == null && (properties & 0x10) != 0) || (connecting.bleReadCharacteristic == null && (properties & 0x20) != 0)) {
                            connecting.bleReadCharacteristic = characteristic;
                        }
                        // Bits 0x08 and 0x04 are WRITE and WRITE_NO_RESPONSE, so
                        // bleWriteCharacteristic is the one outgoing data is written to. flushQueue
                        // sends on it, and the connection is refused below unless both slots are
                        // filled.
                        if ((connecting.bleWriteCharacteristic == null && connecting.bleWriteUuid != null && connecting.bleWriteUuid.equals(characteristic.getUuid().toString())) || (connecting.bleWriteCharacteristic == null && (properties & 0x08) != 0) || (connecting.bleWriteCharacteristic == null && (properties & 0x04) != 0)) {
                            connecting.bleWriteCharacteristic = characteristic;
                        }
                    }
                }
                if (connecting.bleReadCharacteristic == null || connecting.bleWriteCharacteristic == null) {
                    sendConnectStatus(CTPL.Port.BLE, 519, responseCallback);
                    gatt.disconnect();
                    return;
                }
                // Notifications go on bleReadCharacteristic, the incoming side. Only its client
                // configuration descriptor is written: GATT takes one write at a time, so writes to
                // its other descriptors could crowd that one out.
                if (gatt.setCharacteristicNotification(connecting.bleReadCharacteristic, true)) {
                    List<BluetoothGattDescriptor> descriptors = connecting.bleReadCharacteristic.getDescriptors();
                    if (null != descriptors && descriptors.size() > 0) {
                        for (BluetoothGattDescriptor descriptor : descriptors) {
                            if (!"00002902-0000-1000-8000-00805f9b34fb".equals(descriptor.getUuid().toString())) continue;
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
                // connecting is the object handed to bindDevice(pendingDevice) before connectGatt,
                // so the GATT and characteristics stored on it also belong to pendingDevice, which
                // becomes currentDevice below.
                connecting.bluetoothGatt = gatt;
                connecting.bluetoothMacAddr = gatt.getDevice().getAddress();
                // Starting not busy lets the first write2 kick the queue.
                connecting.busy = false;
                if (connecting.inProgress) {
                    Connector.this.currentDevice = Connector.this.pendingDevice;
                    Connector.this.currentDevice.inProgress = false;
                    Connector.this.currentDevice.connectedAt = System.currentTimeMillis();
                    Connector.this.pendingDevice = null;
                    bindDevice(null);
                    // Message 256 makes mainHandler start polling and report 256 to the callback.
                    sendMessageToHandler(CTPL.Port.BLE, 256, null, responseCallback);
                }
            }


            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                byte[] value = characteristic.getValue();
                if ((value != null) && (value.length != 0)) {
                    // The frame buffer is shared with onCharacteristicRead, so appends from the
                    // two callbacks are serialised on the class lock.
                    synchronized (Connector.class) {
                        buffer.put(value); // 追加数据到队列尾部
                    }

                    ArrayList<ResponseFrame> packets = Command.parseBuffer(buffer); // 从队列头部消费数据
                    if (packets != null && packets.size() > 0) {
                        ResponseFrame statePkt = packets.get(0);
                        // Only the first frame of a batch is checked for flow control: state 0
                        // pauses sending, and state 1 resets the counters and resumes.
                        if (statePkt.category == (byte) 6 && statePkt.command == (byte) -119 && statePkt.length > 0) {
                            byte stateCode = statePkt.payload[0];
                            if (stateCode == (byte) 0) {
                                gattCallback.setPaused(true);
                            } else if (stateCode == (byte) 1) {
                                gattCallback.resetCounters();
                                gattCallback.setPaused(false);
                            }
                            // The flow-control frame is dropped here so the main handler does not
                            // map it again. A status frame stays in the list and is forwarded.
                            packets.remove(0); // 消费头部已处理数据
                        } else if (statePkt.category == (byte) 1 && statePkt.command ==(byte) -127 && statePkt.length > 0) {
                            LinkedHashMap<String, String> statusMap = Command.toFieldMap(statePkt);
                            boolean paperReady = "false".equals(statusMap.get("PaperReady"));
                            boolean coverOpen = "Open".equals(statusMap.get("DeviceCover"));
                            boolean devicePause = "true".equals(statusMap.get("DevicePause"));
                            boolean overHeat = "true".equals(statusMap.get("DeviceOverHeat"));
                            gattCallback.setErrorState(paperReady || coverOpen || devicePause || overHeat);
                        }
                    } else {
                        // Bytes that do not yet form a whole frame stay in the buffer for the next
                        // notification.
                        return;
                    }
                    if (packets != null && packets.size() > 0) {
                        sendMessageToHandler(CTPL.Port.BLE, 0x1000, packets, responseCallback);
                    }
                }
            }


            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (null != writeHandler) {
                        // Only a successful write moves the queue forward. A failed status posts
                        // nothing, so the remaining packets wait for the next write2, resume or
                        // error clear.
                        writeHandler.sendEmptyMessage(0x1100);
                    }
                }
            }


            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic readCharacteristic, int status) {
                // Read results share the notification path for buffering and parsing but skip the
                // flow-control and status checks.
                super.onCharacteristicRead(gatt, readCharacteristic, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] value = readCharacteristic.getValue();
                    if ((value == null) || (value.length == 0)) return;

                    synchronized (Connector.class) {
                        buffer.put(value); // 追加数据到队列尾部
                    }
                    ArrayList<ResponseFrame> packets = Command.parseBuffer(buffer); // 从队列头部消费数据
                    if (packets != null && packets.size() > 0) {
                        sendMessageToHandler(CTPL.Port.BLE, 0x1000, packets, responseCallback);
                    }
                }
            }
        };
    }


    /**
     * Routes a status through message 3 so slot clearing and the callback run on the main thread.
     * Without a handler or callback nothing is posted, and the slots stay as they are.
     */
    private void sendConnectStatus(CTPL.Port target, int statusCode, RespCallback callback) {
        if (null == mainHandler) return;
        if (null == callback) return;
        Message msg = mainHandler.obtainMessage(3);
        msg.arg1 = target.ordinal();
        msg.arg2 = statusCode;
        mainHandler.sendMessage(msg);
    }


    private void ignoreConnectStatus(CTPL.Port target, int statusCode, RespCallback callback) {
    }


    /**
     * Reports at once on the caller's thread. connect uses it for rejections that happen before
     * any slot changes and for USB failures found before the executor task.
     */
    private void notifyConnectResult(CTPL.Port target, int statusCode, RespCallback callback) {
        if (null == callback) return;
        callback.onConnectRespsonse(target.ordinal(), statusCode);
    }


    /**
     * Every outcome arrives through RespCallback: early rejections directly, later ones through
     * mainHandler. SPP and BLE first check permission (516), adapter state (517) and address
     * format (515); then the blocking step runs on the executor. An unbonded SPP device is bonded
     * first, and a USB device without permission first waits for the system dialog.
     */
    public void connect(Device device) {
        if (null == context || null == mainHandler) {
            notifyConnectResult(CTPL.Port.UNKNOW, 1, responseCallback);
            return;
        }
        if (null == device || null == device.port) {
            notifyConnectResult(CTPL.Port.UNKNOW, 1, responseCallback);
            return;
        }
        if (device.port == CTPL.Port.WIFI || device.port == CTPL.Port.COM) {
            // WIFI and COM cannot be opened here and are refused with 512 under the UNKNOW port.
            notifyConnectResult(CTPL.Port.UNKNOW, 512, responseCallback);
            return;
        }
        // Any slot still marked inProgress means a connect, bond or retry is in progress. A
        // second request is refused with 513 instead of overlapping it.
        if (pendingDevice != null && pendingDevice.inProgress) {
            notifyConnectResult(pendingDevice.port, 513, responseCallback);
            return;
        }
        if (retryDevice != null && retryDevice.inProgress) {
            notifyConnectResult(retryDevice.port, 513, responseCallback);
            return;
        }
        if (bondingDevice != null && bondingDevice.inProgress) {
            notifyConnectResult(bondingDevice.port, 513, responseCallback);
            return;
        }
        if (isConnected()) {
            // A device that is already connected is refused with 514; disconnect must come first.
            notifyConnectResult(currentDevice.port, 514, responseCallback);
            return;
        }
        //create pending Device
        Device copy = device.copy(true);
        SystemUtils sys = new SystemUtils();
        pendingDevice = copy;
        // Bond completion and GATT retries re-enter here after clearing inProgress on their slot,
        // and these resets clear that slot for the new attempt.
        retryDevice = null;
        bondingDevice = null;
        switch (copy.port) {
            case SPP:
                // Failures from here on go through message 3, whose handler clears pendingDevice,
                // so a failed check does not block the next connect.
                if (!sys.hasLegacyBluetoothPermissions(context)) {
                    sendConnectStatus(copy.port, 516, responseCallback);
                    return;
                }
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (!adapter.isEnabled()) {
                    sendConnectStatus(copy.port, 517, responseCallback);
                    return;
                }
                if (!sys.isValidBluetoothMac(copy)) {
                    sendConnectStatus(copy.port, 515, responseCallback);
                    return;
                }
                // Marked in progress before bonding or opening the socket, so a second connect
                // meanwhile is refused with 513.
                pendingDevice.inProgress = true;
                BluetoothDevice remoteDevice = adapter.getRemoteDevice(copy.getBluetoothMacAddr());
                // An unbonded device is bonded first. On success message 0 calls connect again
                // with bondingDevice, which then takes the socket branch.
                if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) { //未绑定
                    bondingDevice = copy;
                    bondingDevice.inProgress = true;
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    Runnable timeoutBond = () -> {
                        if (null != bondingDevice) sendConnectStatus(CTPL.Port.SPP, 1, responseCallback);
                    };
                    Runnable unregBond = () -> {
                        if (null != context && null != bondReceiver) {
                            try {
                                context.unregisterReceiver(bondReceiver);
                            } catch (Exception ignored) {
                            }
                            bondReceiver = null;
                        }
                    };
                    // With autoSPPBond on, usbPermissionReceiver is given
                    // PrinterConstants.defaultPins and a bond retry count of 0 for this attempt.
                    if (null != usbPermissionReceiver && null != responseCallback && responseCallback.autoSPPBond()) {
                        usbPermissionReceiver.pinCodes = PrinterConstants.defaultPins;
                        usbPermissionReceiver.bondRetryCount = 0;
                    }
                    bondReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            BluetoothDevice targetDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (targetDevice == null) {
                                sendConnectStatus(CTPL.Port.SPP, 518, responseCallback);
                                return;
                            }

                            // Bond changes are acted on only for the address in bondingDevice;
                            // broadcasts about other devices are ignored.
                            boolean targetBonded = null != bondingDevice && targetDevice.getAddress().equals(bondingDevice.bluetoothMacAddr);
                            if (targetDevice.getBondState() == BluetoothDevice.BOND_BONDED && targetBonded) {
                                // pendingDevice is released so the connect started by message 0
                                // passes the 513 checks; message 0 clears inProgress on
                                // bondingDevice itself.
                                if (null != pendingDevice) {
                                    pendingDevice.inProgress = false;
                                    pendingDevice = null;
                                }
                                // Removes every pending callback and message on mainHandler,
                                // including the 30-second timeout and the delayed unregBond, and
                                // then posts a fresh unregBond.
                                mainHandler.removeCallbacksAndMessages(null);
                                mainHandler.post(unregBond);
                                sendMessageToHandler(CTPL.Port.SPP, 0, null, responseCallback);
                                return;
                            }
                            if (targetDevice.getBondState() == BluetoothDevice.BOND_NONE && targetBonded) {
                                mainHandler.removeCallbacksAndMessages(null);
                                mainHandler.post(unregBond);
                                sendConnectStatus(CTPL.Port.SPP, 1, responseCallback);
                            }
                        }
                    };
                    context.registerReceiver(bondReceiver, filter);
                    // If bonding has not settled within 30 seconds, status 1 ends the wait with
                    // 518 and the receiver is removed.
                    mainHandler.postDelayed(timeoutBond, 30000);
                    mainHandler.postDelayed(unregBond, 30000);
                    // createBond returns at once; the outcome arrives through bondReceiver as
                    // ACTION_BOND_STATE_CHANGED.
                    remoteDevice.createBond();
                } else {
                    ensureExecutor();
                    Runnable exec = () -> {
                        BluetoothSocket sock = null;
                        try {
                            // connect() blocks, which is why it runs on the executor.
                            sock = remoteDevice.createRfcommSocketToServiceRecord(UUID.fromString(PrinterConstants.sppUuid));
                            sock.connect();
                            // The slots are written on the executor thread and are volatile, so
                            // the main thread sees them when message 257 arrives.
                            currentDevice = pendingDevice;
                            currentDevice.inProgress = false;
                            currentDevice.bluetoothSocket = sock;
                            currentDevice.connectedAt = System.currentTimeMillis();
                            pendingDevice = null;
                            sendMessageToHandler(CTPL.Port.SPP, 257, null, responseCallback);
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                if (null != sock) sock.close();
                            } catch (IOException ignored) {
                            }
                            // A failed socket connect is reported as 517, and message 3 then
                            // clears the slots.
                            sendConnectStatus(CTPL.Port.SPP, 517, responseCallback);
                        }
                    };
                    pendingDevice.inProgress = true;
                    executor.execute(exec);
                }
                break;
            case USB:
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> devices = (usbManager == null) ? new HashMap<>() : usbManager.getDeviceList();
                if (null != usbManager && !devices.values().isEmpty()) {
                    final UsbDevice[] usb = {null};
                    Iterator<UsbDevice> iterator = devices.values().iterator();
                    // Flag 0 is kept below Android 11 (R).
                    int pendingIntentFlag = 0;
                    // Android 12 (S) and later require an explicit mutability flag, and the system
                    // adds the permission result to this intent, so it is mutable there. The
                    // intent names this package, so no other app can receive or redirect it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntentFlag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        pendingIntentFlag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
                    }
                    pendingDevice = copy;
                    while (iterator.hasNext()) {
                        usb[0] = iterator.next();
                        // With either id at -1, the first attached device is taken. Otherwise the
                        // loop stops at the first vendor/product match, and without one no device
                        // is taken.
                        if (!(copy.usbVendorId != -1 && copy.usbProductId != -1) || (copy.usbVendorId == usb[0].getVendorId() && copy.usbProductId == usb[0].getProductId())) {
                            // A matching device without permission parks the request in
                            // bondingDevice and returns. The connect goes on only through later
                            // mainHandler messages.
                            if (!usbManager.hasPermission(usb[0])) {
                                bondingDevice = pendingDevice;
                                bondingDevice.inProgress = true;
                                usbManager.requestPermission(usb[0], PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + PrinterConstants.usbPermissionRespSuffix).setPackage(context.getPackageName()), pendingIntentFlag));
                                return;
                            }
                            break;
                        }
                        // Reset on every miss, so after the loop a null entry means no device
                        // matched.
                        usb[0] = null;
                    }
                    if (null == usb[0]) {
                        // No device matched. pendingDevice was never marked inProgress, so the
                        // next connect is not blocked.
                        notifyConnectResult(copy.port, 520, responseCallback);
                        return;
                    }
                    ensureExecutor();
                    Runnable usbTask = () -> {
                        // Interface 0 is always used. claimInterface with force true detaches a
                        // kernel driver if one holds it.
                        UsbInterface devInterface = usb[0].getInterface(0);
                        UsbDeviceConnection devConnection = usbManager.openDevice(usb[0]);
                        CTPL.Port targetPort = pendingDevice.port;
                        if (null == devConnection) {
                            pendingDevice = null;
                            sendConnectStatus(targetPort, 520, responseCallback);
                            return;
                        }
                        if (!devConnection.claimInterface(devInterface, true)) {
                            devConnection.close();
                            pendingDevice = null;
                            sendConnectStatus(targetPort, 520, responseCallback);
                            return;
                        }
                        // assignBulkEndpoints stores the read and write endpoints on
                        // pendingDevice. Without them the connection is closed and 520 reported.
                        if (!sys.assignBulkEndpoints(devInterface, pendingDevice)) {
                            devConnection.close();
                            pendingDevice = null;
                            sendConnectStatus(targetPort, 520, responseCallback);
                            return;
                        }
                        currentDevice = pendingDevice;
                        currentDevice.usbVendorId = usb[0].getVendorId();
                        currentDevice.usbProductId = usb[0].getProductId();
                        currentDevice.inProgress = false;
                        currentDevice.connectedAt = System.currentTimeMillis();
                        currentDevice.usbDeviceConnection = devConnection;
                        pendingDevice = null;
                        sendMessageToHandler(CTPL.Port.USB, 258, null, responseCallback);
                    };
                    pendingDevice.inProgress = true;
                    executor.execute(usbTask);
                } else {
                    notifyConnectResult(copy.port, 520, responseCallback);
                }
                break;
            case BLE:
                if (!sys.hasBluetoothPermissions(context)) { //需要蓝牙权限
                    sendConnectStatus(copy.port, 516, responseCallback);
                    return;
                }
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    sendConnectStatus(copy.port, 517, responseCallback);
                    return;
                }
                if (!sys.isValidBluetoothMac(copy)) {
                    sendConnectStatus(copy.port, 515, responseCallback);
                    return;
                }
                initGattCallback();
                ensureExecutor();
                Runnable bleConnect = () -> {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothDevice bleRemoteDevice = bluetoothAdapter.getRemoteDevice(copy.bluetoothMacAddr);
                    // The device is bound before connectGatt so that every GATT callback,
                    // including the earliest, can find it.
                    gattCallback.bindDevice(pendingDevice);
                    // autoConnect is false, so the stack makes a direct attempt and reports its
                    // result through onConnectionStateChange.
                    bleRemoteDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                };
                pendingDevice.inProgress = true;
                executor.execute(bleConnect);
                break;
            default: {
                break;
            }
        }
        return;
    }


    /**
     * arg1 carries the port ordinal and obj the frame list, if any. Nothing is posted without a
     * handler or callback, matching sendConnectStatus.
     */
    private void sendMessageToHandler(CTPL.Port targetPort, int messageWhat, Object messageObject, RespCallback callback) {
        if (null == mainHandler || null == callback) return;
        Message msg = mainHandler.obtainMessage(messageWhat); // 创建 Message 实例
        msg.arg1 = targetPort.ordinal();
        msg.obj = messageObject;
        mainHandler.sendMessage(msg); // 发送 Message
    }


    /**
     * Passes the whole image with the current index and packet size to OtaCrypto.Codec.encrypt,
     * wraps the result in the command from commandCodes[1] and queues it through write2. Nothing
     * is sent when no firmware is stored or encrypt returns null.
     */
    protected void sendOtaPacket() {
        if (otaFirmware != null && otaFirmware.length != 0) {
            byte[] otaData = OtaCrypto.Codec.encrypt(otaFirmware, otaPacketIndex, otaPacketSize);
            if (otaData != null) {
                byte[] otaCommand = Command.buildCommand(
                        PrinterConstants.commandCodes[1],
                        otaData,
                        false
                );
                getInstance().write2(otaCommand);
            }
        }
    }


    /**
     * The checksum is taken before the image is cleared. Resetting the size to -1 also stops later
     * acknowledgements from entering the progress branch.
     */
    protected void finishOta() {
        if (otaFirmware != null && otaFirmware.length != 0) {
            byte checksum = OtaCrypto.Codec.checksum(otaFirmware);
            otaFirmware = null;
            otaPacketSize =-1;
            otaPacketIndex =-1;
            getInstance().write2(
                    Command.buildCommand(
                            PrinterConstants.commandCodes[2],
                            new byte[]{checksum},
                            false
                    )
            );
        }
    }


    /**
     * Runs at once and then 200 ms after each run ends, so reads never overlap. It repeats until
     * the executor is shut down, and each call adds another such task.
     */
    private void pollInput() {
        executor.scheduleWithFixedDelay(() -> {
            if (null == currentDevice) return;
            if (currentDevice.port == CTPL.Port.SPP) {
                InputStream inputStream = null;
                try {
                    inputStream = currentDevice.bluetoothSocket.getInputStream();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
                try {
                    // Checking available() first keeps the pool thread from blocking on an idle
                    // socket. At most 1024 bytes are read per tick.
                    if ((inputStream != null) && (inputStream.available() > 0)) {
                        byte[] readBuffer = new byte[1024];
                        int bytesRead = inputStream.read(readBuffer);

                        // 将读取的数据分块解析
                        ArrayList<ResponseFrame> packets = Command.parseChunk(
                                Arrays.copyOfRange(readBuffer, 0, bytesRead));
                        if (packets != null && packets.size() > 0) {
                            sendMessageToHandler(CTPL.Port.SPP, 0x1000, packets, responseCallback);
                        }
                    }
                } catch (Exception e) {
                    // A socket that fails to read has lost its link: it is closed and reported
                    // as message 7 does for a lost ACL link.
                    e.printStackTrace();
                    mainHandler.sendEmptyMessage(7);
                }
            } else if (currentDevice.port == CTPL.Port.USB) {
                if (null == currentDevice.usbDeviceConnection ||
                        currentDevice.usbReadEndpoint == null) return;

                byte[] usbReadBuffer = new byte[1024];
                // Waits up to 500 ms. A timeout or error returns a negative count, which the check
                // below skips.
                int usbBytesRead = currentDevice.usbDeviceConnection.bulkTransfer(
                        currentDevice.usbReadEndpoint, usbReadBuffer, usbReadBuffer.length, 500);

                if (usbBytesRead > 0) {
                    ArrayList<ResponseFrame> packets = Command.parseChunk(
                            Arrays.copyOfRange(usbReadBuffer, 0, usbBytesRead));
                    if (packets != null && packets.size() > 0) {
                        sendMessageToHandler(CTPL.Port.USB, 0x1000, packets, responseCallback);
                    }
                }
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
    }


    public void setRefreshCallback(Runnable refreshCallback) {
        // The callback runs on the BLE_QUEUE thread, when a write confirmation arrives with
        // nothing left to send.
        this.refreshCallback = refreshCallback;
    }


    /**
     * Stores the image and sends the start command from commandCodes[0] with payload 1. Packets go
     * out only after a frame with command -126 announces the packet size in the 0x1000 handler.
     */
    public void startOta(byte[] firmwareData) {
        otaFirmware = firmwareData;
        getInstance().write2(Command.buildCommand(PrinterConstants.commandCodes[0], new byte[]{1}, false));
    }
}
