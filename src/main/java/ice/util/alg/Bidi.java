package ice.util.alg;

import ice.util.encoding.CharIO;

/**
 * Puts a run of Hebrew text from the order in which it is stored into the
 * order in which it is drawn, left to right.
 */
public class Bidi {

    private final char[] chars;

    private Bidi(char[] chars) {
        this.chars = chars;
    }

    /**
     * Text of a visual charset is already in drawing order; text of the
     * logical charsets is reordered by the Unicode bidirectional algorithm.
     */
    public static Bidi createBidi(int charsetId, char[] text, int begin, int end) {
        int len = end - begin;
        // An empty or reversed range gives null chars, not an empty array.
        if (len <= 0)
            return new Bidi(null);
        char[] out = new char[len];
        System.arraycopy(text, begin, out, 0, len);
        // Text needing no bidi analysis is returned as the plain copy.
        if (charsetId == CharIO.CHARSET_VISUAL || !java.text.Bidi.requiresBidi(text, begin, end))
            return new Bidi(out);

        // The paragraph direction follows the first strong character, and is left to right when
        // there is none.
        java.text.Bidi bidi = new java.text.Bidi(text, begin, null, 0, len,
                java.text.Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        int runs = bidi.getRunCount();
        byte[] levels = new byte[runs];
        Integer[] order = new Integer[runs];
        for (int i = 0; i < runs; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            order[i] = new Integer(i);
        }
        // Sorts the run numbers by their levels, giving the runs in drawing order.
        java.text.Bidi.reorderVisually(levels, 0, order, 0, runs);
        int pos = 0;
        for (int i = 0; i < runs; i++) {
            int run = order[i].intValue();
            int start = bidi.getRunStart(run);
            int limit = bidi.getRunLimit(run);
            // Odd levels run right to left, so such runs are copied back to front: "abc" at level
            // 1 is drawn "cba".
            boolean rtl = (bidi.getRunLevel(run) & 1) != 0;
            for (int j = 0; j < limit - start; j++)
                out[pos++] = text[begin + (rtl ? limit - 1 - j : start + j)];
        }
        return new Bidi(out);
    }

    /** The characters in drawing order, or null when there is nothing to draw. */
    public char[] getChars() {
        return chars;
    }
}
