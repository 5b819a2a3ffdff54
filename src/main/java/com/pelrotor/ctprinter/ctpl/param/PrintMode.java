package com.pelrotor.ctprinter.ctpl.param;

/**
 * Print mode byte, as the printer reports it back.
 */
public enum PrintMode {
    Label_Divide(0),
    Recepit_Continuous(1),
    Label_Continuous(2),
    Label_BlackMark(3);

    private final int value;

    PrintMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
