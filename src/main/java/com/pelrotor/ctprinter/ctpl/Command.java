/*
 * Builds the byte commands sent to a printer and decodes the frames it sends back. Drawing and
 * layout commands are formatted text lines. Queries and settings go through buildCommand, which
 * stamps each packet with the next value of the shared static sequence counter before buildPacket
 * lays out the bytes and checksum. Incoming bytes are split into ResponseFrame objects either by
 * parseBuffer, whose ByteBuffer is kept between reads so a frame split across reads can be
 * finished later, or by parseChunk for a single array. Each frame then goes to toFieldMap, which
 * turns its category, command and payload into named string values using the key and field tables
 * in ProtocolConstants.
 */
package com.pelrotor.ctprinter.ctpl;

import com.pelrotor.ctprinter.ctpl.param.PaperType;
import com.pelrotor.ctprinter.ctpl.param.PrintMode;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Text commands are plain ASCII lines ending in CRLF and encoded with CHARSET. Query and setting
 * commands are binary frames built by buildCommand, and replies are parsed by parseBuffer or
 * parseChunk and decoded by toFieldMap.
 */
public final class Command {
    /**
     * Every text command except print is encoded with this charset, so non-ASCII characters in
     * TEXT, BARCODE or QRCODE content go out as GB2312 bytes.
     */
    public static final Charset CHARSET = Charset.forName("GB2312");
    /**
     * Only buildCommand changes this counter in this class. It advances before each packet is
     * built, so the first packet carries 1.
     */
    static byte sequence = 0;

    /**
     * Query helpers like this one send a fixed two-byte code from ProtocolConstants with no
     * payload, which buildPacket turns into an 8-byte packet whose length field is zero.
     */
    static byte[] queryCompressPrint() {
        return buildCommand(ProtocolConstants.queryCodes[2], null, true);
    }

    /**
     * Width and height are written in millimetres exactly as given, so 40 and 30 produce "SIZE 40
     * mm,30 mm" followed by CRLF.
     */
    static byte[] setSize(int widthMm, int heightMm) {
        String cmd = "SIZE " + widthMm + " mm," + heightMm + " mm\r\n";
        return cmd.getBytes(CHARSET);
    }

    static byte[] queryAutoShutdown() {
        return buildCommand(ProtocolConstants.queryCodes[7], null, true);
    }

    /**
     * The density is written as a decimal number with no range check in this method.
     */
    static byte[] setPrintDensity(int density) {
        String cmd = "DENSITY " + density + "\r\n";
        return cmd.getBytes(CHARSET);
    }

    static byte[] offset(int x, int y) {
        return new byte[0];
    }

    /**
     * This maps to the DIAGONAL text command, with the two endpoints followed by the thickness.
     */
    static byte[] line(int startX, int startY, int endX, int endY, int thickness) {
        String cmd = "DIAGONAL " + startX + "," + startY + "," + endX + "," + endY + "," + thickness + "\r\n";
        return cmd.getBytes(CHARSET);
    }

    static byte[] queryDensity() {
        return buildCommand(ProtocolConstants.queryCodes[5], null, true);
    }

    static byte[] queryBinaryInfo() {
        return buildCommand(ProtocolConstants.queryCodes[11], null, true);
    }

    static byte[] queryHardwareVersion() {
        return buildCommand(ProtocolConstants.queryCodes[8], null, true);
    }

    static byte[] queryPrintMode() {
        return buildCommand(ProtocolConstants.queryCodes[10], null, true);
    }

    /**
     * This call uses a setting code but still passes isQuery true, so it goes out with no payload
     * and a zero length field.
     */
    static byte[] resetFirmware() {
        return buildCommand(ProtocolConstants.settingCodes[4], null, true);
    }

    static byte[] queryMemoryPrint() {
        return buildCommand(ProtocolConstants.queryCodes[4], null, true);
    }

    static byte[] queryFirmwareInfo() {
        return buildCommand(ProtocolConstants.queryCodes[12], null, true);
    }

    static byte[] queryPaperType() {
        return buildCommand(ProtocolConstants.queryCodes[3], null, true);
    }

    static byte[] querySpeed() {
        return buildCommand(ProtocolConstants.queryCodes[6], null, true);
    }

    static byte[] queryHardwareModel() {
        return buildCommand(ProtocolConstants.queryCodes[1], null, true);
    }

    static byte[] queryBattery() {
        return buildCommand(ProtocolConstants.queryCodes[9], null, true);
    }

    static byte[] setPrintSpeed(int speed) {
        String cmd = "SPEED " + speed + "\r\n";
        return cmd.getBytes(CHARSET);
    }

    static byte[] setOrientation(int direction, int mirror) {
        String cmd = "DIRECTION " + direction + "," + mirror + "\r\n";
        return cmd.getBytes(CHARSET);
    }

    static byte[] queryHardwareConfig() {
        byte[] header = ProtocolConstants.queryCodes[0];
        // This asks for the full range by sending the first and last key of deviceInfoKeys. The
        // reply echoes these two keys ahead of the field data decoded under category 6.
        byte[] payload = new byte[]{ProtocolConstants.deviceInfoKeys[0], ProtocolConstants.deviceInfoKeys[ProtocolConstants.deviceInfoKeys.length - 1]};
        // isQuery is false, so the length field carries 2, the size of the key pair.
        return buildCommand(header, payload, false);
    }

