/*
 * Turns a player's keys and clicks on the puzzle grid into entry, note, erase and pointer-stamp
 * events, which GameSetController writes into the shared tuple space, and paints the grid,
 * selection, cell contents and pointer stamps. The current tool of the owning UIPuzzlePlayerWindow
 * decides what each key or click does. Puzzle state comes from the static DMPuzzle.getPuzzle().
 * Each send first fetches the puzzle bag from ServerConnectionHandler and only logs to stderr when
 * it is null. Cell IDs are turned into row and column before they are sent.
 */
package welvaVex.ui;

import com.lorsalix.tuples.common.space.CastingTupleSpace;

import welvaVex.control.GameSetController;
import welvaVex.control.GridBoardController;
import welvaVex.control.ServerConnectionHandler;
import welvaVex.model.DMBox;
import welvaVex.model.DMCell;
import welvaVex.model.DMNote;
import welvaVex.model.DMPoint;
import welvaVex.model.DMPuzzle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class UIPuzzlePlayerT2SelectionRect extends UISelectionRect {

	protected static final long serialVersionUID = 1L;

	/**
	 * The holder must be a UIPuzzlePlayerWindow, because every tool, colour and image lookup casts
	 * controller to that type and would throw ClassCastException otherwise. The mouse listener is
	 * the superclass's and is added for both clicks and motion.
	 */
	public UIPuzzlePlayerT2SelectionRect(UISelectionRectHolder controller) {
		super(controller);

		// Register Key Listener
		MyKeyListener myKeyListener = new MyKeyListener();
		this.addKeyListener(myKeyListener);

		// Register Mouse Listener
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

			// Get the key that was pressed
			int key = evt.getKeyCode();

			// Pointer Mode
			if (((UIPuzzlePlayerWindow) controller).getCurrentTool() == UIPuzzlePlayerWindow.REFERENCE_TOOL) {
				// Pointer-stamp deletion happens before any cell lookup, so it works when no cell
				// is pen-selected; the method then carries on, but no case below matches the
				// reference tool.
				if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_DELETE) {
					fireDeletePointerStampCallback();
				}
			}

			DMCell cell = GridBoardController
					.locatePenSelectedCellPoint(DMPuzzle.getPuzzle());
			if (cell == null) {
				return;
			}

			// Add or remove an entry in the selected cell
			switch (((UIPuzzlePlayerWindow) controller).getCurrentTool()) {
			// Fixed Mode
			case UIPuzzlePlayerWindow.PEN_TOOL:
				// Escape and Delete both remove the fixed value, and the cell is deselected so the
				// next key needs a fresh selection.
				if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_DELETE) {
					fireDeleteEntryCallback(cell, "FIXED");
					cell.setSelected(false);
				}
				// VK_1 to VK_9 equal the characters '1' to '9', so the raw key code is passed and
				// converted to a digit by the three-argument fireNewEntryCallback.
				if (key >= KeyEvent.VK_1 && key <= KeyEvent.VK_9) {
					fireNewEntryCallback(cell, "FIXED", key);
					cell.setSelected(false);
				}
				break;

			// Guess Mode
			case UIPuzzlePlayerWindow.PENCIL_TOOL:
				if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_DELETE) {
					fireDeleteEntryCallback(cell, "TEMP");
				}
				if (key >= KeyEvent.VK_1 && key <= KeyEvent.VK_9) {
					// Casting the key code to char gives its digit, e.g. VK_5 gives 5, which is
					// needed to test the cell's note list.
					int key_val = Character.getNumericValue((char) key);
					// A digit toggles the note: an existing note is removed, a missing one is
					// added. Unlike pen mode, the cell stays selected so several notes can be
					// typed.
					if (cell.noteListContains(key_val)) {
						fireDeleteEntryCallback(cell, "TEMP", key_val);
					} else {
						fireNewEntryCallback(cell, "TEMP", key);
					}
				}
				break;
			}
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
	 * Click-driven entry: the digit comes from the window's stamp value rather than a key. Fixed
	 * cells are ignored without any message.
	 */
	public void fireNewEntryCallback(DMCell cell, String type) {

		int value = ((UIPuzzlePlayerWindow) controller).getStampValue();
		if (!cell.isFixedCell()) {

			// Cell IDs run from 1 in rows of nine, so ID 20 gives x = 19 / 9 = 2 and y = 19 % 9 =
			// 1.
			int x = ((cell.getCellID() - 1) / 9);
			int y = ((cell.getCellID() - 1) % 9);
			CastingTupleSpace gameSpace = ServerConnectionHandler
					.getPuzzleBag();
			if (gameSpace != null) {
				GameSetController.fireEntryCallback(gameSpace, x, y, type,
						value, ((UIPuzzlePlayerWindow) controller)
								.getMyColorCode());
			} else {
				System.err
						.println("Cannot fire EntryEntered Callback - game space is null");
			}
		}

	}

	public void fireNewEntryCallback(DMCell cell, String type, int value) {

		// Convert the key code into its digit
		value = value - '0';

		if (!cell.isFixedCell()) {

			int x = ((cell.getCellID() - 1) / 9);
			int y = ((cell.getCellID() - 1) % 9);
			CastingTupleSpace gameSpace = ServerConnectionHandler
					.getPuzzleBag();
			if (gameSpace != null) {
				GameSetController.fireEntryCallback(gameSpace, x, y, type,
						value, ((UIPuzzlePlayerWindow) controller)
								.getMyColorCode());
			} else {
				System.err
						.println("Cannot fire EntryEntered Callback - game space is null");
			}
		}

	}

	/**
	 * A key_val of -1 makes the three-argument method remove the last note in the guess list.
	 */
	public void fireDeleteEntryCallback(DMCell cell, String type) {
		fireDeleteEntryCallback(cell, type, -1);
	}

	public void fireDeleteEntryCallback(DMCell cell, String type, int key_val) {

		int index = -1;
		int value = -1;
		int colorCode = -1;

		if (type.equals("TEMP") && !cell.isFixedCell()) {
			if (cell.getGuessList() == null) {
				return;
			}
			if (cell.getGuessList().size() == 0) {
				return;
			}

			// Any value below 1 means no note was named, so the newest note (the list's end) is
			// taken along with its own colour code, which the delete event needs.
			if (key_val < 1) {
				// Delete last GuessList value
				index = cell.getGuessList().size() - 1;
				value = ((DMNote) cell.getGuessList().get(index)).getValue();
				colorCode = ((DMNote) cell.getGuessList().get(index)).getColorCode();
			} else {
				// Delete GuessList value that was specified
				value = key_val;
				// Assumes the note exists; the pencil-mode caller only gets here after
				// noteListContains(key_val) is true.
				colorCode = cell.getNote(key_val).getColorCode();
			}

		} else if (type.equals("FIXED") && !cell.isFixedCell()) {
			// A fixed-entry delete sends the cell's current value and colour code as the entry to
			// remove.
			value = cell.getValue();
			colorCode = cell.getColorCode();
		}

		if (!cell.isFixedCell()) {

			// Convert cell box number into (x,y) coordinates
			int x = ((cell.getCellID() - 1) / 9);
			int y = ((cell.getCellID() - 1) % 9);

			CastingTupleSpace gameSpace = ServerConnectionHandler
					.getPuzzleBag();
			if (gameSpace != null) {
				GameSetController.fireDeleteEntryCallback(gameSpace, x, y,
						type, value, colorCode);
			} else {
				System.err
						.println("Cannot fire DeleteEntry Callback - game space is null");
			}
		}
	}

	public void fireClearEntryCallback(DMCell cell) {
		int index;
		int value = -1;
		int colorCode = -1;

		if (!cell.isFixedCell()) {

			// Convert cell box number into (x,y) coordinates
			int x = ((cell.getCellID() - 1) / 9);
			int y = ((cell.getCellID() - 1) % 9);

			// Delete Guess List values first
			if (cell.getGuessList() != null) {
				// Walks the guess list from last to first by index, sending one TEMP delete per
				// note with that note's value and colour code. The list is only read, and the
				// puzzle bag is fetched again for every note.
				for (index = cell.getGuessList().size(); index > 0; index--) {

					value = ((DMNote) cell.getGuessList().get(index - 1)).getValue();
					colorCode = ((DMNote) cell.getGuessList().get(index - 1))
							.getColorCode();

					CastingTupleSpace gameSpace = ServerConnectionHandler
							.getPuzzleBag();
					if (gameSpace != null) {
						GameSetController.fireDeleteEntryCallback(gameSpace, x,
								y, "TEMP", value, colorCode);
					} else {
						System.err
								.println("Cannot fire DeleteEntry Callback - game space is null");
					}
				}
			}

			// Delete Fixed value
			value = cell.getValue();
			colorCode = cell.getColorCode();
			// A value of 0 or less is treated as an empty cell, so no FIXED delete is sent.
			if (value > 0) {

				CastingTupleSpace gameSpace = ServerConnectionHandler
						.getPuzzleBag();
				if (gameSpace != null) {
					GameSetController.fireDeleteEntryCallback(gameSpace, x, y,
							"FIXED", value, colorCode);
				} else {
					System.err
							.println("Cannot fire DeleteEntry Callback - game space is null");
				}
			}
		}
	}

	/**
	 * The stamp is sent in panel pixel coordinates, not cell coordinates, with this player's
	 * colour code.
	 */
	public void fireNewPointerStampCallback(Point point) {

		CastingTupleSpace gameSpace = ServerConnectionHandler
				.getPuzzleBag();
		if (gameSpace != null) {
			GameSetController.fireNewPointerStampCallback(gameSpace, point.x,
					point.y, ((UIPuzzlePlayerWindow) controller).getMyColorCode());
		} else {
			System.err
					.println("Cannot fire NewPointerStamp Callback - game space is null");
		}
	}

	/**
	 * No coordinates or colour are passed, so which stamp goes is left to GameSetController.
	 */
	public void fireDeletePointerStampCallback() {
		CastingTupleSpace gameSpace = ServerConnectionHandler
				.getPuzzleBag();
		if (gameSpace != null) {
			GameSetController.fireDeletePointerStampCallback(gameSpace);
		} else {
			System.err
					.println("Cannot fire NewPointerStamp Callback - game space is null");
		}
	}

	@Override
	protected void processMousePointClick(Point point) {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null) {
			return;
		}
		// Modes 3 to 5 need a cell, so a click outside the grid in any mode other than pointer
		// mode does nothing.
		DMCell cell = GridBoardController.locateCellAtMousePoint(
				DMPuzzle.getPuzzle(), point);
		// In reference mode cell may be null, and the reference case below never uses it.
		if (cell == null && ((UIPuzzlePlayerWindow) this.controller).getCurrentTool() != UIPuzzlePlayerWindow.REFERENCE_TOOL) {
			return;
		}

		switch (((UIPuzzlePlayerWindow) this.controller).getCurrentTool()) {

		// Clear Mode
		case UIPuzzlePlayerWindow.ERASER_TOOL:
			fireClearEntryCallback(cell);
			cell.setSelected(false);
			break;

		// Fixed stamp Mode
		case UIPuzzlePlayerWindow.FIXED_STAMP_TOOL:
			fireNewEntryCallback(cell, "FIXED");
			cell.setSelected(false);
			break;

		// Guess stamp Mode
		case UIPuzzlePlayerWindow.TEMP_STAMP_TOOL:
			fireNewEntryCallback(cell, "TEMP");
			cell.setSelected(false);
			break;

		// Pointer Mode
		case UIPuzzlePlayerWindow.REFERENCE_TOOL:
			// Clears every cell's selection before placing the stamp, so a pen-selected cell does
			// not stay highlighted under the pointer.
			GridBoardController.unselectAllCells(puzzle);
			fireNewPointerStampCallback(point);
			break;
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Layers are painted from back to front: white cells and borders, the selection fill, cell
		// words, then pointer images. Reordering them would hide later layers under earlier ones.
		super.paintComponent(g);

		paintGridBackgrounds(g);
		paintSelectedCell(g);
		paintFilledCell(g);
		paintPointStamp(g);
	}

	// Display end players point stamp
	private void paintPointStamp(Graphics g) {
		// Get current puzzle
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		Image img = null;
		if (puzzle == null || puzzle.pointList == null) {
			return;
		}

		for (DMPoint point : puzzle.pointList) {
			// Each stamp's colour code picks a cursor image from the window; codes outside 0 to 6
			// fall back to the black image.
			switch (point.getColorCode()) {
			case 0: // Red
				img = ((UIPuzzlePlayerWindow) controller).MOUSE_RED_IMG;
				break;
			case 1: // Blue
				img = ((UIPuzzlePlayerWindow) controller).MOUSE_BLUE_IMG;
				break;
			case 2: // Green
				img = ((UIPuzzlePlayerWindow) controller).MOUSE_GREEN_IMG;
				break;
			case 3: // Orange
				img = ((UIPuzzlePlayerWindow) controller).MOUSE_ORANGE_IMG;
				break;
			case 4: // Pink
				img = ((UIPuzzlePlayerWindow) controller).MOUSE_PINK_IMG;
				break;
			case 5: // Magenta
				img = ((UIPuzzlePlayerWindow) controller).MOUSE_MAGENTA_IMG;
				break;
			case 6: // Yellow
				img = ((UIPuzzlePlayerWindow) controller).MOUSE_YELLOW_IMG;
				break;
			default: // Default
				img = ((UIPuzzlePlayerWindow) controller).MOUSE_BLACK_IMG;
				break;
			}

			// A missing image skips that stamp rather than failing drawImage.
			if (img != null) {
				g.drawImage(img, point.getXPosition(), point.getYPosition(),
						null);
			}
		}
	}

	private void paintFilledCell(Graphics g) {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null) {
			return;
		}

		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {

				Rectangle rect = cell.getRect();

				// drawWord is called for every cell; deciding what an empty cell shows is left to
				// it.
				drawWord(g, cell, rect);
			}
		}
	}

	private void paintSelectedCell(Graphics g) {

		// Get current puzzle
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null) {
			return;
		}

		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {

				Rectangle rect = cell.getRect();

				if (cell.isSelected()) {
					// Drawn over the white background so the selected cell stands out, then
					// re-outlined with the same 2-pixel border the background pass uses.
					g.setColor(this.filledCellColor);
					g.fillRect(rect.x, rect.y, rect.width, rect.height);
					Graphics2D g2 = (Graphics2D) g;
					g2.setStroke(new BasicStroke(2));
					g2.setColor(Color.black);
					g2.drawRect(rect.x, rect.y, rect.width, rect.height);
				}
			}
		}
	}

	private void paintGridBackgrounds(Graphics g) {
		// Get current puzzle
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null) {
			return;
		}

		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				Rectangle rect = cell.getRect();
				g.setColor(Color.white);
				g.fillRect(rect.x, rect.y, rect.width, rect.height);
				Graphics2D g2 = (Graphics2D) g;
				g2.setStroke(new BasicStroke(2));
				g2.setColor(Color.black);
				g2.drawRect(rect.x, rect.y, rect.width, rect.height);
			}
		}

		// Box outlines are drawn after all cells with a 4-pixel stroke, so they show as thicker
		// lines on top of the 2-pixel cell borders.
		for (DMBox box : puzzle.boxes) {
			Rectangle rect = box.getRect();
			Graphics2D g2 = (Graphics2D) g;
			g2.setStroke(new BasicStroke(4));
			g2.setColor(Color.black);
			g2.drawRect(rect.x, rect.y, rect.width, rect.height);
		}
	}
}
