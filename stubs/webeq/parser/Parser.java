// Stand-in for the WebEQ MathML renderer's parser interface (an outside library that can't be had).
package webeq.parser;

import webeq.app.Handler;
import webeq.schema.Box;
import webeq.util.ErrorHandler;

public interface Parser {
  void init(Handler handler);

  /** Builds the box tree under root from the equation text; macros may be null. */
  void parse(String text, String macros, Box root, ErrorHandler err) throws Exception;
}
