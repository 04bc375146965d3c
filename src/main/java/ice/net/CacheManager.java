package ice.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used to manage individual Cache objects.
 * ATTENTION: All time formated in this class are MilliSeconds based.  
 * See java.lang.System.currentTimeMillis()
 * 
 */

public class CacheManager {
	
	/**
	 * Collection of Caches.  Key by Name comparison.
	 */
	Hashtable theCaches = new Hashtable();
	
	/** Collection of Caches.  Prioritized.  index is 0 to size-1  */
	Vector theCachesP = new Vector();
	
	/**
	 * Flag indicating whether the Cache is currently being used or not.
	 * false == not used, true == used
	 */		
	boolean useCache = false;
	
	/**
	 * The number of milliseconds this users clock is skewed.
	 */
	
	long clockskew = -1;		
	
	/**
	 * Flash content is never cached. Otherwise the limit is the top cache's maximum, or 0 with no
	 * caches.
	 */
	int getMaxCacheable(URLConnection conn) {
		String ctype = conn.getContentType();
        if (ctype != null) {
		    if (ctype.equalsIgnoreCase("application/x-shockwave-flash"))
			    return 0;
		}
		
		if (theCachesP.size() > 0)
			return (int) ((Cache) theCachesP.elementAt(0)).getMaxSize();
		else
			return 0;
	}
		
	/**
	 * Return a Cache by its priority
	 */
	public Cache getCache(int i) {
		if (i < 0 || i >= theCachesP.size())
			return null;
		else	
			return (Cache) theCachesP.elementAt(i);
	}
	
	/**
	 * Add a new cache with lowest priority.
	 */
	public void addCache(Cache newCache) {
		// A duplicate name replaces the map entry, but both caches stay in the priority list.
		newCache.setManager(this);
		theCaches.put(newCache.getName(),newCache);
		theCachesP.addElement(newCache);
	}
	
	/**
	 * Remove a Cache from the hierachy 
	 * @return the removed Cache
	 */
	public Cache removeCache(String name) {
		// The name must be registered. Otherwise ret is null and removing index -1 throws.
		Cache ret = (Cache) theCaches.get(name);
		theCaches.remove(name);
		theCachesP.removeElementAt(getPriority(ret));
		return ret;
	}
		
	/**
	 * Return a caches priority
	 */
	
	public int getPriority(Cache cache) {
		// Caches are matched by name, not identity.
		if (cache == null)
			return -1;
	    String name = cache.getName();
		int size = theCachesP.size();
		for (int i=0; i<size; i++) {
			if (name.equals( ((Cache) theCachesP.elementAt(i)).getName() ) )
				return i;
		}
		
		return -1;
	}
	/**
	 * Return the Cache with the given name or null if does not exist.
	 */
	public Cache getCache(String name) {
		return (Cache) theCaches.get(name);
	}
	
	public void useCache(boolean OnOff) {
		this.useCache = OnOff;
	}
		
	public boolean isCacheOn() {
		return useCache;
	}

	
	/**
	 * Clear a cache.
	 * @return  true is sucessfull, false if named chache wasn't found.
	 */
	public boolean clearCache(String name) {
		if (!theCaches.containsKey(name))
			return false;
			
		((Cache) theCaches.get(name)).clear();
		
		return true;
	}

	/**
	 * This will clear all Caches in this manager.
	 */
	public void clearAllCaches() {
		Enumeration e = theCaches.elements();
		while (e.hasMoreElements()) {
			((Cache) e.nextElement()).clear() ;
		}
	}
	
	/**
	 * Clear the expired entries of a cache.
	 * @return  true is sucessfull, false if named chache wasn't found.
	 */
	public boolean clearExpired(String name) {
		if (!theCaches.containsKey(name)) 
			return false;

		((Cache) theCaches.get(name)).clearExpired();

		return true;
	}	

	/**
	 * This will clear the expired entries of all Caches in this manager.
	 */
	public void clearAllExpired() {
        Enumeration e = theCaches.elements();
		while (e.hasMoreElements()) {
			((Cache) e.nextElement()).clearExpired() ;
		}
	}

