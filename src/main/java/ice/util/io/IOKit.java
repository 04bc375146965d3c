package ice.util.io;

import ice.debug.Debug;
import ice.util.Defs;

import java.io.IOException;
import java.io.InputStream;

/**
 * 一组输入/输出有用的方法。
 *
 * 参见 {@link ice.debug.Debug}
 */
public
class IOKit {

/**
 * 关闭输入流,同时控制一个IOException对象
 *
 * @return an IOException if one occured,else null
 */
    public IOException close (InputStream in) {
	// Closing may fail; the exception is handed back rather than thrown so callers can close in
	// cleanup code without a nested try.
	try {
	    in.close ();
	    return null;
	} catch (IOException e) {
	    if (Debug.ex)
		Debug.ex (e);
	    return e;
	}
    }


    /**
     * Reads until end of stream; an empty stream yields the shared empty array, not a new one.
     */
    public static byte [] readStream (InputStream in) throws IOException {
	return readStreamImpl (in, 0, 4096);
    }


    public static byte [] readStream (InputStream in, int initCapacity)
      throws IOException
    {
	return readStreamImpl (in, 0, initCapacity);
    }


    /*
     * Fills a buffer of maxCapacity bytes; when it is full the rest is read
     * recursively with twice the capacity. The bytes of this step are then
     * copied into the final array at offset readSoFar.
     */
    private static byte [] readStreamImpl (InputStream in, int readSoFar, int maxCapacity)
      throws IOException
    {
	byte [] buffer = new byte [maxCapacity];
	int read = 0;
	byte [] result;
	for (;;) {
	    int n = in.read (buffer, read, maxCapacity - read);
	    if (n < 0) {
		// Only at end of stream is the total size known, so the deepest call allocates the single
		// result array.
		int totalSize = readSoFar + read;
		result = totalSize != 0 ? (new byte [totalSize]) : Defs.EMPTY_BYTE_ARRAY;
		break;
	    }
	    else
		read += n;
	    // A full buffer recurses with double capacity: 4096, then 8192, so 10000 bytes end with
	    // readSoFar 12288 at the third level.
	    if (read == maxCapacity) {
		result = readStreamImpl (in, readSoFar + read, maxCapacity * 2);
		break;
	    }
	}
	// Each level copies its own bytes at its offset while the recursion unwinds.
	System.arraycopy (buffer, 0, result, readSoFar, read);
	return result;
    }
}
