package com.pelrotor.ctprinter.ctpl.param;

/**
 * QRCODE mode field: automatic or manual encoding.
 */
public enum QREncodeMode {
    Auto("A"),
    Manual("M");

    private final String value;

    QREncodeMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
