// Stand-in for the WebEQ MathML renderer's error collector (an outside library that can't be had).
package webeq.util;

import java.util.Vector;

public class ErrorHandler {
  public Vector errors = new Vector();

  public void error(String message) {
    errors.addElement(message);
  }
}
