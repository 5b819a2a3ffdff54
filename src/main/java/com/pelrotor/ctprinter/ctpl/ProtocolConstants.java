package com.pelrotor.ctprinter.ctpl;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.AbstractMap;

final class ProtocolConstants {
    protected static final int prefixSize = 5;
    /**
     * 5 + 1 + 5 + 8 + 2 + 1 + 1 = 23 bytes. prefixSize is counted twice, so changing it by n moves
     * the header by 2n.
     */
    protected static final int headerSize = prefixSize + 1 + prefixSize + 8 + 2 + 1 + 1;
    /**
     * 30 * 1000 = 30000 ms, held as a long so it can be used directly as a millisecond timeout.
     */
    protected static final long connectTimeoutMs = 30 * 1000;
    protected static final int invalidIndex = -1;
    protected static final byte statusCode = 0x04;
    protected static final byte commandCode = 0x06;
    protected static final byte versionCode = 0x01;
    protected static final java.lang.String usbPermissionSuffix = ".usb_permission_resp";
    protected static final byte sendCode = 0x02;
    protected static final byte responseCode = 0x05;
    protected static final byte okCode = 0x00;
    protected static final int bufferSize = 256;
    protected static final long pairTimeoutMs = 20 * 1000;
    /**
     * The standard Bluetooth Serial Port Profile (SPP) UUID, used for RFCOMM sockets.
     */
    protected static final java.lang.String serialPortUuid = "00001101-0000-1000-8000-00805F9B34FB";
    protected static final java.lang.String[] pinCodes = { "0000", "1234" };
    protected static final byte[][] codesIf = new byte[][] {
            new byte[] { 0x02, 0x02 },
            new byte[] { 0x02, 0x03 },
            new byte[] { 0x02, 0x04 },
    };
    protected static final byte[][] codesElse = new byte[][] {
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
     * codesTry, and {0x05, 0x02} and {0x05, 0x03} also appear in codesElse.
     */
    protected static final byte[][] codesSwitch = new byte[][] {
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
    protected static final byte[][] codesTry = new byte[][] {
            new byte[] { 0x05, 0x34 },
            new byte[] { 0x05, 0x11 },
            new byte[] { 0x05, 0x07 },
            new byte[] { 0x05, 0x12 },
            new byte[] { 0x05, 0x31 },
    };
    protected static final byte[][] codesCatch = new byte[][] {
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
    protected static final SparseArray<AbstractMap.SimpleEntry<java.lang.String, Integer>> mtuParams = new SparseArray<>();
    protected static final SparseArray<AbstractMap.SimpleEntry<java.lang.String, Integer>> deviceParams = new SparseArray<>();
    protected static final SparseArray<AbstractMap.SimpleEntry<java.lang.String, Integer>> printerParams = new SparseArray<>();

    //parameter lengths
    protected static final int mtuParamBytes;
    protected static final int deviceParamBytes;
    protected static final int printerParamBytes;

    //parameter keys
    protected static final byte mtuKeys[] = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09 };
    protected static final byte deviceKeys[] = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C };
    protected static final byte printerKeys[] = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05 };

