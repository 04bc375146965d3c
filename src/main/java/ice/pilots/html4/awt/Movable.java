/*
 * Keeps a native component placed on its layout box and shown or hidden to match.
 */
package ice.pilots.html4.awt;

interface Movable {
	public void syncLocation(int originX, int originY);
	public void applyVisibility();
}
