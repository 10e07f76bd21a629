/*
 * Drives the applet end to end through the same calls the page makes, and reads the results from
 * its Swing tree and prefuse Visualization. Each test opens the page window with a started applet
 * and sends standard output to a buffer, where the page's script calls arrive as "page: …" lines.
 * The window is disposed afterwards. Tests send tab-separated calls through BrowserPage.call or
 * call the applet directly on the event thread. The helpers follow the path content pane →
 * CohereGraphView → JSplitPane → Display → Visualization. settle stops the layout and paints once,
 * so positions, stroke colours and role markers are fixed before they are checked.
 */
package cohere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolTip;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import browser.BrowserPage;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.layout.graph.ForceDirectedLayout;
import prefuse.util.force.Force;
import prefuse.util.force.NBodyForce;
import prefuse.util.force.SpringForce;
import prefuse.visual.EdgeItem;
import prefuse.visual.VisualItem;

/**
 * Each job of the applet, run from the stand-in page as a user would.
 */
public class CohereAppletTest {

	/**
	 * Kept so that closePage can put the real stream back; otherwise later tests would print into
	 * an old buffer.
	 */
	private static final PrintStream STDOUT = System.out;

	private CohereApplet applet;
	private ByteArrayOutputStream page = new ByteArrayOutputStream();

	@Before
	public void openPage() throws Exception {
		applet = BrowserPage.open();
		// The stream is swapped only after the applet has started, so the buffer holds only output
		// from the test's own actions, which the assertions compare in full.
		System.setOut(new PrintStream(page, true));
	}

	@After
	public void closePage() {
		System.setOut(STDOUT);
		// The menu selection manager is shared by the whole JVM, so a popup left open by one test
		// is cleared here before the next test starts.
		MenuSelectionManager.defaultManager().clearSelectedPath();
		// Dispose raises windowClosed rather than windowClosing, so the page's stop/destroy/exit
		// handler does not run and the test JVM stays up.
		SwingUtilities.getWindowAncestor(applet).dispose();
	}

	@Test
	public void startShowsForceSlidersAboveTheGraph() {
		JSplitPane split = split();
		JTabbedPane tabs = find(split.getTopComponent(), JTabbedPane.class).get(0);
		assertEquals("NBodyForce", tabs.getTitleAt(0));
		assertEquals("DragForce", tabs.getTitleAt(1));
		assertEquals("SpringForce", tabs.getTitleAt(2));
		assertNotNull(button("Stop Graph Moving"));
		assertTrue(split.getBottomComponent() instanceof Display);
		assertTrue(split.getBottomComponent().isShowing());
	}

	@Test
	public void pageCallsBuildTheGraphAndChangeIt() throws Exception {
		// Each line of the sample file is one page call; the counts below are whatever those lines
		// add.
		for ( String line : Files.readAllLines(Paths.get("stubs/browser/sample-page.tsv")) ) {
			BrowserPage.call(applet, line);
		}
		assertEquals(4, vis().getGroup("graph.nodes").getTupleCount());
		assertEquals(3, vis().getGroup("graph.edges").getTupleCount());
		// Stroke colours and role markers are set only when the graph is drawn, so they are read
		// after a paint with the layout stopped.
		settle();
		assertEquals(0xff00bd53, item("graph.edges", "Triple ID", "t1").getStrokeColor());
		assertEquals(0xffc10031, item("graph.edges", "Triple ID", "t2").getStrokeColor());
		assertEquals(0xff646464, item("graph.edges", "Triple ID", "t3").getStrokeColor());
		assertNotNull(((CohereTableEdgeItem) item("graph.edges", "Triple ID", "t1")).getSourceRole());
		assertNotNull(((CohereTableEdgeItem) item("graph.edges", "Triple ID", "t1")).getTargetRole());

		BrowserPage.call(applet, "removeNode\tn4");
		BrowserPage.call(applet, "removeEdge\tt2");
		BrowserPage.call(applet, "updateNode\tn1\tWind is cheap\tNew costs");
		// The trailing tab gives an empty last field, because BrowserPage splits with limit -1;
		// that makes seven arguments, an empty target role among them.
		BrowserPage.call(applet, "updateEdge\tt1\tn2\tn1\tNegative\topposes\tobjection\t");
		assertEquals(3, vis().getGroup("graph.nodes").getTupleCount());
		assertEquals(1, vis().getGroup("graph.edges").getTupleCount());
		assertEquals("Wind is cheap", item("graph.nodes", "Node ID", "n1").getString("Label"));
		EdgeItem edge = (EdgeItem) item("graph.edges", "Triple ID", "t1");
		assertEquals("n2", edge.getSourceItem().getString("Node ID"));
		assertEquals("n1", edge.getTargetItem().getString("Node ID"));
		settle();
		assertEquals(0xffc10031, edge.getStrokeColor());
		assertEquals("opposes", edge.getString("Link Label"));

		BrowserPage.call(applet, "setViewWidth\t400");
		BrowserPage.call(applet, "setViewHeight\t300");
		assertEquals(new Dimension(400, 300), view().getSize());
	}

