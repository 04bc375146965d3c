/*
 * Keeps every entry of loaded jar files in memory as byte arrays under keys of the form
 * jar:<url>!/<entry>. One static instance is shared, and JarConnection reads it through
 * getResource. Every method locks the instance, and clear drops both the stored entries and the
 * record of loaded URLs.
 */
package ice.util.jdk11;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class JarCache_jdk11 {

    private static JarCache_jdk11 instance = new JarCache_jdk11 ();

    static JarCache_jdk11 getInstance () {
	return instance;
    }


    private Hashtable loaded = new Hashtable ();
    private Hashtable entries = new Hashtable ();

    synchronized
    void clear () {
	loaded.clear ();
	entries.clear ();
    }

    /**
     * 把jar文件中的所有条目读入缓存
     * @param url jar文件的地址
     */
    synchronized
    void load (URL url) {
	// A URL is recorded only after all its entries are read, so a failed read lets a later call
	// retry, keeping any entries already stored.
	if (loaded.get (url) != null)
	    return;

	InputStream in;
	try {
	    URLConnection connection = url.openConnection ();
	    in = connection.getInputStream ();
	} catch (Exception e) {
	    // When the stream can't be opened, the method returns with nothing cached.
	    return;
	}

	ZipInputStream zis = null;
	byte buffer [] = new byte [1024];
	try {
	    in = new BufferedInputStream (in);
	    zis = new ZipInputStream (in); /* closes the stream when closed */
	    ZipEntry ze = null;
	    while ((ze = zis.getNextEntry ()) != null) {
		String entryName = ze.getName ();

		// For a jar at URL U and entry x/Y.class, the key is jar:U!/x/Y.class.
		StringBuffer createURL = new StringBuffer ("jar:");
		createURL.append (url.toString ()).append("!/").append (entryName);
		String entryURLString = createURL.toString ();

		ByteArrayOutputStream entryOutput = new ByteArrayOutputStream ();
		int n;
		// read returns -1 at the end of the current entry, so this loop collects exactly one entry
		// before getNextEntry moves on.
		while ((n = zis.read (buffer)) >= 0)
		    entryOutput.write (buffer, 0, n);
		byte [] entryBytes = entryOutput.toByteArray ();
		entries.put (entryURLString, entryBytes);
	    } /* endwhile <there are zip file entries to read> */

	    loaded.put (url, url);
	} catch (IOException e) {
	} catch (Throwable t) {
	} finally {
	    if (zis != null) try {
		zis.close ();
	    } catch (Exception eAboutNothing) {}
	}
    }


    synchronized
    byte [] getResource (URL jarURL) {
	return (byte []) entries.get (jarURL.toString ());
    }


    synchronized
    byte [] getResource (String urlName) {
	return (byte []) entries.get (urlName);
    }
}
