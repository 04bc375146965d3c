/*
 * Opens the URL given as the first argument in an 800x600 AWT frame. It installs the URL stream
 * handler and XSLT factories, then binds a StormBase to the frame as the container "main". It
 * renders into that container only after the frame is shown.
 */
import ice.storm.StormBase;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

/**
 * Shows one location in a window: java examples/Browse.java <url> [awt|swing]
 */
public class Browse {
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: java examples/Browse.java <url> [awt|swing]");
            System.exit(2);
        }
        // The JVM accepts a stream handler factory only once, so this must run before other code
        // sets one.
        URL.setURLStreamHandlerFactory(new ice.util.net.URLStreamHandlerFactory());
        ice.pilots.html4.DOM.setTransformerFactory(new ice.xslt.XalanTransformerFactory());

        final Frame frame = new Frame("Browse " + args[0]);
        final StormBase base = new StormBase();
        // An optional second argument picks the component toolkit; "awt" is the default.
        base.setComponentToolkitName(args.length > 1 ? args[1] : "awt");
        base.setContainer(frame, "main");
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // The StormBase is disposed before the frame that holds it.
                base.dispose();
                frame.dispose();
                System.exit(0);
            }
        });
        frame.setSize(800, 600);
        frame.setVisible(true);
        base.renderContent(args[0], null, "main");
    }
}
