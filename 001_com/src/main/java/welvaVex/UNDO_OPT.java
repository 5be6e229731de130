package welvaVex;

/**
 * Whether the player window shows the Undo and Redo buttons.
 */
public enum UNDO_OPT {
	NO_OP, UNDO_OP
}
