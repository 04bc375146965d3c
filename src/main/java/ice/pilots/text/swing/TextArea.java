/*
 * Read-only JTextArea wrapped in a scroll pane, and the scroll pane is the component the pilot
 * shows; each VisualComponent call is forwarded to the inner text area.
 */
package ice.pilots.text.swing;

import ice.pilots.text.VisualComponent;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import marratech.preserve.GfxUtilWrapper;

public class TextArea extends JScrollPane implements VisualComponent {
  /**
   * A field initializer runs before the constructor body, so the text area already exists when
   * setViewportView places it.
   */
  private JTextArea text = new JTextArea();

  public Font getTheFont() {
    return text.getFont();
  }
  public void setTheFont(Font val) {
    text.setFont(val);
  }
  public void setTheText(String val) {
    text.setText(val);
  }

  public String getSelectedText() {
    return text.getSelectedText();
  }

  public void clearSelection() {
    // An empty selection at the caret clears the highlight and leaves the caret where it is.
    int s = text.getCaretPosition();
    text.select(s,s);
  }
  
  public TextArea() {
    text.setEditable(false);
    setViewportView(text);
  	GfxUtilWrapper.applyScrollBarUI(getVerticalScrollBar());
	GfxUtilWrapper.applyScrollBarUI(getHorizontalScrollBar());
  }
}
