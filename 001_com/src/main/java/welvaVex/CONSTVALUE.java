package welvaVex;

/**
 * Constants shared by the windows and the undo manager.
 */
public class CONSTVALUE {

	public static final String NEWLINE = System.getProperty("line.separator");

	private CONSTVALUE() {}
}
