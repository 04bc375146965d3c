package ice.storm;

/**
 * Visits each viewport of a tree, see Viewport.iterate.
 */
public interface ViewportVisitor {
	/**
	 * Called for each viewport that Viewport.iterate reaches.
	 */
	void visit(Viewport viewport);
}
