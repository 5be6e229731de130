package welvaVex.model;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * A group of cells (a 3x3 box, a row or a column) by the board area it covers.
 */
public class DMBox implements Serializable {

	private static final long serialVersionUID = 1L;

	private Rectangle rect;

	public DMBox(Rectangle rect) {
		this.rect = rect;
	}

	public Rectangle getRect() { return rect; }
}
