package welvaVex.ui;

import java.awt.Desktop;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.lang.reflect.Method;

/**
 * Hooks the application menu's Quit (macOS) to a method of the window. Where the desktop has no
 * quit handler this does nothing.
 */
public class OSXAdapter {

	private OSXAdapter() {}

	/**
	 * On Quit, calls the given no-argument method on target, then lets the application quit.
	 */
	public static void setQuitHandler(final Object target, final Method quitHandler) {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			return;
		}
		Desktop.getDesktop().setQuitHandler(new QuitHandler() {
			@Override
			public void handleQuitRequestWith(QuitEvent evt, QuitResponse response) {
				try {
					// A failure of the call, including an exception thrown inside the method, is
					// only printed. The quit below still goes ahead.
					quitHandler.invoke(target);
				} catch (Exception e) {
					System.err.println("OSXAdapter: quit handler failed - " + e);
				}
				response.performQuit();
			}
		});
	}
}
