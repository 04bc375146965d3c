package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.HashArray;

/**
 *	DynamicObject is a super class for building script wrappers.
 * 
 *	Script environment views objects as structures with named 
 *	or indexed slots.
 *	<P>
 *	Note: Slot with name of number in string form like "25"
 *	considered as item with name "25" and not as item with
 *	index 25.
 *	<P>
 *	Slots are allocated lazily, so subclasses do not store or maintain
 *	any real slots until a slot is written.
 *	<P>
 *	Here is a short description of overloadable methods:
 *	<UL>
 *	<LI><code>hasSlot()</code>
 *	<LI><code>getSlot()</code>
 *	<LI><code>getDynamicValue()/setDynamicValue()</code>
 *	<LI><code>getDynamicScopeParent()</code>
 *	<LI><code>javaReflectionTarget()</code>
 *	<LI><code>readOnlySlots()</code>
 *	<LI><code>getEnumeratableIds()</code>
 *	<LI><code>execDynamicMethod()</code>
 *	<LI><code>setScriptWrapperIfAbsent()</code>
 *	</UL>
 *
 *	Dynamic object may override <code>getDynamicScopeParent()</code>
 *	which returns the object that implements the scope semantics.
 *	Returning <code>null</code> terminates scope parent chain.
 *	<P>
 *	The <code>javaReflectionTarget()</code> serves as a hint for Java reflection 
 *	routines.
 * <P> 
 * By default, the objects of this class do not support other methods than 
 * <code>toSource()</code> and <code>toString()</code>.
 * <P> 
 * The <code>readOnlySlots()</code> call must return <code>true</code> when 
 * slot writes are to be discarded silently. 
 * <P>
 * The <code>getEnumeratableIds()</code> methods are called for the "for ( in )" 
 * statement, which allows you to give instructions which properties are 
 * enumerated by default.
 */
public class DynamicObject {
    /**
     * Return value for cases where the looked-for object was not found.
     * Equal to <code>ice.util.Defs.NOT_FOUND</code>.
     * @see Defs#NOT_FOUND
     */
    public static final Object NOT_FOUND = Defs.NOT_FOUND;

    /**
     * Property setter result for unsupported, unrecognized property name.
     */
    public static final int SETD_NOT_FOUND = 0;
    /**
     * Property setter result to signal successful value store.
     */
    public static final int SETD_OK = 1;
    /**
     * Property setter result to signal "pretended to write property":
     * the property is recognized but the store action is silently discarded.
     */
    public static final int SETD_IGNORE = 2;

    /** 
     * Object slot part, allocated lazily.
     */
	private HashArray slots;

    /**
     * Supported dynamic object custom method <code>"toSource"</code>.
     * Has ID value == -1 to distinguish it from <code>"toString"</code> 
     * @see DynamicObject#execDynamicMethod
     */    
    private static final int Method_toSource = -1;

    /**
     * Supported dynamic object custom method <code>"toString"</code>.
     * Has ID value == -2 to distinguish it from <code>"toSource"</code> 
     * @see DynamicObject#execDynamicMethod
     */        
    private static final int Method_toString = -2;
           
	/**
     * Get the object that serves as synchronization lock to protect 
     * internal script data inside the script wrapper. A <code>null</code>
     * lock means that no synchronization is needed.
	 */
	protected Object getScriptDataLock() {
        // By default the object is its own lock. Subclasses may share a lock or return null when
        // access is single-threaded.
        return this;
    }


    /**
     * Ensures that slots structure is allocated. The structure is 
     * created with the lock provided by <code>getScriptDataLock()</code>.
     */
    private HashArray ensureSlots() {
        // The field is read once into a local, then re-read under the lock, so two threads cannot
        // each create a HashArray and lose the other's writes.
        HashArray slotsl = this.slots;   
        if (slotsl == null) {
        	Object lock = getScriptDataLock();
        	if (lock == null) {
        		// The object tells that there is no synchronization is needed to access slots.
        		this.slots = slotsl = new HashArray(lock);
        	} else {
	            synchronized (lock) {
	                slotsl = this.slots;
	                if (slotsl == null) {
	                    this.slots = slotsl = new HashArray(lock);
	                }
	            }        
        	}
        }
        return slotsl;
    }
    
	/**
	 *	Returns registered native java object used for reflection,
	 *	or <code>null</code> when there is none.
     */
	public Object javaReflectionTarget() {
		return null;
	}

	/**
	 * Returns whether slot writes are to be discarded silently.
	 */
	public boolean readOnlySlots() {
		return false;
	}
	
