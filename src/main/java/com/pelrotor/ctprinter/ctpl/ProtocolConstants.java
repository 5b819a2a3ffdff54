/*
 * Collects the fixed values of the printer protocol: frame sizes, timeouts, single-byte frame
 * codes, tables of two-byte code pairs, and three field layouts that name and size parameter
 * blocks. The static initializer fills each layout from its key array and sums the field widths
 * into the matching length, so a layout, its key array and its length must change together.
 * getPageSize maps a printer name to a two-value page size and falls back to one default.
 */
package com.pelrotor.ctprinter.ctpl;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.AbstractMap;

final class ProtocolConstants {
    protected static final int prefixSize = 5;
    /**
     * Two prefixes plus fixed fields: 5 + 1 + 5 + 8 + 2 + 1 + 1 = 23 bytes.
     */
    protected static final int headerSize = prefixSize + 1 + prefixSize + 8 + 2 + 1 + 1;
    /**
     * 30 * 1000 = 30000 ms, written as a long.
     */
    protected static final long connectTimeoutMs = 30 * 1000;
    protected static final int invalidIndex = -1;
    protected static final byte statusCode = 0x04;
    protected static final byte commandCode = 0x06;
    protected static final byte versionCode = 0x01;
    /**
     * Appended to the package name to form the USB permission broadcast action;
     * UsbPermissionReceiver builds the same string to recognise the reply.
     */
    protected static final String usbPermissionSuffix = ".usb_permission_resp";
    protected static final byte sendCode = 0x02;
    protected static final byte responseCode = 0x05;
    protected static final byte okCode = 0x00;
    protected static final int bufferSize = 256;
    /**
     * 20 * 1000 = 20000 ms.
     */
    protected static final long pairTimeoutMs = 20 * 1000;
    protected static final String serialPortUuid = "00001101-0000-1000-8000-00805F9B34FB";
    protected static final String[] pinCodes = { "0000", "1234" };
    protected static final byte[][] commandCodes = new byte[][] {
            new byte[] { 0x02, 0x02 },
            new byte[] { 0x02, 0x03 },
            new byte[] { 0x02, 0x04 },
    };
    protected static final byte[][] statusCodes = new byte[][] {
            new byte[] { 0x05, 0x24 },
            new byte[] { 0x05, 0x22 },
            new byte[] { 0x05, 0x03 },
            new byte[] { 0x05, 0x02 },
            new byte[] { 0x01, 0x01 },
            new byte[] { 0x01, 0x16 },
            new byte[] { 0x05, 0x2A },
            new byte[] { 0x01, (byte) 0xFF },
            new byte[] { 0x01, 0x09 },
            new byte[] { 0x01, 0x10 },
            new byte[] { 0x01, 0x11 },
            new byte[] { 0x01, 0x14 },
            new byte[] { 0x01, 0x05 },
            new byte[] { 0x01, 0x06 },
            new byte[] { 0x01, 0x08 },
            new byte[] { 0x01, 0x12 },
            new byte[] { 0x01, 0x13 },
            new byte[] { 0x05, 0x29 },
            new byte[] { 0x05, 0x20 },
            new byte[] { 0x01, 0x15 },
    };
    /**
     * The tables overlap. {0x05, 0x34}, {0x05, 0x11}, {0x05, 0x07} and {0x05, 0x12} also appear in
     * settingCodes, and {0x05, 0x02} and {0x05, 0x03} also appear in statusCodes.
     */
    protected static final byte[][] queryCodes = new byte[][] {
            new byte[] { 0x06, 0x02 },
            new byte[] { 0x04, 0x02 },
            new byte[] { 0x05, 0x35 },
            new byte[] { 0x05, 0x11 },
            new byte[] { 0x05, 0x07 },
            new byte[] { 0x05, 0x02 },
            new byte[] { 0x05, 0x03 },
            new byte[] { 0x05, 0x12 },
            new byte[] { 0x05, 0x33 },
            new byte[] { 0x05, 0x06 },
            new byte[] { 0x05, 0x34 },
            new byte[] { 0x06, 0x03 },
            new byte[] { 0x06, 0x04 },
    };
    /**
     * Every pair here except {0x05, 0x31} also appears in queryCodes.
     */
    protected static final byte[][] settingCodes = new byte[][] {
            new byte[] { 0x05, 0x34 },
            new byte[] { 0x05, 0x11 },
            new byte[] { 0x05, 0x07 },
            new byte[] { 0x05, 0x12 },
            new byte[] { 0x05, 0x31 },
    };
    /**
     * Every second byte is 0x81 or above, so each needs the (byte) cast and is negative as a Java
     * byte (0x81 is -127). Comparisons with received bytes must use byte values, not int literals
     * such as 0x81.
     */
    protected static final byte[][] responseCodes = new byte[][] {
            new byte[] { 0x01, (byte) 0x81 },
            new byte[] { 0x05, (byte) 0x81 },
            new byte[] { 0x05, (byte) 0x82 },
            new byte[] { 0x05, (byte) 0x83 },
            new byte[] { 0x05, (byte) 0x86 },
            new byte[] { 0x05, (byte) 0x87 },
            new byte[] { 0x05, (byte) 0x88 },
            new byte[] { 0x05, (byte) 0x91 },
            new byte[] { 0x05, (byte) 0x92 },
            new byte[] { 0x05, (byte) 0x96 },
            new byte[] { 0x05, (byte) 0x97 },
            new byte[] { 0x05, (byte) 0x99 },
            new byte[] { 0x05, (byte) 0xA1 },
            new byte[] { 0x05, (byte) 0xA5 },
            new byte[] { 0x05, (byte) 0xA6 },
            new byte[] { 0x05, (byte) 0xA7 },
            new byte[] { 0x02, (byte) 0x82 },
    };

