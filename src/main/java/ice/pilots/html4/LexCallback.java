/*
 * Receives a lexer's events while a document is read: document start and end, charset, progress,
 * text and CDATA given as array, start and length, and each element start, attribute and end;
 * isStopRequested lets the receiver halt reading.
 */
package ice.pilots.html4;

interface LexCallback{
	void progress(int bytesRead,ProgressDetail detail);
	void startDocument();
	void endDocument();
        void documentCharset(String charset);
	void textCharacters(char[] txt,int start,int len);
	void cdataBody(char[] txt,int start,int len);
	boolean isStopRequested();
	void startElement(Lex2 lex,
			  char[] ename,int nameStart,int nameLength,
			  int qualifierLength,boolean isSingle);
	void elementAttribute(char[] aname,
			      int nameStart,int nameLength,
			      int qualifierLength,int valueStart,
			      int valueLength);
	void endElement(Lex2 lex,
			char[] ename,int nameStart,int nameLength,
			int qualifierLength);
}
