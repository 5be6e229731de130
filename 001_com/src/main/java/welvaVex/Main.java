package welvaVex;

import welvaVex.ui.UIPuzzlePlayerWindow;
import welvaVex.ui.UISharedPointerPlayer;
import welvaVex.ui.UIUndoHandler;

/**
 * Starts one window of the game:
 * <pre>
 * Main player|pointer|undo [server [user]] [undo] [log] [red|blue|green]
 * </pre>
 * player is the plain player, pointer the player with the shared mouse pointer, undo the
 * Undo/Redo Manager (which plays as "undoManager"; run it in a JVM of its own). Without a server
 * the window asks for one. The words after it are options of the players: undo shows the Undo
 * and Redo buttons, log starts logging to "SUDOKU date.log" and colouring at once, and a colour
 * asks for that colour instead of a free one.
 */
public class Main {

	private static final String USAGE =
			"usage: welvaVex.Main player|pointer|undo [server [user]] [undo] [log] [red|blue|green]";

	public static void main(String[] args) {
		String mode = (args.length > 0) ? args[0] : "";
		String server = null;
		String user = null;

		// settings the window constructor reads: they must be set before run()
		for (int i = 1; i < args.length; i++) {
			switch (args[i]) {
			case "undo": UIPuzzlePlayerWindow.setAppOption(UNDO_OPT.UNDO_OP); break;
			case "log": UIPuzzlePlayerWindow.setAppLogOption(AUTOLOG_OPT.ON); break;
			case "red": UIPuzzlePlayerWindow.setUserColor(COLOR_TYPE.U_RED); break;
			case "blue": UIPuzzlePlayerWindow.setUserColor(COLOR_TYPE.U_BLUE); break;
			case "green": UIPuzzlePlayerWindow.setUserColor(COLOR_TYPE.U_GREEN); break;
			default:
				if (server == null) {
					server = args[i];
				} else if (user == null) {
					user = args[i];
				} else {
					exit();
				}
			}
		}
		UIPuzzlePlayerWindow.setServerAddress(server);
		UIPuzzlePlayerWindow.setUserName(user);

		switch (mode) {
		case "player": UIPuzzlePlayerWindow.run(); break;
		case "pointer": UISharedPointerPlayer.run(); break;
		case "undo":
			UIUndoHandler.setServerAddress(server);
			UIUndoHandler.run();
			break;
		default: exit();
		}
	}

	private static void exit() {
		System.err.println(USAGE);
		System.exit(1);
	}
}
