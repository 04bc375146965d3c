/*
 * Decodes UTF-8 bytes from a block buffer into chars. ASCII bytes map straight across; a byte with
 * the high bit set goes to readCharTail, which reads the continuation bytes and refills the buffer
 * if a sequence spans blocks. Malformed input goes to onBadBytes, which throws or returns a mark
 * depending on throwOnBadUTF8, and code points above 0xFFFF become NONJAVA_CHAR_MARK. New readers
 * start in throwing mode.
 */
package ice.util.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * UTF-8 encoding of ISO 10646/Unicode characters.
 * <p>
 * Malformed and overlong sequences either throw an IOException or are
 * replaced with BROKEN_UTF8_CHAR_MARK, depending on throwOnBadUTF8.
 */
public class ReaderUTF8 extends Reader {

    private InputStream is;
    private byte[] buffer;
    private int cursor;
    private int bufferEnd;


    /**
     * One lead byte plus up to five continuation bytes, the longest form readCharTail accepts.
     */
    public static final int LONGEST_UTF8_CHAR_BYTES_LENGTH = 6;

    /**
     * Substitute for malformed byte sequences.
     */
    public static final int BROKEN_UTF8_CHAR_MARK = '?';
    /**
     * Substitute for code points above 0xFFFF, which do not fit in a char.
     */
    public static final int NONJAVA_CHAR_MARK = 0x00BF;

    private boolean throwOnBadUTF8;


    public ReaderUTF8(InputStream in) {
        this(in, CharIO.DEFAULT_DECODING_BUFFER_SIZE);
    }


    public ReaderUTF8(InputStream in, int size) {
        this.is = in;
        this.buffer = new byte[size];
        setThrowOnBadUTF8(true);
    }


    public boolean isThrowOnBadUTF8() {
        return throwOnBadUTF8;
    }

    public void setThrowOnBadUTF8(boolean b) {
        throwOnBadUTF8 = b;
    }


    public boolean ready() {
        boolean result;
        int bytesBuffered = bufferEnd - cursor;
        // Ready only if a whole longest sequence is buffered or available, so a read need not
        // block mid-sequence; an IOException from available counts as not ready.
        if (LONGEST_UTF8_CHAR_BYTES_LENGTH <= bytesBuffered) {
            result = true;
        } else {
            try {
                result = is.available() >=
                        LONGEST_UTF8_CHAR_BYTES_LENGTH - bytesBuffered;
            } catch (IOException e) {
                result = false;
            }
        }
        return result;
    }


    public int read() throws IOException {
        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return -1;
            }
        }

        // Bytes are signed: 0 to 127 is ASCII, negative means a lead or stray continuation byte.
        int b = buffer[cursor++];

        return b >= 0 ? b : readCharTail(b);
    }


    public int read(char a[], int off, int len)
            throws IOException {
        if (len == 0) {
            return 0;
        }
        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return -1;
            }
        }

        final byte[] buf = buffer;
        int i = off;
        // len becomes the end index in a.
        len += off;

        // Stops at len chars or at buffer end, so it may return fewer; readCharTail may refill the
        // buffer mid-sequence, and the loop carries on in the new block.
        do {
            int c = buf[cursor++];
            a[i++] = c >= 0 ? (char) c : (char) readCharTail(c);

        } while (i != len && cursor != bufferEnd);

        return i - off;
    }


    /**
     * Counts chars, not bytes, and only within the current buffer; returns -1 at end of stream.
     */
    public long skip(long n) throws IOException {
        if (n == 0) {
            return 0;
        }
        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return -1;
            }
        }
        long result = n;
        final byte[] buf = buffer;
        do {
            int c = buf[cursor++];
            if (c < 0) {
                readCharTail(c);
            }
        } while (--n != 0 && cursor != bufferEnd);
        return result - n;
    }


    public void close() throws IOException {
        is.close();
    }


    // Returns false at end of stream
    private boolean fillBuffer() throws IOException {
        int r = this.is.read(buffer, 0, buffer.length);
        boolean result = r >= 0;
        if (result) {
            this.cursor = 0;
            this.bufferEnd = r;
        }
        return result;
    }


    // Decodes the continuation bytes of a multi-byte sequence started by b1
    private final int readCharTail(int b1) throws IOException {
        // A lead of the form 10xxxxxx is a stray continuation byte.
        if ((b1 & 0xC0) != 0xC0) {
            return onBadBytes();
        }
        int charsCount;
        int initBitsMask;
        int minCharCode;

        // The lead's first zero bit sets how many continuation bytes follow and how many low bits
        // it carries; 0xFE and 0xFF are rejected. Example: C3 A9 gives one continuation and cp =
        // 3, then (3 << 6) | 0x29 = 0xE9.
        if ((b1 & 0x20) == 0) {
            charsCount = 1;
            initBitsMask = 0x1F;
            minCharCode = 0x80;
        } else if ((b1 & 0x10) == 0) {
            charsCount = 2;
            initBitsMask = 0x0F;
            minCharCode = 0x800;
        } else if ((b1 & 0x08) == 0) {
            charsCount = 3;
            initBitsMask = 0x07;
            minCharCode = 0x10000;
        } else if ((b1 & 0x04) == 0) {
            charsCount = 4;
            initBitsMask = 0x03;
            minCharCode = 0x200000;
        } else if ((b1 & 0x02) == 0) {
            charsCount = 5;
            initBitsMask = 0x01;
            minCharCode = 0x4000000;
        } else {
            return onBadBytes();
        }

        int cp = b1 & initBitsMask;

        do {
            int b;
            if (cursor != bufferEnd || fillBuffer()) {
                b = buffer[cursor++];
            } else {
                return onUnexpectedEof(cp, charsCount, minCharCode);
            }

            // A non-continuation byte is put back so the next read decodes it as a new character.
            if ((b & 0xC0) != 0x80) {
                --cursor;
                return onBadBytes();
            }
            cp = (cp << 6) | (b & 0x3F);
        }
        while (--charsCount != 0);

        // Overlong forms, such as C0 80 for zero, fall below minCharCode.
        if (cp < minCharCode) {
            return onBadBytes();
        } else if (cp > 0xFFFF) {
            cp = onNonJavaChar(cp);
        }

        return cp;
    }


    private int onBadBytes() throws IOException {
        if (throwOnBadUTF8) {
            throw new IOException("Bad UTF-8 bytes");
        }
        return BROKEN_UTF8_CHAR_MARK;
    }

    private int onUnexpectedEof(int cp, int rest, int minc) throws IOException {
        return onBadBytes();
    }

    private int onNonJavaChar(int cp) throws IOException {
        return NONJAVA_CHAR_MARK;
    }
}
