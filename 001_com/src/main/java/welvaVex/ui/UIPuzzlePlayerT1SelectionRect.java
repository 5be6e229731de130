package welvaVex.ui;

import com.lorsalix.tuples.common.space.CastingTupleSpace;

import welvaVex.control.GameSetController;
import welvaVex.control.GridBoardController;
import welvaVex.control.ServerConnectionHandler;
import welvaVex.model.DMBox;
import welvaVex.model.DMCell;
import welvaVex.model.DMNote;
import welvaVex.model.DMPuzzle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

/**
 * The plain board of the base player window: pen, pencil, eraser and the two stamps, with no
 * pointers or highlights. Entries go to the game space; the board changes when the callbacks
 * come back.
 */
public class UIPuzzlePlayerT1SelectionRect extends UISelectionRect {

	protected static final long serialVersionUID = 1L;

	public UIPuzzlePlayerT1SelectionRect(UISelectionRectHolder controller) {
		super(controller);

		MyKeyListener myKeyListener = new MyKeyListener();
		this.addKeyListener(myKeyListener);

		MyMouseListener myListener = new UISelectionRect.MyMouseListener();
		this.addMouseListener(myListener);
		this.addMouseMotionListener(myListener);
	}

	protected class MyKeyListener implements KeyListener {

		@Override
		public void keyPressed(KeyEvent evt) {
			if (DMPuzzle.getPuzzle() == null) {
				return;
			}
			int key = evt.getKeyCode();

			DMCell cell = GridBoardController.locatePenSelectedCellPoint(DMPuzzle.getPuzzle());
			if (cell == null) {
				return;
			}

			// The controller must be a UIPuzzlePlayerWindow. Keys pressed with any tool other than
			// pen or pencil are ignored.
			switch (((UIPuzzlePlayerWindow) controller).getCurrentTool()) {
			// Pen: a digit writes the value, Esc or Del takes it away
			case UIPuzzlePlayerWindow.PEN_TOOL:
				if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_DELETE) {
					// The -1 is not used for "FIXED": the cell's own value and colour are sent
					// instead. The cell is deselected even when nothing is sent, as on a given.
					fireDeleteEntryCallback(cell, "FIXED", -1);
					cell.setSelected(false);
				}
				if (key >= KeyEvent.VK_1 && key <= KeyEvent.VK_9) {
					// VK_1 to VK_9 follow VK_0 in order, so VK_7 - VK_0 gives 7.
					fireNewEntryCallback(cell, "FIXED", key - KeyEvent.VK_0);
					cell.setSelected(false);
				}
				break;

			// Pencil: a digit toggles that note, Esc or Del takes the newest note away
			case UIPuzzlePlayerWindow.PENCIL_TOOL:
				if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_DELETE) {
					// -1 asks for the newest note of the cell. Unlike the pen, the pencil leaves
					// the cell selected.
					fireDeleteEntryCallback(cell, "TEMP", -1);
				}
				if (key >= KeyEvent.VK_1 && key <= KeyEvent.VK_9) {
					int value = key - KeyEvent.VK_0;
					// Typing a digit that is already a note removes it, so pressing the same key
					// twice restores the cell.
					if (cell.noteListContains(value)) {
						fireDeleteEntryCallback(cell, "TEMP", value);
					} else {
						fireNewEntryCallback(cell, "TEMP", value);
					}
				}
				break;
			}
			// This repaint shows only the deselection. New values and notes appear when the
			// callbacks update the cell.
			repaint();
		}

		@Override
		public void keyReleased(KeyEvent evt) {
		}

		@Override
		public void keyTyped(KeyEvent evt) {
		}
	}

	/**
	 * Sends a value or note for the cell; givens are never changed.
	 */
	public void fireNewEntryCallback(DMCell cell, String type, int value) {
		// Givens never send a tuple, whatever the tool or key.
		if (cell.isFixedCell()) {
			return;
		}
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (gameSpace != null) {
			// Cell IDs count from 1 in lines of nine. For example, ID 20 gives (20-1)/9 = 2 and 19
			// % 9 = 1.
			GameSetController.fireEntryCallback(gameSpace, (cell.getCellID() - 1) / 9,
					(cell.getCellID() - 1) % 9, type, value,
					((UIPuzzlePlayerWindow) controller).getMyColorCode());
		} else {
			System.err.println("Cannot fire EntryEntered Callback - game space is null");
		}
	}

	/**
	 * Takes the cell's value ("FIXED") or a note ("TEMP": the given value, or the newest note
	 * when value is below 1) away.
	 */
	public void fireDeleteEntryCallback(DMCell cell, String type, int value) {
		if (cell.isFixedCell()) {
			return;
		}
		int colorCode;
		if (type.equals("TEMP")) {
			DMNote note = null;
			if (value < 1) {
				// The newest note is taken as the last element of a copy of the guess list.
				List<DMNote> notes = new ArrayList<DMNote>(cell.getGuessList());
				if (!notes.isEmpty()) {
					note = notes.get(notes.size() - 1);
				}
			} else {
				note = cell.getNote(value);
			}
			if (note == null) {
				return;
			}
			// The value and colour sent come from the stored note, so the delete names the note's
			// owner colour rather than the current player's.
			value = note.getValue();
			colorCode = note.getColorCode();
		} else {
			value = cell.getValue();
			colorCode = cell.getColorCode();
			// An empty cell sends nothing.
			if (value <= 0) {
				return;
			}
		}

		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (gameSpace != null) {
			GameSetController.fireDeleteEntryCallback(gameSpace, (cell.getCellID() - 1) / 9,
					(cell.getCellID() - 1) % 9, type, value, colorCode);
		} else {
			System.err.println("Cannot fire DeleteEntry Callback - game space is null");
		}
	}

	/**
	 * Eraser: takes every note and then the value away.
	 */
	public void fireClearEntryCallback(DMCell cell) {
		// the list is a copy-on-write list: this walks a snapshot while the callbacks shrink it
		for (DMNote note : cell.getGuessList()) {
			fireDeleteEntryCallback(cell, "TEMP", note.getValue());
		}
		// The notes go first, then the value. On a given, every call returns without sending.
		fireDeleteEntryCallback(cell, "FIXED", -1);
	}

	@Override
	protected void processMousePointClick(Point point) {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null) {
			return;
		}
		// Selects the cell; pen and pencil then wait for a key
		DMCell cell = GridBoardController.locateCellAtMousePoint(puzzle, point);
		if (cell == null) {
			return;
		}

		UIPuzzlePlayerWindow window = (UIPuzzlePlayerWindow) controller;
		switch (window.getCurrentTool()) {
		case UIPuzzlePlayerWindow.ERASER_TOOL:
			fireClearEntryCallback(cell);
			// The cell is deselected after the click tools, so nothing stays selected for the
			// keys.
			cell.setSelected(false);
			break;

		case UIPuzzlePlayerWindow.FIXED_STAMP_TOOL:
			fireNewEntryCallback(cell, "FIXED", window.getStampValue());
			cell.setSelected(false);
			break;

		case UIPuzzlePlayerWindow.TEMP_STAMP_TOOL:
			fireNewEntryCallback(cell, "TEMP", window.getStampValue());
			cell.setSelected(false);
			break;
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null) {
			return;
		}
		// g2 is the same object as g, so colour and stroke changes through one also apply to the
		// other.
		Graphics2D g2 = (Graphics2D) g;

		// cells: background, then the selection, then the frame, then the digits
		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				Rectangle rect = cell.getRect();
				g.setColor(cell.isSelected() ? filledCellColor : Color.white);
				g.fillRect(rect.x, rect.y, rect.width, rect.height);
				g2.setStroke(new BasicStroke(2));
				g2.setColor(Color.black);
				g2.drawRect(rect.x, rect.y, rect.width, rect.height);
				drawWord(g, cell, rect);
			}
		}

		// box frames last and thicker, so they stay visible over the cell frames
		g2.setStroke(new BasicStroke(4));
		g2.setColor(Color.black);
		for (DMBox box : puzzle.boxes) {
			Rectangle rect = box.getRect();
			g2.drawRect(rect.x, rect.y, rect.width, rect.height);
		}
	}
}
