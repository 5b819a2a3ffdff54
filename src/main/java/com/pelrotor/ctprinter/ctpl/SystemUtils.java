/*
 * Stateless helpers for process, permission, USB and address checks. They read a process command
 * line from /proc, find a running service by class name, and test whether sets of Bluetooth or
 * Wi-Fi permissions are all granted. They also choose bulk USB endpoints for a Device and validate
 * Bluetooth MAC and dotted IPv4 text. The first two are static; the rest need a SystemUtils
 * instance.
 */
package com.pelrotor.ctprinter.ctpl;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SystemUtils {
    /**
     * Reads the first line of /proc/<pid>/cmdline, where arguments are separated by NUL
     * characters. trim strips leading and trailing NULs because it removes every character at or
     * below U+0020, but NULs between arguments stay. Any failure, or an empty file where readLine
     * gives null, returns null.
     */
    public static String readProcessCmdline(int pid) {
        BufferedReader reader = null;
        String line = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            line = reader.readLine();
            if (!TextUtils.isEmpty(line)) {
                line = line.trim();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            line = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return line;
    }

    /**
     * Matches the fully qualified class name exactly; a null or empty list from the system gives
     * false.
     */
    public static boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (serviceList != null && serviceList.size() != 0) {
            for (ActivityManager.RunningServiceInfo s : serviceList) {
                if (s.service.getClassName().equals(className)) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }

    /**
     * True only when all four are granted for this process; the same set is the pre-S branch of
     * hasBluetoothPermissions.
     */
    protected boolean hasLegacyBluetoothPermissions(Context context) {
        boolean hasBT = context.checkPermission(Manifest.permission.BLUETOOTH, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        boolean hasAdmin = context.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarsePerm = context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        boolean hasFinePerm = context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        return hasBT && hasAdmin && hasCoarsePerm && hasFinePerm;
    }

    /**
     * All four Wi-Fi and network permissions must be granted for this process, or the result is
     * false.
     */
    protected boolean hasWifiPermissions(Context context) {
        boolean hasAccessWifi = context.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        boolean hasChangeWifi = context.checkPermission(Manifest.permission.CHANGE_WIFI_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        boolean hasAccessNetState = context.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        boolean hasChangeNetState = context.checkPermission(Manifest.permission.CHANGE_NETWORK_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        return hasAccessWifi && hasChangeWifi && hasAccessNetState && hasChangeNetState;
    }

    /**
     * Below Android S (API 31) the four legacy permissions are checked. From S on, fine location,
     * BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT must all be granted, and coarse location is not
     * checked.
     */
    protected boolean hasBluetoothPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            boolean hasBT = context.checkPermission(Manifest.permission.BLUETOOTH, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            boolean hasAdmin = context.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarsePerm = context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            boolean hasFinePerm = context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            return hasBT && hasAdmin && hasCoarsePerm && hasFinePerm;
        } else {
            boolean hasFinePerm = context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            boolean hasAdvert = context.checkPermission(Manifest.permission.BLUETOOTH_ADVERTISE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            boolean hasConnect = context.checkPermission(Manifest.permission.BLUETOOTH_CONNECT, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            return hasAdvert && hasConnect && hasFinePerm;
        }
    }

    /**
     * Keeps the last bulk OUT and the last bulk IN endpoint found and ignores other endpoint
     * types. When either direction is missing, the device is left unchanged and false is returned,
     * so the two fields are only ever set together.
     */
    protected boolean assignBulkEndpoints(UsbInterface usbInterface, Device device) {
        UsbEndpoint writeEP = null;
        UsbEndpoint readEP = null;

        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    writeEP = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEP = endpoint;
                }
            }
        }

        if (writeEP == null || readEP == null) {
            return false;
        }

        device.usbReadEndpoint = readEP;
        device.usbWriteEndpoint = writeEP;
        return true;
    }

    protected boolean isValidBluetoothMac(Device device) {
        // Android's check accepts only the colon-separated form with uppercase hex digits, so a
        // lowercase address is rejected.
        return BluetoothAdapter.checkBluetoothAddress(device.getBluetoothMacAddr());
    }

    protected boolean isIpAddress(String str) {
        // The whole string must be four dotted numbers, each 0 to 255.
        String octet = "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])";
        String identifier = "^(" + octet + "\\.)(" + octet + "\\.)(" + octet + "\\.)(" + octet + ")$";
        Pattern pattern = Pattern.compile(identifier);
        Matcher matcher = pattern.matcher(str);

        boolean found = false;
        while (matcher.find()) {
            if (matcher.groupCount() == 4) {
                found = true;
            }
        }
        return found;
    }
}
