/*
 * Minimal text-view contract that the text pilot drives, so either widget set can back it.
 */
package ice.pilots.text;

import java.awt.Font;

public interface VisualComponent 
{
  void    setTheText (String val);
  void    setTheFont(java.awt.Font val);
  Font    getTheFont();
  String  getSelectedText();
  void    clearSelection();
}
