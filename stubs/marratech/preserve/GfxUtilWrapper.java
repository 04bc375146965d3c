/*
 * Stand-in for an outside look-and-feel helper that is not available: only the one call the
 * pilots make. It gives a scroll bar a plain Swing scroll bar UI.
 */
package marratech.preserve;

import javax.swing.JScrollBar;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class GfxUtilWrapper {
    public static void applyScrollBarUI(JScrollBar bar) {
        bar.setUI(new BasicScrollBarUI());
    }
}
