package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.Vector;

class BasicConnection implements Connection
{
    static final boolean CLOBBER_PERSISTENT = true;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private boolean opened;
    private byte[] buf = new byte[8192];
    private int pos = 0; // position in input stream
    private int numRead = 0; // last valid position in buf
    private int startTokenPos = 0; // start position of token thats being read
    private int mode = 0; // 0 statusline, 1 = headerlines, 2= full header read
    private boolean skipCRLFs = false; //skip CRs and LFs right after any token
    private ChunkDecoderInputStream decoder = null;
    private Vector referenceVector = null;
    
    private HttpURLConnection curCon;
    private CachedInputStream curStream;
    private CacheManager cacheMgr;
    
    private int curBodyLength = 0;
    private int curBodyPos = 0;
    private byte[] curBody;
    private boolean chunked;
    private int chunkSize;
    private boolean moreBuffered = true;
    private int startindex;
    private int lastreadindex;

    private boolean isallocated = false;
    private Object allocSync = new Object();

    private Object readSynch = new Object();
    private Object bufferSynch = new Object();

    private byte[] brokenStatuslineBuffer = null;
    private byte[] brokenHeaderLineBuffer =  null;
    private boolean continueMode = false;

    private boolean forcedKillMode = false;

    private int contentLength = -1;
    private int contentBytesServed = 0;

    // position saved at the start of a header line while skipping a 100 reply
    private int posStore = -1;
    
    /**
     * Reads inp to end of stream and prints each chunk trimmed. Every read gets a fresh
     * 1,000,000-byte buffer.
     */
    private final void printAStream(InputStream inp,byte[] buffered, int numRead)
    {
        int numread = 0;
        byte[] tmpbuf = null;


        Vector vecs = new Vector();
        while(numread != -1)
        {
            try
            {
                tmpbuf = new byte[1000000];

                numread = inp.read(tmpbuf,0,1000000);
                if(numread != -1)
                {
                    vecs.addElement(new String(tmpbuf).trim());
                }
            }
            catch(IOException ex)
            {
            }
        }

        String str1 = new String(tmpbuf).trim();

        String str2 = new String(buffered,0,numRead);


        System.out.println("String dump starts");
        for(int i = 0;i < vecs.size();i++)
          System.out.print((String)vecs.elementAt(i));
        System.out.println("String dump ends");
    }


    public void close() throws IOException
    {
     opened = false;
     
     // isallocated under allocSync ensures the ConnectionManager slot is freed once, whichever of
     // close, disconnect or finalize runs first.
     synchronized(allocSync){
        if (isallocated) {
            isallocated = false;
            ConnectionManager.freeInstance();
        }
     }
     socket.close();
    }
    
    public void finalize() {

      // releases the allocated connection resource if close or disconnect
      // has not been called.

      synchronized(allocSync){
        if (isallocated) {
            isallocated = false;
            ConnectionManager.freeInstance();
        }
      }
    }

    public void disconnect() throws IOException
    {
     // close the connection forcibly.
     synchronized(allocSync){
        if (isallocated) {
            isallocated = false;
            ConnectionManager.freeInstance();
        }
     }
     socket.close();
     opened = false;
    }

    // this is xpected to return the content body portion
    // of the original packet.
    //
    public int read(byte buffer[], int offset, int length)
      throws IOException
      {

      int numRead;
      if (chunked) {
        return decoder.read (buffer, offset, length);
      
      }else {
          /* 
           *  Check whether we are done with the body of this connection, or not
           */
           try {
               // A chunked body bypasses this check. With no Content-length, contentLength stays -1
               // and reading runs until the socket ends. Any exception is turned into end of
               // stream after disconnecting.
               if (contentBytesServed == contentLength) {
                  disconnect();
                  return -1; 
               }
               numRead =in.read(buffer,offset,length);
               contentBytesServed += numRead;
               return numRead;
           }
           catch(Exception ex)
           { 
             disconnect();
             return -1;
           }
      }
  }    

  // once this method is returned, what we get is the option to get the
  // body-inputStream, to get the rest of the packet.

