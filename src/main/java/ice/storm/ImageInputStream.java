/*
 * An InputStream that opens the real image URL only on first use and reports end of stream once
 * its ImageConnection has a stop request. Each read, skip and available call first runs
 * checkRealIn, then checks the stop flag; if the flag is set, it closes the real stream and
 * returns -1. With no real URL, reads return -1. close releases the real stream and marks the
 * connection done.
 */
package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class ImageInputStream extends InputStream {
  private ImageConnection ic;
  private URL realURL;

  private InputStream realIn;
  private URLConnection realUC;

  ImageInputStream(ImageConnection ic, URL realURL) {
    this.ic = ic;
    this.realURL = realURL;
  }

  /**
   * If a stop is already requested, nothing is opened, so a cancelled load never contacts the real
   * URL. Once realIn is set, it is reused.
   */
  private void checkRealIn() throws IOException {
    if (realIn == null && realURL != null) {
      if (ic.isStopRequested()) {
        return;
      }
      realUC = realURL.openConnection();
      realIn = realUC.getInputStream();
    }
  }

  private void closeRealIn() throws IOException {
    if (realIn != null) {
			realIn.close();
      realIn = null;
    }
		realUC = null;
  }

  /**
   * A content-type query opens the real connection too, so it starts the actual load. An
   * IOException gives null.
   */
  String getContentType() {
     try {
      checkRealIn();
      if (realUC != null) {
        return realUC.getContentType();
      }
    } catch (IOException ioe) {
    }
    return null;
  }

  public void close() throws IOException {
    closeRealIn();
    ic.inputStreamDone();
  }

  public int read() throws IOException {
    checkRealIn();
    if (ic.isStopRequested()) {
      closeRealIn();
      return -1;
    }
    if (realIn != null) {
      return realIn.read();
    }
    else {
      return -1;
    }
  }

  public int read(byte b[], int off, int len) throws IOException {
    checkRealIn();
    if (ic.isStopRequested()) {
      closeRealIn();
      return -1;
    }
    if (realIn != null) {
      return realIn.read(b, off, len);
    }
    else {
      return -1;
    }
  }

  public long skip(long n) throws IOException {
    checkRealIn();
    if (ic.isStopRequested()) {
      closeRealIn();
      return -1;
    }
    if (realIn != null) {
      return realIn.skip(n);
    }
    else {
      return 0;
    }
  }

  public int available() throws IOException {
    checkRealIn();
    if (ic.isStopRequested()) {
      closeRealIn();
      return -1;
    }
    if (realIn != null) {
      return realIn.available();
    }
    else {
      return 0;
    }
  }

  /**
   * Mark support follows the real stream. If it cannot be opened, the answer is false.
   */
  public boolean markSupported() {
    try {
      checkRealIn();
      if (realIn == null) {
        return false;
      }
      else {
        return realIn.markSupported();
      }
    } catch (IOException ioe) {
      return false;
    }
  }

  public void mark(int readlimit) {
    try {
      checkRealIn();
      if (realIn == null) {
        return;
      }
      realIn.mark(readlimit);
    } catch (IOException ioe) {
    }
  }

  public void reset() throws IOException {
    checkRealIn();
    if (realIn == null) {
      return;
    }
    realIn.reset();
  }
}
