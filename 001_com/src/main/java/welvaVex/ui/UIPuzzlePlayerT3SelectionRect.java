/*
 * Draws a 9x9 puzzle board and turns keyboard and mouse input into entry, note and highlight
 * messages sent through the tuple space from ServerConnectionHandler.getPuzzleBag; it does not
 * write entries into cells itself. Key presses act on the cell found by
 * GridBoardController.locatePenSelectedCellPoint, and clicks act on the cell under the pointer.
 * The current tool of the owning UIPuzzlePlayerWindow decides which message goes out. Entry
 * messages turn a cell ID into x and y indices and are skipped for fixed cells. Painting layers
 * the board in a fixed order and, under the reference tool, marks the cells touched by the drag
 * rectangle, which processHighlighter then turns into a cell, row, column or box highlight.
 */
package welvaVex.ui;

import com.lorsalix.tuples.common.space.CastingTupleSpace;

import welvaVex.control.GameSetController;
import welvaVex.control.GridBoardController;
import welvaVex.control.ServerConnectionHandler;
import welvaVex.model.DMBox;
import welvaVex.model.DMCell;
import welvaVex.model.DMHighlight;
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
import java.util.ConcurrentModificationException;

public class UIPuzzlePlayerT3SelectionRect extends UISelectionRect {
	protected static final long serialVersionUID = 1L;

	/**
	 * Used both to fill and outline cells under the drag rectangle, and as the fallback fill for
	 * highlight colour codes outside 0 to 6.
	 */
	private Color HIGHLIGHT_COLOR = new Color(152, 174, 255);
	private Color HIGHLIGHT_OUTLINE_COLOR = new Color(41, 74, 203);
		
	/**
	 * Fill colours for shared highlights, chosen by highlight colour code 0 to 6 in
	 * paintHighlightedAreas.
	 */
	private Color RED_HIGHLIGHT_COLOR = new Color(255, 188, 188);
	private Color BLUE_HIGHLIGHT_COLOR = new Color(188, 188, 255);
	private Color GREEN_HIGHLIGHT_COLOR = new Color(188, 255, 188);
	private Color ORANGE_HIGHLIGHT_COLOR = new Color(255, 183, 125);
	private Color PINK_HIGHLIGHT_COLOR = new Color(255, 164, 225);
	private Color MAGENTA_HIGHLIGHT_COLOR = new Color(255, 120, 221);
	private Color YELLOW_HIGHLIGHT_COLOR = new Color(255, 250, 148);
	
	/**
	 * Holds the union rectangle from the last processHighlighter run; nothing in this class reads
	 * it back.
	 */
	Rectangle tempRect = null;

	/**
	 * The controller is cast to UIPuzzlePlayerWindow throughout this class, so it must be one or
	 * the casts throw ClassCastException.
	 */
	public UIPuzzlePlayerT3SelectionRect(UISelectionRectHolder controller) {
		super(controller);

		// setup listeners for recognizing user input from keys and mouse
		MyKeyListener myKeyListener = new MyKeyListener();
		this.addKeyListener(myKeyListener);
		// One base-class listener instance serves both clicks and motion, so drag state from
		// motion events and the click handling share the same object.
		UISelectionRect.MyMouseListener myListener = new UISelectionRect.MyMouseListener();
		this.addMouseListener(myListener);
		this.addMouseMotionListener(myListener);

	}

	/**
	 * Maps Java key codes to actions: 27 and 127 are VK_ESCAPE and VK_DELETE, and 49 to 57 are
	 * VK_1 to VK_9, which match the ASCII codes of the digits 1 to 9.
	 */
	protected class MyKeyListener implements KeyListener {

