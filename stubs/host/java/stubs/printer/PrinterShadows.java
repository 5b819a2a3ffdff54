/*
 * Where Robolectric's shadows stop short of a device, these take over for the printer stand-in
 * (registered in robolectric.properties): createBond starts the pairing that the Bluetooth stack
 * would run, requestPermission asks the user (the printer's usbPermissionAnswer) and answers
 * through the app's PendingIntent, and bulk transfers move bytes in the endpoint's direction.
 */
package stubs.printer;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

public final class PrinterShadows {
    static final Map<UsbDeviceConnection, LabelPrinter> CONNECTIONS = new ConcurrentHashMap<>();

    private PrinterShadows() {
    }

    @Implements(BluetoothDevice.class)
    public static class PairingDevice extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected boolean createBond() {
            LabelPrinter printer = LabelPrinter.PAIRING.get(device.getAddress());
            if (printer == null || getBondState() != BluetoothDevice.BOND_NONE) {
                return false;
            }
            printer.pair(device, 1);
            return true;
        }
    }

    @Implements(UsbManager.class)
    public static class PrinterUsbManager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
            LabelPrinter printer = LabelPrinter.USB.get(device.getDeviceName());
            // Unlike Android, which shows the user a dialog, the answer comes at once from the
            // printer's usbPermissionAnswer, and an unknown device is refused.
            boolean granted = printer != null && printer.usbPermissionAnswer;
            if (granted) {
                addOrUpdateUsbDevice(device, true);
            }
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        }

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            LabelPrinter printer = LabelPrinter.USB.get(device.getDeviceName());
            if (connection != null && printer != null) {
                CONNECTIONS.put(connection, printer);
            }
            return connection;
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class PrinterUsbConnection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection connection;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            LabelPrinter printer = CONNECTIONS.get(connection);
            if (printer == null) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                return printer.usbRead(buffer, length, timeout);
            }
            printer.receive(Arrays.copyOf(buffer, length));
            return length;
        }
    }
}
