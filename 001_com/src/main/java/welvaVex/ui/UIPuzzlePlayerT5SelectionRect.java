/*
 * Turns keyboard and mouse input on a 9-column puzzle grid into entry, note, erase and pointer
 * messages, and paints the board from the shared DMPuzzle.getPuzzle() state. Input handlers find
 * the target cell, then hand it to the fire* methods. Those methods compute the cell's row and
 * column and post the message through GameSetController to the game space from
 * ServerConnectionHandler.getPuzzleBag(). Locally the code only changes cell selection flags;
 * entries are posted, never written into the cells here. A mouse click requests focus, so the
 * digits typed afterwards reach the key listener.
 */
package welvaVex.ui;

import com.lorsalix.tuples.common.space.CastingTupleSpace;

import welvaVex.control.GameSetController;
import welvaVex.control.GridBoardController;
import welvaVex.control.ServerConnectionHandler;
import welvaVex.model.DMBox;
import welvaVex.model.DMCell;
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

import javax.swing.event.MouseInputAdapter;

/**
 * Both reads input and paints the board; every tool, stamp value and color lookup casts controller
 * to UIPuzzlePlayerWindow, so it must be one.
 */
public class UIPuzzlePlayerT5SelectionRect extends UISelectionRect {

    protected static final long serialVersionUID = 1L;
    
    /**
     * Static, so all instances share it; it cycles from 0 to 9 so that only one drag event in ten
     * sends a pointer update.
     */
    private static int mouse_movement_count = 0;

    /**
     * One MyMouseListener serves both click and motion events, so press, drag and release all work
     * on the same currentRect.
     */
    public UIPuzzlePlayerT5SelectionRect(UISelectionRectHolder controller) {
        super(controller);
        // add listeners to this instance
        MyKeyListener myKeyListener = new MyKeyListener();
        this.addKeyListener(myKeyListener);

        MyMouseListener myListener = new MyMouseListener();
        this.addMouseListener(myListener);
        this.addMouseMotionListener(myListener);
    }

    protected class MyKeyListener implements KeyListener {

        @Override
        public void keyTyped(KeyEvent evt) {

        }

