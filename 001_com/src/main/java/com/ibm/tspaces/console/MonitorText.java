/*
 * A titled, bevel-bordered panel that shows one line of text centred in a fixed-size inner panel.
 * setMontitoredText stores the string on the outer panel and repaints. The nested MonitorPanel
 * reads that string through its owner reference and draws it into an offscreen image.
 */
package com.ibm.tspaces.console;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

public class MonitorText extends JPanel {
  private String _monitoredText;
  private MonitorPanel displayMonitor;

  public MonitorText(String monitorTitle, Color backgroundColor, Color textColor) {
    // The inner panel is built first; its constructor sets the owner's text to an empty string so
    // paint has a string before any text is set.
    displayMonitor = new MonitorPanel(this, backgroundColor, textColor);
    if (monitorTitle == null) {
      monitorTitle = "Monitor:";
    }    
    setBorder(new TitledBorder(new BevelBorder(BevelBorder.RAISED), monitorTitle));
    add(displayMonitor);
  }

  /**
   * Stores the text and repaints so the inner panel shows it at once.
   */
  public void setMontitoredText(String monitoredText) {
    _monitoredText = monitoredText;
    repaint();
  }

  protected static class MonitorPanel extends JPanel {
    private BufferedImage _bimg;
    private Graphics2D _big;
    private Font _font;
    private int _ascent;
    private int _descent;
    private int _w, _h;
    private Color _backgroundColor;
    private Color _textColor;
    private Dimension _preferredSize;
    private FontMetrics fm;
    private final MonitorText owner;

    /**
     * A null background falls back to the panel's own background, and a null text colour to black.
     */
    protected MonitorPanel(MonitorText owner, Color backgroundColor, Color textColor) {
      this.owner = owner;
      if (backgroundColor != null) {
        _backgroundColor = backgroundColor;
      } else {
        _backgroundColor = getBackground();
      }
      if (textColor != null) {
        _textColor = textColor;
      } else {
        _textColor = Color.black;
      }
      _preferredSize = new Dimension();
      owner._monitoredText = "";
      _font = new Font("Times New Roman", Font.PLAIN, 14);
      fm = getFontMetrics(_font);
      // Sized for about fifteen digit widths by one line of text, plus the panel's current height.
      _preferredSize.width = fm.stringWidth("8") * 15;
      _ascent = fm.getAscent();
      _descent = fm.getDescent();
      _preferredSize.height = _ascent + _descent + getHeight();
      _w = _preferredSize.width;
      _h = _preferredSize.height;
      // createImage may return null while the panel is not yet displayable, so paint tries again
      // and skips drawing until an image exists.
      _bimg = (BufferedImage) createImage(_w, _h);
    }

    public void paint(Graphics g) {

      if (_bimg == null) {
        _bimg = (BufferedImage) createImage(_w, _h);
      }
      if (_bimg == null) {
        return;
      } else {
        if (_big == null) {
          _big = _bimg.createGraphics();
          if (_big == null) {
            return;
          }
          _big.setFont(_font);        
        }
        _big.setBackground(_backgroundColor);
        _big.clearRect(0, 0, _w, _h);
        _big.setColor(_textColor);
        // Centred horizontally: with a width of 120 and text 40 pixels wide, drawing starts at x
        // 40.
        _big.drawString(owner._monitoredText, 
          _w / 2.0f - fm.stringWidth(owner._monitoredText) / 2.0f, _ascent+.5f);

        g.drawImage(_bimg, 0, 0, this);
      }
    }

    public Dimension getMinimumSize() {
      return getPreferredSize();
    }

    public Dimension getMaximumSize() {
      return getPreferredSize();
    }

    public Dimension getPreferredSize() {
      return new Dimension(_preferredSize);
    }
  }
}
