package ice.storm;

/**
 * Bridge between dynamic objects and the script engine. The wrap methods turn Java values into
 * script values, and the to methods convert script values back.
 */
public abstract class DynEnv {
	
    public abstract Scripter getScripter();    
        
    public Object onNotImplemented() {
    	return "[NOT_IMPLEMENTED]";
    }
    
    public abstract RuntimeException wrapException(Exception e);        
    
    public abstract Integer wrapInt(int p_int);
    
    public abstract Object wrapLong(long p_long);
    
    public abstract Object wrapDouble(double p_double);
    
    /**
     * "3.5" becomes Double 3.5, while "abc" is returned unchanged. Double.valueOf also accepts
     * surrounding spaces, "NaN" and "Infinity". A null string throws NullPointerException, which
     * is not caught.
     */
    public Object wrapDoubleOrString(String p_str) {
    	try {
			return Double.valueOf(p_str);
		} catch (NumberFormatException nff) {
		}
		return p_str;
    }
    
    public Object wrapBoolean(boolean p_boolean) {
    	return p_boolean ? Boolean.TRUE:Boolean.FALSE; 
    }
	
	public abstract Object wrapMethod(DynamicObject p_object, String p_methodName);
	
	public Object wrapStr(String p_Str) {
		return p_Str;
	}
	
	public abstract Object wrapDynamic(DynamicObject p_DynamicObject);
	
	public abstract Object wrapGeneralObject(Object p_Java);
	
	public abstract Object wrapVoid();
	
	//
	// Conversion methods prefixed with "to"
	//
	
	public abstract boolean toBoolean(Object p_o);
	public abstract double toDouble(Object p_o);
	public abstract int toInt(Object p_o);
	public abstract long toPossibleInt(Object p_o);
	public abstract int checkBound(int p_toVal, int p_loBound, int p_hiBound);
	/**
	 * The upper bound is Integer.MAX_VALUE, so in effect only the lower bound is checked.
	 */
	public final int checkBound(int p_toVal, int p_loBound) {
		return checkBound(p_toVal, p_loBound, Integer.MAX_VALUE);
	}
	/**
	 * Converts <code>p_o</code> to a <code>short</code>.
	 * This implementation uses <code>toInt()</code>, followed by 
	 * a call to <code>checkBound()</code> to check if it fits into signed 16-bit. Only
	 * then the <code>short</code> is produced.
	 */
	public final short toShort(Object p_o) {	
		// The cast relies on checkBound keeping the value within -32768..32767. Unchecked, 40000
		// would wrap to -25536.
		return (short)checkBound(toInt(p_o), Short.MIN_VALUE, Short.MAX_VALUE);
	}
	public abstract long toLong(Object p_o);
	public abstract String toStr(Object p_o);
	public abstract Object toNative(Object p_o);
	
	//
	// Conversion methods for arguments
	//
	public abstract boolean toBoolean(Object[] p_args, int p_index);
	public abstract double toDouble(Object[] p_args, int p_index);
	public abstract int toInt(Object[] p_args, int p_index);
	
	/** 
	 * Similar to <code>toShort(Object p_o)</code>, but here the <code>p_args[p_index]</code>
	 * argument is converted to a <code>short</code>.
	 */
	public final short toShort(Object[] p_args, int p_index) {
		// Same bounds rule as toShort(Object).
		return (short)checkBound(toInt(p_args, p_index), Short.MIN_VALUE, Short.MAX_VALUE);
	}
	
	public abstract long toLong(Object[] p_args, int p_index);
	public abstract String toStr(Object[] p_args, int p_index);
	public abstract Object toNative(Object[] p_args, int p_index);
	public abstract Object getRawObject(Object []p_args, int p_index);
	public abstract int nativeIndexTest(Object p_val);
	
	/**
     * Concatenates the string forms of the given items, converted with
     * <code>toStr()</code>, using a StringBuffer.
     */
    public String fuseArgsToString(Object[] args) {
    	// args must not be null. An empty array gives "".
    	int N = args.length;
    	if (N == 0) {
    		return ""; // Fast return for nothing
    	}
    	if (N == 1) {
    		return toStr(args[0]); // No need to do SB work if there is only one object!
    	}
    	StringBuffer sb = new StringBuffer();
    	for (int i=0; i != N; ++i) {
    		sb.append(toStr(args[i]));
    	}
    	return sb.toString();
    }    	
}
