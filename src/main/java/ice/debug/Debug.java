/*
 * Reads debug switches from system properties once, when the class loads, and offers static
 * helpers that write traces, stack dumps and exception reports to one shared stream. It also
 * offers assertion helpers that throw only when checking is on. The stream is System.err where the
 * file separator is "/", otherwise System.out. trace(msg) finds its caller's name by printing a
 * fresh exception's stack trace into a char buffer and parsing it line by line.
 */
package ice.debug;

import java.io.CharArrayWriter;
import java.io.PrintStream;
import java.io.PrintWriter;

public
class Debug extends RuntimeException {
    /**
     * Returns true only when file.separator is exactly "/"; a SecurityException from a restricted
     * read gives false, so output falls back to System.out.
     */
    private static final
    boolean likePosix () {
	try {
	    return "/".equals (System.getProperty ("file.separator"));
	}
	catch (SecurityException ex) {
	    return false;
	}
    }

    private static final
    String sysProperty (String property) {
	// Any RuntimeException, such as a denied property read, becomes null here, so reading a switch
	// can never abort class initialisation.
	try {
	    return System.getProperty (property);
	}
	catch (RuntimeException e) {
	    return null;
	}
    }

    private static final
    boolean debugProperty (String debug) {
	String value = sysProperty (debug);
	// Only the exact lowercase values "on", "yes" or "true" enable a switch; "TRUE", "1" or an
	// absent property all give false.
	if (value != null)
	    return value.equals ("on") || value.equals ("yes") ||
		   value.equals ("true");
	else
	    return false;
    }

    private static final
    PrintStream ps = likePosix ()? System.err : System.out;
    
    /**
     * all also turns on trace, ex and chk; the last three flags below are read only from their own
     * properties and are not affected by it.
     */
    public static final boolean all                       =
                                               debugProperty ("ice.debug.debug");
    public static final boolean trace                     = all ||
	                                       debugProperty ("ice.debug.trace");
    public static final boolean ex                        = all ||
	                                   debugProperty ("ice.debug.exception");
    public static final boolean chk                       = all ||
	                                       debugProperty ("ice.debug.check");
    public static final boolean use_base_as_location      =
	                            debugProperty ("ice.debug.use_base_as_location");
    public static final boolean verbose_toString          =
	                                debugProperty ("ice.debug.verbose_toString");
    public static final boolean ignore_window_decoration  =
					debugProperty ("ice.debug.ignore_window_decoration");
    
    static {
	// Static initialisers run in textual order, so trace and ps are already set when this check
	// executes.
	if (trace)
	    ps.println ("JVM: " + 
			sysProperty ("java.version") + ", " +
			sysProperty ("java.vendor") + ", " + 
			sysProperty ("os.name")     + ", " + 
			sysProperty ("os.version"));
    }

    /**
     * Renders the whole printStackTrace output, including the "at ..." frame lines, into a char
     * array for scanning; the flush moves buffered text into caw before it is copied.
     */
    private static final
    char[] getStackPrintout (RuntimeException e) {
	CharArrayWriter caw = new CharArrayWriter ();
	PrintWriter     pw  = new PrintWriter (caw);
	e.printStackTrace (pw);
	pw.flush ();

	return caw.toCharArray ();
    }

    /**
     * Parses one frame line in text[start, end), such as "\tat a.B.m(B.java:5)", giving result {4,
     * 9, 10, 18}: name start, '(' index, first char inside the parens, and ')' index. Returns
     * false if there is no trailing ')', if a ')' comes before the matching '(', if the name is
     * empty, or if a char other than a letter, digit, '_', '.', '<' or '>' precedes a blank.
     */
    private static final
    boolean getMethodAndSourcePositions (char[] text, int start, int end,
					 int[] result) {

	// The line end passed in includes its '\n' or '\r', which is at most ' ' and is trimmed here.
	while (start != end && text[end - 1] <= ' ') // Skip trailing blanks,
	    end--;                                   // if any...

	if (start == end || text[end - 1] != ')')    // Return false if there
	    return false;                            // is no trailing ')'...
	
	int srcEnd = end - 1;                        // Find the matching '(',
	end        = srcEnd;                         // if any...
	char ch;
	do {
	    if (start == end)
		return false;
	}
	while ((ch = text[--end]) != '(' && ch != ')');
	// Reaching another ')' before any '(' means nested parens, which is not treated as a frame
	// line.
	if (ch == ')')
	    return false;
	
	int srcStart = end;                          // position of '('
	int srcBegin = srcStart + 1;
	do {                                         // Scan back over the
	    if (start == end)                        // method name...
	    	return false;
	    // The first blank met walking back, normally the space after "at", marks where the method
	    // name starts.
	    ch = text[--end];
	    if (ch <= ' ') {
	    	start = end + 1;
		if (start == srcStart)
		    return false;

		result[0] = start;
		result[1] = srcStart;
		result[2] = srcBegin;
		result[3] = srcEnd;

		return true;
	    }
	}
	while (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') ||
	       ('0' <= ch && ch <= '9') || ch == '_' || ch == '.' ||
	       ch == '<' || ch == '>');

	return false;
    }