	/**
	 * Returns whether there is some data bound to property with given name.
	 * This implementation uses only <code>getSlot()</code> call.
	 */
	public boolean hasSlot(String p_name, DynEnv p_JSEnv) {
        // The test is by identity against NOT_FOUND, so a slot holding null still counts as
        // present.
        return (NOT_FOUND != getSlot(p_name, p_JSEnv));
	}
	/**
	 * Returns a boolean answer if specified numerical slot
	 * contains data that is to be returned by 
     * <code>getSlot()</code> call.
	 */
	public boolean hasSlot(int p_index, DynEnv p_JSEnv) {
        return (NOT_FOUND != getSlot(p_index, p_JSEnv));	    
	}
    /**
     * Reads contents of a slot with specified name.
     * <P>
     * HashArray used as a state keeper for DynamicObject class implementation.
     */
	public Object getSlot(String p_name, DynEnv p_JSEnv) {
        // Reading the field into a local keeps a concurrent unlinkAllSlots() from nulling it
        // between the check and the lookup.
        HashArray slotsR = this.slots;
		if (slotsR != null) {
			HashArray.Entry E;
			if (( E = slotsR.getEntry(p_name))!=null) {
                return E.value;
			}
		}
		return NOT_FOUND;
	}
	/**
     * Reads contents of a slot with specified numerical identifier.
     * <P>
     * HashArray used as a state keeper for DynamicObject class implementation.
     */
	public Object getSlot(int p_index, DynEnv p_JSEnv) {
        HashArray slotsR = this.slots;
		if (slotsR != null) {
			HashArray.Entry E;
			if (( E = slotsR.getEntry(p_index))!=null) {
				return E.value;
			}
		}
		return NOT_FOUND;
	}
	/**
	 *  Always writes the value into the named slot.
	 */
	public void setSlot(String p_name, Object p_obj, DynEnv p_JSEnv) {
	    // Allocates storage on the first write. readOnlySlots() is not consulted here.
	    ensureSlots().setValue(p_name, p_obj);
	}
	/**
	 *  Always writes the value into the numbered slot.
	 */
	public void setSlot(int p_index, Object p_obj, DynEnv p_JSEnv) {
        ensureSlots().setValue(p_index, p_obj);
	}
	/**
	 *  Used to unlink data inside slots.
	 */
	public void deleteSlot(String p_name) {
        // Deleting never allocates. Without slots there is nothing to remove.
        HashArray slotsR = this.slots;
	    if (slotsR!=null) {	        
	        slotsR.remove(p_name);
	    }
	}
	/**
	 *  Used to unlink data inside slots.
	 */
	public void deleteSlot(int p_index) {
        HashArray slotsR = this.slots;
	    if (slotsR!=null) {	        
	        slotsR.remove(p_index);
	    }
	}
    /**
     * Atomically sets the slot named with <code>p_key</code> to the 
     * <code>p_wrapper</code>
     * if old value is <code>null</code>, or does nothing if some other object
     * has already been set there.
     * @see DynamicObject#getScriptWrapper
     * @return The value that is now stored in the named slot.
     */
    public Object setScriptWrapperIfAbsent(Object p_key, Object p_wrapper) {
        // Looking up or creating the entry, testing it and storing are done under the HashArray's
        // lock. Concurrent callers therefore all get the one wrapper that was stored first.
        HashArray slotsl = ensureSlots();
        
        synchronized (slotsl.synchronizationLock()) {
            ice.util.alg.HashArray.Entry e = slotsl.ensureEntry(p_key);
            
            if (e.value == null) {
                e.value = p_wrapper;
            }
            return e.value;
        }
    }
    /**
     * Returns the object wrapper associated with this object
     * stored with <code>p_key</code>.
     */
    public Object getScriptWrapper(Object p_key) {
        // Returns null when no slot has ever been written.
        HashArray slotsl = this.slots;
        return (slotsl != null ? slotsl.get(p_key):null);
    } 
    /**
     * Drops all slots of this object.
     */
    public void unlinkAllSlots() {
        // The next write allocates a fresh HashArray. Readers that already hold the old one keep
        // seeing its contents.
        slots=null;
    }
    
	/**
	 * Returns the object that supplies method properties for the given name.
	 * This implementation returns <code>null</code>.
	 * @see ice.storm.DynamicObject#getDynamicValue
	 * @see ice.storm.DynamicObject#setDynamicValue
	 */  
    public DynamicObject getMethodPropertySource(String p_name, DynEnv p_JSEnv) {
        return null; 
	}   
	/**
	 * Returns Scope Parent object, which is used for runtime
	 * resolution for identifiers that were not resolved to a slot.
	 */
	public Object getDynamicScopeParent() {
		return null;
	}
    
