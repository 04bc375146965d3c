package ice.pilots.html4;

import ice.util.encoding.CharIO;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.Hashtable;

/**
 * The HTML/XML tokenizer behind DOMBuilder. It reads from a Reader, from an InputStream it decodes
 * itself (and can decode again from the start when the page names another charset), or from
 * content that document.write appends. Tags, text, comments, declarations, processing
 * instructions and CDATA sections are handed to the LexCallback as ranges into char arrays.
 * Attributes come before their start tag; a valueless attribute gets its name range as value.
 */
public final class Lex2
{
	/** Line of the current parse position, from 1. */
	public int lineNumber = 1;

	private final LexCallback cb;

	private Reader reader;
	private Recorder recorder;
	private String encoding;
	private boolean eof;

	private char[] buf = new char[8192];
	private int pos, end;
	private char[] tmp = new char[256];

	private boolean fin;
	private boolean parsing, ended, finishPending, restarted, generated, xmlMode;
	private int ins = -1;
	private int charsRead;

	/** 1: raw text handed on with cdataBody, 2: text with entities; both end at rawTag's end tag. */
	private int rawMode;
	private String rawTag;

	/** Set while the callback handles a start tag, so the req* calls know which tag they mean. */
	private String curTag;
	private boolean inStart, curSingle;

	private static final int TEXT_CHUNK = 8192;

	public Lex2(LexCallback cb)
	{
		this.cb = cb;
	}

	public void setReader(Reader r)
	{
		reader = r;
		recorder = null;
		eof = false;
	}

	/**
	 * The stream is decoded with enc (null: the default encoding) unless a byte order mark or an
	 * XML declaration at its start names another.
	 */
	public void setInputStream(InputStream in, String enc)
	{
		recorder = new Recorder(in);
		encoding = enc;
		reader = null;
		eof = false;
	}

	public String getEncoding()
	{
		return encoding != null ? encoding : CharIO.getDefaultEncoding();
	}

	/**
	 * Content written by a script. While a parse runs it goes right after the current token
	 * (after what the same script wrote before); otherwise it is added at the end.
	 */
	public void appendGeneratedContent(String s)
	{
		generated = true;
		int n = s.length();
		// Outside a parse, the write goes at the end. During a parse, the first write of a token
		// goes at pos and later ones follow it: writing "a" then "b" at pos 10 puts "a" at 10,
		// then "b" at 11.
		int at = !parsing ? end : ins >= 0 ? ins : pos;
		grow(end + n);
		// The unread rest of the input moves right by n to make room.
		System.arraycopy(buf, at, buf, at + n, end - at);
		s.getChars(0, n, buf, at);
		end += n;
		if (parsing)
		{
			// ins lasts only for the current token; run resets it to -1.
			ins = at + n;
		}
	}

	/**
	 * Called by the callback (on a meta charset). Starts decoding again from the first byte in the
	 * new charset; false when the input can't be read again, the charset is the one in use or is
	 * unknown.
	 */
	public boolean applyEncodingChange(String charset)
	{
		// Written content never reaches the recorded bytes, so after a write a restart would lose
		// it.
		if (recorder == null || generated || charset == null || charset.length() == 0
		||	sameCharset(charset, getEncoding()))
		{
			return false;
		}

		Reader r = CharIO.createInputStreamReader(recorder.replay(0), charset);
		if (r == null)
		{
			return false;
		}

		reader = r;
		encoding = charset;
		eof = false;
		// Everything decoded so far is dropped and decoded again from the first byte.
		pos = end = 0;
		lineNumber = 1;
		charsRead = 0;
		rawMode = 0;
		// restarted keeps startTag from switching on title or textarea raw mode for the tag that
		// caused the restart, since the input is back at its start.
		restarted = true;
		return true;
	}

	private static boolean sameCharset(String a, String b)
	{
		try
		{
			// forName throws for unknown or malformed names; the names are then compared ignoring
			// case.
			return java.nio.charset.Charset.forName(a).equals(java.nio.charset.Charset.forName(b));
		}
		catch (RuntimeException e)
		{
			return a.equalsIgnoreCase(b);
		}
	}

