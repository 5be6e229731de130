package welvaVex.model;

import java.io.Serializable;

/**
 * A player's pointer (stamp or mouse) at a pixel position of the board.
 */
public class DMPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userName;
	private int xPosition;
	private int yPosition;
	private int colorCode;

	public DMPoint(String userName, int xPosition, int yPosition, int colorCode) {
		this.userName = userName;
		this.xPosition = xPosition;
		this.yPosition = yPosition;
		this.colorCode = colorCode;
	}

	public String getUserName() { return userName; }
	public int getXPosition() { return xPosition; }
	public int getYPosition() { return yPosition; }
	public int getColorCode() { return colorCode; }
}
