package welvaVex.control;

import welvaVex.model.DMCell;
import welvaVex.model.DMPuzzle;

import java.awt.Point;

/**
 * Static helpers that work on the board model for the board views and the window.
 */
public class GridBoardController {

	private GridBoardController() {}

	public static void unselectAllCells(DMPuzzle puzzle) {
		if (puzzle == null) return;
		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				cell.setSelected(false);
			}
		}
	}

	/**
	 * Selects the cell under the point and unselects every other one; returns that cell, or null
	 * when the point is outside the board.
	 */
	public static DMCell locateCellAtMousePoint(DMPuzzle puzzle, Point point) {
		DMCell found = null;
		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				boolean hit = (found == null) && cell.getRect().contains(point);
				cell.setSelected(hit);
				if (hit) found = cell;
			}
		}
		return found;
	}

	/**
	 * The selected cell that key strokes go to, or null.
	 */
	public static DMCell locatePenSelectedCellPoint(DMPuzzle puzzle) {
		for (DMCell[] row : puzzle.cells) {
			for (DMCell cell : row) {
				if (cell.isSelected()) return cell;
			}
		}
		return null;
	}

	/**
	 * True when no digit above 0 stands twice in a row, a column or a 3x3 box. There is no
	 * solution to compare with, so only conflicts are found.
	 */
	public static boolean checkAnswers(DMPuzzle puzzle) {
		if (puzzle == null) return false;
		for (int i = 0; i < 9; i++) {
			boolean[] inRow = new boolean[10];
			boolean[] inColumn = new boolean[10];
			boolean[] inBox = new boolean[10];
			for (int j = 0; j < 9; j++) {
				if (repeats(inRow, puzzle.cells[i][j].getValue())) return false;
				if (repeats(inColumn, puzzle.cells[j][i].getValue())) return false;
				// box i, its j-th cell
				if (repeats(inBox, puzzle.cells[3 * (i / 3) + j / 3][3 * (i % 3) + j % 3].getValue())) return false;
			}
		}
		return true;
	}

	private static boolean repeats(boolean[] seen, int value) {
		if (value <= 0 || value >= seen.length) return false;
		if (seen[value]) return true;
		seen[value] = true;
		return false;
	}
}
