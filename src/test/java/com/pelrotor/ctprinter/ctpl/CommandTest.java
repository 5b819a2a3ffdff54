/*
 * Checks the CTPL wire format at the byte level, with no printer involved. Command's builders are
 * compared against hand-written frames. Reply frames built by reply() are fed through
 * Command.parseChunk or parseBuffer and then toFieldMap. Command.sequence is static state that
 * each builder advances, so the first test sets it before building anything, and its expected
 * bytes depend on that starting value. text() and join() lay out fixed-width fields the way the
 * range replies carry them, so the decoders' trimming and width rules can be tested at their
 * edges.
 */
package com.pelrotor.ctprinter.ctpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The wire rules the SDK's jobs rest on: how frames are built, split and decoded.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /** A reply frame as a printer sends it: 0xDD, sequence, category, command, length, payload, checksum, 0xDD. */
    static byte[] reply(int category, int command, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xDD);
        out.write(7);
        out.write(category);
        out.write(command);
        // The length goes out high byte first. write() keeps only the low eight bits of each int,
        // so a 300-byte payload gives 01 2C.
        out.write(payload.length >> 8);
        out.write(payload.length & 255);
        out.write(payload, 0, payload.length);
        // The checksum covers every byte between the two 0xDD markers. For reply(5, 0x86, {77}) it
        // is 7+5+134+0+1+77 = 224, so the frame is DD 07 05 86 00 01 4D E0 DD, which is nine
        // bytes, eight plus the payload length.
        int sum = 7 + category + command + (payload.length >> 8) + (payload.length & 255);
        for (byte b : payload) {
            // "& 255" reads each byte unsigned; without it a payload byte 0xC8 would subtract 56
            // from the sum instead of adding 200.
            sum += b & 255;
        }
        // Only the low byte of the sum is sent, so a sum of 300 gives 0x2C.
        out.write(sum & 255);
        out.write(0xDD);
        return out.toByteArray();
    }

    /**
     * Asserts that the bytes hold exactly one complete frame before decoding, so a malformed frame
     * fails here rather than quietly yielding an empty map.
     */
    static Map<String, String> decode(byte[] frame) {
        ArrayList<ResponseFrame> frames = Command.parseChunk(frame);
        assertEquals(1, frames.size());
        return Command.toFieldMap(frames.get(0));
    }

    /**
     * Pads with zero bytes up to width, or cuts the text if it is longer, so the decoder sees the
     * trailing zeros a fixed-width field carries.
     */
    static byte[] text(String value, int width) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.US_ASCII), width);
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void framesCarryCodeLengthSequenceAndChecksum() {
        // The counter is incremented before use, so starting at 125 makes the battery query carry
        // 126 and the next frame show the wrap. Its checksum, 126+5+6 = 137, leaves out both 0xDD
        // markers.
        Command.sequence = 125;
        byte[] query = Command.queryBattery();
        assertArrayEquals(new byte[]{(byte) 0xDD, 126, 0x05, 0x06, 0, 0, (byte) (126 + 5 + 6), (byte) 0xDD}, query);

        byte[] setting = Command.setVidAndPid(0x1234, 0x0102);
        // The counter wraps from 126 to 0; a setting carries its payload length big-endian.
        assertArrayEquals(new byte[]{(byte) 0xDD, 0, 0x05, 0x24, 0, 4, 0x12, 0x34, 0x01, 0x02,
                (byte) (5 + 0x24 + 4 + 0x12 + 0x34 + 1 + 2), (byte) 0xDD}, setting);
        // After the wrap to 0, the third frame built carries sequence 1.
        assertEquals(1, Command.queryPrintState()[1]);
    }

    @Test
    public void parseBufferKeepsAPartialFrameWhileParseChunkDropsIt() {
        byte[] first = reply(5, 0x82, new byte[]{9});
        byte[] second = reply(5, 0x83, new byte[]{0, 4});
        // Cutting after five bytes leaves 0xDD, sequence, category, command and only the high byte
        // of the length, so even the length is incomplete.
        byte[] head = Arrays.copyOf(second, 5);
        byte[] tail = Arrays.copyOfRange(second, 5, second.length);

        ByteBuffer buffer = ByteBuffer.allocate(256);
        buffer.put(join(first, head));
        ArrayList<ResponseFrame> frames = Command.parseBuffer(buffer);
        assertEquals(1, frames.size());
        assertEquals("9", Command.toFieldMap(frames.get(0)).get("Density"));
        // The complete frame is consumed and the five partial bytes stay in the buffer; its
        // position equals the count of bytes kept for the next call.
        assertEquals(head.length, buffer.position());

        buffer.put(tail);
        frames = Command.parseBuffer(buffer);
        assertEquals("4", Command.toFieldMap(frames.get(0)).get("Speed"));
        // Once the tail completes the second frame, nothing is left and the position returns to 0.
        assertEquals(0, buffer.position());

        buffer.put(head);
        // With no complete frame available, parseBuffer returns null rather than an empty list,
        // and it keeps the bytes it holds.
        assertNull(Command.parseBuffer(buffer));
        assertEquals(head.length, buffer.position());

        // parseChunk decodes the same bytes in one pass and drops the trailing partial frame, so
        // it only fits input made of whole frames.
        assertEquals(1, Command.parseChunk(join(first, head)).size());
    }

    @Test
    public void decodesStatusByteModelAndSingleValues() {
        // 0x05 has bits 0 and 2 set; these asserts pin how that single status byte maps onto the
        // three flags.
        Map<String, String> status = decode(reply(1, 0x81, new byte[]{0x05}));
        assertEquals("Open", status.get("DeviceCover"));
        assertEquals("false", status.get("PaperReady"));
        assertEquals("true", status.get("DeviceIdle"));

        assertEquals("F18", decode(reply(4, 0x82, text("F18", 48))).get("Model"));
        String fullWidth = "F18-".repeat(12);
        // Twelve copies of "F18-" are exactly 48 bytes, so the field has no zero after the text
        // and the decoder must still return all of it.
        assertEquals(fullWidth, decode(reply(4, 0x82, text(fullWidth, 48))).get("Model"));
        assertEquals("Label-Continuous", decode(reply(5, 0xB4, new byte[]{2})).get("PrintMode"));
        assertEquals("77", decode(reply(5, 0x86, new byte[]{77})).get("Battery"));
        // A payload that disagrees with the frame's width decodes to nothing.
        assertEquals(0, decode(reply(5, 0x86, new byte[]{0, 77})).size());
    }

    @Test
    public void decodesRangeA() {
        byte[] payload = join(new byte[]{1, 9}, text("CT320B", 16),
                new byte[]{1, 1, 0, 0, 1, 56, 0x01, 0x2C, 1});
        Map<String, String> map = decode(reply(6, 0x82, payload));
        assertEquals("CT320B", map.get("Model"));
        assertEquals("300", map.get("Dpi"));
        assertEquals("true", map.get("SupportCompress"));
        assertEquals("false", map.get("TwoColor"));
        assertEquals("true", map.get("SupportCarbonDetection"));
        assertEquals("56", map.get("DevicePrintMaxWidthMM"));
        // The single byte 56 gives the maximum width; 0x01, 0x2C read big-endian give 1*256+44 =
        // 300 for the maximum height.
        assertEquals("300", map.get("DevicePrintMaxHeightMM"));
        assertEquals("Center", map.get("PrintAlignment"));
    }

    @Test
    public void decodesRangeB() {
        byte[] payload = join(new byte[]{1, 12}, new byte[]{0, 0, 0x03, 0x01},
                new byte[]{2, 3, 4, 8, 0, 4, 1, 0, 0, 5, 30}, new byte[]{0, 1, 0, 0});
        Map<String, String> map = decode(reply(6, 0x83, payload));
        assertEquals("On", map.get("SmartVelocity"));
        assertEquals("Open", map.get("DeviceCover"));
        assertEquals("BlackMark", map.get("PaperType"));
        assertEquals("8", map.get("Density"));
        assertEquals("4", map.get("Speed"));
        assertEquals("30", map.get("AutoShutdown"));
        // The four bytes 0, 1, 0, 0 read big-endian as 1*65536 = 65536.
        assertEquals("65536", map.get("MemoryBufferIdle"));
    }

    @Test
    public void decodesRangeC() {
        byte[] payload = join(new byte[]{1, 5}, new byte[]{2}, text("SN-0042", 48),
                text("V2.1.0", 16), text("H1.3", 6), new byte[]{0, 85});
        Map<String, String> map = decode(reply(6, 0x84, payload));
        assertEquals("Label-Continuous", map.get("PrintMode"));
        assertEquals("SN-0042", map.get("SerialNumber"));
        assertEquals("V2.1.0", map.get("FirmwareVersion"));
        assertEquals("H1.3", map.get("HardwareVersion"));
        // In this range the battery is two bytes, 0 and 85, read big-endian, unlike the single
        // byte of the 0x86 reply.
        assertEquals("85", map.get("Battery"));

        // A field filled to its width is kept whole; the hardware version ends at its own width.
        map = decode(reply(6, 0x84, join(new byte[]{1, 5}, new byte[]{2}, text("SN-0042", 48),
                text("V2.1.0-build-123", 16), text("H1.3", 6), new byte[]{0x01, 0x2C})));
        // "V2.1.0-build-123" is exactly 16 characters, so the firmware field carries no zero at
        // all and must not run into the hardware field after it.
        assertEquals("V2.1.0-build-123", map.get("FirmwareVersion"));
        assertEquals("H1.3", map.get("HardwareVersion"));
    }
}