		public void keyPressed(KeyEvent evt) {
			DMPuzzle puzzle = DMPuzzle.getPuzzle();
			if (puzzle == null) {
				return;
			}

			// get the key value
			int key = (int) evt.getKeyCode();

			// highlight tool
			if (((UIPuzzlePlayerWindow) controller).getCurrentTool() == UIPuzzlePlayerWindow.REFERENCE_TOOL) {
				// The reference tool clears highlights before the cell lookup, so it works even
				// when no cell is selected.
				if (key == 27 || key == 127) {
					fireDeleteHighlighterCallback();
				}
			}

			// Every key action below needs a selected cell; without one the method returns before
			// repaint.
			DMCell cell = GridBoardController.locatePenSelectedCellPoint(DMPuzzle.getPuzzle());
			if (cell == null) {
				return;
			}

			switch (((UIPuzzlePlayerWindow) controller).getCurrentTool()) {
			case UIPuzzlePlayerWindow.PEN_TOOL:
				if (key == 27 || key == 127) // ESC and DEL key - clear
				{
					// With no value given, the delete sends the cell's current fixed value and
					// colour code.
					fireDeleteEntryCallback(cell, "FIXED");
					// Deselecting after the message means the next key press needs a new
					// selection.
					cell.setSelected(false);
				}

				// numbers one to nine
				if (key >= 49 && key <= 57) {
					// The raw key code is passed; the three-argument fireNewEntryCallback
					// subtracts 48, so key 53 becomes the value 5.
					fireNewEntryCallback(cell, "FIXED", key);
					cell.setSelected(false);
				}
				break;

			case UIPuzzlePlayerWindow.PENCIL_TOOL:
				if (key == 27 || key == 127) // ESC and DEL key - clear
				{
					fireDeleteEntryCallback(cell, "TEMP");
				}

				// numbers one to nine
				if (key >= 49 && key <= 57) {
					// Get the value entered
					int key_val = Character.getNumericValue((char) key);

					// check if the value has already been entered
					if (cell.noteListContains(key_val)) {
						// remove it
						fireDeleteEntryCallback(cell, "TEMP", key_val);
					}
					else {
						// add it
						fireNewEntryCallback(cell, "TEMP", key);
					}
				}
				break;
			}

			// tell it to repaint
			repaint();

		} // end of keyPressed

		public void keyReleased(KeyEvent evt) {
		}

		public void keyTyped(KeyEvent evt) {
		}

	} // end of MyKeyListener

	/**
	 * Sends the window's stamp value rather than a typed digit; used by the stamp tools on mouse
	 * click.
	 */
	public void fireNewEntryCallback(DMCell cell, String type) {
		int value = ((UIPuzzlePlayerWindow) controller).getStampValue();

		if (!cell.isFixedCell()) {
			// Cell IDs are taken as 1 to 81 in rows of nine: ID 1 gives (0, 0), ID 10 gives (1, 0)
			// and ID 81 gives (8, 8).
			int x = (cell.getCellID() - 1) / 9;
			int y = (cell.getCellID() - 1) % 9;
			CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
			if (gameSpace != null) {
				GameSetController.fireEntryCallback(gameSpace, x, y, type, value,
						((UIPuzzlePlayerWindow) controller).getMyColorCode());
			}
			else {
				System.err.println("Cannot fire EntryEntered Callback - game space is null");
			}

		}

	}

	public void fireNewEntryCallback(DMCell cell, String type, int value) {
		// Converts an ASCII digit key code into its value, so 49 becomes 1 and 57 becomes 9;
		// callers must pass a key code, not a plain value.
		value = value - 48;
		if (!cell.isFixedCell()) {
			int x = (cell.getCellID() - 1) / 9;
			int y = (cell.getCellID() - 1) % 9;
			CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
			if (gameSpace != null) {
				GameSetController.fireEntryCallback(gameSpace, x, y, type, value,
						((UIPuzzlePlayerWindow) controller).getMyColorCode());
			}
			else {
				System.err.println("Cannot fire EntryEntered Callback - game space is null");
			}
		}
	}

	/**
	 * Passing -1 makes the three-argument version fall back to the last note for TEMP.
	 */
	public void fireDeleteEntryCallback(DMCell cell, String type) {
		fireDeleteEntryCallback(cell, type, -1);
	}

	/**
	 * Works out the value and colour code the delete message must carry, since the message names
	 * the exact entry to remove. For any type other than TEMP or FIXED both stay -1 and the
	 * message is still sent for a non-fixed cell.
	 */
	public void fireDeleteEntryCallback(DMCell cell, String type, int key_val) {
		int index = -1, value = -1, colorCode = -1;

		if (type.equals("TEMP") && !cell.isFixedCell()) {
			// A null or empty note list means nothing to delete, so no message is sent.
			if (cell.getGuessList() == null) {
				return;
			}
			if (cell.getGuessList().size() == 0) {
				return;
			}

			// Any key_val below 1 selects the most recently added note: with notes 3, 7, 5 the
			// value sent is 5 with that note's colour code.
			if (key_val < 1) // if no value passed in get value of last note
			{
				index = cell.getGuessList().size() - 1;
				value = ((DMNote) cell.getGuessList().get(index)).getValue();
				colorCode = ((DMNote) cell.getGuessList().get(index)).getColorCode();
			}
			else // value passed in get color of matching value
			{
				value = key_val;
				// The callers only pass a value here after noteListContains has confirmed it,
				// since getNote's result is used without a null check.
				colorCode = cell.getNote(key_val).getColorCode();
			}
		}
		else if (type.equals("FIXED") && !cell.isFixedCell()) {
			value = cell.getValue();
			colorCode = cell.getColorCode();
		}

		if (!cell.isFixedCell()) {
			int x = (cell.getCellID() - 1) / 9;
			int y = (cell.getCellID() - 1) % 9;
			CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
			if (gameSpace != null) {
				GameSetController.fireDeleteEntryCallback(gameSpace, x, y, type, value, colorCode);
			}
			else {
				System.err.println("Cannot fire DeleteEntry Callback - game space is null");
			}

		}

	}

