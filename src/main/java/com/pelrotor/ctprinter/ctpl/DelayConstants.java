/*
 * Holds one package-wide delay value of 150 milliseconds.
 */
package com.pelrotor.ctprinter.ctpl;

final class DelayConstants {
    static final int DELAY_MS = 150;
}
