/*
 * Keeps one HTTP socket open across requests. getInputStream writes a request and reads the status
 * line and headers into a fixed buffer with a three-state parser. It then hands the leftover
 * bytes, or the first decoded chunk, to an input stream made by the connection manager. Body bytes
 * come back through read(), either straight from the socket and counted against Content-Length, or
 * through a chunk decoder. The response headers decide whether the socket may carry another
 * request; forceTimeout marks it as not reusable, and hasTimedOut reports idle expiry. reInit
 * resets the per-request state for reuse.
 */
package ice.net;

import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.Vector;







class PersistentConnection  implements Connection{



    /**
     * Shared by all instances; every constructor call sets it again from
     * MemoryManager.getInstance().
     */
    private static MemoryManager memoryManager=null;
	static int TIMEOUTVALUE=15;
    static int READBUFFERSIZE=4096;

    /**
     * Keep-alive timeout in seconds, parsed from the response's Keep-Alive header; -1 means
     * TIMEOUTVALUE applies.
     */
    private int localTimeout=-1;
    /**
     * Once true the socket is not reused: hasTimedOut reports true and local_close closes the
     * socket.
     */
    private boolean forceTimeout=false;

    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private boolean opened;

    /**
     * Header buffer of READBUFFERSIZE bytes; pos is the parse cursor, numRead the count of valid
     * bytes, and startTokenPos the start of the line being parsed.
     */
    private byte[] buf=null;
    private  int pos=0;
    private int numRead =0;
    private int startTokenPos =0;

    /**
     * Parser state: 0 expects a status line, 1 expects header lines, and 2 means the blank line
     * ending the headers was seen.
     */
    private int mode=0;

    /**
     * Set after a line is consumed so that the CR/LF ending it is skipped before the next line is
     * parsed.
     */
    private boolean skipCRLFs=false;

    private HttpURLConnection curCon;
    private CachedInputStream curStream;
    private CacheManager cacheMgr;



    private int curBodyLength=0;
    private int curBodyPos=0;
    private byte[] curBody;



	 private boolean chunked;
	 private int chunkSize;

     private boolean moreBuffered=true;


	private int startindex;
	private int lastreadindex;
    private boolean error;

    private boolean chunkFinished=false;
    private boolean streamFinished=false;




    /**
     * True while this instance holds the count taken by ConnectionManager.allocateInstance; each
     * freeInstance call clears it, so the count is returned once.
     */
    private boolean isallocated=false;
	private Object allocSync=null;
	private Object bufferSynch=null;

	/**
	 * Holds the bytes before a status line that curCon rejected; if a header line then also fails,
	 * the whole response is served as headerless HTML.
	 */
	private byte[] brokenStatuslineBuffer=null;
	private byte[] brokenHeaderLineBuffer=null;


	/**
	 * Set after a 100 status so that the interim response's headers are read and parsing then
	 * restarts at mode 0 for the final status line.
	 */
	private boolean continueMode=false;
	private int posStore=-1;

	int contentLength=-1;


	boolean active=false;
    int bodyBytesRead=0;
    byte[] theBuffer=null;
    int lastData=0;
    byte[] numberBuffer=new byte[10];
    /**
     * Offset in buf of the first body byte, just after the blank line ending the headers.
     */
    int bodyStartsAt;
	long lastTimestamp;

	private ChunkDecoderInputStream decoder=null;
	private Vector referenceVector=null;
    private int contentBytesServed=0;

    /**
     * Result of the last decoder read; 0 means the chunked body is finished, which lets
     * readRemains return at once.
     */
    private int lastChunkLength=0;

	 /**
	  * Thread that last called reInit; close calls from any other thread are ignored.
	  */
	 Thread ownerThread=null;

    String lasturl=null;

	 /**
	  * Claims the connection for the calling thread, restarts the idle clock and resets parser and
	  * body state; setting numRead and pos to 0 discards anything still in buf.
	  */
	 void reInit(){
		ownerThread=Thread.currentThread();
		lastTimestamp=System.currentTimeMillis();
		 mode=0;
		 pos=0;
		 startTokenPos =0;
		 numRead =0;
		 localTimeout=-1;
		 streamFinished=false;

		 curStream=null;
		 active=true;
		 opened=true;
		 chunked=false;
	 }


	 void clear(){
     }

