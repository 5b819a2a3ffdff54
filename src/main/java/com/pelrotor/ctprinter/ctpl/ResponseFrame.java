package com.pelrotor.ctprinter.ctpl;

import protocol.HexUtil;

final class ResponseFrame {
    int contentSize;

    byte funcScope;

    byte funcOperate;

    byte[] content;

    byte crc;

    byte serialNum;

    boolean valid;

    public int getContentSize() {
        return contentSize;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public java.lang.String toString() {
        // Hex fields print unsigned, so funcScope (byte) 0x81 shows as "81". serialNum prints as
        // signed decimal, so 0x81 shows as -127.
        return "DeviceResp{" +
                "serialNum=" + serialNum +
                ", funcScope= 0x" + java.lang.String.format("%02x ", funcScope) +
                ", funcOperate= 0x" + java.lang.String.format("%02x ", funcOperate) +
                ", contentSize=" + contentSize +
                ", content=" + HexUtil.toHex(content) +
                ", crc=" + java.lang.String.format("%02x ", crc) +
                '}';
    }
}
