/*
 * Writes a short tone as a WAV file with javax.sound and loads it through Loading. It then waits
 * for the "jmfEvent=playerRealized" entry in Loading's event list. Finally it checks that the
 * viewport shows the pilot's panel and that the panel holds the player's control component.
 */
package ice.pilots.jmf;

import static org.junit.Assert.*;

import ice.storm.Loading;
import java.io.ByteArrayInputStream;
import java.io.File;
import javax.sound.sampled.*;
import org.junit.Test;

public class JmfPilotTest {
  /** A .wav loaded through StormBase realizes a JMF player whose control bar is shown. */
  @Test(timeout = 30000)
  public void wavShowsPlayerControls() throws Exception {
    // 8000 signed 8-bit samples at 8000 Hz make one second of sound; an amplitude of 100 stays
    // inside the byte range.
    byte[] pcm = new byte[8000];
    for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (100 * Math.sin(i * 0.3));
    File wav = File.createTempFile("tone", ".wav");
    wav.deleteOnExit();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm),
        new AudioFormat(8000, 8, 1, true, false), pcm.length), AudioFileFormat.Type.WAVE, wav);
    Loading l = new Loading("awt");
    ThePilot p = (ThePilot) l.load(wav.toURI().toURL().toString());
    while (!l.events.contains("jmfEvent=playerRealized")) Thread.sleep(50);
    assertSame(p.panel, l.view().getPilotComponent());
    assertSame(p.panel, p.controlComponent.getParent());
    assertTrue(p.controlComponent.isDisplayable());
    l.close();
  }
}