	 /**
	  * Expired when forced, or when idle longer than the server's keep-alive timeout if one was
	  * given, otherwise longer than TIMEOUTVALUE.
	  */
	 boolean hasTimedOut(){
		if(forceTimeout==true){
			return true;
		}
		// Whole seconds only: the long division truncates before the float conversion, so 15.9 s
		// counts as 15 and does not pass the default of 15.
		float dist=(System.currentTimeMillis()-lastTimestamp)/1000;
		if(this.localTimeout!=-1){
            return (dist > this.localTimeout);
		}
		return (dist>TIMEOUTVALUE);
	 }

	 boolean isActive(){
		return active;
	 }

	 /** Closes the kept-alive socket; the connection counts as timed out from now on. */
	 void closeIdle(){
		forceTimeout=true;
		try{
			socket.close();
		}catch(IOException e){
		}
	 }

	public void close() throws IOException{
        // Only the thread that claimed the connection in reInit may close it.
        if(ownerThread!=Thread.currentThread()){
            return;
        }

		lasturl=curCon.getURL().toString();
		local_close();

	}


	private final void local_close(){
		synchronized (allocSync){
			// A known length not yet fully read leaves body bytes on the socket, so the socket
			// cannot carry another response and is marked for closing.
			if(bodyBytesRead<contentLength && contentLength>0){
				forceTimeout=true;
			}
			active=false;
			if(isallocated){
				ConnectionManager.freeInstance();
			}
			isallocated=false;
		}
		// Only forced connections close the socket; otherwise it stays open for reuse.
		if(forceTimeout){
			try{
				socket.close();
			}catch(IOException e){
			}
		}

	}

	 public void finalize(){
		if(isallocated){
			isallocated=false;
			ConnectionManager.freeInstance();
	 	 }
	 }
	/**
	 * Unlike close, this works from any thread and drains the rest of a chunked body while still
	 * active; it does not close the socket itself.
	 */
	public void disconnect() throws IOException{
		synchronized (allocSync){
			if(active){
				readRemains();
			}
			active=false;
			if(isallocated){
				isallocated=false;
				ConnectionManager.freeInstance();
			}
		}
		opened=false;
	}


	 private final void readRemains() throws IOException{
		if(chunked){
			// 0 from the last decoder read means the terminating chunk was already reached.
			if(lastChunkLength==0){
				return;
			}
			// drain the rest of the chunked body
			byte[] dummyBuffer=new byte[2048];
			int dlen=decoder.read(dummyBuffer,0,dummyBuffer.length);
	        while(dlen>0){
			    dlen=decoder.read(dummyBuffer,0,dummyBuffer.length);
			}
			return;
		}
	 }


     /**
      * Serves body bytes after getInputStream has parsed the headers; returns -1 once
      * Content-Length bytes are counted, including those already in buf with the headers.
      */
     public int read(byte[] buffer,int offset,int len) throws IOException{
         lastTimestamp=System.currentTimeMillis();
         if(contentLength!=-1){
             if(bodyBytesRead==contentLength){
                 return -1;
             }
         }
         if(chunked!=true){
             int length=in.read(buffer, offset,len);
             if(length!=-1){
                 bodyBytesRead+=length;
                 // The exact length ends the response and releases the connection; e.g. with
                 // Content-Length 1000 and 300 bytes arriving with the headers, this happens after
                 // 700 more.
                 if(contentLength>0 && bodyBytesRead==contentLength){
                     local_close();
                     curStream.markDone();
                 }
                 return length;
             }else{
                 return -1;
             }
         }
         int bytesread=decoder.read(buffer,offset,len);
         if(bytesread>0){
             return bytesread;
         }
         // A decoder result of zero or less means the chunked body ended.
         lastChunkLength=0;
         curStream.markDone();
         local_close();
         return -1;
	 }


