/*
 * Turns system broadcasts about Bluetooth, USB and Wi-Fi into empty messages on the Connector's
 * main handler, and steps one device through PIN pairing. buildIntentFilter decides which
 * broadcasts arrive, and onReceive narrows them to a handful of events, each posted as a numeric
 * what code that only the handler interprets. Pairing state lives in pinDeviceAddress, pinCodes
 * and bondRetryCount. Each pairing request for that device uses up one PIN, and each bond that
 * falls back to none restarts bonding, until success clears the state or the PINs run out.
 */
package com.pelrotor.ctprinter.ctpl;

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
import java.util.Arrays;

final class UsbPermissionReceiver extends BroadcastReceiver
{
    /**
     * buildIntentFilter registers this string, but onReceive matches the package name plus
     * usbPermissionSuffix, so the two must be equal for a USB grant reply to be handled.
     */
    public String permissionAction;
    /**
     * PINs to try, in order; while this is null, pairing requests are ignored and failed bonds are
     * not retried.
     */
    String[] pinCodes = null;
    /**
     * Address of the device being paired; bond changes for any other address are ignored.
     */
    public String pinDeviceAddress = null;
    /**
     * Number of PINs already sent, and so the index of the next one; reset to 0 only on a
     * successful bond.
     */
    public int bondRetryCount = 0;

    private UsbPermissionReceiver() { }

    public UsbPermissionReceiver(String permissionAction)
    {
        this.permissionAction = permissionAction;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        final String usbPermissionAction = context.getPackageName() + ProtocolConstants.usbPermissionSuffix;
        final Connector connector = Connector.getInstance();
        // Without a Connector instance and its handler there is nowhere to post, so every
        // broadcast is dropped.
        if(null == connector || null == connector.mainHandler)
            return;
        if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            connector.mainHandler.sendEmptyMessage(7);
        } else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            // Only the change to STATE_OFF is posted; a missing extra reads as -1 and is ignored,
            // as are all other states.
            if(BluetoothAdapter.STATE_OFF != state) {
                return;
            }
            connector.mainHandler.sendEmptyMessage(6);
        } else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // Attach events are received but produce no message.
            return;
        } else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            connector.mainHandler.sendEmptyMessage(5);
        } else if(usbPermissionAction.equals(action)) {
            // A missing extra counts as denied and posts 1.
            final boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (granted) {
                connector.mainHandler.sendEmptyMessage(0);
            } else {
                connector.mainHandler.sendEmptyMessage(1);
            }
        } else if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // Missing extras read as 0. An unchanged state, or any new state other than disabled,
            // posts nothing.
            final int oldState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, 0);
            final int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            if(oldState == newState) {
                return;
            }
            if(WifiManager.WIFI_STATE_DISABLED != newState) {
                return;
            }
            connector.mainHandler.sendEmptyMessage(8);
        } else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = null;
            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Without a NetworkInfo extra there is nothing to inspect, so the broadcast is
            // dropped.
            if (null != parcelableExtra && parcelableExtra instanceof NetworkInfo)
            {
                networkInfo = (NetworkInfo)parcelableExtra;
            } else
            {
                return;
            }
            final boolean isWifiInterface = (ConnectivityManager.TYPE_WIFI == networkInfo.getType());
            final boolean isWifiConnected = (NetworkInfo.DetailedState.CONNECTED == networkInfo.getDetailedState());
            final boolean isWifiDisconnected = (NetworkInfo.DetailedState.DISCONNECTED == networkInfo.getDetailedState());
            // Only a Wi-Fi interface reaching DISCONNECTED posts 9. CONNECTED passes this test but
            // stops at the next one, and other interfaces and intermediate states stop here.
            if(!isWifiInterface || (!isWifiConnected && !isWifiDisconnected) )
                return;
            if(!isWifiDisconnected)
                return;
            connector.mainHandler.sendEmptyMessage(9);
        } else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // From API 31, reading the bond state and address needs BLUETOOTH_CONNECT; without it,
            // 1 is posted and the device is not touched.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    connector.mainHandler.sendEmptyMessage(1);
                    return;
                }
            }
            // A bonded device counts only if it is the one being paired. The pairing state is then
            // cleared before 0 is posted, so a later pairing starts again from the first PIN.
            if(BluetoothDevice.BOND_BONDED == bluetoothDevice.getBondState()) {
                if(!bluetoothDevice.getAddress().equals(this.pinDeviceAddress))
                    return;
                this.pinDeviceAddress = null;
                this.pinCodes = null;
                this.bondRetryCount = 0;
                connector.mainHandler.sendEmptyMessage(0);
            } else if(null != this.pinCodes) {
                if(bluetoothDevice.getAddress().equals(this.pinDeviceAddress)) {
                    if(BluetoothDevice.BOND_NONE == bluetoothDevice.getBondState()) {
                        bluetoothDevice.createBond();
                    }
                }
            }
        } else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            OtaCrypto.Logger.log("CTPL","ACTION_PAIRING_REQUEST" + Arrays.toString(this.pinCodes) + ",bondRetry=" + this.bondRetryCount);
            // answer the pairing request with the next PIN code, one per attempt
            if (null == this.pinCodes) {
                return;
            }
            if(this.bondRetryCount < this.pinCodes.length) {
                // abortBroadcast keeps lower-priority receivers from getting this ordered
                // broadcast; the filter's high priority lets this receiver see it first.
                abortBroadcast();
                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        connector.mainHandler.sendEmptyMessage(1);
                        return;
                    }
                }
                // The PIN goes out as UTF-8 bytes, and the count then advances so the next request
                // uses the next PIN.
                bluetoothDevice.setPin(this.pinCodes[this.bondRetryCount].getBytes(StandardCharsets.UTF_8));
                ++this.bondRetryCount;
            } else {
                connector.mainHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Pairing requests are added only when asked for; without them, PINs are never answered.
     * SYSTEM_HIGH_PRIORITY makes ordered broadcasts reach this receiver before lower-priority
     * ones.
     */
    public IntentFilter buildIntentFilter(boolean pairingRequest) {
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        if(pairingRequest) {
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(permissionAction);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        return filter;
    }
}