	/** Raw text up to the end tag of the current element (style). */
	public void reqCdata()
	{
		requestRaw(1);
	}

	/** Raw script text up to the end tag of the current element. */
	public void reqScriptCdata()
	{
		requestRaw(1);
	}

	/** Raw text of an embedded XML island up to its end tag. */
	public void reqEmbeddedXml()
	{
		requestRaw(1);
	}

	private void requestRaw(int mode)
	{
		// Only a start tag that is not self-closing can switch to raw text; calls at other times
		// do nothing.
		if (inStart && !curSingle)
		{
			rawMode = mode;
			rawTag = curTag;
		}
	}

	/** Parses the whole input as one document. */
	public void parse() throws IOException
	{
		parse(true, true);
	}

	/**
	 * startNew begins a new document; finish takes the input as complete and ends the document.
	 * Without finish, a token cut off at the end of the written content waits for the next call.
	 * A call made while this lexer is already parsing (document.write from a script) returns: the
	 * running parse goes on with the written content.
	 */
	public void parse(boolean startNew, boolean finish) throws IOException
	{
		if (parsing)
		{
			// The running parse takes the finish request, and fin lets it treat a token cut off at
			// the end as complete.
			finishPending |= finish;
			fin |= finish;
			return;
		}

		parsing = true;
		try
		{
			if (startNew)
			{
				ended = false;
				cb.startDocument();
				if (recorder != null && reader == null)
				{
					openStream();
				}
			}

			// A Reader is only left at its end, so whatever is still pending then is complete.
			run(finish || reader != null);
			// A write during the run asked to finish, so run again to flush the tokens left
			// waiting.
			if (finishPending && !finish && reader == null)
			{
				run(true);
			}

			if ((finish || finishPending) && !ended)
			{
				ended = true;
				cb.endDocument();
			}
		}
		finally
		{
			parsing = false;
		}
	}

	/** Looks for a byte order mark or an XML declaration naming the encoding, then decodes. */
	private void openStream() throws IOException
	{
		byte[] b = recorder.peek(4);
		// count is the number of bytes actually there; a shorter stream fails the longer checks.
		int n = recorder.count, skip = 0;
		String enc = null;
		if (n >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf)
		{
			enc = "UTF-8";
			skip = 3;
		}
		else
		if (n >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff)
		{
			enc = "UTF-16BE";
			skip = 2;
		}
		else
		if (n >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe)
		{
			enc = "UTF-16LE";
			skip = 2;
		}
		else
		if (n >= 4 && b[0] == '<' && b[1] == '?' && b[2] == 'x' && b[3] == 'm')
		{
			enc = xmlDeclEncoding();
		}

		Reader r = null;
		if (enc != null)
		{
			r = CharIO.createInputStreamReader(recorder.replay(skip), enc);
		}

		if (r != null)
		{
			encoding = enc;
			cb.documentCharset(enc);
		}
		else
		{
			r = CharIO.createInputStreamReader(recorder.replay(0), encoding, true);
		}

		reader = r;
	}

