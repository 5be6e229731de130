/*
 * Draws a puzzle board of nine-cell rows and turns keyboard and mouse input into messages sent
 * through the tuple space returned by ServerConnectionHandler.getPuzzleBag(), rather than writing
 * entries into the cells itself. The key and mouse listeners choose an action by the window's
 * current tool and call the fire methods. The cell-based fire methods convert a cell ID to a row
 * and a column before handing off to GameSetController, and every fire method logs to standard
 * error when the space is null. With the reference tool, drags become cell, row, column or box
 * highlights, and mouse moves become shared pointer positions. paintComponent renders the shared
 * puzzle state layer by layer; one of its steps also marks the cells under the drag rectangle, and
 * processHighlighter reads those marks.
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
import java.awt.event.MouseEvent;
import java.util.ConcurrentModificationException;

import javax.swing.event.MouseInputAdapter;

public class UIPuzzlePlayerT6SelectionRect extends UISelectionRect {

	protected static final long serialVersionUID = 1L;
	/**
	 * Fill for cells under the current drag, and for highlights whose color code is outside 0 to
	 * 6; the outline color frames the cells being dragged over.
	 */
	private Color HIGHLIGHT_COLOR = new Color(152, 174, 255);
	private Color HIGHLIGHT_OUTLINE_COLOR = new Color(41, 74, 203);
	/**
	 * Highlight fills indexed by player color code 0 to 6 in paintHighlightedAreas, in the same
	 * order as the pointer images in paintMousePoint.
	 */
	private Color RED_HIGHLIGHT_COLOR = new Color(255, 188, 188);
	private Color BLUE_HIGHLIGHT_COLOR = new Color(188, 188, 255);
	private Color GREEN_HIGHLIGHT_COLOR = new Color(188, 255, 188);
	private Color ORANGE_HIGHLIGHT_COLOR = new Color(255, 183, 125);
	private Color PINK_HIGHLIGHT_COLOR = new Color(255, 164, 225);
	private Color MAGENTA_HIGHLIGHT_COLOR = new Color(255, 120, 221);
	private Color YELLOW_HIGHLIGHT_COLOR = new Color(255, 250, 148);
	/**
	 * Union of the highlight-selected cell rectangles computed by the last processHighlighter
	 * call.
	 */
	Rectangle tempRect = null;
	/**
	 * Static, so one pointer throttle count is shared by every instance; it cycles from 0 to 9.
	 */
	private static int mouse_movement_count = 0;
	
	public UIPuzzlePlayerT6SelectionRect(UISelectionRectHolder controller) {
		super(controller);
		// One listener instance serves both button and motion events, so the press, drag and move
		// handlers share currentRect.
		MyKeyListener myKeyListener = new MyKeyListener();
		addKeyListener(myKeyListener);
		MyMouseListener myListener = new MyMouseListener();
		addMouseListener(myListener);
		addMouseMotionListener(myListener);
	} 

	protected class MyKeyListener implements KeyListener {

		public void keyPressed(KeyEvent evt) {
			// Nothing to act on before a puzzle is loaded.
			if (DMPuzzle.getPuzzle() == null)
				return;
			int key = evt.getKeyCode();
			// With the reference tool, Escape or Delete clears highlights; this runs before the
			// cell lookup, so it works even when no cell is pen-selected.
			if ((((UIPuzzlePlayerWindow) controller).getCurrentTool() == UIPuzzlePlayerWindow.REFERENCE_TOOL))
			{
			    if ((key == KeyEvent.VK_ESCAPE)||(key == KeyEvent.VK_DELETE))
			    {
					 fireDeleteHighlighterCallback();
			    }
			}
			// Entry keys act only on the cell found by locatePenSelectedCellPoint; without one,
			// the rest is skipped.
			DMCell cell = GridBoardController
					.locatePenSelectedCellPoint(DMPuzzle.getPuzzle());
			if (cell == null)
				return;
			switch (((UIPuzzlePlayerWindow) controller).getCurrentTool()) {
			case UIPuzzlePlayerWindow.PEN_TOOL:
				// Escape or Delete removes the cell's value, then the cell is deselected so the
				// next key needs a fresh selection.
				if ((key == KeyEvent.VK_ESCAPE)||(key == KeyEvent.VK_DELETE))
				{
					 fireDeleteEntryCallback(cell, "FIXED");
					 cell.setSelected(false);
				}
				// The key codes VK_1 to VK_9 equal the character codes of '1' to '9', so the
				// three-argument overload subtracts 48 to get the digit.
				if ((key >= KeyEvent.VK_1)&&(key <= KeyEvent.VK_9))
				{
					 fireNewEntryCallback(cell, "FIXED", key);
					 cell.setSelected(false);
				}
	            break;
			// Pencil keys toggle notes: Delete or Escape removes the last note, and a digit
			// removes that note if present or adds it otherwise. The cell stays selected so
			// several notes can be entered.
			case UIPuzzlePlayerWindow.PENCIL_TOOL:
				if ((key == KeyEvent.VK_ESCAPE)||(key == KeyEvent.VK_DELETE))
				    fireDeleteEntryCallback(cell, "TEMP");
				if ((key >= KeyEvent.VK_1)&&(key <= KeyEvent.VK_9))
				{
					// Casting the key code to char and reading its numeric value turns VK_5 into
					// 5.
					int key_val = Character.getNumericValue((char) key);
					if (cell.noteListContains(key_val))
					    fireDeleteEntryCallback(cell, "TEMP", key_val);
					else
					    fireNewEntryCallback(cell, "TEMP", key);

				}
				break;
			}
			repaint();

		}

		public void keyReleased(KeyEvent evt) {
			if (DMPuzzle.getPuzzle() == null)
				return;
			evt.getKeyCode();

		}


		public void keyTyped(KeyEvent evt) {
		}

	}

	// end nested class MyKeyListener
	protected class MyMouseListener extends MouseInputAdapter {

		// handle mouse press gesture
		public void mousePressed(MouseEvent evt) {
			int x = evt.getX();
			int y = evt.getY();
			// Starts a zero-size drag rectangle at the press point; later drags grow it from this
			// corner.
			currentRect = new Rectangle(x, y, 0, 0);
			updateDrawableRect(getWidth(), getHeight());
			repaint();

		}

		// handle mouse drag gesture
		public void mouseDragged(MouseEvent evt) {
			updateSize(evt);
		}

		protected void updateSize(MouseEvent evt) {
			if (currentRect == null)
			{
				return;
			}
			int x = evt.getX();
			int y = evt.getY();
			// Width and height are measured from the press corner and can be negative: a press at
			// (50,50) dragged to (30,70) gives width -20 and height 20.
			currentRect.setSize(x - currentRect.x, y - currentRect.y);
			updateDrawableRect(getWidth(), getHeight());
			repaint();
		}

		// handle mouse click gesture
		public void mouseClicked(MouseEvent evt) {
			// Focus is taken so that the key listener receives the digit keys that follow.
			requestFocus();
			mousePoint = evt.getPoint();
			processMousePointClick(mousePoint);
		}

		// a small drag is treated as a click, a larger one as a highlight selection
		public void mouseReleased(MouseEvent evt) {
			if (rectToDraw == null) {
				System.err.println("null rect to draw");
				return;
			}
			// Counts as a click only when both coordinates moved and each moved by under 10
			// pixels. A press at (100,100) released at (105,103) is a click; a release at
			// (100,103) goes to the highlight branch.
			if ((evt.getX() != currentRect.x)
					&& (evt.getY() != currentRect.y)
					&& Math.abs(evt.getX() - currentRect.x) < 10
					&& Math.abs(evt.getY() - currentRect.y) < 10)
			{
				
				// The drag outline is collapsed before the click is handled, so it is not painted
				// afterwards.
				rectToDraw.height = 0;
				rectToDraw.width = 0;
				int x = evt.getX();
				int y = evt.getY();
				Point point = new Point(x, y);
				processMousePointClick(point);
			} 
			
			else
			{
				// The final size is applied first and the outline is then collapsed.
				// processHighlighter works from the highlight-selected flags that painting set,
				// and the pointer message is withdrawn afterwards.
				updateSize(evt);
				rectToDraw.height = 0;
				rectToDraw.width = 0;
				processHighlighter();
				fireDeleteMousePointerCallback();
			}
			repaint();
		}

		public void mouseMoved(MouseEvent evt) {
			// Pointer positions are shared only while the reference tool is active.
			if (((UIPuzzlePlayerWindow) controller).getCurrentTool() != UIPuzzlePlayerWindow.REFERENCE_TOOL)
			{
				return;
			}
			requestFocus();
			handleMouseMovement(evt);

		}

		// sends the pointer position only on every tenth movement
		protected void handleMouseMovement(MouseEvent evt) {
			if (currentRect == null)
			{
				return;

			}
			if  (((UIPuzzlePlayerWindow) controller).getCurrentTool() == UIPuzzlePlayerWindow.REFERENCE_TOOL)
			{
			    int x = evt.getX();
			    int y = evt.getY();
			    // Sends only on count 0, so the first move and every tenth move after it reach the
			    // space: moves 1, 11, 21 and so on.
			    if (mouse_movement_count == 0)
			    {
			        fireNewMousePointerCallback(x, y);
			    }
			    mouse_movement_count = mouse_movement_count + 1;
			    if (mouse_movement_count == 10)
			    {
				    mouse_movement_count = 0;
			    }
			}
            repaint();
		}

		public void mouseEntered(MouseEvent evt) {
			int x = evt.getX();
			int y = evt.getY();
			// Resets the drag origin to the point where the mouse entered, so a later drag does
			// not start from a stale point.
			currentRect = new Rectangle(x, y, 0, 0);
			updateDrawableRect(getWidth(), getHeight());
			if (((UIPuzzlePlayerWindow) controller).getCurrentTool() == UIPuzzlePlayerWindow.REFERENCE_TOOL)
			{
			    // The pointer is announced at once on entry, without waiting for the movement
			    // throttle.
			    fireNewMousePointerCallback(x, y);
			}
			repaint();
			
		}

		public void mouseExited(MouseEvent evt) {
			// Leaving the board withdraws the pointer whatever the current tool is.
			fireDeleteMousePointerCallback();
			repaint();
		}
	}

	
	/**
	 * Stamps the window's current stamp value into the cell as type FIXED or TEMP. Fixed cells are
	 * skipped, and nothing is sent when the game space is null.
	 */
	public void fireNewEntryCallback(DMCell cell, String type) {
		int value = ((UIPuzzlePlayerWindow) controller).getStampValue();
		if (!(cell.isFixedCell())) {
			// Cell IDs are 1-based in rows of nine: ID 23 gives x 2 and y 4.
			int x = (cell.getCellID() - 1) / 9;
			int y = (cell.getCellID() - 1) % 9;
			CastingTupleSpace gameSpace = ServerConnectionHandler
					.getPuzzleBag();
			if (gameSpace != null) {
				GameSetController.fireEntryCallback(gameSpace, x, y, type,
						value, ((UIPuzzlePlayerWindow) controller)
								.getMyColorCode());
			} else {
				System.err.println("Cannot fire EntryEntered Callback - "
						+ "game space is null");
			}
		}
	}

	
	/**
	 * Keyboard variant: value arrives as a key code and is converted to the digit before sending.
	 */
	public void fireNewEntryCallback(DMCell cell, String type, int value) {
		value = value - 48; /*
                             * convert ascii code of the actual key pressed to a
                             * range 0..9
                             */
		if (!(cell.isFixedCell())) {
			int x = (cell.getCellID() - 1) / 9;
			int y = (cell.getCellID() - 1) % 9;
			CastingTupleSpace gameSpace = ServerConnectionHandler
					.getPuzzleBag();
			if (gameSpace != null) {
				GameSetController.fireEntryCallback(gameSpace, x, y, type,
						value, ((UIPuzzlePlayerWindow) controller)
								.getMyColorCode());
			} else {
				System.err.println("Cannot fire EntryEntered Callback - "
						+ "game space is null");
			}
		}
	}


	/**
	 * Passing -1 selects the default: the last note for TEMP, or the cell value for FIXED.
	 */
	public void fireDeleteEntryCallback(DMCell cell, String type) {
		fireDeleteEntryCallback(cell, type, -1);
	}
	
	public void fireDeleteEntryCallback(DMCell cell, String type,
			int key_val) {
		// All three stay -1 when the type is neither TEMP nor FIXED.
		int index = -1;
		int value = -1;
		int colorCode = -1;
		if ((type.equals("TEMP")) && !(cell.isFixedCell())) {
			// A TEMP delete on a cell with no notes sends nothing.
			if (cell.getGuessList() == null)
			{
				return;
			}
			if (cell.getGuessList().size() == 0)
			{
				return;
			}
			// Without a digit, the most recent note at the end of the guess list is removed;
			// otherwise the named note and its color code are used.
			if (key_val < 1) {
				index = cell.getGuessList().size() - 1;
				value = ((DMNote) cell.getGuessList().get(index))
						.getValue();
				colorCode = ((DMNote) cell.getGuessList().get(index))
						.getColorCode();
			} else {
				value = key_val;
				// The pencil path reaches this branch only after noteListContains has confirmed
				// that the note exists.
				colorCode = cell.getNote(key_val).getColorCode();
			}
		} else if ((type.equals("FIXED")) && !(cell.isFixedCell())) {
			value = cell.getValue();
			colorCode = cell.getColorCode();
		}

		if (!(cell.isFixedCell())) {
			int x = (cell.getCellID() - 1) / 9;
			int y = (cell.getCellID() - 1) % 9;
			CastingTupleSpace gameSpace = ServerConnectionHandler
					.getPuzzleBag();
			if (gameSpace != null) {
				GameSetController.fireDeleteEntryCallback(gameSpace, x, y,
						type, value, colorCode);
			} else {
				System.err.println("Cannot fire DeleteEntry "
						+ "Callback - game space is null");
			}
		}
	}


	/**
	 * Eraser: sends one TEMP delete per note, then a FIXED delete when the cell holds a value
	 * above zero.
	 */
	public void fireClearEntryCallback(DMCell cell) {
		int value = -1;
		int colorCode = -1;

		if (!(cell.isFixedCell())) {
			int x = (cell.getCellID() - 1) / 9;
			int y = (cell.getCellID() - 1) % 9;

			if (cell.getGuessList() != null) {
				// Walks the guess list from its end to its start, reading each note's value and
				// color. The local list is not changed here; only messages are sent.
				for (int index = cell.getGuessList().size(); index > 0; index--) {
					value = ((DMNote) cell.getGuessList().get(index - 1))
							.getValue();
					colorCode = ((DMNote) cell.getGuessList().get(index - 1))
							.getColorCode();
					CastingTupleSpace gameSpace = ServerConnectionHandler
							.getPuzzleBag();
					if (gameSpace != null) {
						GameSetController.fireDeleteEntryCallback(gameSpace,
								x, y, "TEMP", value, colorCode);
					} else {
						System.err.println("Cannot fire DeleteEntry "
								+ "Callback - game space is null");
					}

				}
			}
			value = cell.getValue();
			colorCode = cell.getColorCode();
			// A value of zero or below means there is no entry, so no FIXED delete is sent.
			if (value > 0) {
				CastingTupleSpace gameSpace = ServerConnectionHandler
						.getPuzzleBag();
				if (gameSpace != null) {
					GameSetController.fireDeleteEntryCallback(gameSpace, x, y,
							"FIXED", value, colorCode);
				} else {
					System.err.println("Cannot fire DeleteEntry "
							+ "Callback - game space is null");
				}
			}
		}
	}

	
	
	/**
	 * Shares this player's pointer position, tagged with the player's color code.
	 */
	public void fireNewMousePointerCallback(int x, int y) {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (gameSpace != null) {
			GameSetController.fireNewMultiMousePointerCallback(gameSpace, x, y,
					((UIPuzzlePlayerWindow) controller).getMyColorCode());
		} else {
			System.err.println("Cannot fire NewPointerStamp Callback - "
					+ "game space is null");
		}
	}

	
	/**
	 * Same as the coordinate overload, but takes the position from a Point.
	 */
	public void fireNewMousePointerCallback(Point point) {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (gameSpace != null) {
			GameSetController.fireNewMultiMousePointerCallback(gameSpace,
					point.x, point.y, 
					((UIPuzzlePlayerWindow) controller).getMyColorCode());
		} else {
			System.err.println("Cannot fire NewPointerStamp Callback - "
					+ "game space is null");
		}
	}
	
	
	/**
	 * Withdraws the pointer; no position or color is passed.
	 */
	public void fireDeleteMousePointerCallback() {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (gameSpace != null) {
			GameSetController.fireDeleteMousePointerCallback(gameSpace);
		} else {
			System.err.println("Cannot fire NewPointerStamp Callback - "
					+ "game space is null");
		}
	}

	/**
	 * type is CELL with a cell ID, or ROW, COL or BOX with a 0-based index, as processHighlighter
	 * sends them.
	 */
	public void fireNewHighlighterCallback(String type, int index) {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (gameSpace != null) {
			GameSetController.fireNewHighlighterCallback(gameSpace, 
					type, index,
					((UIPuzzlePlayerWindow) controller).getMyColorCode());
		} else {
			System.err.println("Cannot fire ClearEntry Callback - "
					+ "game space is null");
		}
	}
	
	/**
	 * Clears the highlights through the game space; it takes no arguments.
	 */
	public void fireDeleteHighlighterCallback() {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (gameSpace != null) {
			GameSetController.fireDeleteHighlighterCallback(gameSpace);
		} else {
			System.err.println("Cannot fire ClearEntry Callback - "
							+ "game space is null");
		}
	}

	// handle a mouse click gesture
	@Override
	protected void processMousePointClick(Point point) {
		// Dispatches a click by the current tool, and tools without a case do nothing. The cell is
		// deselected after each stamp or erase.
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null)
			return;
		DMCell cell = GridBoardController.locateCellAtMousePoint(DMPuzzle
				.getPuzzle(), point);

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
		    // Reference clicks clear any cell selection and share the click point as a pointer.
		    GridBoardController.unselectAllCells(puzzle);
	        fireNewMousePointerCallback(point);
			break;
		}
	}
	
    /**
     * Turns a reference-tool drag into at most one highlight message.
     */
    @Override
    protected void processHighlighter() {
		
    	if (!(((UIPuzzlePlayerWindow) controller).getCurrentTool() == UIPuzzlePlayerWindow.REFERENCE_TOOL))
    	{
    		return;
    	}
    	
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null)
			return;
		Rectangle srcRect = null;
		Rectangle currentSelection = new Rectangle();
		// Unions the rectangles of the cells flagged by paintMouseSelectedGrids during the last
		// paint. The first flagged cell seeds the union through setRect, and later cells are added
		// to it.
		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				if (cell.isHighlightSelected()) {
					srcRect = cell.getRect();
					if (currentSelection.isEmpty()) {
						currentSelection.setRect(srcRect.x, srcRect.y,
								srcRect.width, srcRect.height);
					}
					else currentSelection.add(srcRect);
				}
			}
		}
		tempRect = currentSelection;
		// Containers are tested from smallest to largest. A selection inside one cell is also
		// inside its row, column and box, so testing cells first picks the single cell. Each match
		// sends one message, clears the selection flags and returns.
		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				Rectangle r = cell.getRect();
				if (r.contains(currentSelection))
				{
					fireNewHighlighterCallback("CELL", cell.getCellID());
					puzzle.clearHighlightSelection();
					return;
				}
			}
		}
		// Rows and columns are sent by their 0-based index, unlike cells, which are sent by ID.
		for (int row = 0; row < 9; row++) {
				Rectangle r = puzzle.rows[row].getRect();
				if (r.contains(currentSelection))
				{
					fireNewHighlighterCallback("ROW", row);
					puzzle.clearHighlightSelection();
					return;
				}
		}
		for (int col = 0; col < 9; col++) {
			Rectangle r = puzzle.columns[col].getRect();
			if (r.contains(currentSelection))
			{
				fireNewHighlighterCallback("COL", col);
				puzzle.clearHighlightSelection();
				return;
			}
        }
		// Boxes come last because they are tested after rows and columns, which can hold the same
		// selection.
		for (int box = 0; box < 9; box++) {
			Rectangle r = puzzle.boxes[box].getRect();
			if (r.contains(currentSelection))
			{
				fireNewHighlighterCallback("BOX", box);
				puzzle.clearHighlightSelection();
			    return;
			}
        }
        
		// A selection spread over more than one box, row and column sends nothing, but the flags
		// are still cleared.
		puzzle.clearHighlightSelection();
    }

	/**
	 * Layers are painted in order, each over the last: white cells and borders, shared highlights,
	 * the borders again because the highlight fills cover them, the pen selection, cells under the
	 * drag, digits, player pointers, and then the dashed drag outline on top.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		paintGridBackgrounds(g);
		paintHighlightedAreas(g);
		paintGridFrames(g);
		
		paintSelectedCell(g);
		paintMouseSelectedGrids(g);
		paintFilledCell(g);
		paintMousePoint(g);

		paintMouseDragging(g);

	}
	


	private void paintMouseDragging(Graphics g) {
		// The dashed drag outline is shown only for the reference tool.
		if (! (((UIPuzzlePlayerWindow) controller).getCurrentTool() == UIPuzzlePlayerWindow.REFERENCE_TOOL))
		{
			return;
		}
		if (currentRect != null) {
			g.setColor(Color.white);
			Graphics2D g2d = (Graphics2D) g;
			// Uses a dash pattern of 2 pixels on and 2 off; 1 is taken off the width and the
			// height so the outline stays inside rectToDraw.
			g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND, 1.0f, new float[] { 2.0f }, 0.0f));
			g.drawRect(rectToDraw.x, rectToDraw.y, rectToDraw.width - 1,
					rectToDraw.height - 1);
		}

	}
	
	private void paintHighlightedAreas(Graphics g)
	{
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null || puzzle.highlightList == null)
			return;
        // If highlightList changes while this loop runs, the exception ends the pass, and the
        // remaining highlights wait for the next paint.
        try {
		for (DMHighlight highlight : puzzle.highlightList) {
			Rectangle rect = highlight.getRect();
			// Color codes 0 to 6 pick a player color; any other code falls back to the default
			// highlight fill.
			switch (highlight.getColorCode()) {
			case 0:
				g.setColor(RED_HIGHLIGHT_COLOR);
				break;
			case 1:
				g.setColor(BLUE_HIGHLIGHT_COLOR);
				break;
			case 2:
				g.setColor(GREEN_HIGHLIGHT_COLOR);
				break;
			case 3:
				g.setColor(ORANGE_HIGHLIGHT_COLOR);
				break;
			case 4:
				g.setColor(PINK_HIGHLIGHT_COLOR);
				break;
			case 5:
				g.setColor(MAGENTA_HIGHLIGHT_COLOR);
				break;
			case 6:
				g.setColor(YELLOW_HIGHLIGHT_COLOR);
				break;
			default:
				g.setColor(HIGHLIGHT_COLOR);
			}	
			g.fillRect(rect.x, rect.y, rect.width, rect.height);
		}
		}
		catch (ConcurrentModificationException e)
		{
		    System.out.println("ConcurrentModificationException occured " 
		    		         + "and catched");
		}
	}

	/**
	 * Painting also records state: each cell's highlight-selected flag is set or cleared by
	 * whether the cell intersects rectToDraw, and processHighlighter reads those flags after the
	 * mouse is released.
	 */
	private void paintMouseSelectedGrids(Graphics g)
	{
		if (! (((UIPuzzlePlayerWindow) controller).getCurrentTool() == UIPuzzlePlayerWindow.REFERENCE_TOOL))
		{
			return;
		}
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null)
			return;
		Graphics2D g2 = (Graphics2D) g;
		g2.setStroke(new BasicStroke(2));
		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				Rectangle rect = cell.getRect();
				if ((rectToDraw != null) && rectToDraw.intersects(rect)) {
					g.setColor(HIGHLIGHT_COLOR);
					g.fillRect(rect.x, rect.y, rect.width, rect.height);
					g.setColor(HIGHLIGHT_OUTLINE_COLOR);
					g.drawRect(rect.x, rect.y, rect.width, rect.height);
					cell.setHighlightSelected(true);
				}
				else
				{
					cell.setHighlightSelected(false);
				}
			}
		}
		
	}
	
	private void paintMousePoint(Graphics g)
	{
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null || puzzle.pointList == null)
			return;
		Image img = null;
		for (DMPoint point : puzzle.pointList) {
			
			// Each pointer image is drawn with its top-left corner at the stored position; codes
			// outside 0 to 6 use the black image.
			switch (point.getColorCode())
			{
			    case 0:
					img = ((UIPuzzlePlayerWindow) controller).MOUSE_RED_IMG;
					break;
			    case 1:
					img = ((UIPuzzlePlayerWindow) controller).MOUSE_BLUE_IMG;
					break;
			    case 2:
					img = ((UIPuzzlePlayerWindow) controller).MOUSE_GREEN_IMG;
					break;
			    case 3:
					img = ((UIPuzzlePlayerWindow) controller).MOUSE_ORANGE_IMG;
					break;
			    case 4:
					img = ((UIPuzzlePlayerWindow) controller).MOUSE_PINK_IMG;
					break;
			    case 5:
					img = ((UIPuzzlePlayerWindow) controller).MOUSE_MAGENTA_IMG;
					break;
			    case 6:
					img = ((UIPuzzlePlayerWindow) controller).MOUSE_YELLOW_IMG;
					break;
			    default:
					img = ((UIPuzzlePlayerWindow) controller).MOUSE_BLACK_IMG;
			}
			
			if (img != null) {
				g.drawImage(img, point.getXPosition(), 
						point.getYPosition(), null);
			}
		}
	}
	
	/**
	 * drawWord is called for every cell, filled or not.
	 */
	private void paintFilledCell(Graphics g)
	{
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null)
			return;
		Rectangle rect = null;
		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				rect = cell.getRect();
				drawWord(g, cell, rect);
			}
		}
		
	}
	
	/**
	 * Pen-selected cells get the inherited filled color and a 2-pixel black frame.
	 */
	private void paintSelectedCell(Graphics g)
	{
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null)
			return;
		Rectangle rect = null;
		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				rect = cell.getRect();
				if (cell.isSelected()) {
					g.setColor(super.filledCellColor);
	                g.fillRect(rect.x, rect.y, rect.width, rect.height);
	                Graphics2D g2 = (Graphics2D) g;
	                g2.setStroke(new BasicStroke(2));
	                g2.setColor(Color.black);
	                g2.drawRect(rect.x, rect.y, rect.width, rect.height);
				}
			}
		}
	}
	

	
	/**
	 * Cells are framed with 2-pixel lines, then boxes with 4-pixel lines so that box edges stand
	 * out.
	 */
	private void paintGridBackgrounds(Graphics g)
	{
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null)
			return;
		Rectangle rect = null;
		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				rect = cell.getRect();
				g.setColor(Color.white);
				g.fillRect(rect.x, rect.y, rect.width, rect.height);
				Graphics2D g2 = (Graphics2D) g;
				g2.setStroke(new BasicStroke(2));
				g2.setColor(Color.black);
				g2.drawRect(rect.x, rect.y, rect.width, rect.height);
			}
		}
		for (DMBox box : puzzle.boxes) {
			rect = box.getRect();
			Graphics2D g2 = (Graphics2D) g;
			g2.setStroke(new BasicStroke(4));
			g2.setColor(Color.black);
			g2.drawRect(rect.x, rect.y, rect.width, rect.height);
		}
	}
	
	/**
	 * Repeats the border strokes of paintGridBackgrounds so the borders stay visible over the
	 * highlight fills painted between the two calls.
	 */
	private void paintGridFrames(Graphics g)
	{
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
		if (puzzle == null)
			return;
		Rectangle rect = null;
		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				rect = cell.getRect();
				Graphics2D g2 = (Graphics2D) g;
				g2.setStroke(new BasicStroke(2));
				g2.setColor(Color.black);
				g2.drawRect(rect.x, rect.y, rect.width, rect.height);
			}
		}
		for (DMBox box : puzzle.boxes) {
			rect = box.getRect();
			Graphics2D g2 = (Graphics2D) g;
			g2.setStroke(new BasicStroke(4));
			g2.setColor(Color.black);
			g2.drawRect(rect.x, rect.y, rect.width, rect.height);
		}
	}
	

}
