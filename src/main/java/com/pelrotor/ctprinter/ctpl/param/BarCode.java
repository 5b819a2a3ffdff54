package com.pelrotor.ctprinter.ctpl.param;

/**
 * TSPL barcode types, as the BARCODE command names them.
 */
public enum BarCode {
    CODE128("128"),
    CODE39("39"),
    CODE93("93"),
    EAN8("EAN8"),
    EAN13("EAN13"),
    UPCA("UPCA"),
    UPCE("UPCE"),
    ITF14("ITF14"),
    CODABAR("CODA");

    private final String value;

    BarCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