  public InputStream getInputStream(HttpURLConnection curCon) throws IOException
  {
    this.curCon = curCon;
    // The request is written only on the first call. Later calls get the same stream.
    if (curStream != null)
     return curStream;
    curCon.writeHTTPRequest(out);

    // null is returned if the connection is not open or a read yields nothing before the headers
    // end.
    while ( (mode != 2)) {

            /* If our buffer is full, shift the unfinished token to its start */

          if (pos == buf.length) {
                // The buffer is full, so the unfinished token is moved to the front to make room
                // for the next read. Here pos equals buf.length, so the moved length is pos -
                // startTokenPos. For example, with 8192 bytes and startTokenPos 8000, 192 bytes
                // move to the front, and pos and numRead both become 192.
                System.arraycopy(buf, startTokenPos, buf, 0, pos - startTokenPos);
                pos = (buf.length - startTokenPos); // shift stuff backwards to make room
                startTokenPos = 0;       // adjust pos var
                numRead = pos;       // adjust numRead var
            }

             int numReadTmp = 0;
                try {
            if (opened)
                      numReadTmp = in.read (buf, numRead, buf.length - numRead);
             else
                      numReadTmp = -1;
                }
                  catch (IOException ex) {
                    numReadTmp = -1;
                  }
           if (numReadTmp <= 0)
               return null;
           
           numRead = numRead + numReadTmp;

            
            /* Process everything up to numRead */
            while ( (pos < numRead) && (mode != 2) ) {
                /* Handle skipping cr and lfs */
                if (skipCRLFs) {
                    if (buf[pos] == '\r') // skip any CRs
                        pos++;
                    if ((pos < numRead) && (buf[pos] == '\n')) // skip any LFs
                        pos++;
                    if (pos < numRead) // if we are still inside our valid buffer
                        skipCRLFs = false; // we're done skipping CRs and LFs
                    continue; // continue loop to re-test pos
                }
                /* Handle the status line */
                if (mode == 0){
                    try {
                        parseStatusLine();
                    }
                    catch(ProtocolException e) {
                        // parseStatusLine has already switched to header mode, so the loop just
                        // continues.
                        continue;
                    }
                        continue; // continue loop to test pos
                }
                /* Handle the header lines */
                if (mode == 1) {
                    try {
                        parseHeaderLine(); // this will set mode accordingly
                    }
                    catch (ProtocolException e) {
                        // If the status line failed and a header line then fails too, the response
                        // is handed on unparsed. All bytes from offset 0 are served as an uncached
                        // HTML body. A header failure after a valid status line is ignored, and
                        // parsing goes on.
                        if(this.brokenStatuslineBuffer != null) {
                            this.curCon.parseHeaderLine("Cache-Control:no-cache");
                            this.curCon.parseHeaderLine("Content-Type:text/html");
                            curStream = HttpURLConnection.getConnectionManager().createInputStream(curCon,cacheMgr,this, buf, 0, numRead);
                            return curStream;
                        }
                    }
                    continue; // continue loop to check next header line
                }
            } // End while (pos <= numRead)
        } // End while(mode != 2)


        String tmp = curCon.getHeaderField ("Content-length");
        if (tmp != null) {
            try {
                contentLength = Integer.parseInt(tmp);
            } catch (Exception ex) {
                System.out.println("Debug : basicconnection " + ex);
            }
        }

        String s = "";
        int i = 0;
        byte[] body = null;

        while ((s != null) && (!chunked) ) {
            s = curCon.getHeaderFieldKey(i);
            if (s != null && s.equalsIgnoreCase("Transfer-Encoding")) {
                tmp = curCon.getHeaderField(i);
                if ((tmp != null) && (tmp.equalsIgnoreCase("chunked"))) {
                    chunked = true;

                    // The decoder starts with the header read's leftover bytes, pos to numRead,
                    // and then continues on the socket stream.
                    startindex = pos;
                    lastreadindex = numRead;

                    if(referenceVector ==null) {
                        referenceVector = new Vector (1);
                    }
                    else {
                        referenceVector.removeAllElements();
                    }
                    referenceVector.addElement (buf);
                    decoder = new ChunkDecoderInputStream (referenceVector, 
                                                           startindex,
                                                           lastreadindex-startindex,   
                                                           in); 
                }
            }
            i++;
        }

        if (chunked == false) {
            // These are body bytes already in buf. For example, with Content-length 1000 and 300
            // bytes buffered, read() stops after 700 more.
            contentBytesServed = numRead - pos;
            curStream = HttpURLConnection.getConnectionManager().
                        createInputStream(curCon,cacheMgr,this, buf, pos, numRead - pos);
        }else {
            /* The body is served by the chunk decoder through read(),
               so buf is not passed in here. */

            int bodylen = 0;
            if (body != null)
                bodylen = body.length;
            
            curStream = HttpURLConnection.getConnectionManager().
                        createInputStream(curCon, cacheMgr, this, body, 0, bodylen);
        }
        return curStream;
    }