	/**
	 *Remove all entries for "url" from all the caches
	 */ 
	protected void removeURL(URL url){
		// entries are stored without the fragment
		String key = url.toString();
		if (key.indexOf('#') != -1) key = key.substring(0, key.indexOf('#'));
		Enumeration e = theCaches.elements();
		while (e.hasMoreElements()) {
			((Cache) e.nextElement()).delete(key, false);
		}
    }
	
	//--------------------------------------------------------------------
	//  Cache Algorithm Stuff
	//--------------------------------------------------------------------
    
		
	CachedObject getCachedObject(URL theURL, CacheCallback conn) {
		String key = theURL.toString();
        
        // First test the request headers and see if they are asking for
        // a no-cache policy
        
        String cc = conn.getRequestProperty("Cache-Control".toLowerCase());
        if (cc == null)
            cc = conn.getRequestProperty("Pragma".toLowerCase());
        if (cc != null && "no-cache".equalsIgnoreCase(cc)) {
            removeURL(theURL);
            return null;
        }
		
        boolean found = false;
        Cache foundIn = null;
        CachedObject foundCo = null;

		// Fragments are dropped so that all anchors of a page share one entry, as prepareObject
		// does when storing.
		if (key.indexOf('#') != -1) {
		    key = key.substring(0, key.indexOf('#'));
		}
				
		int size = theCachesP.size();
		int foundIndex = -1;
		for (int i=0; i<size; i++) {
			foundIn = (Cache) theCachesP.elementAt(i);
			if (foundIn.has(key)) {
				foundCo = foundIn.get(key);
				if (foundCo != null) {
                    foundIndex = i;
                    found = true;
                    break;
				}
			}
		}

		// move an object found in a lower cache to the top cache
		if (foundIndex > 0) {
			foundIn.delete(key, false);
		 	((Cache) theCachesP.elementAt(0)).submit(foundCo);
		}
		
		if (!found)
			return null;
		
        return foundCo;
    }
    
	/**
	* Check to see whether url/header match is in cache, if it is return
	* an InputStream to read the cached content from.
	*/
	public InputStream getCachedContent(URL url, CacheCallback conn) {
	    
        // Stored headers are replayed into conn as "key:value" lines before the data stream is
        // returned.
        CachedObject co = getCachedObject(url, conn);
        
        if (co == null)
            return null;

        
        //Return CachedObject data as an inputstream
        ByteArrayInputStream bais = new ByteArrayInputStream(co.data);
        
        //Set headers
        for (int i = 0; i < co.headerKeys.length; i++)
            conn.parseHeaderLine(co.headerKeys[i] + ":" + co.headers[i]);
        
        return bais;
    }

	/**
	 * Submits a request for caching.  The data is not cached if caching is off,
	 * the request was a post, the response code is 401, the URL has a query,
	 * or the response headers forbid caching.
	 */

	public synchronized void submit(byte[] data, java.net.HttpURLConnection conn) {
				
		//check to see if caching is set to on, if it is not return quickly
		if (!useCache)
			return;
		
		//Check to see if the HTTP headers indicate whether or not to cache the file		
		CachedObject newObj = prepareObject(data,conn);
		
		// First check the response code
		
		int responseCode = 0;
		
		// If the response code cannot be read, it stays 0, which does not block caching.
		try {
            responseCode = conn.getResponseCode();
        } catch (Exception ex) {
        }
		
		// prepareObject has already run, so clockskew may be set even when nothing is cached.
		boolean send2Cache = true;

		// Posted pages are not to be cached; 401 http response code means authorization required - dont cache the page.

		if (conn.getRequestMethod().equalsIgnoreCase("post")) send2Cache = false;
		if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) send2Cache = false;
		
		// We have to check for '?' in the URL 
		
		String fileString = conn.getURL().getFile();
		
		if (fileString.indexOf('?') != -1) send2Cache = false;

		// Test for Pragma: no-cache */
		
		if (send2Cache && headerPresent(newObj, "Pragma", "no-cache")) send2Cache = false;

		// Test for Cache-Control: no-cache */
				
