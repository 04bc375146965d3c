package ice.net;

import ice.util.ICEException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Each object is written to its own serialized file in path. fileNames maps url to file name and
 * fileInfos maps url to FileInfo. store and removeEntry always change both tables together.
 */
public class FileCache implements Cache
{
  private String name;
  private long maxSize;
  private long currentSize;
  private Hashtable fileNames;
  private Hashtable fileInfos;
  private CacheManager manager;
  private int fileCounter;
  private String path = "";
  /**
   * store and get both count toward accessCount. Once it passes accessLimit the dictionary is
   * saved and the count restarts, so with 20 every 21st access writes it.
   */
  private int accessCount;
  private int accessLimit = 20;

  public FileCache(String dir) throws ICEException
  {
    // The directory must be set before init, so that loadDictionary and rebuildDictionary look in
    // the chosen directory.
    setDirectory(dir);
    init();
  }

  private void init()
  {
    name = "default file cache";
    // The limit is compared with the summed File.length of the cache files, here ten million
    // bytes.
    maxSize = 10000000;
    fileNames = new Hashtable();
    fileInfos = new Hashtable();
    // The cache files are read back only when the dictionary file is missing or unreadable.
    if (!loadDictionary())
    {
      rebuildDictionary();
    }
  }

  // make sure the location is legal and we have proper rights
  private void testDirectory() throws IOException
  {
    // Writing and deleting a scratch file shows the directory exists and is writable. Any
    // IOException reaches setDirectory.
    File f = new File(path + File.separatorChar + "testfile");
    FileWriter fout = new FileWriter(f);
    fout.write("testtesttest", 0, "testtesttest".length());
    fout.close();
    f.delete();
  }

  /**
   *  set the cache manager
   */
  public void setManager(CacheManager m)
  {
    manager = m;
  }

  /**
   *  submit an object to the cache
   */
  public void submit(CachedObject o)
  {
    // An existing entry is replaced only if it has expired or the new copy has a later
    // Last-Modified. Otherwise the cached file is kept and the submitted object dropped.
    if (has(o.url))
    {
      // if it has expired we must overwrite
      FileInfo fi = (FileInfo) fileInfos.get(o.url);
      if (isExpired(fi))
      {
        removeEntry(o.url);
        store(o);
      }
      else
      {
        if (isModified(o))
        {
          removeEntry(o.url);
          store(o);
        }
      }
    }
    else
    {
      store(o);
    }
  }

  /**
   *  check to see if we have this object
   */
  public boolean has(String url)
  {
    if (fileNames.containsKey(url))
    {
      return true;
    }
    else
    {
     return false;
    }
  }

  /**
   *  delete a cached object
   */
  public void delete(String url, boolean callListeners)
  {
    if (has(url))
    {
      CachedObject o = null;
      // The object is read back only when listeners are told. This happens before removeEntry
      // deletes its file.
      if (callListeners)
      {
        o = get(url);
      }
      removeEntry(url);
      if (manager != null && callListeners)
      {
        manager.wasDeleted(o, this);
      }
    }
  }

  private String nextFileName()
  {
    String fname;
    // Files of an earlier run stay in the directory, so their names are skipped.
    do
    {
      fname = new String("CacheFile" + fileCounter + ".ice");
      fileCounter++;
    }
    while (new File(path + File.separatorChar + fname).exists());
    return fname;
  }

