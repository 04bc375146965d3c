/*
 * Resolves an element's href and splits it into the parts scripts read as hash, host, hostname,
 * href, pathname, port, protocol and search. Each read resolves the attribute again against the
 * document, so results follow later attribute changes. The string getters return an empty string
 * instead of null when there is no URL. Script names map to ids through toDynamicId. Only href can
 * be assigned; other known names are ignored on write, and unknown ones go to the superclass.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.net.URL;

/**
 * Base class for elements with an href attribute.
 */
public class DHrefElement extends DElement {
	private static final int
		Field_hash=1,
		Field_host=2,
		Field_hostname=3,
		Field_href=4,
		Field_pathname=5,
		Field_port=6,
		Field_protocol=7,
		Field_search=8;


	protected DHrefElement(DDocument dd, int tag) {
		super(dd, tag);
	}

    private String get_href_text() {
		return getAttribute(46);
    }
    private URL get_href_url() {
        String s = get_href_text();
		return s != null ? doc.resolveURL(s) : null;
    }

    /**
     * Gives the resolved URL as text, or the raw attribute when resolution yields null. The result
     * is null only when the attribute is absent.
     */
    public String getHref () {
		URL u = get_href_url();
		return u != null ? u.toString() : get_href_text();
	}

    public void setHref (String href) {
		setAttribute (46, href);
    }

    /**
     * Makes the element convert to its href string in scripts, and to an empty string when there
     * is none.
     */
    public String script_toString (DynEnv asker) {
        return script_getHref ();
    }

    private String script_getHash () {
        URL u = get_href_url();
        // URL.getRef has no leading #, so one is added back; a URL without a fragment gives an
        // empty string.
        String r = u != null ? u.getRef() : null;
        if (r == null) {
            return "";
        }
        else {
            return "#" + r;
        }
	}

    /**
     * Unlike script_getHostname, this appends ":port" whenever the URL carries an explicit port,
     * e.g. "h:8080".
     */
    private String script_getHost () {
        URL u = get_href_url();
        String r = u != null ? u.getHost() : null;
        if (r == null) {
            return "";
        }
        else {
            int port = u.getPort();
            if (port > 0) {
                r += ":" + port;
            }
            return r;
        }
	}

    private String script_getHostname () {
        URL u = get_href_url();
        String r = u != null ? u.getHost() : null;
        if (r == null) {
            return "";
        }
        else {
            return r;
        }
	}

	private String script_getHref () {
        String r = getHref ();
        if (r == null) {
            return "";
        }
        else {
            return r;
        }
	}

    private String script_getPathname () {
        URL u = get_href_url();
        String r = u != null ? u.getFile() : null;
        if (r == null) {
            return "";
        }
        else {
            // URL.getFile includes the query, which is cut off here: /a/b.html?x=1 gives
            // /a/b.html.
            int ques = r.indexOf ('?');
            if (ques >= 0) {
                // drop query part
                r = r.substring (0, ques);
            }
            return r;
        }
	}

    private int script_getPort () {
        URL u = get_href_url();
        // URL.getPort gives -1 when the URL names no port, and -1 is also returned when there is
        // no URL.
        int port = u != null ? u.getPort() : -1;
        return port;
	}

    private String script_getProtocol () {
        URL u = get_href_url();
        String r = u != null ? u.getProtocol() : null;
        if (r == null) {
            return "";
        }
        else {
            // Adds the trailing colon, so http becomes http:.
            return r+":";
        }
	}

    private String script_getSearch () {
        URL u = get_href_url();
        String r = u != null ? u.getFile() : null;
        if (r == null) {
            return "";
        }
        else {
            // Keeps the question mark with the query: /a?x=1 gives ?x=1, and a URL without a query
            // gives an empty string.
            int ques = r.indexOf ('?');
            if (ques >= 0) {
                r = r.substring (ques);
            }
            else {
                r = "";
            }
            return r;
        }
	}

    public Object getDynamicValue(String propertyName, DynEnv asker) {
        int fid = toDynamicId (propertyName);
        if (fid < 0) {
            return asker.wrapMethod(this, propertyName);
        }
        else if (fid > 0) {
            return getDynamicValue (fid, asker);
        }
        return super.getDynamicValue(propertyName, asker);
    }

    public int setDynamicValue(String propertyName, Object value, DynEnv asker) {
        int fid = toDynamicId (propertyName);
        if (fid < 0) {
            return SETD_IGNORE;
        }
        else if (fid > 0) {
            return setDynamicValue (fid, value, asker);
        }
        return super.setDynamicValue(propertyName, value, asker);
    }

    private Object getDynamicValue (int fid, DynEnv asker) {
        switch (fid) {
            case Field_hash:     return script_getHash ();
            case Field_host:     return script_getHost ();
            case Field_hostname: return script_getHostname ();
            case Field_href:     return script_getHref ();
            case Field_pathname: return script_getPathname ();
            // Port is the only numeric part, so it is wrapped as an int for the script engine.
            case Field_port:     return asker.wrapInt( script_getPort () );
            case Field_protocol: return script_getProtocol ();
            case Field_search:   return script_getSearch ();
        }
        return null;
    }

    /**
     * Only href is writable; writes to the other URL parts are ignored and leave the attribute
     * unchanged.
     */
    private int setDynamicValue (int fid, Object value, DynEnv asker) {
        switch (fid) {
            case Field_href:
                setHref (asker.toStr (value));
                return SETD_OK;
        }
        return SETD_IGNORE;
    }

    /**
     * Narrows by length, then by the second letter, and for four-letter names with o second also
     * by the first letter, before one exact comparison. Example: port has o second and p first, so
     * it is checked against port. Unknown names give 0.
     */
    private static int toDynamicId(String name)
	{
	    int id=0;
		String test=null;
		int len = name.length ();
		switch (len) {
			case 4:
                char ch1 = name.charAt (1);
                if (ch1 == 'a') {
                    // hash
                    test = "hash";
                    id = Field_hash;
                }
                else if (ch1 == 'o') {
                    char ch0 = name.charAt (0);
                    if (ch0 == 'h') {
                        // host
                        test = "host";
                        id = Field_host;
                    }
                    else if (ch0 == 'p') {
                        // port
                        test = "port";
                        id = Field_port;
                    }
                }
                else if (ch1 == 'r') {
                    // href
                    test = "href";
                    id = Field_href;
                }
				break;

			case 6: 
                // search
                test = "search";
                id = Field_search;
                break;

			case 8: 
                ch1 = name.charAt (1);
                if (ch1 == 'a') {
                    // pathname
                    test = "pathname";
                    id = Field_pathname;
                }
                else if (ch1 == 'o') {
                    // hostname
                    test = "hostname";
                    id = Field_hostname;
                }
                else if (ch1 == 'r') {
                    // protocol
                    test = "protocol";
                    id = Field_protocol;
                }
				break;
		}
		if ((test != null) && (test == name || test.equals(name))) return id;
		return 0;
	}
}
