package ice.pilots.jmf;

import static org.junit.Assert.*;

import ice.storm.StormBase;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import javax.sound.sampled.*;
import org.junit.Test;

public class JmfPilotTest {
  /** A .wav loaded through StormBase realizes a JMF player whose control bar is shown. */
  @Test(timeout = 30000)
  public void wavShowsPlayerControls() throws Exception {
    byte[] pcm = new byte[8000];
    for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (100 * Math.sin(i * 0.3));
    File wav = File.createTempFile("tone", ".wav");
    wav.deleteOnExit();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm),
        new AudioFormat(8000, 8, 1, true, false), pcm.length), AudioFileFormat.Type.WAVE, wav);
    Frame f = new Frame();
    f.setSize(400, 300);
    f.setVisible(true);
    StormBase base = new StormBase();
    base.setContainer(f, "main");
    final Object[] realized = new Object[1];
    base.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if ("jmfEvent".equals(e.getPropertyName()) && "playerRealized".equals(e.getNewValue()))
          synchronized (realized) { realized[0] = e; realized.notifyAll(); }
      }
    }, null);
    base.renderContent(wav.toURI().toURL().toString(), null, "main");
    synchronized (realized) { while (realized[0] == null) realized.wait(); }
    ThePilot p = (ThePilot) base.findViewportByName("main").getPilot();
    assertNotNull(p.controlComponent);
    assertSame(p.panel, p.controlComponent.getParent());
    assertSame(p.panel, base.findViewportByName("main").getPilotComponent());
    base.dispose();
    f.dispose();
  }
}
