/*
 * Lays out a scrolling text area under a strip holding two toggle buttons. Each button flips its
 * own boolean and swaps its label and colour: green with a Start label while off, red with a Stop
 * label while on. Only the logging toggle writes to the text area, appending a Started or Stopped
 * line on each click.
 */
package com.ibm.tspaces.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * GUI Logging control panel
 */
public class LogPanel extends JPanel {

    private JPanel _logControlPanel;
	private JScrollPane _logScrollPane;
	private JTextArea   _logTextArea;
	private JButton     _logControl;
	/**
	 * Both flags start false, matching the green Start labels the buttons are created with.
	 */
	private boolean     _loggingTurnedOn = false;

	private JButton     _logCaptureControl;
	private boolean     _logCaptureTurnedOn = false;


	/**
	 * Constructor
	 */
	public LogPanel() {
		setLayout(new BorderLayout());

        _logScrollPane = new JScrollPane();
		_logTextArea = new JTextArea();

        _logControlPanel = new JPanel();
		_logControl = new JButton("Start Logging");
		_logControl.setBackground(Color.green);
		_logControl.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Flag, label and colour change together inside the listener, so they stay in
					// step on every click.
					if (_loggingTurnedOn) {
						_loggingTurnedOn = false;
						_logControl.setText("Start Logging");
                        _logTextArea.append("Stopped Logging\n");
						_logControl.setBackground(Color.green);
					}	
					else {
						_loggingTurnedOn = true;
                        _logControl.setText("Stop Logging");
                        _logTextArea.append("Started Logging\n");
						_logControl.setBackground(Color.red);
                    }
                }
            }
        );

        // Log capture button
        _logCaptureControl = new JButton("Start Log Capture");
		_logCaptureControl.setBackground(Color.green);
		_logCaptureControl.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (_logCaptureTurnedOn) {
						_logCaptureTurnedOn = false;
						_logCaptureControl.setText("Start Log Capture");
						_logCaptureControl.setBackground(Color.green);
					}
					else {
						_logCaptureTurnedOn = true;
                        _logCaptureControl.setText("Stop Log Capture");
						_logCaptureControl.setBackground(Color.red);
					}
				}
			}
		);


		_logControlPanel.add(_logControl);
		_logControlPanel.add(_logCaptureControl);

		// The text area is the scroll pane's view, so a long log scrolls inside the center region
		// instead of growing the panel.
		_logScrollPane.setViewportView(_logTextArea);

		add(_logControlPanel, BorderLayout.NORTH);
		add(_logScrollPane, BorderLayout.CENTER);
	}


}

// End of file.
