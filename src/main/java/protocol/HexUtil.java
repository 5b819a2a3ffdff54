package protocol;

public final class HexUtil {
    private HexUtil() {
    }

    /**
     * Two lower-case hex digits a byte, separated by spaces; "null" for a null array.
     */
    public static String toHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", data[i] & 255));
        }
        return sb.toString();
    }
}
