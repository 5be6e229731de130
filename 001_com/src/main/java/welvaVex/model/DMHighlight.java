package welvaVex.model;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * A player's highlight of a cell, row, column or box, with the board area it covers.
 */
public class DMHighlight implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userName;
	private int colorCode;
	private Rectangle rect;

	public DMHighlight(String userName, int colorCode, Rectangle rect) {
		this.userName = userName;
		this.colorCode = colorCode;
		this.rect = rect;
	}

	public String getUserName() { return userName; }
	public Rectangle getRect() { return rect; }
	public int getColorCode() { return colorCode; }
}
