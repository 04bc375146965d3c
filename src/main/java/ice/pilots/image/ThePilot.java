/*
 * Shows a single decoded image inside a viewer component and reports its zoomed size to the host.
 * parse() reads the content into an AWT Image, trying a PNG decoder that is loaded by reflection
 * and otherwise buffering the whole stream for Toolkit. Loading finishes asynchronously, so
 * imageUpdate() records the real width and height as they arrive and asks the component to refresh
 * its scrollbars. createComponent() picks an awt or swing container by toolkit name, and that
 * container calls back into paint(), getWidth() and getHeight().
 */
package ice.pilots.image;

import ice.storm.ContentLoader;
import ice.storm.LPilot;
import ice.storm.StormPrinter;
import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;

public class ThePilot extends LPilot implements ImageObserver {

    private static final int BUFFERSIZE = 8192;
    private Image theImage;
    /**
     * Set through setSize(); when both are zero or more, paint() stretches the image to this box
     * and ignores zoom.
     */
    private int forcedWidth = -1;
    private int forcedHeight = -1;
    /**
     * Placeholder size used until the image reports its real dimensions through parse() or
     * imageUpdate().
     */
    private int width = 20;
    private int height = 20;
    private URL theURL;
    private String toolkit;
    private ImageComponent component;
    private MemoryManager memoryManager;

    public void init(String toolkit) {
        super.init(toolkit);
        memoryManager = MemoryManager.getInstance();
        this.toolkit = toolkit;
    }

    /**
     * Builds the container class name from the toolkit, for example "swing" gives
     * ice.pilots.image.swing.TheContainer. If that class cannot be loaded or initialised, it
     * retries once with "awt".
     */
    public Component createComponent() {
        String className = "ice.pilots.image." + toolkit + ".TheContainer";
        try {
            this.component = (ImageComponent)
                    Class.forName(className).newInstance();
            this.component.init(this);
        } catch (Exception e) {
            if (!toolkit.equals("awt")) {
                toolkit = "awt";
                createComponent();
            }
        }

        return (Component) this.component;
    }

    public StormPrinter createPrinter() {
        return new ThePrinter(this);
    }


    void flushImage() {
        if (theImage != null) {
            theImage.flush();
            theImage = null;
        }
    }

    public void clear(String where) {
        flushImage();
    }

    public void parse(ContentLoader loader)
            throws IOException {

        // Kept so getBaseLocation() can return it after loading.
        theURL = loader.getURL();
        firePropertyChange("location", null, loader.getLocation());
        firePropertyChange("title", null, loader.getLocation());
        
        // The reflective PNG decoder is tried first; if it is absent or fails, theImage stays null
        // and the generic byte path below runs.
        if("image/png".equalsIgnoreCase(loader.getContentType())){
        	ImageProducer producer = createPngImageProducer(loader);
        	if(producer != null)
        		theImage = Toolkit.getDefaultToolkit().createImage(producer);
        }
        
        if(theImage == null){
        	InputStream in = loader.getInputStream();
	        try {
	
	            // Each allocation is checked with the memory manager first: two 8192-byte buffers
	            // here, each grown buffer, and the final copy.
	            if (!memoryManager.canAllocate(BUFFERSIZE * 2)){
	                throw new ICEException(1, 3, 2);
	            }
	                
	            byte[] buf = new byte[BUFFERSIZE];
	            byte[] result = new byte[BUFFERSIZE];
	            int len, count = 0;
	            boolean done = false;
	    
	            while (!done) {
	                len = in.read(buf);
	                if (len == -1) {
	                    done = true;
	                    break;
	                }
	    
	                // Strict comparison, so an exact fit also grows the buffer. With count 8000
	                // and len 500 in an 8192 buffer, 192 is not greater than 500, so the buffer
	                // grows to max(16384, 8692) = 16384.
	                if ((result.length - count) > len) {
	                    System.arraycopy(buf, 0, result, count, len);
	                    count += len;
	                } else {
	                    int newsize = Math.max(result.length * 2, result.length + len);
	                    if (!memoryManager.canAllocate(newsize)){
	                        result = null;
	                        throw new ICEException(1, 3, 2);
	                    }
	                        
	                    byte[] newresult = new byte[newsize];
	                    System.arraycopy(result, 0, newresult, 0, count);
	                    result = newresult;
	                    System.arraycopy(buf, 0, result, count, len);
	                    count += len;
	                }
	            }
	    
	            if (!memoryManager.canAllocate(count)){
	                throw new ICEException(1, 3, 2);
	            }
	
	            // Trimmed copy so Toolkit gets exactly the bytes that were read.
	            byte[] finalbuf = new byte[count];
	            System.arraycopy(result, 0, finalbuf, 0, count);
	            theImage = Toolkit.getDefaultToolkit().createImage(finalbuf);
	    
	        } finally {
                in.close();
            }
        }

        if (theImage == null) {
            return;
        }

        Toolkit kit = Toolkit.getDefaultToolkit();
        // Starts decoding now; getWidth/getHeight return -1 until the size is known, in which case
        // the 20x20 defaults stay and imageUpdate() fills them in later.
        kit.prepareImage(theImage, -1, -1, this);
        int w = theImage.getWidth(this);
        int h = theImage.getHeight(this);

        if (w > 0) {
            width = w;
        }

        if (h > 0) {
            height = h;
        }
    }
    