    // parameter key -> (name, length in bytes)
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> deviceInfoFields = new SparseArray<>();
    /**
     * SparseArray keys are ints; the byte keys widen on put, so key 0x01 and int 1 address the
     * same entry.
     */
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> printerSettingFields = new SparseArray<>();
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> systemInfoFields = new SparseArray<>();

    //parameter lengths
    protected static final int deviceInfoLength;
    /**
     * Each length is the sum of its layout's field widths and is assigned once in the static
     * block: 25 for device info, 19 for printer settings and 73 for system info.
     */
    protected static final int printerSettingLength;
    protected static final int systemInfoLength;

    //parameter keys
    protected static final byte deviceInfoKeys[] = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09 };
    /**
     * The key arrays hold 9, 12 and 5 entries, one per field put in the static block; the sum
     * loops index them by position up to the layout's size.
     */
    protected static final byte printerSettingKeys[] = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C };
    protected static final byte systemInfoKeys[] = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05 };

    static {

        // Sums start at zero, and each final length is assigned only after its layout is filled.
        int deviceInfoSum = 0;
        int printerSettingSum = 0;
        int systemInfoSum = 0;

        // Widths in bytes: 16 + 1 + 1 + 1 + 1 + 1 + 1 + 2 + 1 = 25 for device info.
        deviceInfoFields.put(deviceInfoKeys[0], new AbstractMap.SimpleEntry<>("Model", 16));
        deviceInfoFields.put(deviceInfoKeys[1], new AbstractMap.SimpleEntry<>("Dpi", 1));
        deviceInfoFields.put(deviceInfoKeys[2], new AbstractMap.SimpleEntry<>("SupportCompress", 1));
        deviceInfoFields.put(deviceInfoKeys[3], new AbstractMap.SimpleEntry<>("TwoColor", 1));
        deviceInfoFields.put(deviceInfoKeys[4], new AbstractMap.SimpleEntry<>("DeviceCutter", 1));
        deviceInfoFields.put(deviceInfoKeys[5], new AbstractMap.SimpleEntry<>("SupportCarbonDetection", 1));
        deviceInfoFields.put(deviceInfoKeys[6], new AbstractMap.SimpleEntry<>("DevicePrintMaxWidthMM", 1));
        deviceInfoFields.put(deviceInfoKeys[7], new AbstractMap.SimpleEntry<>("DevicePrintMaxHeightMM", 2));
        deviceInfoFields.put(deviceInfoKeys[8], new AbstractMap.SimpleEntry<>("PrintAlignment", 1));

        // The loop fetches by keys[i] for each i below the layout size, so every key must have
        // been put. A missing key makes get return null and getValue throw, which fails class
        // initialisation.
        for(int i = 0; i < deviceInfoFields.size(); ++i)
            deviceInfoSum += deviceInfoFields.get(deviceInfoKeys[i]).getValue();
        deviceInfoLength = deviceInfoSum;

        // 4 + 1 + 1 + 1 + 1 + 2 + 1 + 1 + 1 + 1 + 1 + 4 = 19 bytes for printer settings.
        printerSettingFields.put(printerSettingKeys[0], new AbstractMap.SimpleEntry<>("FunctionStatus", 4));
        printerSettingFields.put(printerSettingKeys[1], new AbstractMap.SimpleEntry<>("PaperType", 1));
        printerSettingFields.put(printerSettingKeys[2], new AbstractMap.SimpleEntry<>("GapHeightMM", 1));
        printerSettingFields.put(printerSettingKeys[3], new AbstractMap.SimpleEntry<>("FeedOffsetMM", 1));
        printerSettingFields.put(printerSettingKeys[4], new AbstractMap.SimpleEntry<>("Density", 1));
        printerSettingFields.put(printerSettingKeys[5], new AbstractMap.SimpleEntry<>("Speed", 2));
        printerSettingFields.put(printerSettingKeys[6], new AbstractMap.SimpleEntry<>("Direction", 1));
        printerSettingFields.put(printerSettingKeys[7], new AbstractMap.SimpleEntry<>("PrintOffsetYMM", 1));
        printerSettingFields.put(printerSettingKeys[8], new AbstractMap.SimpleEntry<>("PrintOffsetXMM", 1));
        printerSettingFields.put(printerSettingKeys[9], new AbstractMap.SimpleEntry<>("CalibrationMM", 1));
        printerSettingFields.put(printerSettingKeys[10], new AbstractMap.SimpleEntry<>("AutoShutdown", 1));
        printerSettingFields.put(printerSettingKeys[11], new AbstractMap.SimpleEntry<>("MemoryBufferIdle", 4));

        for(int i = 0; i < printerSettingFields.size(); ++i)
            printerSettingSum += printerSettingFields.get(printerSettingKeys[i]).getValue();
        printerSettingLength = printerSettingSum;

        // 1 + 48 + 16 + 6 + 2 = 73 bytes for system info.
        systemInfoFields.put(systemInfoKeys[0], new AbstractMap.SimpleEntry<>("PrintMode", 1));
        systemInfoFields.put(systemInfoKeys[1], new AbstractMap.SimpleEntry<>("SerialNumber", 48));
        systemInfoFields.put(systemInfoKeys[2], new AbstractMap.SimpleEntry<>("FirmwareVersion", 16));
        systemInfoFields.put(systemInfoKeys[3], new AbstractMap.SimpleEntry<>("HardwareVersion", 6));
        systemInfoFields.put(systemInfoKeys[4], new AbstractMap.SimpleEntry<>("Battery", 2));

        for(int i = 0; i < systemInfoFields.size(); ++i)
            systemInfoSum += systemInfoFields.get(systemInfoKeys[i]).getValue();
        systemInfoLength = systemInfoSum;
    }

    /**
     * Builds a new two-element array on every call, so a caller can change its copy without
     * affecting others.
     */
    protected static long[] getPageSize(String printerName){
        // A switch on a null String throws NullPointerException, so null and empty names are both
        // mapped to "", which reaches default.
        if(TextUtils.isEmpty(printerName)) {
            printerName = "";
        }
        long[] result;
        // Matching is exact and case-sensitive. The first three names give {2048, 375}; the two
        // names listed beside default, any other name and an empty name give {1433, 350}.
        switch(printerName) {
            case "F18":
            case "K20F":
            case "CT230B":
                result = new long[] {2048, 375};
                break;
            case "K30F":
            case "CT320B":
            default:
                result =  new long[] { 1433, 350 };
                break;
        }

        return result;
    }
}