    /**
     * With no line ending in the valid data, nothing changes except pos, and mode stays 0, so the
     * scan resumes after the next read. On failure, the bytes from offset 0 are kept and header
     * mode is still entered before throwing.
     */
    private final void parseStatusLine() throws ProtocolException
    {
        while (pos < numRead  && (buf[pos] != '\n' && buf[pos] != '\r'))
        {
            // Tab the ptr to the end of line
            pos++;
        }
        if (pos < numRead) { // if ptr within valid boundary
            String line = null;
            try {
                line = new String(buf, startTokenPos, pos - startTokenPos); // get the line

                curCon.parseStatusLine(line);
                // A 100 reply is followed by a blank line and then the real status line, so
                // parsing must return to mode 0.
                if(isContinueStatus(line)){
                    continueMode = true;
                }
            } catch (ProtocolException e) {
                brokenStatuslineBuffer = new byte[pos];
                System.arraycopy(buf,0,brokenStatuslineBuffer,0,pos);
                startTokenPos = pos;
                skipCRLFs = true;
                mode = 1;
                throw new ProtocolException("Status line parse failed.");
            }
            startTokenPos = pos;
            skipCRLFs = true;
            mode = 1; // start header parsing
        }
    }

    /**
     * Lines under 10 characters never match. After a '1' that does not start "100", the next two
     * characters are skipped. For example, in "HTTP/1.1 100 Continue" the '1' at index 5 skips to
     * index 8, and index 9 matches.
     */
    private final boolean isContinueStatus(String line)
    {
        // looks for a "100" in the status line
        if(line.length() < 10)
            return false;

        int len = line.length();
        for(int i = 0;i <  len - 2; i++)
        {

            if(line.charAt(i) == '1'){

                if(line.charAt(i + 1) ==  '0' && line.charAt(i + 2) == '0'){
                    return true;
                }



                i = i + 2;
            }
        }
        return false;
    }

    /**
     * Reads one line. Once an LF is seen, the next byte decides what happens. A space or tab means
     * a folded line that continues. CR or LF means a blank line, which ends the headers, or in
     * continue mode returns to status-line parsing. Anything else ends the line.
     */
    private final void parseHeaderLine() throws ProtocolException {
        byte c;
        boolean nextLineCheck = false; // start false on a new line, set to true once CR or LF is encountered

        if(continueMode){
            posStore = pos;
        }
        while (pos < numRead) {
            c = buf[pos];

            /* Look for line ending */
            if (nextLineCheck) {
                if (c == ' ' || c == '\t') {// folded header
                    nextLineCheck = false;
                }else if (c == '\r') {
                    // Both increments assume an LF follows the CR of the blank line.
                    pos++; // get past the first CR
                    pos++; // get past the LF of the second CRLF

                    mode = 2;
                    if(continueMode){
                        mode = 0;
                        continueMode = false;
                    }

                    break; // done with headers
                }else if(c == '\n') {
                    pos++; // get past the LF of the second LF

                    mode = 2;
                    if(continueMode) {
                        mode = 0;
                        continueMode = false;
                    }
                    break;
                }else {
                    // This steps back onto the LF, so the line excludes it and the skip step
                    // consumes it.
                    pos--;
                    break; // finished with line
                }
            }
            if ((c == '\n') ) { // LF line ending
                nextLineCheck = true;
            }

            /* Get next character */
            pos++;

            // When one byte is left, more is read so the look-ahead after an LF has a byte to
            // test. A failed or empty read is ignored.
            if (pos == numRead - 1){
                int n = -1;
                try {
                    n = in.read(buf,numRead,buf.length - numRead);
                }catch(IOException e){}

                if(n > 0){
                   numRead += n;
                }
            }
        }
        // In continue mode, a line that advanced only one byte is taken as the blank line ending
        // the 100 reply. The next line is parsed as a status line.
        if(continueMode && pos == (this.posStore + 1)){
          // skip the reply to a 100 Continue
          pos++;
          mode = 0;
          continueMode = false;
        }

        if (pos <= numRead) { // if ptr within valid boundary
            String line = new String(buf, startTokenPos, pos - startTokenPos);
            if(!curCon.parseHeaderLine(line)){
                brokenHeaderLineBuffer = new byte[pos - startTokenPos];
                System.arraycopy(buf, startTokenPos, brokenHeaderLineBuffer, 0, pos - startTokenPos);
                startTokenPos = pos;
                if(mode == 2)
                    skipCRLFs = false;
                else
                    skipCRLFs = true;

                throw new ProtocolException("Header line parse failed.");
            }

            startTokenPos = pos;
            // After the last header, CR and LF are not skipped, so a body starting with those
            // bytes stays intact at pos.
            if(mode == 2)
                skipCRLFs = false;
            else
                skipCRLFs = true;
        }
    }


    /**
     * Creates a connection over the given socket.
     * @param mgr cache manager for the created streams.
     * @param socket Socket to read/write.
     */
    BasicConnection(CacheManager mgr, Socket socket) throws IOException{
        // The slot is taken before the streams are obtained. If getting them throws, isallocated
        // is already set, so finalize can still free it.
        ConnectionManager.allocateInstance();
        isallocated = true;

        this.cacheMgr = mgr;
        this.socket = socket;
        in = this.socket.getInputStream();
        out = this.socket.getOutputStream();
        opened = true;
    }
    



}
