package ice.net;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * currentSize is the sum of sizeOf over the held objects, limited by maxSize.
 */
public class MemoryCache implements Cache
{
  private String name;
  private long maxSize = 1000000;
  private long currentSize;
  private Hashtable objects = new Hashtable();
  private CacheManager manager;

  public MemoryCache()
  {
    name = "default memory cache";
  }

  /**
   *  set the cache manager
   */
  public void setManager(CacheManager m)
  {
    manager = m;
  }

  /**
   *  change an object's expiration time
   */
  public void setExpires(String url, Date d)
  {
    CachedObject o = (CachedObject) objects.get(url);
    if (o!= null && d != null)
    {
      o.expires = d.getTime();
    }
  }

  /**
   *  submit an object to the cache
   */
  public void submit(CachedObject o)
  {
    // doesn't try to cache anything bigger than the maximum size
    if (o != null && sizeOf(o) < maxSize)
    {
      // An entry is replaced only when it has expired or the new copy is modified. Otherwise the
      // cached object stays.
      if (has(o.url))
      {
        // if it has expired we must overwrite
        if (isExpired(get(o.url)))
        {
          removeObject(o.url);
          addObject(o);
        }
        else // check to see if it has been modified
        {
          if (isModified(o))
          {
            removeObject(o.url);
            addObject(o);
          }
        }
      }
      else
      {
        addObject(o);
      }
    }
  }

  /**
   *  delete a cached object
   */
  public void delete(String url, boolean callListeners)
  {
    if (has(url))
    {
      CachedObject o = get(url);
      removeObject(url);
      if (manager != null && callListeners)
      {
        manager.wasDeleted(o, this);
      }
    }
  }

  private boolean isModified(CachedObject o)
  {
    // pull last-modified data from cached copy
    Date d1 = Util.parseDate(((CachedObject)objects.get(o.url)).findHeader("Last-Modified"));

    // pull last-modified data from object
    Date d2 = Util.parseDate(o.findHeader("Last-Modified"));
    if (d1 != null && d2 != null)
    {
      // if the cached copy is older, write it out, else leave it alone
      if (d1.before(d2))
      {
        return true;
      }
    }
    return false;
  }

  /**
   *  check to see if we have this object
   */
  public boolean has(String url)
  {
    if (objects.containsKey(url))
    {
      return true;
    }
    else
    {
     return false;
    }
  }
  private void removeObject(String url)
  {
    CachedObject o = (CachedObject) objects.get(url);
    if (o != null)
    {
      objects.remove(url);
      currentSize -= sizeOf(o);
      o = null;
    }
  }

  private void addObject(CachedObject o)
  {
    // Eviction runs before the put, so it never removes the object being added. It removes older
    // entries until the total, which already counts the new object, fits.
    o.lastAccessed = System.currentTimeMillis();
    currentSize += sizeOf(o);
    if (currentSize > maxSize)
    {
      evict();
    }
    objects.put(o.url, o);
  }

  /**
   * Estimate: data bytes plus two per header char. 100 data bytes and one 4-char header give 108.
   */
  int sizeOf(CachedObject o)
  {
    int size = 0;
    size += o.data.length;
    for (int i = 0; i < o.headers.length; i++)
    {
      size += (o.headers[i].length() * 2);
    }
    return size;
  }

  /**
   *  get the current size of the cache
   */
  public long getCurrentSize()
  {
    return currentSize;
  }

  /**
   *  clear the cache
   */
  public void clear()
  {
    objects.clear();
    currentSize = 0;
  }

  // remove oldest objects to make room
  private void evict()
  {
    while (currentSize > maxSize)
    {
      String url = findOldestUrl();
      // Taken before removal so the manager receives the evicted object.
      CachedObject o = (CachedObject) objects.get(url);
      removeObject(url);
      if (manager != null)
      {
        manager.wasDeleted(o, this);
      }
    }
  }

  /**
   *  set the maximum size of the cache
   */
  public void setMaxSize(long size)
  {
    maxSize = size;
    if (currentSize > maxSize)
    {
      evict();
    }
  }

  /**
   *  get the maximum size of the cache
   */
  public long getMaxSize()
  {
    return maxSize;
  }

  /**
   *  remove all expired objects from cache
   */
  public void clearExpired()
  {
    CachedObject o;
    for (Enumeration e = objects.elements(); e.hasMoreElements(); )
    {
      o = (CachedObject) e.nextElement();
      if (isExpired(o))
      {
        removeObject(o.url);
      }
    }
  }

  /**
   *  get a cached object
   */
  public CachedObject get(String url)
  {
    // get does not touch lastAccessed, so eviction order follows insertion time.
    CachedObject co = (CachedObject) objects.get(url);
    if (co != null)
    {
      if (isExpired(co))
      {
        removeObject(url);
        co = null;
      }
    }
    return co;
  }

  /**
   *  get the cache name (used for logging)
   */
  public String getName()
  {
    return name;
  }

  boolean isExpired(CachedObject o)
  {
    // Requires setManager to have been called first.
    return (manager.isExpired(o));
  }

  // iterate through the objects to find the least recently accessed one
  String findOldestUrl()
  {
    CachedObject o;
    long smallest = Long.MAX_VALUE;
    String oldest = null;
    for (Enumeration e = objects.elements(); e.hasMoreElements(); )
    {
      o = (CachedObject) e.nextElement();
      if (o.lastAccessed < smallest)
      {
        smallest = o.lastAccessed;
        oldest = o.url;
      }
    }
    return oldest;
  }
}
