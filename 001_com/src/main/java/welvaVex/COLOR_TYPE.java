package welvaVex;

/**
 * The colour a player asks for at login; NONE lets the game pick a free one.
 */
public enum COLOR_TYPE {
	NONE, U_RED, U_BLUE, U_GREEN
}
