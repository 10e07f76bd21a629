/*
 * Stand-in for the browser's Java Plug-in, which can't be had here: getWindow hands out the page
 * window, whose eval prints the script it is given as one line on standard output.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	private static final JSObject WINDOW = new JSObject();

	public static JSObject getWindow(Applet applet) {
		return WINDOW;
	}

	/**
	 * Prints the script instead of running it, whereas the Plug-in's eval runs it in the page.
	 */
	public Object eval(String script) {
		System.out.println("page: " + script);
		return null;
	}
}