	/**
	 * Sends the request once and parses the response head; a repeat call for the same request
	 * returns the stream already made. Returns null when the socket yields no data.
	 */
	public InputStream getInputStream(HttpURLConnection curCon) throws IOException{
        lastTimestamp=System.currentTimeMillis();
		this.curCon=curCon;
		if(curStream!=null){
			return curStream;
		}

		 int numretries=0;
		 curCon.writeHTTPRequest(out);

         // read until the header block is complete or the reconnect attempts are used up
         while(mode!=2 && numretries<=3){

    		 // A full buffer moves the unfinished line at startTokenPos to the front; e.g. with
    		 // 4096 bytes and startTokenPos 4000, 96 bytes move and pos and numRead become 96.
    		 if(pos==buf.length){
                        System.arraycopy(buf,startTokenPos,buf,0,pos-startTokenPos);
                        pos=buf.length-startTokenPos;
                        startTokenPos =0;
                        numRead =pos;
                    }

			int x=0;
			try{
				if(opened){
					x=in.read(buf,numRead ,buf.length-(numRead));
					// End of stream on a kept-alive socket: open a new socket to the same address
					// and port, resend the request and read again.
					if(x==-1){
						numretries++;
						socket=curCon.createSocket(socket.getInetAddress(),socket.getPort());
						in=socket.getInputStream();
						out=socket.getOutputStream();
						curCon.writeHTTPRequest(out);
						x=in.read(buf,numRead ,buf.length-(numRead));
					}
				}
			}catch(IOException e){
				System.out.println(e);
				x=-1;
			}

			// No data after a possible reconnect, or an IOException, ends parsing with a null
			// result.
			if(x<=0){
				return null;
			}

			numRead +=x;


			while(pos<numRead && mode!=2){

                // The flag is cleared only when a byte after the terminator is already buffered,
                // so a CR/LF split across reads is still skipped after the next read.
                if(skipCRLFs){

                if(buf[pos]==13){
                    pos++;
				}
				if(pos<numRead){
					if(buf[pos]==10){
                        pos++;
					}
				}

                if(pos<numRead){
					skipCRLFs=false;
				}
				continue;
                }

				if(mode==0){

					// A rejected status line still moves the parser to mode 1; parseStatusLine
					// saves its bytes for the fallback below.
					try{
						parseStatusLine();
					}catch(ProtocolException e){

					}

					continue;
				}
				if(mode==1){
					try{
						parseHeaderLine();
					}catch(ProtocolException e){
						// Both the status line and a header line failed, so the response is
						// treated as headerless HTML and everything read so far becomes the body.
						if(brokenStatuslineBuffer!=null){

                            curCon.parseHeaderLine("Cache-Control:no-cache");
							curCon.parseHeaderLine("Content-Type:text/html");
							curStream=HttpURLConnection.getConnectionManager().createInputStream(curCon,cacheMgr,this,buf,0,numRead);
                            return curStream;
                        }
					}
					continue;
				}
			}

		 }

		if(mode==2 && numretries<=3){
			contentLength=getContentLength();
			// Body bytes read into buf together with the headers count toward contentLength.
			bodyBytesRead=numRead-bodyStartsAt;
			String key="";
			int index=0;
			byte[] outBuffer=null;
			// Walks the headers by index until the list ends or a chunked Transfer-Encoding is
			// found.
			while(key!=null && chunked==false){
				key=curCon.getHeaderFieldKey(index);
				if(key!=null && key.equalsIgnoreCase("Transfer-Encoding")){
					String encoding=curCon.getHeaderField(index);
					if(encoding!=null){
						if(encoding.equalsIgnoreCase("chunked")){
							chunked=true;
							startindex=pos;
							lastreadindex=numRead;
							if(referenceVector==null){
								referenceVector=new Vector(1);
							}else{
								referenceVector.removeAllElements();
							}
							referenceVector.addElement(buf);
							// The decoder starts on the bytes left in buf after the headers and
							// continues from the socket; the first decoded block, up to 1000
							// bytes, becomes the stream's initial data.
							decoder=new ChunkDecoderInputStream(referenceVector,startindex,lastreadindex-startindex,in);
							outBuffer=new byte[1000];
							lastChunkLength=decoder.read(outBuffer,0,outBuffer.length);
						}
					}
				}
				index++;
			}
			// Reuse needs a Connection: keep-alive header and a body whose end is known from
			// Content-Length or chunking; any other case sets forceTimeout, so the socket closes
			// after this response.
			String h=curCon.getHeaderField("connection");
			if(h!=null && h.equalsIgnoreCase("close")){
				forceTimeout=true;
			}else{
				h=curCon.getHeaderField("proxy-connection");
				if(h!=null && h.equalsIgnoreCase("close")){
					forceTimeout=true;
				}
			}
			if(!forceTimeout && contentLength==-1 && !chunked){
				forceTimeout=true;
			}
			if(!forceTimeout){
				String t=curCon.getHeaderField("connection");
				if(t==null){
						forceTimeout=true;
				}else{
					if(!t.equalsIgnoreCase("keep-alive")){
						forceTimeout=true;
					}
				}
			}
			String keepAliveValue=curCon.getHeaderField("keep-alive");
			if(keepAliveValue!=null){
				// Reads the digits after the last timeout=; e.g. in "timeout=15, max=100" the
				// index lands on '1', endindex stops on '5', and 15 becomes localTimeout.
				int timeoutindex=keepAliveValue.lastIndexOf("timeout=");
				if(timeoutindex!=-1 && timeoutindex+8<keepAliveValue.length()){
					timeoutindex+=8;
					int valueStart=timeoutindex;
					int endindex=keepAliveValue.indexOf(",",timeoutindex);
					char c=keepAliveValue.charAt(timeoutindex);
					// endindex ends up on the last digit of the timeout value
					while(Character.isDigit(c)){
						endindex=timeoutindex;
						timeoutindex++;
						if(timeoutindex<keepAliveValue.length()){
							c=keepAliveValue.charAt(timeoutindex);
						}else{
							break;
						}
					}
					try{
						localTimeout=Integer.parseInt(keepAliveValue.substring(valueStart,endindex+1));
					}catch(Exception e){
						System.out.println(e);
					}
				}
			}
			if(chunked){
					int chunkLen=0;
					if(outBuffer!=null){
						chunkLen=lastChunkLength;
					}
					curStream=HttpURLConnection.getConnectionManager().createInputStream(curCon,cacheMgr,this,outBuffer,0,chunkLen);
					return curStream;
			}
			curStream =HttpURLConnection.getConnectionManager().createInputStream(curCon,cacheMgr,this,buf,pos, numRead -pos);
			// The whole body arrived with the headers, so the connection is released right away.
			if(contentLength>0 && bodyBytesRead==contentLength){
				local_close();
				curStream.markDone();
			}

			return curStream;
		}

        // Reached when the reconnect count runs out before the headers end; the buffered bytes are
        // served as HTML with caching off.
        curCon.parseHeaderLine("Cache-Control:no-cache");
        curCon.parseHeaderLine("Content-Type:text/html");
        curStream=HttpURLConnection.getConnectionManager().createInputStream(curCon,cacheMgr,this,buf,0,numRead);
        return curStream;
	}


