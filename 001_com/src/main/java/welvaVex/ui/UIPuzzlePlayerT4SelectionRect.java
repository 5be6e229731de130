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

/** Selection rect of the puzzle player which
    fires events whenever for example cells are selected or filled
    or changed
 */

public class UIPuzzlePlayerT4SelectionRect extends UISelectionRect {

    protected static final long serialVersionUID = 1L;

    /* Constructor for this class: */


    public UIPuzzlePlayerT4SelectionRect(UISelectionRectHolder controller) {

        super(controller);

        /* Create Listeners for selection rect and register them: */
        MyKeyListener myKeyListener = new MyKeyListener();
        addKeyListener(myKeyListener);

        MyMouseListener myListener = new MyMouseListener();
        addMouseListener( myListener );
        addMouseMotionListener( myListener );
    }


    /* ************************************************ */
    /*   Listeners for UIPuzzlePlayerT4SelectionRect     */
    /* ************************************************ */

    /** MyKeyListener listens for key-events (e.g. typing numbers)
        and does appropriate results
    */
    protected class MyKeyListener implements KeyListener{

        public void keyPressed(java.awt.event.KeyEvent evt) {

            // don't do anything if there is no puzzle
            if( DMPuzzle.getPuzzle() == null )
                return;

            int key = evt.getKeyCode();

            /* try to get selected grid-cell: */
            DMCell cell = GridBoardController.locatePenSelectedCellPoint( DMPuzzle.getPuzzle() );
            // Keys only act on the cell found by locatePenSelectedCellPoint; with none found the
            // keystroke is dropped.
            if( cell == null )
                return;

            /* Check what tool is currently selected: */
            switch( ((UIPuzzlePlayerWindow)controller).getCurrentTool()){

            // Tool 1 writes or deletes a fixed value; the cell is deselected afterwards so the
            // next key needs a fresh selection.
            case UIPuzzlePlayerWindow.PEN_TOOL:
                // if ESC or DEL, then delete fixed cell

                if( key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_DELETE ){
                    fireDeleteEntryCallback( cell, "FIXED");
                    cell.setSelected(false);
                }

                // if '1', '2',.. is pressed, make new entry
                if( key >= KeyEvent.VK_1 && key <= KeyEvent.VK_9){
                    fireNewEntryCallback( cell, "FIXED", key);
                    cell.setSelected(false);
                }

                break;

            // Tool 2 edits notes; the cell stays selected so several notes can be typed in a row.
            case UIPuzzlePlayerWindow.PENCIL_TOOL:
                // if ESC or DEL, then delete temp cell guess
                if( key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_DELETE )
                    fireDeleteEntryCallback( cell, "TEMP");

                // if '1', '2',.. is pressed, make new entry
                if( key >= KeyEvent.VK_1 && key <= KeyEvent.VK_9){

                    // VK_1..VK_9 share their codes with the characters '1'..'9', so the cast
                    // yields digits 1..9 here.
                    int key_val = Character.getNumericValue((char)key); // get key-value as Integer

                    /* if the cell already has a note with this value, we'll delete this note from the cell: */
                    if( cell.noteListContains(key_val) )
                        fireDeleteEntryCallback( cell, "TEMP", key_val);
                    else
                        fireNewEntryCallback( cell, "TEMP", key);
                }
                break;

            default:
                break;
            }

            // update view:
            repaint();
        }

        public void keyReleased(java.awt.event.KeyEvent evt) {
        }

        public void keyTyped(java.awt.event.KeyEvent evt) {
            // nothing to do here
        }
    }


    /**     MyMouseListener  handles mouse events on the grid.
            A click, or a release close to the press point,
            is processed as a click on the grid; dragging with
            the mouse tool moves the mouse-pointer.
     */
    protected class MyMouseListener extends MouseInputAdapter{

        public void mousePressed(MouseEvent evt) {
            int x = evt.getX();
            int y = evt.getY();

            // Records the press point; mouseReleased compares the release position against it to
            // tell a click from a drag.
            currentRect = new Rectangle(x, y, 0, 0);
            updateDrawableRect(getWidth(), getHeight());

            repaint();
        }

        public void mouseDragged(MouseEvent evt) {
            handleMouseMovement( evt );
        }

        protected void handleMouseMovement( MouseEvent evt ){
            // currentRect is only created in mousePressed, so motion before any press is ignored.
            if( currentRect == null)
                return;

            // if mouse-tool is active, fire pointer-change event
            if( ((UIPuzzlePlayerWindow)controller).getCurrentTool() == UIPuzzlePlayerWindow.REFERENCE_TOOL ){
                /* set mouse-point in Puzzle: */
                int x = evt.getX();
                int y = evt.getY();

                fireNewMousePointerCallback(x, y); // fire UI-event that mouse-pointer has changed
            }

            // update view:
            repaint();
        }

