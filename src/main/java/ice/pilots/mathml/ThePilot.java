/*
 * Reads a MathML document from the content loader as UTF-8 text, parses it into the root of a
 * webeq equation, then lays that root out to learn its size and paints it. The equation field is
 * shared state: parse builds it and layout sizes it, and either one sets it to null when an
 * exception occurs, which makes paint draw nothing.
 */
package ice.pilots.mathml;

import ice.storm.ContentLoader;
import ice.storm.LPilot;

import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;

import webeq.app.Handler;
import webeq.app.PEquation;
import webeq.fonts.FontBroker;
import webeq.parser.Parser;
import webeq.util.ErrorHandler;

/**
 * A pilot to load and render MathML.
 * This pilot uses the webeq classes.
 */

public class ThePilot
    extends LPilot {
  private PEquation eq;
  private Handler handler = new Handler();
  private ErrorHandler err = new ErrorHandler();
  private String macros;
  private String math_parser = "mathml";
  private int font_height = 10;
  private int eqWidth, eqHeight;

  public ThePilot() {}

  static {
    // Runs once, when the class loads, before any equation is built.
    FontBroker.initialize(true);
  }

  public void parse(ContentLoader cl) throws IOException {

    handler.setParameters(getViewportContainer(), null);

    eq = new PEquation(handler);
    eq.initBG();
    eq.setSize(handler.size().width, handler.size().height);

    font_height = 18;
    // The field's initial 10 is overwritten here, so the point size is always 19.
    eq.setPointSize(font_height + 1);
    eq.use_controls = false;

    Parser p;
    try {
      // With the parser name "mathml" this yields webeq.parser.mathml.mathml, loaded by
      // reflection.
      String name = "webeq.parser." + math_parser + "." + math_parser;
      p = (Parser) Class.forName(name).newInstance();
      p.init(handler);

      InputStream is = cl.getInputStream();
      String evalString = loadData(is);
      p.parse(evalString, macros, eq.root, err);

      layout();
      refreshViewport();
    }
    catch (Exception e) {
      System.err.println("Error in parsing");
      e.printStackTrace();
      eq = null;
    }
  }

  private void layout() {
    try {
      eq.root.layout();
      // The equation is sized two pixels wider than its laid-out root.
      eqWidth = eq.root.getWidth() + 2;
      eqHeight = eq.root.getHeight();
      eq.setSize(eqWidth, eqHeight);
      eq.directRedraw();
    }
    catch (Exception e) {

      System.err.println("Error in layout");
      e.printStackTrace();
      eq = null;
    }

  }

  public int getWidth() {
    return eqWidth;
  }

  public int getHeight() {
    return eqHeight;
  }

  public void paint(Graphics g) {
    if (eq != null && eq.getImage() != null) {

      eq.paint(g);

    }
  }

  // load data from the stream
  private final String loadData(InputStream stream) throws IOException {
    int offset = 0;
    byte[] ret = new byte[2048];
    int read = stream.read(ret, offset, ret.length - offset);
    while (read > 0) {
      offset += read;
      // A full buffer doubles, 2048 to 4096, so every read gets room; the loop ends when read
      // returns -1.
      if (offset == ret.length) {
        byte[] ret2 = new byte[ret.length * 2];
        System.arraycopy(ret, 0, ret2, 0, ret.length);
        ret = ret2;
      }
      read = stream.read(ret, offset, ret.length - offset);
    }
    stream.close();
    // The bytes are read as UTF-8, the MathML default.
    return new String(ret, 0, offset, "UTF-8");
  }
};
