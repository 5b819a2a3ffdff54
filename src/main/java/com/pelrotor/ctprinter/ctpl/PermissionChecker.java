/*
 * Groups checks and lookups that need only a Context or their arguments. They cover Bluetooth and
 * Wi-Fi permissions, checked for the current pid and uid; whether location is switched on; bulk
 * USB endpoint discovery; and Bluetooth MAC and IPv4 address validation. Two static helpers read a
 * process name from /proc and look for a running service by class name. The methods share no state
 * and each returns a boolean or a string; findUsbEndpoints is the only one that writes anything,
 * and it writes only when it succeeds.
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
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PermissionChecker {

    /**
     * Returns the first line of /proc/<pid>/cmdline, trimmed, or null when the file can't be read.
     * Any Throwable is printed and swallowed, so callers see only null. The reader is closed in
     * finally, which also runs on the return path.
     */
    public static String readProcessCmdline(int currentProcessId) {
        BufferedReader processCmdBuffer = null;
        try {
            processCmdBuffer = new BufferedReader(new FileReader("/proc/" + currentProcessId + "/cmdline"));
            String processName = processCmdBuffer.readLine();
            if (!TextUtils.isEmpty(processName)) {
                // trim drops every char up to U+0020, which includes the NUL that ends each
                // argument in this file; only trailing NULs go, and NULs between arguments stay.
                processName = processName.trim();
            }
            // An empty line, or null at end of an empty file, is returned as read and skips the
            // trim.
            return processName;
        } catch(Throwable t) {
            t.printStackTrace();
        } finally {
            if (processCmdBuffer != null) {
                try {
                    processCmdBuffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * True when some running service's component class name equals serviceName exactly;
     * getClassName gives the fully qualified name, so serviceName must be package-qualified to
     * match.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many running services as the system will report, so no
        // count cap hides a match.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if(services == null || services.size() == 0) return false;
        for(ActivityManager.RunningServiceInfo info : services){
            if(info.service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs all four legacy Bluetooth and location permissions and location switched on; any
     * single missing one gives false.
     */
    protected boolean hasBluetoothPermissions(Context activity) {

        final boolean hasBluetoothPermission = activity.checkPermission(Manifest.permission.BLUETOOTH, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        final boolean hasBluetoothAdminPermission = activity.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        final boolean hasCoarseLocationPermission = activity.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        final boolean hasFineLocationPermission = activity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        final boolean isLocationEnabled;
        // From API 28 LocationManager reports the location switch directly; before that the secure
        // LOCATION_MODE setting is read, and any mode other than OFF counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
            isLocationEnabled = locationManager.isLocationEnabled();

        } else {
            try {
                isLocationEnabled = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;

            } catch (Settings.SettingNotFoundException e) {
                // A missing LOCATION_MODE setting is treated as location off, so the whole check
                // fails.
                e.printStackTrace();
                return false;
            }
        }

        if(!hasBluetoothPermission || !hasBluetoothAdminPermission || !hasCoarseLocationPermission || !hasFineLocationPermission || !isLocationEnabled) {
            return false;
        }
        return true;
    }

    /**
     * All four Wi-Fi and network state permissions must be granted; the radio's actual state is
     * not read.
     */
    protected boolean hasWifiPermissions(Context activity) {

        final boolean hasWifiStatePermission = activity.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        final boolean hasChangeWifiStatePermission = activity.checkPermission(Manifest.permission.CHANGE_WIFI_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        final boolean hasNetworkStatePermission = activity.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        final boolean hasChangeNetworkStatePermission = activity.checkPermission(Manifest.permission.CHANGE_NETWORK_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        if(!hasWifiStatePermission || !hasChangeWifiStatePermission || !hasNetworkStatePermission || !hasChangeNetworkStatePermission) {
            return false;
        }
        return true;
    }

    /**
     * Unlike hasBluetoothPermissions, this never checks whether location is switched on. From API
     * 31 it needs fine location, advertise and connect; below that it needs the same four
     * permissions as hasBluetoothPermissions.
     */
    protected boolean hasBluetoothRuntimePermissions(Context activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final boolean hasFineLocationPermission = activity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            final boolean hasBluetoothAdvertisePermission = activity.checkPermission(Manifest.permission.BLUETOOTH_ADVERTISE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            final boolean hasBluetoothConnectPermission = activity.checkPermission(Manifest.permission.BLUETOOTH_CONNECT, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            if(!hasFineLocationPermission || !hasBluetoothAdvertisePermission || !hasBluetoothConnectPermission) {
                return false;
            }
        }
        else {
            final boolean hasBluetoothPermission = activity.checkPermission(Manifest.permission.BLUETOOTH, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            final boolean hasBluetoothAdminPermission = activity.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            final boolean hasCoarseLocationPermission = activity.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            final boolean hasFineLocationPermission = activity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            if(!hasBluetoothPermission || !hasBluetoothAdminPermission || !hasCoarseLocationPermission || !hasFineLocationPermission) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps only bulk endpoints, one per direction; interrupt and control endpoints are skipped.
     * When an interface has several bulk endpoints in one direction, the last one scanned wins.
     */
    protected boolean findUsbEndpoints(UsbInterface usbInterface, Device printer) {
        UsbEndpoint usbInEndpoint = null;
        UsbEndpoint usbOutEndpoint = null;
        for (int j = 0; j < usbInterface.getEndpointCount(); j++)
        {
            UsbEndpoint endPoint = usbInterface.getEndpoint(j);
            if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
            {
                if (endPoint.getDirection() == UsbConstants.USB_DIR_IN)
                {
                    usbInEndpoint = endPoint;
                } else if (endPoint.getDirection() == UsbConstants.USB_DIR_OUT)
                {
                    usbOutEndpoint = endPoint;
                }
            }
        }
        // The printer is written only when both directions were found, so on false it keeps
        // whatever endpoints it already had.
        if(null == usbInEndpoint || null == usbOutEndpoint) {
            return false;
        }
        printer.usbReadEndpoint = usbInEndpoint;
        printer.usbWriteEndpoint = usbOutEndpoint;
        return true;
    }

    /**
     * checkBluetoothAddress accepts only the upper-case colon form, such as 00:11:22:AA:BB:CC;
     * lower-case hex is rejected.
     */
    protected boolean isValidMacAddress(Device printer) {
        return BluetoothAdapter.checkBluetoothAddress(printer.getBluetoothMacAddr());
    }

    protected boolean isIpAddress(String ipAddress) {
        boolean result = false;
        // The whole address must be four dotted numbers, each 0 to 255.
        String octet = "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])";
        // The octet alternatives try 250-255, then 200-249, then one to three digits led by 0 or
        // 1, so leading zeros such as "010" are accepted.
        Pattern p = Pattern.compile("^(" + octet + "\\.)(" + octet + "\\.)(" + octet + "\\.)(" + octet + ")$");
        Matcher m = p.matcher(ipAddress);
        while(m.find()) {
            if(m.groupCount() == 4)
                result = true;
        }
        return result;
    }
}