		if (send2Cache && headerPresent(newObj, "cache-control", "no-cache")) send2Cache = false;

		// Test for Cache-Control: no-store
		
		if (send2Cache && headerPresent(newObj, "cache-control", "no-store")) send2Cache = false;

		// Test for Cache-Control: private

		if (send2Cache && headerPresent(newObj, "cache-control", "private")) send2Cache = false;

		// Test for cache-control: Must-Revalidate

		if (send2Cache && headerPresent(newObj, "cache-control", "must-revalidate")) send2Cache = false;

		if (!send2Cache) return;

		// submit to the first cache large enough for the object
		int count = theCachesP.size();
		Cache cache = null;
		boolean sent = false;
		int base = 1;
		int objsize = calculateSize(newObj);
		// The object goes to the first cache, by priority, whose maximum size exceeds the
		// estimate. For example, with maxima 1000 and 50000, a 3000-byte object goes to the second
		// cache. If none is large enough, it is not stored.
		for (int i=base; i<=count && !sent; i++) {		
			cache = (Cache) theCachesP.elementAt(i-1);			
			if (cache.getMaxSize() > objsize) {
				cache.submit(newObj);
				sent = true;
			}
		}
	}
	
	// Headercheck is a utility function.
	
	private final boolean headerPresent(CachedObject obj, String headField, String value) {
	   // Matches only the whole value, ignoring case. A value such as "no-cache, no-store" matches
	   // neither directive.
	   for (int i=0; i < obj.headerKeys.length; i++) {
	       if (obj.headerKeys[i].equalsIgnoreCase(headField)) {
	           if (obj.headers[i].equalsIgnoreCase(value))
	               return true;
	       }
	   }
	   return false;
	}
	
	/**
	 * Prints the name, maximum size and current size of each cache.
	 */
	public void status() {
		Enumeration e = theCaches.elements();
		Cache cache = null;
		while (e.hasMoreElements()) {
			cache = (Cache) e.nextElement();
			System.out.println(
			"Cache is " + cache.getName() + " Max"+
			cache.getMaxSize() + " Used " + cache.getCurrentSize());
		}
	}

	//--------------------------------------------------------------------
	//  Cache default Algorithm Stuff
	//--------------------------------------------------------------------
	
	/** 
	 * Returns true if time is expired, false if it is  within its possated date
	 * @return boolean value
	 */
	public boolean isExpired(CachedObject obj) {
		// A null object counts as expired.
		if (obj != null) {
			return testExpired(obj.expires, obj.recieved, obj.lastModified, obj.maxAge);
		}
		return true;
	}

	public boolean isExpired(long expires, long recieved, long lastmodified, long maxage) {
	    return testExpired(expires, recieved, lastmodified, maxage);
	}

	/**
	 * Returns true if time is expired, false if it is  within its possated date
	 * @param expires - must be an expires time in millies.  
	 * expires is either a negitive value which means no expire date was found 
     * this will prompt the test to try max-age next.
	 * @param recieved time in millies of the last time content was recieved
	 * @param lastmodified is a the last modified time of the content in millies
	 * @return boolean value
	 */
	private final boolean testExpired(long expires, long recieved, long lastmodified, long maxage) {
	   // The order decides the result. Content received before its last-modified time counts as
	   // fresh. An Expires date alone decides. max-age is checked next. Last comes a heuristic.
	   if ( recieved < lastmodified) {
	       return false;
	   }
	   
	   if (expires!=-1) {
	       if (expires > System.currentTimeMillis())
	           return false;
	       else
	           return true;
	   }
	   
	   if (maxage!=-1) {
			if (System.currentTimeMillis() - recieved > maxage) return true;
	   }
	   
	   // Heuristic: fresh for as long as the content was old when received. For example, content
	   // modified 10 hours before receipt expires 10 hours after it.
	   if ((System.currentTimeMillis() - recieved) > (recieved - lastmodified)) {
	       return true;
	   }
	   
	   return false;
	}

	private final CachedObject prepareObject(byte[] data, java.net.HttpURLConnection conn) {
		int i = 0;

		// Index 0, the status line, is skipped. At least one header field is required, since with
		// none the arrays get length -1 and construction throws.
		while (conn.getHeaderField(i) != null) {
			i++;
		}
			
		// at this time, we are ignoring the first line

		String[] keys = new String[i - 1];

		String[] vals = new String[i - 1];

		for (int j = 0; j < i - 1; j++) {
			keys[j] = conn.getHeaderFieldKey(j + 1);
			vals[j] = conn.getHeaderField(j + 1);
		}
		
		CachedObject object = new CachedObject();
		object.url = conn.getURL().toString();
		if (object.url.indexOf('#') != -1) {
		    int hash = object.url.indexOf('#');
			object.url = object.url.substring(0 ,hash);
		}
		object.data = data;
		object.headerKeys = keys;
		object.headers = vals;
		object.lastAccessed = 0;
		
		// adjust for clock skew if any machine time and server time
		
		if (clockskew == -1) {
			// take the skew from the first date that is recieved from a server
			
			java.util.Date servTime = Util.parseDate(object.findHeader("Date"));
			
			if (servTime != null) {
				clockskew = System.currentTimeMillis() - servTime.getTime();
			}

            if(clockskew == -1){
                clockskew += 1;
            }
		}
		
		object.skew = clockskew;
		
		// record the time/date that the page was received
		
		object.recieved = System.currentTimeMillis();
		
		// find the last modifed date 
		
		String lastmod = object.findHeader("last-modified"); // must do search case insensitive
		
		if (lastmod == null) {
			// 86,000,000 ms is about 23.9 hours, so the heuristic gives roughly a day of
			// freshness.
			object.lastModified = object.recieved - 86000000; //assume the resource is about a day old
		}
		else {
			object.lastModified = object.recieved - 86000000; // unreadable: as if missing
			java.util.Date lm = Util.parseDate(lastmod);
			if (lm != null) object.lastModified = lm.getTime();
		}
		
		String expires = object.findHeader("Expires");
		
		if (expires == null) {
			object.expires = -1;
		}
		else {
			object.expires = -1;
			java.util.Date ex = Util.parseDate(expires);
			if (ex != null) object.expires = ex.getTime();
		}
		
		// max-age is a Cache-Control directive in seconds
		String maxage = object.findHeader("Cache-Control");
		int at = maxage == null ? -1 : maxage.toLowerCase().indexOf("max-age=");
		maxage = at < 0 ? null : maxage.substring(at + 8).split("[,; ]")[0];

		if (maxage == null) {
			object.maxAge = -1;
		}
		else {
			object.maxAge = -1;
			try { object.maxAge = Long.parseLong(maxage) * 1000; }
			catch (NumberFormatException e) { }
		}
		return object;
	}
	
	/**
	 * An object dropped from a cache moves one priority lower, and one dropped from the lowest
	 * cache is gone. A cache not in the manager has priority -1, so its object goes to the top
	 * cache.
	 */
	public void wasDeleted(CachedObject object, Cache from) {
		// pass an object dropped from a cache on to the next lower cache
		int base = getPriority(from);
        base += 1;
		if (base < theCachesP.size()) {
			int priority = getPriority(from);
			if (priority < theCachesP.size() - 1)
				((Cache) theCachesP.elementAt(priority + 1)).submit(object);
		}
	}
	
	/**
	 * Strips the query and the reference from a URL.
	 */
	private final static String stripLoc(URL url) {
		// A '?' or '#' at index 0 is kept, because only positive indexes cut.
		String stripedString = url.toExternalForm();
		int index = stripedString.indexOf('?');
		if (index > 0) stripedString = stripedString.substring(0,index);
		
		index = stripedString.indexOf('#');
		if (index > 0) stripedString = stripedString.substring(0,index);
		return stripedString;
	}

	/**
	 * Calculate a rough estimate for the size of a cache object.
	 */
	 
	private final static int calculateSize(CachedObject o) {
		// Header values count two bytes per character. Keys are not counted.
		int size = o.data.length;
		for (int i=0; i<o.headers.length; i++)
			size += o.headers[i].length()*2;
		return size;
	}
}
