/*
 * Maps each QR error correction level to the single letter written into QRCODE commands.
 */
package com.pelrotor.ctprinter.ctpl.param;

/**
 * QRCODE error correction level.
 */
public enum QRLevel {
    L("L"),
    M("M"),
    Q("Q"),
    H("H");

    private final String value;

    QRLevel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
