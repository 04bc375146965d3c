// Stand-in for the font broker of the WebEQ MathML renderer (an outside library that can't be had):
// only the members this project calls, choosing the font family equations are drawn in.
package webeq.fonts;

import java.awt.Font;

public class FontBroker {
  static String family = "Serif";

  /** Chooses serif (true) or sans-serif (false) fonts for equations; never throws. */
  public static void initialize(boolean serif) {
    family = serif ? "Serif" : "SansSerif";
  }

  public static Font getFont(int style, int size) {
    return new Font(family, style, size);
  }
}