	@Test
	public void graphIsPreparedAnewAndEdgesNeedBothNodes() throws Exception {
		// The node "old" is cleared by prepareGraph. As a result t1 names a target that is gone
		// and t2 names a source that never existed, which leaves 1 node and 0 edges.
		BrowserPage.call(applet, "addNode\told\tOld idea\t\tanna\t0");
		BrowserPage.call(applet, "prepareGraph");
		BrowserPage.call(applet, "addNode\tn1\tIdea\t\tanna\t0");
		BrowserPage.call(applet, "addEdge\tt1\tn1\told\tPositive\tsupports\t0\tanna\t\t");
		BrowserPage.call(applet, "addEdge\tt2\tmissing\tn1\tPositive\tsupports\t0\tanna\t\t");
		assertEquals(1, vis().getGroup("graph.nodes").getTupleCount());
		assertEquals(0, vis().getGroup("graph.edges").getTupleCount());
	}

	@Test
	public void graphAfterStopIsTheOneShown() throws Exception {
		CohereGraphView released = view();
		// Stopping and starting the applet must replace the view rather than add a second one; the
		// old view is kept only to prove that it is no longer shown.
		applet.stop();
		applet.start();
		SwingUtilities.invokeAndWait(() -> {
			// one task, so that nothing else lays the new view out before it is drawn
			applet.prepareGraph();
			applet.addNode("n1", "Idea", "", "anna", 0);
			applet.displayGraph();
		});
		assertEquals(1, applet.getContentPane().getComponentCount());
		assertNotSame(released, view());
		assertNotNull(item("graph.nodes", "Node ID", "n1"));
		// drawn from its centre, as at start
		assertEquals(new Point2D.Double(display().getWidth() / 2.0, display().getHeight() / 2.0),
				display().getTransform().transform(new Point2D.Double(), null));
	}

	@Test
	public void rightClickOnNodeSelectsTheIdea() throws Exception {
		twoIdeas();
		// The apostrophe in the ID checks that the script escapes it, which gives n\'1 inside the
		// quotes.
		click(item("graph.nodes", "Node ID", "n'1").getBounds());
		assertEquals("page: setIdea('n\\'1')", page.toString().trim());
	}

	@Test
	public void linkMenuTellsThePage() throws Exception {
		twoIdeas();
		// Each pass right-clicks the source-role marker to open the link menu again. "Cancel Menu"
		// only closes the menu, so three lines are expected, not four.
		String[] choices = { "Edit Connection", "Copy Connection", "Delete Connection", "Cancel Menu" };
		for ( String choice : choices ) {
			click(marker().getSourceRole().getBounds2D());
			JMenuItem menuItem = find(MenuSelectionManager.defaultManager().getSelectedPath()[0].getComponent(), JMenuItem.class)
					.stream().filter(m -> m.getText().equals(choice)).findFirst().get();
			SwingUtilities.invokeAndWait(() -> menuItem.doClick());
			assertFalse(menuItem.getParent().isVisible());
		}
		// Carriage returns are removed so that println's line ends match on every platform.
		assertEquals("page: setConnection('t\\'1')\npage: copyConnection('t\\'1')\npage: delConnection('t\\'1')",
				page.toString().trim().replace("\r", ""));
	}

	@Test
	public void rolesShowAsTooltipsOverTheirMarkers() throws Exception {
		twoIdeas();
		move(marker().getSourceRole().getBounds2D());
		assertEquals("evidence", tooltip());
		// Absolute point (1000,1000) is far from both markers at x = ±200, so no tooltip should be
		// showing there.
		move(new Rectangle2D.Double(1000, 1000, 0, 0));
		assertNull(tooltip());
		move(marker().getTargetRole().getBounds2D());
		assertEquals("claim", tooltip());
	}

	@Test
	public void slidersChangeTheRunningForces() throws Exception {
		Force spring = force(SpringForce.class);
		// Each slider carries its force and parameter index as client properties; the spring force
		// instance is matched by identity.
		CohereValueSlider slider = find(split().getTopComponent(), CohereValueSlider.class).stream()
				.filter(s -> s.getClientProperty("force") == spring).findFirst().get();
		int param = (Integer) slider.getClientProperty("param");
		JSlider knob = find(slider, JSlider.class).get(0);
		// Moving the knob to its maximum must set the parameter to the force's own maximum, within
		// 1e-6.
		SwingUtilities.invokeAndWait(() -> knob.setValue(knob.getMaximum()));
		assertEquals(spring.getMaxValue(param), spring.getParameter(param), 1e-6);

		SwingUtilities.invokeAndWait(() -> button("Stop Graph Moving").doClick());
		assertEquals(0f, force(NBodyForce.class).getParameter(0), 0f);
	}

