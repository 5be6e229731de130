package com.ibm.tspaces.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

/**
 * ThreadPoolSizeMonitor is a monitor showing the current and maximum size of a thread pool.
 *
 */
public class ThreadPoolSizeMonitor extends JPanel {

  /**
   * Creates a <code>ThreadPoolSizeMonitor</code> object with the given values.
   * @param preferredSize the initial preferred size
   * @param threadName The name shown as the border title.
   */
  public ThreadPoolSizeMonitor(Dimension preferredSize, String threadName) throws NullPointerException {
    super();
    // The graph is created first and gets this monitor as its owner. Then the titled border and
    // layout are set and the graph fills the panel.
    _graph = new ThreadPoolSizeGraph(this, preferredSize, threadName);
    _graph.setBackgroundColor(Color.black);
    _graph.setGraphColor(Color.yellow);
    _graph.setGraphLineColor(Color.red);
    _graph.setMaximumText("Maximum pool size");
    _graph.setCurrentText("Current pool size");
    setLayout(new BorderLayout());
    setBorder(new TitledBorder(new BevelBorder(BevelBorder.RAISED), threadName));
    add(_graph);
  }

  /**
   * Sets the maximum pool size shown in this component.
   * @param maxPoolSize the maximum pool size
   */
  public void setCurrentMaxValue(long maxPoolSize) {
    // Only stores the value in the graph. No repaint is requested here.
    _graph.setCurrentMaxValue(maxPoolSize);
  }

  /**
   * Sets the current pool size shown in this component.
   * @param poolSize the current pool size
   */
  public void setCurrentValue(long poolSize) {
    _graph.setCurrentValue(poolSize);
  }

  /**
   * A protected static class wich uses the MonitorGraph capabilities to show the Thread Pool used.
   */
  protected static class ThreadPoolSizeGraph extends MonitorGraph {

    private long _currentPoolSize;
    private long _maximumPoolSize;
    private final ThreadPoolSizeMonitor monitor;

    /**
     * Creates a <code>ThreadPoolSizeGraph</code> object with the specified preferred size.
     * @param monitor the owning monitor
     * @param preferredSize the initial preferred size
     * @param threadName the name of the monitored thread pool
     */
    public ThreadPoolSizeGraph(ThreadPoolSizeMonitor monitor, Dimension preferredSize, String threadName) throws NullPointerException {
      super(preferredSize, threadName);
      this.monitor = monitor;
      // Both sizes read as 0 until the first setter call.
      _currentPoolSize = 0;
      _maximumPoolSize = 0;
    }

    /**
     * Returns the current maximum value for the thread used.
     * @return a float value with the maximum value
     */
    protected float getCurrentMaxValue() {
      // The long is widened to float. Values above 16,777,216 (2^24) may lose precision in the
      // graph.
      return _maximumPoolSize;
    }

    /**
     * Sets the current maximum value used by the thread pool.
     * @param maximumPoolSize the maximum pool size
     */
    public void setCurrentMaxValue(long maximumPoolSize) {
      _maximumPoolSize = maximumPoolSize;
    }

    /**
     * Returns the value of the pool size used by the thread pool.
     * @return a float value with the current pool size
     */
    protected float getCurrentValue() {
      return _currentPoolSize;
    }

    /**
     * Sets the current value used by the thread pool.
     * @param currentPoolSize the current pool size
     */
    public void setCurrentValue(long currentPoolSize) {
      _currentPoolSize = currentPoolSize;
    }
  }

  /**
   * Assigned only in the constructor, so it is non-null in every method after construction.
   */
  private ThreadPoolSizeGraph _graph;
}
