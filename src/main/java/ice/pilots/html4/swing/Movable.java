/*
 * Lets components placed from a layout box be moved and shown again when their container scrolls.
 */
package ice.pilots.html4.swing;

interface Movable
{
	public void syncLocation(int xOffset, int yOffset);
	public void applyVisibility();
}