	// A graph of two ideas far apart, joined by a link with both roles, drawn with the layout stopped
	private void twoIdeas() throws Exception {
		// The graph is drawn and settled once so both items exist before their positions are set;
		// it is then redrawn with the nodes 400 units apart so the markers do not overlap.
		BrowserPage.call(applet, "addNode\tn'1\tWind power\t\tanna\t0");
		BrowserPage.call(applet, "addNode\tn2\tWind farms\t\tanna\t0");
		BrowserPage.call(applet, "addEdge\tt'1\tn'1\tn2\tPositive\tsupports\t0\tanna\tevidence\tclaim");
		BrowserPage.call(applet, "displayGraph");
		settle();
		item("graph.nodes", "Node ID", "n'1").setX(-200);
		item("graph.nodes", "Node ID", "n2").setX(200);
		settle();
	}

	// Stops the layout and draws the graph once where it stands
	private void settle() throws Exception {
		// a step the activity thread has already taken up still runs unless its action is disabled
		vis().getAction("layout").setEnabled(false);
		vis().cancel("layout");
		synchronized ( vis() ) {
			// the step under way ends first
		}
		// The paint runs at once on the event thread, so the markers and colours are up to date
		// when invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> display().paintImmediately(display().getBounds()));
	}

	private CohereTableEdgeItem marker() {
		return (CohereTableEdgeItem) item("graph.edges", "Triple ID", "t'1");
	}

	// A right-click at the centre of the given bounds
	private void click(Rectangle2D on) throws Exception {
		// The pointer is moved first, so the display has the item under it before the click
		// arrives.
		move(on);
		Point p = onDisplay(on);
		SwingUtilities.invokeAndWait(() -> display().dispatchEvent(new MouseEvent(display(), MouseEvent.MOUSE_CLICKED, 0,
				InputEvent.BUTTON3_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON3)));
	}

	private void move(Rectangle2D to) throws Exception {
		Point p = onDisplay(to);
		SwingUtilities.invokeAndWait(() -> display().dispatchEvent(
				new MouseEvent(display(), MouseEvent.MOUSE_MOVED, 0, 0, p.x, p.y, 0, false)));
	}

	private Point onDisplay(Rectangle2D absolute) {
		// Absolute coordinates are mapped through the display's transform and rounded to whole
		// pixels. For example, with the origin at the centre of a 900-wide display, absolute x = 0
		// becomes pixel 450.
		Point2D p = display().getTransform().transform(new Point2D.Double(absolute.getCenterX(), absolute.getCenterY()), null);
		return new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
	}

	// The text of the tooltip on show, if any
	private String tooltip() {
		// Tooltips over the applet can open in windows of their own, so every window is searched.
		for ( Window window : Window.getWindows() ) {
			for ( JToolTip tip : find(window, JToolTip.class) ) {
				if ( tip.isShowing() ) {
					return tip.getTipText();
				}
			}
		}
		return null;
	}

	private Force force(Class<?> type) {
		// The layout's forces are reached through the ForceDirectedLayout inside the "layout"
		// list; the first force of the requested class is returned, or null if there is none.
		ActionList actions = (ActionList) vis().getAction("layout");
		for ( int i = 0 ; i < actions.size() ; i++ ) {
			if ( actions.get(i) instanceof ForceDirectedLayout ) {
				for ( Force force : ((ForceDirectedLayout) actions.get(i)).getForceSimulator().getForces() ) {
					if ( type.isInstance(force) ) {
						return force;
					}
				}
			}
		}
		return null;
	}

	// Held like the layout, whose first step adds its columns to the items
	private VisualItem item(String group, String field, String id) {
		// Null is returned when no item's field equals the id.
		synchronized ( vis() ) {
			Iterator items = vis().items(group);
			while ( items.hasNext() ) {
				VisualItem item = (VisualItem) items.next();
				if ( id.equals(item.getString(field)) ) {
					return item;
				}
			}
			return null;
		}
	}

	private AbstractButton button(String text) {
		return find(split().getTopComponent(), AbstractButton.class).stream()
				.filter(b -> text.equals(b.getText())).findFirst().orElse(null);
	}

	private CohereGraphView view() {
		return (CohereGraphView) applet.getContentPane().getComponent(0);
	}

	private JSplitPane split() {
		return (JSplitPane) view().getComponent(0);
	}

	private Display display() {
		return (Display) split().getBottomComponent();
	}

	private Visualization vis() {
		return display().getVisualization();
	}

	/**
	 * The search is depth first and includes the starting component itself, with parents listed
	 * before their children.
	 */
	private static <T> List<T> find(Component in, Class<T> type) {
		List<T> found = new ArrayList<>();
		if ( type.isInstance(in) ) {
			found.add(type.cast(in));
		}
		if ( in instanceof Container ) {
			for ( Component child : ((Container) in).getComponents() ) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}
}