	private String xmlDeclEncoding() throws IOException
	{
		byte[] b;
		int n, i = 0;
		do
		{
			n = recorder.count;
			// Reads up to 64 more bytes per round, at most 512 in all, looking for "?>". It stops
			// once found or when a round brings no new bytes; i carries over so scanning resumes
			// where it stopped.
			b = recorder.peek(Math.min(n + 64, 512));
			while (i < recorder.count - 1 && !(b[i] == '?' && b[i + 1] == '>'))
			{
				++i;
			}
		}
		while (i >= recorder.count - 1 && recorder.count > n);

		// ISO-8859-1 maps each byte to one char, so string offsets match byte offsets.
		String decl = new String(b, 0, Math.min(i, recorder.count), "ISO-8859-1");
		int at = decl.indexOf("encoding");
		if (at < 0)
		{
			return null;
		}

		at = decl.indexOf('=', at);
		int q = at + 1;
		while (q < decl.length() && isWhite(decl.charAt(q)))
		{
			++q;
		}

		// Only a quoted value is taken; an empty one gives null below.
		if (at < 0 || q >= decl.length() || (decl.charAt(q) != '"' && decl.charAt(q) != '\''))
		{
			return null;
		}

		int e = decl.indexOf(decl.charAt(q), q + 1);
		return e > q + 1 ? decl.substring(q + 1, e).trim() : null;
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// buffer

	private void grow(int size)
	{
		if (size > buf.length)
		{
			// Growing at least doubles: 8192 chars needing 9000 become 16384.
			char[] nb = new char[Math.max(size, buf.length * 2)];
			System.arraycopy(buf, 0, nb, 0, end);
			buf = nb;
		}
	}

	/** True when the char at pos + k is there, reading more input if needed. */
	private boolean avail(int k) throws IOException
	{
		while (pos + k >= end)
		{
			if (!more())
			{
				return false;
			}
		}

		return true;
	}

	private boolean more() throws IOException
	{
		if (reader == null || eof)
		{
			return false;
		}

		// Unread chars move to the front before each read. Offsets from pos stay valid across
		// avail, but absolute indexes into buf do not.
		if (pos > 0)
		{
			System.arraycopy(buf, pos, buf, 0, end - pos);
			end -= pos;
			pos = 0;
		}

		grow(end + 4096);
		int n = reader.read(buf, end, buf.length - end);
		if (n < 0)
		{
			eof = true;
			return false;
		}

		end += n;
		charsRead += n;
		// Progress counts bytes when decoding a stream and chars when reading a Reader.
		cb.progress(recorder != null ? recorder.count : charsRead, null);
		return true;
	}

	private void consume(int k)
	{
		// Lines are counted only as chars are consumed, so lineNumber follows the parse position.
		for (int i = pos + k - 1; i >= pos; --i)
		{
			if (buf[i] == '\n')
			{
				++lineNumber;
			}
		}

		pos += k;
	}

	private char at(int k)
	{
		return buf[pos + k];
	}

	private boolean startsWith(String s) throws IOException
	{
		for (int i = 0; i < s.length(); ++i)
		{
			// s must be upper case, as the input char is upper-cased before comparing.
			if (!avail(i) || Character.toUpperCase(at(i)) != s.charAt(i))
			{
				return false;
			}
		}

		return true;
	}

	/** Offset of s at or after offset k, or -1 when the input ends first. */
	private int find(int k, String s) throws IOException
	{
		for (;; ++k)
		{
			// A match is only tested once the candidate's last char is there.
			if (!avail(k + s.length() - 1))
			{
				return -1;
			}

			int i = 0;
			while (i < s.length() && at(k + i) == s.charAt(i))
			{
				++i;
			}

			if (i == s.length())
			{
				return k;
			}
		}
	}

	/**
	 * Offset of the '>' closing a tag, from offset k. With quotes, a quote right after '=' opens
	 * a value that may hold '>'. -1 when the input ends first.
	 */
	private int tagEnd(int k, boolean quotes) throws IOException
	{
		char q = 0;
		boolean eq = false;
		for (;; ++k)
		{
			if (!avail(k))
			{
				return -1;
			}

			char c = at(k);
			if (q != 0)
			{
				if (c == q)
				{
					q = 0;
					eq = false;
				}
			}
			else
			if (c == '>')
			{
				return k;
			}
			else
			if (quotes && eq && (c == '"' || c == '\''))
			{
				q = c;
			}
			else
			if (c == '=')
			{
				eq = true;
			}
			else
			if (!isWhite(c))
			{
				eq = false;
			}
		}
	}

	/** tagEnd, falling back at the end of complete input to the first '>'; -1 if there is none. */
	private int tagEndOrRecover(int k) throws IOException
	{
		int e = tagEnd(k, true);
		// A quote left open at the end of input would swallow the rest, so quotes are then
		// ignored.
		return (e < 0 && fin) ? tagEnd(k, false) : e;
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// tokens

	private void run(boolean fin) throws IOException
	{
		this.fin = fin;
		while (!cb.isStopRequested())
		{
			ins = -1;
			restarted = false;
			if (!avail(0))
			{
				break;
			}

			boolean done;
			if (rawMode != 0)
			{
				done = rawText();
			}
			else
			if (at(0) == '<')
			{
				done = markup();
			}
			else
			{
				done = text();
			}

			if (!done)
			{
				break;
			}
		}
	}

	private boolean text() throws IOException
	{
		int k = 0;
		boolean lt = false;
		while (k < TEXT_CHUNK && avail(k))
		{
			if (at(k) == '<')
			{
				lt = true;
				break;
			}

			++k;
		}

		boolean atEnd = !lt && k < TEXT_CHUNK;
		int cut = k;
		// A chunk cut at TEXT_CHUNK, or at the end of input still to come, may split an entity.
		// The last '&' within 32 chars with no ';' after it starts the next chunk: "a &amp" emits
		// "a " and keeps "&amp".
		if (!lt && !(atEnd && fin))
		{
			// keep an entity that may go on in the next chunk
			for (int i = k - 1; i >= 0 && i >= k - 32; --i)
			{
				char c = at(i);
				if (c == ';')
				{
					break;
				}

				if (c == '&')
				{
					cut = i;
					break;
				}
			}

			// Nothing comes before the '&', so wait for more input.
			if (cut == 0)
			{
				return false;
			}
		}

		emitText(pos, cut);
		consume(cut);
		return true;
	}

	private void emitText(int start, int len)
	{
		int n = decode(buf, start, len, false);
		if (n > 0)
		{
			cb.textCharacters(tmp, 0, n);
		}
	}

	private boolean rawText() throws IOException
	{
		String t = rawTag;
		int tl = t.length();
		int k = 0;
		boolean found = false;
		while (avail(k))
		{
			// An end tag is '<', '/', the name in any case, then '>', '/' or whitespace, so
			// "</styles" does not end style.
			if (at(k) == '<' && avail(k + tl + 1) && at(k + 1) == '/')
			{
				int i = 0;
				while (i < tl && Character.toLowerCase(at(k + 2 + i)) == t.charAt(i))
				{
					++i;
				}

				if (i == tl)
				{
					if (!avail(k + tl + 2))
					{
						// The name ends the input, so it counts as the end tag only when the input
						// is complete.
						found = fin;
						break;
					}

					char c = at(k + tl + 2);
					if (c == '>' || c == '/' || isWhite(c))
					{
						found = true;
						break;
					}
				}
			}

			++k;
		}

		// At the end of complete input with no end tag, the rest is all raw text and raw mode
		// ends.
		if (!found && !fin)
		{
			return false;
		}

		if (k > 0)
		{
			if (rawMode == 1)
			{
				cb.cdataBody(buf, pos, k);
			}
			else
			{
				emitText(pos, k);
			}
		}

		consume(k);
		rawMode = 0;
		return true;
	}

	private boolean markup() throws IOException
	{
		if (!avail(1))
		{
			if (!fin)
			{
				return false;
			}
		}
		else
		{
			char c = at(1);
			if (c == '!')
			{
				return bang();
			}

			if (c == '?')
			{
				return pi();
			}

			if (c == '/')
			{
				return endTag();
			}

			if (isNameStart(c))
			{
				return startTag();
			}
		}

		// a '<' that starts no markup is text
		cb.textCharacters(buf, pos, 1);
		consume(1);
		return true;
	}

	private boolean startTag() throws IOException
	{
		int e = tagEndOrRecover(1);
		if (e < 0)
		{
			return dropRest();
		}

		char[] b = buf;
		int s = pos + 1;
		int limit = pos + e;
		int ne = nameEnd(b, s, limit);
		String name = new String(b, s, ne - s).toLowerCase();
		int qual = qualifier(b, s, ne);
		// The tag is consumed before the callback, so content it writes goes after the tag. b
		// keeps the old array, so the tag text stays readable even if a write grows buf.
		consume(e + 1);

		boolean single = attributes(b, ne, limit);
		// title and textarea hold text with entities up to their end tag, but not in XML mode, not
		// with a prefix and not when self-closing.
		boolean rcdata = !single && !xmlMode && qual == 0 && (name.equals("title") || name.equals("textarea"));

		curTag = name;
		curSingle = single;
		inStart = true;
		try
		{
			cb.startElement(this, b, s, ne - s, qual, single);
		}
		finally
		{
			inStart = false;
		}

		// Raw mode already set by the callback through a req call wins.
		if (!restarted && rcdata && rawMode == 0)
		{
			rawMode = 2;
			rawTag = name;
		}

		return true;
	}

	private boolean endTag() throws IOException
	{
		if (!avail(2))
		{
			if (!fin)
			{
				return false;
			}

			// A "</" at the end of complete input is text.
			cb.textCharacters(buf, pos, 2);
			consume(2);
			return true;
		}

		int e = tagEnd(2, false);
		if (e < 0)
		{
			return dropRest();
		}

		char[] b = buf;
		int s = pos + 2;
		consume(e + 1);
		// "</>" and "</ p>" are consumed whole without an event.
		if (!isNameStart(b[s]))
		{
			// "</>" or a bogus end tag: nothing
			return true;
		}

		// s + e - 2 is pos + e, the offset of the '>'.
		int ne = nameEnd(b, s, s + e - 2);
		cb.endElement(this, b, s, ne - s, qualifier(b, s, ne));
		return true;
	}

	/** Comments, CDATA sections, DOCTYPE and other declarations. */
	private boolean bang() throws IOException
	{
		if (startsWith("<!--"))
		{
			int e = find(4, "-->");
			int len = e;
			if (e < 0)
			{
				if (!fin)
				{
					return false;
				}

				// An unclosed comment at the end of complete input ends at the first '>'. For
				// "<!-- a >", e becomes 7, len 7, then e 5, so consume(8) takes it all.
				e = tagEnd(4, false);
				if (e < 0)
				{
					return dropRest();
				}

				len = e;
				e -= 2;
			}

			char[] b = buf;
			int s = pos + 1;
			consume(e + 3);
			// The callback gets the text from '!' up to the "-->", such as "!-- a ".
			cb.startElement(this, b, s, len - 1, 0, false);
			return true;
		}

		if (startsWith("<![CDATA["))
		{
			int e = find(9, "]]>");
			if (e < 0)
			{
				if (!fin)
				{
					return false;
				}

				// An unclosed section runs to the end of complete input; consume is capped at what
				// is there.
				e = end - pos;
			}

			if (e > 9)
			{
				cb.cdataBody(buf, pos + 9, e - 9);
			}

			consume(Math.min(e + 3, end - pos));
			return true;
		}

		// Wait for 10 chars so that a cut-off "<![CDA" is not taken for a declaration.
		if (!fin && !avail(9))
		{
			return false;
		}

		// <!DOCTYPE ...>: a '[' opens an internal subset that may hold '>'
		int k = 2;
		boolean subset = false;
		for (;; ++k)
		{
			if (!avail(k))
			{
				if (!fin)
				{
					return false;
				}

				return dropRest();
			}

			char c = at(k);
			if (c == '[')
			{
				subset = true;
			}
			else
			if (c == ']')
			{
				subset = false;
			}
			else
			if (c == '>' && !subset)
			{
				break;
			}
		}

		char[] b = buf;
		int s = pos + 1;
		consume(k + 1);
		// The callback gets the text between '<' and '>', such as "!DOCTYPE html".
		cb.startElement(this, b, s, k - 1, 0, false);
		return true;
	}

	/** Processing instructions; their pseudo attributes are parsed like a tag's. */
	private boolean pi() throws IOException
	{
		int e = tagEndOrRecover(2);
		if (e < 0)
		{
			return dropRest();
		}

		char[] b = buf;
		int s = pos + 2;
		int limit = pos + e;
		// The '?' of the closing "?>" is left out of the attributes.
		if (limit > s && b[limit - 1] == '?')
		{
			--limit;
		}

		int ne = s;
		while (ne < limit && !isWhite(b[ne]) && b[ne] != '?')
		{
			++ne;
		}

		consume(e + 1);
		if (ne == s)
		{
			return true;
		}

		if (ne - s == 3 && new String(b, s, 3).equalsIgnoreCase("xml"))
		{
			// XML mode stays on for the rest of this lexer's input; after it, title and textarea
			// are no longer raw text.
			xmlMode = true;
		}

		attributes(b, ne, limit);
		// The name is passed from the '?', so the callback sees "?xml".
		cb.startElement(this, b, s - 1, ne - s + 1, 0, false);
		return true;
	}

	/** At the end of complete input, an unclosed token is dropped; else it waits for more. */
	private boolean dropRest()
	{
		if (!fin)
		{
			return false;
		}

		consume(end - pos);
		return true;
	}

	/**
	 * Hands the attributes in b[i..limit) to the callback, name then decoded value in tmp.
	 * Returns true for a self-closing tag ("/" before "&gt;").
	 */
	private boolean attributes(char[] b, int i, int limit)
	{
		boolean single = false;
		while (true)
		{
			while (i < limit && isWhite(b[i]))
			{
				++i;
			}

			if (i >= limit)
			{
				return single;
			}

			if (b[i] == '/')
			{
				// A '/' makes the tag self-closing only as its last char; "<a / href=x>" is not
				// self-closing.
				single = (++i == limit);
				continue;
			}

			single = false;
			int ks = i;
			// A '/' right before the end ends the name: "<input disabled/>" gives "disabled" and
			// then the self-closing slash.
			while (i < limit && !isWhite(b[i]) && b[i] != '=' && !(b[i] == '/' && i + 1 == limit))
			{
				++i;
			}

			if (i == ks)
			{
				// a stray '='
				++i;
				continue;
			}

			int kl = i - ks;
			while (i < limit && isWhite(b[i]))
			{
				++i;
			}

			int vs = -1, vl = 0;
			if (i < limit && b[i] == '=')
			{
				++i;
				while (i < limit && isWhite(b[i]))
				{
					++i;
				}

				if (i < limit && (b[i] == '"' || b[i] == '\''))
				{
					char q = b[i++];
					vs = i;
					while (i < limit && b[i] != q)
					{
						++i;
					}

					vl = i - vs;
					if (i < limit)
					{
						++i;
					}
				}
				else
				{
					vs = i;
					while (i < limit && !isWhite(b[i]))
					{
						++i;
					}

					vl = i - vs;
				}
			}
			else
			{
				// no value: the name stands for it
				vs = ks;
				vl = kl;
			}

			// the name goes to tmp[0..kl), the decoded value behind it
			char[] t = tmp;
			if (t.length < kl + vl)
			{
				t = tmp = new char[kl + vl + 64];
			}

			System.arraycopy(b, ks, t, 0, kl);
			int colon = 0;
			while (colon < kl && t[colon] != ':')
			{
				++colon;
			}

			// The prefix is only set when ':' is neither first nor last: "xml:lang" gives 4, ":a"
			// and "a:" give 0.
			int prefix = (colon > 0 && colon < kl - 1) ? colon + 1 : 0;
			if (vs == ks)
			{
				cb.elementAttribute(t, 0, kl, prefix, 0, kl);
			}
			else
			{
				// The value is decoded right after the name in tmp; kl + vl is enough, as decoding
				// never makes text longer.
				int n = decodeTo(b, vs, vl, true, t, kl);
				cb.elementAttribute(t, 0, kl, prefix, kl, n);
			}
		}
	}

	private static int nameEnd(char[] b, int i, int limit)
	{
		while (i < limit && !isWhite(b[i]) && b[i] != '/' && b[i] != '>')
		{
			++i;
		}

		return i;
	}

	/** Length of a namespace prefix with its ':' ("svg:" for "svg:rect"), 0 if none. */
	private static int qualifier(char[] b, int s, int e)
	{
		// The ':' needs at least one char on each side.
		for (int i = s + 1; i < e - 1; ++i)
		{
			if (b[i] == ':')
			{
				return i - s + 1;
			}
		}

		return 0;
	}

	private static boolean isWhite(char c)
	{
		return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
	}

	private static boolean isNameStart(char c)
	{
		return Character.isLetter(c) || c == '_' || c == ':';
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// entities

	/** Decodes src[s..s+len) into tmp, returning the decoded length (never more than len). */
	private int decode(char[] src, int s, int len, boolean attr)
	{
		if (tmp.length < len)
		{
			tmp = new char[len + 64];
		}

		return decodeTo(src, s, len, attr, tmp, 0);
	}

	/**
	 * &amp;name; from the table, &amp;#n; and &amp;#xh;. The ';' may be left out, except in an
	 * attribute value where the name is followed by '=' (a URL query). Unknown ones stay as they
	 * are.
	 */
	private static int decodeTo(char[] src, int s, int len, boolean attr, char[] out, int o)
	{
		int o0 = o;
		int lim = s + len;
		int i = s;
		while (i < lim)
		{
			char c = src[i];
			if (c != '&')
			{
				out[o++] = c;
				++i;
				continue;
			}

			int j = i + 1;
			int code = -1;
			if (j < lim && src[j] == '#')
			{
				++j;
				int radix = 10;
				if (j < lim && (src[j] == 'x' || src[j] == 'X'))
				{
					radix = 16;
					++j;
				}

				int ds = j;
				long v = 0;
				int d;
				while (j < lim && (d = Character.digit(src[j], radix)) >= 0)
				{
					// Clamping at 0x110000 stops overflow on long digit runs; such a value then
					// becomes 0xfffd.
					v = Math.min(v * radix + d, 0x110000);
					++j;
				}

				if (j > ds)
				{
					code = (int)v;
					// Codes 0x80 to 0x9f are taken from the windows-1252 table.
					if (code >= 0x80 && code < 0xa0)
					{
						code = CP1252.charAt(code - 0x80);
					}
					else
					if (code == 0 || code > 0x10ffff || (code >= 0xd800 && code < 0xe000))
					{
						code = 0xfffd;
					}

					if (j < lim && src[j] == ';')
					{
						++j;
					}
				}
			}
			else
			{
				// A name is at most 32 ASCII letters and digits.
				while (j < lim && j - i <= 32 && src[j] < 128 && Character.isLetterOrDigit(src[j]))
				{
					++j;
				}

				boolean semi = j < lim && src[j] == ';';
				// In an attribute value, a name with no ';' and followed by '=' stays literal:
				// "?a=1&copy=2" keeps "&copy".
				if (j > i + 1 && (semi || !attr || j == lim || src[j] != '='))
				{
					String name = new String(src, i + 1, j - i - 1);
					Character ch = (Character)entities.get(name);
					if (ch == null)
					{
						// The exact name is tried first, then its lower case, so "&AMP" finds amp.
						ch = (Character)entities.get(name.toLowerCase());
					}

					if (ch != null)
					{
						code = ch.charValue();
						if (semi)
						{
							++j;
						}
					}
				}
			}

			if (code < 0)
			{
				// For an unknown entity only the '&' is copied, and scanning goes on at the next
				// char.
				out[o++] = '&';
				++i;
			}
			else
			{
				o += Character.toChars(code, out, o);
				i = j;
			}
		}

		return o - o0;
	}

	/** What &amp;#128; to &amp;#159; mean in pages (windows-1252). */
	private static final String CP1252 =
		"\u20ac\u0081\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u008d\u017d\u008f"
	+	"\u0090\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u009d\u017e\u0178";

	/**
	 * The HTML 4.01 entities and &amp;apos;: a number gives the code of the next name, each
	 * following name the next code.
	 */
	private static final String ENTITY_TABLE =
		"34 quot 38 amp 39 apos 60 lt 62 gt 160 nbsp iexcl cent pound curren yen brvbar sect uml copy "
	+	"ordf laquo not shy reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo "
	+	"frac14 frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute "
	+	"Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash "
	+	"Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil "
	+	"egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml "
	+	"divide oslash ugrave uacute ucirc uuml yacute thorn yuml 338 OElig oelig 352 Scaron scaron "
	+	"376 Yuml 402 fnof 710 circ 732 tilde 913 Alpha Beta Gamma Delta Epsilon Zeta Eta Theta Iota "
	+	"Kappa Lambda Mu Nu Xi Omicron Pi Rho 931 Sigma Tau Upsilon Phi Chi Psi Omega 945 alpha beta "
	+	"gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron pi rho sigmaf sigma tau "
	+	"upsilon phi chi psi omega 977 thetasym upsih 982 piv 8194 ensp emsp 8201 thinsp 8204 zwnj zwj "
	+	"lrm rlm 8211 ndash mdash 8216 lsquo rsquo sbquo 8220 ldquo rdquo bdquo 8224 dagger Dagger bull "
	+	"8230 hellip 8240 permil 8242 prime Prime 8249 lsaquo rsaquo 8254 oline 8260 frasl 8364 euro "
	+	"8465 image 8472 weierp 8476 real 8482 trade 8501 alefsym 8592 larr uarr rarr darr harr 8629 "
	+	"crarr 8656 lArr uArr rArr dArr hArr 8704 forall 8706 part exist 8709 empty 8711 nabla isin "
	+	"notin 8715 ni 8719 prod 8721 sum minus 8727 lowast 8730 radic 8733 prop infin 8736 ang 8743 "
	+	"and or cap cup int 8756 there4 8764 sim 8773 cong 8776 asymp 8800 ne equiv 8804 le ge 8834 sub "
	+	"sup nsub 8838 sube supe 8853 oplus 8855 otimes 8869 perp 8901 sdot 8968 lceil rceil lfloor "
	+	"rfloor 9001 lang rang 9674 loz 9824 spades 9827 clubs 9829 hearts diams";

	private static final Hashtable entities = new Hashtable(512);

	static
	{
		int code = 0;
		java.util.StringTokenizer st = new java.util.StringTokenizer(ENTITY_TABLE);
		while (st.hasMoreTokens())
		{
			String t = st.nextToken();
			if (Character.isDigit(t.charAt(0)))
			{
				code = Integer.parseInt(t);
			}
			else
			{
				// Each name takes the current code and the code goes up by one: "160 nbsp iexcl"
				// gives nbsp 160 and iexcl 161.
				entities.put(t, Character.valueOf((char)code++));
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////

	/** Keeps every byte read from the stream so the page can be decoded again from the start. */
	private static final class Recorder extends FilterInputStream
	{
		/**
		 * Every byte is kept for the life of the lexer, so memory grows with the page.
		 */
		byte[] data = new byte[8192];
		int count;

		Recorder(InputStream in)
		{
			super(in);
		}

		private void keep(byte[] b, int off, int n)
		{
			if (count + n > data.length)
			{
				byte[] nd = new byte[Math.max(count + n, data.length * 2)];
				System.arraycopy(data, 0, nd, 0, count);
				data = nd;
			}

			System.arraycopy(b, off, data, count, n);
			count += n;
		}

		public int read() throws IOException
		{
			int c = in.read();
			if (c >= 0)
			{
				keep(new byte[] {(byte)c}, 0, 1);
			}

			return c;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			int n = in.read(b, off, len);
			if (n > 0)
			{
				keep(b, off, n);
			}

			return n;
		}

		public long skip(long n) throws IOException
		{
			return Math.max(0, read(new byte[(int)Math.min(n, 4096)]));
		}

		public boolean markSupported()
		{
			return false;
		}

		/** Reads until at least n bytes are kept or the stream ends; returns the kept bytes. */
		byte[] peek(int n) throws IOException
		{
			byte[] b = new byte[n];
			// read keeps what it reads, so count rises until n bytes are there or the stream ends.
			while (count < n && read(b, 0, n - count) > 0)
			{
			}

			return data;
		}

		/** The kept bytes from offset skip, then the rest of the stream. */
		InputStream replay(int skip)
		{
			// Bytes read after the replayed ones pass through this recorder and are kept too.
			return new SequenceInputStream(new ByteArrayInputStream(data, skip, count - skip), this);
		}
	}
}
