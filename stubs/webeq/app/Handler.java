// Stand-in for the WebEQ MathML renderer's owner handler (an outside library that can't be had):
// holds the component an equation is shown for.
package webeq.app;

import java.awt.Component;
import java.awt.Dimension;

public class Handler {
  Component owner;

  /** Keeps the owner (may be null) for colours and size; no parameters are read. */
  public void setParameters(Component owner, String[] params) {
    this.owner = owner;
  }

  public Component getOwner() {
    return owner;
  }

  /** The owner's size, or 0x0 without an owner. */
  public Dimension size() {
    return owner != null ? owner.getSize() : new Dimension(0, 0);
  }
}
