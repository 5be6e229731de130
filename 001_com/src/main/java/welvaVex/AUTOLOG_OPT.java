package welvaVex;

/**
 * Whether the player window starts logging (and colouring) as soon as it opens.
 */
public enum AUTOLOG_OPT {
	OFF, ON
}