        public void mouseClicked(java.awt.event.MouseEvent evt) {

            /* Make sure that we get keyboard events: */
            requestFocus();

            mousePoint = evt.getPoint();

            processMousePointClick( mousePoint );

        }


        public void mouseReleased(MouseEvent evt) {

            // it is possible that we don't have a rect to draw
            // yet when this event occurs, so simply return in
            // this case:
            if( rectToDraw==null){
                // rectToDraw is set by updateDrawableRect on press, so a release without a
                // preceding press lands here.
                System.err.println("null rect to draw");
                return;
            }

            // only handle click, if the player clicked without any dragging effect



            if( (evt.getX() != currentRect.x) && (evt.getY() != currentRect.y) &&
                (java.lang.Math.abs( evt.getX() - currentRect.x ) < 10) &&
                (java.lang.Math.abs( evt.getY() - currentRect.y) < 10) ){

                // reset selection rect:
                rectToDraw.height = 0;
                rectToDraw.width = 0;

                int x = evt.getX();
                int y = evt.getY();

                Point point = new Point(x, y);

                processMousePointClick( point);

            }


            repaint();
        }


    }


    /* ****************************************************** */
    /*  FIRE-methods:                                               */
    /* ****************************************************** */

    public void fireNewEntryCallback(DMCell cell, String type){

        // The value comes from the window's current stamp, not from a key, so no key-code
        // conversion is done here.
        int value = ((UIPuzzlePlayerWindow)controller).getStampValue();

        /* only write new entry, if the cell does not contain a fixed value! */

        if( !cell.isFixedCell() ){
            // Cell IDs are 1-based and laid out row by row in 9 columns; ID 23 gives x = 22/9 = 2
            // and y = 22%9 = 4.
            int x = (cell.getCellID() - 1)/9;

            int y = (cell.getCellID() - 1)%9;

            /* fire callback: */
            CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
            if( gameSpace != null )
                GameSetController.fireEntryCallback(gameSpace, x, y, type, value, ((UIPuzzlePlayerWindow)controller).getMyColorCode());
            else
                System.err.println("Cannot fire EntryEntered Callback - game space is null");
        }
    }

    /** if you want to write in a specific field, then use the following method */
    public void fireNewEntryCallback(DMCell cell, String type, int value){

        // The one caller passes a key code from keyPressed; VK_1..VK_9 equal '1'..'9' (49..57), so
        // subtracting 48 gives 1..9, e.g. VK_7 (55) becomes 7.
        value = value - 48; // convert key code to digit, e.g. 51 ('3') => 3

        /* only write new entry, if the cell does not contain a fixed value! */

        if( !cell.isFixedCell() ){
            int x = (cell.getCellID() - 1)/9;

            int y = (cell.getCellID() - 1)%9;

            /* fire callback: */
            CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
            if( gameSpace != null )
                GameSetController.fireEntryCallback(gameSpace, x, y, type, value, ((UIPuzzlePlayerWindow)controller).getMyColorCode());
            else
                System.err.println("Cannot fire EntryEntered Callback - game space is null");
        }

    }


    /**
     * Passing -1 as the note value means the most recent guess is removed for TEMP.
     */
    public void fireDeleteEntryCallback(DMCell cell, String type){
        fireDeleteEntryCallback(cell, type, -1);
    }

    /**  if a specific note in the cell is to be removed, then key_val specifies the specific value */
    public void fireDeleteEntryCallback(DMCell cell, String type, int key_val){

        int index=-1;
        int value=-1;
        int colorCode=-1;

        /* Check what kind of entries we have to delete: */
        if( type.equals( "TEMP") && (!cell.isFixedCell()) ){

            // if there is no guess and we want to remove a guess,
            // then simply return, because there is nothing to remove
            if( cell.getGuessList() == null )
                return;

            if( cell.getGuessList().size() == 0 )
                return;

            // Values below 1 (the two-argument overload passes -1) mean no specific note was
            // named, so the most recently added guess is removed.
            if( key_val < 1 ){
                index = cell.getGuessList().size()-1;
                value = ((DMNote)cell.getGuessList().get( index )).getValue();
                colorCode = ((DMNote)cell.getGuessList().get( index )).getColorCode();
            }else{
                value = key_val;
                // Relies on the caller having checked noteListContains; for an absent value
                // getNote may not return a note.
                colorCode = cell.getNote( key_val ).getColorCode();
            }

        // get FIXED value:
        }else if( type.equals("FIXED") && !cell.isFixedCell() ){

            value = cell.getValue();
            colorCode = cell.getColorCode();

        }


        // When the type is neither "TEMP" nor "FIXED", value and colorCode stay -1 but the delete
        // callback is still fired.
        if( !cell.isFixedCell() ){
            int x = (cell.getCellID() - 1)/9;
            int y = (cell.getCellID() - 1)%9;

            /* fire callback: */
            CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
            if( gameSpace != null )
                GameSetController.fireDeleteEntryCallback(gameSpace, x, y, type, value, colorCode);
            else
                System.err.println("Cannot fire DeleteEntry Callback - game space is null");

        }

    }

