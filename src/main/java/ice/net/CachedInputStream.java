package ice.net;

import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.io.IOException;
import java.io.InputStream;

/**
 *  An Inputstream that caches
 *  all reads made on it.  Where possible
 *  it will only read as much as it needs to.
 *  <b>WARNING</b> this Stream WILL NOT
 *  return reads in their full amount, except
 *  as a side effect of the underlying implementation.
 */
public class CachedInputStream extends InputStream
{
	
	/**
	 * Shared by every instance; each constructor sets it again from MemoryManager.getInstance().
	 */
	private static MemoryManager memoryManager = null;
	/** hook to the cache which we will give
	 *  data to
	 */
	private CacheManager cacheHook;
	/** hook to the Connection object.
	 *  this provides an extra layer of logic
	 *  above and beyond the stream itself.
	 */
	private Connection connectionHook;
	/** data read from the connection but not yet handed out */
	private byte[] buf;
	/**
	 * bufOffset is the index of the next unread byte in buf, and bufLength is how many unread
	 * bytes follow it.
	 */
	private int bufOffset, bufLength;
	/**
	 * Grows by doubling, so it is usually longer than the cachedLength bytes it really holds; null
	 * until the first add.
	 */
	protected byte[] cache;
	/** index of the next write into the cache */
	private int cacheOffset;
	/** total length of the cached data */
	private int cachedLength;
	/**
	 * Handed to the CacheManager with the data on submit and when asking for the maximum cacheable
	 * size.
	 */
	private java.net.HttpURLConnection urlCallback;
	/** how many total bytes we've paid out.
	 *  Does not include re-reads.
	 */
	private int totalbytes = 0;
	/** used to read single bytes without
	 *  allocating new objects
	 */
	private byte[] stupidbuffer = new byte[1];
	/** have we finished reading from our
	 *  sources?
	 */
	private boolean dataDone = false;
	/**
	 * Starts as the CacheManager's isCacheOn() answer and is turned off once the limit is reached
	 * or an allocation fails; it is never turned back on.
	 */
	private boolean doCaching = false;
	/** the maximum size to be cached */
	private int maxCachedSize = 0;
	/** the size of the first cache allocation */
	private int initialCacheSize = 4096;
	/**
	 * readlock serialises reads, cachelock keeps submitToCache to one submission, and cleanupLock
	 * serialises close.
	 */
	private Object readlock = null;
	private Object cachelock = null;
	private Object cleanupLock = null;
	/** Buf allocation parm */
	private int BUFFERSIZE = 4096;
	/** number of available() calls that report
	 *  nothing before the connection is actually
	 *  asked for more data.
	 */
	private final int CHANCE_MAX = 4;
	
	/**
	 * Counts consecutive available() calls that found nothing buffered; reset whenever data is
	 * reported.
	 */
	private int requestCounter = 0;
	