	/**
	 * A missing or non-numeric Content-Length gives -1.
	 */
	private final int getContentLength(){
		String lengthString=curCon.getHeaderField("Content-Length");
		int len=-1;
		try{
			   len=Integer.parseInt(lengthString);
		}catch(Exception e){
		}
		return len;
	}

	private final void printAStream(InputStream astream, byte[] buffered, int offset){
		int c=0;
		byte[] teststr=null;
		Vector buffers=new Vector();
		while(c!=-1){
			try{
				teststr=new byte[1000000];
				c=astream.read(teststr,0,teststr.length);
				if(c!=-1){
					buffers.addElement(new String(teststr).trim());
				}
			}catch(IOException e){
			}
		}
		String s=new String(teststr).trim();
		String teststr2=new String(buffered,0,offset);
	}


	/**
	 * Scans from pos to the first CR or LF; if none is buffered yet, it returns in mode 0 so the
	 * caller reads more. On success or rejection it moves startTokenPos to the terminator, asks
	 * for CR/LF skipping and switches to mode 1; a rejection also saves the earlier bytes and
	 * throws.
	 */
	private final void parseStatusLine() throws ProtocolException{

		while(pos<numRead){
            if(buf[pos]==10 || buf[pos]==13){
                break;
            }
            pos++;
		}
	if(pos<numRead){
		try{
			String statusline=new String(buf,startTokenPos, pos-startTokenPos);
			curCon.parseStatusLine(statusline);

            if(isContinueStatus(statusline)){
				continueMode=true;
			}
		}catch(ProtocolException e){
			brokenStatuslineBuffer=new byte[pos];
			System.arraycopy(buf,0,brokenStatuslineBuffer,0,pos);
			startTokenPos =pos;
			skipCRLFs=true;
			mode=1;
			throw new ProtocolException("Status line parse failed.");
		}
        startTokenPos =pos;
        skipCRLFs=true;
        mode=1;
	}
	return;
	}

