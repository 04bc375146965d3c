/*
 * Builds a DOM tree inside a DDocument from the callbacks of the Lex2 lexer, using HtmlDOMFixer to
 * decide where each new element or text node goes and which node stays current. Attributes arrive
 * one by one through elementAttribute and are consumed by the next startElement, while text is
 * gathered in a shared buffer and becomes one text node when the next tag arrives or the document
 * ends. Namespace declarations are kept on two stacks bound to the elements that declared them,
 * and they are popped as those elements close. Some tags trigger side effects: style sheets,
 * scripts, embedded XML, meta charset restarts, form bookkeeping and base URLs. startDocument must
 * run first, and endDocument applies the deferred event scripts and an optional XSLT transform.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.encoding.CharIO;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

/**
 * An implementation of the callback API expected by Lex.
 * emits DDocuments (DOM) with a minimal amount of massage to
 * get them into valid form.
 */
final public class DOMBuilder implements LexCallback
{
	/**
	 * Uses the document node itself as the starting node, so progress reporting stays active,
	 * since progress reports only when startNode is doc.
	 */
	public DOMBuilder(DDocument doc, ThePilot p)
	{
		//default to doc being the root node as well.
		this(doc, doc, p);
	}
	
	/**
	 * When startingNode is not doc, progress events are suppressed. A null pilot means the parse
	 * can't be stopped, no progress or title events fire and no script is evaluated.
	 */
	public DOMBuilder(DDocument doc, DNode startingNode, ThePilot p)
	{
		this.doc = doc;
		this.startNode = startingNode;
		pilot = p;
	}

	/**
	 * Without a pilot there is nobody to request a stop, so parsing always runs to the end.
	 */
	public boolean isStopRequested()
	{
		if (pilot == null)
		{
			return false;
		}
		
		return pilot.isStopRequested();
	}

	/**
	 * Reports progress only for whole-document parses that have a pilot and a base location. The
	 * new value is the file part, the bytes read and the total, e.g. "/index.html 4096 -1" when
	 * the content-length header is absent.
	 */
	public void progress(int bytesRead, ProgressDetail detail)
	{
		if (startNode != doc)
		{
			return;
		}

		if (pilot == null)
		{
			return;
		}
		
		URL url = pilot.getBaseLocation();
		if (url == null)
		{
			return;
		}

		// Looked up once and cached for the life of the builder, including across startDocument
		// restarts.
		if (totalLengthString == null)
		{
			totalLengthString = pilot.getPageInfo("content-length");
			if (totalLengthString == null)
			{
				totalLengthString = "-1";
			}
		}
		
		pilot.firePropertyChange("contentLoadingProgress", 
			detail, url.getFile() + " " + bytesRead + " " + totalLengthString);
	}

	/**
	 * Must precede every other callback, because it creates the fixer and points curNode at
	 * startNode. applyEncodingChange calls it again after clearing the document, so it resets the
	 * fixer, the pending attributes, the title flag, the current node and the default namespace.
	 */
	public void startDocument()
	{
		fixer = new HtmlDOMFixer(doc);
		numAttrs = 0;
		titleEventFired = false;
		curNode = startNode;
		defaultNamespace = doc.defaultNamespace;
	}

