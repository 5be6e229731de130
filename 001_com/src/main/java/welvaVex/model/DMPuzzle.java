package welvaVex.model;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The 9x9 board: cells[x][y] with x the row and y the column (cell ID 9x+y+1), the 3x3 boxes,
 * rows and columns by the area they cover, and the players' pointers and highlights.
 * The pixel layout is fixed, so a pointer position sent by one client lands on the same spot of
 * every other board. The lists are changed by callback threads while the board is painted.
 * One puzzle is the current one (getPuzzle); null while no puzzle is open.
 */
public class DMPuzzle implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int SIZE = 9;
	/** Edge of a cell in pixels. */
	public static final int CELL_SIZE = 48;
	/** Offset of the board from the top left corner of the 450x450 view. */
	public static final int MARGIN = 9;

	private static volatile DMPuzzle current = null;

	public DMCell[][] cells = new DMCell[SIZE][SIZE];
	public DMBox[] boxes = new DMBox[SIZE];
	public DMBox[] rows = new DMBox[SIZE];
	public DMBox[] columns = new DMBox[SIZE];

	public List<DMPoint> pointList = new CopyOnWriteArrayList<DMPoint>();
	public List<DMHighlight> highlightList = new CopyOnWriteArrayList<DMHighlight>();

	private volatile DMPoint mousePoint = null;
	private String puzzle_filename = null;

	private DMPuzzle() {
		for (int x = 0; x < SIZE; x++) {
			for (int y = 0; y < SIZE; y++) {
				cells[x][y] = new DMCell(SIZE * x + y + 1,
						new Rectangle(MARGIN + y * CELL_SIZE, MARGIN + x * CELL_SIZE, CELL_SIZE, CELL_SIZE));
			}
		}
		int side = SIZE * CELL_SIZE;
		int boxSide = 3 * CELL_SIZE;
		for (int i = 0; i < SIZE; i++) {
			rows[i] = new DMBox(new Rectangle(MARGIN, MARGIN + i * CELL_SIZE, side, CELL_SIZE));
			columns[i] = new DMBox(new Rectangle(MARGIN + i * CELL_SIZE, MARGIN, CELL_SIZE, side));
			// box b covers rows 3(b/3) to 3(b/3)+2 and columns 3(b%3) to 3(b%3)+2
			boxes[i] = new DMBox(new Rectangle(MARGIN + (i % 3) * boxSide, MARGIN + (i / 3) * boxSide, boxSide, boxSide));
		}
	}

	public static DMPuzzle getPuzzle() { return current; }
	public static void setPuzzle(DMPuzzle puzzle) { current = puzzle; }

	/** A blank puzzle; it is not made the current one. */
	public static DMPuzzle createNewPuzzle() {
		return new DMPuzzle();
	}

	/** Closes the current puzzle: there is none afterwards. */
	public static void clearPuzzle() {
		current = null;
	}

	/**
	 * Reads a puzzle file and makes it the current puzzle. The file holds 81 digits row by row,
	 * 0 for an empty cell; white space is ignored. Returns false, leaving the current puzzle as
	 * it was, when the file cannot be read or does not hold exactly 81 digits.
	 */
	public static boolean readFromFile(String filename) {
		int[] digits = new int[SIZE * SIZE];
		int count = 0;
		try (Reader in = new BufferedReader(new FileReader(filename))) {
			int c;
			while ((c = in.read()) != -1) {
				if (Character.isWhitespace(c)) continue;
				if (c < '0' || c > '9' || count == digits.length) return false;
				digits[count++] = c - '0';
			}
		} catch (IOException e) {
			System.err.println("Cannot read puzzle file " + filename + " - " + e.getMessage());
			return false;
		}
		if (count != digits.length) return false;

		DMPuzzle puzzle = createNewPuzzle();
		for (int i = 0; i < digits.length; i++) {
			if (digits[i] > 0) {
				DMCell cell = puzzle.cells[i / SIZE][i % SIZE];
				cell.setValue(digits[i]);
				cell.setFixedCell(true);
			}
		}
		setPuzzle(puzzle);
		return true;
	}

	public String getPuzzle_filename() { return puzzle_filename; }
	public void setPuzzle_filename(String puzzle_filename) { this.puzzle_filename = puzzle_filename; }

	/** Sets the user's pointer; each user has at most one. */
	public synchronized void addPoint(String userName, int x, int y, int colorCode) {
		for (DMPoint point : pointList) {
			if (Objects.equals(point.getUserName(), userName)) pointList.remove(point);
		}
		pointList.add(new DMPoint(userName, x, y, colorCode));
	}

	/** Removes the user's pointer if it is still the one at (x, y). */
	public synchronized void removePoint(String userName, int x, int y, int colorCode) {
		for (DMPoint point : pointList) {
			if (Objects.equals(point.getUserName(), userName)
					&& point.getXPosition() == x && point.getYPosition() == y) {
				pointList.remove(point);
			}
		}
	}

	/** The one shared mouse pointer, or null. */
	public DMPoint getMousePoint() { return mousePoint; }

	public void setMousePoint(String userName, int x, int y, int colorCode) {
		mousePoint = new DMPoint(userName, x, y, colorCode);
	}

	public void removeMousePoint() {
		mousePoint = null;
	}

	/**
	 * Sets the user's highlight; each user has at most one. type is CELL (index: cell ID 1 to
	 * 81), ROW, COL or BOX (index 0 to 8); other types are ignored.
	 */
	public synchronized void addHighlight(String userName, String type, int index, int colorCode) {
		Rectangle rect = null;
		if (type.equals("CELL") && index >= 1 && index <= SIZE * SIZE) {
			rect = cells[(index - 1) / SIZE][(index - 1) % SIZE].getRect();
		} else if (index >= 0 && index < SIZE) {
			if (type.equals("ROW")) rect = rows[index].getRect();
			if (type.equals("COL")) rect = columns[index].getRect();
			if (type.equals("BOX")) rect = boxes[index].getRect();
		}
		if (rect == null) return;

		removeHighlight(userName);
		highlightList.add(new DMHighlight(userName, colorCode, rect));
	}

	public synchronized void removeHighlight(String userName) {
		for (DMHighlight highlight : highlightList) {
			if (Objects.equals(highlight.getUserName(), userName)) highlightList.remove(highlight);
		}
	}

	/** Unmarks the cells under the highlighter's drag rectangle. */
	public void clearHighlightSelection() {
		for (DMCell[] row : cells) {
			for (DMCell cell : row) {
				cell.setHighlightSelected(false);
			}
		}
	}
}