	/**
	 * Sends one delete per note and then one for the fixed entry, so other participants receive
	 * individual removals rather than a single clear.
	 */
	public void fireClearEntryCallback(DMCell cell) {
		int value = -1, colorCode = -1;
		if (!cell.isFixedCell()) {
			int x = (cell.getCellID() - 1) / 9;
			int y = (cell.getCellID() - 1) % 9;

			// delete all notes first
			if (cell.getGuessList() != null) {
				// Walks the notes from last to first; the list is only read here, so the order
				// only affects the sequence of messages sent.
				for (int index = cell.getGuessList().size(); index > 0; index--) {
					value = ((DMNote) cell.getGuessList().get(index - 1)).getValue();
					colorCode = ((DMNote) cell.getGuessList().get(index - 1)).getColorCode();
					CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
					if (gameSpace != null) {
						GameSetController.fireDeleteEntryCallback(gameSpace, x, y, "TEMP", value,
								colorCode);
					}
					else {
						System.err.println("Cannot fire DeleteEntry Callback - game space is null");
					}
				}
			}

			// delete the fixed entry
			value = cell.getValue();
			colorCode = cell.getColorCode();
			// A value of 0 or less is treated as an empty cell, so no FIXED delete is sent.
			if (value > 0) {
				CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
				if (gameSpace != null) {
					GameSetController.fireDeleteEntryCallback(gameSpace, x, y, "FIXED", value,
							colorCode);
				}
				else {
					System.err.println("Cannot fire DeleteEntry Callback - game space is null");
				}
			}
		}

	}

	/**
	 * Highlights are addressed by a type string and an index: a cell ID for CELL, or 0 to 8 for
	 * ROW, COL and BOX.
	 */
	public void fireNewHighlighterCallback(String type, int index) {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (gameSpace != null) {
			GameSetController.fireNewHighlighterCallback(gameSpace, type, index,
					((UIPuzzlePlayerWindow) controller).getMyColorCode());
		}
		else {
			System.err.println("Cannot fire ClearEntry Callback - game space is null");
		}

	}

	/**
	 * Removes highlights through the game space without naming any cell or colour.
	 */
	public void fireDeleteHighlighterCallback() {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (gameSpace != null) {
			GameSetController.fireDeleteHighlighterCallback(gameSpace);
		}
		else {
			System.err.println("Cannot fire ClearEntry Callback - game space is null");
		}

	}

	/**
	 * Each tool sends exactly one kind of message for the clicked cell and then clears that cell's
	 * selection; tools not listed do nothing on click.
	 */
	protected void processMousePointClick(Point point) {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null) {
			return;
		}

		// determine the cell they clicked
		DMCell cell = GridBoardController.locateCellAtMousePoint(DMPuzzle.getPuzzle(), point);

