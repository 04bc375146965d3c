/*
 * A URLConnection for the placeholder "image:" URLs that ImageCache gives the toolkit. On
 * construction it registers itself with the cache and wraps the real URL in an ImageInputStream.
 * The first thread that asks for the stream or content type is recorded so that reqToStop can
 * interrupt it.
 */
package ice.storm;

import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class ImageConnection extends URLConnection {
  private ImageInputStream in;
  private boolean reqStop = false;
  private Thread imageThread = null;
  private boolean done = false;

  ImageConnection(URL url) {
    super(url);

    // getRealURL returns null when no entry matches or the entry was stopped; the stream then
    // reads as empty.
    URL realURL = ImageCache.getInstance().getRealURL(this.url, this);
    in = new ImageInputStream(this, realURL);
  }

  boolean reqToStop() {
    reqStop = true;

    // interrupt the thread that is currently loading the image
    final Thread t = imageThread;
    if (t != null && t.isAlive()) {
      interruptImageLoadThread(t);
    }
    // True means loading had not finished, and ImageCache stores this as flushBeforeReload so the
    // partial image is flushed on the next request.
    return !done;
  }

  private static void interruptImageLoadThread(final Thread t) {
    SecurityKit.doPrivileged(
      new BoxedCode() {
        public Object run() {
          t.interrupt();
          return null;
        }
      }
    );
  }

  boolean isStopRequested() {
    return reqStop;
  }

  void inputStreamDone() {
    imageThread = null;
    done = true;
  }

  public String getContentType() {
    if (imageThread == null) {
      imageThread = Thread.currentThread();
    }
    return in.getContentType();
  }

  public void connect() {
  }

  public InputStream getInputStream() throws IOException {
    if (imageThread == null) {
      imageThread = Thread.currentThread();
    }
    return in;
  }

}
