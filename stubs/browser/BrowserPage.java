/*
 * Stand-in for the browser and its page, which can't be had here: a window holding a CohereApplet
 * that runs its lifecycle, and reads the page's calls from standard input, one a line: a public
 * method name of the applet, then its arguments, each after a tab.
 */
package browser;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

import cohere.CohereApplet;

public class BrowserPage {

	public static void main(String[] args) throws Exception {
		CohereApplet applet = open();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ( (line = in.readLine()) != null ) {
			call(applet, line);
		}
	}

	/**
	 * Opens the page window with the applet in it, started. Like the Plug-in's window, it is an AWT
	 * Frame, so Swing shows popups over the applet in windows of their own. Closing the window
	 * stops and destroys the applet, then exits.
	 */
	public static CohereApplet open() throws Exception {
		final CohereApplet applet = new CohereApplet();
		SwingUtilities.invokeAndWait(() -> {
			Frame frame = new Frame("Cohere page");
			frame.add(applet);
			frame.setSize(900, 700);
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					applet.stop();
					applet.destroy();
					System.exit(0);
				}
			});
			applet.init();
			applet.start();
			frame.setVisible(true);
		});
		return applet;
	}

	/**
	 * Runs one page call on the event thread. A line that names no method of the applet with that
	 * many arguments, or whose arguments don't convert, is reported on standard error and skipped.
	 */
	public static void call(Object applet, String line) throws Exception {
		String[] parts = line.split("\t", -1);
		for ( Method method : applet.getClass().getMethods() ) {
			Class<?>[] types = method.getParameterTypes();
			if ( method.getName().equals(parts[0]) && types.length == parts.length - 1 ) {
				SwingUtilities.invokeAndWait(() -> {
					try {
						Object[] values = new Object[types.length];
						for ( int i = 0 ; i < types.length ; i++ ) {
							String value = parts[i + 1];
							values[i] = types[i] == int.class ? Integer.valueOf(value)
									: types[i] == double.class ? (Object) Double.valueOf(value) : value;
						}
						method.invoke(applet, values);
					} catch ( Exception e ) {
						System.err.println("Page call failed: " + line + ": " + e);
					}
				});
				return;
			}
		}
		System.err.println("No such page call: " + line);
	}
}
