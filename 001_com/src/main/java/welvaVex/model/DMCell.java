package welvaVex.model;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One cell of the board: its digit (0 when empty), the colour of the player who entered it, the
 * pencil notes, and the selection flags the board view uses.
 * The board is painted while callback threads change the notes, so the note list may be walked
 * while it changes.
 */
public class DMCell implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int cellID;
	private final Rectangle rect;

	private int value = 0;
	private int colorCode = -1;
	private boolean fixedCell = false;
	private boolean filled = false;
	private boolean selected = false;
	private boolean highlightSelected = false;

	private final List<DMNote> guessList = new CopyOnWriteArrayList<DMNote>();

	public DMCell(int cellID, Rectangle rect) {
		this.cellID = cellID;
		this.rect = rect;
	}

	/** 1 to 81, row by row. */
	public int getCellID() { return cellID; }
	public Rectangle getRect() { return rect; }

	public int getValue() { return value; }
	public void setValue(int value) { this.value = value; }

	public void clearCellValue() {
		value = 0;
		colorCode = -1;
	}

	public int getColorCode() { return colorCode; }
	public void setColorCode(int colorCode) { this.colorCode = colorCode; }

	public boolean isFixedCell() { return fixedCell; }
	public void setFixedCell(boolean fixedCell) { this.fixedCell = fixedCell; }

	public boolean isFilled() { return filled; }
	public void setFilled(boolean filled) { this.filled = filled; }

	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }

	public boolean isHighlightSelected() { return highlightSelected; }
	public void setHighlightSelected(boolean highlightSelected) { this.highlightSelected = highlightSelected; }

	/** The notes in the order they were written. */
	public List<DMNote> getGuessList() { return guessList; }

	/** Adds a note unless the cell already has one with this value. */
	public synchronized void addNote(int value, int colorCode) {
		if (!noteListContains(value)) {
			guessList.add(new DMNote(value, colorCode));
		}
	}

	public synchronized void removeNote(int value) {
		DMNote note = getNote(value);
		if (note != null) {
			guessList.remove(note);
		}
	}

	/** The note with this value, or null. */
	public DMNote getNote(int value) {
		for (DMNote note : guessList) {
			if (note.getValue() == value) return note;
		}
		return null;
	}

	public boolean noteListContains(int value) {
		return getNote(value) != null;
	}
}
