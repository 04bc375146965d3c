package ice.storm;

/**
 * Script view of a node list or collection: indexed slots are the items, named slots the items
 * with that name or id, plus "length" and the methods "item", "namedItem" and "tags".
 */
public abstract class DynamicList extends DynamicObject {

	public abstract int getLength();

	/** The item at the index, or null. */
	protected abstract Object script_item(int index, DynEnv env);

	/** The item (or list of items) with the name or id, or null; a list of unnamed items has none. */
	protected Object script_namedItem(String name, DynEnv env) {
		return null;
	}

	/** The items with the tag name; NOT_FOUND where a list has no such method. */
	protected Object script_tags(String name, DynEnv env) {
		return NOT_FOUND;
	}

	public Object getSlot(int index, DynEnv env) {
		Object item = script_item(index, env);
		// A null item falls back to the ordinary slots, so an index past the end reads like any
		// other missing slot.
		return (item != null) ? item : super.getSlot(index, env);
	}

	public Object getSlot(String name, DynEnv env) {
		Object item = script_namedItem(name, env);
		// Named items shadow ordinary slots of the same name. The lookup goes on to the ordinary
		// slots only when no item matches.
		return (item != null) ? item : super.getSlot(name, env);
	}

	/**
	 * Ids 1 to 3 pick the branch in execDynamicMethod. 0 means the name is none of the list's
	 * methods.
	 */
	private static int methodId(String name) {
		if ("item".equals(name)) return 1;
		if ("namedItem".equals(name)) return 2;
		if ("tags".equals(name)) return 3;
		return 0;
	}

	public Object getDynamicValue(String name, DynEnv env) {
		if ("length".equals(name)) {
			return env.wrapInt(getLength());
		}
		if (methodId(name) != 0) {
			return env.wrapMethod(this, name);
		}
		return super.getDynamicValue(name, env);
	}

	public int setDynamicValue(String name, Object value, DynEnv env) {
		// "length" and the method names are read-only for scripts, and writes to them are dropped.
		if ("length".equals(name) || methodId(name) != 0) {
			return SETD_IGNORE;
		}
		return super.setDynamicValue(name, value, env);
	}

	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		switch (methodId(name)) {
		case 1:
			return script_item(env.toInt(args, 0), env);
		case 2:
			return script_namedItem(env.toStr(args, 0), env);
		case 3:
			return script_tags(env.toStr(args, 0), env);
		}
		return super.execDynamicMethod(name, args, env);
	}

	/** The indices 0..length-1 come first, then the slots. */
	public Object[] getEnumeratableIds(DynEnv env, int extraSize) {
		int len = getLength();
		// The super call is asked for len extra ids. The indices fill ids[extraSize ..
		// extraSize+len-1], so extraSize 2 and length 3 give ids[2..4] = 0, 1, 2.
		Object[] ids = super.getEnumeratableIds(env, extraSize + len);
		for (int i = 0; i < len; i++) {
			ids[extraSize + i] = env.wrapInt(i);
		}
		return ids;
	}
}
