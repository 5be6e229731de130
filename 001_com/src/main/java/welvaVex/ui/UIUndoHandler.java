/*
 * Runs a Swing window that joins a shared tuple-space game as the participant "undoManager" and
 * logs what happens there. It records every entry added or deleted in the undoManager singleton,
 * and it runs undo or redo when the matching commands arrive. run builds the window on the event
 * thread, and start then connects to a server, either to a preset address or to one the user types
 * in. The menu actions connect and disconnect, join and leave game spaces, and save or load
 * history files. After each change updateMenu enables menu items from GameSetController state
 * values. Callbacks are registered after a join or load and deregistered on leave, and their ids
 * are kept in the three int fields.
 */
package welvaVex.ui;

import com.lorsalix.tuples.common.space.CastingTupleSpace;

import welvaVex.COLOR_TYPE;
import welvaVex.CONSTVALUE;
import welvaVex.control.GameSetController;
import welvaVex.control.ServerConnectionHandler;
import welvaVex.model.DMGame;
import welvaVex.undo.undoManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class UIUndoHandler extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * The title is shown on the frame and, together with the next three strings, printed by
	 * performAbout.
	 */
	private final String WINDOW_TITLE = "Undo/Redo Manager";
	private final String VERSION_INFO = "Version 0.1";
	private final String COPYRIGHT = "Copyright 2010, Example Lab (Dr. Jane Roe) @ Example University";
	private final String SIGNATURE = "developed by Alex Sample (asample) - Jan. 2010";

	/**
	 * Set as the last step of the constructor, so getMe returns null until the first window is
	 * fully built; each new instance replaces it.
	 */
	private static UIUndoHandler myself = null;
	/**
	 * Read only by start: a non-empty value set through setServerAddress before run connects
	 * without asking, while null or "" makes start prompt instead.
	 */
	private static String serverAddress = null;

	public static final Cursor HOURGLASS_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);
	public static final Cursor NORMAL_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);

	/**
	 * @return current UIUndoHandler object
	 */
	public static UIUndoHandler getMe() {
		return myself;
	}

	/**
	 * Constructor. Don't call this......
	 */
	protected UIUndoHandler() {
		// buildIcons must run before buildGUI, because buildMenuBar copies the icon fields into
		// the menu items; in the reverse order every item would get a null icon.
		super();
		buildIcons();
		buildGUI();
		myself = this;
	}

	/**
	 * Call this !!!!!
	 */
	public static void run() {
		// The window is created, shown and started on the event dispatch thread, so start's
		// dialogs and menu updates happen there too.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final UIUndoHandler window = new UIUndoHandler();
				window.setVisible(true);
				window.start();
			}
		});
	}

	/**
	 * Build GUI components for UIUndoHandler
	 */
	protected void buildGUI() {
		// The closing listener below runs before the frame's exit-on-close handling, so
		// performDisconnect's teardown of puzzle, game space and connection happens before the JVM
		// exits.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setResizable(false);
		setTitle(WINDOW_TITLE);

		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				performDisconnect(null);
			}
		});

		final Container pane = getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

		// buildPanel creates mainPanel, so it must run before mainPanel is added to the content
		// pane.
		buildMenuBar();
		buildPanel();

		pane.add(mainPanel);
		pack();
	}

	/**
	 * Build MenuBar
	 */
	protected void buildMenuBar() {
		// Each menu item's listener only forwards to a perform method; all later enabling and
		// disabling of these items is done in updateMenu.
		jPuzzleMenuBar = new JMenuBar();
		jMenuFile = new JMenu();
		jMenuGame = new JMenu();
		jMenuTuple = new JMenu();
		jMenuHelp = new JMenu();

		jMenuItemFileSave = new JMenuItem();
		jMenuItemFileLoad = new JMenuItem();
		jMenuItemExit = new JMenuItem();

		jMenuItemJoinGameSpace = new JMenuItem();
		jMenuItemLeaveGameSpace = new JMenuItem();

		jMenuItemConnect = new JMenuItem();
		jMenuItemDisconnect = new JMenuItem();

		jMenuItemClearDisplay = new JMenuItem();
		jMenuItemDebugInfo = new JMenuItem();
		jMenuItemAbout = new JMenuItem();

		jMenuFile.setText(TXT_L1_FILE);
		jMenuGame.setText(TXT_L1_GAMESPACE);
		jMenuTuple.setText(TXT_L1_TSERVER);
		jMenuHelp.setText(TXT_L1_HELP);

		jMenuItemFileSave.setText(TXT_L2_SAVE_FILE);
		jMenuItemFileLoad.setText(TXT_L2_LOAD_FILE);

		jMenuItemJoinGameSpace.setText(TXT_L2_JOIN_GAMESPACE);
		jMenuItemLeaveGameSpace.setText(TXT_L2_LEAVE_GAMESPACE);

		jMenuItemExit.setText(TXT_L2_EXIT);
		jMenuItemConnect.setText(TXT_L2_CONNECT_SERVER);
		jMenuItemDisconnect.setText(TXT_L2_DISCONNECT_SERVER);

		jMenuItemClearDisplay.setText(TXT_L2_CLEAR);
		jMenuItemDebugInfo.setText(TXT_L2_DEBUG);
		jMenuItemAbout.setText(TXT_L2_ABOUT);

		jMenuItemFileSave.setIcon(this.MENU_ICON_FILESAVE);
		jMenuItemFileLoad.setIcon(this.MENU_ICON_FILELOAD);

		jMenuItemJoinGameSpace.setIcon(this.MENU_ICON_GAMEJOIN);
		jMenuItemLeaveGameSpace.setIcon(this.MENU_ICON_GAMELEAVE);

		jMenuItemConnect.setIcon(this.MENU_ICON_TSCONNECT);
		jMenuItemDisconnect.setIcon(this.MENU_ICON_TSDISCONNECT);

		jMenuItemAbout.setIcon(this.MENU_ICON_HELPABOUT);

		// Event Handler
		jMenuItemFileSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				performGameFileSave(evt);
			}
		});

		jMenuItemFileLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				performGameFileLoad(evt);
			}
		});

		jMenuItemJoinGameSpace.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				performJoinGameSpace(evt);
			}
		});

		jMenuItemLeaveGameSpace.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				performLeaveGameSpace(evt);
			}
		});

		jMenuItemExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				performExit(evt);
			}
		});

		jMenuItemConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				performConnect(evt);
			}
		});

		jMenuItemDisconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				performDisconnect(evt);
			}
		});

		jMenuItemClearDisplay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The "Clear Display" item is wired to performAdmin, which only clears the text
				// area.
				performAdmin();
			}
		});

		jMenuItemDebugInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				performDebugInfo();
			}
		});

		jMenuItemAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				performAbout(evt);
			}
		});

		jMenuFile.add(jMenuItemFileSave);
		jMenuFile.add(jMenuItemFileLoad);
		jMenuFile.add(new JSeparator());
		jMenuFile.add(jMenuItemExit);

		jMenuGame.add(jMenuItemJoinGameSpace);
		jMenuGame.add(jMenuItemLeaveGameSpace);

		jMenuTuple.add(jMenuItemConnect);
		jMenuTuple.add(jMenuItemDisconnect);

		jMenuHelp.add(new JSeparator());
		jMenuHelp.add(jMenuItemClearDisplay);
		jMenuHelp.add(jMenuItemDebugInfo);
		jMenuHelp.add(new JSeparator());
		jMenuHelp.add(jMenuItemAbout);

		jPuzzleMenuBar.add(jMenuFile);
		jPuzzleMenuBar.add(jMenuGame);
		jPuzzleMenuBar.add(jMenuTuple);
		jPuzzleMenuBar.add(jMenuHelp);
		setJMenuBar(jPuzzleMenuBar);
	}

	/**
	 * Build Control Panel
	 */
	protected void buildPanel() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.setBackground(Color.DARK_GRAY);

		// The text area is 40 rows by 50 columns with line wrap, and the horizontal scrollbar is
		// never shown, so long log lines wrap instead of scrolling.
		textArea = new JTextArea(40, 50);
		textArea.setLineWrap(true);
		JScrollPane pScroll = new JScrollPane(textArea,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		mainPanel.add(pScroll);
	}

	/**
	 * Load an image from the resources
	 * 
	 * @param image_name
	 * @return the loaded image
	 */
	protected Image buildImage(String image_name) {
		Image image = null;
		// The image is looked up first on the classpath under /Resources/; if that lookup gives no
		// URL, the same name is read as a file path relative to the working directory.
		URL url = getClass().getResource("/Resources/" + image_name);
		if (url != null) {
			image = Toolkit.getDefaultToolkit().getImage(url);
		} else {
			image = Toolkit.getDefaultToolkit().getImage(
					"Resources/" + image_name);
		}
		return image;
	}

	/**
	 * Build icons
	 * 
	 * @param icon_name
	 * @return the icon, or null if there is no image
	 */
	protected ImageIcon buildIcon(String icon_name) {
		ImageIcon icon = null;
		// An icon is made only when buildImage returns a non-null image; otherwise null is
		// returned and the menu item shows no icon.
		Image image = this.buildImage(icon_name);
		if (image != null) {
			icon = new ImageIcon(image);
		}
		return icon;
	}

	/**
	 * build menu icons
	 */
	protected void buildIcons() {
		// Each path is relative to the Resources folder that buildImage searches.
		MENU_ICON_GAMEJOIN = buildIcon("menu_icon/import_wiz.gif");
		MENU_ICON_GAMELEAVE = buildIcon("menu_icon/export_wiz.gif");
		MENU_ICON_TSCONNECT = buildIcon("menu_icon/link_obj.gif");
		MENU_ICON_TSDISCONNECT = buildIcon("menu_icon/disconnect_co.gif");
		MENU_ICON_HELPABOUT = buildIcon("menu_icon/linkto_help.gif");
		MENU_ICON_FILESAVE = buildIcon("menu_icon/save_edit.gif");
		MENU_ICON_FILELOAD = buildIcon("menu_icon/fldr_obj.gif");
	}

	/**
	 * update menu according to the state of the system
	 */
	private void updateMenu() {
		// Server Setting menu
		if (GameSetController.getState(15) == 0) {
			// Disconnected from Server
			jMenuItemDisconnect.setEnabled(false);
			// A zero from getState(15) is taken as disconnected, and anything else as connected,
			// so exactly one of Connect and Disconnect is enabled.
			jMenuItemConnect.setEnabled(true);
		} else {
			// Connected to Server
			jMenuItemDisconnect.setEnabled(true);
			jMenuItemConnect.setEnabled(false);
		}

		// File/Game menu
		if (GameSetController.getState(255) == 0) {
			// When getState(255) is 0, all four game and file items are disabled. Otherwise
			// getState(240) chooses between not joined (join and load on) and joined (leave and
			// save on), so loading is offered only outside a game space and saving only inside
			// one.
			jMenuItemJoinGameSpace.setEnabled(false);
			jMenuItemLeaveGameSpace.setEnabled(false);
			jMenuItemFileLoad.setEnabled(false);
			jMenuItemFileSave.setEnabled(false);
		} else if (GameSetController.getState(240) == 0) {
			// no game space joined
			jMenuItemJoinGameSpace.setEnabled(true);
			jMenuItemLeaveGameSpace.setEnabled(false);
			jMenuItemFileLoad.setEnabled(true);
			jMenuItemFileSave.setEnabled(false);
		} else {
			// joined a game space
			jMenuItemJoinGameSpace.setEnabled(false);
			jMenuItemLeaveGameSpace.setEnabled(true);
			jMenuItemFileLoad.setEnabled(false);
			jMenuItemFileSave.setEnabled(true);
		}
	}

	private String getFilenameFromUser() {
		FileDialog fd = new FileDialog(this, "Save History File",
				FileDialog.SAVE);
		// "*.hst" pre-fills the name field so the dialog suggests the history extension.
		fd.setFile("*.hst");
		fd.setVisible(true);
		fd.setModal(true);
		// A cancelled dialog has no file name; the caller treats null as a cancelled save.
		if (fd.getFile() == null) {
			return null;
		}
		// The directory and the file name are joined by plain concatenation to form the path.
		return fd.getDirectory() + fd.getFile();
	}

	/**
	 * When no address is preset, the window is hidden while performConnect asks for one, then
	 * shown again. Otherwise the outcome is recorded in the same way performConnect records it:
	 * the current address and state 15 are set on success and cleared on failure, and updateMenu
	 * runs in both cases.
	 */
	protected void start() {
		// connect to server
		if (getServerAddress() == null || getServerAddress().length() == 0) {
			getMe().setVisible(false);
			performConnect(null);
			getMe().setVisible(true);
		} else {
			boolean result = ServerConnectionHandler
					.connectServer(getServerAddress());

			if (!result) {
				display("Server is not running on "
						+ serverAddress
						+ ", please check your server address");
				JOptionPane
						.showMessageDialog(
								this,
								"Server is not running, please check your server address",
								"I cannot connect to the server.",
								JOptionPane.ERROR_MESSAGE, null);
				GameSetController.setCurrentServerAddress(null);
				GameSetController.unsetState(15);
				updateMenu();
			} else {
				display("connected to the server running on " + serverAddress);
				GameSetController.setCurrentServerAddress(serverAddress);
				GameSetController.setState(15);
				updateMenu();
			}
		}
	}

	/**
	 * Create a game space, appending a number to the name if it is taken
	 * 
	 * @param game_space_name
	 */
	private void createNewGameSpace(String game_space_name) {
		// When the requested name is taken, the loop tries numbered variants: for a taken "Room"
		// it tests "Room0", then "Room1", and so on until isTheGameNameUnique accepts one, and a
		// dialog reports the substitution. A name that is free at the first check is used
		// unchanged and no dialog is shown. The space is then created, logged into as
		// "undoManager" with COLOR_TYPE.NONE, and marked with setState(240).
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (GameSetController.isTheGameNameUnique(gameSpace, game_space_name) == false) {
			int appendixNum = 0;
			String originalGameSpaceName = game_space_name;
			game_space_name = originalGameSpaceName + (appendixNum++);
			while (GameSetController.isTheGameNameUnique(gameSpace,
					game_space_name) == false) {
				game_space_name = originalGameSpaceName + (appendixNum++);
			}
			JOptionPane
					.showMessageDialog(
							this,
							"A game space ("
									+ originalGameSpaceName
									+ ") already exists. Instead a new game space, "
									+ game_space_name + " has been created");
		}
		GameSetController.createNewGameSpace(gameSpace, game_space_name);
		GameSetController.setUserID("undoManager");
		GameSetController.login(gameSpace, COLOR_TYPE.NONE);
		GameSetController.setState(240);
	}

	/**
	 * save current game to a file
	 * 
	 * @param evt
	 */
	protected void performGameFileSave(ActionEvent evt) {
		// A cancelled file dialog ends the save here, before any snapshot is taken.
		String filename = getFilenameFromUser();
		if (filename == null) {
			display("File Saving Failed...");
			return;
		}
		// The current game is snapshotted from the tuple space and given to the undo manager, so
		// the history file holds both the game and the undo data writeToFile writes.
		DMGame game = GameSetController.saveCurrentGame(ServerConnectionHandler
				.getPuzzleBag());
		// This check runs only when assertions are enabled; otherwise a null game is passed on to
		// setGame.
		assert (game != null);
		undoManager.getInstance().setGame(game);
		undoManager.getInstance().writeToFile(filename);
		display("History File Saved Successfully...");
	}

	/**
	 * load a game from a file
	 * 
	 * @param evt
	 */
	protected void performGameFileLoad(ActionEvent evt) {
		display("gmae name is " + undoManager.getInstance().getGame());
		// first leave current game space
		performLeaveGameSpace(evt);
		FileDialog fd = new FileDialog(this, "Open History File",
				FileDialog.LOAD);
		fd.setFile("*.hst");
		fd.setVisible(true);
		fd.setModal(true);
		// getFile returns null when the dialog is cancelled, which leads to the failure branch.
		String filename = fd.getFile() == null ? null : fd.getDirectory() + fd.getFile();
		if (filename != null) {
			// init runs before readFromFile, the same reset that join and leave use, and then the
			// game read from the file is restored into the current tuple space.
			undoManager.getInstance().init();
			undoManager.getInstance().readFromFile(filename);
			GameSetController.restoreGame(ServerConnectionHandler.getPuzzleBag(),
					undoManager.getInstance().getGame());
			updateMenu();
			// Callbacks are registered again so that later changes to the restored game are
			// recorded.
			registerCallbacks();
			display("History File Load Successfully...");
		} else {
			display("History File Load Failed...");
		}
	}

	// Menu Callbacks
	protected void performExit(ActionEvent evt) {
		// The synthetic WINDOW_CLOSING event goes through the same path as the window's close
		// button: the disconnect listener runs first and then exit-on-close.
		processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	protected void performConnect(ActionEvent evt) {
		// The local serverAddress hides the static field, so a typed address is never stored
		// there; it is recorded only through setCurrentServerAddress. Cancel returns null and
		// leads to the else branch, while an empty entry is still passed to connectServer.
		String serverAddress = JOptionPane.showInputDialog(this,
				"Please enter a server address", "127.0.0.1");
		if (serverAddress != null) {
			// The cursor is set around connectServer, which runs on the event thread and so holds
			// up the UI until it returns.
			setCursor(HOURGLASS_CURSOR);
			boolean result = ServerConnectionHandler
					.connectServer(serverAddress);
			setCursor(NORMAL_CURSOR);

			if (result == false) {
				display("Server is not running on " + serverAddress
						+ ", please check your server address");
				JOptionPane
						.showMessageDialog(
								this,
								"Server is not running, please check your server address",
								"I cannot connect to the server.",
								JOptionPane.ERROR_MESSAGE, null);
				// After a failed connect, the recorded address and state 15 are cleared, so
				// updateMenu re-enables Connect.
				GameSetController.setCurrentServerAddress(null);
				GameSetController.unsetState(15);
				updateMenu();
				return;
			}
			display("connected to the server running on " + serverAddress);
			GameSetController.setCurrentServerAddress(serverAddress);
			GameSetController.setState(15);
			updateMenu();
		} else {
			display("Server address is not defined...");
			JOptionPane
					.showMessageDialog(this,
							"Server address is not defined...",
							"I cannot connect to the server.",
							JOptionPane.ERROR_MESSAGE, null);
			GameSetController.setCurrentServerAddress(null);
			GameSetController.unsetState(15);
			updateMenu();
		}
	}

	/**
	 * disconnect from a Tuplespace server
	 * 
	 * Before disconnection - close a puzzle - leave the game space
	 * 
	 * @param evt
	 */
	protected void performDisconnect(ActionEvent evt) {
		// A puzzle and then a game space are torn down, each only when its state is set. Both
		// steps fetch the game space from ServerConnectionHandler, so they run before
		// disconnectServer.
		if (GameSetController.getState(3840) == 3840) {
			performClosePuzzle();
		}

		if (GameSetController.getState(240) == 240) {
			performLeaveGameSpace(evt);
		}

		display("server is not connected...");
		ServerConnectionHandler.disconnectServer();
		GameSetController.setCurrentServerAddress(null);
		GameSetController.unsetState(15);
		updateMenu();
	}

	/**
	 * close a puzzle
	 */
	protected void performClosePuzzle() {
		// When there is no game space, nothing changes and state 3840 stays set.
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (gameSpace != null) {
			GameSetController.logoutPuzzle(gameSpace, GameSetController
					.getPuzzleFilenameFromTupleSpace(gameSpace));
			int numOfUsers = GameSetController.countPuzzleUsers(gameSpace);
			// The puzzle is deleted from the tuple space only when this logout left it with no
			// users.
			if (numOfUsers == 0) {
				GameSetController.deletePuzzleFromTupleSpace(gameSpace);
			}
			display("puzzle closed...");
			GameSetController.unsetState(3840);
			updateMenu();
		}
	}

	/**
	 * leave GameSpace
	 * 
	 * GameSpace will be destroyed if there is no user
	 * 
	 * @param evt
	 */
	protected void performLeaveGameSpace(ActionEvent evt) {
		// close the open puzzle first
		if (GameSetController.getState(3840) == 3840) {
			// The puzzle is closed first so its logout happens while this client is still in the
			// game space.
			performClosePuzzle();
			display("initiating puzzle close...");
		}

		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();

		GameSetController.leaveGameSpace(gameSpace);
		// The game space is deleted only when this client was its last user; otherwise it stays
		// for the others.
		int numOfUsers = GameSetController.countUsers(gameSpace);
		if (numOfUsers == 0) {
			GameSetController.deleteSpace(gameSpace);
		}

		// The game id and state 240 are cleared so updateMenu shows the not-joined menu.
		GameSetController.setGameID(null);
		GameSetController.unsetState(240);

		display("Left the game space.");

		updateMenu();

		// Callbacks are deregistered after the leave and the history is reset, so events from the
		// old space no longer add undo items.
		deregisterCallbacks();
		undoManager.getInstance().init();
	}

	/**
	 * When "About UndoManager" Menu item selected, the version and copyright
	 * information will be displayed in the text area
	 * 
	 * @param evt
	 */
	protected void performAbout(ActionEvent evt) {
		// The display is cleared first, so the About text replaces the current log.
		clearDisplay();
		display(WINDOW_TITLE + " " + VERSION_INFO);
		display(COPYRIGHT);
		display(SIGNATURE);
	}

	protected void performJoinGameSpace(ActionEvent evt) {
		// The undo history is reset before choosing, so a joined space starts with an empty
		// history.
		undoManager.getInstance().init();

		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		List<String> gameSpaceNameList = GameSetController
				.getGameIDStringList(gameSpace);

		// An empty list returns early, which also keeps optionList[0] below from indexing an empty
		// array.
		if (gameSpaceNameList.size() == 0) {
			JOptionPane
					.showMessageDialog(
							this,
							"There is no open game space to join, please create one.");
			return;
		}

		// display list of games that has been opened
		Object[] optionList = new String[gameSpaceNameList.size()];
		int i = 0;
		for (String name : gameSpaceNameList) {
			optionList[i++] = name;
		}
		String selectedSpaceName = (String) JOptionPane.showInputDialog(this,
				"Select an gamespace to join", "Join GameSpace",
				JOptionPane.PLAIN_MESSAGE, null, optionList, optionList[0]);

		// join the selected game space
		if (selectedSpaceName != null && selectedSpaceName.length() != 0) {
			// A cancelled dialog gives null and an empty name is skipped, so only a real selection
			// joins.
			GameSetController.joinGameSpace(gameSpace, selectedSpaceName);

			// log in to the game space
			GameSetController.setUserID("undoManager");
			GameSetController.login(gameSpace, COLOR_TYPE.NONE);

			// State 240 is set before updateMenu so the menu switches to the joined layout, and
			// then callbacks are registered for this space.
			GameSetController.setState(240);
			updateMenu();
			registerCallbacks();

			// if puzzle is open, join puzzle automatically
			if (GameSetController.isThereOpenPuzzleInGameSpace(gameSpace)) {
				GameSetController.setState(3840);
				GameSetController.joinPuzzle(gameSpace,
						GameSetController
								.getPuzzleFilenameFromTupleSpace(gameSpace),
						"undoManager");
			}

			display("Joined a game space.");
		}
	}

	protected void performUndo() {
		// Called from callbackCommandFiredEvent when an "UNDO" command arrives; performRedo is the
		// counterpart for "REDO".
		undoManager.getInstance().doUndo();
	}

	protected void performRedo() {
		undoManager.getInstance().doRedo();
	}

	/**
	 * When "Clear Display" Menu item selected, informational text area will
	 * cleared
	 */
	protected void performAdmin() {
		clearDisplay();
	}

	/**
	 * When "Debug Info" is selected, the undo/redo stacks will be displayed
	 */
	protected void performDebugInfo() {
		// The stack dump is appended as is, with no newline added.
		textArea.append(undoManager.getInstance().printStacks());
	}

	private void firePuzzleClosingCallback() {
		// Sends the "CLOSE" command through the game space, which callbackCommandFiredEvent
		// answers by closing the puzzle.
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (gameSpace != null) {
			GameSetController.fireCommandCallback(gameSpace, "CLOSE");
		} else {
			display("Cannot fire PuzzleClosing Callback - game space is null");
		}
	}

	protected void registerCallbacks() {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (gameSpace != null) {
			// The three returned ids are stored so deregisterCallbacks can later remove exactly
			// these registrations.
			commandCallBackNum = GameSetController
					.registerCommandCallBack2(gameSpace);
			entryEnteredCallBackNum = GameSetController
					.registerEntryEnteredCallBack2(gameSpace);
			entryDeletedCallBackNum = GameSetController
					.registerEntryDeletedCallBack2(gameSpace);
		} else {
			textArea.append("Cannot register callbacks - game space is null");
			System.err
					.println("Cannot register callbacks - game space is null");
		}
	}

	protected void deregisterCallbacks() {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (gameSpace != null) {
			// The ids saved by registerCallbacks are passed back unchanged; before any
			// registration they still hold -1.
			GameSetController.deregisterCallBack(gameSpace, commandCallBackNum);
			GameSetController.deregisterCallBack(gameSpace,
					entryEnteredCallBackNum);
			GameSetController.deregisterCallBack(gameSpace,
					entryDeletedCallBackNum);

		} else {
			textArea.append("Cannot de-register callbacks - game space is null");
			System.err
					.println("Cannot de-register callbacks - game space is null");
		}
	}

	// Tuple Space Callback Interface

	public void callbackCommandFiredEvent(String command) {
		// Commands arriving when there is no game space are ignored. Each command is tested on its
		// own with exact, case-sensitive equals, unknown commands do nothing, and a null command
		// would throw at the first equals.
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if (gameSpace == null) {
			return;
		}

		if (command.equals("LOAD") == true) {
			display("Puzzled Loaded");
		}

		if (command.equals("CLOSE") == true) {
			display("Puzzled Closed");
			performClosePuzzle();
		}

		if (command.equals("UNDO") == true) {
			display("UNDO requested");
			performUndo();
		}

		if (command.equals("REDO") == true) {
			display("REDO requested");
			performRedo();
		}
	}

	public void callbackEntryEnteredEvent(String owner, int x, int y,
			String type, int val, int colorCode) {
		// Only "FIXED" is logged as an entry; any other type is logged as a note. An "add" undo
		// item is recorded in either case.
		if (type.equals("FIXED")) {
			display("entry entered at cell(" + x + "," + y + ")"
					+ " with value " + val + " by " + owner);
		} else {
			display("note entered at cell(" + x + "," + y + ")"
					+ " with value " + val + " by " + owner);
		}

		undoManager.getInstance().addUndoItem("add", owner, x, y, type, val,
				colorCode);
	}

	public void callbackEntryDeletedEvent(String owner, int x, int y,
			String type, int val, int colorCode) {
		// Types other than "FIXED" and "TEMP" print no line but are still recorded as a "delete"
		// undo item below.
		if (type.equals("FIXED")) {
			display("entry deleted at cell(" + x + "," + y + ")"
					+ " with value " + val + " by " + owner);
		} else if (type.equals("TEMP")) {
			display("a note deleted at cell(" + x + "," + y + ")"
					+ " with value " + val + " by " + owner);
		}

		undoManager.getInstance().addUndoItem("delete", owner, x, y, type, val,
				colorCode);
	}

	/**
	 * append a line to the informational area
	 * 
	 * @param newline
	 */
	private void display(String newline) {
		// Each call adds exactly one line to the log, ending with CONSTVALUE.NEWLINE.
		textArea.append(newline + CONSTVALUE.NEWLINE);
	}

	/**
	 * clear informational area
	 */
	private void clearDisplay() {
		// Setting null text empties the area.
		textArea.setText(null);
	}

	// *** Property Setter/Getter ***
	public static void setServerAddress(String serverAddress) {
		// Takes effect only if called before run, because start reads this value once when the
		// window starts.
		UIUndoHandler.serverAddress = serverAddress;
	}

	public static String getServerAddress() {
		return serverAddress;
	}

	// Icon Objects

	// Menu
	private ImageIcon MENU_ICON_GAMEJOIN = null;
	/**
	 * Instance field initializers run after super() and before the rest of the constructor body,
	 * so these null defaults are in place before buildIcons replaces them.
	 */
	private ImageIcon MENU_ICON_GAMELEAVE = null;
	private ImageIcon MENU_ICON_TSCONNECT = null;
	private ImageIcon MENU_ICON_TSDISCONNECT = null;
	private ImageIcon MENU_ICON_HELPABOUT = null;
	private ImageIcon MENU_ICON_FILESAVE = null;
	private ImageIcon MENU_ICON_FILELOAD = null;

	// Top Level Menu Text
	private String TXT_L1_FILE = "File";
	/**
	 * These labels are read by buildMenuBar and, by the same initializer order, are already set
	 * when the constructor calls buildGUI.
	 */
	private String TXT_L1_GAMESPACE = "GameSpace";
	private String TXT_L1_TSERVER = "Server(TS)";
	private String TXT_L1_HELP = "Help";

	// Below Level Menu Text
	private String TXT_L2_SAVE_FILE = "Save Current Game State";
	private String TXT_L2_LOAD_FILE = "Load Saved Game";

	private String TXT_L2_JOIN_GAMESPACE = "Join GameSpace...";
	private String TXT_L2_LEAVE_GAMESPACE = "Leave GameSpace";

	private String TXT_L2_EXIT = "Exit";

	private String TXT_L2_CONNECT_SERVER = "Connect to Server...";
	private String TXT_L2_DISCONNECT_SERVER = "Disconnect from Server";
	private String TXT_L2_CLEAR = "Clear Display";
	private String TXT_L2_DEBUG = "Debug Info";
	private String TXT_L2_ABOUT = "About UndoManager";

	// Menu Definition

	private JMenuBar jPuzzleMenuBar = null;
	private JMenu jMenuFile = null;
	/*** GameFile menu ***/
	private JMenuItem jMenuItemFileSave = null;
	private JMenuItem jMenuItemFileLoad = null;
	/*** Game menu ***/
	private JMenu jMenuGame = null;
	private JMenuItem jMenuItemJoinGameSpace = null;
	private JMenuItem jMenuItemLeaveGameSpace = null;

	private JMenuItem jMenuItemExit = null;
	/*** TS menu ***/
	private JMenu jMenuTuple = null;
	private JMenuItem jMenuItemConnect = null;
	private JMenuItem jMenuItemDisconnect = null;
	/*** help menu ***/
	private JMenu jMenuHelp = null;
	private JMenuItem jMenuItemClearDisplay = null;
	private JMenuItem jMenuItemDebugInfo = null;
	private JMenuItem jMenuItemAbout = null;

	// Control Panel Objects
	private JPanel mainPanel = null;
	/**
	 * Created in buildPanel; display, clearDisplay and performDebugInfo all write to this one
	 * area.
	 */
	private JTextArea textArea = null;

	// Variables
	protected int commandCallBackNum = -1;
	/**
	 * These hold -1 until registerCallbacks stores the ids GameSetController returns, and each
	 * later registration overwrites them.
	 */
	protected int entryEnteredCallBackNum = -1;
	protected int entryDeletedCallBackNum = -1;
}
