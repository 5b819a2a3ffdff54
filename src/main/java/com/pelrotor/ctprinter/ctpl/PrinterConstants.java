/*
 * Holds shared constants for the printer connection: limits and timeouts, tables of two-byte
 * codes, default PINs, and three field layouts that map a key byte to a field name and a width in
 * bytes. The first static block fills the layouts and the second sums each layout's widths into
 * its length. The blocks must stay in this order because Java runs static initializers top to
 * bottom. getPageSizeForModel picks a two-value page size from a model tag, with one shared
 * fallback.
 */
package com.pelrotor.ctprinter.ctpl;

import android.util.SparseArray;

import java.util.AbstractMap;

final class PrinterConstants {
    protected static final String sppUuid = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * Appended to the application package name by ConnectionStateReceiver to form the USB
     * permission reply action it listens for.
     */
    protected static final String usbPermissionRespSuffix = ".usb_permission_resp";
    protected static final int retryLimit = 5;
    protected static final int noValue = -1;
    protected static final int maxPayloadSize = 256;
    /**
     * 30 000 ms, that is 30 seconds; readTimeoutMs below is 20 seconds.
     */
    protected static final long connectTimeoutMs = 30000;
    protected static final long readTimeoutMs = 20000;

    protected static final byte publicType =         0;
    protected static final byte implementsType =     1;
    protected static final byte privateType =        2;
    protected static final byte finalType =          4;
    protected static final byte protectedType =      5;
    protected static final byte forType =            6;
    protected static final int breakType =           0x17;

    /**
     * Each entry is a two-byte pair. The same pair can occur in more than one table, e.g. {0x05,
     * 0x34} is in both queryCodes and settingCodes, so a pair alone does not identify its table.
     */
    protected static final byte[][] commandCodes = new byte[][]{
            {0x02, 0x02},
            {0x02, 0x03},
            {0x02, 0x04}};

    /**
     * Twenty pairs; {0x05,0x02} and {0x05,0x03} also appear in queryCodes. Pairs are arrays, so
     * comparing one with a received pair needs Arrays.equals, not == or equals.
     */
    protected static final byte[][] statusCodes = new byte[][]{
            {0x05, 0x24},
            {0x05, 0x22},
            {0x05, 0x03},
            {0x05, 0x02},
            {0x01, 0x01},
            {0x01, 0x16},
            {0x05, 0x2A},
            {0x01, (byte)0xFF},
            {0x01, 0x09},
            {0x01, 0x10},
            {0x01, 0x11},
            {0x01, 0x14},
            {0x01, 0x05},
            {0x01, 0x06},
            {0x01, 0x08},
            {0x01, 0x12},
            {0x01, 0x13},
            {0x05, 0x29},
            {0x05, 0x20},
            {0x01, 0x15}};

    /**
     * Fifteen pairs; four of the five settingCodes pairs are also here, all but {0x05,0x31}.
     */
    protected static final byte[][] queryCodes = new byte[][]{
            {0x06, 0x02},
            {0x04, 0x02},
            {0x05, 0x35},
            {0x05, 0x11},
            {0x05, 0x07},
            {0x05, 0x02},
            {0x05, 0x03},
            {0x05, 0x12},
            {0x05, 0x33},
            {0x05, 0x06},
            {0x05, 0x34},
            {0x06, 0x03},
            {0x06, 0x04},
            {0x05, 0x04},
            {0x06, 0x08}};

    protected static final byte[][] settingCodes = new byte[][]{
            {0x05, 0x34},
            {0x05, 0x11},
            {0x05, 0x07},
            {0x05, 0x12},
            {0x05, 0x31}};

    /**
     * Seventeen pairs whose second byte is 0x81 or higher, above the signed Java byte range, hence
     * the casts; each is stored as a negative value, so 0x81 reads back as -127.
     */
    protected static final byte[][] responseCodes = new byte[][]{
            {0x01, (byte)0x81},
            {0x05, (byte)0x81},
            {0x05, (byte)0x82},
            {0x05, (byte)0x83},
            {0x05, (byte)0x86},
            {0x05, (byte)0x87},
            {0x05, (byte)0x88},
            {0x05, (byte)0x91},
            {0x05, (byte)0x92},
            {0x05, (byte)0x96},
            {0x05, (byte)0x97},
            {0x05, (byte)0x99},
            {0x05, (byte)0xA1},
            {0x05, (byte)0xA5},
            {0x05, (byte)0xA6},
            {0x05, (byte)0xA7},
            {0x02, (byte)0x82}};

    /**
     * Two PIN strings; if used as ConnectionStateReceiver.pinCodes, "0000" is offered on the first
     * pairing request and "1234" on the retry.
     */
    protected static final String[] defaultPins = new String[]{"0000", "1234"};

