package welvaVex.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Player window for shared pointer mode, where the reference tool button becomes a mouse pointer
 * tool.
 */
public class UISharedPointerPlayer extends UIPuzzlePlayerWindow {

    private static final long serialVersionUID = 1L;

    /**
     * GUI for playing a game in shared pointer mode.
     */
    protected UISharedPointerPlayer() {
        buildReferenceToolIcon();
    }

    // Builds the puzzle area with its selection grid
    @Override
    protected void buildPuzzleArea() {
        puzzleArea = new JPanel();
        puzzleArea.setBorder(BorderFactory.createTitledBorder("Puzzle:"));
        puzzleArea.setPreferredSize(new Dimension(940, 500));
        // This window uses the T4 selection grid, not the T5 one.
        puzzleGrid = new UIPuzzlePlayerT4SelectionRect(this);
        puzzleGrid.setPreferredSize(new Dimension(450, 450));
        puzzleArea.add(puzzleGrid, BorderLayout.CENTER);
    }

    /**
     * Method changes the Icon for the referenceToolBtn to the mouse icon
     */
    private void buildReferenceToolIcon() {
        // Replaces the reference tool icon with the mouse icon and makes the button visible, which
        // this mode depends on.
        REFERENCE_TOOL_ICON = buildIcon("button_icon/mouse.png");
        referenceToolBtn.setIcon(REFERENCE_TOOL_ICON);
        referenceToolBtn.setVisible(true);
    }

    // Quit function for OSX
    @Override
    public void OSX_exit() {
        cleanup();
    }

    public static void run() {
        /* Create and display the form */
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                UISharedPointerPlayer gameWindow = new UISharedPointerPlayer();
                gameWindow.setVisible(true);
                gameWindow.start();
            }
        });

    }
}