    /** fire an event that all annotations in the specific cell are to be cleared
    */
    public void fireClearEntryCallback(DMCell cell){
        int value=-1;
        int colorCode=-1;

        if( !cell.isFixedCell() ){
            int x = (cell.getCellID() - 1)/9;
            int y = (cell.getCellID() - 1)%9;

            /* First clear all notes: */
            if( cell.getGuessList() != null ){
                // Walks the guesses from last to first and reads each one by index, firing a
                // delete per note; nothing is removed locally, so the list itself is not changed
                // during the loop.
                for( int index = cell.getGuessList().size(); index >0; index-- ){
                    value = ((DMNote)cell.getGuessList().get( index-1 )).getValue();
                    colorCode = ((DMNote)cell.getGuessList().get( index-1 )).getColorCode();

                    /* fire callback: */
                    CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
                    if( gameSpace != null )
                        GameSetController.fireDeleteEntryCallback(gameSpace, x, y, "TEMP", value, colorCode);
                    else
                        System.err.println("Cannot fire DeleteEntry Callback - game space is null");
                }
            }

            /* Finally also clear the fixed entry in the cell: */
            value = cell.getValue();
            colorCode = cell.getColorCode();

            // Only a positive value counts as a fixed entry, so an empty cell sends no FIXED
            // delete.
            if( value>0 ){
                /* fire callback: */
                CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
                if( gameSpace != null )
                    GameSetController.fireDeleteEntryCallback(gameSpace, x, y, "FIXED", value, colorCode);
                else
                    System.err.println("Cannot fire DeleteEntry Callback - game space is null");
            }

        }
    }


    /**
     * Every fired event goes through the shared puzzle bag; when no connection exists the action
     * is only logged and nothing changes locally.
     */
    public void fireNewMousePointerCallback(int x, int y){
        /* fire callback: */
        CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
        if( gameSpace != null )
            GameSetController.fireNewSingleMousePointerCallback(gameSpace, x, y, ((UIPuzzlePlayerWindow)controller).getMyColorCode());
        else
            System.err.println("Cannot fire NewPointerStamp Callback - game space is null");
    }

    public void fireNewMousePointerCallback(Point point){
        /* fire callback: */
        CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
        if( gameSpace != null )
            GameSetController.fireNewSingleMousePointerCallback(gameSpace, point.x, point.y, ((UIPuzzlePlayerWindow)controller).getMyColorCode());
        else
            System.err.println("Cannot fire NewPointerStamp Callback - game space is null");
    }

    public void fireDeleteMousePointerCallback(){
        /* fire callback: */
        CastingTupleSpace gameSpace = ServerConnectionHandler.getPuzzleBag();
        if( gameSpace != null )
            GameSetController.fireDeleteMousePointerCallback(gameSpace);
        else
            System.err.println("Cannot fire NewPointerStamp Callback - game space is null");
    }




    /** processes a user-click on the Puzzle Grid. This covers
        finding the cell-position of the click, and various
        actions based on the currently used tool.
     */
    protected void processMousePointClick( Point point ){

        DMPuzzle puzzle = DMPuzzle.getPuzzle();

        if( puzzle == null )
            return;

        /* get cell where user clicked: */
        DMCell cell = GridBoardController.locateCellAtMousePoint( DMPuzzle.getPuzzle(), point );

        // tools 3 to 5 act on a cell; a click outside the grid has none
        if( cell == null && ((UIPuzzlePlayerWindow)controller).getCurrentTool() != UIPuzzlePlayerWindow.REFERENCE_TOOL )
            return;


        /* Now handle the single click depending on the current tool: */
        switch( ((UIPuzzlePlayerWindow)controller).getCurrentTool() ){

        case UIPuzzlePlayerWindow.ERASER_TOOL:

            fireClearEntryCallback(cell); // fire UI-event that the cell is to be cleared

            // reset selection of cell:
            cell.setSelected( false );
            break;

        case UIPuzzlePlayerWindow.FIXED_STAMP_TOOL:
            fireNewEntryCallback(cell, "FIXED"); // fire UI-event that a fixed value has been written in the cell

            // reset selection of cell:
            cell.setSelected( false );
            break;

        case UIPuzzlePlayerWindow.TEMP_STAMP_TOOL:
            fireNewEntryCallback(cell, "TEMP"); // fire UI-event that notes have been written in the cell

            // reset selection of cell:
            cell.setSelected( false );
            break;

        // Clears all cell selections before moving the pointer so no selection highlight stays
        // around the pointer.
        case UIPuzzlePlayerWindow.REFERENCE_TOOL:

            /* reset all selected cells: */
            GridBoardController.unselectAllCells(puzzle);


            /* set mouse-point in Puzzle: */
            fireNewMousePointerCallback(point); // fire UI-event that mouse-pointer has changed

            break;

        }
    }



