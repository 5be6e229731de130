package welvaVex.control;

import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.space.CastingTupleSpace;

/**
 * This is a helper class for the connections between the GUI interface and the
 * Tuple Space Server/Tuple Space in general. It is a static helper class that
 * should not be instantiated.
 *
 */
public class ServerConnectionHandler {

	public static final String REMOTE_HOST_DOMAIN = "puzzle-server.example";
	public static final String LOCAL_HOST_DOMAIN = "127.0.0.1";
	
	/** Default tuple space server port */
	private static final int DEFAULT_PORT = 8200;
	/** Connection timeout in seconds */
	private static final int CONNECTION_TIMEOUT = 10;

	/** Controller tuple space bag connected to or null if no connection */
	private static CastingTupleSpace judokuPuzzleBag = null;
	/** Controller tuple space name */
	private static final String SPACE_NAME = "Judoku";

	// Constructor
	private ServerConnectionHandler() {
		super();
	}

	/**
	 * Check if TSpace server is running
	 * 
	 * @return true if TSpace server is running
	 */
	private static boolean isServerActive(String hostName) {
		// Wait X sec for connections
		TupleSpace.setConnectionWaitTime(CONNECTION_TIMEOUT);
		String serverAddress = hostName + ":" + DEFAULT_PORT;
		// Test if server is running
		try {
			// Any failure of the probe, whether a false reply or an exception, is reported as an
			// inactive server so callers only have to test one boolean.
			if (!TupleSpace.isActive(serverAddress)) {
				return false;
			}
		} catch (TupleSpaceException e) {
			System.err.println("TupleSpaceException - " + e.getMessage());
			// getStackTrace returns an array, so this prints the array reference rather than the
			// trace lines.
			System.err.println("TupleSpaceException - " + e.getStackTrace());
			return false;
		}
		return true;
	}

	/**
	 * Connect to Server
	 * 
	 * @return true if TSpace server is running and Judoku tuple space exists
	 */
	public static boolean connectServer(String hostName) {
		// A single try covers the probe, the opening and the existence check, so any
		// TupleSpaceException from them turns into a false return.
		try {
			
		// Test if server is running
		if (!isServerActive(hostName)) {
			System.err.println("TSpace server is not running ....");
			return false;
		}

		// Open tuple space
		setPuzzleBag(new CastingTupleSpace(SPACE_NAME, hostName));

		// check if Judoku exists
		boolean isExists = TupleSpace.exists(SPACE_NAME, hostName);
		// The bag was already set above, so a false return here still leaves isServerConnected
		// reporting true.
		if (!isExists)
			return false;
		
		} catch (TupleSpaceException e) {
			System.err.println("TupleSpaceException - " + e.getMessage());
			System.err.println("TupleSpaceException - " + e.getStackTrace());
			return false;
		}
		return true;
	}

	/**
	 * Disconnect from Server
	 */
	public static void disconnectServer() {
		// Clearing the reference is all that disconnecting does; isServerConnected depends on this
		// null.
		setPuzzleBag(null);
	}
	
	/**
	 * Check if the Server is Connected.
	 * ...
	 * This can be used to determine if there's any tuple space to use after
	 * the UI is visible - to set the icons/buttons.
	 */
	public static boolean isServerConnected() {
		// Connection state is derived only from whether a bag is held, not from a live check of
		// the server.
		if( ServerConnectionHandler.getPuzzleBag() != null ) return true;
		return false;
	}	
	
	/**
	 * @param puzzleBag
	 *            the tuple space to set
	 */
	private static void setPuzzleBag(CastingTupleSpace puzzleBag) {
		ServerConnectionHandler.judokuPuzzleBag = puzzleBag;
	}

	/**
	 * @return the tupleSpace
	 */
	public static CastingTupleSpace getPuzzleBag() {
		return judokuPuzzleBag;
	}


}
