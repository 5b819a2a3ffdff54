/*
 * Sets up a Robolectric test of the printer SDK. The constructor makes the app look like its main
 * process, grants the BLE permissions, switches Bluetooth on and clears all Connector and CTPL
 * state a previous test left, then attaches a LabelPrinter at MAC. The harness is itself the SDK's
 * RespCallback: init() hands it over, and every connect status and data map the SDK reports lands
 * in the synchronized lists that tests poll with await.
 */
package com.pelrotor.ctprinter.ctpl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.host.AppProcess;
import stubs.printer.LabelPrinter;

/**
 * What the tests share: a fresh SDK in a fresh app process (its singletons outlive a Robolectric
 * test, a process would not), a printer at MAC, and a callback that records what the app is told.
 */
public final class SdkHarness implements RespCallback {
    public static final String MAC = "00:11:22:AA:BB:CC";
    public static final String[] BLE_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_SCAN};

    /**
     * Synchronized because a test reads these lists while the SDK's callbacks append to them;
     * statuses keeps each connect status in arrival order.
     */
    public final List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
    public final List<HashMap<String, String>> data = Collections.synchronizedList(new ArrayList<>());
    public final Application app = RuntimeEnvironment.getApplication();
    public final LabelPrinter printer;
    /** Whether the app answers SPP pairing requests with the default PINs. */
    public volatile boolean autoBond = false;

    public SdkHarness(File labels) throws Exception {
        // Done before anything touches the SDK, so a later init finds the main process.
        AppProcess.markMainProcess(app);
        shadowOf(app).grantPermissions(BLE_PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        resetSdk();
        printer = new LabelPrinter(app, MAC, labels);
    }

    /**
     * Connector and CTPL are singletons that outlive a Robolectric test, so each field they hold
     * goes back to null or its start value. The BLE looper thread is quit and the executor shut
     * down before their fields are nulled. Once the references are dropped, those threads could no
     * longer be stopped and would run on into the next test.
     */
    public static void resetSdk() throws Exception {
        Connector connector = Connector.getInstance();
        Field thread = Connector.class.getDeclaredField("bleThread");
        thread.setAccessible(true);
        if (thread.get(connector) != null) {
            ((LooperThread) thread.get(connector)).quit();
        }
        if (connector.executor != null) {
            connector.executor.shutdownNow();
        }
        // getDeclaredField throws NoSuchFieldException for a name Connector no longer has, so a
        // renamed field fails the reset instead of being skipped.
        for (String name : new String[]{"bleThread", "context", "mainHandler", "writeHandler", "executor",
                "responseCallback", "pendingDevice", "currentDevice", "retryDevice", "bondingDevice",
                "usbPermissionReceiver", "bondReceiver", "gattCallback"}) {
            Field field = Connector.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(connector, null);
        }
        Connector.writeLocked = false;
        Connector.otaFirmware = null;
        Connector.otaPacketSize = -1;
        Connector.otaPacketIndex = -1;
        // Drops any BLE data still buffered from the last test.
        BleGattCallback.buffer.clear();
        CTPL.getInstance().clean();
    }

    CTPL init() {
        CTPL.getInstance().init(app, this);
        return CTPL.getInstance();
    }

    static Device ble(String mac) {
        Device device = new Device();
        device.setPort(CTPL.Port.BLE);
        device.setBluetoothMacAddr(mac);
        // The printer's own service UUID, so the SDK connects to the service the LabelPrinter
        // offers.
        device.setBleServiceUUID(LabelPrinter.SERVICE.toString());
        return device;
    }

    void connect() {
        init().connect(ble(MAC));
        // Waits until status 256 arrives through onConnectRespsonse; await fails the test after 10
        // s.
        await(() -> statuses.contains(256));
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked before each pass, so one that already holds returns without
        // running the looper.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // idle runs every task now queued on the main looper; the 5 ms sleep gives worker
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The condition is checked once more, so one that turns true right at the deadline still
        // passes.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** Runs the main looper for a while, for checks that something does not happen. */
    public static void settle(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        // This condition always comes true, so settle fails only when millis exceeds await's 10 s
        // limit.
        await(() -> System.currentTimeMillis() >= deadline);
    }

    /** All data responses so far, merged. */
    public HashMap<String, String> merged() {
        HashMap<String, String> all = new HashMap<>();
        // Holds the list's lock for the whole pass. Later maps win on a shared key: {a=1} then
        // {a=2} gives a=2.
        synchronized (data) {
            data.forEach(all::putAll);
        }
        return all;
    }

    @Override
    public void onConnectRespsonse(int type, int status) {
        statuses.add(status);
    }

    @Override
    public void onDataResponse(HashMap<String, String> rsp) {
        // A copy, so a later change to rsp by the SDK leaves the record unchanged.
        data.add(new HashMap<>(rsp));
    }

    @Override
    public boolean autoSPPBond() {
        return autoBond;
    }
}