		// determine the action then send updates to everyone
		switch (((UIPuzzlePlayerWindow) controller).getCurrentTool()) {
		case UIPuzzlePlayerWindow.ERASER_TOOL:
			fireClearEntryCallback(cell);
			cell.setSelected(false);
			break;
		case UIPuzzlePlayerWindow.FIXED_STAMP_TOOL:
			fireNewEntryCallback(cell, "FIXED");
			cell.setSelected(false);
			break;
		case UIPuzzlePlayerWindow.TEMP_STAMP_TOOL:
			fireNewEntryCallback(cell, "TEMP");
			cell.setSelected(false);
			break;

		case UIPuzzlePlayerWindow.REFERENCE_TOOL:
			// A single click highlights just the clicked cell, using its ID as the index.
			fireNewHighlighterCallback("CELL", cell.getCellID());
			cell.setSelected(false);
			break;
		}

	}

	/**
	 * Reads the highlight-selected flags that paintMouseSelectedGrids sets during painting, so it
	 * reflects the drag rectangle as of the last repaint.
	 */
	protected void processHighlighter() {
		if (((UIPuzzlePlayerWindow) controller).getCurrentTool() != UIPuzzlePlayerWindow.REFERENCE_TOOL) {
			return;
		}

		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null) {
			return;
		}

		// get all the currently selected grid points
		// then check if the union of that might be larger than a row, column,
		// or grid
		// if so fire off message
		Rectangle currentSelection = new Rectangle();
		// Builds the bounding box of all marked cells; the first rectangle is copied in with
		// setRect because adding to an empty Rectangle would keep its origin in the union.
		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				if (cell.isHighlightSelected()) {
					Rectangle rect = cell.getRect();
					if (currentSelection.isEmpty()) {
						currentSelection.setRect(rect.x, rect.y, rect.width, rect.height);
					}
					else {
						currentSelection.add(rect);
					}
				}
			}
		}
		tempRect = currentSelection;

		// check if it is a cell
		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				if (cell.getRect().contains(currentSelection)) {
					fireNewHighlighterCallback("CELL", cell.getCellID());
					puzzle.clearHighlightSelection();
					return;
				}
			}
		}

		// check if it is a row
		for (int index = 0; index < 9; index++) {
			// Row, column and box indices run 0 to 8, matching the nine entries in each puzzle
			// array.
			if (puzzle.rows[index].getRect().contains(currentSelection)) {
				fireNewHighlighterCallback("ROW", index);
				puzzle.clearHighlightSelection();
				return;
			}
		}

		// check if it is a column
		for (int index = 0; index < 9; index++) {
			if (puzzle.columns[index].getRect().contains(currentSelection)) {
				fireNewHighlighterCallback("COL", index);
				puzzle.clearHighlightSelection();
				return;
			}
		}

		// check if it is a box
		for (int index = 0; index < 9; index++) {
			if (puzzle.boxes[index].getRect().contains(currentSelection)) {
				fireNewHighlighterCallback("BOX", index);
				puzzle.clearHighlightSelection();
				return;
			}
		}

		// A selection spanning more than one box, or several rows and columns, sends nothing but
		// still clears the marks.
		puzzle.clearHighlightSelection();
	}

	/**
	 * Order matters because each step draws over the previous one: white backgrounds first, values
	 * after the fills so digits stay visible, and the drag outline last on top.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// paint the background first - to clear it
		paintGridBackgrounds(g);

		// paint the highlighted areas

		paintHighlightedAreas(g);

		// paint the frames for cell, box, and puzzle

		paintGridFrames(g);

		// paint the selected cells

		paintSelectedCell(g);

		// paint the cells selected by the pointer

		paintMouseSelectedGrids(g);

		// paint the values of the filled cells

		paintFilledCell(g);

		// paint box for any mouse drag
		paintMouseDragging(g);

	}

	
	/**
	 * currentRect only gates the drawing; the shape drawn is rectToDraw, both kept by the base
	 * class.
	 */
	private void paintMouseDragging(Graphics g) {
		if (((UIPuzzlePlayerWindow) controller).getCurrentTool() != UIPuzzlePlayerWindow.REFERENCE_TOOL) {
			return;
		}

		if (currentRect != null) {
			// draw the current rect
			g.setColor(Color.white);
			Graphics2D g2d = (Graphics2D) g;
			// A dash array of {2} gives two pixels drawn, two skipped.
			g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f,
					new float[] { 2 }, 0));
			// Subtracting 1 keeps the outline inside the rectangle, since drawRect covers width
			// plus one pixels.
			g.drawRect(rectToDraw.x, rectToDraw.y, rectToDraw.width - 1, rectToDraw.height - 1);
		}

	}
	
	private void paintHighlightedAreas(Graphics g) {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null) {
			return;
		}

		if (puzzle.highlightList == null) {
			return;
		}

		// The highlight list can change while it is being iterated; the exception is caught so
		// this paint skips the rest and the next paint shows the current list.
		try {

			for (DMHighlight highlight : puzzle.highlightList) {

				Rectangle rect = highlight.getRect();
				switch (highlight.getColorCode()) {
				case 0:
					g.setColor(this.RED_HIGHLIGHT_COLOR);
					break;
				case 1:
					g.setColor(this.BLUE_HIGHLIGHT_COLOR);
					break;
				case 2:
					g.setColor(this.GREEN_HIGHLIGHT_COLOR);
					break;
				case 3:
					g.setColor(this.ORANGE_HIGHLIGHT_COLOR);
					break;
				case 4:
					g.setColor(this.PINK_HIGHLIGHT_COLOR);
					break;
				case 5:
					g.setColor(this.MAGENTA_HIGHLIGHT_COLOR);
					break;
				case 6:
					g.setColor(this.YELLOW_HIGHLIGHT_COLOR);
					break;
				default:
					g.setColor(this.HIGHLIGHT_COLOR);
				}

				g.fillRect(rect.x, rect.y, rect.width, rect.height);
			}
		}
		catch (ConcurrentModificationException e) {
			// the highlight list may change while it is being iterated
			// through - the next paint will show the current state
			System.out.println("ConcurrentModificationException occured and catched");
		}

	}

	/**
	 * Beyond drawing, this sets or clears each cell's highlight-selected flag, so every repaint
	 * under the reference tool rewrites the state processHighlighter reads.
	 */
	private void paintMouseSelectedGrids(Graphics g) {
		if (((UIPuzzlePlayerWindow) controller).getCurrentTool() != UIPuzzlePlayerWindow.REFERENCE_TOOL) {
			return;
		}

		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null) {
			return;
		}

		Graphics2D g2 = (Graphics2D) g;
		g2.setStroke(new BasicStroke(2.0f));

		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				Rectangle rect = cell.getRect();

				// Any overlap counts, so a drag that just touches the edge of a cell selects the
				// whole cell.
				if (rectToDraw != null && rectToDraw.intersects(rect)) {
					// draw inside
					g.setColor(HIGHLIGHT_COLOR);
					g.fillRect(rect.x, rect.y, rect.width, rect.height);

					// draw border
					g.setColor(HIGHLIGHT_OUTLINE_COLOR);
					g.drawRect(rect.x, rect.y, rect.width, rect.height);

					// mark the cell as selected by the highlighter
					cell.setHighlightSelected(true);
				}
				else {
					// make sure highlighted is set to false if it was not
					// selected
					cell.setHighlightSelected(false);
				}
			}
		}
	}

	/**
	 * All text drawing is left to the base class drawWord, called for every cell, including empty
	 * ones.
	 */
	private void paintFilledCell(Graphics g) {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null) {
			return;
		}

		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				Rectangle rect = cell.getRect();

				drawWord(g, cell, rect);
			}
		}

	}

	private void paintSelectedCell(Graphics g) {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null) {
			return;
		}

		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				Rectangle rect = cell.getRect();

				// Selected cells get the base-class fill colour and a 2-pixel black border, drawn
				// before the digits so the digits stay visible.
				if (cell.isSelected()) {
					g.setColor(filledCellColor);
					g.fillRect(rect.x, rect.y, rect.width, rect.height);

					Graphics2D g2 = (Graphics2D) g;
					g2.setStroke(new BasicStroke(2.0f));

					// draw border
					g2.setColor(Color.black);
					g2.drawRect(rect.x, rect.y, rect.width, rect.height);
				}
			}
		}

	}

	/**
	 * Wipes each cell white so that highlights painted next start from a plain background.
	 */
	private void paintGridBackgrounds(Graphics g) {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null) {
			return;
		}

		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				Rectangle rect = cell.getRect();

				// wipe the background in between so we can see the highlight
				g.setColor(Color.white);
				g.fillRect(rect.x, rect.y, rect.width, rect.height);
			}
		}

	}

	private void paintGridFrames(Graphics g) {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null) {
			return;
		}

		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				Rectangle rect = cell.getRect();

				Graphics2D g2 = (Graphics2D) g;
				g2.setStroke(new BasicStroke(2.0f));

				// draw border
				g2.setColor(Color.black);
				g2.drawRect(rect.x, rect.y, rect.width, rect.height);
			}
		}

		// Boxes are drawn after cells with a 4-pixel stroke so the box borders appear over the
		// thinner cell borders.
		for (DMBox box : puzzle.boxes) {
			Rectangle rect = box.getRect();

			Graphics2D g2 = (Graphics2D) g;
			g2.setStroke(new BasicStroke(4.0f));

			// draw border
			g2.setColor(Color.black);
			g2.drawRect(rect.x, rect.y, rect.width, rect.height);
		}

	}

}
