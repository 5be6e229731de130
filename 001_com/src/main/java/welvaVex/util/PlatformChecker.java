/*
 * Reports MAC when the os.name system property contains "Mac" and WIN for every other system,
 * Linux included.
 */
package welvaVex.util;

public class PlatformChecker 
{
	public static final int MAC = 1;
	public static final int WIN = 2;
	
	public PlatformChecker() {}
	
	public static int checkPlatform() 
	{
		String platform = System.getProperty("os.name").toString();
		if(platform.contains("Mac")) 
			return MAC;
		return WIN;
	}
}
