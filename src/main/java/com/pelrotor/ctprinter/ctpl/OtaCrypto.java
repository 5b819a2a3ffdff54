package com.pelrotor.ctprinter.ctpl;

import android.util.Log;

import java.util.Arrays;

/**
 * Byte helpers of the protocol: joining commands, the one checksum of frames and firmware, the
 * slices of an OTA update, and the SDK's log line.
 */
final class OtaCrypto {
    private OtaCrypto() {
    }

    static final class Codec {
        private Codec() {
        }

        /**
         * The first array followed by the second; a null array counts as empty.
         */
        static byte[] combine(byte[] first, byte[] second) {
            byte[] a = first == null ? new byte[0] : first;
            byte[] b = second == null ? new byte[0] : second;
            byte[] result = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, result, a.length, b.length);
            return result;
        }

        /**
         * The low 8 bits of the sum of all bytes, each taken unsigned.
         */
        static byte checksum(byte[] data) {
            int sum = 0;
            for (byte value : data) {
                sum += value & 255;
            }
            return (byte) sum;
        }

        /**
         * The firmware bytes of packet index, size bytes each; the last packet may be shorter.
         * Null when the index lies past the end.
         */
        static byte[] encrypt(byte[] firmware, int index, int size) {
            int start = index * size;
            if (start >= firmware.length) {
                return null;
            }
            return Arrays.copyOfRange(firmware, start, Math.min(firmware.length, start + size));
        }
    }

    static final class Logger {
        private Logger() {
        }

        static void log(String tag, String message) {
            Log.d(tag, message);
        }
    }
}
