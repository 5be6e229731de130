/*
 * Main Swing window of a networked puzzle player: it builds a menu bar, a puzzle grid canvas and a
 * palette of tool and number-stamp buttons, and turns menu actions into calls on GameSetController
 * and ServerConnectionHandler. Session progress is kept as flags in GameSetController. Flag 15 is
 * set on connecting, 240 on creating or joining a game space, and 3840 once a puzzle is loaded.
 * After every change, updatePuzzleUI rebuilds the title and menu enablement from those flags.
 * Other players' actions arrive through the public callback* methods, whose ids registerCallbacks
 * stores; these update the shared DMPuzzle model and repaint the grid. The static setters must run
 * before run(), because the constructor reads them once.
 */
package welvaVex.ui;

import com.lorsalix.tuples.common.space.CastingTupleSpace;

import welvaVex.AUTOLOG_OPT;
import welvaVex.COLOR_TYPE;
import welvaVex.UNDO_OPT;
import welvaVex.control.GameSetController;
import welvaVex.control.GridBoardController;
import welvaVex.control.ServerConnectionHandler;
import welvaVex.model.DMPuzzle;
import welvaVex.util.LOGGER;
import welvaVex.util.PlatformChecker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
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
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Implements UISelectionRectHolder so the grid canvas can be built with this window as its holder
 * and ask it for the current tool, stamp value and color code.
 */
public class UIPuzzlePlayerWindow extends JFrame implements UISelectionRectHolder {

	static final long serialVersionUID = 1L;

	/**
	 * Base title; manipulateGameTitle appends server, game and file parts to it whenever the
	 * session flags change.
	 */
	protected final String WINDOW_TITLE = "WELVAVEX Puzzle Player";
	
	/**
	 * Set at the end of the constructor so static code can reach the single window through
	 * getMe(); it stays null until then.
	 */
	protected static UIPuzzlePlayerWindow me = null;
	/**
	 * Optional server address given before run(); start() connects to it directly, and when it is
	 * null or empty start() asks the user instead.
	 */
	protected static String serverAddress = null;
	protected static String userName = null;
	/**
	 * Read only while the window is built, by buildIcons and buildCTRLArea; changing it after
	 * construction adds no undo or redo buttons.
	 */
	private static UNDO_OPT option = UNDO_OPT.NO_OP;
	/**
	 * When ON, the constructor starts logging to a dated file without asking and also switches
	 * coloring on.
	 */
	private static AUTOLOG_OPT log_option = AUTOLOG_OPT.OFF;
	/**
	 * Requested player color; NONE lets login pick one, and any other value is passed to login by
	 * the private setUserColor overload.
	 */
	private static COLOR_TYPE color_name = COLOR_TYPE.NONE;

