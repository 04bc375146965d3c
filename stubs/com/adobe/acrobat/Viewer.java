// Stand-in for the Acrobat PDF viewer bean (an outside library that can't be had): only the
// members this project calls. Loading and page rendering are handed on to PDFBox; the current
// page is shown as an image, with a bar to turn pages.
package com.adobe.acrobat;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Viewer extends Panel implements ActionListener {
  PDDocument doc;
  PDFRenderer renderer;
  int page;
  double zoom = 1.0;
  volatile BufferedImage image;
  boolean toolbar, active;
  Button prev = new Button("<"), next = new Button(">");
  Label label = new Label("", Label.CENTER);
  ScrollPane scroll = new ScrollPane();
  Canvas pageView = new Canvas() {
    public Dimension getPreferredSize() {
      BufferedImage im = image;
      return im == null ? new Dimension(0, 0) : new Dimension(im.getWidth(), im.getHeight());
    }
    public void paint(Graphics g) {
      BufferedImage im = image;
      if (im != null) g.drawImage(im, 0, 0, null);
    }
  };

  /** A viewer; with toolbar true, activate adds the page bar. */
  public Viewer(boolean toolbar) throws Exception {
    super(new BorderLayout());
    this.toolbar = toolbar;
    scroll.add(pageView);
    add(scroll, BorderLayout.CENTER);
  }

  public void activate() throws Exception {
    if (active) return;
    active = true;
    if (toolbar) {
      Panel bar = new Panel(new FlowLayout(FlowLayout.LEFT));
      bar.add(prev);
      bar.add(next);
      bar.add(label);
      prev.addActionListener(this);
      next.addActionListener(this);
      add(bar, BorderLayout.NORTH);
    }
  }

  public void setDocumentURL(String url) throws Exception {
    if (url == null) throw new MalformedURLException("no document URL");
    setDocumentInputStream(new URL(url).openStream());
  }

  /** Loads the whole document from the stream, closes it and shows the first page. */
  public void setDocumentInputStream(InputStream in) throws Exception {
    PDDocument d;
    try {
      d = PDDocument.load(in);
    } finally {
      in.close();
    }
    deactivate();
    synchronized (this) {
      doc = d;
      renderer = new PDFRenderer(d);
      page = 0;
      render();
    }
  }

  /** Scale 1.0 draws one point as one pixel; kept for later documents. */
  public synchronized void zoomTo(double level) throws Exception {
    zoom = level;
    if (doc != null) render();
  }

  /** Releases the document; may be called any number of times. */
  public synchronized void deactivate() {
    if (doc != null) {
      try {
        doc.close();
      } catch (IOException e) {
      }
      doc = null;
      renderer = null;
      image = null;
      update("");
    }
  }

  public synchronized void actionPerformed(ActionEvent e) {
    int p = page + (e.getSource() == next ? 1 : -1);
    if (doc == null || p < 0 || p >= doc.getNumberOfPages()) return;
    page = p;
    try {
      render();
    } catch (IOException ex) {
      label.setText(ex.toString());
    }
  }

  void render() throws IOException {
    image = renderer.renderImage(page, (float) zoom);
    update("Page " + (page + 1) + " of " + doc.getNumberOfPages());
  }

  void update(final String text) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        label.setText(text);
        scroll.doLayout();
        validate();
        pageView.repaint();
      }
    });
  }
}