        @Override
        public void keyPressed(KeyEvent evt) {
            // Keys are ignored until a puzzle is loaded and a cell has been pen-selected.
            if (DMPuzzle.getPuzzle() == null) return;
            int key = evt.getKeyCode();

            DMCell cell = GridBoardController.locatePenSelectedCellPoint(DMPuzzle.getPuzzle());

            if (cell == null) {
                return;
            }
            
            // The current tool decides whether digits become fixed entries or toggled notes; any
            // other tool ignores keys but still repaints.
            switch (((UIPuzzlePlayerWindow)controller).getCurrentTool()) {
                case UIPuzzlePlayerWindow.PEN_TOOL :
                    // Clearing a fixed entry cell
                    if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_DELETE) {
                        // With no key value, the delete path takes the value and color from the
                        // cell itself; the selection is then dropped, so the next key needs a new
                        // pick.
                        fireDeleteEntryCallback(cell,"FIXED");
                        cell.setSelected(false);
                    }
                    // Filling a cell
                    if (key >= KeyEvent.VK_1 && key <= KeyEvent.VK_9) {
                        // The raw key code is passed on; VK_1 to VK_9 equal the character codes of
                        // '1' to '9', so the callee's subtraction of 48 gives the digit, e.g. VK_7
                        // (55) becomes 7.
                        fireNewEntryCallback(cell,"FIXED",key);
                        cell.setSelected(false);
                    }
                    break;
                case UIPuzzlePlayerWindow.PENCIL_TOOL :
                    if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_DELETE) {
                        // Without a digit, the delete removes the newest note in the guess list;
                        // in pencil mode the cell stays selected, so several notes can be edited
                        // in a row.
                        fireDeleteEntryCallback(cell, "TEMP");
                    }
                    if (key >= KeyEvent.VK_1 && key <= KeyEvent.VK_9) {
                        // Casting the key code to char works because digit key codes match digit
                        // characters; getNumericValue then yields 1 to 9.
                        int key_val = Character.getNumericValue((char)key);
                        // A digit toggles its note: if present, that exact note is deleted,
                        // otherwise it is added.
                        if ( cell.noteListContains(key_val)){
                            fireDeleteEntryCallback(cell, "TEMP", key_val);
                        } else {
                            fireNewEntryCallback(cell,"TEMP",key);
                        }
                    }
                    break;
                default:
                    break;
            }
            repaint();
        }

        @Override
        public void keyReleased(KeyEvent evt) {

        }
    }

    protected class MyMouseListener extends MouseInputAdapter {
        @Override
        public void mousePressed(MouseEvent evt) {
            int x = evt.getX();
            int y = evt.getY();
            // A zero-sized rectangle at the press point marks the start of a gesture; the drag and
            // release handlers compare against it.
            currentRect = new Rectangle(x, y, 0, 0);
            updateDrawableRect(getWidth(), getHeight());
            repaint();
        }

        @Override
        public void mouseDragged(MouseEvent evt) {
            handleMouseMovement(evt);
        }

        protected void handleMouseMovement(MouseEvent evt) {
            // Drags that arrive before any press are ignored.
            if (currentRect == null) {
                return;
            }
            // Pointer positions are broadcast only while the current tool code is 6, and then
            // throttled by the shared counter.
            if (((UIPuzzlePlayerWindow)controller).getCurrentTool() == 6) {
                int x = evt.getX();
                int y = evt.getY();
                // only send every tenth movement
                if (mouse_movement_count == 0){
                    fireNewMousePointerCallback(x, y);
                }
                mouse_movement_count++;
                if (mouse_movement_count == 10) {
                    mouse_movement_count = 0;
                }
            }

            repaint();
        }

        @Override
        public void mouseClicked(MouseEvent evt) {
            // Focus is taken here so that the key listener receives the digits typed after a cell
            // is picked.
            requestFocus();
            mousePoint = evt.getPoint();
            processMousePointClick(mousePoint);
        }

        @Override
        public void mouseReleased(MouseEvent evt) {
            if (rectToDraw == null) {
                System.err.println("null rect to draw");
                return;
            }
            // A release that moved less than 10 pixels on both axes, but not zero on either,
            // counts as a click: press at (100,100) and release at (105,103) is a click; (100,105)
            // is not because x did not change; (115,100) is not because x moved 15.
            if (evt.getX() != currentRect.x
                    && evt.getY() != currentRect.y
                    && Math.abs(evt.getX() - currentRect.x) < 10
                    && Math.abs(evt.getY() - currentRect.y) < 10) {
                // The tiny drag rectangle is collapsed so none of it is drawn.
                rectToDraw.height = 0;
                rectToDraw.width = 0;
                int x = evt.getX();
                int y = evt.getY();
                Point point = new Point(x, y);
                processMousePointClick(point);
            }
            repaint();
        }
    }

    /**
     * Stamp-tool variant: the value comes from the window's current stamp, not from a key.
     */
    public void fireNewEntryCallback(DMCell cell, String type){
        int value = ((UIPuzzlePlayerWindow)controller).getStampValue();
        if (!cell.isFixedCell()) {
            // Cell ids are 1-based and row-major over nine columns: id 23 gives (22/9, 22%9) = (2,
            // 4). Fixed cells send nothing.
            int x = (cell.getCellID()-1)/9;
            int y = (cell.getCellID()-1)%9;
            CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
            // Without a game space nothing is sent; only an error line is printed.
            if (gameSpace != null) {
                GameSetController.fireEntryCallback(gameSpace, x, y, type, value, ((UIPuzzlePlayerWindow)controller).getMyColorCode());
            }else System.err.println("Cannot fire EntryEntered Callback - game space is null");
        }
    }

    /**
     * Keyboard variant: the value arrives as a key code and is reduced by 48, the code of '0'; a
     * non-digit code would give a value outside 1 to 9.
     */
    public void fireNewEntryCallback(DMCell cell, String type, int value){
      // convert the key code to its digit
      value = value - 48;
        if (!cell.isFixedCell()) {
            int x = (cell.getCellID()-1)/9;
            int y = (cell.getCellID()-1)%9;
            CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
            if (gameSpace != null) {
                GameSetController.fireEntryCallback(gameSpace, x, y, type, value, ((UIPuzzlePlayerWindow)controller).getMyColorCode());
            }else System.err.println("Cannot fire EntryEntered Callback - game space is null");
        }
    }

    public void fireDeleteEntryCallback(DMCell cell, String type){
        // Passing -1 selects the newest-note path for TEMP deletes.
        fireDeleteEntryCallback(cell,type, -1);
    }
    
    /**
     * Builds the value and color the receiver needs to identify the entry to remove. For TEMP, a
     * key_val below 1 picks the last note in the guess list; otherwise it uses the named note's
     * color. For FIXED it uses the cell's current value and color. Any other type string sends -1
     * for both.
     */
    public void fireDeleteEntryCallback(DMCell cell, String type, int key_val){
        int index = -1;
        int value = -1;
        int colorCode = -1;
        if (type.equals("TEMP") && !cell.isFixedCell()){
            // A cell with no guess list, or an empty one, sends nothing, so Delete on an empty
            // pencil cell does nothing.
            if (cell.getGuessList() == null){
                return;
            }
            if (cell.getGuessList().size() == 0){
                return;
            }
            if(key_val < 1){
                index = cell.getGuessList().size()-1;
                value = ((DMNote) cell.getGuessList().get(index)).getValue();
                colorCode = ((DMNote) cell.getGuessList().get(index)).getColorCode();
            } else {
                value = key_val; 
                colorCode = cell.getNote(key_val).getColorCode();
            }
        } else if (type.equals("FIXED") && !cell.isFixedCell()){
            value = cell.getValue();
            colorCode = cell.getColorCode();
        }
        // Fixed cells never produce a delete, whatever the type.
        if (!cell.isFixedCell()) {
            int x = (cell.getCellID()-1)/9;
            int y = (cell.getCellID()-1)%9;
            CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
            if (gameSpace != null) {
                GameSetController.fireDeleteEntryCallback(gameSpace, x, y, type, value, colorCode);
            }else System.err.println("Cannot fire DeleteEntry Callback - game space is null");
        }
    }

    /**
     * Erases a whole cell: one TEMP delete per note, then a FIXED delete only if the cell holds a
     * value above zero. Both use the value and color stored in the cell.
     */
    public void fireClearEntryCallback(DMCell cell){
        int value = -1;
        int colorCode = -1;
        if (!cell.isFixedCell()) {
            int x = (cell.getCellID()-1)/9;
            int y = (cell.getCellID()-1)%9;
            if(cell.getGuessList() != null){
                // Walks from the end, reading index-1, so three notes are sent in the order 2, 1,
                // 0.
                for (int index = cell.getGuessList().size(); index > 0; index--){
                    value = ((DMNote) cell.getGuessList().get(index-1)).getValue();
                    colorCode = ((DMNote) cell.getGuessList().get(index-1)).getColorCode();
                    CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
                    if (gameSpace != null) {
                        GameSetController.fireDeleteEntryCallback(gameSpace, x, y, "TEMP", value, colorCode);
                    }else System.err.println("Cannot fire DeleteEntry Callback - game space is null");
                }
            }
            value = cell.getValue();
            colorCode = cell.getColorCode();
            // A value of 0 or less means no fixed entry, so no FIXED delete is sent.
            if (value > 0) {
                CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
                if (gameSpace != null) {
                    GameSetController.fireDeleteEntryCallback(gameSpace, x, y, "FIXED", value, colorCode);
                }else System.err.println("Cannot fire DeleteEntry Callback - game space is null");
            }
        }
            
    }
    
    /**
     * Each pointer carries this player's color code; paintMousePoint later picks the cursor image
     * by that code.
     */
    public void fireNewMousePointerCallback(int x, int y){
        CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
        if (gameSpace != null) {
            GameSetController.fireNewMultiMousePointerCallback(gameSpace, x, y, ((UIPuzzlePlayerWindow)controller).getMyColorCode());
        }else System.err.println("Cannot fire NewPointerStamp Callback - game space is null");
    }
    
    public void fireNewMousePointerCallback(Point point){
        CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
        if (gameSpace != null) {
            GameSetController.fireNewMultiMousePointerCallback(gameSpace, point.x,point.y, ((UIPuzzlePlayerWindow)controller).getMyColorCode());
        }else System.err.println("Cannot fire NewPointerStamp Callback - game space is null");
    }

    /**
     * Asks the game space to remove pointer entries; unlike the other messages it carries no
     * coordinates and no color.
     */
    public void fireDeleteMousePointerCallback(){
        CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
        if (gameSpace != null) {
            GameSetController.fireDeleteMousePointerCallback(gameSpace);
        }else System.err.println("Cannot fire NewPointerStamp Callback - game space is null");
    }
    
    /**
     * Handles a click at a panel point, coming from mouseClicked or a short drag in mouseReleased.
     * The tool picks the message: the eraser clears the cell, the two stamps add a fixed or
     * temporary entry with the stamp value, and the reference tool clears every selection and then
     * broadcasts the point.
     */
    @Override
    protected void processMousePointClick(Point point) {        
        DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if (puzzle == null) return;
        DMCell cell = GridBoardController.locateCellAtMousePoint(DMPuzzle.getPuzzle(), point);
        switch (((UIPuzzlePlayerWindow) controller).getCurrentTool()) {
            case UIPuzzlePlayerWindow.ERASER_TOOL :
                fireClearEntryCallback(cell);
                cell.setSelected(false);
                break;
            case UIPuzzlePlayerWindow.FIXED_STAMP_TOOL :    
                fireNewEntryCallback(cell,"FIXED");
                cell.setSelected(false);
                break;
            case UIPuzzlePlayerWindow.TEMP_STAMP_TOOL :
                fireNewEntryCallback(cell,"TEMP");
                cell.setSelected(false);
                break;
            case UIPuzzlePlayerWindow.REFERENCE_TOOL :
                GridBoardController.unselectAllCells(puzzle);
                fireNewMousePointerCallback(point);
                break;
            default:
                break;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Layers are painted in order, each over the last: white cells with grid lines, the
        // selection highlight, cell text, then pointer images on top; reordering would hide text
        // or cursors.
        super.paintComponent(g);
        paintGridBackgrounds(g);
        paintSelectedCell(g);
        paintFilledCell(g);
        paintMousePoint(g);
    }

    /**
     * Picks a cursor image for each point by color code 0 to 6; any other code falls back to the
     * black image, and a null image is skipped.
     */
    private void paintMousePoint(Graphics g) {
        DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if (puzzle == null ||puzzle.pointList == null) return;
        Image img = null;
        for( DMPoint point : puzzle.pointList){
            switch (point.getColorCode()){
                case 0: 
                    img = ((UIPuzzlePlayerWindow)controller).MOUSE_RED_IMG;                 
                    break;
                case 1:  
                    img = ((UIPuzzlePlayerWindow)controller).MOUSE_BLUE_IMG; 
                    break;
                case 2: 
                    img = ((UIPuzzlePlayerWindow)controller).MOUSE_GREEN_IMG;
                    break;
                case 3:  
                    img = ((UIPuzzlePlayerWindow)controller).MOUSE_ORANGE_IMG;
                    break;
                case 4:    
                    img = ((UIPuzzlePlayerWindow)controller).MOUSE_PINK_IMG;
                    break;
                case 5: 
                    img = ((UIPuzzlePlayerWindow)controller).MOUSE_MAGENTA_IMG;
                    break;
                case 6:  
                    img = ((UIPuzzlePlayerWindow)controller).MOUSE_YELLOW_IMG;
                    break;
                default:                    
                    img = ((UIPuzzlePlayerWindow)controller).MOUSE_BLACK_IMG;
                    break;
            }
                    
            // The point's position becomes the image's top-left corner.
            if (img != null)
                g.drawImage(
                        img, 
                        point.getXPosition(), 
                        point.getYPosition(),
                        null);
        }
    }
    
    
    
    
    /**
     * Draws each cell's contents with the inherited drawWord inside that cell's rectangle.
     */
    private void paintFilledCell(Graphics g) {
        DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if (puzzle == null) return;        
        for (DMCell[] row : puzzle.cells) {
            for (DMCell cell : row) {
                Rectangle rect = cell.getRect();
                drawWord(g, cell, rect);
            } 
        }
    }

    /**
     * Selected cells get a filled highlight and a 2-pixel black outline painted over the
     * background grid.
     */
    private void paintSelectedCell(Graphics g) {
        DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if (puzzle == null) return;
        for (DMCell[] row : puzzle.cells) {
            for (DMCell cell : row) {
                Rectangle rect = cell.getRect();
                if (cell.isSelected()) {
                    g.setColor(filledCellColor);
                    g.fillRect(rect.x, rect.y, rect.width, rect.height);
                    // The cast relies on Swing handing paintComponent a Graphics2D; the stroke set
                    // here stays on g for the layers that follow.
                    Graphics2D g2 = (Graphics2D) g;
                    g2.setStroke(new BasicStroke(2f));
                    g2.setColor(Color.black);
                    g2.drawRect(rect.x, rect.y, rect.width, rect.height);
                }
            } 
        }
    }

    /**
     * Each cell is filled white and outlined with a 2-pixel stroke, then every box gets a 4-pixel
     * outline so box edges stand out from cell lines.
     */
    private void paintGridBackgrounds(Graphics g) {
        DMPuzzle puzzle = DMPuzzle.getPuzzle();
        if (puzzle == null) return;
        for (DMCell[] row : puzzle.cells) {
            for (DMCell cell : row) {
                Rectangle rect = cell.getRect();
                g.setColor(Color.white);
                g.fillRect(rect.x, rect.y, rect.width, rect.height);
                Graphics2D g2 = (Graphics2D) g;
                g2.setStroke(new BasicStroke(2f));
                g2.setColor(Color.black);
                g2.drawRect(rect.x, rect.y, rect.width, rect.height);
            } 
        }
 
        // Boxes are drawn after all cells, so no cell fill covers their thicker borders.
        for (DMBox box : puzzle.boxes) {
            Rectangle rect = box.getRect();
            Graphics2D g2 = (Graphics2D) g;
            g2.setStroke(new BasicStroke(4f));
            g2.setColor(Color.black);
            g2.drawRect(rect.x, rect.y, rect.width, rect.height);
        }
    }
}