	public void endDocument()
	{
		// Text still buffered after the last tag would otherwise never become a node.
		if (textBufferPos > 0)
		{
			addTextNode();
		}

		curNode = null;
		curHackForm = null;

		// Runs before the fixer is dropped, because the fixer is unusable after this point until
		// startDocument is called again.
		fixer.moveIsIndexElements();
		fixer = null;

        prefixDefs.removeAllElements();
        nsDefs.removeAllElements();

		// eventScripts is a flat list of triples (target id, event name, script) pushed by
		// checkScriptEventHandler, hence the step of 3. Handlers are attached only now, once the
		// whole tree exists, so ids defined later in the page still resolve.
		for (int i = 0; i < eventScripts.size(); i+= 3)
		{
			String target = (String)eventScripts.elementAt(i + 0);
			String event = (String)eventScripts.elementAt(i + 1);
			String script = (String)eventScripts.elementAt(i + 2);

			DNode node = null;
			// "document" and "window" targets are mapped onto the body; any other target is found
			// by id, and an unknown id drops the handler silently.
			if (!(target.equals("document") || target.equals("window")))
			{
				node = (DNode)doc.getElementById(target);
			}
			else
			{
				node = doc.getDBody();
			}

			if (node != null)
			{
				// The event name is used as an HTML attribute name, e.g. a triple ("b1",
				// "onclick", "f()") sets onclick="f()" on the element whose id is b1.
				node.setDAttr(DDocument.names.getAttrId(Names.NS_HTML, event), script, false);
			}
		}

		eventScripts.removeAllElements();

		if (pilot != null)
		{
			pilot.moveToBodyTmpBodyEventHandlers();
		}

		TransformerFactory fact = DOM.getTransformerFactory();

		// With no transformer factory or no text/xsl link, no transform happens. The root is moved
		// into a fragment and the result is written back into doc. The stylesheet parser gets no
		// pilot, so it neither reports progress nor evaluates scripts. A failure is logged, and a
		// root that was moved out and not replaced goes back into doc, in its own namespace.
		DElement root = null;
		int rootNamespace = doc.defaultNamespace;
		if (xsltSheet != null && fact != null)
		try
		{
			URL styleURL = doc.resolveURL(xsltSheet);
			// The stylesheet is fetched and fully parsed into its own DDocument before the source
			// tree is detached, so a fetch or parse error leaves doc untouched.
			Reader styleReader = new InputStreamReader(styleURL.openStream());
			DDocument styleDoc = DOM.getInstance().createDDocument(false);
			DOMBuilder styleBuilder = new DOMBuilder(styleDoc, null);
			Lex2 styleLex = new Lex2(styleBuilder);
			styleLex.setReader(styleReader);
			styleLex.parse();
			styleReader.close();

			Transformer trans = fact.createTransformer();

			root = (DElement)doc.getDocumentElement();
			// The root must leave doc before it can be appended to the fragment that the
			// transformer reads.
			doc.removeChild(root);

			DNode docFrag = (DNode)doc.createDocumentFragment();
			docFrag.appendChild(root);
			doc.defaultNamespace = Names.NS_HTML;

			trans.transform(docFrag, styleDoc, doc);

			if (doc != null)
			{
				if (doc.pilot != null)
				{
					doc.pilot.refresh();
				}
			}
		}
		catch (Exception xe)
		{
			if (root != null && doc.getDocumentElement() == null)
			{
				doc.defaultNamespace = rootNamespace;
				doc.appendChild(root);
			}
			if(Debug.ex)
			{
				Debug.ex(xe);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	//implements LexCallback
	public void documentCharset(String charset)
	{
		//only the first charset directive we receive will be honored.
		doc.setDefaultCharset(charset);
		// Setting this flag stops any later meta tag from triggering an encoding restart.
		encodingChanged = true;
	}

	/**
	 * Raw bodies of style, script and embedded XML are copied verbatim with no whitespace folding;
	 * addTextNode turns them into a node at the next tag.
	 */
	public void cdataBody(char[] txt, int start, int len)
	{
        appendChars(txt, start, len);
	}

	/**
	 * The pre and textarea flags are set in startElement and cleared in endElement; each appender
	 * writes into textBuffer, which becomes a single text node at the next tag.
	 */
	public void textCharacters(char[] txt, int start, int len)
	{
		if (isPre)
		{
			appendPreText(txt, start, len);
		}
		else
		if (isTextArea)
		{
			appendTextAreaText(txt, start, len);
		}
		else
		{
			appendDefaultText(txt, start, len);
		}
	}

	/**
	 * Flushes text, skips comments, acts on xml-stylesheet declarations, resolves the namespace
	 * and tag id, and drops unknown tags. It then creates the element with the attributes gathered
	 * by elementAttribute, inserts it through the fixer and runs per-tag actions. numAttrs is
	 * reset on every exit so attributes never leak into the next tag.
	 */
	public void startElement(Lex2 lex, char[] entireTagWithAttrs, int tagStart, int tagLength, int qualifierLength, boolean isSingle)
	{
		// Pending text has to be flushed first so that it lands under the node that was current
		// before this tag.
		if (textBufferPos > 0)
		{
			addTextNode();
		}

		if (entireTagWithAttrs[tagStart] == '!')
		{
			//comment.
			numAttrs = 0;
			return;
		}
		else
		if (entireTagWithAttrs[tagStart] == '?')
		{
			//decl.
			String tagString = new String(entireTagWithAttrs, tagStart + 1, tagLength - 1);

			// xml-stylesheet is the only declaration acted on; its pseudo-attributes reach this
			// method through elementAttribute like ordinary attributes.
			if (tagString.equalsIgnoreCase("xml-stylesheet"))
			{
				String href = null;
				String type = null;
				String media = null;
				for (int i = 0; i < numAttrs; ++i)
				{
					if (attrNames[i].equals("href"))
					{
						href = attrValues[i];
					}
					else
					if (attrNames[i].equals("type"))
					{
						type = attrValues[i];
					}
					else
					if (attrNames[i].equals("media"))
					{
						media = attrValues[i];
					}
				}

				if (href != null)
				{
					linkStyleSheet(lex, href, type, media, null, doc);
				}
			}

			numAttrs = 0;
			return;
		}
		else
		{
			//collect namespace prefix definitions.

			if (isXmlnsPending)
			{
				for (int i = 0; i < numAttrs; ++i)
				{
					String attrName = attrNames[i];
					if (!attrName.startsWith("xmlns"))
					{
						continue;
					}

					int colon = attrName.indexOf(':');
					if (colon < 0)
					{
						int ns = DDocument.names.getNamespace(attrValues[i]);
						if (ns >= 0)
						{
							defaultNamespace = ns;
							NSEntry e = new NSEntry(null, ns, null);
							nsDefs.push(e);
						}
					}
					else
					{
						int ns = DDocument.names.getNamespace(attrValues[i]);
						if (ns >= 0)
						{
							NSEntry e = new NSEntry(null, ns, attrName.substring(colon + 1));
							prefixDefs.push(e);
						}
					}
				}
			}

			// qualifierLength counts the prefix and its colon, e.g. for "svg:rect" it is 4, the
			// colon sits at tagStart+3 and the prefix is "svg". An unbound prefix drops the whole
			// tag.
			int ns = defaultNamespace;
			if (qualifierLength > 0)
			{
				int colon = tagStart + qualifierLength - 1;
				ns = getNamespaceFromPrefix(new String(entireTagWithAttrs, tagStart, colon - tagStart));
				if (ns < 0)
				{
					isXmlnsPending = false;
					numAttrs = 0;
					return;
				}
			}

			// When chars 0–3 spell "item" and char 5 is 't' or 'b', the tag name is uppercased in
			// place in the lexer's buffer and looked up in a separate namespace that is found by a
			// fixed name.
			if (tagLength >= 8)
			{
				if (entireTagWithAttrs[tagStart + 0] == 'i' && entireTagWithAttrs[tagStart + 1] == 't'
				&&	entireTagWithAttrs[tagStart + 2] == 'e' && entireTagWithAttrs[tagStart + 3] == 'm'
				&&	(entireTagWithAttrs[tagStart + 5] == 't' || entireTagWithAttrs[tagStart + 5] == 'b'))
				{
					String uppers = new String(entireTagWithAttrs, tagStart, tagLength);
					uppers.toUpperCase().getChars(0, tagLength, entireTagWithAttrs, tagStart);
					ns = DDocument.names.getNamespace("a_b_c_d");
				}
			}

			// The lookup uses the local name after the prefix; a negative id means the tag is
			// unknown, and it is dropped together with its attributes.
			int tagId = DDocument.names.getTagId(ns, entireTagWithAttrs,
				tagStart + qualifierLength, tagLength - qualifierLength);
			if (tagId < 0)
			{
				isXmlnsPending = false;
				numAttrs = 0;
				return;
			}

			// A tag with id 14 sets spaceAdded, so leading whitespace of the text that follows it
			// produces no space.
			if (tagId == 14)
			{
				spaceAdded = true;
			}

			//not sure I can drop forms in form's, but it seems so.
			if (tagId == 32 && curHackForm != null)
			{
				isXmlnsPending = false;
				numAttrs = 0;
				return;
			}

			//new element.
			DElement domNode = doc.createElement(tagId);

			// Prefixed elements keep their full qualified name, e.g. "svg:rect".
			if (qualifierLength > 0)
			{
				domNode.qname = new String(entireTagWithAttrs, tagStart, tagLength);
			}

			if (numAttrs > attrIds.length)
			{
				attrIds = new int[attrNames.length];
			}

			// The entries pushed for this tag are the ones on top that still have a null node.
			// Each loop walks down from the top and stops at the first bound entry, so enclosing
			// scopes are untouched.
			if (isXmlnsPending)
			{
				isXmlnsPending = false;

				//move all outstanding namespace declarations up to the
				//freshly created element node.
				for (int i = nsDefs.size() - 1; i >= 0; --i)
				{
					NSEntry e = (NSEntry)nsDefs.elementAt(i);
					if (e.node != null)
					{
						break;
					}

					e.node = domNode;
				}

				for (int i = prefixDefs.size() - 1; i >= 0; --i)
				{
					NSEntry e = (NSEntry)prefixDefs.elementAt(i);
					if (e.node != null)
					{
						break;
					}

					e.node = domNode;
				}

				int numGoodAttrs = 0;
				Names names = DDocument.names;
				// An unprefixed attribute takes the element's namespace. A prefixed one takes its
				// prefix's namespace, or NS_NONE when the prefix is unbound, and is looked up by
				// its full name including the prefix.
				for (int i = 0; i < numAttrs; ++i)
				{
					String attrName = attrNames[i];
					int colon = attrName.indexOf(':');

					if (colon < 0)
					{
						attrIds[numGoodAttrs] = names.getAttrId(ns, attrName);
					}
					else
					{
						int prefixNs = Names.NS_NONE;
						int entNs = getNamespaceFromPrefix(attrName.substring(0, colon));
						if (entNs >= 0)
						{
							prefixNs = entNs;
						}

						attrIds[numGoodAttrs] = names.getAttrId(prefixNs, attrName);
					}

					if (numGoodAttrs != i)
					{
						attrValues[numGoodAttrs] = attrValues[i];
					}

					++numGoodAttrs;
				}

				numAttrs = numGoodAttrs;
			}
			else
			{
				for (int i = 0; i < numAttrs; ++i)
				{
					attrIds[i] = DDocument.names.getAttrId(ns, attrNames[i]);
				}
			}

			// attrIds and attrValues are reused buffers; only the first numAttrs slots are
			// meaningful.
			domNode.setAttributes(attrIds, attrValues, numAttrs);
			numAttrs = 0;

			// The fixer returns the node that becomes current, which need not be domNode.
			curNode = fixer.addChildNode(curNode, domNode);

			// For a self-closing tag such as "<x/>", if the element itself became current, step
			// back to its parent so nothing nests inside it.
			if (isSingle && curNode != null)
			{
				if (curNode.getNameId() == tagId)
				{
					curNode = curNode.getParentDNode();
				}
			}

			// An element that does not stay open has its namespace entries popped right away,
			// which restores defaultNamespace for its siblings.
			if (curNode != domNode)
			{
				closeNamespaces(domNode, curNode);
			}

			//handle default actions
			switch (tagId)
			{
				case 13: // body
					doc.validateBodyAttrs();
				break;

				case 34: // frameset
					doc.isFrameset = true;
				break;

				// For tag id 45, a name starting with 'e' or 'E' is never left open. Any other
				// non-self-closing tag with this id raises iframeNesting, which makes
				// shouldIgnoreScripts true until checkClosing sees the matching end tag.
				case 45:
					if (entireTagWithAttrs[tagStart] == 'e'
					||	entireTagWithAttrs[tagStart] == 'E')
					{
						if (curNode == domNode)
						{
							curNode = domNode.getParentDNode();
						}
					}
					else
					if (!isSingle)
					{
						++iframeNesting;
					}
				break;

				case 8: // base
				{
					// A new base URL is resolved against the current one and affects every later
					// resolveURL call, including links, scripts and embedded XML.
					String href = domNode.getAttribute(46);
					String target = domNode.getAttribute(108);
					if (href != null)
					{
						URL fullURL = doc.resolveURL(href);
						doc.setBaseURL(fullURL);
					}

					if (target != null)
					{
						doc.setBaseTarget(target);
					}
				}
				break;

				case 76: // style
					// Makes the lexer deliver the style body through cdataBody; addTextNode then
					// parses it as CSS.
					lex.reqCdata();
				break;

				case 70: // script
				{
					// In ignored contexts the body is still lexed raw, so markup inside it is not
					// parsed as tags; only the language choice and the external load are skipped.
					// A missing or empty language, "language" and "liveScript" become
					// "ECMAScript", vbscript turns on allowNoScript in the fixer, and any other
					// value is kept as is.
					if (!shouldIgnoreScripts())
					{
						//allow "vbscript" type.
						scriptLanguage = domNode.getAttribute(54);
						boolean allowNoScript = false;
						if (scriptLanguage == null || scriptLanguage.length() == 0 )
						{
							scriptLanguage = "ECMAScript";
						}
						else
						if (scriptLanguage.equals("language")
						||	scriptLanguage.equals("liveScript"))
						{
							scriptLanguage = "ECMAScript";
						}
						else
						if (scriptLanguage.equalsIgnoreCase("vbscript"))
						{
							allowNoScript = true;
						}

						fixer.setAllowNoScript(allowNoScript);

						// A self-closing script has no end tag, so its external source can only be
						// loaded here.
						if (isSingle)
						{
							loadIfGivenExternalScript(domNode);
						}
					}
					
					if (!isSingle)
					{
						// The lexer's line number at the start of the body is passed to
						// doScriptEval when the script is evaluated.
						cdataStartLine = lex.lineNumber;
						lex.reqScriptCdata();
					}
				}
				break;

				case 94: // xml
				{
					// A self-closing xml element loads its external source now; otherwise the
					// lexer collects the embedded XML, which is parsed at the end tag.
					if (isSingle)
					{
						loadIfGivenExternalXML((DXmlElement)domNode);
					}
					else
					{
						lex.reqEmbeddedXml();
					}
				}
				break;

				case 15:
				case 47:
				{
					// While a form is open, elements with ids 15, 47 and 71 and textarea elements
					// are registered with it. A form that has no parent is inserted into the
					// parent of the first such element, just before it.
					if (curHackForm != null)
					{
						curHackForm.addHackElement(domNode);
						if (curHackForm.getParentNode() == null)
						{
							if (domNode.getParentNode() != null)
							{
								domNode.getParentNode().insertBefore(curHackForm, domNode);
							}
						}
					}
				}
				break;

				case 54: // link
				{
					String rel = domNode.getAttribute(90);
					String refStr = domNode.getAttribute(46);
					String type = domNode.getAttribute(111);

					// Needs both attributes and rel "stylesheet" in any case; linkStyleSheet then
					// filters by type.
					if (rel != null && refStr != null && rel.equalsIgnoreCase("stylesheet"))
					{
						linkStyleSheet(lex, refStr, type, domNode.getAttribute(60), domNode.getAttribute(110), domNode);
					}
				}
				break;

				case 57: // meta
				{
					// Only the first charset is applied, and documentCharset also blocks it. After
					// a successful restart the rest of this tag is skipped, because the document
					// it belonged to has just been cleared.
					String charset = domNode.getAttribute("charset");
					if (charset != null)
					{
						if (!encodingChanged)
						{
							encodingChanged = true;

							if (applyEncodingChange(charset, lex))
							{
								return;
							}
						}
					}

					String httpEquiv = domNode.getAttribute(49);
					String content = domNode.getAttribute(31);
					if (httpEquiv != null && content != null)
					{
						if (httpEquiv.equalsIgnoreCase("content-type"))
						{
							// For content "text/html; charset=utf-8", spot finds "charset", then
							// the '=' after it, and "utf-8" is applied; content that begins with
							// "charset" is not matched, since spot must be above 0.
							int spot = content.toLowerCase().indexOf("charset");

							if (spot > 0 && !encodingChanged)
							{
								encodingChanged = true;

								spot = content.indexOf('=', spot);

								if (spot > 0)
								{
									if (applyEncodingChange(content.substring(spot + 1).trim(), lex))
									{
										return;
									}
								}
							}
						}
						else
						if (httpEquiv.equalsIgnoreCase("set-cookie"))
						{
							doc.setCookie(content);
						}
					}
				}
				break;

				case 66: // pre
					// preJustStarted makes appendPreText drop a newline that comes first in the
					// body.
					isPre = true;
					preJustStarted = true;
				break;

				case 82: // textarea
					isTextArea = true;
					textAreaJustStarted = true;

					if (curHackForm != null)
					{
						curHackForm.addHackElement(domNode);
						if (curHackForm.getParentNode() == null)
						{
							if (domNode.getParentNode() != null)
							{
								domNode.getParentNode().insertBefore(curHackForm, domNode);
							}
						}
					}

				break;

				case 46:
				{
					// Clearing spaceAdded lets leading whitespace of the next text emit a space.
					spaceAdded = false;
				}
				break;

				case 71:
				{
					if (curHackForm != null)
					{
						curHackForm.addHackElement(domNode);
						if (curHackForm.getParentNode() == null)
						{
							if (domNode.getParentNode() != null)
							{
								domNode.getParentNode().insertBefore(curHackForm, domNode);
							}
						}
					}
				}
				break;

				case 32: // form
					// The form stays current until its end tag, so inner forms are dropped and
					// later elements are registered with it.
					curHackForm = (DFormElement)domNode;
				break;

				default:
				break;
			}
		}
	}

	/**
	 * Asks the lexer to reread the input in the new charset. If it can, the tree built so far is
	 * cleared and parsing restarts through startDocument, and true tells the caller to stop
	 * handling the tag; if it can't, parsing goes on in the old encoding.
	 */
	private boolean applyEncodingChange(String charset, Lex2 lex)
	{
		boolean handledInFastInputStream = lex.applyEncodingChange(charset);
		if (handledInFastInputStream)
		{
			doc.clear();
			doc.setUnresolvedCharset(charset);
			doc.setDefaultCharset(charset);
			startDocument();
		}

		return handledInFastInputStream;
	}

	/**
	 * Called once per attribute, before the startElement of its tag, and stores the name and value
	 * in parallel arrays. Namespace processing is flagged for a prefixed name or a name longer
	 * than 3 chars starting with "xml". The arrays double when full, e.g. from 50 to 100.
	 */
	public void elementAttribute(char[] array, int keyStart, int keyLength, int qualifierLength, int valueStart, int valueLength)
	{
		//Just save these into member variables.

		if (qualifierLength > 0)
		{
			isXmlnsPending = true;
		}
		else
		if (keyLength > 3 && array[keyStart] == 'x' && array[keyStart + 1] == 'm' && array[keyStart + 2] == 'l')
		{
			isXmlnsPending = true;
		}

		String keyString = new String(array, keyStart, keyLength);
		String valueString = new String(array, valueStart, valueLength);

		// A valueless attribute arrives with keyStart equal to valueStart.
		if (keyStart == valueStart && keyString.equalsIgnoreCase("value"))
		{
			//Lex2 fakes the value of tags with no values...
			// value="value".  This is bad for inputs, so skip it.

			return;
		}

		int capacity = attrNames.length;

		if (numAttrs == capacity)
		{
			String[] newNames = new String[capacity * 2];
			System.arraycopy(attrNames, 0, newNames, 0, capacity);
			attrNames = newNames;

			String[] newValues = new String[capacity * 2];
			System.arraycopy(attrValues, 0, newValues, 0, capacity);
			attrValues = newValues;
		}

		attrNames[numAttrs] = keyString;
		attrValues[numAttrs] = valueString;
		++numAttrs;
	}

	/**
	 * Flushes text, resolves the tag id, runs per-tag close actions, closes elements through
	 * checkClosing and only then evaluates a script, so curNode is back at the script's parent
	 * when the script runs.
	 */
	public void endElement(Lex2 lex, char[] entireTagWithAttrs, int tagStart, int tagLength, int qualifierLength)
	{
		if (textBufferPos > 0)
		{
			addTextNode();
		}

		int ns = defaultNamespace;
		if (qualifierLength > 0)
		{
			int colon = tagStart + qualifierLength - 1;
			ns = getNamespaceFromPrefix(new String(entireTagWithAttrs, tagStart, colon - tagStart));

			if (ns < 0)
			{
				return;
			}
		}

		int tagId = DDocument.names.getTagId(ns, entireTagWithAttrs,
			tagStart + qualifierLength, tagLength - qualifierLength);

		// When the fixer has recorded a misplaced title, this end tag only clears that record;
		// nothing is closed and no title event fires.
		if (tagId == 86
		&&	fixer.parentOfIllegalTitleNode != null)
		{
			fixer.parentOfIllegalTitleNode = null;
			return;
		}

		if (tagId < 0)
		{
			return;
		}

		// handle special local closing cases.
		String script = null;
		DElement scriptElement = null;

		switch (tagId)
		{
			case 86: // title
				if (pilot != null)
				{
					// The title event fires at most once per startDocument.
					if (!titleEventFired)
					{
						pilot.firePropertyChange("title", null, doc.getTitle());
						titleEventFired = true;
					}

				}
			break;

			case 45:
			{
				DElement curElement = (DElement)curNode;
			}
			break;

			case 94: // xml
			{
				// An external source attribute takes priority; otherwise the body saved by
				// addTextNode is parsed. xmlBody is cleared either way so it can't leak into the
				// next xml element.
				if (curNode != null
				&&	curNode.tagId == 94)
				{
					DXmlElement curElement = (DXmlElement)curNode;
					if (!loadIfGivenExternalXML(curElement))
					{
						if (xmlBody != null)
						{
							DDocument xmlDoc =
								DOM.getInstance().parseEmbeddedDocumentFromString(xmlBody);
							if (xmlDoc != null)
							{
								curElement.setGeneratedDocument(xmlDoc);
							}
						}
					}
				}

				xmlBody = null;
			}
			break;

			case 70: // script
			{
				// The body is kept only if the script element is still current; scriptBody is
				// always cleared.
				if (!shouldIgnoreScripts()
					&& curNode != null
					&& curNode.tagId == 70)
				{
					scriptElement = (DElement)curNode;
					script = scriptBody;
				}
				scriptBody = null;
			}
			break;

			case 43:
			{
				// Tag id 43 end tags are ignored while the document's default namespace is HTML.
				if (doc.defaultNamespace == Names.NS_HTML)
				{
					//ignore closing element tags.
					return;
				}
			}
			break;

			case 66: // pre
				isPre = false;
			break;

			case 79:
			{
				// When the fixer holds a hack table, tag id 79 closes it and sets curNode, and
				// checkClosing still runs afterwards.
				if (fixer.hasHackTable())
				{
					curNode = fixer.closeHackTable(false);
				}
			}
			break;

			case 82: // textarea
				isTextArea = false;
			break;

			case 81:
			{
				fixer.closeLastBreakNode();
				if (fixer.hasHackTable())
				{
					// With a hack table open and the current node not a tag-81 element, the table
					// is closed and checkClosing is skipped.
					if (curNode.getNameId() != 81)
					{
						//handle <br> </td></tr> bad closing tags.
						curNode = fixer.closeHackTable(true);
						return;
					}
				}
			}
			break;

			case 32: // form
				curHackForm = null;
			break;

			case 5: // applet
			{
				if (curNode instanceof DAppletElement)
				{
					((DAppletElement)curNode).setLoaded();
					// Bumping doc.mutation records that the tree changed once the applet is
					// loaded.
					++doc.mutation;
				}
			}
			break;

			default:
			break;
		}

		// The first pass skips elements marked synthetic; only when nothing matched does the
		// second pass include them.
		if (checkClosing(true, tagId) == null)
		{
			//check in validated tags...this is for bullshit like <br></td></tr>.
			checkClosing(false, tagId);
		}

		if (scriptElement != null && pilot != null)
		{
			// A src attribute wins over the inline body. Scripts carrying both attribute 120 and
			// attribute 41 are queued for endDocument instead of being run now.
			if (!loadIfGivenExternalScript(scriptElement))
			{
				if (script != null)
				{
					String cleanScript = cleanupScript(script);
					if (!checkScriptEventHandler(scriptElement, cleanScript))
					{
						URL baseURL = doc.getBaseURL();
						String baseURLString = (baseURL != null ? baseURL.toString() : "");
						pilot.doScriptEval(scriptLanguage, cleanScript, baseURLString, cdataStartLine);
					}
				}
			}
		}
	}

	/**
	 * The source comes from attribute 102, falling back to 90. It returns true whenever a source
	 * exists, even if the URL can't be resolved or loading fails, so the caller never falls back
	 * to the inline body.
	 */
	private boolean loadIfGivenExternalXML(DXmlElement element)
	{
		DDocument xmlDoc = null;
		String src = element.getAttribute(102);
		if (src == null)
		{
			src = element.getAttribute(90);
		}

		if (src != null)
		{
			URL url = doc.resolveURL(src);
			if (url != null)
			{
				try
				{
					Reader r = CharIO.createURLReader(url);
					try
					{
						xmlDoc = DOM.getInstance().parseEmbeddedDocumentFromReader(r);
					}
					finally
					{
						r.close();
					}
				}
				catch (IOException io)
				{
					if (Debug.ex)
					{
						Debug.ex(io);
					}
				}

				if (xmlDoc != null)
				{
					element.setGeneratedDocument(xmlDoc);
				}
			}

			return true;
		}

		return false;
	}

	private boolean loadIfGivenExternalScript(DElement element)
	{
		String src = element.getAttribute(102);
		if (src == null)
		{
			return false;
		}
		else
		{
			//load external script from remote location.
			URL url = doc.resolveURL(src);
			if (url != null)
			{
				String data = loadDataOrNull(url);
				if (data != null && pilot != null
					&& !checkScriptEventHandler(element, data))
				{
					pilot.doScriptEval(scriptLanguage, data, url.toString(), 0);
				}
			}

			return true;
		}
	}

	/**
	 * Strips a trailing "-->": "  a();-->  " becomes "a();". Without that suffix the original,
	 * untrimmed text is returned.
	 */
	private String cleanupScript(String script)
	{
		String trimmedScript = script.trim();
		if (trimmedScript.endsWith("-->")) {
			script = trimmedScript.substring(0, trimmedScript.length() - 3);
		}
		return script;
	}
	
	/**
	 * When both attribute 120 and attribute 41 are present, pushes one triple for endDocument and
	 * returns true; otherwise returns false.
	 */
	private boolean checkScriptEventHandler(DElement element, String data)
	{
		String evtName = element.getAttribute(120);
		String evtId = element.getAttribute(41);
		if (evtId != null && evtName != null)
		{
			eventScripts.addElement(evtId);
			eventScripts.addElement(evtName);
			eventScripts.addElement(data);

			return true;
		}

		return false;
	}

	/**
	 * Walks up from curNode, skipping non-elements and, when checkValidated is set, synthetic
	 * elements. On a match by id or by fixer synonym, curNode moves to the match's parent,
	 * namespaces are closed and the match is returned. With "<b><i>" open, "</b>" visits i,
	 * continues only if canCloseNodeWith(i, b) allows it, and then matches b. A refusal or
	 * reaching the top returns null with nothing closed.
	 */
	DNode checkClosing(boolean checkValidated, int closingTagId)
	{
		DNode node = curNode;
		while (node != null)
		{
			if (!(node instanceof DElement))
			{
				node = node.getParentDNode();
				continue;
			}

			DElement el = (DElement)node;
			if (checkValidated && el.getSynthetic())
			{
				node = node.getParentDNode();
				continue;
			}

			if (el.tagId == closingTagId
				|| fixer.tagsAreSynonymous(el, closingTagId))
			{
				//close any namespace prefixes/default def's declared here.
				DNode prev = curNode;
				curNode = el.getParentDNode();

				closeNamespaces(prev, curNode);

				//singular case for now. when close iframe (or frame).
				if (closingTagId == 45)
				{
					// The guard keeps iframeNesting from going below zero on unmatched end tags.
					if (iframeNesting != 0)
					{
						--iframeNesting;
					}
				}

				return node;
			}

			//do not explictly close any elements that are not a synonym
			//	or closed out of order.
			if (!fixer.canCloseNodeWith(node, closingTagId))
			{
				return null;
			}

			//don't recurse here.
			node = node.getParentDNode();
		}

		return node;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	
	String removeBufferedChars()
	{
		String s = new String(textBuffer, 0, textBufferPos);
		textBufferPos = 0;
		return s;
	}

	/**
	 * Whitespace is preserved in pre and textarea. If the resulting current node is a style
	 * element, its text is parsed into a stylesheet at once, with any error discarded. Script and
	 * xml text are saved for endElement, and script text only when scripts are not being ignored.
	 */
	private final void addTextNode()
	{
		final DTextNode domNode = doc.createDTextNode(
			textBuffer, 0, textBufferPos, (isPre || isTextArea));

		curNode = fixer.addChildNode(curNode, domNode);
		if (isTextArea)
		{
			if (curNode instanceof DTextAreaElement)
			{
				((DTextAreaElement)curNode).getValue();
			}
		}

		textBufferPos = 0;

		if (curNode instanceof DElement)
		{
			final DElement parentNode = (DElement)curNode;

			switch (parentNode.tagId)
			{
				case 76: // style
				{
					try
					{
						DStyleSheet sheet = DOM.getInstance().createDStyleSheet(
							doc.defaultNamespace, parentNode, null, null);

						new CSSBuilder(DDocument.names).build(sheet, 
							new CharArrayReader(domNode.text), doc.resolveURL(""));

						doc.addStyleSheet(sheet);
					}
					catch (Exception ce)
					{
					}
				}
				break;

				case 70: // script
				{
					if (!shouldIgnoreScripts())
					{
						scriptBody = domNode.getNodeValue();
					}
				}
				break;

				case 94: // xml
				{
					xmlBody = domNode.getNodeValue();
				}
				break;

				default:
				break;
			}
		}
	}

	/**
	 * Pending text shared by all appenders; textBufferPos counts the valid chars, and the buffer
	 * grows but never shrinks.
	 */
	private char[] textBuffer = new char[2048];
	private int textBufferPos = 0;

	/**
	 * Each appender writes at most the number of chars it receives, so reserving that many is
	 * enough. Growth is max(need, double), e.g. with 2048 slots, 2000 used and 100 more, the
	 * buffer becomes 4096.
	 */
	private void ensureTextBufferAppend(int additionalBytes)
	{
		int newLength = textBufferPos + additionalBytes;
		if (newLength > textBuffer.length)
		{
			int doubleCapacity = textBuffer.length * 2;
			int resizeLength = Math.max(newLength, doubleCapacity);
			char[] temp = new char[resizeLength];

			if (textBufferPos != 0)
			{
				System.arraycopy(textBuffer, 0, temp, 0, textBufferPos);
			}

			textBuffer = temp;
		}
	}

	private void appendChars(char[] data, int start, int length)
	{
		ensureTextBufferAppend(length);
		System.arraycopy(data, start, textBuffer, textBufferPos, length);
		textBufferPos += length;
	}
	
	/**
	 * Form feed becomes a newline, CR+LF or LF+CR becomes one newline and a tab becomes a space. A
	 * newline that comes first right after <pre> is dropped once, e.g. "\r\nab\tc" becomes "ab c".
	 */
	private void appendPreText(char[] ch, int start, int length)
	{
		ensureTextBufferAppend(length);
		char[] buf = textBuffer;
		char c;

		int pos = start;
		int localTextBufferPos = textBufferPos;

		while (pos < start + length)
		{
			c = ch[pos];

			if (c == '\014')
			{
				//Ox0C
				c = '\n';
			}
			else
			if (c == '\n')
			{
				//Ox0A
				if (pos < start + length - 1 && ch[pos + 1] == '\r')
				{
					++pos;
					//but treat this as a newline
				}
			}
			else
			if (c == '\r')
			{
				//0x0D
				if (pos < start + length - 1 && ch[pos + 1] == '\n')
				{
					++pos;
					//but treat this as a newline
				}

				c = '\n';
			}
			else
			if (c == '\t')
			{
				//0X09
				//treat tabs as 1 space.
				c = ' ';
			}

			++pos;

			//only add the first newline
			if (!preJustStarted
			||	(localTextBufferPos != textBufferPos)
			||	(c != '\n'))
			{
				buf[localTextBufferPos++] = c;
			}

			// The flag is cleared after the first char, so only a first newline can be dropped.
			preJustStarted = false;
		}

		textBufferPos = localTextBufferPos;
	}
	
	/**
	 * Applies the same rules as appendPreText, guarded by the textarea flag.
	 */
	private void appendTextAreaText(char[] ch, int start, int length)
	{
		ensureTextBufferAppend(length);
		char[] buf = textBuffer;
		char c;

		int pos = start;
		int localTextBufferPos = textBufferPos;

		while (pos < start + length)
		{
			c = ch[pos];

			if (c == '\014')
			{
				//Ox0C
				c = '\n';
			}
			else
			if (c == '\n')
			{
				//Ox0A
				if (pos < start + length - 1 && ch[pos + 1] == '\r')
				{
					++pos;
					//but treat this as a newline
				}
			}
			else
			if (c == '\r')
			{
				//0x0D
				if (pos < start + length - 1 && ch[pos + 1] == '\n')
				{
					++pos;
					//but treat this as a newline
				}

				c = '\n';
			}
			else
			if (c == '\t')
			{
				//0X09
				//treat tabs as 1 space.
				c = ' ';
			}

			++pos;

			//only add the first newline
			if (!textAreaJustStarted
			||	(localTextBufferPos != textBufferPos)
			||	(c != '\n'))
			{
				buf[localTextBufferPos++] = c;
			}

			textAreaJustStarted = false;
		}

		textBufferPos = localTextBufferPos;
	}

	/**
	 * Collapses each whitespace run to one space. A leading run emits a space only if spaceAdded
	 * is false and the fixer allows it under curNode. Trailing whitespace leaves one space and
	 * sets spaceAdded, e.g. "  a  b " with spaceAdded false gives " a b ".
	 */
	private void appendDefaultText(char[] ch, int start, int length)
	{
		ensureTextBufferAppend(length);
		char[] buf = textBuffer;
		char c = 0;

		int pos = start;
		int localTextBufferPos = textBufferPos;

		while (pos != start + length && isWhiteSpace(c = ch[pos]))
		{
			++pos;
		}

		if (pos != start && !spaceAdded)
		{
			if (fixer.isFirstWhitespaceAllowed(curNode))
			{
				buf[localTextBufferPos++] = ' ';
			}

			spaceAdded = true;
		}

		if (pos != start + length)
		{
			buf[localTextBufferPos++] = c;

			++pos;

			boolean isReallyLegalCharacter = true;
			while (pos != start + length)
			{
				c = ch[pos];
				if (!isReallyLegalCharacter)
				{
					if (!isWhiteSpace(c))
					{
						isReallyLegalCharacter = true;
						buf[localTextBufferPos++] = c;
					}
				}
				else
				{
					if (isWhiteSpace(c))
					{
						isReallyLegalCharacter = false;
						c = ' ';
					}

					buf[localTextBufferPos++] = c;
				}

				++pos;
			}

			spaceAdded = !isReallyLegalCharacter;
		}

		textBufferPos = localTextBufferPos;
	}

	private static boolean isWhiteSpace(int c)
	{
		// NUL counts as whitespace here as well.
		return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\014' || c == '\000';
	}

	/**
	 * Reads the whole resource, doubling the buffer when it fills, and returns null after logging
	 * an IO error.
	 */
	private String loadDataOrNull(URL url)
	{
		try
		{
			String script = null;
			Reader r = CharIO.createURLReader(url);
			try
			{
				int bytesRead = 0;
				char[] data = new char[2048];
				while (true)
				{
					int i = r.read(data, bytesRead, data.length - bytesRead);
					if (i < 0)
					{
						//done reading.
						script = new String(data, 0, bytesRead);
						break;
					}

					bytesRead += i;
					if (bytesRead == data.length)
					{
						char[] newData = new char[bytesRead * 2];
						System.arraycopy(data, 0, newData, 0, bytesRead);
						data = newData;
					}
				}
			}
			finally
			{
				r.close();
			}

			return script;
		}
		catch (IOException io)
		{
			if (Debug.ex)
			{
				Debug.ex(io);
			}
		}

		return null;
	}

	private String loadData(URL url)
		throws IOException
	{
		// Reading stops on a read result of 0 or less; an IO error propagates to the caller after
		// the reader is closed.
		int bytesRead = 0;
		int capacity = 0, length = 2048;
		char[] data = new char[length];
		Reader r = CharIO.createURLReader(url);
		try
		{
			int len = r.read(data, capacity, length - capacity);
			while (len > 0)
			{
				capacity += len;
				if (capacity == length)
				{
					char newData[] = new char[length *= 2];
					System.arraycopy(data, 0, newData, 0, capacity);
					data = newData;
				}

				len = r.read(data, capacity, length - capacity);
			}
		}
		finally
		{
			r.close();
		}

		return new String(data, 0, capacity);
	}

	/**
	 * A "text/xsl" type only records href for endDocument, where the last one recorded is used.
	 * Other types besides text/css are ignored, and a missing type counts as CSS. The sheet is
	 * fetched synchronously and discarded on an IO error.
	 */
	private void linkStyleSheet(Lex2 lex, String href, String type, String media, String title, DNode node)
	{
		if (type != null)
		{
			if (type.equalsIgnoreCase("text/xsl"))
			{
				xsltSheet = href;
				return;
			}
			else
			if (!type.equalsIgnoreCase("text/css"))
			{
				return;
			}
		}

		URL url = doc.resolveURL(href);
		if (url != null)
		{
			DStyleSheet sheet =
        DOM.getInstance().createDStyleSheet(
            doc.defaultNamespace, node, null, null);

			sheet.setHref(url.toExternalForm());
			if (node != null)
			{
				sheet.setTitle(title);
			}

			if (media != null)
			{
				sheet.getMedia().setMediaText(media);
			}

			CSSBuilder sheetBuilder = new CSSBuilder(DDocument.names);

			try
			{
				Reader r = CharIO.createURLReader(url);
				try
				{
					sheetBuilder.build(sheet, r, url);
				}
				finally
				{
					r.close();
				}
			}
			catch (IOException io)
			{
				if (Debug.ex)
				{
					Debug.ex(io);
				}

				sheet = null;
			}

			if (sheet != null)
			{
				doc.addStyleSheet(sheet);
			}
		}
	}
	
	/**
	 * Walks from prev up to but not including cur, popping the entries bound to each node from the
	 * top of both stacks. This relies on inner elements' entries sitting above outer ones.
	 * defaultNamespace then falls back to the innermost default or to the document's.
	 */
	private final void closeNamespaces(DNode prev, DNode cur)
	{
		while (prev != null && prev != cur)
		{
			//close any prefixes declared here.
			while (!prefixDefs.empty() && ((NSEntry)prefixDefs.peek()).node == prev)
			{
				prefixDefs.pop();
			}

			while (!nsDefs.empty() && ((NSEntry)nsDefs.peek()).node == prev)
			{
				nsDefs.pop();
			}

			prev = prev.getParentDNode();
		}

		if (nsDefs.empty())
		{
			defaultNamespace = doc.defaultNamespace;
		}
		else
		{
			defaultNamespace = ((NSEntry)nsDefs.peek()).nsId;
		}
	}
	
	/**
	 * "xmlns" is fixed; otherwise the topmost, i.e. innermost, binding wins, and -1 means the
	 * prefix is unbound.
	 */
	private final int getNamespaceFromPrefix(String prefix)
	{
		if ("xmlns".equals(prefix))
		{
			return Names.NS_XMLNS;
		}

		int i = prefixDefs.size() - 1;
		for (; i >= 0; --i)
		{
			NSEntry e = (NSEntry)prefixDefs.elementAt(i);
			if (e.prefix.equals(prefix))
			{
				return e.nsId;
			}
		}

		return -1;
	}
	
	/**
	 * noJS forces ignoring. Otherwise scripts are ignored under a current node with id 58 or 59,
	 * or while iframeNesting is nonzero.
	 */
	boolean shouldIgnoreScripts()
	{
		if (noJS)
		{
			return true;
		}

		boolean shouldIgnore = false;
		if (curNode != null)
		{
			int tagId = curNode.tagId;
			if (tagId == 58
				|| tagId == 59
				|| iframeNesting != 0)
			{
				shouldIgnore = true;
			}
		}

		return shouldIgnore;
	}
	
	private boolean titleEventFired;

	private DDocument doc;
	private ThePilot pilot;
	private DNode startNode;
	private DNode curNode = null;
	private HtmlDOMFixer fixer;
	/**
	 * Never reset by startDocument, so a restart caused by an encoding change can't trigger
	 * another one.
	 */
	private boolean encodingChanged = false;
	private String totalLengthString = null;

	/**
	 * True when the last emitted char was collapsible space, so the next text must not add
	 * another.
	 */
	private boolean spaceAdded = false;

	private boolean isPre = false;
	private boolean preJustStarted = false;

	private boolean isTextArea = false;
	private boolean textAreaJustStarted = false;

	/**
	 * Handoff from addTextNode to endElement for the body of the element being closed.
	 */
	private String xmlBody;
	private String scriptBody = null;

	private String scriptLanguage = null;

	/**
	 * Parallel arrays filled by elementAttribute; only indexes below numAttrs are valid.
	 */
	private int[] attrIds = new int[50];
	private String[] attrNames = new String[50];
	private String[] attrValues = new String[50];
	private int numAttrs = 0;

	/**
	 * Set when the pending attributes may declare or use namespaces.
	 */
	private boolean isXmlnsPending = false;
	private Stack prefixDefs = new Stack();
	private Stack nsDefs = new Stack();
	/**
	 * Namespace for unprefixed tags, kept in step with the top of nsDefs.
	 */
	private int defaultNamespace = Names.NS_NONE;

	private DFormElement curHackForm;
	/**
	 * Flat (target id, event name, script) triples applied in endDocument.
	 */
	private Vector eventScripts = new Vector();

	private String xsltSheet;
	/**
	 * Count of open elements with tag id 45 that disable scripts.
	 */
	private int iframeNesting;
    boolean noJS = false;

	/**
	 * A namespace binding: node stays null until startElement binds it to the declaring element,
	 * and prefix is null for default-namespace entries.
	 */
	static class NSEntry
	{
		DNode node;
		int nsId;
		String prefix;
		NSEntry(DNode n, int id, String pre)
		{
			this.node = n;
			this.nsId = id;
			this.prefix = pre;
		}
	}

	private int cdataStartLine;
}
