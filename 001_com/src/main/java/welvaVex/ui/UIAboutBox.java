/*
 * Builds a modal About dialog with the owner window's name and icon above an OK button that
 * disposes it; the constructor returns only once the dialog is closed.
 */
package welvaVex.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The About box of the player window: its logo and name. Modal; the constructor shows it and
 * returns when it is closed.
 */
public class UIAboutBox extends JDialog {

	private static final long serialVersionUID = 1L;

	public UIAboutBox(JFrame owner) {
		super(owner, "About", true);

		// The player window supplies its WINDOW_TITLE, and any other frame supplies its current
		// title.
		String name = (owner instanceof UIPuzzlePlayerWindow) ? ((UIPuzzlePlayerWindow) owner).WINDOW_TITLE : owner.getTitle();
		JLabel label = new JLabel(name);
		// The icon is added only when the owner has one, so the label may be text alone.
		if (owner.getIconImage() != null) {
			label.setIcon(new ImageIcon(owner.getIconImage()));
		}

		JButton okBtn = new JButton("OK");
		okBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		});

		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		panel.add(label, BorderLayout.CENTER);
		panel.add(okBtn, BorderLayout.SOUTH);
		setContentPane(panel);

		setResizable(false);
		pack();
		// Must follow pack(), since centring over the owner uses the packed size.
		setLocationRelativeTo(owner);
		// Last on purpose: the dialog is modal, so this call blocks until OK disposes it.
		setVisible(true);
	}
}
