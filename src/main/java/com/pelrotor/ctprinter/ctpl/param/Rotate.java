/*
 * Each rotation carries its angle in degrees as the integer value that getValue hands to callers.
 */
package com.pelrotor.ctprinter.ctpl.param;

/**
 * Clockwise rotation in degrees.
 */
public enum Rotate {
    Degree0(0),
    Degree90(90),
    Degree180(180),
    Degree270(270);

    private final int value;

    Rotate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
