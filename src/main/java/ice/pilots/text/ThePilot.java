/*
 * Displays plain text in a VisualComponent whose class is picked at init from the toolkit name, so
 * "awt" or "swing" selects one of the TextArea classes. parse reads the stream line by line into a
 * Vector kept for getLines and into one newline-joined string given to the component. Font size
 * follows a zoom factor where 256 is 100%: setZoom rescales the shared default font and setFont
 * rescales the font it is given, both with a floor of 4 points.
 */
package ice.pilots.text;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.StormPrinter;

import java.awt.Component;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

public class ThePilot extends Pilot 
{  
        
  private URL theURL = null;
  private VisualComponent vis = null;
  private Vector lines = null;
  private int zoomFactor = 1 << 8;
  /**
   * Shared by every instance and created lazily by getDefaultFont; after setDefaultFont(null), the
   * next call rebuilds the 12-point monospaced default.
   */
  private static Font defaultFont;
  
  public static Font getDefaultFont () 
  {
      Font f = defaultFont;
      if (f == null) {
        defaultFont = f = new Font("Monospaced", Font.PLAIN, 12);
      }
      return f;
  }
  
  public static void setDefaultFont (Font font) 
  {
      defaultFont = font;
  }
  
  public void init (String tk) 
  {
    super.init(tk);
  
    // For tk "swing" this resolves to ice.pilots.text.swing.TextArea; any load, cast or
    // instantiation error is swallowed and leaves vis null.
    String className = "ice.pilots.text." + tk + ".TextArea";
  
    try 
    {
      Class c = Class.forName(className);
      vis = (VisualComponent) c.newInstance();
      vis.setTheFont(getDefaultFont());
  
    } 
    catch (Exception ex) 
    {
    }
  }
    
  public URL getBaseLocation () 
  {
    return theURL;
  }
 
  public Component createComponent () 
  {
    return (Component)vis;
  }
  
  public Vector getLines () 
  {
    return lines;
  }
  
  public String getSelectedText () 
  {
    return vis.getSelectedText();
  }

  public void clearSelection () 
  {
    vis.clearSelection();
  }

  public void clear (String loc) 
  {
    vis.setTheText("");
  }

  public void parse (ContentLoader loader) throws IOException 
  {
    // A new Vector on each parse, so a Vector returned earlier by getLines keeps the previous
    // document's lines.
    lines = new Vector();
    
    theURL = loader.getURL();
  
    firePropertyChange("location", null, loader.getLocation());   
    firePropertyChange("title", null, loader.getLocation());
  
    StringBuffer s = new StringBuffer();
  
    // Bytes are decoded with the platform default charset; readLine strips \n, \r or \r\n, so each
    // line ends in a single '\n' in the joined text.
    BufferedReader in = new BufferedReader(
    				new InputStreamReader(
    				loader.getInputStream()));

    String line = in.readLine();
  
    try 
    {
      while (line != null) 
      {
        lines.addElement(line);
        s.append(line);
        s.append('\n');
        line = in.readLine();
      }
    } 
    catch (OutOfMemoryError e) 
    {
      s = null; // drop the buffer before rethrowing
      throw new OutOfMemoryError();
    } 


    in.close();

    vis.setTheText(s.toString());
    
  }
  
  public void setZoom(int zoom) 
  {
    super.setZoom(zoom);
    // The field starts at 256, so a first call with 256 changes nothing.
    if (zoom != zoomFactor) 
    {
      zoomFactor = zoom;
      Font f = getDefaultFont();
      if (f != null) 
      {
        int size = f.getSize();
        // Example: size 12 at zoom 512 gives 24; at zoom 64 it gives 3, which is raised to the
        // 4-point floor.
        int newSize = (size * zoomFactor) >> 8;
        if (newSize < 4) newSize = 4;
        if (vis.getTheFont() == null || vis.getTheFont().getSize() != newSize) 
        {
          vis.setTheFont(new Font(f.getName(), f.getStyle(), newSize));
        }
      }
    }
  }
  
  public void setFont (Font f) 
  {
    // Uses the current zoomFactor, so a font set while the zoom is 512 is shown at twice its given
    // size.
    int newSize = (f.getSize() * zoomFactor) >> 8;
    if (newSize < 4) newSize = 4;
    f = new Font(f.getName(), f.getStyle(), newSize);
    if (!f.equals(vis.getTheFont())) 
    {
      vis.setTheFont(f);
    }
  }

  public StormPrinter createPrinter() 
  {
    return new ThePrinter(this);
  }
}