	/**
	 * Both the end of reading and close() call submitToCache, so this keeps the data from being
	 * submitted twice.
	 */
	private boolean hasBeenCached = false;
//------------------------------
	/** marks that there is no more data coming
	 *  from our sources.
	 */
	void markDone()
	{
		this.dataDone = true;
	}
//------------------------------
	/** give the data that we've collected
	 *  to the cache.
	 */
	protected void submitToCache() throws ICEException
	{
		if (!doCaching)
			return;
		synchronized (cachelock)
		{	// make sure we haven't done this already.
			if (hasBeenCached || cacheHook == null)
				return;
			// Submission copies into an exactly sized array, so it checks memory for cachedLength
			// bytes first.
			if (!memoryManager.canAllocate(cachedLength))
			{
				cache=null;
				throw new ICEException(2, 3, 2);
			}
			byte[] realcache = null;
			try
			{
				// The copy trims the doubled working array down to the bytes actually cached.
				realcache = new byte[cachedLength];
			}
			catch (OutOfMemoryError ooe)
			{
				cache = null;
				throw new ICEException(2, 3, 2);
			}
			// Nothing was ever cached, or a failed allocation dropped the cache; nothing is
			// submitted and hasBeenCached stays false.
			if (cache == null)
			{
				return;
			}
			System.arraycopy(cache, 0, realcache, 0, cachedLength);
			cacheHook.submit(realcache, urlCallback);
			// Set only after a successful submit.
			hasBeenCached = true;
		}
	}
//------------------------------
	/** add a byte array to the cache.
	 *  We won't add another byte array
	 *  once we've already hit MAXCACHEABLE,
	 *  as determined by the CacheManager.
	 */
	protected void addCache(byte[] bigbyte, int offset, int length) throws ICEException
	{
		if (!doCaching)
			return;
		// The limit is tested before appending, so one add can overshoot it: with a maximum of
		// 10000 and 9000 cached, a 4096-byte add leaves 13096.
		if (cachedLength >= maxCachedSize)
		{
			/** for all intents and purposes,
			 *  turn off caching abilities.
			 *  we'll keep our data in case we
			 *  can use it, but we won't let any
			 *  more be added to us.
			 */
			doCaching = false;
			return;
		}
		if (cache == null)
		{
			if (!memoryManager.canAllocate(initialCacheSize))
			{
				doCaching = false;
				throw new ICEException(2, 3, 2);
			}
			/** On new, we need to allocate
			 *  some space for us.
			 */
			cache = new byte[initialCacheSize];
			cacheOffset = 0;
			cachedLength = 0;
		}
		// Grows unless the free space is strictly larger than length, so an add that would exactly
		// fill the array still grows it.
		if (cache.length - (cacheOffset+1) < length)
		{
			/** we don't have enough room to add
			 *  to our cache, so get some.
			 */
			byte[] c = null;
			/** given a small buffer, such as happens
			 *  if and only if we started w/ a really large
			 *  add then we have to actually make the
			 *  buffer big enough
			 */
			int temp = cache.length - cacheOffset;
			// Doubling leaves cache.length + temp bytes free, so a larger add gets an array of
			// cache.length + length instead. With 4096 bytes, offset 1000 and an 8000-byte add,
			// 8000 > 7192, so the new array is 12096.
			if (length > cache.length + (temp))
			{
				if (!memoryManager.canAllocate(cache.length + length))
				{
					doCaching = false;
					cache = null;
					throw new ICEException(2, 3, 2);
				}
				c = new byte[cache.length+length];
			}
			else
			{
				if (!memoryManager.canAllocate(cache.length * 2))
				{
					doCaching = false;
					cache = null;
					throw new ICEException(2, 3, 2);
				}
				try
				{
					c = new byte[cache.length * 2];
				}
				catch (OutOfMemoryError ooe)
				{
					doCaching = false;
					cache = null;
					throw new ICEException(2, 3, 2);
				}
			}
			/** get it copied, and then clean out the old cache */
			System.arraycopy(cache, 0, c, 0, cacheOffset);
			cache = null;
			cache = c;
		
		}
		// cacheOffset and cachedLength always advance together.
		System.arraycopy(bigbyte, offset, cache, cacheOffset, length);
		cacheOffset += length;
		cachedLength += length;
	}
//------------------------------
	/** add a single byte to our cache */
	protected void addCache(byte smallbyte) throws ICEException
	{
		if (!doCaching)
			return;
		if (cachedLength >= maxCachedSize)
		{
			/** for all intents and purposes,
			 *  turn off caching abilities.
			 *  we'll keep our data in case we
			 *  can use it, but we won't let any
			 *  more be added to us.
			 */
			doCaching = false;
			return;
		}
		try
		{
		if (cache == null)
		{
			// The first single-byte add allocates 4000 bytes rather than initialCacheSize.
			if (!memoryManager.canAllocate(4000))
			{
				doCaching = false;
				throw new ICEException(2, 3, 2);
			}
			/** On new, we need to allocate
			 *  some space for us.
			 */
			cache = new byte[4000];
			cacheOffset = 0;
			cachedLength = 0;
		}
		if (cache.length - cacheOffset > 0)
		{
			cache[cacheOffset] = smallbyte;
			cacheOffset++;
			cachedLength++;
		}
		else
		{
			if (!memoryManager.canAllocate(cache.length * 2))
			{
				doCaching = false;
				cache = null;
				throw new ICEException(2, 3, 2);
			}
			byte[] c = new byte[cache.length*2];
			System.arraycopy(cache, 0, c, 0, cacheOffset);
			cache = null;
			cache = c;
			cache[cacheOffset] = smallbyte;
			cacheOffset++;
			cachedLength++;
		}
		}
		catch (OutOfMemoryError ooe)
		{
			doCaching = false;
			cache = null;
			// The cache is dropped before the error goes on, so its memory can be reclaimed.
			throw new OutOfMemoryError();
		}
	}
	
//------------------------------
	/** returns the number of bytes
	 *  that are buffered.  This does
	 *  <b>not</b> make any assumption
	 *  about other bytes that don't look
	 *  buffered.
	 */
	public int available() throws IOException
	{
		// Buffered bytes are reported without touching the connection.
		if (buf != null && bufLength > 0)
		{
			requestCounter = 0;
			return bufLength;
		}
		/** only every CHANCE_MAX-th call with
		 *  nothing buffered actually asks the
		 *  connection for more data; the others
		 *  just report that nothing is available.
		 */
		if (requestCounter < CHANCE_MAX)
		{
			requestCounter++;
			return 0;
		}
		requestCounter = 0;
		if (buf == null || buf.length == 0)
		{
			buf = new byte[8192];
		}
		bufOffset = 0;
		// Whatever this reads stays in buf and is handed out by the next read calls, so nothing
		// taken here is lost.
		int read = connectionHook.read(buf, 0, buf.length);
		if (read > 0)
		{
			bufLength = read;
			return read;
		}
		// Zero or end of data both report 0.
		return 0;
	}
//------------------------------
	/** closes this stream, but also causes
	 *  any cached data to be submitted to the cache
	 */
	public void close() throws IOException
	{
		// Must come before cacheHook is cleared below, because submitToCache does nothing once
		// cacheHook is null.
		submitToCache();
		/** the cleanup is done under a lock
		 *  so that concurrent closes don't
		 *  interleave.
		 */
		synchronized (cleanupLock)
		{
			buf = null;
			connectionHook.close();
			urlCallback = null;
			cacheHook = null;
		}
	}
//------------------------------
	/** This can be a poorly-performing
	 *  read.  It also could be an interrupting
	 *  read beacuse of its nature: it's allowed
	 *  to give back less than the full buffer
	 *  length if such requests are available
	 */
	public int read() throws IOException
	{
		synchronized (readlock)
		{
			if (bufLength > 0)
			{
				int tempOffset = bufOffset;
				bufOffset++;
				bufLength--;
				// Every byte handed out is also added to the cache.
				addCache(buf[tempOffset]);
				// Masking maps bytes -128..-1 to 128..255, so -1 only ever means end of data; a
				// 0xFF byte returns 255.
				return buf[tempOffset] & 0xFF;
			}
			bufOffset = 0;
			bufLength = 0;
			/** if the data connection is done, let's see
			 *  if it has anything left over
			 */
			if (dataDone)
			{
				// The end of data is the point where the collected bytes are complete enough to
				// submit.
				submitToCache();
				return -1;
			}
		
			/** tries to fill it's buffer, essentially
			 *  performing a 'peek' on the data it has.
			 */
			
			if (buf == null)
			{
				buf = new byte[BUFFERSIZE];
			}
			if (buf.length == 0)
			{
				buf = new byte[BUFFERSIZE];
			}
			// Only the first byte read is returned; the rest stays buffered with bufOffset at 1.
			int read = connectionHook.read(buf, 0, buf.length);
			if (read > 0)
			{
				bufLength = read;
				bufOffset++;
				bufLength--;
				addCache(buf[bufOffset-1]);
				return buf[bufOffset-1] & 0xFF;
			}
			/** we're all done reading
			 *  also, we can consolidate our cache
			 *  knowing that it's safe
			 */
			submitToCache();
			return -1;
		}
	}
//------------------------------
	/** This just reads a small amount of
	 *  data into your buffer position.
	 *  It may be that we have more data
	 *  buffered than you requested.
	 *  We will <b>NOT</b> block to
	 *  try and fill your buffer.  We
	 *  will return without an exception.
	 */
	public int read(byte[] notbuf, int off, int len) throws IOException
	{
		// A zero-length request returns 0 without touching any state.
		if (len == 0)
			return 0;
		// Returns -1 without locking only after markDone and once the buffer has been dropped.
		if (dataDone && buf == null)
		{
			return -1;
		}
		synchronized (readlock)
		{
			/** this is the best case:
			 *  we have all of the data
			 *  that they're asking for
			 *  buffered.
			 */
			if (bufLength >= len)
			{
				boolean doNull = false;
				if (bufLength == len)
					doNull = true;
				System.arraycopy(buf, bufOffset, notbuf, off, len);
				// Adds to the cache before bufOffset moves, since it copies from bufOffset.
				addCache(buf, bufOffset, len);
				bufOffset += len;
				bufLength -= len;
				/** once the buffer is used up
				 *  drop it right away.
				 */
				if (doNull)
				{
					bufOffset = 0;
					bufLength = 0;
					buf = null;
				}
				return len;
			}
			/** semi-okay case: we have some, but
			 *  not all, of the data they're asking for.
			 */
			else if (buf != null && bufLength > 0)
			{
				// Returns just the buffered bytes without reading from the connection, so the
				// caller may get fewer than len.
				int temp = bufLength;
				//protect against length loss
				System.arraycopy(buf, bufOffset, notbuf, off, bufLength);
				addCache(buf, bufOffset, bufLength);
				off += bufLength;
				len -= bufLength;
				

				bufOffset = 0;
				bufLength = 0;
				buf = null;
				return temp;
			
			}
			/** This is the worst case */
			if (buf == null)
			{
				buf = new byte[BUFFERSIZE];
			}
			if (buf.length == 0)
			{
				buf = new byte[BUFFERSIZE];
			}
			// the connection fills the buffer from its start
			bufOffset = 0;
			int read = connectionHook.read(buf, 0, buf.length);
			if (read <= 0)
			{

				/** We can't get any data; make sure
				 *  our cache gets the total data it has
				 */
				submitToCache();
				return -1;
			}
			bufLength += read;
			/** if we read more than was asked for,
			 *  hand out only the requested amount
			 *  and keep the rest buffered.
			 */
			if (bufLength > len)
			{
				System.arraycopy(buf, bufOffset, notbuf, off, len);
				addCache(buf, bufOffset, len);
				bufOffset += len;
				bufLength -= len;
				return len;
			}
			/** we can hand out everything we read */
			int temp = bufLength;
			System.arraycopy(buf, bufOffset, notbuf, off, bufLength);
			addCache(buf, bufOffset, bufLength);
			off += bufLength;
			len -= bufLength;
			
			/** the buffer is used up, so drop it */
			bufOffset = 0;
			bufLength = 0;
			buf = null;

			return temp;
		}
	}
//------------------------------
	/** Starts with a copy of len bytes of buf from offset
	 *  as already-buffered data.
	 */
	public CachedInputStream(java.net.HttpURLConnection urlCallback, CacheManager cacheHook,
			Connection connectionHook, byte[] buf, int offset, int len)
	{
		// Sets the shared MemoryManager for all instances.
		memoryManager = MemoryManager.getInstance();
		readlock = new Object();
		cachelock = new Object();
		cleanupLock = new Object();
		if (buf == null)
		{
			buf = new byte[len];
		}
		this.cacheHook = cacheHook;
		this.connectionHook = connectionHook;
		this.urlCallback = urlCallback;
		// The bytes are copied, so the caller may reuse its array; offset + len must lie within
		// it.
		this.buf = new byte[len];
		System.arraycopy(buf, offset, this.buf, 0, len);
		this.bufOffset = 0;
		this.bufLength = len;
		// Without a CacheManager caching stays off and nothing is ever submitted.
		if (this.cacheHook != null)
		{
			this.doCaching = this.cacheHook.isCacheOn();
			this.maxCachedSize = this.cacheHook.getMaxCacheable(this.urlCallback);
		}
		else
		{
			this.doCaching = false;
			this.maxCachedSize = 0;
		}
	}
//------------------------------
}
