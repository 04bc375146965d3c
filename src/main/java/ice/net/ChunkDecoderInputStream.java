package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/** Decodes a stream in a Chunk encoding
 */
//NOTE: this does not handle trailer headers.
class ChunkDecoderInputStream
{
	/** start of the unread data in buf, and the end of the data read into it */
	private int startindex, lastreadindex;
	/** ned to handle error conditions */
	private boolean error;
	/** has the current chunk finished? */
	private boolean chunkFinished = false;
	/**
	 * Set when a zero-length chunk header is seen; after that getChunk always returns null.
	 */
	private boolean streamFinished = false;
	/** buffer */
	private byte[] buf = null;
	private InputStream in;
	/**
	 * Guards growing the buffer and reading into it.
	 */
	private Object bufferSynch = new Object();
	/**
	 * A chunk larger than the caller's len is kept here and handed out by later reads before
	 * another chunk is decoded.
	 */
	private byte[] leftoverArray = null;
	private int leftoverLength = -1;
	private int leftoverOffset = -1;
//------------------------------
	public int read()
	{
		// Single-byte reads are not supported and always return -1.
		System.out.println("CDIP: AIEE!");
		return -1;
	}
//------------------------------
	/** read from the rest of the previous chunk or
	 *  from the next chunk; returns -1 once the
	 *  stream is finished.
	 */
	public int read(byte[] b, int offset, int len) throws IOException
	{
		if (leftoverArray != null)
		{
			// Each call returns data from one chunk only, never across chunk boundaries.
			if (leftoverLength <= len)
			{
				System.arraycopy(leftoverArray, leftoverOffset, b, offset, leftoverLength);
				int retval = leftoverLength;
				leftoverArray = null;
				leftoverOffset = -1;
				leftoverLength = -1;
				return retval;
			}
			else
			{
				System.arraycopy(leftoverArray, leftoverOffset, b, offset, len);
				leftoverOffset += len;
				leftoverLength -= len;
				return len;
			}
		}
		byte[] ret = getChunk();
		if (ret == null)
			return -1;
		else if (ret.length <= len)
		{
			System.arraycopy(ret, 0, b, offset, ret.length);
			return ret.length;
		}
		else
		{
			System.arraycopy(ret, 0, b, offset, len);
			leftoverArray = ret;
			leftoverOffset = len;
			leftoverLength = ret.length - len;
			return len;
		}
	}
//------------------------------
	/** Return a new byte[] with the data of
	 *  the next chunk, reading more from the
	 *  stream since we might not have
	 *  a full chunk on our first go.
	 */
	private final byte[] getChunk() throws IOException
	{
		if (streamFinished)
			return null;
		// Reset per call so the loop reflects only this chunk.
		error = false;
		chunkFinished = false;
		byte[] temp = null;
		int tempInt;
		int[] startend = new int[2];
		while (!chunkFinished && !error)
		{
			/** grab the next chunk */
			tempInt = detectChunk(startindex, lastreadindex, startend);
			// Checked straight after detectChunk, because a zero-length header sets it.
			if (streamFinished)
			{
				// the stream has finished
				return null;
			}
			/** now decide what to do */
			if (tempInt > 0 || (tempInt == 0 && chunkFinished))
			{
				temp = new byte[(startend[1] - startend[0])];
				System.arraycopy(buf, startend[0], temp, 0, startend[1] - startend[0]);
				startindex = startend[1];
				
				// With under 100 bytes past this chunk, it tries a non-blocking read of whatever
				// is already available; the -2 for nothing available is ignored.
				if (lastreadindex - startindex < 100)
				{
					if (readMore(16000, false) <= 0)
					{
					}
				}
				// skip the CRLF that ends the chunk, waiting for it if it has not arrived yet
				while (lastreadindex - startindex < 2 && readMore(2) > 0) { }
				startindex += 2;
				return temp;
			}
			else if (tempInt == 0 && !error && !chunkFinished)
			{
			
				// try and read more from the stream,
				// EVEN IF we're on the last byte....
				if (startindex != lastreadindex)
				{
					increaseBuffer();
					if (readMore(500) == -1)
					{
						
						return null;
					}
				}
				else
				{
					// Everything has been consumed, so start over with a fresh 4096-byte buffer.
					buf = new byte[4096];
					int toread = -1;
					try
					{
						toread = in.read(buf, 0, 4096);
						lastreadindex = toread;
						startindex = 0;
					}
					catch (IOException ioe)
					{
						throw ioe;
					}
					if (toread == -1)
						return null;
				}
				
			}
			// A negative value is the count of data bytes still missing. A header of 1000 (hex,
			// 4096 bytes) with 1000 bytes present gives -3096.
			if (tempInt < 0)
			{
				// incomplete chunk
				if ((lastreadindex - tempInt)  > buf.length)
				{
					increaseBuffer();
				}
				if (readMore(-tempInt) == -1)
					return null;
			}
			
		}
		return null;
	}
//------------------------------
	/** finds the next chunk in the byte[]
	 *  give a startindex and an endindex
	 *  to search between.
	 *  Stores the start and end of the chunk data in chunkBounds.
	 */
	private final synchronized int detectChunk(int startindex, int endindex, int[] chunkBounds)
	{
		boolean found = false;
		int index = startindex, temp = 0, headerlen = 0;
		// A single byte cannot hold a CR LF.
		if (startindex == endindex - 1)
			return 0;
		if (endindex > buf.length)
		{
			error = true;
			return 0;
		}
		
		// Scans for the CR LF that ends the hex size line.
		while (!found && index < buf.length - 1 && index < endindex -1)
		{
			if (buf[index] == 13 && buf[index + 1] == 10)
			{
				found = true;
			}
			else
			{
				index++;
			}
		}
		if (!found)
		{
			// Eight or more bytes without a CR LF count as an error; anything shorter may be a
			// size line still arriving.
			if (endindex - startindex >= 8)
				error = true;
			return 0;
		}
		/** okay, now we get the length of the header */
		headerlen = index + 2 - startindex;
		chunkBounds[0] = index + 2;
		String hexlen = new String(buf, startindex, index - startindex).trim();
		int len = 0;
		try 
		{
			// A size that fails to parse leaves len at 0, which is then taken as the final chunk.
			len = Integer.valueOf(hexlen, 16).intValue();
		}
		catch (Exception exc)
		{
		}
		// Keeps index + 2 + len, the chunk's end, within int range.
		if (len < 0 || len > Integer.MAX_VALUE - (index + 2))
		{
			error = true;
			return 0;
		}
		if (len == 0)
		{
			streamFinished = true;
		}
		chunkBounds[1] = index + 2 + len;
		int actualCurLen = endindex - (startindex + headerlen);
		// Negative while data is missing: for "1f" CR LF with 10 data bytes present, len 31 minus
		// 10 gives -21.
		temp = (len - actualCurLen) * -1;
		if (temp == 0)
			chunkFinished = true;
		if ((len + index) > (this.startindex - endindex))
			return temp;
		return (startindex + len + headerlen);
	}
//------------------------------	
	/** doubles the buffer, moving the unread
	 *  data to its start.
	 */
	private final void increaseBuffer()
	{
		// Also moves the unread bytes to the start and rebases both indexes.
		byte[] temp = new byte[buf.length * 2];
		System.arraycopy(buf, startindex, temp, 0, lastreadindex - startindex);
		buf = temp;
		lastreadindex -= startindex;
		startindex = 0;
	}
//------------------------------
	/** Reads more from the underlying
	 *  stream, and returns the length
	 *  read, or -1 at its end.  An I/O
	 *  error is thrown on to the caller.
	 */
	private final int readMore(int toRead) throws IOException
	{
		return readMore(toRead, true);
	}
//------------------------------
	private final int readMore(int toRead, boolean block) throws IOException
	{
		int bytesRead = -1;
		
		/** get ourselves locked down to read some more */
		synchronized (bufferSynch)
		{
			/** ensure that we have enough room in our buffer */
			while ((toRead > (buf.length - lastreadindex)))
			{
				increaseBuffer();
			}
			try
			{
				if (!block)
				{
					// A non-blocking read returns -2 when nothing is available and reads no more
					// than available() reports.
					if (in.available() == 0)
						return -2;
					if (toRead > in.available())
						toRead = in.available();
					bytesRead = in.read(buf, lastreadindex, toRead);
					if (bytesRead != -1)
					{
						lastreadindex += bytesRead;
					}
				}
				else
				{
					bytesRead = in.read(buf, lastreadindex, toRead);
					if (bytesRead != -1)
					{
						lastreadindex += bytesRead;
					}	
				}
			}
			catch (IOException ioe)
			{
				throw ioe;
			}
			// An interrupt reports -1 even if bytes were read; those bytes stay in buf.
			if (Thread.currentThread().isInterrupted())
				return -1;
			return bytesRead;
		}
	}
//------------------------------
	/** Starts from the first byte[] of chunks,
	 *  with length bytes of data from start.
	 */
	public ChunkDecoderInputStream(Vector chunks, int start, int length, InputStream in)
	{
		// Only the first array is used; start and length index into it.
		this.buf = (byte[])chunks.elementAt(0);
		this.startindex = start;
		this.lastreadindex = this.startindex + length;
		this.in = in;
	}
}
