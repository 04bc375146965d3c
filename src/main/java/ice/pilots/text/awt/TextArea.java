/*
 * Read-only AWT text area adapting java.awt.TextArea to VisualComponent; getSelectedText comes
 * from the inherited AWT method.
 */
package ice.pilots.text.awt;

import ice.pilots.text.VisualComponent;

public class TextArea extends java.awt.TextArea implements VisualComponent {
  public TextArea() {
    setEditable(false);
  }

  public java.awt.Font getTheFont() {
    return getFont();
  }
  public void setTheFont(java.awt.Font val) {
    setFont(val);
  }
  public void setTheText(String val) {
    setText(val);
  }
  public void clearSelection() {
    // Selecting an empty range at the caret removes the highlight without moving the caret.
    int caret = getCaretPosition();
    select(caret,caret);
  }

}
