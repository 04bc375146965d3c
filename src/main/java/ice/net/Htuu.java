/*
 * Encodes text in Base64. Each group of three bytes becomes a 24-bit number, which is written out
 * as four 6-bit characters; a short last group is padded with '='.
 */
package ice.net;

/**
 * Base64 encoding of the credentials of Basic authentication.
 */
class Htuu {

    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /** The Base64 form of the string's ISO-8859-1 bytes. */
    static String encode(String s) {
        byte[] in;
        // If ISO-8859-1 is unsupported, the bytes come from the platform's default charset.
        try {
            in = s.getBytes("ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            in = s.getBytes();
        }
        // Each group, including a partial last one, yields four characters, so 4 bytes give
        // (4+2)/3*4 = 8.
        StringBuffer out = new StringBuffer((in.length + 2) / 3 * 4);
        for (int i = 0; i < in.length; i += 3) {
            int n = (in[i] & 0xff) << 16;
            if (i + 1 < in.length) n |= (in[i + 1] & 0xff) << 8;
            if (i + 2 < in.length) n |= in[i + 2] & 0xff;
            out.append(ALPHABET[(n >> 18) & 63]);
            out.append(ALPHABET[(n >> 12) & 63]);
            // For the single byte 0x41, n is 0x410000, which gives "QQ==".
            out.append(i + 1 < in.length ? ALPHABET[(n >> 6) & 63] : '=');
            out.append(i + 2 < in.length ? ALPHABET[n & 63] : '=');
        }
        return out.toString();
    }
}
