package welvaVex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TestServer;
import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.space.CastingTupleSpace;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import welvaVex.COLOR_TYPE;
import welvaVex.model.DMPuzzle;
import welvaVex.tuples.CellEntryTuple;

/**
 * Two players in one game on a started server: the puzzle one loads reaches the other, and so
 * does an entry, through the Write callback on the other player's connection. The game's own
 * callbacks report to the player window, which cannot be built without a display, so the other
 * player's callback here updates his model the way the window does.
 */
public class GameSetControllerTest {

	/** The game connects on this port only (CastingTupleSpace, ServerConnectionHandler). */
	private static final int PORT = 8200;

	private TestServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server on the one port the game connects to.
		server = TestServer.start(PORT, Files.createTempDirectory("judoku").toFile(), "-b");
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void entryOfOnePlayerReachesTheOthersModel() throws Exception {
		assertTrue(ServerConnectionHandler.connectServer("localhost"));
		CastingTupleSpace ann = ServerConnectionHandler.getPuzzleBag();
		// Bob has a connection of his own, so the Write callback crosses between the two
		// connections.
		CastingTupleSpace bob = new CastingTupleSpace("Judoku", "localhost");

		// The user id is set before each player's calls, because one process acts for both
		// players.
		GameSetController.setUserID("Ann");
		GameSetController.createNewGameSpace(ann, "TestGame");
		assertEquals(0, GameSetController.login(ann, COLOR_TYPE.NONE));
		GameSetController.setUserID("Bob");
		// login numbers the players in order: Ann 0, Bob 1.
		assertEquals(1, GameSetController.login(bob, COLOR_TYPE.NONE));
		assertEquals(2, GameSetController.countUsers(bob));
		// a game with no puzzle yet saves without one
		assertEquals(null, GameSetController.saveCurrentGame(ann).getPuzzleID());

		// Ann opens a puzzle file; Bob builds his model from the space
		File file = new File(getClass().getResource("/puzzles/easy.puz").toURI());
		assertTrue(DMPuzzle.readFromFile(file.getPath()));
		// The file name travels with the puzzle, so Bob's model must report "easy.puz".
		DMPuzzle.getPuzzle().setPuzzle_filename(file.getName());
		assertTrue(GameSetController.writePuzzleToTupleSpace(ann));
		GameSetController.loadPuzzleFromTupleSpace(bob);
		// Taken after Bob's load, this model holds what came from the space.
		final DMPuzzle bobsModel = DMPuzzle.getPuzzle();
		assertEquals("easy.puz", bobsModel.getPuzzle_filename());
		// Cell (0,0) is a fixed 1 in the file; (0,2) is empty (0) until Ann's entry.
		assertEquals(1, bobsModel.cells[0][0].getValue());
		assertTrue(bobsModel.cells[0][0].isFixedCell());
		assertEquals(0, bobsModel.cells[0][2].getValue());

		CellEntryTuple template = new CellEntryTuple();
		// The template matches only entries of this game.
		template.setGameID(GameSetController.getGameID());
		bob.eventRegister("Write", template.getTuple(), new Callback() {
			public boolean call(String op, String space, int seq, SuperTuple tuple, boolean isException) {
				try {
					CellEntryTuple entry = new CellEntryTuple();
					entry.loadTuple(tuple);
					bobsModel.cells[entry.getXPosition()][entry.getYPosition()].setColorCode(entry.getColorCode());
					bobsModel.cells[entry.getXPosition()][entry.getYPosition()].setValue(entry.getCellValue());
				} catch (TupleSpaceException e) {
					e.printStackTrace();
				}
				return false;
			}
		}, true);

		// The user id is switched back, so the entry is Ann's.
		GameSetController.setUserID("Ann");
		// The entry puts value 4 at x=0, y=2 with color code 0, as the asserts below expect.
		GameSetController.fireEntryCallback(ann, 0, 2, "FIXED", 4, 0);

		// Polls every 50 ms for up to ten seconds until the callback has set the value.
		long end = System.currentTimeMillis() + 10000;
		while (bobsModel.cells[0][2].getValue() != 4 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(4, bobsModel.cells[0][2].getValue());
		assertEquals(0, bobsModel.cells[0][2].getColorCode());
	}
}
