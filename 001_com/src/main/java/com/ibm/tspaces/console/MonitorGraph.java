/*
 * An abstract Swing panel that plots a scrolling line chart of a value that subclasses supply
 * through getCurrentValue and getCurrentMaxValue. The constructor starts a background thread in
 * run(), which waits until the panel is showing and has a width. Every two seconds it then
 * rebuilds the offscreen image if the size changed, calls updateGraphInfo to add a sample to the
 * _pts history, and asks for a repaint. paint draws the two labels, the outline, a dashed grid and
 * the history, scaled to the largest maximum seen, onto the offscreen image and copies it to the
 * screen. Clicking the panel toggles the thread through stop and start.
 */
package com.ibm.tspaces.console;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public abstract class MonitorGraph extends JPanel implements Runnable {
  /**
   * Row and column counts of the dashed grid; the spacing is the graph size divided by these, and
   * is at least one pixel.
   */
  private static final int NUMBEROFROWS = 10;       // top-bottom lines
  private static final int NUMBEROFCOLUMNS = 20;    // across lines

  /**
   * The current sampling thread; run keeps looping only while this still equals its own thread, so
   * clearing it or starting a new thread ends the old loop.
   */
  Thread _thread;
  private int _w, _h;
  private BufferedImage _bimg;
  private Graphics2D _big;
  private Font _font;
  /**
   * Sampled values, one per pixel column of the graph width; _ptNum is the slot the next sample
   * goes into.
   */
  private int []_pts;
  private int _ptNum;
  private int _ascent;
  private int _descent;

  private float _currentValue;
  private float _currentMaxValue;
  /**
   * Largest maximum seen since sampling began; it scales the y axis and is reset to zero in run
   * after the initial wait.
   */
  private float _overallMaxValue;
  private Rectangle _graphOutlineRect;      // graph
  private Line2D _graphLine;

  private Color _graphColor;
  private Color _backgroundColor;
  private Color _graphLineColor;
  /**
   * Set after each two-second sleep; a sample is written only while it is set, so an extra call
   * before the next tick records nothing new.
   */
  private boolean _updateFlag;
  private BasicStroke _dashLineStroke; 
  private BasicStroke _defaultLineStroke; 
  
  private Dimension _preferredSize;
  private String _maximumText;
  private String _currentText;
  private String _threadName;
  
  // Re-usable variables
  private float _ssH;
  private int _graphX;
  private int _graphY;
  private int _graphW;
  private int _graphH;
  private int _graphRow;
  private int _graphColumn;
  private int _totalHeight;
  private int _totalWidth;

  /**
   * Defaults to a 280 by 170 preferred size.
   */
  public MonitorGraph(String threadName) throws NullPointerException {
    this(new Dimension(280,170), threadName);
  }

  public MonitorGraph(Dimension preferredSize, String threadName) throws NullPointerException {
    _font = new Font("Times New Roman", Font.PLAIN, 12);
    _graphOutlineRect = new Rectangle();
    _graphLine = new Line2D.Float();
    _preferredSize = preferredSize;
    if (_preferredSize == null) {
      throw new NullPointerException(getClass().getName() + ": preferredSize is null");
    }
    _threadName = threadName;
    if (_threadName == null) {
      throw new NullPointerException(getClass().getName() + ": thread Name is is null");
    }
    setLayout(new BorderLayout());
    _backgroundColor = Color.black;
    _graphColor = new Color(46, 139, 87);
    _graphLineColor = Color.yellow;

    _maximumText = "Maximum";
    _currentText = "Current";
    setBackground(Color.black);
    // A click stops a running sampler or starts a new one when none is running.
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (_thread == null) {
          start();
        } else {
          stop();
        }
      }
    });
    // The sampling thread starts here, but run sleeps until the panel is shown.
    start();    
  }

  public void paint(Graphics g) {
    int j;
    // Nothing is drawn until run has created the offscreen image for the current size.
    if (_big == null) {
      return;
    }

    _big.setBackground(_backgroundColor);
    _big.clearRect(0, 0, _w, _h);
    _big.setColor(_graphColor);

    // The maximum label sits on the top text row and the current value on the bottom row, above
    // the descent.
    _big.drawString(String.valueOf((int)_currentMaxValue) + " " + _maximumText, 4, _ascent+.5f);
    _big.drawString(String.valueOf((int)_currentValue) + " " +_currentText, 4, _h-_descent);

    // The graph fills the space between the two text rows: at 280 by 170 with ascent 11 and
    // descent 3, _ssH is 14, so the graph starts at y 14 and is 270 wide and (int)(170 - 28 - 0.5)
    // = 141 high.
    _ssH = _ascent + _descent;
    _graphX = 5;
    _graphY = (int) _ssH;
    _graphW = _w - _graphX - 5;
    _graphH = (int) (_h - _ssH * 2 - .5f);

    _graphOutlineRect.setRect(_graphX, _graphY, _graphW, _graphH);
    _big.draw(_graphOutlineRect);
    // With a height of 141 the row step is 14, giving lines at y 14, 28, up to 154; the column
    // step for width 270 is 13.
    _graphRow = Math.max(1, _graphH / NUMBEROFROWS);
    _big.setStroke(_dashLineStroke);
    
    _totalHeight = _graphH+_graphY;
    _totalWidth = _graphX+_graphW;

    for (j = _graphY; j <= _totalHeight; j += _graphRow) {
      _graphLine.setLine(_graphX, j, _totalWidth, j);
      _big.draw(_graphLine);      
    }

    _graphColumn = Math.max(1, _graphW / NUMBEROFCOLUMNS);
    for (j = _graphX; j < _totalWidth; j += _graphColumn) {
      _graphLine.setLine(j, _graphY, j, _totalHeight);
      _big.draw(_graphLine);
    }
    _big.setStroke(_defaultLineStroke);

    if (_pts != null && _pts.length > 0) {
      // Points are right-aligned: the first one starts _ptNum pixels left of the right edge, and
      // each segment joins point i-1 to point i one pixel apart.
      j = _totalWidth - _ptNum;
      for (int i = 1; i < _ptNum; i++) {
        _big.setColor(_graphLineColor);
        // The y value is value / overall maximum of the graph height above the bottom, so 5
        // against a maximum of 10 sits halfway up; while the maximum is zero a flat line at the
        // bottom avoids dividing by zero.
        if (_overallMaxValue != 0) {
        _big.drawLine(
          j-1, (int) (_totalHeight - _graphH * (_pts[i-1] / _overallMaxValue)),
          j, (int) (_totalHeight - _graphH * (_pts[i] / _overallMaxValue)));
        } else {
          _big.drawLine(j-1, _totalHeight, j, _totalHeight);
        }
        j++;
      }    
    }
    g.drawImage(_bimg, 0, 0, this);
  }

  /**
   * The first call allocates _pts at the current graph width; before paint has run that width is
   * 0, so the array is empty and is reallocated on a later call. A later change of width resizes
   * the history without recording a sample; otherwise one sample is stored and the history
   * advances or scrolls.
   */
  protected void updateGraphInfo() {

    _currentValue = getCurrentValue();
    _currentMaxValue = getCurrentMaxValue();
    if (_pts == null) {
      _pts = new int[_graphW];
      _ptNum = 0;
    } else {
      if (_pts.length != _graphW) {
          int[] tmp = null;
          if (_pts.length > 0) {
            // With fewer points than the new width the oldest values are kept; otherwise the
            // newest _graphW values are kept, so shrinking from 270 to 200 with 250 points keeps
            // the last 200 and sets _ptNum to 198.
            if (_ptNum < _graphW) {
              tmp = new int[Math.min(_pts.length, _graphW)];
              _ptNum = Math.min(_pts.length, _graphW - 1);
              try {
                System.arraycopy(_pts, 0, tmp, 0, tmp.length);
              } catch (ArrayIndexOutOfBoundsException ie) {
                System.out.println("Here 1="+_pts.toString()+"|"+ tmp.toString()+"|"+tmp.length);
                System.out.println(ie);
              }
            } else {
                tmp = new int[_graphW];
                try {
                  System.arraycopy(_pts, _pts.length - tmp.length, tmp, 0, tmp.length);
                } catch (ArrayIndexOutOfBoundsException ie) {
                  System.out.println("Here 2="+_pts.toString()+"|"+ tmp.toString()+"|"+tmp.length);
                  System.out.println(ie);
                }
                _ptNum = tmp.length - 2;
            }
          } else {
            _ptNum = 0;
          }
        _pts = new int[_graphW];
        if (tmp != null && tmp.length > 0) {
          try {
            System.arraycopy(tmp, 0, _pts, 0, tmp.length);
          } catch (ArrayIndexOutOfBoundsException ie) {
                System.out.println("Here 3="+_pts.toString()+"|"+ tmp.toString()+"|"+tmp.length);
            System.out.println(ie);
          }
        }
      } else {
        if (_updateFlag) {
          if (_pts.length > _ptNum) {
            _pts[_ptNum] = (int) _currentValue;          
          }
        }

        // The overall maximum only grows, so the y scale never shrinks while the thread runs.
        if (_currentMaxValue > _overallMaxValue) {
          _overallMaxValue = _currentMaxValue;
        }      
        // When _ptNum is the last index the history shifts one place left so the newest samples
        // stay at the right edge; until then _ptNum just advances.
        if (_ptNum + 1 == _pts.length) {
          if (_updateFlag) {
            for (int j = 1; j <= _ptNum; j++) {
              _pts[j - 1] = _pts[j];
              _updateFlag = false;
            }
          }
        } else {
          _ptNum++;
        }
      }
    }
  }

  /**
   * Each call makes a new named thread; a thread that was already running sees _thread change and
   * leaves its loop.
   */
  public void start() {
    _thread = new Thread(this);
    _thread.setName(_threadName);
    _thread.start();
  }

  /**
   * Clearing _thread ends the loop after the current sleep.
   */
  public synchronized void stop()  {
    _thread  = null;
    notify();
  }

  public void run() {
    Thread me = Thread.currentThread();
    float dash1[] = {2.0f,2.0f};    
    _updateFlag = true;
    // Sleeps in 5-second steps while this thread is current and the panel is hidden, or while the
    // width is zero; an interrupt gives up the thread.
    while ((_thread == me && !isShowing()) || getSize().width == 0) {
      try { 
        Thread.sleep(5000); 
      } catch (InterruptedException e) { 
        _thread = null;
        return;
      }
    }
    _overallMaxValue = 0f; 
    // A dash pattern of 2 pixels on and 2 off, used for the grid.
    _dashLineStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, dash1, 0);
    _defaultLineStroke = new BasicStroke();

    while (_thread == me) {
      Dimension d = getSize();
      // The offscreen image and its font metrics are rebuilt only when the panel size changes;
      // paint uses the metrics to place the labels.
      if (d.width != _w || d.height != _h) {
        _w = d.width;
        _h = d.height;
        _bimg = (BufferedImage) createImage(_w, _h);
        _big = _bimg.createGraphics();
        _big.setFont(_font);
        FontMetrics fm = _big.getFontMetrics(_font);
        _ascent = fm.getAscent();
        _descent = fm.getDescent();
      }
      updateGraphInfo();

      repaint();
      try { 
        // Setting the flag after the sleep allows exactly one new sample per two-second tick.
        Thread.sleep(2000);
        _updateFlag = true;
      } catch (InterruptedException e) { break; }
    }
    // _thread is cleared only if it still names this thread, so a thread started meanwhile is not
    // cancelled.
    synchronized (this) {
      if (_thread == me) {
        _thread = null;
      }
    }
  }

  /**
   * Minimum and maximum sizes are both fixed to the preferred size.
   */
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  public Dimension getMaximumSize() {
    return getPreferredSize();
  }

  /**
   * A new Dimension is returned so callers cannot alter the stored size.
   */
  public Dimension getPreferredSize() {
    return new Dimension(_preferredSize);
  }

  public Color getGraphColor() {
    return _graphColor;
  }

  public void setGraphColor(Color graphColor) {
    _graphColor = graphColor;
  }

  public Color getBackgroundColor() {
    return _backgroundColor;
  }

  public void setBackgroundColor(Color backgroundColor) {
    _backgroundColor = backgroundColor;
  }

  public Color getGraphLineColor() {
    return _graphLineColor;
  }

  public void setGraphLineColor(Color graphLineColor) {
    _graphLineColor = graphLineColor;
  }

  public String getMaximumText() {
    return _maximumText;
  }

  public void setMaximumText(String maximumText) {
    _maximumText = maximumText;
  }

  public String getCurrentText() {
    return _currentText;
  }

  public void setCurrentText(String currentText) {
    _currentText = currentText;
  }

  /**
   * Shown on the top label; a value above every earlier one also raises the y scale.
   */
  protected abstract float getCurrentMaxValue();
  
  /**
   * Plotted as the newest point and shown on the bottom label, truncated to an int.
   */
  protected abstract float getCurrentValue();
}