    // Frame layout: 0xDD, direction, category, command, length (2 bytes, big-endian), payload, checksum, 0xDD
    static ArrayList<ResponseFrame> parseBuffer(ByteBuffer buffer) {
        ((Buffer) buffer).flip();
        ((Buffer) buffer).mark();
        // After the flip and mark above, position is 0 and limit is the number of bytes written so
        // far. size therefore equals limit, the whole pending input is copied into data, and the
        // get leaves position at limit.
        int limit = buffer.limit();
        int size = Math.min(limit, buffer.capacity());

        byte[] data = new byte[size];
        buffer.get(data);

        int endIndex = size - 1;
        // -35 is the signed byte form of the 0xDD marker that opens and closes each frame.
        int magic = -35;
        // This list stays null until the first complete frame, so callers get null rather than an
        // empty list when nothing was parsed.
        ArrayList<ResponseFrame> frames = null;
        // This is the index just past the checksum of the last candidate whose declared length fit
        // in the data, whether or not that candidate was accepted. -1 means no candidate got that
        // far, and this value decides how the buffer is left after the scan.
        int lastValidIndex = -1;

        for (int i = 0; i < size; ++i) {
            if (data[i] == magic) {
                int offset = i + 1;
                // Each header byte is checked to lie inside the data before it is read, and any
                // shortfall ends the scan, because a header cut off at the end can only be the
                // start of a frame still arriving.
                if (offset > endIndex) {
                    break;
                }

                byte direction = data[offset];
                if (++offset > endIndex) {
                    break;
                }

                byte category = data[offset];
                if (++offset > endIndex) {
                    break;
                }

                byte command = data[offset];
                int lengthOffset = offset + 1;
                if (lengthOffset > endIndex) {
                    break;
                }

                offset += 2;
                if (offset > endIndex) {
                    break;
                }

                // The two length bytes form a big-endian count, so 0x01 0x02 means 258 payload
                // bytes.
                int lengthHigh = (data[lengthOffset] & 255) << 8;
                lengthOffset++;
                int length = lengthHigh + (data[lengthOffset] & 255);

                // At this point lengthOffset points at the low length byte. The payload runs from
                // lengthOffset+1, the checksum sits at lengthOffset+length+1 and the closing
                // marker at lengthOffset+length+2, and the frame is complete only if that last
                // index is inside data. For a one-byte payload in a 9-byte array, lengthOffset is
                // 5 and 1+1+1+5 = 8 equals endIndex, so the check passes.
                if (length + 1 + 1 + lengthOffset > endIndex) {
                    break;
                }

                lengthOffset++;

                int payloadEnd = lengthOffset + length;
                byte[] payload = Arrays.copyOfRange(data, lengthOffset, payloadEnd);
                // The checksum byte is stored in the frame as read; this method does not compare
                // it with the payload.
                byte checksum = data[payloadEnd];
                lastValidIndex = payloadEnd + 1;

                // A candidate is accepted only if the byte after the checksum is 0xDD. Otherwise
                // the loop carries on from the byte after this start marker, looking for another
                // 0xDD.
                if (data[lastValidIndex] == magic) {
                    int next = lastValidIndex + 1;

                    // The mark moves to just past the closing marker of each accepted frame, so
                    // after the loop it points at the first unconsumed byte. When the frame ends
                    // exactly at the last byte, the mark stays where it was.
                    if (next <= endIndex) {
                        ((Buffer) buffer).position(next);
                        ((Buffer) buffer).mark();
                    }

                    if (frames == null) {
                        frames = new ArrayList<>();
                    }

                    ResponseFrame frame = new ResponseFrame();
                    frame.direction = direction;
                    frame.category = category;
                    frame.command = command;
                    frame.length = length;
                    frame.payload = payload;
                    frame.checksum = checksum;
                    // Category 1 with command -127 is the pair that toFieldMap decodes as the
                    // status flag byte, so this flag marks frames that carry those bits.
                    frame.isStatusReport = (category == 1 && command == -127);

                    frames.add(frame);
                    // Jumping to the closing marker lets the loop increment step past it, so a
                    // frame's closing byte is never taken as the opening byte of the next frame.
                    i = lastValidIndex;
                }
            }
        }

        // There are three outcomes. With no candidate, the buffer returns to write mode holding
        // every byte, ready for the next read to append. With bytes left after the last candidate,
        // those bytes are compacted to the front. With the last candidate ending on the final
        // byte, the buffer is emptied.
        if (lastValidIndex == -1) {
            ((Buffer) buffer).position(limit);
        } else {
            // Keep the unparsed remainder at the start of the buffer
            if (lastValidIndex != endIndex) {
                ((Buffer) buffer).reset();
                ((Buffer) buffer).limit(limit);
                // compact copies the bytes from the mark up to limit to index 0 and leaves
                // position after them, with limit at capacity, so the next read appends to the
                // unfinished frame. The early return keeps the limit and mark steps below from
                // undoing that.
                buffer.compact();
                return frames;
            }
            ((Buffer) buffer).position(0);
        }

        ((Buffer) buffer).limit(buffer.capacity());
        ((Buffer) buffer).mark();

        // On this path position is either at the old limit, with nothing consumed, or at 0, with
        // everything consumed, and limit is capacity, so in both cases the buffer is ready to be
        // written into.
        return frames;
    }

