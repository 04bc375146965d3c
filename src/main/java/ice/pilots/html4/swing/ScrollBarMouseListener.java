/*
 * Mouse adapter holding a DocView whose only action prints a fixed message to standard output on
 * each press.
 */
package ice.pilots.html4.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ScrollBarMouseListener extends MouseAdapter {
	final DocView docView;

	public final void mousePressed(MouseEvent evt) {
		System.out.println("MOUSE PRESSED ON VERTICAL SCROLLBAR");
	}

	ScrollBarMouseListener(DocView dv) {
		docView = dv;
	}
} //end class ScrollBarMouseListener
