package ice.pilots.html4;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

class MultipartEncoder extends InputStream{
	//
	private static final int START=0,WORKING=1,DONE=2;
	private static final int BUFFERSIZE=8192;
	//
	private boolean doneEncoding=false;
	private Vector names=new Vector();
	private Vector values=new Vector();
	private Vector files=new Vector();
	/**
	 * A single fixed boundary shared by all parts. The encoder assumes it does not appear inside
	 * any field or file content.
	 */
	private static String boundary="AaB03x";
	private byte[] singleByteHack=new byte[1];
	private byte[] theBuffer;
	private int bytesRead=0,
		bufferSize=0;
	private int mode=START;
	private int currentPair=0;
	private InputStream pendingIOStream=null;
	//
	MultipartEncoder(){
		theBuffer=new byte[BUFFERSIZE];
	}
	//
	void appendData(String name,String value){
		names.addElement(name);
		values.addElement(value);
		files.addElement(Boolean.FALSE);
	}
	//
	void appendFile(String name,String filename){
		if(filename.length()==0)return;
		names.addElement(name);
		values.addElement(filename);
		files.addElement(Boolean.TRUE);
	} 
	//
	public int read() throws IOException{
		// Returns the byte as 0 to 255 so that -1 still means end of stream.
		if(read(singleByteHack)==-1)return -1;
		return singleByteHack[0]&0xFF;
	}
	public int read(byte[] borrowedBuffer) throws IOException{
		//case for when theBuffer already filled previously
		if(bytesRead<bufferSize){
			// Hands out buffered bytes first. A partial copy leaves the rest for the next call,
			// and a full drain resets the buffer.
			if(bufferSize-bytesRead>borrowedBuffer.length){
				System.arraycopy(theBuffer,bytesRead,borrowedBuffer,0,borrowedBuffer.length);
				bytesRead+=borrowedBuffer.length;
				return borrowedBuffer.length;
			}else{
				System.arraycopy(theBuffer,bytesRead,borrowedBuffer,0,bufferSize-bytesRead);
				int bytesCopied=bufferSize-bytesRead;
				bufferSize=0;
				bytesRead=0;  
				return bytesCopied;
			}
		}
		//case when stream is finished
		if(mode==DONE)return -1;
		//otherwise refill buffer and recurse
		int fileBytesRead=0;
		//if IO stream is live, try to fill buffer from it
		if(pendingIOStream!=null){
			// File content goes straight into the caller's buffer without passing through
			// theBuffer.
			fileBytesRead=pendingIOStream.read(borrowedBuffer);
			if(fileBytesRead==-1){
				//turn off pendingIOStream and be sure to copy in the final --boundary-- if done
				pendingIOStream=null;
				String finalString=null;
				byte[] finalBytes=null;
				// After a file, the boundary is a closing one only if no fields remain queued.
				if(names.size()!=0)
					finalString="\r\n--"+boundary+"\r\n";
				else
					finalString="\r\n--"+boundary+"--\r\n";
				finalBytes=finalString.getBytes();
				System.arraycopy(finalBytes,0,theBuffer,0,finalBytes.length);
				bufferSize=finalBytes.length;
				//recurse to hand out the boundary
				return read(borrowedBuffer);
			}else{
				return fileBytesRead;
			}
		}
		//if mode is start, write the opening boundary
		if(mode==START){
			//encode the header and copy it into theBuffer
			byte[] headerBytes=encodeHeader().toString().getBytes();
			System.arraycopy(headerBytes,0,theBuffer,0,headerBytes.length);
			bufferSize=headerBytes.length;
			mode=WORKING;
			//recurse
			return read(borrowedBuffer);
		}
		//check if done
		if(names.size()==0){
			mode=DONE;
			return -1;
		}else{
			String nextName=(String)names.elementAt(0);
			String nextValue=(String)values.elementAt(0);
			// Each part keeps its own file mark, so a text field that shares a name with a file
			// field is still sent as text.
			if(files.elementAt(0)==Boolean.TRUE){
				StringBuffer sbHeader=new StringBuffer();
				pendingIOStream=encodeFile(nextName,nextValue,sbHeader);
				byte[] headerBytes=sbHeader.toString().getBytes("UTF-8");
				System.arraycopy(headerBytes,0,theBuffer,0,headerBytes.length);
				bufferSize=headerBytes.length;
				names.removeElementAt(0);
				values.removeElementAt(0);
				files.removeElementAt(0);
				return read(borrowedBuffer);
			}else{
				byte[] pairBytes=encodeNameValue(nextName,nextValue).toString().getBytes("ISO-8859-1");
				System.arraycopy(pairBytes,0,theBuffer,0,pairBytes.length);
				bufferSize=pairBytes.length;
				names.removeElementAt(0);
				values.removeElementAt(0);
				files.removeElementAt(0);
				return read(borrowedBuffer);
			}
		}
	}
	private StringBuffer encodeNameValue(String n,String v){
		StringBuffer result=new StringBuffer();
		result.append("content-disposition: form-data; name=\"");
		try{
			// Names and values are turned into UTF-8 bytes, one char per byte (ISO-8859-1).
			// getBytes later encodes them with that same charset, so the UTF-8 bytes are sent.
			result.append(new String(n.getBytes("UTF-8"),"ISO-8859-1"));
		}catch(UnsupportedEncodingException ueex){
			result.append(n);
		}
		result.append("\"");
		result.append("\r\n");
		result.append("\r\n");
		try{
			result.append(new String(v.getBytes("UTF-8"),"ISO-8859-1"));
		}catch(UnsupportedEncodingException ueex){
			result.append(v);
		}
		result.append("\r\n");
		result.append("--"+boundary);
		// This is called before the pair is removed, so a size of 1 means it is the last part and
		// the closing boundary gets the "--" suffix.
		if(names.size()==1)result.append("--");
		result.append("\r\n");
		return result;
	} 
	private InputStream encodeFile(String n,String v,StringBuffer sbHeader) throws IOException{
		sbHeader.append("content-disposition: form-data; name=\""+n+"\";"+" filename=\""+v+"\"");
		sbHeader.append("\r\n");
		sbHeader.append("Content-Type: application/octet-stream");
		sbHeader.append("\r\n");
		sbHeader.append("\r\n");
		// The filename is used both as the local path to open and as the filename reported in the
		// part header.
		return new FileInputStream(v);
	}
	//
	private StringBuffer encodeHeader(){
		StringBuffer result=new StringBuffer();
		result.append("--");
		result.append(boundary);
		result.append("\r\n");
		return result;
	}
	String getHeader(){
		return "multipart/form-data; boundary="+boundary;
	}
}