	/**
	 * Looks for the digits 100 in a line of at least 10 characters, skipping two characters after
	 * each '1'; for HTTP/1.1 100 Continue the '1' at index 5 skips to index 8, then index 9 starts
	 * 100.
	 */
	private final boolean isContinueStatus(String statusLine){
		int statusLen=statusLine.length();
		if(statusLen>=10){
			for(int i=0;i<statusLen-2;i++){
				char c=statusLine.charAt(i);
				if(c=='1'){
					if((statusLine.charAt(i+1)=='0')){
						if( (statusLine.charAt(i+2)=='0')){
							return true;
						}
					}
					i+=2;
				}
			}
		}
		return false;
	}


	/**
	 * Consumes one header line with any folded lines starting with space or tab. A CR or LF right
	 * after a line feed is the blank line ending the headers and sets mode 2, or mode 0 after an
	 * interim 100 response. Any other byte ends the line, with pos stepped back onto the LF.
	 */
	private final void parseHeaderLine() throws ProtocolException{
	boolean lineFeedFound=false;
	if(continueMode){posStore=pos;}
	while(pos<numRead){
        if(lineFeedFound){
			if(buf[pos]==' ' || buf[pos]=='\t'){
				lineFeedFound=false;
			}else{
    			if(buf[pos]==13){
                    pos+=2;
					mode=2;
					if(continueMode){
						mode=0;
						continueMode=false;
					}
                    bodyStartsAt=pos;
                    break;
                }
				if(buf[pos]==10){
                    pos+=1;
					mode=2;
					if(continueMode){
						mode=0;
						continueMode=false;
					}
					bodyStartsAt=pos;
					break;
				}
                pos--;
				break;
			}
		}
        if(buf[pos]==10){
			lineFeedFound=true;
		}
		pos++;

		// Near the end of the buffered data, more is read from the socket into the rest of buf so
		// the byte after a line feed can be checked.
		if(pos==numRead-1){

				int tempRead=-1;
				try{
					tempRead=in.read(buf,numRead ,buf.length-(numRead));
				}catch(IOException e){

				}
				if(tempRead>0){
					numRead +=tempRead;
				}


			}

	}
	// In continue mode, if the cursor moved only one byte from where it started, one more byte is
	// stepped over and the parser returns to mode 0 for the next status line.
	if(continueMode && pos==posStore+1){
		pos++;
		mode=0;
		continueMode=false;
	}
	if(pos<=numRead){
		// A rejected line is saved in brokenHeaderLineBuffer, and the cursor still advances so the
		// caller's next pass starts after it.
		if(!curCon.parseHeaderLine(new String(buf,startTokenPos, pos-startTokenPos))){
            brokenHeaderLineBuffer=new byte[pos-startTokenPos];
			System.arraycopy(buf,startTokenPos,brokenHeaderLineBuffer,0,pos-startTokenPos);

			startTokenPos =pos;
            if(mode==2){
                  skipCRLFs=false;
			}else{
                skipCRLFs=true;
            }

			throw new ProtocolException("Header line parse failed.");
		}
		startTokenPos =pos;


		if(mode==2){
            skipCRLFs=false;
		}else{
            skipCRLFs=true;
        }

	}
	return;
	}

	/**
	 * Refuses to start when the memory manager cannot grant READBUFFERSIZE bytes; otherwise it
	 * takes a ConnectionManager count, which isallocated tracks, and opens the socket's streams.
	 */
	PersistentConnection(CacheManager cacheManager,Socket socket) throws IOException{
		memoryManager=MemoryManager.getInstance();
		if(!memoryManager.canAllocate(READBUFFERSIZE)){
			throw new ICEException(2,1,2);
		}
		buf=new byte[READBUFFERSIZE];
		allocSync=new Object();
		bufferSynch=new Object();
		lastTimestamp=System.currentTimeMillis();
		ConnectionManager.allocateInstance();
		isallocated=true;


		this.cacheMgr=cacheManager;
		this.socket=socket;
		this.in= this.socket.getInputStream();
		this.out= this.socket.getOutputStream();

		opened=true;
		active=true;
	}
}