    /**
     * Same scan as parseBuffer but over a plain array. It always returns a list, empty for null or
     * empty input, and any incomplete trailing bytes are dropped rather than kept.
     */
    static ArrayList<ResponseFrame> parseChunk(byte[] data) {
        ArrayList<ResponseFrame> frames = new ArrayList<>();

        if (data != null && data.length != 0) {
            int endIndex = data.length - 1;
            int magic = -35;

            for (int i = 0; i < data.length; ++i) {
                if (data[i] == magic) {
                    int offset = i + 1;

                    if (offset > endIndex) {
                        break;
                    }

                    byte direction = data[offset];

                    if (++offset > endIndex) {
                        break;
                    }

                    byte category = data[offset];

                    if (++offset > endIndex) {
                        break;
                    }

                    byte command = data[offset];
                    int lengthOffset = offset + 1;

                    if (lengthOffset > endIndex) {
                        break;
                    }

                    offset += 2;

                    if (offset > endIndex) {
                        break;
                    }

                    int lengthHigh = (data[lengthOffset] & 255) << 8;
                    lengthOffset++;
                    int length = lengthHigh + (data[lengthOffset] & 255);

                    // This is the same bound as in parseBuffer: the closing marker must lie inside
                    // the array, and a frame cut off at the end stops the scan.
                    if (length + 1 + 1 + lengthOffset > endIndex) {
                        break;
                    }

                    lengthOffset++;

                    int payloadEnd = lengthOffset + length;
                    byte[] payload = Arrays.copyOfRange(data, lengthOffset, payloadEnd);
                    byte checksum = data[payloadEnd];
                    // This index is local, so nothing about a partial frame survives the call.
                    int lastValidIndex = payloadEnd + 1;

                    if (data[lastValidIndex] == magic) {
                        ResponseFrame frame = new ResponseFrame();
                        frame.direction = direction;
                        frame.category = category;
                        frame.command = command;
                        frame.length = length;
                        frame.payload = payload;
                        frame.checksum = checksum;
                        frame.isStatusReport = (category == 1 && command == -127);

                        frames.add(frame);
                        i = lastValidIndex;
                    }
                }
            }
        }

        return frames;
    }

    /**
     * Decodes one frame into strings keyed by field name, in insertion order. The payload must be
     * present and exactly as long as the frame's length field, or the map comes back empty.
     * Unknown categories, commands or values add nothing instead of failing. Some names, such as
     * PaperReady, MemoryPrint or DeviceCover, can come from more than one category, and they use
     * the same string forms in each.
     */
    protected static LinkedHashMap<String, String> toFieldMap(ResponseFrame frame) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        byte[] payload = frame.payload;

        if (payload == null || payload.length != frame.length) {
            return result;
        }

        int length = frame.length;

