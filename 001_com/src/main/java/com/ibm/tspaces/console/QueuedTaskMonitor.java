/*
 * A titled panel wrapping a MonitorGraph subclass that plots queued-task counts. Callers push
 * numbers in through setCurrentValue and setCurrentMaxValue, and the graph's own thread reads the
 * latest ones every two seconds.
 */
package com.ibm.tspaces.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

public class QueuedTaskMonitor extends JPanel {
  private QueuedTaskGraph _graph;
  /**
   * The thread name is also the border title; the graph constructor throws NullPointerException
   * for a null size or name.
   */
  public QueuedTaskMonitor(Dimension preferredSize, String threadName) throws NullPointerException {    
    _graph = new QueuedTaskGraph(this, preferredSize, threadName);
_graph.setBackgroundColor(Color.black);
_graph.setGraphColor(Color.magenta);
_graph.setGraphLineColor(Color.white);
    _graph.setMaximumText("Maximum queued tasks");
    _graph.setCurrentText("Current queued tasks");
    setLayout(new BorderLayout());

    setBorder(new TitledBorder(new BevelBorder(BevelBorder.RAISED), threadName));
    add(_graph);
  }

  /**
   * The graph keeps this value only if it is larger than every earlier maximum.
   */
  public void setCurrentMaxValue(long maxQueuedTasks) {
    _graph.setCurrentMaxValue(maxQueuedTasks);
  }

  public void setCurrentValue(int queuedTasks) {
    _graph.setCurrentValue(queuedTasks);
  }
  
  protected static class QueuedTaskGraph extends MonitorGraph {
    private long _currentQueuedTasks;
    private long _maximumQueuedTasks;
    private final QueuedTaskMonitor owner;

    public QueuedTaskGraph(QueuedTaskMonitor owner, Dimension preferredSize, String threadName) throws NullPointerException {
      super(preferredSize, threadName);
      this.owner = owner;
      _currentQueuedTasks = 0;
      _maximumQueuedTasks = 0;      
    }

    protected float getCurrentMaxValue() {
      return _maximumQueuedTasks;
    }

    /**
     * Only raises the stored maximum: pushing 12 and then 8 leaves 12.
     */
    public void setCurrentMaxValue(long maximumQueuedTasks) {
      if (maximumQueuedTasks > _maximumQueuedTasks) {
        _maximumQueuedTasks = maximumQueuedTasks;
      }      
    }

    protected float getCurrentValue() {
      return _currentQueuedTasks;
    }

    /**
     * Replaces the current count; the graph shows it on its next two-second tick.
     */
    public void setCurrentValue(long currentQueuedTasks) {
      _currentQueuedTasks = currentQueuedTasks;
    }
  }
}