  private boolean isModified(CachedObject o)
  {
    // pull last-modified data from cached copy
    FileInfo fi =(FileInfo) fileInfos.get(o.url);
    Date d1 = new Date(fi.lastModified);
    // pull last-modified data from object
    Date d2 = Util.parseDate(o.findHeader("Last-Modified"));
    // Only a strictly later date counts as modified. Equal dates keep the cached copy.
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


  private void store(CachedObject o)
  {
    accessCount++;
    if (accessCount > accessLimit)
    {
      saveDictionary();
      accessCount = 0;
    }
    FileInfo fi = new FileInfo();
    fi.url = new String(o.url);
    fi.lastModified = o.lastModified;
    fi.lastAccessed = o.lastAccessed;
    fi.recieved = o.recieved;
    fi.expires = o.expires;
    fi.maxAge = o.maxAge;
    try
    {
      String filename = nextFileName();
      FileOutputStream fout = new FileOutputStream(path + File.separatorChar +
                                                    filename);
      ObjectOutputStream oout = new ObjectOutputStream(fout);
      oout.writeObject(o);
      oout.flush();
      oout.close();
      fout.close();
      // the next statement adds it to the dictionary of cached files
      fileNames.put(o.url, filename);
      File f = new File(path + File.separatorChar + filename);
      currentSize += f.length();
      fileInfos.put(o.url, fi);
      // Eviction may remove the object just stored if its lastAccessed is the oldest.
      if (currentSize > maxSize)
      {
        evict();
      }
    }
    catch(IOException e)
    {

    }
  }

  /**
   *  set the directory that files should be stored in
   *  it will throw an ICEException if the directory can't be
   *  written to
   */
  public void setDirectory(String dir) throws ICEException
  {
    try
    {
      if (dir== null)
        throw new IOException("dummy");
      if (dir.equals(""))
        throw new IOException("dummy");
      // path is assigned before the test, so it keeps the value even when the test throws.
      path = dir;
      testDirectory();
    }
    catch (IOException e)
    {
      throw new ICEException(2, 1, 18);
    }
  }

  /**
   *  get the cache directory
   */
  public String getDirectory()
  {
    return path;
  }

  private void removeEntry(String url)
  {
    String fname = (String) fileNames.get(url);
    if (fname != null)
    {
      fileNames.remove(url);
      fileInfos.remove(url);
      File f = new File(path + File.separatorChar + fname);
      // The length is read before deleting, because a deleted file reports length 0.
      currentSize -= f.length();
      f.delete();
      f = null;
    }
  }

  /**
   *  get the current size of the cache
   */
  public long getCurrentSize()
  {
    return currentSize;
  }

  protected void finalize()
  {
    clear();
    try
    {
      super.finalize();
    }
    catch(Throwable t)
    {}
  }

  /**
   *  clear the cache
   */
  public void clear()
  {
    // Only files listed in fileNames are deleted. The dictionary file stays on disk.
    fileInfos.clear();
    // delete each file
    String fname;
    for (Enumeration e = fileNames.elements(); e.hasMoreElements(); )
    {
      fname = (String) e.nextElement();
      File f = new File(path + File.separatorChar + fname);
      f.delete();
    }
    fileNames.clear();
    currentSize = 0;
  }

  // remove oldest objects to make room
  private void evict()
  {
    while (currentSize > maxSize)
    {
      String url = findOldestUrl();
      if (manager != null)
      {
        // The object is read while its file still exists, so the manager receives its content.
        CachedObject o = get(url);
        manager.wasDeleted(o, this);
      }
      removeEntry(url);
    }
    // since objects were removed, save the dictionary
    saveDictionary();
  }

  /**
   *  set the maximum size of the cache
   */
  public void setMaxSize(long size)
  {
    maxSize = size;
    // Lowering the limit evicts at once. Raising it leaves entries alone.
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
   *  change an object's expiration time
   */
  public void setExpires(String url, Date d)
  {
    FileInfo fi = (FileInfo) fileInfos.get(url);
    if (fi != null && d != null)
    {
      // Only the in-memory FileInfo changes. The dictionary file picks it up at the next save.
      fi.expires = d.getTime();
    }
  }

  /**
   *  remove all expired objects from cache
   */
  public void clearExpired()
  {
    FileInfo fi;
    for (Enumeration e = fileInfos.elements(); e.hasMoreElements(); )
    {
      fi = (FileInfo) e.nextElement();
      if (isExpired(fi))
      {
        removeEntry(fi.url);
      }
    }
  }

  /**
   *  get a cached object
   */
  public CachedObject get(String url)
  {
    if (!has(url))
    {
      return null;
    }
    // A miss returns before this point, so only lookups of listed urls count.
    accessCount++;
    if (accessCount > accessLimit)
    {
      saveDictionary();
      accessCount = 0;
    }
    // An expired entry is removed on read and reported as a miss.
    if (isExpired((FileInfo) fileInfos.get(url)))
    {
      removeEntry(url);
      return null;
    }
    try
    {
      FileInputStream fin;
      ObjectInputStream oin;
      String fname = (String) fileNames.get(url);
      fin = new FileInputStream(path + File.separatorChar + fname);
      oin = new ObjectInputStream(fin);
      CachedObject o = (CachedObject) oin.readObject();
      fin.close();
      return o;
    }
    catch(IOException e)
    {

    }
    catch(ClassNotFoundException e2)
    {

    }
    return null;
  }

  /**
   *  get the cache name (used for logging)
   */
  public String getName()
  {
    return name;
  }

  boolean isExpired(FileInfo o)
  {
    // Requires setManager to have been called first.
    return (manager.isExpired(o.expires, o.recieved,
                                    o.lastModified, o.maxAge));
  }

  // save the dictionary of files in the cache
  void saveDictionary()
  {
    try
    {
      // Written to dictionary.tmp and then renamed over dictionary.ice, so an IOException during
      // the write leaves the previous dictionary in place.
      FileOutputStream fout = new FileOutputStream(path + File.separatorChar +
                                                    "dictionary.tmp");
      DataOutputStream dout = new DataOutputStream(fout);
      FileInfo fi;
      Enumeration en = fileInfos.elements();
      // get number of entries
      dout.writeInt(fileInfos.size());
      while (en.hasMoreElements())
      {
        fi = (FileInfo) en.nextElement();
        // write data for an entry
        dout.writeInt(fi.url.length());
        dout.writeChars(fi.url);
        dout.writeUTF((String) fileNames.get(fi.url));
        dout.writeLong(fi.lastModified);
        dout.writeLong(fi.lastAccessed);
        dout.writeLong(fi.recieved);
        dout.writeLong(fi.expires);
        dout.writeLong(fi.maxAge);
      }
      dout.close();
      fout.close();
      File f1 = new File(path + File.separatorChar + "dictionary.tmp");
      File f2 = new File(path + File.separatorChar + "dictionary.ice");
      if (f2.exists())
      {
        f2.delete();
      }
      f1.renameTo(f2);
    }
    catch(IOException e)
    {}
  }

  /**
   *  load the dictionary from the file
   *  return true if all went well and false if a problem occured
   */
  boolean loadDictionary()
  {
    Hashtable ht = new Hashtable();
    Hashtable names = new Hashtable();
    try
    {
      FileInputStream fin = new FileInputStream(path + File.separatorChar +
                                                    "dictionary.ice");
      DataInputStream din = new DataInputStream(fin);
      // Fields are read in exactly the order saveDictionary writes them, so both must change
      // together.
      int entries = din.readInt();
      StringBuffer sb;
      for (int i = 0; i < entries; i++)
      {
        FileInfo fi = new FileInfo();
        sb = new StringBuffer();
        int size = din.readInt();
        for (int j = 0; j < size; j++)
        {
          char c = din.readChar();
          sb.append(c);
        }
        fi.url = new String(sb);
        names.put(fi.url, din.readUTF());
        fi.lastModified = din.readLong();
        fi.lastAccessed = din.readLong();
        fi.recieved = din.readLong();
        fi.expires = din.readLong();
        fi.maxAge = din.readLong();
        ht.put(fi.url, fi);
      }
      // fileInfos is replaced only after every entry parses. A truncated file throws EOFException,
      // leaves the table unchanged and is deleted.
      if (fileInfos != null)
      {
        fileInfos.clear();
      }
      fileInfos = ht;
      fileNames = names;
      countSize();
      return true;
    }
    catch(IOException ioe)
    {
      // dictionary corrupt or not found
      // since we have bad data, delete the file
      File f = new File(path + File.separatorChar + "dictionary.ice");
      if (f.exists())
      {
        f.delete();
      }
      return false;
    }
  }

  // re-create the dictionary from the actual files in the directory
  // this should only be needed if the dictionary is lost
  void rebuildDictionary()
  {
    // Every file in the directory is tried as a serialized CachedObject. Files that fail,
    // including the dictionary itself, are skipped.
    Hashtable ht = new Hashtable();
    Hashtable names = new Hashtable();
    // iterate through each file in the cache directory
    File dir = new File(path);
    if (dir.isDirectory())
    {
      String[] s = dir.list();
      CachedObject o;
      FileInfo fi;
      for (int i = 0; i < s.length; i++)
      {
        // get the object
        try
        {
          FileInputStream fin = new FileInputStream(path + File.separatorChar +
                                                    s[i]);
          ObjectInputStream oin = new ObjectInputStream(fin);
          o = (CachedObject) oin.readObject();
          fin.close();
          // grab pertinent data
          fi = new FileInfo();
          fi.url = o.url;
          fi.lastModified = o.lastModified;
          fi.lastAccessed = o.lastAccessed;
          fi.recieved = o.recieved;
          fi.expires = o.expires;
          fi.maxAge = o.maxAge;
          ht.put(fi.url, fi);
          names.put(fi.url, s[i]);
        }
        catch(IOException e)
        {}
        catch(ClassNotFoundException e2)
        {}
      }
      fileInfos = ht;
      fileNames = names;
      countSize();
    }
  }

  private void countSize()
  {
    currentSize = 0;
    for (Enumeration e = fileNames.elements(); e.hasMoreElements(); )
    {
      currentSize += new File(path + File.separatorChar + e.nextElement()).length();
    }
  }

  // iterate through the FileInfos to find the least recently accessed one
  String findOldestUrl()
  {
    FileInfo fi;
    // Returns null on an empty table. On ties the first entry in enumeration order wins.
    long smallest = Long.MAX_VALUE;
    String oldest = null;
    for (Enumeration e = fileInfos.elements(); e.hasMoreElements(); )
    {
      fi = (FileInfo) e.nextElement();
      if (fi.lastAccessed < smallest)
      {
        smallest = fi.lastAccessed;
        oldest = fi.url;
      }
    }
    return oldest;
  }

  String getHeader(CachedObject o, String tag)
  {
    for (int i = 0; i < o.headers.length; i++)
    {
      if (o.headers[i].equalsIgnoreCase(tag))
      {
        return o.headers[i];
      }
    }
    return null;
  }
}
