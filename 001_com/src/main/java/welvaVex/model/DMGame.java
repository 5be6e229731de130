package welvaVex.model;

import java.io.Serializable;

/**
 * A saved game: its IDs and a puzzle holding the givens and the players' entries.
 */
public class DMGame implements Serializable {

	private static final long serialVersionUID = 1L;

	private String gameID = null;
	private String puzzleID = null;
	private String puzzleDesc = null;
	private DMPuzzle puzzle;

	public DMGame() {
		puzzle = DMPuzzle.createNewPuzzle();
	}

	public String getGameID() { return gameID; }
	public void setGameID(String gameID) { this.gameID = gameID; }
	public String getPuzzleID() { return puzzleID; }
	public void setPuzzleID(String puzzleID) { this.puzzleID = puzzleID; }
	public String getPuzzleDesc() { return puzzleDesc; }
	public void setPuzzleDesc(String puzzleDesc) { this.puzzleDesc = puzzleDesc; }
	public DMPuzzle getPuzzle() { return puzzle; }
}
