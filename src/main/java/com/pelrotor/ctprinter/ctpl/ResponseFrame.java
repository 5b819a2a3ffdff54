package com.pelrotor.ctprinter.ctpl;

import protocol.HexUtil;

final class ResponseFrame {
    int length;

    byte category;

    byte command;

    byte[] payload;

    byte checksum;

    byte direction;

    boolean isStatusReport;

    public int getLength() {
        return length;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // Hex fields print unsigned, so category (byte) 0x81 shows as "81". direction prints as
        // signed decimal, so 0x81 shows as -127.
        return "DeviceResp{" +
                "direction=" + direction +
                ", category= 0x" + String.format("%02x ", category) +
                ", command= 0x" + String.format("%02x ", command) +
                ", length=" + length +
                ", content=" + HexUtil.toHex(payload) +
                ", checksum=" + String.format("%02x ", checksum) +
                '}';
    }
}
