/*
 * Script wrapper for a document that forwards the "frames" and "location" properties to the window
 * wrapper of its Viewport. All other names go to the DynamicObject handling, and the viewport also
 * serves as the scope parent.
 */
package ice.storm;

public class DocumentProxy extends DynamicObject {

	Viewport view;

	public DocumentProxy(Viewport view) {
		this.view = view;
	}

	public Object getDynamicScopeParent() {
		return view;
	}
    
	public Object getDynamicValue(String p_name, DynEnv p_DynEnv) {
		DynamicObject window = null;
		// If the viewport has no wrapper, the alias falls through to the base lookup, which
		// returns NOT_FOUND for these names.
		if (isWindowPropertyAlias(p_name) && (window = view.getDynamicWrapper())!=null) {
			return  window.getDynamicValue(p_name, p_DynEnv);
		}
		return super.getDynamicValue(p_name, p_DynEnv);
	}
	   
	public int setDynamicValue(String p_name, Object p_value, DynEnv p_DynEnv) {
		DynamicObject window = null;
		if (isWindowPropertyAlias(p_name) && (window = view.getDynamicWrapper())!=null) {
			return  window.setDynamicValue(p_name, p_value, p_DynEnv);
		}
		return super.setDynamicValue(p_name, p_value, p_DynEnv);
	}
	
	final boolean isWindowPropertyAlias(String name) {		
		// Comparing the length first skips string comparison for most names: "frames" has 6
		// characters and "location" has 8.
		switch (name.length()) {
		case 6:
			return name.equals("frames");
		case 8:
			return name.equals("location");
		}
	    return false;
	}
}
