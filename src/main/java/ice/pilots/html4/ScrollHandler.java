/*
 * Turns scroll requests into new scroll positions on the pilot's document view. Both methods get
 * the DocumentGui from the pilot's CSS layout and return false when there is none or no scroll
 * happens.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;

public class ScrollHandler {

	/**
	 * These values are the AWT key codes, so a key event's code can be passed straight to
	 * scrollRequest(int).
	 */
	public final int SCROLL_UP = KeyEvent.VK_UP;
	public final int SCROLL_DOWN = KeyEvent.VK_DOWN;
	public final int SCROLL_LEFT = KeyEvent.VK_LEFT;
	public final int SCROLL_RIGHT = KeyEvent.VK_RIGHT;
	public final int SCROLL_PGUP = KeyEvent.VK_PAGE_UP;
	public final int SCROLL_PGDOWN = KeyEvent.VK_PAGE_DOWN;
	public final int SCROLL_HOME = KeyEvent.VK_HOME;
	public final int SCROLL_END = KeyEvent.VK_END;


	ThePilot pilot = null;

	ScrollHandler(ThePilot pilot) {
		this.pilot = pilot;
	}


	public boolean scrollRequest(int request) {
		DocumentGui dgui = pilot.getCSSLayout().documentGui;
		if (dgui==null)
			return false;

		Point currScroll = new Point();
		dgui.getScrollPosition(currScroll);

		Dimension viewDims = new Dimension();
		dgui.getViewDimension(viewDims);

		Dimension docDims = new Dimension();
		dgui.getDocumentDimension(docDims);

		int nextX = 0;
		int nextY = 0;

		// Arrow keys move 20 pixels and page keys move one view height. An unknown request leaves
		// nextX and nextY at 0, so it acts like Home.
		switch (request) {
			case SCROLL_UP:
				nextX = currScroll.x;
				nextY = currScroll.y - 20;
				break;
			case SCROLL_DOWN:
				nextX = currScroll.x;
				nextY = currScroll.y + 20;
				break;
			case SCROLL_LEFT:
				nextX = currScroll.x - 20;
				nextY = currScroll.y;
				break;
			case SCROLL_RIGHT:
				nextX = currScroll.x + 20;
				nextY = currScroll.y;
				break;
			case SCROLL_PGUP:
				nextX = currScroll.x;
				nextY = currScroll.y - viewDims.height;
				break;
			case SCROLL_PGDOWN:
				nextX = currScroll.x;
				nextY = currScroll.y + viewDims.height;
				break;
			case SCROLL_HOME:
				nextX = 0;
				nextY = 0;
				break;
			// Keeps x and aligns the document bottom with the view bottom: a document 1000 high in
			// a view 300 high gives y 700.
			case SCROLL_END:
				nextX = currScroll.x;
				nextY = docDims.height - viewDims.height;
				break;
		}

		// The position changes only if the view accepts the target, so a rejected request returns
		// false.
		if (dgui.canScroll(nextX, nextY))
			dgui.setScrollPosition(nextX, nextY);
		else
			return false;

		return true;
	}

	public boolean scrollRequest(int x, int y) {
		DocumentGui dgui = pilot.getCSSLayout().documentGui;
		if (dgui == null)
			return false;

		// Scrolls only when the point is off screen, placing it 10 pixels in from the view's
		// top-left corner; a visible point returns false.
		if (!dgui.isVisibleOnScreen(x, y))
			dgui.setScrollPosition(x - 10, y - 10);
		else
			return false;

		return true;
	}

}
