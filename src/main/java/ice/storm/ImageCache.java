package ice.storm;

import ice.debug.Debug;
import ice.util.net.URLStreamHandlerFactory;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This cache allows efficient sharing of images between document pilots.
 * The same image can appear in multiple Viewport instances. To allow flushing
 * of unused and old images, use the the flushImages() and the release(Image)
 * method.
 *
 */
public class ImageCache {
	private static ImageCache instance;

	/**
	 * Set the single instance.
	 * @param instance the instance to use
	 */
	public static void setInstance(ImageCache instance) {
		// Only the first instance set is kept; later calls are ignored until dispose clears it.
		if (ImageCache.instance == null) {
			ImageCache.instance = instance;
		}
	}

	/**
	 * Get the default instance.
	 */
	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	private int toUnload = 0; // 0 means nothing to unload

	protected int numEntries = 0;
	protected Entry first;
	protected Hashtable urlToEntry;
	protected Hashtable imageToEntry;
	protected int timeout = 30;
	private int theCounter = 0;

	static final int NUMBER_OF_LOADER_THREADS = 4;
	private int animImageCounter = 0;

	private boolean doNotUseImageConnection = false;

	protected ImageCache() {
		urlToEntry = new Hashtable();
		imageToEntry = new Hashtable();
		try {
			URLStreamHandlerFactory.addStreamHandler("image", "ice.storm.ImageHandler");
		} catch (Throwable t) {
			if (Debug.ex) {
			}
		}
	}

	/**
	 * Set the timeout value when images should expire in the cache.
	 */
	public void setExpire(int seconds) {
		timeout = seconds;
	}

	/**
	 * Get the timeout value when images expire in the cache.
	 *
	 * @return the timeout value in seconds
	 */
	public int getExpire() {
		return timeout;
	}

	/**
	 * This is called by StormBase to flush the static instance.
	 */
	public void dispose() {
		flushImages(true);
		instance = null;
	}

	/**
	 * Each request gets a unique image: URL so the toolkit's own cache never merges loads, and the
	 * handler can find this entry via getRealURL.
	 */
	private URL map(URL url) {
		if (doNotUseImageConnection) {
			return url;
		}

		theCounter++;

		try {
			return new URL("image:" + theCounter);
		} catch(MalformedURLException mue) {
			// If the image scheme cannot be used, mapping is switched off for good and real URLs
			// are used directly.
			doNotUseImageConnection = true;
			return url;
		}
	}

