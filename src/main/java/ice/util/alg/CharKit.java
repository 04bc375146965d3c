package ice.util.alg;

/**
 * Character helpers that do not depend on the default locale.
 */
public final class CharKit {

    private CharKit() {
    }

    /** Lower-cases ASCII letters only; returns the same string when nothing changes. */
    public static String toLowerCase(String s) {
        if (s == null)
            return null;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // The string is copied only from the first upper-case ASCII letter on, since earlier
            // characters need no change.
            if (c >= 'A' && c <= 'Z') {
                char[] chars = s.toCharArray();
                for (int j = i; j < n; j++) {
                    c = chars[j];
                    if (c >= 'A' && c <= 'Z')
                        chars[j] = (char) (c + ('a' - 'A'));
                }
                return new String(chars);
            }
        }
        return s;
    }

    /**
     * Parses the decimal digits of s from begin to end, after optional white
     * space and a sign, up to the first other character. Returns -1 when no
     * digit is found or the value does not fit in an int.
     */
    public static long parseInt(String s, int begin, int end) {
        // Expects 0 <= begin <= end <= s.length().
        int i = begin;
        while (i < end && Character.isWhitespace(s.charAt(i)))
            i++;
        boolean negative = false;
        if (i < end && (s.charAt(i) == '-' || s.charAt(i) == '+'))
            negative = s.charAt(i++) == '-';
        long value = 0;
        int start = i;
        // Stops at the first non-digit, so " 12px" gives 12.
        for (; i < end; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9')
                break;
            value = value * 10 + (c - '0');
            // Checked after each digit, so the long never overflows. It also makes "-2147483648"
            // give -1.
            if (value > Integer.MAX_VALUE)
                return -1;
        }
        // No digit after the spaces and sign, as in "-" or " x", gives -1.
        if (i == start)
            return -1;
        return negative ? -value : value;
    }
}
