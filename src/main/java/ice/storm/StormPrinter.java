package ice.storm;

import java.awt.Graphics;

/**
 * Prints a pilot's content page by page: set the page size in pixels (and zoom, 256 = 100%), then
 * <code>while (layoutNextPage()) printPage(g);</code> and finally dispose.
 */
public interface StormPrinter {
	/**
	 * In pixels. Set this before the first layoutNextPage.
	 */
	void setPageSize(int width, int height);

	/**
	 * 256 is 100%, so 512 prints at double size.
	 */
	void setZoom(int zoom);

	int getZoom();

	/** Lays out the next page; false when there is none left. */
	boolean layoutNextPage();

	/** Paints the page laid out last. */
	void printPage(Graphics g);

	void dispose();
}
