package welvaVex.model;

import java.io.Serializable;

/**
 * A pencil note: a candidate digit in a cell and the colour of the player who wrote it.
 */
public class DMNote implements Serializable {

	private static final long serialVersionUID = 1L;

	private int value;
	private int colorCode;

	public DMNote(int value, int colorCode) {
		this.value = value;
		this.colorCode = colorCode;
	}

	public int getValue() { return value; }
	public int getColorCode() { return colorCode; }
}