    /**
     * Returns the qualified method of the index-th parsable line, counting from 0, or null if
     * there are fewer. The header line "java.lang.RuntimeException" has no ')' and is skipped, and
     * with "\r\n" endings the lone '\n' forms an empty line that simply fails to parse.
     */
    private static final
    String getStackMethod (RuntimeException e, int index) {
	char[]  text   = getStackPrintout (e);
	int     end    = 0;
	int     bound  = text.length;
	int[]   ret    = new int[4];
	do {
	    int start = end;
	    int lineEnd = bound;
	    boolean done = false;
	    // end stops just past the terminator, so the next pass starts on the next line; a final
	    // line without a terminator keeps lineEnd at bound.
	    while (!done && end != bound)
		switch (text[end++]) {
		default:
		    break;
		case '\n':
		case '\r':
		    done = true;
		    lineEnd = end;
		}
	    if (getMethodAndSourcePositions (text, start, lineEnd, ret))
		if (index == 0) {
		    // Takes ret[0] up to ret[1], the method name without its "(File.java:n)" part.
		    return
			new String(text, ret[0],
				   ret[1] - ret[0]);
		}
		else
		    index--;
	}
	while (end != bound);
	return null;
    }
    
    public static void p (String s) { ps.println (s); }

    public static void println (String s) { p (s); }

    public static
    void s () { s ("STACK TRACE"); }

    public static
    void s(String msg) {
        // Prints unconditionally, unlike traceStack; msg appears as the exception message at the
        // top of the dump.
        Throwable e = new Debug (msg);
        e.fillInStackTrace ();
        e.printStackTrace (ps);
    }

    public static void stack () {
	s ();
    }

    public static void stack (String msg) {
	s (msg);
    }
    
    public static void trace (String msg) {
	if (trace) {
	    RuntimeException e = new RuntimeException ();
	    e.fillInStackTrace ();
	    // Index 0 is the frame of trace itself, so 1 picks its caller, giving output like
	    // "[pkg.Cls.caller] msg", or "[null] msg" if no frame parses.
	    String method = getStackMethod (e, 1);
	    ps.println ("[" + method + "] " + msg);
	}
    }

    public static void traceStack (String msg) {
	if (trace) {
	    Throwable e = new Debug (msg);
	    e.fillInStackTrace ();
	    e.printStackTrace (ps);
	}
    }

    public static void ex (Throwable e, String msg) {
	if (ex) {
	    ps.println (msg);
	    ps.println ("EXCEPTION: " + e);
	    e.printStackTrace (ps);
	}
    }

    public static void ex (Throwable e) {
	if (ex) {
	    ps.println ("EXCEPTION: " + e);
	    e.printStackTrace (ps);
	}
    }

    public static void chk (boolean assertion) {
	if (chk && !assertion) {
	    throw new RuntimeException ("***BUG***: SEE SOURCE FOR DETAILS");
	}
    }

    /**
     * Returns without throwing, so a caller can write "throw Debug.bug()" and the compiler treats
     * that path as ending.
     */
    public static RuntimeException bug () {
	return new RuntimeException ("***BUG***: SEE SOURCE FOR DETAILS");
    }

    public static
    void unreachable () {
	// With chk off this returns silently and execution continues past the supposedly unreachable
	// point.
	if (chk) {
	    throw new RuntimeException (
			"***BUG***: UNREACHABLE STATEMENT IS EXECUTED!");
	}
    }

    /**
     * Private, so Debug instances are created only inside s and traceStack to carry a message in a
     * stack dump.
     */
    private Debug (String msg) { super (msg); }
}