    static {

        // The sums go into locals because each static final field may be assigned only once.
        int _mtuParamBytes = 0;
        int _deviceParamBytes = 0;
        int _printerParamBytes = 0;

        mtuParams.put(mtuKeys[0], new AbstractMap.SimpleEntry<java.lang.String, Integer>("Model", 16));
        mtuParams.put(mtuKeys[1], new AbstractMap.SimpleEntry<java.lang.String, Integer>("Dpi", 1));
        mtuParams.put(mtuKeys[2], new AbstractMap.SimpleEntry<java.lang.String, Integer>("SupportCompress", 1));
        mtuParams.put(mtuKeys[3], new AbstractMap.SimpleEntry<java.lang.String, Integer>("TwoColor", 1));
        mtuParams.put(mtuKeys[4], new AbstractMap.SimpleEntry<java.lang.String, Integer>("DeviceCutter", 1));
        mtuParams.put(mtuKeys[5], new AbstractMap.SimpleEntry<java.lang.String, Integer>("SupportCarbonDetection", 1));
        mtuParams.put(mtuKeys[6], new AbstractMap.SimpleEntry<java.lang.String, Integer>("DevicePrintMaxWidthMM", 1));
        mtuParams.put(mtuKeys[7], new AbstractMap.SimpleEntry<java.lang.String, Integer>("DevicePrintMaxHeightMM", 2));
        mtuParams.put(mtuKeys[8], new AbstractMap.SimpleEntry<java.lang.String, Integer>("PrintAlignment", 1));

        // The key array is indexed by position up to the table size. A key with no entry makes
        // get() return null, and this line then throws during class initialisation.
        for(int i = 0; i < mtuParams.size(); ++i)
            _mtuParamBytes += mtuParams.get(mtuKeys[i]).getValue();
        // 16 + 1 + 1 + 1 + 1 + 1 + 1 + 2 + 1 = 25.
        mtuParamBytes = _mtuParamBytes;

        deviceParams.put(deviceKeys[0], new AbstractMap.SimpleEntry<java.lang.String, Integer>("FunctionStatus", 4));
        deviceParams.put(deviceKeys[1], new AbstractMap.SimpleEntry<java.lang.String, Integer>("PaperType", 1));
        deviceParams.put(deviceKeys[2], new AbstractMap.SimpleEntry<java.lang.String, Integer>("GapHeightMM", 1));
        deviceParams.put(deviceKeys[3], new AbstractMap.SimpleEntry<java.lang.String, Integer>("FeedOffsetMM", 1));
        deviceParams.put(deviceKeys[4], new AbstractMap.SimpleEntry<java.lang.String, Integer>("Density", 1));
        deviceParams.put(deviceKeys[5], new AbstractMap.SimpleEntry<java.lang.String, Integer>("Speed", 2));
        deviceParams.put(deviceKeys[6], new AbstractMap.SimpleEntry<java.lang.String, Integer>("Direction", 1));
        deviceParams.put(deviceKeys[7], new AbstractMap.SimpleEntry<java.lang.String, Integer>("PrintOffsetYMM", 1));
        deviceParams.put(deviceKeys[8], new AbstractMap.SimpleEntry<java.lang.String, Integer>("PrintOffsetXMM", 1));
        deviceParams.put(deviceKeys[9], new AbstractMap.SimpleEntry<java.lang.String, Integer>("CalibrationMM", 1));
        deviceParams.put(deviceKeys[10], new AbstractMap.SimpleEntry<java.lang.String, Integer>("AutoShutdown", 1));
        deviceParams.put(deviceKeys[11], new AbstractMap.SimpleEntry<java.lang.String, Integer>("MemoryBufferIdle", 4));

        for(int i = 0; i < deviceParams.size(); ++i)
            _deviceParamBytes += deviceParams.get(deviceKeys[i]).getValue();
        // 4 + 1 + 1 + 1 + 1 + 2 + 1 + 1 + 1 + 1 + 1 + 4 = 19.
        deviceParamBytes = _deviceParamBytes;

        printerParams.put(printerKeys[0], new AbstractMap.SimpleEntry<java.lang.String, Integer>("PrintMode", 1));
        printerParams.put(printerKeys[1], new AbstractMap.SimpleEntry<java.lang.String, Integer>("SerialNumber", 48));
        printerParams.put(printerKeys[2], new AbstractMap.SimpleEntry<java.lang.String, Integer>("FirmwareVersion", 16));
        printerParams.put(printerKeys[3], new AbstractMap.SimpleEntry<java.lang.String, Integer>("HardwareVersion", 6));
        printerParams.put(printerKeys[4], new AbstractMap.SimpleEntry<java.lang.String, Integer>("Battery", 2));

        for(int i = 0; i < printerParams.size(); ++i)
            _printerParamBytes += printerParams.get(printerKeys[i]).getValue();
        // 1 + 48 + 16 + 6 + 2 = 73.
        printerParamBytes = _printerParamBytes;
    }

    /**
     * Each call returns a fresh two-element array, so callers may modify it. Name matching is
     * exact and case-sensitive.
     */
    protected static long[] getPageSize(java.lang.String printerName){
        // Null becomes empty because a switch on a null string throws; empty falls through to
        // default.
        if(TextUtils.isEmpty(printerName)) {
            printerName = "";
        }
        long[] result;
        switch(printerName) {
            case "F18":
            case "K20F":
            case "CT230B":
                result = new long[] {2048, 375};
                break;
            case "K30F":
            case "CT320B":
            // Any unrecognised name, including null or empty, gets the same size as K30F and
            // CT320B.
            default:
                result =  new long[] { 1433, 350 };
                break;
        }

        return result;
    }
}
