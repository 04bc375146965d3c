package ice.net;

import java.io.Serializable;
import java.util.Date;

/** Keeps all the stuff that we
 *  hold for cacheing information,
 *  but without any of the additional
 *  elements of the HttpURLConnection.
 */
class CachedObject implements Serializable
{
	/** The cache key for this item */
	String url;
	/** the cached data */
	byte[] data;
	/** maps header keys onto their headers */
	String[] headerKeys;
	/** maps header's keys onto their values */
	String[] headers;
	/** gets set by the calling application if possible;
	 *  The saved content may need to know when it was
	 *  last modified in order to add to the headerKeys/
	 *  headers sets.
	 */
	long lastModified;
	/** gets the last time that this served-up
	 *  object was looked up.
	 */
	long lastAccessed;
	/**
	 * Local time in milliseconds when the response arrived; the reference point for all ages.
	 */
	long recieved;
	long expires;
	/**
	 * -1 means unset, and isFresh then works from headers; otherwise milliseconds, compared
	 * against age().
	 */
	long maxAge;
	/**
	 * Added, in milliseconds, to every date parsed from a header.
	 */
	long skew = -1;
	CachedObject()
	{
	}
	//------------------------------
	String findHeader(String key)
	{
		// headerKeys and headers are parallel arrays; keys match case-insensitively, the first
		// match wins, and null means absent.
		for (int i=0;i<headers.length;i++)
		{
			if (headerKeys[i].equalsIgnoreCase(key))
				return headers[i];
		}
		return null;
	}
	//------------------------------
	/** always of the original source*/
	String getURL()
	{
		return this.url;
	}
	//------------------------------
	byte[] getdata()
	{
		return this.data;
	}
	//------------------------------
	String[] getHeaderKeys()
	{
		return this.headerKeys;
	}
	//------------------------------
	String[] getHeaders()
	{
		return this.headers;
	}
	//------------------------------
	long getLastModified()
	{
		return this.lastModified;
	}
	//------------------------------
	long getlastAccessed()
	{
		return this.lastAccessed;
	}
	//------------------------------
	void setLastModified(long date)
	{
		this.lastModified = date;
	}
	//------------------------------
	void setRecieved(long date)
	{
		this.recieved = date;
	}
	//------------------------------
	/** returns if this object appears to still be good */
	boolean isFresh()
	{
		long maxAge;
		// Tries an explicit maxAge first, then Expires minus Date, then a tenth of the time since
		// Last-Modified.
		if (this.maxAge != -1)
		{
			maxAge = this.maxAge;
		}
		else if (findHeader("Expires")!= null
			&& findHeader("Date") != null)
		{
			maxAge = getLongDateFromHeader("Expires")
				- getLongDateFromHeader("Date");
		}
		else
		{
			/** try using the last-modified date instead */
			String dateValue = findHeader("Last-Modified");
			// Without a usable Last-Modified there is no basis for freshness, so the object is
			// stale.
			if (dateValue == null || Util.parseDate(dateValue) == null)
				return false;
			long then = getLongDateFromHeader("Last-Modified");
			// Received 100 days after its last modification, an object stays fresh for 10 days.
			long maxAge10 = (this.recieved - then)/10;
			return age() < maxAge10;
		}
		return maxAge > age();
	}
	//------------------------------
	/** gets this objects age */
	private final long age()
	{
		
		long dateValue = getLongDateFromHeader("Date");
		// Clamped to 0 when the Date header is later than local receipt.
		long apparentAge = Math.max(0, this.recieved - dateValue);
		// Age is a number of seconds, not a date
		String ageHeader = findHeader("Age");
		long ageValue = 0;
		if (ageHeader != null)
		{
			try
			{
				// Age is in seconds; an unparseable value is ignored and counts as 0.
				ageValue = Long.parseLong(ageHeader.trim()) * 1000;
			}
			catch (NumberFormatException e)
			{
			}
		}
		long correctedReceivedAge = Math.max(apparentAge, ageValue);
		// Adds a fixed 4-second margin to the time since receipt. With apparentAge 2000 ms, no Age
		// header and receipt 60 s ago, age is 2000 + 4000 + 60000 = 66000.
		long now = 4*1000 + (System.currentTimeMillis() - this.recieved);
		return correctedReceivedAge + now;
	}
	//------------------------------
	private final long getLongDateFromHeader(String header)
	{
		String dateValue = findHeader(header);
		if (dateValue != null)
		{
			Date dateObj = Util.parseDate(dateValue);
			if (dateObj != null)
				return dateObj.getTime() + skew;
		}
		// A missing or unparseable header gives 0.
		return 0;
	}
	//------------------------------
}