        switch (frame.category) {
            case (byte) 1:
                if (frame.command != -127) {
                    return result;
                }

                // A status frame carries either just the flag byte or six bytes; any other length
                // gives an empty map. Set bits 1, 16 and 128 turn on cover open, pause and
                // overheat. Bits 4 and 32 are inverted, so a set 4 gives PaperReady false and a
                // set 32 gives DeviceIdle false. For example, 0x21 gives DeviceCover Open,
                // DeviceIdle false and PaperReady true.
                if (length == 1) {
                    result.put("DeviceCover", (payload[0] & 1) == 1 ? "Open" : "Close");
                    result.put("PaperReady", (frame.payload[0] & 4) == 4 ? "false" : "true");
                    result.put("DevicePause", (frame.payload[0] & 16) == 16 ? "true" : "false");
                    result.put("DeviceIdle", (frame.payload[0] & 32) == 32 ? "false" : "true");
                    result.put("DeviceOverHeat", (frame.payload[0] & 128) == 128 ? "true" : "false");
                } else if (length == 6) {
                    result.put("DeviceCover", (payload[0] & 1) == 1 ? "Open" : "Close");
                    result.put("PaperReady", (frame.payload[0] & 4) == 4 ? "false" : "true");
                    result.put("DevicePause", (frame.payload[0] & 16) == 16 ? "true" : "false");
                    result.put("DeviceIdle", (frame.payload[0] & 32) == 32 ? "false" : "true");
                    result.put("DeviceOverHeat", (frame.payload[0] & 128) == 128 ? "true" : "false");
                    // Bytes 1 to 3 are not read. Bytes 4 and 5 form a big-endian number from which
                    // 32768 is taken, so PrintSerial is stored only when the top bit was set: 0x80
                    // 0x05 gives 5, while 0x00 0x05 gives a negative value and no entry.
                    int index = ((payload[4] & 255) << 8) + (payload[5] & 255);
                    index -= 32768;
                    if (index >= 0) {
                        result.put("PrintSerial", index + "");
                    }
                }
                break;

            case (byte) 4:
                // Only command -126 with a 48-byte payload is decoded; anything else in category 4
                // leaves the map empty.
                if (frame.command == -126 && length == 48) {
                    String model = new String(payload);
                    // The model text is cut at the first NUL byte, if any. It is decoded with the
                    // platform default charset, not CHARSET.
                    model = model.indexOf('\000') < 0 ? model : model.substring(0, model.indexOf('\000'));
                    result.put("Model", model);
                }
                break;

            case (byte) 5:
                // Most commands here need an exact payload length and return an empty map on a
                // mismatch, while -77 and -76 reject only an empty payload. A value outside the
                // listed cases adds no entry.
                switch (frame.command) {
                    case (byte) -127:
                        if (length != 1) {
                            return result;
                        }

                        switch (payload[0] & 255) {
                            case 1:
                                result.put("CommandMode", "Label");
                                break;
                            case 2:
                                result.put("CommandMode", "Receipt");
                                break;
                        }
                        break;

                    case (byte) -126:
                        if (length != 1) {
                            return result;
                        }

                        result.put("Density", (frame.payload[0] & 255) + "");
                        break;

                    case (byte) -125:
                        if (length != 2) {
                            return result;
                        }

                        // Speed is a two-byte big-endian value, so 0x00 0x64 gives 100.
                        result.put("Speed", (((payload[0] & 255) << 8) + (payload[1] & 255)) + "");
                        break;

                    case (byte) -122:
                        if (length != 1) {
                            return result;
                        }

                        result.put("Battery", (payload[0] & 255) + "");
                        break;

                    case (byte) -121:
                        if (length != 1) {
                            return result;
                        }

                        result.put("MemoryPrint", (payload[0] & 255) != 0 ? "On" : "Off");
                        break;

                    case (byte) -120:
                        if (length != 1) {
                            return result;
                        }

                        result.put("SmartVelocity", (payload[0] & 255) != 0 ? "On" : "Off");
                        break;

                    case (byte) -111:
                        if (length != 1) {
                            return result;
                        }

                        switch (payload[0] & 255) {
                            case 0:
                                result.put("PaperType", "Label");
                                break;
                            case 1:
                                result.put("PaperType", "Receipt");
                                break;
                            case 2:
                                result.put("PaperType", "BlackMark");
                                break;
                        }
                        break;

                    case (byte) -110:
                        if (length != 1) {
                            return result;
                        }

                        result.put("AutoShutdownMinute", (payload[0] & 255) + "");
                        break;

                    case (byte) -106:
                        if (length != 2) {
                            return result;
                        }

                        result.put("MemoryIdle", (((payload[0] & 255) << 8) + (payload[1] & 255)) + "");
                        break;

                    case (byte) -105:
                        if (length != 3) {
                            return result;
                        }

                        // Byte 0 is the volume and bytes 1 and 2 are a big-endian interval, so 5,
                        // 0x01, 0xF4 give BeepVol 5 and BeepInterval 500.
                        int interval = ((payload[1] & 255) << 8) + (payload[2] & 255);
                        result.put("BeepVol", (frame.payload[0] & 255) + "");
                        result.put("BeepInterval", interval + "");
                        break;

                    case (byte) -103:
                        if (length != 2) {
                            return result;
                        }

                        result.put("CloseOffset", (((payload[0] & 255) << 8) + (payload[1] & 255)) + "");
                        break;

                    case (byte) -95:
                        if (length != 1) {
                            return result;
                        }

                        // Only 0 and 1 are mapped: 0 is stored as the digit 0 and 1 as 180. Other
                        // values add nothing.
                        int direction = payload[0] & 255;

                        if (direction == 0) {
                            result.put("PrintDirection", direction + "");
                        } else if (direction == 1) {
                            result.put("PrintDirection", "180");
                        }
                        break;

                    case (byte) -79:
                        if (length != 1) {
                            return result;
                        }

                        // This is true only when the byte is exactly 1; 2 gives false.
                        result.put("ResetFirmware", ((frame.payload[0] & 255) == 1) + "");
                        break;

                    case (byte) -91:
                        if (length != 1) {
                            return result;
                        }

                        int dpi = payload[0] & 255;

                        switch (dpi) {
                            case 0:
                                result.put("Dpi", "203");
                                break;
                            case 1:
                                result.put("Dpi", "300");
                                break;
                        }
                        break;

                    case (byte) -90:
                        if (length != 1) {
                            return result;
                        }

                        int alignment = payload[0] & 255;

                        switch (alignment) {
                            case 0:
                                result.put("PrintAlignment", "Left");
                                break;
                            case 1:
                                result.put("PrintAlignment", "Center");
                                break;
                            case 2:
                                result.put("PrintAlignment", "Right");
                                break;
                        }
                        break;

                    case (byte) -89:
                        if (length != 1) {
                            return result;
                        }

                        int method = payload[0] & 255;

                        switch (method) {
                            case 0:
                                result.put("PrintMethod", "Thermal");
                                break;
                            case 1:
                                result.put("PrintMethod", "Carbon");
                                break;
                        }
                        break;

                    case (byte) -77:
                        if (length < 1) {
                            return result;
                        }

                        // Any non-empty payload is taken whole and decoded with the platform
                        // default charset, with no NUL trimming, unlike the category 4 model.
                        String hardware = new String(payload);
                        result.put("HardwareVersion", hardware);
                        break;

                    case (byte) -76:
                        if (length < 1) {
                            return result;
                        }

                        // The byte is switched on without masking, and only 0 to 3 are mapped.
                        // Bytes after the first are ignored, since only an empty payload is
                        // rejected.
                        switch (payload[0]) {
                            case 0:
                                result.put("PrintMode", "Label-Gap");
                                break;
                            case 1:
                                result.put("PrintMode", "Recepit-Continuous");
                                break;
                            case 2:
                                result.put("PrintMode", "Label-Continuous");
                                break;
                            case 3:
                                result.put("PrintMode", "Label-BlackMark");
                                break;
                        }
                        break;

                    case (byte) -75:
                        if (length != 1) {
                            return result;
                        }

                        // Any non-zero byte gives true, unlike ResetFirmware, which needs exactly
                        // 1.
                        result.put("SupportCompress", (frame.payload[0] != 0) + "");
                        break;

                    default:
                        break;
                }
                break;

            // A category 6 reply holds a range of fields from one table: command -126 uses the
            // device info table, -125 the printer settings table and -124 the system info table.
            // Each table pairs a key array, walked in order to place fields in the payload, with a
            // map from key to a field name and a byte size.
            case (byte) 6:
                if (length < 3) {
                    return result;
                }

                // The first two payload bytes name the first and last field of the requested range
                byte firstKey = payload[0];
                byte lastKey = payload[1];

                switch (frame.command) {
                    case (byte) -126: {
                        int firstIndex = 0;
                        int lastIndex = 0;
                        for (int i = 0; i < ProtocolConstants.deviceInfoKeys.length; i++) {
                            if (firstKey == ProtocolConstants.deviceInfoKeys[i]) {
                                firstIndex = i;
                            } else if (lastKey == ProtocolConstants.deviceInfoKeys[i]) {
                                lastIndex = i;
                            }
                        }

                        // Both keys are found by a single pass. A first key that is not in the
                        // table leaves firstIndex at 0, and a first key equal to the last leaves
                        // lastIndex at 0. In either case nothing is decoded unless first comes
                        // before last. The frame must also carry the whole table: two key bytes
                        // plus deviceInfoLength field bytes.
                        if (firstIndex >= lastIndex || frame.length != ProtocolConstants.deviceInfoLength + 2) {
                            break;
                        }

                        // start is the payload offset of the current field, just past the two key
                        // bytes, and after each decoded field it moves on by that field's size. A
                        // name with no case here hits continue, which skips that step, so the next
                        // field is read from the same offset. The loop also stops once start
                        // passes the last payload index.
                        int start = 2;
                        for (; firstIndex <= lastIndex && start <= frame.length - 1; firstIndex++) {
                            AbstractMap.SimpleEntry<String, Integer> entry = ProtocolConstants.deviceInfoFields.get(ProtocolConstants.deviceInfoKeys[firstIndex]);
                            switch (entry.getKey()) {
                                case "PrintAlignment":
                                    switch (frame.payload[start] & 255) {
                                        case 0:
                                            result.put(entry.getKey(), "Left");
                                            break;
                                        case 1:
                                            result.put(entry.getKey(), "Center");
                                            break;
                                        case 2:
                                            result.put(entry.getKey(), "Right");
                                            break;
                                    }
                                    break;

                                case "DevicePrintMaxWidthMM":
                                    result.put(entry.getKey(), (frame.payload[start] & 255) + "");
                                    break;

                                case "DeviceCutter":
                                case "SupportCarbonDetection":
                                case "TwoColor":
                                case "SupportCompress":
                                    // These flags are true only for the value 1.
                                    result.put(entry.getKey(), ((frame.payload[start] & 255) == 1) + "");
                                    break;

                                case "Dpi":
                                    // Dpi code 0 maps to 203 and code 1 to 300. Any other code
                                    // adds no entry, but the offset still advances.
                                    switch (frame.payload[start] & 255) {
                                        case 0:
                                            result.put(entry.getKey(), "203");
                                            break;
                                        case 1:
                                            result.put(entry.getKey(), "300");
                                            break;
                                    }
                                    break;

                                case "Model": {
                                    int target = 16;
                                    // target ends at the first byte of the trailing run of zeros
                                    // in the 16-byte field, and only the bytes before it are kept.
                                    // For example, "ABC" followed by 13 zeros gives target 3 and
                                    // the string "ABC", and a field with no trailing zero is kept
                                    // whole. If all 16 bytes are zero, target becomes 0 and nothing
                                    // is stored.
                                    for (int i = 15; i >= 0 && frame.payload[start + i] == 0; i--) {
                                        target = i;
                                    }
                                    if (target > 0) {
                                        byte[] model = Arrays.copyOfRange(frame.payload, start, target + start);
                                        result.put(entry.getKey(), new String(model));
                                    }
                                    break;
                                }

                                case "DevicePrintMaxHeightMM":
                                    // The height takes two big-endian bytes, so 0x01 0x2C gives
                                    // 300.
                                    result.put(entry.getKey(), (((frame.payload[start] & 255) << 8) + (frame.payload[start + 1] & 255)) + "");
                                    break;

                                default:
                                    continue;
                            }
                            start += entry.getValue();
                        }
                        break;
                    }

                    case (byte) -125: {
                        int firstIndex = 0;
                        int lastIndex = 0;
                        for (int i = 0; i < ProtocolConstants.printerSettingKeys.length; i++) {
                            if (firstKey == ProtocolConstants.printerSettingKeys[i]) {
                                firstIndex = i;
                            } else if (lastKey == ProtocolConstants.printerSettingKeys[i]) {
                                lastIndex = i;
                            }
                        }

                        // This branch uses the same key lookup and full-length rule as the device
                        // info branch, applied to the printer setting table.
                        if (firstIndex >= lastIndex || frame.length != ProtocolConstants.printerSettingLength + 2) {
                            break;
                        }

                        int start = 2;
                        for (; firstIndex <= lastIndex; firstIndex++) {
                            AbstractMap.SimpleEntry<String, Integer> entry = ProtocolConstants.printerSettingFields.get(ProtocolConstants.printerSettingKeys[firstIndex]);

                            // Unlike the other two branches, running past the payload here returns
                            // the map at once, keeping the fields already decoded.
                            if (start > frame.length - 1) {
                                return result;
                            }

                            switch (entry.getKey()) {
                                case "FunctionStatus": {
                                    // Only the third and fourth bytes of this field are read. In
                                    // func3, value 1 gives MemoryPrint and value 2 gives
                                    // SmartVelocity. func4 uses the same bit positions as the
                                    // category 1 status byte for cover, paper, pause, idle and
                                    // overheat, plus 64 for beep, 8 for cutter and 2 for carbon.
                                    int func3 = frame.payload[start + 2] & 255;
                                    int func4 = frame.payload[start + 3] & 255;
                                    result.put("SmartVelocity", ((func3 & 0x2) == 2) ? "On" : "Off");
                                    result.put("MemoryPrint", ((func3 & 0x1) == 1) ? "On" : "Off");
                                    result.put("DeviceOverHeat", ((func4 & 0x80) == 128) + "");
                                    result.put("SupportBeep", ((func4 & 0x40) == 64) + "");
                                    result.put("DeviceIdle", ((func4 & 0x20) != 32) + "");
                                    result.put("DevicePause", ((func4 & 0x10) == 16) + "");
                                    result.put("CutterReady", ((func4 & 0x8) == 8) + "");
                                    result.put("PaperReady", ((func4 & 0x4) != 4) + "");
                                    result.put("CarbonReady", ((func4 & 0x2) == 2) + "");
                                    result.put("DeviceCover", ((func4 & 0x1) == 1) ? "Open" : "Close");
                                    break;
                                }

                                case "GapHeightMM":
                                case "PrintOffsetXMM":
                                case "PrintOffsetYMM":
                                case "Density":
                                case "FeedOffsetMM":
                                case "CalibrationMM":
                                case "Direction":
                                case "AutoShutdown":
                                    result.put(entry.getKey(), (frame.payload[start] & 255) + "");
                                    break;

                                case "PaperType":
                                    switch (frame.payload[start] & 255) {
                                        case 0:
                                            result.put(entry.getKey(), "Label");
                                            break;
                                        case 1:
                                            result.put(entry.getKey(), "Receipt");
                                            break;
                                        case 2:
                                            result.put(entry.getKey(), "BlackMark");
                                            break;
                                    }
                                    break;

                                case "MemoryBufferIdle":
                                    // The four bytes are combined big-endian in int arithmetic, so
                                    // 0x00 0x01 0x00 0x00 gives 65536, and a first byte of 0x80 or
                                    // more comes out negative.
                                    result.put(entry.getKey(), (((frame.payload[start] & 255) << 24) + ((frame.payload[start + 1] & 255) << 16) + ((frame.payload[start + 2] & 255) << 8) + (frame.payload[start + 3] & 255)) + "");
                                    break;

                                case "Speed":
                                    result.put(entry.getKey(), (((frame.payload[start] & 255) << 8) + (frame.payload[start + 1] & 255)) + "");
                                    break;

                                default:
                                    continue;
                            }
                            start += entry.getValue();
                        }
                        break;
                    }

                    case (byte) -124: {
                        int firstIndex = 0;
                        int lastIndex = 0;
                        for (int i = 0; i < ProtocolConstants.systemInfoKeys.length; i++) {
                            if (firstKey == ProtocolConstants.systemInfoKeys[i]) {
                                firstIndex = i;
                            } else if (lastKey == ProtocolConstants.systemInfoKeys[i]) {
                                lastIndex = i;
                            }
                        }

                        // This branch uses the same key lookup and full-length rule, applied to
                        // the system info table.
                        if (firstIndex >= lastIndex || frame.length != ProtocolConstants.systemInfoLength + 2) {
                            break;
                        }

                        int start = 2;
                        for (; firstIndex <= lastIndex && start <= frame.length - 1; firstIndex++) {
                            // Fields here include 16-byte firmware, 48-byte serial number and
                            // 6-byte hardware strings, each trimmed of trailing zeros before
                            // storing.
                            AbstractMap.SimpleEntry<String, Integer> entry = ProtocolConstants.systemInfoFields.get(ProtocolConstants.systemInfoKeys[firstIndex]);

                            switch (entry.getKey()) {
                                case "FirmwareVersion": {
                                    int target = 16;
                                    for (int i = 15; i >= 0 && frame.payload[start + i] == 0; i--) {
                                        target = i;
                                    }
                                    if (target > 0) {
                                        byte[] firmware = Arrays.copyOfRange(frame.payload, start, target + start);
                                        result.put(entry.getKey(), new String(firmware));
                                    }
                                    break;
                                }

                                // Values other than 0 to 3 leave the switch with nothing stored,
                                // but start still advances by the field size.
                                case "PrintMode": {
                                    String mode;
                                    if (frame.payload[start] == 0) {
                                        mode = "Label-Gap";
                                    } else if (frame.payload[start] == 1) {
                                        mode = "Recepit-Continuous";
                                    } else if (frame.payload[start] == 2) {
                                        mode = "Label-Continuous";
                                    } else if (frame.payload[start] == 3) {
                                        mode = "Label-BlackMark";
                                    } else {
                                        break;
                                    }
                                    result.put("PrintMode", mode);
                                    break;
                                }

                                case "SerialNumber": {
                                    int target = 48;
                                    // This is the same trailing-zero trim as Model, over a 48-byte
                                    // field. The hardware version below uses 6 bytes.
                                    for (int i = 47; i >= 0 && frame.payload[start + i] == 0; i--) {
                                        target = i;
                                    }
                                    if (target > 0) {
                                        byte[] sn = Arrays.copyOfRange(frame.payload, start, target + start);
                                        result.put(entry.getKey(), new String(sn));
                                    }
                                    break;
                                }

                                // Battery in this table is two big-endian bytes, unlike the
                                // one-byte category 5 reply.
                                case "Battery":
                                    result.put(entry.getKey(), (((frame.payload[start] & 255) << 8) + (frame.payload[start + 1] & 255)) + "");
                                    break;

                                case "HardwareVersion": {
                                    int target = 6;
                                    for (int i = 5; i >= 0 && frame.payload[start + i] == 0; i--) {
                                        target = i;
                                    }
                                    if (target > 0) {
                                        byte[] hardware = Arrays.copyOfRange(frame.payload, start, target + start);
                                        result.put(entry.getKey(), new String(hardware));
                                    }
                                    break;
                                }

                                default:
                                    continue;
                            }
                            start += entry.getValue();
                        }
                        break;
                    }

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        return result;
    }

    static byte[] resetSize() {
        return "CLS\r\n".getBytes(CHARSET);
    }

    static byte[] setAutoShutdown(int minutes) {
        byte[] header = ProtocolConstants.settingCodes[3];
        // Only the low 8 bits of minutes are sent. For example, 300 becomes 44.
        byte[] payload = new byte[]{(byte) minutes};
        return buildCommand(header, payload, false);
    }

    /**
     * This call passes no charset to getBytes, unlike the other text commands, so the platform
     * default encoding applies to this text of digits, letters, a comma and CRLF.
     */
    static byte[] print(int sets, int copies) {
        String cmd = "PRINT " + sets + "," + copies + "\r\n";
        return cmd.getBytes();
    }

    static byte[] fillRect(int x, int y, int width, int height) {
        String cmd = "BAR " + x + "," + y + "," + width + "," + height + "\r\n";
        return cmd.getBytes(CHARSET);
    }

    static byte[] rect(int x1, int y1, int x2, int y2, int thickness) {
        String cmd = "BOX " + x1 + "," + y1 + "," + x2 + "," + y2 + "," + thickness + "\r\n";
        return cmd.getBytes(CHARSET);
    }

    /**
     * The width is given in dots and sent as bytes per row, rounded up, so 100 dots gives 13. The
     * header ends with a comma and no CRLF, so the bitmap bytes must follow right after it.
     * compressed puts 4 in the fifth field instead of 3, and mode follows.
     */
    static byte[] compressedBitmapHeader(int x, int y, int width, int height, int mode, boolean compressed) {
        StringBuilder cmd = new StringBuilder();
        cmd.append("BITMAP ").append(x).append(",").append(y).append(",");
        cmd.append((width + 7) / 8).append(",").append(height);
        cmd.append(compressed ? ",4," : ",3,").append(mode).append(",");
        return cmd.toString().getBytes(CHARSET);
    }

    /**
     * This uses the same row width rule as above, with 1 in the fifth field and no mode field. The
     * header and bitmap bytes are passed to OtaCrypto.Codec.combine to form the command.
     */
    static byte[] bitmap(int x, int y, int width, int height, byte[] bitmap) {
        String header = "BITMAP " + x + "," + y + "," + ((width + 7) / 8) + "," + height + ",1,";
        return OtaCrypto.Codec.combine(header.getBytes(CHARSET), bitmap);
    }

    /**
     * codeType and content are placed between double quotes as given, with nothing escaped, so a
     * double quote inside either one would end its field early.
     */
    static byte[] barCode(int x, int y, String codeType, int height, int readable, int rotation, int narrow, int wide, String content) {
        String cmd = "BARCODE " + x + "," + y + ",\"" + codeType + "\"," + height + "," + readable + "," + rotation + "," + narrow + "," + wide + ",\"" + content + "\"\r\n";
        return cmd.getBytes(CHARSET);
    }

    /**
     * font and content are quoted as given, in the same way as in barCode.
     */
    static byte[] text(int x, int y, String font, int rotation, int scaleX, int scaleY, int alignment, String content) {
        String cmd = "TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + scaleX + "," + scaleY + "," + alignment + ",\"" + content + "\"\r\n";
        return cmd.getBytes(CHARSET);
    }

    /**
     * eccLevel and mode are written without quotes, and the fixed 0 field is always sent; only
     * data is quoted.
     */
    static byte[] qrCode(int x, int y, String eccLevel, int scale, String mode, String data) {
        String cmd = "QRCODE " + x + "," + y + "," + eccLevel + "," + scale + "," + mode + ",0,\"" + data + "\"\r\n";
        return cmd.getBytes(CHARSET);
    }

    /**
     * Only the low 8 bits of getValue() are sent, as a one-byte payload with isQuery false, so the
     * length field is 1.
     */
    static byte[] setPaperType(PaperType paperType) {
        byte[] header = ProtocolConstants.settingCodes[1];
        byte[] payload = new byte[]{(byte) paperType.getValue()};
        return buildCommand(header, payload, false);
    }

    /**
     * This uses the same one-byte layout as setPaperType, under the print mode setting code.
     */
    static byte[] setPrintMode(PrintMode mode) {
        byte[] header = ProtocolConstants.settingCodes[0];
        byte[] payload = new byte[]{(byte) mode.getValue()};
        return buildCommand(header, payload, false);
    }

    static byte[] setMemoryPrint(boolean enable) {
        byte[] header = ProtocolConstants.settingCodes[2];
        byte[] payload = new byte[]{(byte) (enable ? 1 : 0)};
        return buildCommand(header, payload, false);
    }

    /**
     * This uses the status code table instead of queryCodes, with the same empty-payload layout.
     */
    static byte[] queryPrintState() {
        return buildCommand(ProtocolConstants.statusCodes[4], null, true);
    }

    static byte[] selfTest() {
        return "SELFTEST\r\n".getBytes(CHARSET);
    }

    static byte[] setFormFeed() {
        return "FORMFEED\r\n".getBytes(CHARSET);
    }

    static byte[] setReverse(int x, int y, int width, int height) {
        String cmd = "REVERSE " + x + "," + y + "," + width + "," + height + "\r\n";
        return cmd.getBytes(CHARSET);
    }

    static byte[] setShift(int x, int y) {
        String cmd = "SHIFT " + x + "," + y + "\r\n";
        return cmd.getBytes(CHARSET);
    }

    static byte[] queryDisplayInfo() {
        return buildCommand(ProtocolConstants.statusCodes[1], null, true);
    }

    static byte[] queryVidAndPid() {
        return buildCommand(ProtocolConstants.statusCodes[0], null, true);
    }

    /**
     * This shares its code with queryVidAndPid. The two differ only in isQuery and the four-byte
     * payload, which makes the length field 4; for example, a vendor id of 4660 is sent as 18 then
     * 52.
     */
    static byte[] setVidAndPid(int vid, int pid) {
        // Both ids go out as 16-bit big-endian values, the vendor id first.
        byte[] payload = new byte[]{(byte) (vid >> 8), (byte) vid, (byte) (pid >> 8), (byte) pid};
        return buildCommand(ProtocolConstants.statusCodes[0], payload, false);
    }

    static byte[] bitmapOffline(int printNumber, int startMode, int endMode, String taskName) {
        // Like the bitmap headers, this ends with a comma because the raw bits follow directly.
        String cmd = "OFFLINE " + printNumber + "," + startMode + "," + endMode + ",\"" + taskName + "\",";
        return cmd.getBytes(CHARSET);
    }

    // Packet layout: 0xDD, sequence, code (2 bytes), length (2 bytes), payload, checksum, 0xDD
    static byte[] buildPacket(byte[] commandCode, byte sequence, byte[] payload, boolean isQuery) {
        // The fixed part is 8 bytes: start marker, sequence, two code bytes, two length bytes,
        // checksum and end marker. A 3-byte payload therefore makes an 11-byte packet.
        int totalLength = (payload == null ? 8 : payload.length + 8);
        byte[] packet = new byte[totalLength];

        packet[0] = -35;
        packet[1] = sequence;
        packet[2] = commandCode[0];
        packet[3] = commandCode[1];

        // With isQuery true the length field is zero even when a payload is passed. For a null or
        // empty payload the field keeps the array's zero default.
        if (isQuery) {
            packet[4] = 0;
            packet[5] = 0;
        } else if (payload != null && payload.length > 0) {
            packet[4] = (byte) (payload.length >> 8);
            packet[5] = (byte) (payload.length & 255);
        }

        // The payload starts at index 6, right after the length bytes.
        if (payload != null && payload.length > 0) {
            System.arraycopy(payload, 0, packet, 6, payload.length);
        }

        // The checksum covers index 1 up to but not including totalLength - 2, that is the
        // sequence, code, length and payload bytes, but neither marker.
        packet[totalLength - 2] = OtaCrypto.Codec.checksum(
                Arrays.copyOfRange(packet, 1, totalLength - 2)
        );

        packet[totalLength - 1] = -35;
        return packet;
    }

    /**
     * Each packet built here takes the next sequence number, which never exceeds 126. The count
     * goes 1, 2, and so on up to 126, then the call that reaches 127 sends 0 and the next one
     * sends 1 again. The counter is static, so packets from all callers draw from one sequence.
     */
    static byte[] buildCommand(byte[] commandCode, byte[] payload, boolean isQuery) {
        sequence++;

        if (sequence >= 127) {
            sequence = 0;
        }

        return buildPacket(commandCode, sequence, payload, isQuery);
    }
}