	URL getRealURL(URL url, ImageConnection ic) {
		synchronized (this) {
			for (Entry e = first; e != null; e = e.next) {
				// Compared by identity because the handler passes back the exact mapped URL
				// object.
				if (e.mapped == url) {
					e.ic = ic;

					if (e.stopped) {
						e.flushBeforeReload = true;
						// A stopped entry yields no real URL, so the stream reads nothing; the
						// image is flushed on the next getImage.
						return null;
					}
					else {
						return e.url;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Get an image from the cache. Several requests to the same image might
	 * be serviced by the same Image object (the returned image might be
	 * mapped once per getImage() request).
	 *
	 * @param url the image to get
	 * @return the image
	 */
	public Image getImage(URL url) {
		Entry entry = findEntry(url);
		if (entry == null) {
			URL mappedURL = map(url);
			entry = new Entry(null, url, mappedURL);
			addEntry(entry);

			Image theImage = getImageFromToolkit(Toolkit.getDefaultToolkit(), mappedURL);
			if (theImage == null) {
				// The entry stays in the URL table with ref 0 and no image; it counts as
				// unloadable.
				toUnload++;
				return null;
			}
			entry.image = theImage;
			addEntrylater(entry);
		}
		else {
			entry.stopped = false;

			if (entry.flushBeforeReload) {
				entry.flushBeforeReload = false;
				entry.image.flush();
			}

			// An entry at zero references was counted in toUnload on release; reusing it takes it
			// back out.
			if (entry.ref == 0) {
				toUnload--;
			}
		}
		entry.ref++;
		return entry.image;
	}

	private static Image getImageFromToolkit(final Toolkit toolkit, final URL url) {
		// Uses the static instance, so getInstance must have created it before this runs.
		synchronized (instance) {
			instance.animImageCounter--;
			if (instance.animImageCounter < 0) {
				instance.animImageCounter = 0;
			}
		}

		return (Image)SecurityKit.doPrivileged(
			new BoxedCode() {
				public Object run() {
					return toolkit.getImage(url);
				}
			}
		);
	}

	public void stopLoading(Image image) {
		Entry entry = findEntry(image);
		if (entry == null) {
			return;
		}

		ImageConnection ic = entry.ic;
		entry.ic = null;

		if (ic != null) {
			// If the connection was still loading, the partial image must be flushed before it is
			// reused.
			entry.flushBeforeReload = ic.reqToStop();
		}
		else {
			entry.stopped = true;
		}
	}

	/**
	 * Release an image.
	 *
	 * @param image the image to release
	 */
	public void release(Image image) {
		Entry entry = findEntry(image);
		if (entry != null) {
			entry.ref--;
			if (entry.ref == 0) {
				toUnload++;
				// Unreferenced images stay cached for timeout seconds, e.g. 30 s by default,
				// before flushImages may remove them.
				entry.dieTime = System.currentTimeMillis() + (timeout * 1000);
			}
		}
	}

	/**
	 * Flush unused images. The unused images will aslo be removed from the cache.
	 *
	 * @param force true to flush and remove all images, whether expired or not.
	 *   This should be set to true when the system needs memory.
	 */
	public void flushImages(boolean force) {
		// toUnload counts entries with no references, letting an unforced flush return without
		// taking the lock.
		if (!force && toUnload == 0) {
			return;
		}

		Vector toFlush = null;
		synchronized (this) {
			long now = System.currentTimeMillis();
			Entry entry = first;
			Entry last = null;
			while (entry != null) {
				if ( (entry.ref == 0 && entry.dieTime <= now) ||
					 (force) ) {

					if (toFlush == null) {
						toFlush = new Vector();
					}
					toFlush.addElement(entry.image);
					urlToEntry.remove(entry.url);
					imageToEntry.remove(entry.image);

					if (last != null) {
						last.next = entry.next;
					}
					else {
						first = entry.next;
					}

					if (entry.ref == 0) {
						toUnload--;
					}
					numEntries--;
					entry = entry.next;
				}
				else {
					last = entry;
					entry = entry.next;
				}
			}
		}

		// Images are flushed outside the lock so toolkit work does not block other cache calls.
		if (toFlush != null) {
			for (int i=0; i<toFlush.size(); i++) {
				((Image)toFlush.elementAt(i)).flush();
			}
		}
	}

	public void checkForAnimatedImagesBug() {
		synchronized (this) {
			animImageCounter++;

			if (Debug.trace) {
				Debug.trace("animImageCounter==" + animImageCounter);
			}

			// Once this count reaches the number of loader threads, a dummy image load is started
			// to get the toolkit loading again; getImageFromToolkit decrements the count.
			if (animImageCounter >= NUMBER_OF_LOADER_THREADS) {
				try {
					if (Debug.trace) {
						Debug.trace("--> Initiating recovery");
					}

					URL dummyURL = new URL("file://ice/storm/dummyimage.gif");
					Image img = getImageFromToolkit(Toolkit.getDefaultToolkit(), dummyURL);
					Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, null);
					img.flush(); // Flush it immediately, since it was a dummy
				} catch (Exception e) {
					if (Debug.ex) {
						Debug.ex(e);
					}
				}

				if (Debug.trace) {
					Debug.trace("--> --> Recovery done");
				}
			}
		}
	}

	protected synchronized Entry findEntry(Image image) {
		return (Entry)imageToEntry.get(image);
	}

	protected synchronized Entry findEntry(URL url) {
		return (Entry)urlToEntry.get(url);
	}

	protected synchronized void addEntry(Entry entry) {
		entry.next = first;
		first = entry;
		urlToEntry.put(entry.url, entry);
		numEntries++;
	}

	protected synchronized void addEntrylater(Entry entry) {
		imageToEntry.put(entry.image, entry);
	}

	class Entry {
		Entry next;
		Image image;
		URL url;
		int ref;
		long dieTime;
		URL mapped;
		ImageConnection ic;

		Entry(Image i, URL u, URL m) {
			image = i;
			url = u;
			mapped = m;
		}

		boolean flushBeforeReload = false;
		boolean stopped = false;
	}
}
