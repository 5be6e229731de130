/*
 * Shows server memory use as a titled Swing panel holding one graph, which it colours and labels
 * when created. The two setters forward byte counts to the nested MemoryGraph. MemoryGraph keeps
 * them as long fields and returns them as float from getCurrentMaxValue and getCurrentValue.
 */
package com.ibm.tspaces.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

public class ServerMemoryMonitor extends JPanel
{
  private MemoryGraph _graph;
  /***************************************************************************
   * creates a server memory monitor
   **************************************************************************/
  public ServerMemoryMonitor(
  			Dimension preferredSize,
  			String threadName)
    throws NullPointerException
  {
  	// The graph is built first, receives the thread name, and is added after the layout is set.
  	// The same thread name becomes the border title.
  	_graph = new MemoryGraph(this, preferredSize, threadName);
  	_graph.setBackgroundColor(Color.black);
  	_graph.setGraphColor(Color.orange);
  	_graph.setGraphLineColor(Color.green);
  	_graph.setMaximumText("Maximum bytes allocated");
  	_graph.setCurrentText("Current bytes used");
  	setLayout(new BorderLayout());
  	setBorder(new TitledBorder(new BevelBorder(BevelBorder.RAISED), threadName));
  	add(_graph);
  }

  /**
   * Sets the top of the scale, in bytes. The panel keeps no copy of its own.
   */
  public void setCurrentMaxValue(long allocatedMemory)
  {
  	_graph.setCurrentMaxValue(allocatedMemory);
  }

  public void setCurrentValue(long currentMemoryUsage)
  {
  	_graph.setCurrentValue(currentMemoryUsage);
  }

  protected static class MemoryGraph extends MonitorGraph
  {
    private long _currentMemoryUsage;
    private long _allocatedMemory;
    private final ServerMemoryMonitor monitor;
    
  	public MemoryGraph(ServerMemoryMonitor monitor, Dimension preferredSize, String threadName)
  	  throws NullPointerException
  	{
  		super(preferredSize, threadName);
  		this.monitor = monitor;
  		// Both values stay zero until the setters are called.
  		_currentMemoryUsage = 0;
  		_allocatedMemory = 0;
  	}

    protected float getCurrentMaxValue() 
    {
      // The long-to-float conversion keeps 24 bits of precision, so byte counts above 16,777,216
      // are rounded; 16,777,217 comes back as 16,777,216.
      return _allocatedMemory;
    }

  	public void setCurrentMaxValue(long allocatedMemory)
  	{
  		_allocatedMemory = allocatedMemory;
  	}

    protected float getCurrentValue() 
    {
      return _currentMemoryUsage;
    }

  	public void setCurrentValue(long currentMemoryUsage)
  	{
  		_currentMemoryUsage = currentMemoryUsage;
  	}
  } //MemoryGraph
}
