/*
 * Decodes Latin-1 bytes to chars one to one: each byte value becomes the char with the same
 * number. Bytes are read in blocks into buffer, consumed between cursor and bufferEnd, and
 * refilled only when those two meet.
 */
package ice.util.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The ISO 8859-1 ("Latin-1") character encoding of
 * ISO 10646/Unicode characters <code>U+0000..U+00FF</code>
 */
public class ReaderLatin1 extends Reader {

    private InputStream is;
    private byte[] buffer;
    /**
     * cursor == bufferEnd means the buffer is used up; both start at 0.
     */
    private int cursor;
    private int bufferEnd;

    public ReaderLatin1(InputStream in) {
        this(in, CharIO.DEFAULT_DECODING_BUFFER_SIZE);
    }

    /**
     * @param size buffer size to use
     */
    public ReaderLatin1(InputStream in, int size) {
        this.is = in;
        this.buffer = new byte[size];
    }

    public boolean ready() throws IOException {
        return (cursor != bufferEnd || is.available() > 0);
    }

    public int read() throws IOException {
        int result;
        if (cursor != bufferEnd || fillBuffer()) {
            // The mask undoes sign extension: byte -23 becomes 0xE9, not a negative char.
            result = buffer[cursor++] & 0xFF;
        } else {
            result = -1;
        }
        return result;
    }

    public int read(char a[], int off, final int len)
            throws IOException {
        int result = 0;
        if (len > 0) {
            // Returns at most what is already buffered, refilling only when empty, so a call may
            // yield fewer than len chars; a len of zero or less returns 0 without reading.
            if (cursor != bufferEnd || fillBuffer()) {
                byte buf[] = buffer;
                int n = bufferEnd - cursor;
                result = len <= n ? len : n;
                for (int i = result, j = cursor; i != 0; i--) {
                    a[off++] = (char) (buf[j++] & 0xFF);
                }
                cursor += result;
            } else {
                result = -1;
            }
        }
        return result;
    }

    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        // Skips within the current buffer only and returns the count skipped, or -1 at end of
        // stream.
        if (cursor != bufferEnd || fillBuffer()) {
            int avail = bufferEnd - cursor;
            if (n > avail) {
                n = avail;
                cursor = bufferEnd;
            } else {
                cursor += n;
            }
        } else {
            n = -1;
        }
        return n;
    }


    public void close() throws IOException {
        is.close();
    }


    // Returns false at end of stream
    private boolean fillBuffer() throws IOException {
        // At end of stream cursor and bufferEnd stay equal, so later reads call this again.
        int r = this.is.read(buffer, 0, buffer.length);
        boolean result = r >= 0;
        if (result) {
            this.cursor = 0;
            this.bufferEnd = r;
        }
        return result;
    }
}
