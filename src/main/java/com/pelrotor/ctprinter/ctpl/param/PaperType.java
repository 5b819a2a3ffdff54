package com.pelrotor.ctprinter.ctpl.param;

/**
 * Paper type byte, as the printer reports it back.
 */
public enum PaperType {
    Label(0),
    Receipt(1),
    BlackMark(2);

    private final int value;

    PaperType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