    public Image getImage() {
        return theImage;
    }

    public void dispose() {
        flushImage();
    }

    /**
     * zoom is fixed point with 256 meaning 1:1, so width 400 at zoom 128 gives 400*128>>8 = 200.
     * The forced size from setSize() is not used here.
     */
    public int getWidth() {
        return width * zoom >> 8;
    }

    public int getHeight() {
        return height * zoom >> 8;
    }

    public void setSize(int width, int height) {
        this.forcedWidth = width;
        this.forcedHeight = height;
    }

    public URL getBaseLocation() {
        return theURL;
    }

    public void setZoom(int zoom) {
        super.setZoom(zoom);
        refreshViewport();
        if (component != null) {
            component.updateYourself();
        }
    }

    public void paint(Graphics g) {
        if (theImage == null) {
            return;
        }
        // The source rectangle is always the full natural size; only the destination changes
        // between the forced size and the zoomed size.
        if (forcedWidth >= 0 && forcedHeight >= 0) {
            g.drawImage(theImage, 0, 0, forcedWidth, forcedHeight, 0, 0, width, height, this);
        } else if (zoom != 256) {
            int actwidth = (width * zoom) >> 8;
            int actheight = (height * zoom) >> 8;
            g.drawImage(theImage, 0, 0, actwidth, actheight, 0, 0, width, height, this);
        } else {
            g.drawImage(theImage, 0, 0, width, height, this);
        }
    }


    /**
     * The width and height parameters shadow the fields, so the fields are written through this.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y,
                               int width, int height) {
        if ((infoflags & WIDTH) != 0) {
            this.width = width;
        }

        if ((infoflags & HEIGHT) != 0) {
            this.height = height;
        }

        // Any size or frame change alters the scroll range, so the viewport and component are
        // refreshed.
        if ((infoflags & (ALLBITS | FRAMEBITS | WIDTH | HEIGHT)) != 0) {
            refreshViewport();
            if (component != null) {
                component.updateYourself();
            }
        }

        // No further updates are needed once the image is complete or failed
        if ((infoflags & (ALLBITS | ERROR | ABORT)) != 0) {
            return false;
        }

        // Returning true keeps this observer registered for further updates while the image is
        // still loading.
        return true;
    }
    
    // Uses the optional PNG decoder if it is on the classpath
    ImageProducer createPngImageProducer(ContentLoader loader){
    	ImageProducer producer = null;  	
    	try {
	    	Class pngImage = Class.forName("com.sixlegs.image.png.PngImage");
	    	Class[] methodClasses = {InputStream.class};
	    	Constructor pngConstruct = pngImage.getConstructor(methodClasses);
			producer = (ImageProducer)pngConstruct.newInstance(new Object[]{loader.getInputStream()});
		} catch (Exception e) {
		}
    	
    	return producer;	
    }

}