    /** overwrites the paintComponent-method from JComponent
     */

    protected void paintComponent(Graphics g){
        // Order matters: backgrounds first, then selection highlight, then digits, then the
        // pointer image on top, since each layer paints over the previous one.
        super.paintComponent(g);

        paintGridBackgrounds( g );

        paintSelectedCell(g); // paint selected cells

        paintFilledCell(g); // paint already filled cells

        paintMousePoint(g); // paint the mouse-pointer
    }




    private void paintMousePoint(Graphics g){

        DMPuzzle puzData = DMPuzzle.getPuzzle();

        if( puzData == null || puzData.pointList == null)
            return;

        /* image which we want to insert */
        Image img=null;

        /* point to be painted */
        DMPoint point = puzData.getMousePoint();

        if( point == null)
            return;

        // Color codes 0 to 6 pick a colored pointer image; any other code falls back to the black
        // one.
        switch( point.getColorCode() ){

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

        if( img!=null )
            g.drawImage(img, point.getXPosition(), point.getYPosition(), null);

   }


    /** painting the content of all filled cells in the grid
     */

    private void paintFilledCell(Graphics g){

        Rectangle rect;

        DMPuzzle puzData = DMPuzzle.getPuzzle();

        if( puzData == null )
            return;

        /* Go through all cells of Sudoku Grid */
        for( DMCell[] row: puzData.cells){
            for( DMCell cell: row){
                rect = cell.getRect();

                // 1. write numerical content
                /* FIXED-value or NOTES: */
                drawWord( g, cell, rect);
            }
        }

    }


    /** paints only those cells that are selected.
        I.e. the selected cell gets a different background
        color. This function is necessary so that the user
        can see very well which grid-cells the user has
        affected upon selecting only the corners of
        the grid.
     */
    private void paintSelectedCell( Graphics g) {

        Rectangle rect;

        DMPuzzle puzData = DMPuzzle.getPuzzle();

        if( puzData == null )
            return;

        /* Go through all cells of Sudoku Grid */
        for( DMCell[] row: puzData.cells){
            for( DMCell cell: row){
                rect = cell.getRect();

                // 1. set background:
                if( cell.isSelected() ){
                    // The 2-pixel outline is drawn after the fill so it is not covered by it.
                    g.setColor( filledCellColor );
                    g.fillRect( rect.x, rect.y, rect.width, rect.height);

                    // write rectangle around the cell:
                    Graphics2D g2 = (Graphics2D)g;

                    g2.setStroke(new BasicStroke(2));
                    g2.setColor( Color.black);
                    g2.drawRect( rect.x, rect.y, rect.width, rect.height);
                }

            }
        }

    }



    /** This function paints all the grid-cells and boxes
        that build up the grid.
     */
    private void paintGridBackgrounds(Graphics g){

        Rectangle rect;

        DMPuzzle puzData = DMPuzzle.getPuzzle();

        if( puzData == null )
            return;

        /* Go through all cells of Sudoku Grid */
        for( DMCell[] row: puzData.cells){
            for( DMCell cell: row){
                rect = cell.getRect();

                // 1. set background:
                g.setColor( Color.white);

                g.fillRect( rect.x, rect.y, rect.width, rect.height);

                // write rectangle around the cell:
                Graphics2D g2 = (Graphics2D)g;

                // Cell borders use a 2-pixel stroke; the boxes drawn afterwards use 4 pixels so
                // box borders stand out on top.
                g2.setStroke(new BasicStroke(2));
                g2.setColor( Color.black);
                g2.drawRect( rect.x, rect.y, rect.width, rect.height);


            }
        }

        /* Go through box */
        for (DMBox box: puzData.boxes){
            rect = box.getRect();

            Graphics2D g2 = (Graphics2D)g;
            g2.setStroke(new BasicStroke(4));
            g2.setColor( Color.black);
            g2.drawRect( rect.x, rect.y, rect.width, rect.height);
        }
    }


}