    /**
     * Each layout maps a key (the byte widened to int) to its field name and the field width in
     * bytes.
     */
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> deviceInfoFields = new SparseArray<>();
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> printerSettingFields = new SparseArray<>();
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> systemInfoFields = new SparseArray<>();

    /**
     * Keys in layout order. The summing loop reads keys[i] for i below the map size, so every key
     * here must have an entry; otherwise get returns null and unboxing the width throws during
     * class loading.
     */
    protected static final byte[] deviceInfoKeys = new byte[] {
            0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09
    };

    protected static final byte[] printerSettingKeys = new byte[] {
            0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C
    };

    protected static final byte[] systemInfoKeys = new byte[] {
            0x01, 0x02, 0x03, 0x04, 0x05
    };

    static{
        // SparseArray keys are ints, so each key byte is widened; putting an existing key again
        // would replace the earlier entry and shrink the map size the sums depend on.
        deviceInfoFields.put(deviceInfoKeys[0], new AbstractMap.SimpleEntry<>("Model", 16));
        deviceInfoFields.put(deviceInfoKeys[1], new AbstractMap.SimpleEntry<>("Dpi", 1));
        deviceInfoFields.put(deviceInfoKeys[2], new AbstractMap.SimpleEntry<>("SupportCompress", 1));
        deviceInfoFields.put(deviceInfoKeys[3], new AbstractMap.SimpleEntry<>("TwoColor", 1));
        deviceInfoFields.put(deviceInfoKeys[4], new AbstractMap.SimpleEntry<>("DeviceCutter", 1));
        deviceInfoFields.put(deviceInfoKeys[5], new AbstractMap.SimpleEntry<>("SupportCarbonDetection", 1));
        deviceInfoFields.put(deviceInfoKeys[6], new AbstractMap.SimpleEntry<>("DevicePrintMaxWidthMM", 1));
        deviceInfoFields.put(deviceInfoKeys[7], new AbstractMap.SimpleEntry<>("DevicePrintMaxHeightMM", 2));
        deviceInfoFields.put(deviceInfoKeys[8], new AbstractMap.SimpleEntry<>("PrintAlignment", 1));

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

        systemInfoFields.put(systemInfoKeys[0], new AbstractMap.SimpleEntry<>("PrintMode", 1));
        systemInfoFields.put(systemInfoKeys[1], new AbstractMap.SimpleEntry<>("SerialNumber", 48));
        systemInfoFields.put(systemInfoKeys[2], new AbstractMap.SimpleEntry<>("FirmwareVersion", 16));
        systemInfoFields.put(systemInfoKeys[3], new AbstractMap.SimpleEntry<>("HardwareVersion", 6));
        systemInfoFields.put(systemInfoKeys[4], new AbstractMap.SimpleEntry<>("Battery", 1));
    }

    protected static final int deviceInfoLength;
    protected static final int printerSettingLength;
    protected static final int systemInfoLength;

    // Total byte length of each field table
    static{
        // Device info: 16 for Model, 2 for DevicePrintMaxHeightMM and 1 for each of the other
        // seven fields gives 25.
        int sum1 = 0;
        for (int i = 0; i < deviceInfoFields.size(); i++) {
            sum1 += deviceInfoFields.get(deviceInfoKeys[i]).getValue();
        }
        deviceInfoLength = sum1;

        // Printer settings: 4 each for FunctionStatus and MemoryBufferIdle, 2 for Speed and 1 for
        // each of the other nine fields gives 19.
        int sum2 = 0;
        for (int i = 0; i < printerSettingFields.size(); i++) {
            sum2 += printerSettingFields.get(printerSettingKeys[i]).getValue();
        }
        printerSettingLength = sum2;

        // System info: 1 + 48 + 16 + 6 + 1 gives 72.
        int sum3 = 0;
        for (int i = 0; i < systemInfoFields.size(); i++) {
            sum3 += systemInfoFields.get(systemInfoKeys[i]).getValue();
        }
        systemInfoLength = sum3;
    }

    /**
     * Returns a new two-element array on each call, so a caller can change it without affecting
     * other callers.
     */
    protected static long[] getPageSizeForModel(String tag) {
        long[] pageSize;
        // A switch on a null String throws NullPointerException, so null is mapped to "" first; ""
        // and any unlisted tag both end up with {1433, 350}, the same as the first case.
        switch (tag != null ? tag : "") {
            case "CT320B":
            case "K30F":
            case "":
                pageSize = new long[]{1433, 350};
                break;
            case "CT230B":
            case "K20F":
            case "F18":
                pageSize = new long[]{2048, 375};
                break;
            case "0XFF":
                pageSize = new long[]{307, 180};
                break;
            default:
                pageSize = new long[]{1433, 350};
                break;
        }
        return pageSize;
    }
}
