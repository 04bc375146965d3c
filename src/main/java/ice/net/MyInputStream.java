package ice.net;

import java.io.IOException;
import java.io.InputStream;

/**
 *  extension of InputStream that first returns the bytes left in an
 *  in-memory buffer before reading from the wrapped stream
 */
class MyInputStream extends InputStream
{
  private InputStream in;
  private byte[] buffer;
  private int pos;
  private int count;


  /**
   * Bytes b[pos] through b[pos+count-1] are returned before anything is read from in.
   */
  MyInputStream(InputStream in, byte[] b, int pos, int count)
  {
    this.in = in;
    buffer = count > 0 ? b : null;
    this.pos = pos;
    this.count = count;
  }

  public synchronized int available() throws IOException
  {
    // While buffered bytes remain, only they are reported.
    if (buffer != null)
    {
      return count;
    }
    else
    {
      return in.available();
    }
  }

  public synchronized void close() throws IOException
  {
    buffer = null;
    in.close();
  }

  public synchronized int read() throws IOException
  {
    int b;
    if (buffer != null)
    {
      b = buffer[pos++] & 0xff;
      count--;
      // Once count reaches zero the buffer is dropped and every later read goes to the wrapped
      // stream.
      if (count <= 0)
      {
        buffer = null;
      }
    }
    else
    {
      b = in.read();
    }
    return b;
  }

  public synchronized int read(byte b[], int off, int len) throws IOException
  {
    int saved = 0;
    if (buffer != null)
    {
      // A request smaller than the rest is served from the buffer alone. Otherwise the buffer is
      // drained and the remainder requested from the stream only if it has bytes ready.
      if (len < count)
      {
        // copy from our buffer
        System.arraycopy(buffer, pos, b, off, len);
        pos += len;
        count -= len;
        return len;
      }
      else // drain the buffer, then read the rest from the stream
      {
        System.arraycopy(buffer, pos, b, off, count);
        off += count;
        len -= count;
        buffer = null;
        saved = count;
      }
    }
    int read = (saved > 0 && in.available() <= 0) ? 0 : in.read(b, off, len);
    // At end of stream the bytes already copied are returned instead of -1.
    if (read < 0 && saved > 0)
      return saved;
    if (read >= 0)
      read += saved;
    return read;
  }
}