	public static final Cursor HOURGLASS_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);
	public static final Cursor NORMAL_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);

	/**
	 * Static because buildGUI sets it from the logo resource and it is shared as the frame icon.
	 */
	public static Image PROGRAM_ICON_IMG = null;

	public ImageIcon MENU_ICON_PUZZLELOAD = null;
	public ImageIcon MENU_ICON_GAMENEW = null;
	public ImageIcon MENU_ICON_GAMEJOIN = null;
	public ImageIcon MENU_ICON_GAMELEAVE = null;
	public ImageIcon MENU_ICON_TSCONNECT = null;
	public ImageIcon MENU_ICON_TSDISCONNECT = null;
	public ImageIcon MENU_ICON_HELPUSERID = null;
	public ImageIcon MENU_ICON_HELPCHECK = null;
	public ImageIcon MENU_ICON_HELPABOUT = null;
	
	public ImageIcon MENU_ICON_LOG_ON = null;
	public ImageIcon MENU_ICON_LOG_OFF = null;
	public ImageIcon MENU_ICON_COLOR_ON = null;
	public ImageIcon MENU_ICON_COLOR_OFF = null;

	public ImageIcon PEN_ICON = null;
	public ImageIcon ERASER_ICON = null;
	public ImageIcon PENCIL_ICON = null;
	public ImageIcon REFERENCE_TOOL_ICON = null;

	public ImageIcon B1_ICON = null;
	public ImageIcon B2_ICON = null;
	public ImageIcon B3_ICON = null;
	public ImageIcon B4_ICON = null;
	public ImageIcon B5_ICON = null;
	public ImageIcon B6_ICON = null;
	public ImageIcon B7_ICON = null;
	public ImageIcon B8_ICON = null;
	public ImageIcon B9_ICON = null;
	public ImageIcon B1H_ICON = null;
	public ImageIcon B2H_ICON = null;
	public ImageIcon B3H_ICON = null;
	public ImageIcon B4H_ICON = null;
	public ImageIcon B5H_ICON = null;
	public ImageIcon B6H_ICON = null;
	public ImageIcon B7H_ICON = null;
	public ImageIcon B8H_ICON = null;
	public ImageIcon B9H_ICON = null;

	public ImageIcon USER_BW_ICON = null;
	public ImageIcon USER_RED_ICON = null;
	public ImageIcon USER_BLUE_ICON = null;
	public ImageIcon USER_GREEN_ICON = null;
	public ImageIcon USER_ORANGE_ICON = null;
	public ImageIcon USER_PINK_ICON = null;
	public ImageIcon USER_MAGENTA_ICON = null;
	public ImageIcon USER_YELLOW_ICON = null;
	
	public ImageIcon UNDO_ICON = null;
	public ImageIcon REDO_ICON = null;
	
	public Image MOUSE_BLACK_IMG = null;
	public Image MOUSE_RED_IMG = null;
	public Image MOUSE_BLUE_IMG = null;
	public Image MOUSE_GREEN_IMG = null;
	public Image MOUSE_ORANGE_IMG = null;
	public Image MOUSE_PINK_IMG = null;
	public Image MOUSE_MAGENTA_IMG = null;
	public Image MOUSE_YELLOW_IMG = null;

	/**
	 * Ids returned by the GameSetController register calls, kept so deregisterCallbacks can remove
	 * the same registrations; -1 means not yet registered.
	 */
	protected int commandCallBackNum = -1;
	protected int entryEnteredCallBackNum = -1;
	protected int entryDeletedCallBackNum = -1;

	protected int pointerStampCallBackNum = -1;
	protected int pointerStampDeletedCallBackNum = -1;

	protected int highlighterCallbackNum = -1;
	protected int highlighterDeletedCallbackNum = -1;

	protected int sharedMouseCallbackNum = -1;

	protected int entryDeleteCommandCallBackNum = -1;
	protected int clearMouseCallbackNum = -1;

	/**
	 * Menu labels; performLog and performColor swap between the ON and OFF label pairs as their
	 * flags toggle.
	 */
	protected String TXT_L1_PUZZLE = "Puzzle";
	protected String TXT_L1_GAMESPACE = "GameSpace";
	protected String TXT_L1_TSERVER = "Server(TS)";
	protected String TXT_L1_HELP = "Help";

	protected String TXT_L2_LOAD_PUZZLE = "Load New Puzzle...";
	protected String TXT_L2_CREATE_GAMESPACE = "Create New GameSpace...";
	protected String TXT_L2_JOIN_GAMESPACE = "Join GameSpace...";
	protected String TXT_L2_LEAVE_GAMESPACE = "Leave GameSpace";
	protected String TXT_L2_EXIT = "Exit";
	protected String TXT_L2_CONNECT_SERVER = "Connect to Server...";
	protected String TXT_L2_DISCONNECT_SERVER = "Disconnect from Server";
	protected String TXT_L2_CHECK_ANSWER = "Check Answers";
	protected String TXT_L2_SET_USERID = "Set User ID...";
	protected String TXT_L2_LOG_ON = "Start Logging";
	protected String TXT_L2_LOG_OFF = "Stop Logging";
	protected String TXT_L2_COLOR_ON = "Color On";
	protected String TXT_L2_COLOR_OFF = "Color Off";
	protected String TXT_L2_ABOUT = "About WELVAVEX Puzzle...";
	
	/**
	 * Size of userColorList and the loop bound in getMyColorCode; color codes are indexes 0 to 6
	 * into that list.
	 */
	public static final int MAX_NUM_OF_COLOR = 7;

	/**
	 * Values held in currentTool; updateToolInfoUI switches on them, and each has a performSet...
	 * method that selects it.
	 */
	public static final int PEN_TOOL = 1;
	public static final int PENCIL_TOOL = 2;
	public static final int ERASER_TOOL = 3;
	public static final int FIXED_STAMP_TOOL = 4;
	public static final int TEMP_STAMP_TOOL = 5;
	public static final int REFERENCE_TOOL = 6;

	/**
	 * Index in this array is the color code exchanged with the server: setUserColor turns a login
	 * code into a Color by indexing, and getMyColorCode turns it back.
	 */
	protected Color[] userColorList = null;
	/**
	 * Only ever assigned an element of userColorList or null in this class, which is what lets
	 * updateUserColorUI and getMyColorCode compare with == instead of equals.
	 */
	protected Color myColor = null;
	/**
	 * Read by the grid through getCurrentTool; stays PEN_TOOL until a tool button is pressed while
	 * a puzzle is loaded.
	 */
	protected int currentTool = PEN_TOOL;
	/**
	 * Digit 1 to 9 for the two stamp tools; -1 until a stamp is first chosen, and it keeps its
	 * last value when another tool is selected.
	 */
	protected int stamp_val = -1;
	/**
	 * logging mirrors whether LOGGER has an open file, and coloring is only a UI flag exposed
	 * through isColoring; both start false, so the first toggle turns them on.
	 */
	protected boolean logging = false;
	protected boolean coloring = false;

	/**
	 * True when the lower-cased os.name property starts with "mac os x"; it decides whether the
	 * quit handler is installed.
	 */
	public static boolean MAC_OS_X = (System.getProperty("os.name").toLowerCase().startsWith("mac os x"));

	protected JMenuBar jPuzzleMenuBar = null;
	protected JMenu jMenuPuzzle = null;
	protected JMenuItem jMenuItemLoadNewPuzzle = null;
	protected JMenu jMenuGame = null;
	protected JMenuItem jMenuItemCreateNewGameSpace = null;
	protected JMenuItem jMenuItemJoinGameSpace = null;
	protected JMenuItem jMenuItemLeaveGameSpace = null;
	protected JMenuItem jMenuItemExit = null;
	protected JMenu jMenuTuple = null;
	protected JMenuItem jMenuItemConnect = null;
	protected JMenuItem jMenuItemDisconnect = null;
	protected JMenu jMenuHelp = null;
	protected JMenuItem jMenuItemCheckAnswer = null;
	protected JMenuItem jMenuItemSetUserID = null;
	protected JMenuItem jMenuItemLog = null;
	protected JMenuItem jMenuItemColor = null;
	protected JMenuItem jMenuItemAbout = null;

	protected JPanel topPanel = null;
	protected JPanel bottomPanel = null;
	protected JPanel puzzleArea = null;
	protected JPanel controlArea = null;
	protected JPanel paletteArea = null;
	protected JPanel infoArea = null;

	protected JPanel buttonPanel1 = null;
	protected JPanel buttonPanel2 = null;
	protected JPanel buttonPanel3 = null;
	protected JPanel statusButtonPanel = null;
	
	protected JLabel msgLabel = null;
	/**
	 * Built as UIPuzzlePlayerT1SelectionRect with this window as holder; the callbacks repaint it
	 * after changing the model.
	 */
	protected UISelectionRect puzzleGrid = null;

	protected JButton eraserBtn = null;
	protected JButton pencilBtn = null;
	protected JButton penBtn = null;

	protected JButton B1Btn = null;
	protected JButton B2Btn = null;
	protected JButton B3Btn = null;
	protected JButton B4Btn = null;
	protected JButton B5Btn = null;
	protected JButton B6Btn = null;
	protected JButton B7Btn = null;
	protected JButton B8Btn = null;
	protected JButton B9Btn = null;

	protected JButton B1HBtn = null;
	protected JButton B2HBtn = null;
	protected JButton B3HBtn = null;
	protected JButton B4HBtn = null;
	protected JButton B5HBtn = null;
	protected JButton B6HBtn = null;
	protected JButton B7HBtn = null;
	protected JButton B8HBtn = null;
	protected JButton B9HBtn = null;
	
	/**
	 * Both start disabled and never take clicks; they act as status indicators, so their disabled
	 * icon is the one shown, and the update methods change only that icon.
	 */
	protected JButton toolBtn = null;
	protected JButton userColorBtn = null;

	protected JButton referenceToolBtn = null;
	protected JButton undoBtn = null;
	protected JButton redoBtn = null;

	/**
	 * Order matters: colors, images and icons must exist before buildGUI, because buildGUI copies
	 * the icon references into buttons and menu items as it creates them, and a null field there
	 * leaves a blank icon.
	 */
	protected UIPuzzlePlayerWindow() {
		buildPredefinedColors();
		buildImages();
		buildIcons();
		buildGUI();
		
		// Automatic logging option
		if ( log_option == AUTOLOG_OPT.ON ) {
			// Runs after buildGUI because performLog and performColor change menu items and
			// repaint puzzleArea; passing a file name skips the save dialog, and since logging
			// starts false this call always turns logging on.
			performLog( "SUDOKU " + LOGGER.getDATE() + ".log"); // by user option
			performColor(); // by user option start colorized logging 
		}
		
		// Assigned only after the window is fully built, so getMe() never returns a half-built
		// window.
		me = this;
		
		registerForMacOSXEvents();
	}

	/**
	 * Looks up the public no-argument OSX_exit by reflection and hands it to OSXAdapter as the
	 * quit handler; any exception is printed and the window keeps working without it.
	 */
	public void registerForMacOSXEvents() {
		if ( MAC_OS_X ) {
			try {
				OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("OSX_exit", (Class[])null));
			} catch (Exception e) {
				System.err.println("Error while loading the OSXAdapter:");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mac quit path: does the same cleanup as closing the window.
	 */
	public void OSX_exit() {
		// quit handler for Mac OS X
		cleanup();
	}

	/**
	 * Shared by window closing, the Exit menu item and the Mac quit handler; it closes an open log
	 * first, then runs the full disconnect, which closes the puzzle and leaves the game space
	 * before dropping the server.
	 */
	protected void cleanup() {
		if ( logging ) LOGGER.close();
		// Called even when the window never connected; performDisconnect checks the puzzle and
		// game-space flags itself before it disconnects.
		performDisconnect(null);
	}
	
	/**
	 * Builds the frame: menus first, then the two stacked panels, which are filled and added to
	 * the content pane once every part exists, and pack sizes the frame from their preferred
	 * sizes.
	 */
	protected void buildGUI() {
		PROGRAM_ICON_IMG = buildImage("logo.png");
		if ( PROGRAM_ICON_IMG != null ) this.setIconImage(PROGRAM_ICON_IMG);
		
		// With EXIT_ON_CLOSE, JFrame notifies window listeners before it exits, so the
		// windowClosing handler below gets to run cleanup before the process ends.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setResizable(false);
		setTitle(WINDOW_TITLE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cleanup();
			}
		});
		// A vertical BoxLayout stacks topPanel (the puzzle) above bottomPanel (palette and info).
		Container pane = getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		buildMenuBar();
		buildTopAndBottomPanel();
		buildPuzzleArea();
		buildCTRLArea();
		addUIComponentsToMasterPane(pane);
		pack();
	}

	/**
	 * Needs puzzleArea, controlArea, topPanel and bottomPanel already built; buildGUI calls it
	 * last for that reason.
	 */
	protected void addUIComponentsToMasterPane(Container pane) {
		topPanel.add(puzzleArea);
        
		bottomPanel.add(controlArea);

		pane.add(topPanel);
		pane.add(bottomPanel);
	}
	

	/**
	 * Top panel lays its children out horizontally and bottom panel vertically; each holds a
	 * single area here.
	 */
	protected void buildTopAndBottomPanel() {
		topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.LINE_AXIS));
		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.PAGE_AXIS));
	}

	/**
	 * The grid is 450 by 450 inside a 940 by 500 area; the same 450 figure is used in the
	 * paintImmediately calls that force immediate repaints.
	 */
	protected void buildPuzzleArea() {
		puzzleArea = new JPanel();
		puzzleArea.setBorder(BorderFactory.createTitledBorder("Puzzle:"));
		puzzleArea.setPreferredSize(new Dimension(940, 500));

		// setup puzzle grid
		puzzleGrid = new UIPuzzlePlayerT1SelectionRect(this);
		puzzleGrid.setPreferredSize(new Dimension(450, 450));
		// TODO: find a more dynamic way to specify the size of selectionCanvas
		// - changing size of puzzleArea does not affect such as border size
        
		puzzleArea.add(puzzleGrid, BorderLayout.CENTER);
	}
	

	
	/**
	 * Builds the palette (three rows of buttons) and the info area (message label plus the tool
	 * and color indicators), then puts both side by side in controlArea.
	 */
	protected void buildCTRLArea() {
		controlArea = new JPanel();
		paletteArea = new JPanel();
		paletteArea.setBorder(BorderFactory.createTitledBorder("Palette:"));
		paletteArea.setPreferredSize(new Dimension(500, 190));
		infoArea = new JPanel();
		infoArea.setBorder(BorderFactory.createTitledBorder("Info:"));
		infoArea.setPreferredSize(new Dimension(500, 190));
		buildMsgLabel();

		buttonPanel1 = new JPanel();
		buttonPanel2 = new JPanel();
		buttonPanel3 = new JPanel();
		statusButtonPanel = new JPanel();
		
		// The disabled icon is set to match so the indicator shows the pen even though the button
		// is disabled.
		toolBtn = new JButton();
		toolBtn.setIcon(PEN_ICON);
		toolBtn.setDisabledIcon(PEN_ICON);
		setPlatformSpecific_ButtonSize(toolBtn);
		toolBtn.setEnabled(false);
			
		userColorBtn = new JButton();
		userColorBtn.setIcon(USER_BW_ICON);
		userColorBtn.setDisabledIcon(USER_BW_ICON);
		setPlatformSpecific_ButtonSize(userColorBtn);
		userColorBtn.setEnabled(false);
		
		// Tool buttons only select a tool; each perform method does nothing when no puzzle is
		// loaded.
		penBtn = new JButton();
		penBtn.setIcon(PEN_ICON);
		setPlatformSpecific_ButtonSize(penBtn);
		penBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
                performSetPenTool();
			}
		});
        
		pencilBtn = new JButton();
		pencilBtn.setIcon(PENCIL_ICON);
		setPlatformSpecific_ButtonSize(pencilBtn);
		pencilBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
                performSetPencilTool();
			}
		});

		eraserBtn = new JButton();
		eraserBtn.setIcon(ERASER_ICON);
		setPlatformSpecific_ButtonSize(eraserBtn);
		eraserBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
                performSetEraserTool();
			}
		});
        
		// Hidden and given no icon, yet still added to the first row, so the reference tool cannot
		// be picked from the palette as built here.
		referenceToolBtn = new JButton();
		setPlatformSpecific_ButtonSize(referenceToolBtn);
		referenceToolBtn.setVisible(false);
		referenceToolBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
                performReferenceTool();
			}
		});
        
		// Undo and redo exist only under UNDO_OP; the same test guards icon loading and adding
		// them to the row, so all three checks must stay in step or a null button would be added.
		if ( option == UNDO_OPT.UNDO_OP ) {
			undoBtn = new JButton();
			undoBtn.setIcon(UNDO_ICON);
			setPlatformSpecific_ButtonSize(undoBtn);
			undoBtn.addActionListener(new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent evt) {
	                performUndo();
				}
			});
	        
			redoBtn = new JButton();
			redoBtn.setIcon(REDO_ICON);
			setPlatformSpecific_ButtonSize(redoBtn);
			redoBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					performRedo();
				}
			});
		}
	        
        
		// build stamp buttons
		
		B1Btn = new JButton();
		// Nine pen-stamp buttons pass their digit to performSetFixedStampTool, and the nine "H"
		// buttons below pass theirs to performSetTempStampTool; the digit becomes stamp_val.
		B1Btn.setIcon(B1_ICON);
		setPlatformSpecific_ButtonSize(B1Btn);
		B1Btn.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt) {
				performSetFixedStampTool(1);
			}
		});
		
        B2Btn = new JButton();
        B2Btn.setIcon(B2_ICON);
        setPlatformSpecific_ButtonSize(B2Btn);
        B2Btn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetFixedStampTool(2);
        	}
        });
        
        B3Btn = new JButton();
        B3Btn.setIcon(B3_ICON);
        setPlatformSpecific_ButtonSize(B3Btn);
        B3Btn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetFixedStampTool(3);
        	}
        });

        B4Btn = new JButton();
        B4Btn.setIcon(B4_ICON);
        setPlatformSpecific_ButtonSize(B4Btn);
        B4Btn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetFixedStampTool(4);
        	}
        });

        B5Btn = new JButton();
        B5Btn.setIcon(B5_ICON);
        setPlatformSpecific_ButtonSize(B5Btn);
        B5Btn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetFixedStampTool(5);
        	}
        });
        
        B6Btn = new JButton();
        B6Btn.setIcon(B6_ICON);
        setPlatformSpecific_ButtonSize(B6Btn);
        B6Btn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetFixedStampTool(6);
        	}
        });
        
        B7Btn = new JButton();
        B7Btn.setIcon(B7_ICON);
        setPlatformSpecific_ButtonSize(B7Btn);
        B7Btn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetFixedStampTool(7);
        	}
        });
        
        B8Btn = new JButton();
        B8Btn.setIcon(B8_ICON);
        setPlatformSpecific_ButtonSize(B8Btn);
        B8Btn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetFixedStampTool(8);
        	}
        });
        
        B9Btn = new JButton();
        B9Btn.setIcon(B9_ICON);
        setPlatformSpecific_ButtonSize(B9Btn);
        B9Btn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetFixedStampTool(9);
        	}
        });
        
        B1HBtn = new JButton();
        B1HBtn.setIcon(B1H_ICON);
        setPlatformSpecific_ButtonSize(B1HBtn);
        B1HBtn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetTempStampTool(1);
        	}
        });
        
        B2HBtn = new JButton();
        B2HBtn.setIcon(B2H_ICON);
        setPlatformSpecific_ButtonSize(B2HBtn);
        B2HBtn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetTempStampTool(2);
        	}
        });
        
        B3HBtn = new JButton();
        B3HBtn.setIcon(B3H_ICON);
        setPlatformSpecific_ButtonSize(B3HBtn);
        B3HBtn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetTempStampTool(3);
        	}
        });

        B4HBtn = new JButton();
        B4HBtn.setIcon(B4H_ICON);
        setPlatformSpecific_ButtonSize(B4HBtn);
        B4HBtn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetTempStampTool(4);
        	}
        });

        B5HBtn = new JButton();
        B5HBtn.setIcon(B5H_ICON);
        setPlatformSpecific_ButtonSize(B5HBtn);
        B5HBtn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetTempStampTool(5);
        	}
        });
        
        B6HBtn = new JButton();
        B6HBtn.setIcon(B6H_ICON);
        setPlatformSpecific_ButtonSize(B6HBtn);
        B6HBtn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetTempStampTool(6);
        	}
        });
        
        B7HBtn = new JButton();
        B7HBtn.setIcon(B7H_ICON);
        setPlatformSpecific_ButtonSize(B7HBtn);
        B7HBtn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetTempStampTool(7);
        	}
        });
        
        B8HBtn = new JButton();
        B8HBtn.setIcon(B8H_ICON);
        setPlatformSpecific_ButtonSize(B8HBtn);
        B8HBtn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetTempStampTool(8);
        	}
        });
        
        B9HBtn = new JButton();
        B9HBtn.setIcon(B9H_ICON);
        setPlatformSpecific_ButtonSize(B9HBtn);
        B9HBtn.addActionListener(new ActionListener(){
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		performSetTempStampTool(9);
        	}
        });
        
        // When the platform check returns 1, the stamp buttons get a 1-pixel empty border in place
        // of the default one; the two indicators get that border on every platform.
        if ( PlatformChecker.checkPlatform() == 1 ) {
            B1Btn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1)); // top left bottom right
            B2Btn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B3Btn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B4Btn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B5Btn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B6Btn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B7Btn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B8Btn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B9Btn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            
            B1HBtn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B2HBtn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B3HBtn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B4HBtn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B5HBtn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B6HBtn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B7HBtn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B8HBtn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            B9HBtn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        }
        toolBtn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        userColorBtn.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		
		// First row: a 10-pixel lead, then pen, pencil, eraser and the hidden reference button,
		// then glue that pushes the optional undo and redo to the right edge.
		buttonPanel1.setLayout(new BoxLayout(buttonPanel1, BoxLayout.X_AXIS));
		setPlatformSpecific_PanleSize(buttonPanel1);
		buttonPanel1.add(Box.createRigidArea(new Dimension(10,0)));
		buttonPanel1.add(penBtn);
		setPlatformSpecific_Padding(buttonPanel1);
		buttonPanel1.add(pencilBtn);
		setPlatformSpecific_Padding(buttonPanel1);
		buttonPanel1.add(eraserBtn);
		setPlatformSpecific_Padding(buttonPanel1);
		buttonPanel1.add(referenceToolBtn);
		setPlatformSpecific_Padding(buttonPanel1);
		// Horizontal glue takes up the spare width, so whatever is added after it sits flush
		// right.
		buttonPanel1.add(Box.createHorizontalGlue());
		
		if ( option == UNDO_OPT.UNDO_OP ) {
			buttonPanel1.add(undoBtn); 
			setPlatformSpecific_Padding(buttonPanel1);
			buttonPanel1.add(redoBtn);
		}
		
		// Second and third rows hold the pen stamps and pencil stamps 1 to 9, each row starting
		// with a 10-pixel lead and ending with glue so the buttons stay left-aligned.
		buttonPanel2.setLayout(new BoxLayout(buttonPanel2, BoxLayout.X_AXIS));
		setPlatformSpecific_PanleSize(buttonPanel2);
        buttonPanel2.add(Box.createRigidArea(new Dimension(10,0)));
        buttonPanel2.add(B1Btn);
        setPlatformSpecific_Padding(buttonPanel2);
        buttonPanel2.add(B2Btn);
        setPlatformSpecific_Padding(buttonPanel2);
        buttonPanel2.add(B3Btn);
        setPlatformSpecific_Padding(buttonPanel2);
        buttonPanel2.add(B4Btn);
        setPlatformSpecific_Padding(buttonPanel2);
        buttonPanel2.add(B5Btn);
        setPlatformSpecific_Padding(buttonPanel2);
        buttonPanel2.add(B6Btn);
        setPlatformSpecific_Padding(buttonPanel2);
        buttonPanel2.add(B7Btn);
        setPlatformSpecific_Padding(buttonPanel2);
        buttonPanel2.add(B8Btn);
        setPlatformSpecific_Padding(buttonPanel2);
        buttonPanel2.add(B9Btn);
        buttonPanel2.add(Box.createHorizontalGlue());
        
        buttonPanel3.setLayout(new BoxLayout(buttonPanel3, BoxLayout.X_AXIS));
        setPlatformSpecific_PanleSize(buttonPanel3);
        buttonPanel3.add(Box.createRigidArea(new Dimension(10,0)));
        buttonPanel3.add(B1HBtn);
        setPlatformSpecific_Padding(buttonPanel3);
        buttonPanel3.add(B2HBtn);
        setPlatformSpecific_Padding(buttonPanel3);
        buttonPanel3.add(B3HBtn);
        setPlatformSpecific_Padding(buttonPanel3);
        buttonPanel3.add(B4HBtn);
        setPlatformSpecific_Padding(buttonPanel3);
        buttonPanel3.add(B5HBtn);
        setPlatformSpecific_Padding(buttonPanel3);
        buttonPanel3.add(B6HBtn);
        setPlatformSpecific_Padding(buttonPanel3);
        buttonPanel3.add(B7HBtn);
        setPlatformSpecific_Padding(buttonPanel3);
        buttonPanel3.add(B8HBtn);
        setPlatformSpecific_Padding(buttonPanel3);
        buttonPanel3.add(B9HBtn);
        buttonPanel3.add(Box.createHorizontalGlue());
        
        // Glue first right-aligns the two indicators, with 5 pixels between them and 20 pixels
        // before the right edge.
        statusButtonPanel.setLayout(new BoxLayout(statusButtonPanel, BoxLayout.X_AXIS));
        setPlatformSpecific_PanleSize(statusButtonPanel);
        statusButtonPanel.add(Box.createHorizontalGlue());
        statusButtonPanel.add(toolBtn);
        statusButtonPanel.add(Box.createRigidArea(new Dimension(5,0)));
        statusButtonPanel.add(userColorBtn);
        statusButtonPanel.add(Box.createRigidArea(new Dimension(20,0)));
        
        paletteArea.setLayout(new BoxLayout(paletteArea, BoxLayout.Y_AXIS));
        paletteArea.add(buttonPanel1);
        paletteArea.add(buttonPanel2);
        paletteArea.add(buttonPanel3);
        
        // Vertical glue above the label pushes the label, a 50-pixel gap and the indicator row
        // toward the bottom of the info box.
        infoArea.setLayout(new BoxLayout(infoArea, BoxLayout.Y_AXIS));
        infoArea.add(Box.createVerticalGlue());
    	infoArea.add(msgLabel);
    	infoArea.add(Box.createRigidArea(new Dimension(0, 50)));
    	infoArea.add(statusButtonPanel);
        
        controlArea.add(paletteArea);
        controlArea.add(infoArea);
	}

	/**
	 * Fixed 470 by 30 so long status messages do not resize the info area; the 0.5 alignments
	 * center it in the vertical BoxLayout.
	 */
	protected void buildMsgLabel() {
		msgLabel = new JLabel();
		msgLabel.setPreferredSize(new Dimension(470, 30));
		msgLabel.setBorder(BorderFactory.createEmptyBorder(10,10,0,10));
		msgLabel.setAlignmentX(0.5f);
		msgLabel.setAlignmentY(0.5f);
	}
	
	/**
	 * Builds four menus: Puzzle (load, exit), GameSpace (create, join, leave), Server (connect,
	 * disconnect) and Help (user ID, check, log, color, about). All items start enabled;
	 * manipulateGameMenus sets real enablement on the first updatePuzzleUI.
	 */
	protected void buildMenuBar() {
		jPuzzleMenuBar = new JMenuBar();
		jMenuPuzzle = new JMenu();
		jMenuGame = new JMenu();
		jMenuTuple = new JMenu();
		jMenuHelp = new JMenu();
		jMenuItemLoadNewPuzzle = new JMenuItem();
		jMenuItemExit = new JMenuItem();
		jMenuItemCreateNewGameSpace = new JMenuItem();
		jMenuItemJoinGameSpace = new JMenuItem();
		jMenuItemLeaveGameSpace = new JMenuItem();
		jMenuItemConnect = new JMenuItem();
		jMenuItemDisconnect = new JMenuItem();
		jMenuItemCheckAnswer = new JMenuItem();
		jMenuItemSetUserID = new JMenuItem();
		jMenuItemLog = new JMenuItem();
		jMenuItemColor = new JMenuItem();
		jMenuItemAbout = new JMenuItem();

		jMenuPuzzle.setText(TXT_L1_PUZZLE);
		jMenuGame.setText(TXT_L1_GAMESPACE);
		jMenuTuple.setText(TXT_L1_TSERVER);
		jMenuHelp.setText(TXT_L1_HELP);
		
		jMenuItemLoadNewPuzzle.setText(TXT_L2_LOAD_PUZZLE);
		jMenuItemCreateNewGameSpace.setText(TXT_L2_CREATE_GAMESPACE);
		jMenuItemJoinGameSpace.setText(TXT_L2_JOIN_GAMESPACE);
		jMenuItemLeaveGameSpace.setText(TXT_L2_LEAVE_GAMESPACE);
		jMenuItemExit.setText(TXT_L2_EXIT);
		jMenuItemConnect.setText(TXT_L2_CONNECT_SERVER);
		jMenuItemDisconnect.setText(TXT_L2_DISCONNECT_SERVER);
		jMenuItemCheckAnswer.setText(TXT_L2_CHECK_ANSWER);
		jMenuItemSetUserID.setText(TXT_L2_SET_USERID);
		// Log and Color items start with their "on" text and icon, matching logging and coloring
		// both being false at start.
		jMenuItemLog.setText(TXT_L2_LOG_ON);
		jMenuItemColor.setText(TXT_L2_COLOR_ON);
		jMenuItemAbout.setText(TXT_L2_ABOUT);

		jMenuItemLoadNewPuzzle.setIcon(MENU_ICON_PUZZLELOAD);
		jMenuItemCreateNewGameSpace.setIcon(MENU_ICON_GAMENEW);
		jMenuItemJoinGameSpace.setIcon(MENU_ICON_GAMEJOIN);
		jMenuItemLeaveGameSpace.setIcon(MENU_ICON_GAMELEAVE);
		jMenuItemConnect.setIcon(MENU_ICON_TSCONNECT);
		jMenuItemDisconnect.setIcon(MENU_ICON_TSDISCONNECT);
		jMenuItemSetUserID.setIcon(MENU_ICON_HELPUSERID);
		jMenuItemCheckAnswer.setIcon(MENU_ICON_HELPCHECK);
		jMenuItemLog.setIcon(MENU_ICON_LOG_ON);
		jMenuItemColor.setIcon(MENU_ICON_COLOR_ON);
		jMenuItemAbout.setIcon(MENU_ICON_HELPABOUT);
		
		jMenuItemLoadNewPuzzle.addActionListener(new ActionListener() {
            	@Override
				public void actionPerformed(ActionEvent evt) {
                    performLoadNewPuzzle(evt);
				}
			});
		
		jMenuItemCreateNewGameSpace.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				performCreateNewGameSpace(evt);
			}
		});
		
		jMenuItemJoinGameSpace.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				performJoinGameSpace(evt);
			}
		});
		
		jMenuItemLeaveGameSpace.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				performLeaveGameSpace(evt);
			}
		});	
		
        jMenuItemExit.addActionListener(new ActionListener() {
        	@Override
			public void actionPerformed(ActionEvent evt) {
				performExit();
			}
		});

        jMenuItemConnect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				performConnect(evt);
			}
		});	

        jMenuItemDisconnect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				performDisconnect(evt);
			}
		});

        jMenuItemCheckAnswer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				performCheckAnswer(evt);
			}
		});	
		
        jMenuItemSetUserID.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				performSetUserID(evt);
			}
		});	
        
        jMenuItemLog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				performLog();
			}
		});	
        
        jMenuItemColor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				performColor();
			}
		});	
        
		jMenuItemAbout.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				performAbout(evt);
			}
		});

		// Separators split Exit from loading, and the user ID and About items from the check, log
		// and color toggles.
		jMenuPuzzle.add(jMenuItemLoadNewPuzzle);
		jMenuPuzzle.add(new JSeparator());
		jMenuPuzzle.add(jMenuItemExit);

		jMenuGame.add(jMenuItemCreateNewGameSpace);
		jMenuGame.add(jMenuItemJoinGameSpace);
		jMenuGame.add(jMenuItemLeaveGameSpace);
		
		jMenuTuple.add(jMenuItemConnect);
		jMenuTuple.add(jMenuItemDisconnect);

		jMenuHelp.add(jMenuItemSetUserID);
		jMenuHelp.add(new JSeparator());
		jMenuHelp.add(jMenuItemCheckAnswer);
		jMenuHelp.add(jMenuItemLog);
		jMenuHelp.add(jMenuItemColor);
		jMenuHelp.add(new JSeparator());
		jMenuHelp.add(jMenuItemAbout);
		
		jPuzzleMenuBar.add(jMenuPuzzle);
		jPuzzleMenuBar.add(jMenuGame);
		jPuzzleMenuBar.add(jMenuTuple);
		jPuzzleMenuBar.add(jMenuHelp);
		
		setJMenuBar(jPuzzleMenuBar);
	}

	
	/**
	 * Tries the classpath resource under /Resources first, so packaged images load from the jar,
	 * and falls back to a Resources folder under the working directory when no resource is found.
	 */
	protected Image buildImage(String image_name) {
		Image image = null;
		URL url = getClass().getResource("/Resources/"+image_name);

		if ( url != null )
			image = Toolkit.getDefaultToolkit().getImage(url);
		else
			image = Toolkit.getDefaultToolkit().getImage("Resources/"+image_name);
		
		return image;
	}

	/**
	 * Wraps buildImage; the icon stays null when no image comes back.
	 */
	protected ImageIcon buildIcon(String icon_name) {
		ImageIcon icon = null;
		Image image = buildImage(icon_name);
		
		if ( image != null ) icon = new ImageIcon(image);
		
		return icon;
	}

	/**
	 * One pointer image per player color plus black, all kept as public fields on the window.
	 */
	protected void buildImages() {
		 MOUSE_BLACK_IMG = buildImage("mouse_pointer/BLACK.png");
		 MOUSE_RED_IMG = buildImage("mouse_pointer/RED.png");
		 MOUSE_BLUE_IMG = buildImage("mouse_pointer/BLUE.png");
		 MOUSE_GREEN_IMG = buildImage("mouse_pointer/GREEN.png");
		 MOUSE_ORANGE_IMG = buildImage("mouse_pointer/ORANGE.png");
		 MOUSE_PINK_IMG = buildImage("mouse_pointer/PINK.png");
		 MOUSE_MAGENTA_IMG = buildImage("mouse_pointer/MAGENTA.png");
		 MOUSE_YELLOW_IMG = buildImage("mouse_pointer/YELLOW.png");
		 		
	}
	
	/**
	 * Must run before buildMenuBar and buildCTRLArea, which read these fields; undo and redo icons
	 * load only under UNDO_OP, matching the buttons built later.
	 */
	protected void buildIcons() {
		MENU_ICON_PUZZLELOAD = buildIcon("menu_icon/keygroups_obj.gif");
		MENU_ICON_GAMENEW = buildIcon("menu_icon/new_wiz.gif");
		MENU_ICON_GAMEJOIN = buildIcon("menu_icon/import_wiz.gif");
		MENU_ICON_GAMELEAVE = buildIcon("menu_icon/export_wiz.gif");
		MENU_ICON_TSCONNECT = buildIcon("menu_icon/link_obj.gif");
		MENU_ICON_TSDISCONNECT = buildIcon("menu_icon/disconnect_co.gif");
		MENU_ICON_HELPUSERID = buildIcon("menu_icon/help_view.gif");
		MENU_ICON_HELPCHECK = buildIcon("menu_icon/selected_mode.gif");
		MENU_ICON_HELPABOUT = buildIcon("menu_icon/linkto_help.gif");
		
		MENU_ICON_LOG_ON = buildIcon("menu_icon/log.gif");
		MENU_ICON_LOG_OFF = buildIcon("menu_icon/log_off.gif");
		MENU_ICON_COLOR_ON = buildIcon("menu_icon/color.gif");
		MENU_ICON_COLOR_OFF = buildIcon("menu_icon/color_off.gif");
		
		PEN_ICON = buildIcon("button_icon/pen.png");
		PENCIL_ICON = buildIcon("button_icon/pencil.png");
		ERASER_ICON = buildIcon("button_icon/eraser.png");

		B1_ICON = buildIcon("button_icon/1.png");
		B2_ICON = buildIcon("button_icon/2.png");
		B3_ICON = buildIcon("button_icon/3.png");
		B4_ICON = buildIcon("button_icon/4.png");
		B5_ICON = buildIcon("button_icon/5.png");
		B6_ICON = buildIcon("button_icon/6.png");
		B7_ICON = buildIcon("button_icon/7.png");
		B8_ICON = buildIcon("button_icon/8.png");
		B9_ICON = buildIcon("button_icon/9.png");
		B1H_ICON = buildIcon("button_icon/1h.png");
		B2H_ICON = buildIcon("button_icon/2h.png");
		B3H_ICON = buildIcon("button_icon/3h.png");
		B4H_ICON = buildIcon("button_icon/4h.png");
		B5H_ICON = buildIcon("button_icon/5h.png");
		B6H_ICON = buildIcon("button_icon/6h.png");
		B7H_ICON = buildIcon("button_icon/7h.png");
		B8H_ICON = buildIcon("button_icon/8h.png");
		B9H_ICON = buildIcon("button_icon/9h.png");
		
		USER_BW_ICON = buildIcon("button_icon/BW.png");
		USER_RED_ICON = buildIcon("button_icon/RED.png");
		USER_BLUE_ICON = buildIcon("button_icon/BLUE.png");
		USER_GREEN_ICON = buildIcon("button_icon/GREEN.png");
		USER_ORANGE_ICON = buildIcon("button_icon/ORANGE.png");
		USER_PINK_ICON = buildIcon("button_icon/PINK.png");
		USER_MAGENTA_ICON = buildIcon("button_icon/MAGENTA.png");
		USER_YELLOW_ICON = buildIcon("button_icon/YELLOW.png");
		
        if ( option == UNDO_OPT.UNDO_OP ) {
    		UNDO_ICON = buildIcon("button_icon/undo.png");
    		REDO_ICON = buildIcon("button_icon/redo.png");
        }
    		
	}
	
	/**
	 * Order fixes the color codes: 0 red, 1 blue, 2 green, 3 orange, 4 pink, 5 magenta, 6 yellow.
	 * updateUserColorUI and setUserColor rely on those same indexes.
	 */
	protected void buildPredefinedColors() {
		userColorList = new Color[MAX_NUM_OF_COLOR];
		userColorList[0] = Color.RED;
		userColorList[1] = Color.BLUE;
		userColorList[2] = Color.GREEN;
		userColorList[3] = Color.ORANGE;
		userColorList[4] = Color.PINK;
		userColorList[5] = Color.MAGENTA;
		userColorList[6] = Color.YELLOW;
	}
	
	
	/**
	 * When the platform check returns 1 the button gets an explicit 48 by 48 size; otherwise 48 by
	 * 48 becomes its preferred size, which is what BoxLayout reads.
	 */
	protected void setPlatformSpecific_ButtonSize(JButton btn) {
		if ( PlatformChecker.checkPlatform() == 1 ) {
			btn.setSize(48, 48);
		}
		else {
			btn.setPreferredSize(new Dimension(48,48));
		}
	}
	
	/**
	 * Rows are 490 wide when the platform check returns 1 and 500 otherwise, always 48 high to fit
	 * one row of 48-pixel buttons.
	 */
	protected void setPlatformSpecific_PanleSize(JPanel panel) {
		if ( PlatformChecker.checkPlatform() == 1 ) {
			panel.setPreferredSize(new Dimension(490,48));
		}
		else {
			panel.setPreferredSize(new Dimension(500,48));
		}
	}
	
	/**
	 * Adds a 5-pixel gap only when the platform check returns 2; elsewhere the call adds nothing
	 * and buttons sit side by side.
	 */
	protected void setPlatformSpecific_Padding(JPanel panel) {
		if ( PlatformChecker.checkPlatform() == 2 ) {
			panel.add(Box.createRigidArea(new Dimension(5,0)));
		}
	}	

	protected void manipulateGameTitle() {
		String title = WINDOW_TITLE;
		
		// A nonzero getState result is taken as the flag being set; 15 is set by a successful
		// connect.
		if ( GameSetController.getState(15) != 0 ) {
			title += " (" + GameSetController.getCurrentServerAddress() + ") ";
			if ( GameSetController.getState(240) != 0 ) {
				title += " - " + GameSetController.getGameID();
				if ( GameSetController.getState(3840) != 0 ) {
					title += " : " + DMPuzzle.getPuzzle().getPuzzle_filename();
				}
			}
		}
			
		// Recomputed from the flags on every call, so a cleared flag drops its part of the title
		// on the next updatePuzzleUI.
		setTitle(title);
	}
	
	/**
	 * Enables menu items from the session flags; connect and disconnect are always opposite, and
	 * so are create/join and leave.
	 */
	protected void manipulateGameMenus() {
	// Server
		if ( GameSetController.getState(15) == 0 ) {
			jMenuItemDisconnect.setEnabled(false);
			jMenuItemConnect.setEnabled(true);
		}
		else {
			jMenuItemDisconnect.setEnabled(true);
			jMenuItemConnect.setEnabled(false);
		}
	
	// Game Space
		if ( GameSetController.getState(255) == 0 ) {
			// 255 is 15 plus 240: when neither connection nor game space is flagged, all three
			// game-space items are off.
			jMenuItemCreateNewGameSpace.setEnabled(false);
			jMenuItemJoinGameSpace.setEnabled(false);
			jMenuItemLeaveGameSpace.setEnabled(false);
		}
		else {
			// With a connection but no game space, only create and join are offered; once in a
			// space, only leave is.
			if ( GameSetController.getState(240) == 0 ) {
				jMenuItemCreateNewGameSpace.setEnabled(true);
				jMenuItemJoinGameSpace.setEnabled(true);
				jMenuItemLeaveGameSpace.setEnabled(false);
			}
			else  {
				jMenuItemCreateNewGameSpace.setEnabled(false);
				jMenuItemJoinGameSpace.setEnabled(false);
				jMenuItemLeaveGameSpace.setEnabled(true);
			}
		}
	
	// Puzzle
		if ( GameSetController.getState(3855) == 0 ) {
			// 3855 is 3840 plus 15: with neither flag, loading and checking are off. Loading is
			// allowed while only connected, because performLoadNewPuzzle then creates a game space
			// named after the file.
			jMenuItemLoadNewPuzzle.setEnabled(false);
			jMenuItemCheckAnswer.setEnabled(false);
		}
		else {
			// Checking answers needs a loaded puzzle, so it follows the 3840 flag alone.
			if ( GameSetController.getState(3840) == 0 ) {
				jMenuItemLoadNewPuzzle.setEnabled(true);
				jMenuItemCheckAnswer.setEnabled(false);
			}
			else {
				jMenuItemLoadNewPuzzle.setEnabled(true);
				jMenuItemCheckAnswer.setEnabled(true);
			}
		}
	}

	
	/**
	 * Shows the player's color in the indicator; null shows the black-and-white icon. The == tests
	 * work because myColor always comes from userColorList, and a color not in the list leaves the
	 * icon as it was.
	 */
	protected void updateUserColorUI() {
		if ( myColor == null ) {
			userColorBtn.setDisabledIcon(USER_BW_ICON);
			return;
		}
		
		if ( myColor == userColorList[0] ) {
			userColorBtn.setDisabledIcon(USER_RED_ICON);
			return;
		}

		if ( myColor == userColorList[1] ) {
			userColorBtn.setDisabledIcon(USER_BLUE_ICON);
			return;
		}

		if ( myColor == userColorList[2] ) {
			userColorBtn.setDisabledIcon(USER_GREEN_ICON);
			return;
		}

		if ( myColor == userColorList[3] ) {
			userColorBtn.setDisabledIcon(USER_ORANGE_ICON);
			return;
		}

		if ( myColor == userColorList[4] ) {
			userColorBtn.setDisabledIcon(USER_PINK_ICON);
			return;
		}

		if ( myColor == userColorList[5] ) {
			userColorBtn.setDisabledIcon(USER_MAGENTA_ICON);
			return;
		}

		if ( myColor == userColorList[6] ) {
			userColorBtn.setDisabledIcon(USER_YELLOW_ICON);
			return;
		}

	}
	
	/**
	 * Maps currentTool, and for stamp tools stamp_val, to the indicator icon; e.g. TEMP_STAMP_TOOL
	 * with stamp_val 4 shows B4H_ICON.
	 */
	protected void updateToolInfoUI() {
		switch ( currentTool ) {
		case PEN_TOOL : toolBtn.setDisabledIcon(PEN_ICON); break;
		case PENCIL_TOOL : toolBtn.setDisabledIcon(PENCIL_ICON); break;
		case ERASER_TOOL : toolBtn.setDisabledIcon(ERASER_ICON); break;
		
		// A stamp value outside 1 to 9 only prints a message to stderr and keeps the previous
		// icon.
		case FIXED_STAMP_TOOL :
			switch ( stamp_val ) {
			case 1 : toolBtn.setDisabledIcon(B1_ICON); break;
			case 2 : toolBtn.setDisabledIcon(B2_ICON); break;
			case 3 : toolBtn.setDisabledIcon(B3_ICON); break;
			case 4 : toolBtn.setDisabledIcon(B4_ICON); break;
			case 5 : toolBtn.setDisabledIcon(B5_ICON); break;
			case 6 : toolBtn.setDisabledIcon(B6_ICON); break;
			case 7 : toolBtn.setDisabledIcon(B7_ICON); break;
			case 8 : toolBtn.setDisabledIcon(B8_ICON); break;
			case 9 : toolBtn.setDisabledIcon(B9_ICON); break;
		
			default: System.err.println("updateToolInfoUI: Should not get here! - default 1"); break;
			}
			break;
			
		case TEMP_STAMP_TOOL :
			switch ( stamp_val ) {
			case 1 : toolBtn.setDisabledIcon(B1H_ICON); break;
			case 2 : toolBtn.setDisabledIcon(B2H_ICON); break;
			case 3 : toolBtn.setDisabledIcon(B3H_ICON); break;
			case 4 : toolBtn.setDisabledIcon(B4H_ICON); break;
			case 5 : toolBtn.setDisabledIcon(B5H_ICON); break;
			case 6 : toolBtn.setDisabledIcon(B6H_ICON); break;
			case 7 : toolBtn.setDisabledIcon(B7H_ICON); break;
			case 8 : toolBtn.setDisabledIcon(B8H_ICON); break;
			case 9 : toolBtn.setDisabledIcon(B9H_ICON); break;
		
			default: System.err.println("updateToolInfoUI: Should not get here! - default 2"); break;
			}
			break;

		case REFERENCE_TOOL : toolBtn.setDisabledIcon(REFERENCE_TOOL_ICON); break;
		
		default: System.err.println("updateToolInfoUI: Should not get here! - default 3"); break;
		}
		
	}
	
	/**
	 * Single place for status text in the info area.
	 */
	protected void updateLabelMessage(String txt) {
		msgLabel.setText(txt);
	}
	
	/**
	 * Empties the shared puzzle model, then calls updateUI, which this class uses throughout to
	 * make Swing refresh and repaint a component.
	 */
	protected void clearPuzzleUI() {
		DMPuzzle.clearPuzzle();

		puzzleArea.updateUI();
	}
	

	/**
	 * Refreshes title and menus from the current flags before repainting, so callers must set or
	 * unset flags before calling it.
	 */
	protected void updatePuzzleUI() {
		manipulateGameTitle();
		manipulateGameMenus();
		
		puzzleArea.updateUI();
	}


    /**
     * AWT FileDialog is modal, so setVisible blocks until the user picks or cancels; a cancel
     * leaves getFile null and the method returns null.
     */
    private String getFilenameFromUser() {
		FileDialog fd = new FileDialog(this,"Save Log File",FileDialog.SAVE);
		fd.setFile("*.log");
		fd.setVisible(true);
		fd.setModal(true);
	    if ( fd.getFile() == null )
	    	return null;
	    else return fd.getDirectory()+fd.getFile();
	}

    /**
     * Menu entry point: a null name makes performLog ask the user for a file when turning logging
     * on.
     */
    protected void performLog() {
    	performLog(null);
	}

    /**
     * Toggles logging. Turning off closes LOGGER; turning on opens the given file, or a chosen
     * one, and switches the menu item to its "stop" form. A cancelled dialog leaves logging off
     * and the menu unchanged in meaning.
     */
    protected void performLog(String logfilename) {
    	if ( logging == true ) {
    		jMenuItemLog.setIcon(MENU_ICON_LOG_ON);
    		jMenuItemLog.setText(TXT_L2_LOG_ON);
    		logging = false;
    		LOGGER.close();
    	}
    	else {
    		if ( logfilename == null ) {
    			logfilename = getFilenameFromUser();
    		}
    		
    		if ( logfilename != null ) {
    			jMenuItemLog.setIcon(MENU_ICON_LOG_OFF);
    			jMenuItemLog.setText(TXT_L2_LOG_OFF);
    			logging = true;
    			
    			LOGGER.open(logfilename);
    		}
    		else {
    			// Reached only when the user cancelled the save dialog; resets the item to its
    			// "start" state.
    			jMenuItemLog.setIcon(MENU_ICON_LOG_ON);
        		jMenuItemLog.setText(TXT_L2_LOG_ON);
        		logging = false;
    		}
    	}
	}

    /**
     * Flips the coloring flag and swaps the menu label and icon; repainting puzzleArea lets the
     * grid redraw under the new setting.
     */
    protected void performColor() {
    	if ( coloring == true ) {
    		jMenuItemColor.setIcon(MENU_ICON_COLOR_ON);
    		jMenuItemColor.setText(TXT_L2_COLOR_ON);
    		coloring = false;
    	}
    	else {
    		jMenuItemColor.setIcon(MENU_ICON_COLOR_OFF);
    		jMenuItemColor.setText(TXT_L2_COLOR_OFF);
    		coloring = true;
    	}
    	puzzleArea.updateUI();
	}

    /**
     * Like the other tool setters it returns early with no puzzle loaded, leaving currentTool
     * unchanged; it also moves keyboard focus to the puzzle area.
     */
    protected void performReferenceTool() {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;
        
		// Cell selections are cleared on every tool change, so a selection made under the old tool
		// is not carried into the new one.
		currentTool = REFERENCE_TOOL;
		GridBoardController.unselectAllCells(puzzle);
		updateLabelMessage("Reference Tool Selected.");
		updateToolInfoUI();

		puzzleArea.updateUI();
		puzzleArea.requestFocusInWindow();
	}
	
	/**
	 * Pen, pencil and eraser setters differ only in the tool constant and message; stamp_val keeps
	 * its last value.
	 */
	protected void performSetPenTool() {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;
		
		currentTool = PEN_TOOL;
		updateLabelMessage("Pen Tool Selected.");
		GridBoardController.unselectAllCells(puzzle);
		updateToolInfoUI();

		puzzleArea.updateUI();
	}
	
	protected void performSetPencilTool() {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;
        
		currentTool = PENCIL_TOOL;
		updateLabelMessage("Pencil Tool Selected.");
		GridBoardController.unselectAllCells(puzzle);
		updateToolInfoUI();

		puzzleArea.updateUI();
	}
	
	protected void performSetEraserTool() {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;
        
		currentTool = ERASER_TOOL;
		updateLabelMessage("Eraser Tool Selected.");
		GridBoardController.unselectAllCells(puzzle);
		updateToolInfoUI();

		puzzleArea.updateUI();
	}
	
	/**
	 * stamp_val must be set before updateToolInfoUI, which reads it: val 7 gives stamp_val 7 and
	 * the indicator shows B7_ICON.
	 */
	protected void performSetFixedStampTool(int val) {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;

		currentTool = FIXED_STAMP_TOOL;
		stamp_val = val;
		updateLabelMessage("Pen Stamp Tool with value " + val + " Selected.");
		GridBoardController.unselectAllCells(puzzle);
		updateToolInfoUI();

		puzzleArea.updateUI();
	}

	/**
	 * Same as the pen stamp but selects TEMP_STAMP_TOOL, so the indicator shows the "H" icon for
	 * the digit.
	 */
	protected void performSetTempStampTool(int val) {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;

		currentTool = TEMP_STAMP_TOOL;
		stamp_val = val;
		updateLabelMessage("Pencil Stamp Tool with value " + val + " Selected.");
		GridBoardController.unselectAllCells(puzzle);
		updateToolInfoUI();

		puzzleArea.updateUI();
	}
	
	/**
	 * Only broadcasts "UNDO" through the tuple space; callbackCommandFiredEvent in this class acts
	 * only on LOAD and CLOSE.
	 */
	protected void performUndo() {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;

        fireUndoCallback();
	}

	/**
	 * Broadcasts "REDO" the same way, and only when a puzzle is loaded.
	 */
	protected void performRedo() {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;

        fireRedoCallback();
	}

	/**
	 * Does nothing when there is no tuple space, and the puzzle flag then stays set. Otherwise it
	 * logs this player out of the puzzle and deletes the puzzle from the space if nobody is left.
	 * It then clears the flag, the file name and the model, and refreshes.
	 */
	protected void performClosePuzzle() {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();

		// Close current puzzle owned..
		if ( gameSpace != null ) {

			// Logging out comes before counting, so this player is not counted when deciding
			// whether the puzzle is still in use.
			GameSetController.logoutPuzzle(gameSpace); // close puzzle
			
			int numOfUsers = GameSetController.countPuzzleUsers(gameSpace);
			System.out.println("puzzle user - " + numOfUsers);
			if ( numOfUsers == 0 ) { // no more users remain in the puzzle
				// delete puzzle from the space... this kind of puzzle cleanup may not be a good idea
				GameSetController.deletePuzzleFromTupleSpace(gameSpace);
			}

			updateLabelMessage("Puzzle Closed.");
			// Unset before updatePuzzleUI so the title loses its file name and Check Answers is
			// disabled.
			GameSetController.unsetState(3840);

			DMPuzzle.getPuzzle().setPuzzle_filename(null);

			clearPuzzleUI();
			updatePuzzleUI();
		}
	}
	
	/**
	 * Lists the game spaces on the server and lets the user pick one. Joining logs in for a color,
	 * sets the game-space flag and registers callbacks. If the space already has a puzzle open, it
	 * also loads that puzzle and joins it.
	 */
	protected void performJoinGameSpace(ActionEvent evt) {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		List<String> gameSpaceNameList = GameSetController.getGameIDStringList(gameSpace);
		
		// An empty list ends with a prompt to create a space instead of opening an empty choice
		// dialog.
		if ( gameSpaceNameList.size() == 0 ) {
			JOptionPane.showMessageDialog(this, "There is no open game space to join, please create one.");
			return;
		}
		
		// showInputDialog takes an Object array of choices and shows a selection list, defaulting
		// to the first name.
		Object[] optionList = new String[gameSpaceNameList.size()];
		int i = 0;
		for ( String name : gameSpaceNameList ) {
			optionList[i++] = name;
		}
		
		String selectedSpaceName = (String) JOptionPane.showInputDialog(
				this,
				"Select an gamespace to join",
				"Join GameSpace",
				JOptionPane.PLAIN_MESSAGE,
				null,
				optionList,
				optionList[0]);
		
		// Null means the dialog was cancelled; in that case nothing changes.
		if ( selectedSpaceName != null && selectedSpaceName.length() != 0 ) {
			GameSetController.joinGameSpace(gameSpace, selectedSpaceName);
			
			// setUserColor performs the login for this space, so it must follow joinGameSpace.
			setUserColor(gameSpace);
			updateUserColorUI();
			
			GameSetController.setState(240);
			updatePuzzleUI();
			// Callbacks are registered only after joining, so the stored ids belong to the space
			// just joined.
			registerCallbacks();
			
			// load the puzzle already opened in the joined game space
			if ( GameSetController.isThereOpenPuzzleInGameSpace(gameSpace) ) {
				// Mirrors loadPuzzle: read the puzzle from the space, set the puzzle flag, then
				// join the puzzle so this player counts as one of its users.
				GameSetController.loadPuzzleFromTupleSpace(gameSpace);
				updateLabelMessage("Joined a puzzle, " + DMPuzzle.getPuzzle().getPuzzle_filename() + ".");
				GameSetController.setState(3840);
				GameSetController.joinPuzzle(gameSpace);
				updatePuzzleUI();
				
				// paintImmediately redraws the 450 by 450 grid at once instead of waiting for a
				// queued repaint.
				puzzleGrid.paintImmediately(0, 0, 450, 450);
				puzzleArea.updateUI();
				puzzleGrid.updateUI();
			}
			else {
				updateLabelMessage("Joined a game space.");
			}
		}
	}
	
	/**
	 * Leaves in order: puzzle first (so the puzzle user count drops), then the game space,
	 * deleting the space if this was its last user. It then clears the game ID and flag, refreshes
	 * and removes the callbacks.
	 */
	protected void performLeaveGameSpace(ActionEvent evt) {
		// Compares the result with 3840 itself here, where other checks test for nonzero.
		if ( GameSetController.getState(3840) == 3840 ) {
			performClosePuzzle();
		}
		
		// Dropping the color makes the indicator show the black-and-white icon.
		myColor = null;
		updateUserColorUI();
		
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		GameSetController.leaveGameSpace(gameSpace);
		
		// Counted after leaveGameSpace, so zero means nobody else is left and the space is
		// deleted.
		int numOfUsers = GameSetController.countUsers(gameSpace);
		System.out.println("game user - " + numOfUsers);
		if ( numOfUsers == 0 ) { // no more users remain in the game space
			GameSetController.deleteSpace(gameSpace);
		}
		
		// Clearing the game ID before refreshing removes it from the title; performSetUserID
		// relies on a null game ID meaning not in a space.
		GameSetController.setGameID(null);
		GameSetController.unsetState(240);
		
		updateLabelMessage("Left the game space. Please, join or create a new game space.");
		updatePuzzleUI();
		// Deregistered last, after the space is left, using the ids saved by registerCallbacks.
		deregisterCallbacks();
	}
	
	/**
	 * Before loading, any current puzzle is dealt with by user count. At 1 this player closes it
	 * locally; above 1 it asks and, on yes, broadcasts CLOSE to the group; at 0 it goes straight
	 * to the file dialog.
	 */
	protected void performLoadNewPuzzle(ActionEvent evt) {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		int numOfUsers = GameSetController.countPuzzleUsers(gameSpace);
		System.err.println("USER COUNT - " + numOfUsers);
		if ( numOfUsers == 1 ) {
            performClosePuzzle();
		} else if ( numOfUsers > 1 ) {
			int user_response = JOptionPane.showConfirmDialog(
					this,
					"There are other people in your group still playing the puzzle.\nDoes your group really want to play a new puzzle?",
					"Warning...",
			    	JOptionPane.YES_NO_OPTION);
			// YES broadcasts CLOSE so the other players close the shared puzzle; NO abandons the
			// load.
			if (user_response == JOptionPane.YES_OPTION) {
				firePuzzleClosingCallback();
			} else if (user_response == JOptionPane.NO_OPTION) {
				return;
			} 
		}
		
		// Blocks until the user picks a .puz file or cancels, because FileDialog is modal.
		FileDialog fd = new FileDialog(this,"Open Puzzle File",FileDialog.LOAD);
		fd.setFile("*.puz");
		fd.setVisible(true);
		fd.setModal(true);
		String filename = fd.getFile();
		DMPuzzle puzzle = null;
		if ( filename != null ) { 
			// A failed read or a cancel only sets a message and returns, leaving flags and the
			// space as they were.
			if ( !DMPuzzle.readFromFile(fd.getDirectory()+filename) ) {
				updateLabelMessage("Puzzle file not opened");
				return;
			} else {
				puzzle = DMPuzzle.getPuzzle();
				puzzle.setPuzzle_filename(filename);
				// Not yet in a game space: one is created named after the file, e.g. "easy.puz",
				// or "easy.puz0" if that name is taken.
				if ( GameSetController.getState(240) != 240 ) {
					createNewGameSpace( filename );
				}
			}
		}
		else {
			updateLabelMessage("Puzzle file not opened");
			return;
		}

		// Writes the puzzle into the space before broadcasting LOAD, so players who receive LOAD
		// can read it from the space.
		updateLabelMessage("Puzzle file " + filename + " opened.");
		GameSetController.writePuzzleToTupleSpace(gameSpace);

		// fire puzzle loading call back event to all players in this group
		firePuzzleLoadingCallback();
			
		// Set only after the broadcast; updatePuzzleUI then enables Check Answers and adds the
		// file name to the title.
		GameSetController.setState(3840);
		updatePuzzleUI();
	}
	
	/**
	 * Asks for an address, prefilled with 127.0.0.1. Success stores the address and sets flag 15;
	 * failure or cancel clears the address and flag 15. Every path refreshes title and menus.
	 */
	protected void performConnect(ActionEvent evt) {
		// This local variable hides the static serverAddress, so connecting here leaves the static
		// field and getServerAddress unchanged.
		String serverAddress = JOptionPane.showInputDialog(this, "Please enter a server address", "127.0.0.1");

		if ( serverAddress != null ) {
			// The cursor is swapped around connectServer, which returns only when the attempt
			// finishes.
			setCursor(HOURGLASS_CURSOR);			
			boolean result = ServerConnectionHandler.connectServer(serverAddress);
			setCursor(NORMAL_CURSOR);
			// An empty but non-null entry still reaches connectServer and ends here if that fails.
			if ( result == false) {
				updateLabelMessage("Server is not running on " + serverAddress + ", please check your server address");
				JOptionPane.showMessageDialog(this, "Server is not running, please check your server address", "I cannot connect to the server.", JOptionPane.ERROR_MESSAGE, null);
				GameSetController.setCurrentServerAddress(null);
				GameSetController.unsetState(15);
				updatePuzzleUI();
				return;
			} else {
				updateLabelMessage("connected to the server running on " + serverAddress);
				GameSetController.setCurrentServerAddress(serverAddress);
				GameSetController.setState(15);
				updatePuzzleUI();
			}
		} else {
			// Cancelled dialog: reported as an undefined address with the same reset as a failed
			// connect.
			updateLabelMessage("Server address is not defined...");
			JOptionPane.showMessageDialog(this, "Server address is not defined...", "I cannot connect to the server.", JOptionPane.ERROR_MESSAGE, null);
			GameSetController.setCurrentServerAddress(null);
			GameSetController.unsetState(15);
			updatePuzzleUI();
		}
	}

	/**
	 * Closes the puzzle and leaves the game space before disconnecting, because both steps get the
	 * tuple space from ServerConnectionHandler and act on it. Afterwards the address and flag 15
	 * are cleared.
	 */
	protected void performDisconnect(ActionEvent evt) {
		// Close current puzzle 
		if ( GameSetController.getState(3840) == 3840 ) {
			performClosePuzzle();
		}
		
		// Close current game space
		if ( GameSetController.getState(240) == 240 ) {
			performLeaveGameSpace(evt);
		}
		
		updateLabelMessage("server is not connected...");
		ServerConnectionHandler.disconnectServer();
		GameSetController.setCurrentServerAddress(null);
		GameSetController.unsetState(15);
		updatePuzzleUI();
	}
	
	/**
	 * Re-prompts while the name is empty; cancel returns without creating anything.
	 * createNewGameSpace makes the name unique.
	 */
	protected void performCreateNewGameSpace(ActionEvent evt) {
		String newBagName = null;

		while ( newBagName == null || newBagName.length() == 0 ) {
			newBagName = JOptionPane.showInputDialog(this, "Please enter a new gamespace name");
			if ( newBagName == null ) return; // Cancel pressed
		}
		
		createNewGameSpace(newBagName);

		updateLabelMessage("A new game space created.");
	}

	/**
	 * Sends a WINDOW_CLOSING event through the frame's own handling, so Exit runs the same cleanup
	 * and EXIT_ON_CLOSE path as the close button.
	 */
	protected void performExit() {
		processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)); 
	}

	/**
	 * Reachable from the menu only with a puzzle loaded; a true result from checkAnswers is
	 * reported as no conflicts.
	 */
	protected void performCheckAnswer(ActionEvent evt) {

		if ( GridBoardController.checkAnswers(DMPuzzle.getPuzzle()) ) {
			updateLabelMessage("There is no conflicts in the puzzle.");
		} 
		else {
			updateLabelMessage("There are some conflicts in the puzzle.");
		}
		
	}

	/**
	 * Prefills the current ID; cancel changes nothing. Inside a game space the player leaves,
	 * takes the new ID and logs back in with no color preference. An empty ID logs out without
	 * logging back in.
	 */
	protected void performSetUserID(ActionEvent evt) {
		String userID = JOptionPane.showInputDialog(this, "Please enter a userID", GameSetController.getUserID());	
		
		if ( userID == null ) return; // Cancel pressed
		
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		String gameID = GameSetController.getGameID();
		
		// A non-null game ID is the sign of being in a game space; leaving first keeps the old ID
		// from staying in the space.
		if ( gameID != null ) {
			GameSetController.leaveGameSpace(gameSpace); 
		}
		
		GameSetController.setUserID(userID);
		
		// The color code returned by login is not kept, so myColor and the indicator keep their
		// previous values.
		if ( gameID != null && userID != null && userID.length() != 0 ) {
			GameSetController.login(gameSpace, COLOR_TYPE.NONE); // currently color is set once player login
		}
	}

	protected void performAbout(ActionEvent evt) {
		new UIAboutBox(this);
	}
        
	/**
	 * Handles a LOAD broadcast: read the puzzle from the space, set the puzzle flag, join the
	 * puzzle, then report and refresh.
	 */
	protected void loadPuzzle(CastingTupleSpace gameSpace) {
		GameSetController.loadPuzzleFromTupleSpace(gameSpace);
		GameSetController.setState(3840);
		GameSetController.joinPuzzle(gameSpace);
		
		updateLabelMessage("Puzzle, " + DMPuzzle.getPuzzle().getPuzzle_filename() + " Loaded.");
		updatePuzzleUI();
	}
	
	/**
	 * Finds a free name by appending a counter from 0: if "g1" is taken it tries "g10", then
	 * "g11", and so on until one is unique, and tells the user the name used. It then creates the
	 * space, logs in, sets flag 240, refreshes and registers callbacks.
	 */
	protected void createNewGameSpace( String game_space_name ) {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		
		if ( !GameSetController.isTheGameNameUnique(gameSpace, game_space_name) ) {
			int appendixNum = 0;
			String originalGameSpaceName = game_space_name;
			game_space_name = originalGameSpaceName + appendixNum++;
			while ( !GameSetController.isTheGameNameUnique(gameSpace, game_space_name) ) {
				game_space_name = originalGameSpaceName + appendixNum++;
			}
			
			JOptionPane.showMessageDialog(
					this, 
					"A game space" + " (" + originalGameSpaceName + ")"
					+ " already exists. Instead a new game space, " + game_space_name + " has been created");
		}

		// Created under the possibly renamed name; setUserColor must follow because it logs into
		// this space.
		GameSetController.createNewGameSpace(gameSpace, game_space_name);
		
		setUserColor(gameSpace);
		updateUserColorUI();
		
		GameSetController.setState(240);
		
		updatePuzzleUI();
		// Registered last, after the space exists and the player has logged in.
		registerCallbacks();
	}


	/**
	 * Logs into the space and sets myColor. With no preference, the server's color code indexes
	 * userColorList, so it must be below MAX_NUM_OF_COLOR. With RED, BLUE or GREEN, that color is
	 * requested.
	 */
	private void setUserColor(CastingTupleSpace gameSpace) {
		if ( color_name == COLOR_TYPE.NONE ) {
			// Assign user a color automatically...
			int colorCode = GameSetController.login(gameSpace, COLOR_TYPE.NONE);
			myColor = (colorCode < 0) ? null : userColorList[colorCode]; // -1: login failed
		}
		else {
			// Each named case logs in with that color and sets myColor from the matching index (0,
			// 1 or 2).
			switch ( color_name ) {
			case U_RED:
				GameSetController.login(gameSpace, COLOR_TYPE.U_RED);
				myColor = userColorList[0];
				break;
			case U_BLUE:
				GameSetController.login(gameSpace, COLOR_TYPE.U_BLUE);
				myColor = userColorList[1];
				break;
			case U_GREEN:
				GameSetController.login(gameSpace, COLOR_TYPE.U_GREEN);
				myColor = userColorList[2];
				break;
			// Any other COLOR_TYPE value neither logs in nor changes myColor.
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Runs after the window is shown. It applies a preset user name, then connects to a preset
	 * address. Without an address it hides the window, asks through performConnect and shows the
	 * window again.
	 */
	protected void start() {
		// Empty names are ignored, so GameSetController keeps its existing user ID.
		if ( getUserName() != null && getUserName().length() != 0 ) {
			GameSetController.setUserID(getUserName());
		}
		// Same outcome handling as performConnect, but it uses the static address directly and
		// changes no cursor.
		if ( getServerAddress() != null && getServerAddress().length() != 0 ) {
			boolean result = ServerConnectionHandler.connectServer(getServerAddress());
			if ( result == false) {
				updateLabelMessage("Server is not running on " + serverAddress + ", please check your server address");
				JOptionPane.showMessageDialog(this, "Server is not running, please check your server address", "I cannot connect to the server.", JOptionPane.ERROR_MESSAGE, null);
				GameSetController.setCurrentServerAddress(null);
				GameSetController.unsetState(15);
				updatePuzzleUI();
				return;
			} else {
				updateLabelMessage("connected to the server running on " + serverAddress);
				GameSetController.setCurrentServerAddress(serverAddress);
				GameSetController.setState(15);
				updatePuzzleUI();
			}
		}
		else {
			// The window is hidden while the connect dialog is open and shown again whatever the
			// result.
			getMe().setVisible(false);
			performConnect(null);
			getMe().setVisible(true);
		}
	}


//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////
//////// Call back methods /////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

	// The other players clicked on Load Puzzle or Close Puzzle
    public void callbackCommandFiredEvent(String command) {

		// Receives commands broadcast to the group. LOAD reloads the puzzle from the space and
		// logs it; CLOSE, when a puzzle exists, logs and closes it. Other commands, including UNDO
		// and REDO, do nothing here, and nothing happens when there is no space.
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		
		if ( gameSpace == null ) return;

        // For LOAD, the log line is written after loadPuzzle so it carries the new file name.
        if ( command.equals("LOAD") ) {
        	loadPuzzle( gameSpace );
        	LOGGER.log( "Puzzle, " + DMPuzzle.getPuzzle().getPuzzle_filename() + " Loaded.");
        }
		// The name is logged before performClosePuzzle clears it.
		if ( command.equals("CLOSE") ) {
			if ( DMPuzzle.getPuzzle() == null ) return;
			LOGGER.log( "Puzzle, " + DMPuzzle.getPuzzle().getPuzzle_filename() + " Closed.");
        	performClosePuzzle();
		}

    }
    
	// The other players deleted an entry; only logged here
	public void callbackDeleteCommandFiredEvent(String owner, int x, int y, String type, int val, int colorCode) {
		// Only writes a log line; FIXED and TEMP get different wording and other types are
		// ignored. x and y must be valid indexes into puzzle.cells.
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;
        
		if (type.equals("FIXED") ) {
			LOGGER.log(owner + " deleted an entry at cell(" + puzzle.cells[x][y].getCellID() + ") with value " + val + ".");
		
		} else if ( type.equals("TEMP") ) {
			LOGGER.log(owner + " deleted a guess entry at cell(" + puzzle.cells[x][y].getCellID() + ") with value " + val + ".");
		}

	}

	// Other player made an entry
	public void callbackEntryEnteredEvent(String owner, int x, int y, String type, int val, int colorCode) {
		// Applies another player's entry to the model. FIXED sets the value, the player's color
		// code and the filled flag; any other type is stored as a note. The grid is then
		// repainted.
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;
        
        if (type.equals("FIXED") ) {
			puzzle.cells[x][y].setValue(val);
			puzzle.cells[x][y].setColorCode(colorCode);
			puzzle.cells[x][y].setFilled(true);

			LOGGER.log(owner + " entered an entry at cell(" + puzzle.cells[x][y].getCellID() + ") with value " + val+".");
		
		} else {
			// Every non-FIXED type lands here, so a note is added for anything except FIXED.
			puzzle.cells[x][y].addNote(val, colorCode);
			LOGGER.log(owner + " added a guess entry at cell(" + puzzle.cells[x][y].getCellID() + ") with value " + val+".");
		}

		// Repaints only the grid, since the entry changes nothing outside it.
		puzzleGrid.updateUI();
	}
	
	// Other player deleted an entry
	public void callbackEntryDeletedEvent(String owner, int x, int y, String type, int val) {
		// Reverses an entry. FIXED clears the value and filled flag; TEMP removes that one note
		// value; other types leave the cell alone. Unlike entering, nothing is logged here.
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;
        
        if (type.equals("FIXED") ) {
			puzzle.cells[x][y].clearCellValue();
			puzzle.cells[x][y].setFilled(false);
		
		} else if ( type.equals("TEMP") ) {
			puzzle.cells[x][y].removeNote(val);
		}
			
		puzzleGrid.updateUI();
	}

	// Other player stamped a pointer
	public void callbackPointerStampEvent(String userName, int x, int y, int colorCode) {
		// Adds another player's pointer stamp, keyed by user and color, logs it between <P> tags,
		// then paints the grid at once.
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;
        puzzle.addPoint(userName, x, y, colorCode);
        
        LOGGER.log("<P> " + userName + " added a pointer stamp at Point(" + x + "," + y + ")" + " </P>");

        // Focus goes back to the grid before the immediate 450 by 450 repaint.
        puzzleGrid.requestFocusInWindow();
        puzzleGrid.paintImmediately(0,0, 450, 450);		
		puzzleArea.updateUI();
        puzzleGrid.updateUI();

	}

	// Other player deleted a pointer
	public void callbackPointerStampDeletedEvent(String userName, int x, int y, int colorCode) {
		// Removes the matching pointer stamp and repaints; nothing is logged.
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;
        
        puzzle.removePoint(userName, x, y, colorCode);
		puzzleGrid.updateUI();
	}
	

	// Other player highlighted
	public void callbackHighlighterEvent(String userName, String type, int index, int colorCode) {
		// Records another player's highlight of a row or region given by type and index, and logs
		// it between <H> tags.
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;

        puzzle.addHighlight(userName, type, index, colorCode);
        
        LOGGER.log("<H> " + userName + " highlighted " + type + "[" + index + "]" + " </H>");
        
		puzzleGrid.updateUI();
	}

	// Other player deleted from highlight
	public void callbackHighlighterDeletedEvent(String userName, String type, int index, int colorCode) {
		// Removal uses the user name alone; type, index and colorCode are not passed to the model.
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;
        
        puzzle.removeHighlight(userName);
		puzzleGrid.updateUI();
	}

	/**
	 * Undoes callbackMousePointerEvent: removes the point that event added, and the shared mouse
	 * point, then refreshes the grid.
	 */
	public void callbackClearMousePointerEvent(String userName, int x, int y, int colorCode) {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;
        
        
		puzzle.removePoint(userName, x, y, colorCode);
		
		puzzle.removeMousePoint();
		
        puzzleGrid.requestFocusInWindow();
        
		puzzleArea.updateUI();
        puzzleGrid.updateUI();
		
	}

	/**
	 * Stores the other player's mouse position both as the shared mouse point and as a point, so
	 * callbackClearMousePointerEvent must remove both.
	 */
	public void callbackMousePointerEvent(String userName, int x, int y, int colorCode) {
		DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if ( puzzle == null ) return;
        
		puzzle.setMousePoint(userName, x, y, colorCode);
        puzzle.addPoint(userName, x, y, colorCode);
        
        puzzleGrid.requestFocusInWindow();
        puzzleGrid.paintImmediately(0,0, 450, 450);
        
		puzzleArea.updateUI();
        puzzleGrid.updateUI();
	}
	
	/**
	 * Puzzle Loading Event sent to tuple space
	 */
	public void firePuzzleLoadingCallback() {
		// Sends LOAD through GameSetController to the group's command callbacks; without a space
		// it only prints an error.
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if ( gameSpace != null ) {
			GameSetController.fireCommandCallback(gameSpace, "LOAD");
		}
		else
			System.err.println("Cannot fire PuzzleLoading Callback - game space is null");
	}
	
	/**
	 * Puzzle Closing Event sent to tuple space
	 */
	public void firePuzzleClosingCallback() {
		// Sends CLOSE the same way; receivers handle it in callbackCommandFiredEvent by closing
		// their puzzle.
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if ( gameSpace != null ) {
			GameSetController.fireCommandCallback(gameSpace, "CLOSE");
		}
		else
			System.err.println("Cannot fire PuzzleClosing Callback - game space is null");
	}

	/**
	 * Sends UNDO; performUndo calls it only while a puzzle is loaded.
	 */
	public void fireUndoCallback() {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if ( gameSpace != null ) {
			GameSetController.fireCommandCallback(gameSpace, "UNDO");
		}
		else
			System.err.println("Cannot fire Undo Callback - game space is null");
	}

	/**
	 * Sends REDO; performRedo calls it only while a puzzle is loaded.
	 */
	public void fireRedoCallback() {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		if ( gameSpace != null ) {
			GameSetController.fireCommandCallback(gameSpace, "REDO");
		}
		else
			System.err.println("Cannot fire Redo Callback - game space is null");
	}

	/**
	 * Registers ten callbacks on the current space and saves each returned id. A second call
	 * without deregisterCallbacks in between overwrites the saved ids.
	 */
	protected void registerCallbacks() {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		
		if (gameSpace != null) {
			commandCallBackNum = GameSetController.registerCommandCallBack(gameSpace);

			entryEnteredCallBackNum = GameSetController.registerEntryEnteredCallBack(gameSpace);
			entryDeletedCallBackNum = GameSetController.registerEntryDeletedCallBack(gameSpace);

			entryDeleteCommandCallBackNum = GameSetController.registerEntryDeleteCommandCallBack(gameSpace);
			
			pointerStampCallBackNum = GameSetController.registerPointerStampCallBack(gameSpace);
			pointerStampDeletedCallBackNum = GameSetController.registerPointerStampDeletedCallBack(gameSpace);

			highlighterCallbackNum = GameSetController.registerHighlighterCallBack(gameSpace);
			highlighterDeletedCallbackNum = GameSetController.registerHighlighterDeletedCallBack(gameSpace);
			
			sharedMouseCallbackNum = GameSetController.registerSharedMouseCallBack(gameSpace);
			
			clearMouseCallbackNum = GameSetController.registerClearMousePointerCallBack(gameSpace);
		}
		else
			System.err.println("Cannot register callbacks - game space is null");
	}	

	/**
	 * Removes the registrations using the ids saved by registerCallbacks. The fields keep their
	 * values afterwards, and without a space nothing is removed.
	 */
	protected void deregisterCallbacks() {
		CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
		
		if ( gameSpace != null ) {
			GameSetController.deregisterCallBack(gameSpace, commandCallBackNum);

			GameSetController.deregisterCallBack(gameSpace, entryEnteredCallBackNum);
			GameSetController.deregisterCallBack(gameSpace, entryDeletedCallBackNum);

			GameSetController.deregisterCallBack(gameSpace, entryDeleteCommandCallBackNum);

			GameSetController.deregisterCallBack(gameSpace, pointerStampCallBackNum);
			GameSetController.deregisterCallBack(gameSpace, pointerStampDeletedCallBackNum);

			GameSetController.deregisterCallBack(gameSpace, highlighterCallbackNum);
			GameSetController.deregisterCallBack(gameSpace, highlighterDeletedCallbackNum);

			GameSetController.deregisterCallBack(gameSpace, sharedMouseCallbackNum);

			GameSetController.deregisterCallBack(gameSpace, clearMouseCallbackNum);
		}
		else
			System.err.println("Cannot de-register callbacks - game space is null");
	}
	
	/**
	 * Builds and shows the window on the Swing event thread, then calls start(); the static
	 * setters must have been called before this.
	 */
	public static void run() {
        SwingUtilities.invokeLater(new Runnable() {
        	@Override
        	public void run() {
        		UIPuzzlePlayerWindow gameWindow = new UIPuzzlePlayerWindow();
        		gameWindow.setVisible(true);
        		// start() follows setVisible, so a failed connect shows its message over the
        		// visible window.
        		gameWindow.start();
        	}
        });
	}
	
	/**
	 * Reverses the color lookup: myColor set to Color.GREEN returns 2. It returns -1 when myColor
	 * is null, and for any Color not taken from userColorList, because the test uses ==.
	 */
	public int getMyColorCode() {
		for ( int i=0; i<MAX_NUM_OF_COLOR; i++ ) {
			if ( myColor == userColorList[i] ) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Read by the grid to decide what a click does; stamp_val matters only for the two stamp
	 * tools.
	 */
	public int getCurrentTool() { return currentTool; }
	public int getStampValue() { return stamp_val; }
	public static UIPuzzlePlayerWindow getMe() { return me; }
	
	/**
	 * Static; set before run() so start() can connect without asking.
	 */
	public static void setServerAddress( String serverAddress ) {
		UIPuzzlePlayerWindow.serverAddress = serverAddress;
	}

	public static String getServerAddress() {
		return serverAddress;
	}		
		
	/**
	 * Static; start() hands a non-empty value to GameSetController as the user ID.
	 */
	public static void setUserName( String userName ) {
		UIPuzzlePlayerWindow.userName = userName;
	}

	public static String getUserName() {
		return userName;
	}
	
	/**
	 * Report the two toggles changed by performLog and performColor.
	 */
	public boolean isLogging() { return logging; }
	public boolean isColoring() { return coloring; }
	
	/**
	 * All three setters change static fields that are read during construction or later logins, so
	 * they belong before run().
	 */
	public static void setAppOption(UNDO_OPT opt) { option = opt; }
	public static void setAppLogOption(AUTOLOG_OPT opt) { log_option = opt; }
	/**
	 * Static overload by COLOR_TYPE; the private overload taking a tuple space reads this value at
	 * each login.
	 */
	public static void setUserColor(COLOR_TYPE color) { color_name = color; }
}