    /**
     * Length 8 plus the character at index 3 picks the only candidate: 'o' for "toSource", 't' for
     * "toString". The identity test is a fast path for the same string instance, with equals as
     * the fallback. Known names give a negative id and anything else gives 0.
     */
    private static int toDynamicId(String p_name) {
        int id = 0;
        String name = null;
        switch (p_name.length()) {
            case 8:
                switch (p_name.charAt(3)) {
                    case 'o':
                        name = "toSource";
                        id = Method_toSource;
                        break;
                    case 't':
                        name = "toString";
                        id = Method_toString;
                        break;
                }
                break;
        }
        return (name!=null && (name == p_name || name.equals(p_name))) ? id:0;	
    }
    
	/**
	 * Runs a dynamic method on the wrapped object.
	 * @param p_name is the property name.
	 * @param p_args is the array of arguments.
	 * @param p_env is the dynamic environment.
	 */    
    public Object execDynamicMethod(String p_name, Object[] p_args, DynEnv p_env) {
        int id;
        // Only negative ids are built-in methods.
        if ((id = toDynamicId(p_name))<0) {
            return execDynamicMethod(id, p_env);            
        } else {
            return NOT_FOUND;
        }
	}
    
    private Object execDynamicMethod(int p_id, DynEnv p_env) {
        if (p_id == Method_toString) {
            return script_toString(p_env);
        }
        if (p_id == Method_toSource) {
            return script_toSource(p_env);
        }
        // Unreachable, since only negative ids from toDynamicId get here.
        if (Debug.chk) {
        	Debug.unreachable();
        }
        return null;
    }
	/**
	 * Reads any supported named property from the dynamic object wrapper.
	 */
	 public Object getDynamicValue(String p_name, DynEnv p_env) {		 		
	     // Both built-ins read back as method values bound to this object.
	     switch (toDynamicId(p_name)) {
	         case Method_toString:
	         case Method_toSource:
 		         return p_env.wrapMethod(this, p_name);
	     }
         return NOT_FOUND;
	 }
    /**
     * Sets any supported named property for the script wrapper object.
     */
    public int setDynamicValue(String p_name, Object p_val, DynEnv p_env) {         
        // Writes to the built-in method names are accepted but discarded. Every other name reports
        // SETD_NOT_FOUND so subclasses can handle it.
        switch (toDynamicId(p_name)) {
            case Method_toString:                
            case Method_toSource:
                return SETD_IGNORE;
            default:
                return SETD_NOT_FOUND;
        }
    }
	protected Object script_toSource(DynEnv p_env) {
        return p_env.onNotImplemented();
	}
	public String script_toString(DynEnv p_env) {
        // Prefers the reflection target's text over the wrapper's own.
        Object javaObj = javaReflectionTarget();
        if(javaObj == null)
            javaObj = this;
        return javaObj.toString();
	}
    
    /**
     * Returns a list of objects to enumerate for the "for ( in )" loop.
     * @param p_extraSize Indicates how many leading entries to reserve in 
     * the returned array before the collected properties.
     * @return Object array of Java strings representing
     * slot names, or wrapped integers for indexed slots.
     */
	public Object[] getEnumeratableIds(DynEnv p_env, int p_extraSize) {
        // Two passes, counting then filling, keep the array exactly sized. Entries whose key is
        // neither an index nor a String are skipped in both passes, so the counts agree. With
        // p_extraSize 2 and slots "a" and 5, the result has length 4: two reserved leading
        // entries, then "a" and the wrapped 5, in getEntries() order.
        HashArray slotsl = this.slots;
        if ((slotsl != null)) {
            HashArray.Entry[] E = slotsl.getEntries();
            int Count=0;
            
            int N = E.length;
            for (int i = 0; i!= N; ++i) {
                HashArray.Entry e = E[i];
                if (e.isIndex() || (e.key() instanceof String)) {
                    ++Count;
                }
            }
            if (Count != 0) {
                Object[] RV = new Object[Count + p_extraSize];
                int pos = p_extraSize;
                for (int i = 0; i!= N; ++i) {
                    HashArray.Entry e = E[i];
                    Object enumId = null;
                    if (e.isIndex()) {
                        enumId = p_env.wrapInt(e.index());
                    } else {
                        Object k = e.key();
                        if (k instanceof String) {
                            enumId = k;
                        }
                    }
                    if (enumId != null) {
                        RV[pos++] = enumId;
                    }
                }
                return RV;
            }
        }
        // With no slots, or none enumerable, only the reserved leading entries are returned.
        return Defs.newObjectArray(p_extraSize);
	}
    
}
