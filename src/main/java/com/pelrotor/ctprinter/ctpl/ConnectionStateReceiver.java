/*
 * Turns system broadcasts about Bluetooth, USB, Wi-Fi and the USB permission reply into empty
 * messages on the Connector instance's main handler, and answers Bluetooth pairing requests
 * itself. The pairing path shares state through the public fields. Other code sets pinCodes and
 * bondAddress. Each pairing request offers the PIN at bondRetryCount and advances it, a bond that
 * falls back to none is restarted with createBond, and a successful bond of bondAddress clears all
 * three. buildIntentFilter builds the filter to register the receiver with, and its priority is
 * what lets the pairing branch abort the broadcast.
 */
package com.pelrotor.ctprinter.ctpl;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

final class ConnectionStateReceiver extends BroadcastReceiver {
    /**
     * PINs offered in order; while null, pairing requests are left to the system and failed bonds
     * are not restarted.
     */
    String[] pinCodes = null;
    /**
     * Index of the next PIN to offer, which is also how many have been offered; reset to 0 when
     * the bond succeeds.
     */
    public int bondRetryCount = 0;
    /**
     * Only bond changes for this address are acted on.
     */
    public String bondAddress = null;
    public String permissionAction = null;

    private ConnectionStateReceiver() {
    }

    public ConnectionStateReceiver(String permissionAction) {
        this.permissionAction = permissionAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The USB permission branch matches only this text, built from the package name, so it
        // fires only when the action given to the constructor and registered by buildIntentFilter
        // is the same string.
        String permissionResp = context.getPackageName() + PrinterConstants.usbPermissionRespSuffix;
        Connector printer = Connector.getInstance();
        // Without a Connector or its handler there is nowhere to report to, so every broadcast is
        // dropped.
        if (printer == null || printer.mainHandler == null) {
            return;
        }

        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            printer.mainHandler.sendEmptyMessage(7);
            return;
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            if (BluetoothAdapter.STATE_OFF == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                printer.mainHandler.sendEmptyMessage(6);
            }
            return;
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            return;
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            printer.mainHandler.sendEmptyMessage(5);
            return;
        } else if (permissionResp.equals(action)) {
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (granted) {
                printer.mainHandler.sendEmptyMessage(0);
                return;
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int prevState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, 0);
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            // Only a change into the disabled state is reported; a missing extra reads as 0 for
            // both values.
            if (prevState != wifiState && WifiManager.WIFI_STATE_DISABLED == wifiState) {
                printer.mainHandler.sendEmptyMessage(8);
            }
            return;
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo;
            Parcelable info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            networkInfo = (info instanceof NetworkInfo) ? (NetworkInfo) info : null;
            if (networkInfo == null) {
                return;
            }
            
            boolean wifiEnabled = ConnectivityManager.TYPE_WIFI == networkInfo.getType();
            boolean wifiConnected = NetworkInfo.DetailedState.CONNECTED == networkInfo.getDetailedState();
            boolean wifiDisconnected = NetworkInfo.DetailedState.DISCONNECTED == networkInfo.getDetailedState();
            // Net effect: message 9 is sent only for a Wi-Fi network whose detailed state is
            // DISCONNECTED; CONNECTED alone sends nothing.
            if (wifiEnabled && (wifiConnected || wifiDisconnected) && wifiDisconnected) {
                printer.mainHandler.sendEmptyMessage(9);
            }
            return;
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Above Android R the bond calls below need the runtime BLUETOOTH_CONNECT permission;
            // without it message 1 is sent instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                printer.mainHandler.sendEmptyMessage(1);
                return;
            }
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                // Clearing the state here stops later pairing requests, for this or any other
                // device, from being answered with leftover PINs.
                if (device.getAddress().equals(bondAddress)) {
                    bondAddress = null;
                    pinCodes = null;
                    bondRetryCount = 0;
                    printer.mainHandler.sendEmptyMessage(0);
                }
            } else if (pinCodes != null
                    && device.getAddress().equals(bondAddress)
                    && device.getBondState() == BluetoothDevice.BOND_NONE) {
                // A bond that dropped back to none, for example after a rejected PIN, is started
                // again; the next pairing request then gets the following PIN because
                // bondRetryCount was already advanced.
                device.createBond();
            }
            return;
        } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            // PIN values are kept out of the log; only their count is written
            String info = "ACTION_PAIRING_REQUEST" + (pinCodes == null ? "null" : "[" + pinCodes.length + " pins]")
                    + ",bondRetry=" + bondRetryCount;
            OtaCrypto.Logger.log("CTPL", info);
            if (pinCodes == null) {
                return;
            }
            // With pinCodes {"0000","1234"}: the first request sends "0000" and sets the count to
            // 1, the retry sends "1234" and sets it to 2, and a third request fails 2 < 2 and
            // falls through to message 1.
            boolean currentPinIsValid = bondRetryCount < pinCodes.length;
            if (currentPinIsValid) {
                // Stops lower-priority receivers of this ordered broadcast from handling the
                // request; this relies on the high priority set in buildIntentFilter.
                abortBroadcast();
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R
                        && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    printer.mainHandler.sendEmptyMessage(1);
                    return;
                }
                device.setPin(pinCodes[bondRetryCount].getBytes(StandardCharsets.UTF_8));
                bondRetryCount++;
                return;
            }
        } else {
            return;
        }
        // Reached only by a USB permission reply that was not granted, or by a pairing request
        // after every PIN has been used.
        printer.mainHandler.sendEmptyMessage(1);
    }

    /**
     * Passing true also registers pairing requests; with false the pairing branch of onReceive
     * never runs, but bond changes are still handled.
     */
    public IntentFilter buildIntentFilter(boolean bluetoothOnly) {
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        if (bluetoothOnly) {
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(this.permissionAction);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        return filter;
    }
}
