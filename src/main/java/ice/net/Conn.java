package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends the request on one socket, feeds the status line and headers to the HttpURLConnection, and
 * hands the rest of the response on as a stream.
 */
class Conn
{
	private Socket socket;
	private InputStream in;
	private OutputStream outputStream;	
	private boolean connected;
	private byte[] buffer = new byte[65536];
	private int pos;
	private int limit;
	private int lineStart;
	/**
	 * 0 while reading the status line, 1 in headers, 2 once the blank line ending the headers is
	 * found.
	 */
	private int state;
	/**
	 * The CR or LF ending the previous line still has to be passed before the next line starts.
	 */
	private boolean skipEol = false;
	/** a line feed ended the bytes scanned so far: the next byte decides whether the header goes on */
	private boolean allowBlanks = false;
	private HttpURLConnection connection;
	private MyInputStream inputStream;
	//------------------------------
	Conn(Socket socket) throws IOException
	{
		this.socket = socket;
		in = socket.getInputStream();
		outputStream = socket.getOutputStream();
		connected = true;
	}
	//------------------------------
	synchronized void disconnect(HttpURLConnection connection) throws IOException
	{
		socket.close();
		connected = false;
	}
	//------------------------------
	synchronized InputStream getInputStream(HttpURLConnection connection) throws IOException
	{
		this.connection = connection;
		// Later calls return the same stream without sending the request again.
		if (inputStream != null)
			return inputStream;
		connection.writeHTTPRequest(outputStream);
		while (state != 2)
		{
			// When the buffer is full, the partial line moves to the front. With lineStart 60000,
			// 5536 bytes move and pos and limit become 5536.
			if (pos == buffer.length)
			{
				// buffer full: move the current line to the front
				System.arraycopy(buffer, lineStart, buffer, 0, pos-lineStart);
				pos=buffer.length - lineStart;
				lineStart = 0;
				limit = pos;
			}
			int read = 0;
			try 
			{
				if (connected)
				{
					read = in.read(buffer, limit, buffer.length-limit);
				}
			}
			catch (IOException e) 
			{
				// An I/O error is treated like end of data, and the method returns null.
				read = -1;
			}
			if (read > 0)
			{
				limit += read;
				while (pos < limit && state != 2)
				{
					if (skipEol)
					{
						if (buffer[pos] == 13) pos++;
						if (pos < limit && buffer[pos] == 10) pos++;
						// Stays set when the line ending reaches the end of the bytes read, so a
						// line feed arriving in the next read is still skipped.
						if (pos < limit) skipEol = false;
					}
					else if (state == 0) parseStatusLine(); /* parse status line */
					else if (state == 1) parseHeaderLine(); /* parse header lines */
				}
			}
			else return null;
		}
		// Body bytes already read with the headers are handed to the stream ahead of the socket
		// data.
		inputStream = new MyInputStream(in, buffer, pos,limit-pos);
		return inputStream;
	}
	//------------------------------
	private void parseStatusLine()
	{
		while (pos < limit && buffer[pos] != 10 && buffer[pos] != 13)
			pos++;
		// Parses only once the end of the line is in the buffer; a parse failure is printed and
		// header parsing starts anyway.
		if (pos < limit)
		{
			try
			{
				connection.parseStatusLine(new String(buffer,lineStart,pos-lineStart));
			}
			catch (Exception e) {e.printStackTrace();}
			lineStart = pos;
			skipEol = true;
			state = 1; 	/* parse all header lines... */			
		}
	}
	//------------------------------
	private void parseHeaderLine()
	{
		while (pos < limit)
		{
			byte c = buffer[pos];
			if (allowBlanks)
			{
				if ((c != 9) && (c != 32))
				{
					if (c == '\r')
					{
						if (pos + 1 == limit)
						{
							// its line feed comes with the next read, and ends the headers then
							pos++;
							break;
						}
						// Skips CR and LF; the blank line ends the headers.
						pos +=2;
						state = 2;
						break;
					}
					else if (c == 10)
					{
						pos++;
						state = 2;
						break;
					}
					// Steps back onto the line feed so the header text stops there and skipEol
					// consumes it.
					pos--;
					break;
				}
				// whitespace after a line feed continues the header
				allowBlanks = false;
			}
			if (c == 10) allowBlanks = true;
			pos++;			
		}
		// a line that runs to the end of the bytes read so far is parsed once the next read ends it
		if (pos < limit || state == 2)
		{
			// Continuation lines beginning with a tab or space arrive inside the same string.
			connection.parseHeaderLine(new String(buffer,lineStart,pos-lineStart));
			lineStart=pos;
			allowBlanks = false;
			if (state == 2)
			{
				skipEol = false;
				return;
			}
			skipEol = true;				
		}
	}
	//------------------------------
}
