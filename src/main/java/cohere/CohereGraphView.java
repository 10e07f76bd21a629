/*
 * Builds a directed prefuse graph of ideas and links and shows it in a Display below a force
 * panel, with a force-directed layout that keeps running once started. The constructor defines the
 * node and edge columns and registers the graph with the Visualization. It installs item classes,
 * renderers and one endless "layout" action list, then wires the display's mouse controls. The
 * page-facing methods change the graph while holding the Visualization. The expected order is
 * prepareGraph to empty it, addNode before any addEdge that names those nodes, then displayGraph
 * to start moving. Nodes and edges are found by their "Node ID" and "Triple ID" strings through a
 * linear search.
 */
package cohere;

import java.awt.BorderLayout;
import java.awt.geom.Point2D;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import prefuse.Constants;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.action.layout.graph.ForceDirectedLayout;
import prefuse.activity.Activity;
import prefuse.controls.DragControl;
import prefuse.controls.PanControl;
import prefuse.controls.ZoomControl;
import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.Tuple;
import prefuse.data.tuple.TupleManager;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.LabelRenderer;
import prefuse.util.ColorLib;
import prefuse.visual.VisualGraph;
import prefuse.visual.VisualItem;
import prefuse.visual.tuple.TableNodeItem;

/**
 * The graph of ideas and their connections. A CohereForcePanel for the forces of the layout sits
 * above the Display that draws the graph. The data is changed while holding the Visualization,
 * as the running layout does.
 */
public class CohereGraphView extends JPanel {

	/**
	 * The Visualization names the node group of a graph by adding ".nodes" to the graph's group
	 * name, which is why NODES is "graph.nodes".
	 */
	private static final String GRAPH = "graph";
	private static final String NODES = "graph.nodes";

	/**
	 * Every method that changes the graph locks this object, so each change falls between layout
	 * steps rather than inside one.
	 */
	private Visualization m_vis = new Visualization();
	private Display display = null;
	/**
	 * True makes the graph directed, which matches the forward arrows drawn by the edge renderer.
	 */
	private Graph graph = new Graph(true);

	public CohereGraphView() {
		super(new BorderLayout());

		graph.getNodeTable().addColumn("Node ID", String.class);
		graph.getNodeTable().addColumn("Label", String.class);
		graph.getNodeTable().addColumn("Description", String.class);
		graph.getNodeTable().addColumn("User", String.class);
		graph.getNodeTable().addColumn("Creation Date", double.class);
		graph.getEdgeTable().addColumn("Triple ID", String.class);
		graph.getEdgeTable().addColumn("Link Group", String.class);
		graph.getEdgeTable().addColumn("Link Label", String.class);
		graph.getEdgeTable().addColumn("Creation Date", double.class);
		graph.getEdgeTable().addColumn("User", String.class);
		graph.getEdgeTable().addColumn("Source Role", String.class);
		graph.getEdgeTable().addColumn("Target Role", String.class);

		// CohereLabelEdgeRenderer keeps its role markers on the edge items, so each is a
		// CohereTableEdgeItem
		VisualGraph vg = m_vis.addGraph(GRAPH, graph);
		// The node and edge managers are set both on the visual tables and on the visual graph, so
		// items reached through either are built from these classes; nodes keep prefuse's own
		// TableNodeItem.
		TupleManager nodeItems = new TupleManager(vg.getNodeTable(), vg, TableNodeItem.class);
		TupleManager edgeItems = new TupleManager(vg.getEdgeTable(), vg, CohereTableEdgeItem.class);
		vg.getNodeTable().setTupleManager(nodeItems);
		vg.getEdgeTable().setTupleManager(edgeItems);
		vg.setTupleManagers(nodeItems, edgeItems);

		// Nodes are drawn as the text of their "Label" column; edges are drawn as straight lines
		// with an arrow at the target end.
		m_vis.setRendererFactory(new DefaultRendererFactory(new LabelRenderer("Label"),
				new CohereLabelEdgeRenderer(Constants.EDGE_TYPE_LINE, Constants.EDGE_ARROW_FORWARD)));

		ForceDirectedLayout layout = new ForceDirectedLayout(GRAPH);
		// The list has no end time and repeats until cancelled. Each pass sets node colours, moves
		// nodes one layout step, and then repaints, so every frame shows the newest positions.
		ActionList actions = new ActionList(Activity.INFINITY);
		actions.add(new ColorAction(NODES, VisualItem.TEXTCOLOR, ColorLib.gray(0)));
		actions.add(new ColorAction(NODES, VisualItem.FILLCOLOR, ColorLib.gray(240)));
		actions.add(layout);
		actions.add(new RepaintAction());
		m_vis.putAction("layout", actions);

		display = new Display(m_vis);
		// The force panel is given the same simulator the layout steps with, so its sliders change
		// the forces while the layout runs.
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new CohereForcePanel(layout.getForceSimulator()), display);
		display.addControlListener(new CohereControl(split));
		display.addControlListener(new DragControl());
		display.addControlListener(new PanControl());
		display.addControlListener(new ZoomControl());
		add(split, BorderLayout.CENTER);
	}

	public void prepareGraph() {
		synchronized ( m_vis ) {
			// This removes every node and edge but keeps the columns, so later adds fill the same
			// schema.
			graph.clear();
		}
	}

	public void addNode(String id, String label, String desc, String user, double creationDate) {
		synchronized ( m_vis ) {
			// Node IDs are not checked for repeats; find returns the first match, so a second node
			// with an ID that is already present cannot be reached by that ID.
			Node node = graph.addNode();
			node.setString("Node ID", id);
			node.setString("Label", label);
			node.setString("Description", desc);
			node.setString("User", user);
			node.setDouble("Creation Date", creationDate);
		}
	}

	/**
	 * An edge naming a node that is not in the graph is not added.
	 */
	public void addEdge(String tripleID, String nodeSourceID, String nodeTargetID, String linkGroup, String linkLabel,
			double creationDate, String user, String sourceRole, String targetRole) {
		synchronized ( m_vis ) {
			Node source = (Node) find(graph.nodes(), "Node ID", nodeSourceID);
			Node target = (Node) find(graph.nodes(), "Node ID", nodeTargetID);
			// If either ID is missing, nothing is added and no error is raised.
			if ( source != null && target != null ) {
				Edge edge = graph.addEdge(source, target);
				edge.setString("Triple ID", tripleID);
				edge.setDouble("Creation Date", creationDate);
				edge.setString("User", user);
				setLink(edge, linkGroup, linkLabel, sourceRole, targetRole);
			}
		}
	}

	/**
	 * Draws the graph from its centre and sets the layout moving.
	 */
	public void displayGraph() {
		// This pans absolute point (0,0) to the display's centre; on a 900 by 600 display, for
		// example, the origin is drawn at pixel (450, 300).
		display.panToAbs(new Point2D.Double(0, 0));
		// The layout is started without holding the lock, because running it changes no data here.
		m_vis.run("layout");
	}

	/**
	 * Removes the node and its edges.
	 */
	public void removeNode(String id) {
		synchronized ( m_vis ) {
			Node node = (Node) find(graph.nodes(), "Node ID", id);
			if ( node != null ) {
				graph.removeNode(node);
			}
		}
	}

	public void removeEdge(String tripleID) {
		synchronized ( m_vis ) {
			Edge edge = (Edge) find(graph.edges(), "Triple ID", tripleID);
			if ( edge != null ) {
				graph.removeEdge(edge);
			}
		}
	}

	public void updateNode(String id, String label, String desc) {
		synchronized ( m_vis ) {
			Node node = (Node) find(graph.nodes(), "Node ID", id);
			if ( node != null ) {
				node.setString("Label", label);
				node.setString("Description", desc);
			}
		}
	}

	/**
	 * Changes the edge's values and moves it to the given nodes. As in addEdge, nothing changes
	 * when a node is not in the graph.
	 */
	public void updateEdge(String tripleID, String nodeSourceID, String nodeTargetID, String linkGroup, String linkLabel,
			String sourceRole, String targetRole) {
		synchronized ( m_vis ) {
			Edge edge = (Edge) find(graph.edges(), "Triple ID", tripleID);
			Node source = (Node) find(graph.nodes(), "Node ID", nodeSourceID);
			Node target = (Node) find(graph.nodes(), "Node ID", nodeTargetID);
			if ( edge != null && source != null && target != null ) {
				// The edge is rewired by writing the nodes' row numbers into the graph's source
				// and target key fields. Triple ID, user and creation date are kept.
				edge.setInt(graph.getEdgeSourceField(), source.getRow());
				edge.setInt(graph.getEdgeTargetField(), target.getRow());
				setLink(edge, linkGroup, linkLabel, sourceRole, targetRole);
			}
		}
	}

	/**
	 * Both addEdge and updateEdge use this, so the four link columns are always written together;
	 * null values are stored as given.
	 */
	private static void setLink(Edge edge, String linkGroup, String linkLabel, String sourceRole, String targetRole) {
		edge.setString("Link Group", linkGroup);
		edge.setString("Link Label", linkLabel);
		edge.setString("Source Role", sourceRole);
		edge.setString("Target Role", targetRole);
	}

	/**
	 * The first of the tuples whose field holds the ID, or null.
	 */
	private static Tuple find(Iterator tuples, String field, String id) {
		// The iterator is used up by the search, so each call needs a fresh one. Tuples whose
		// field is null are skipped, and a null id throws a NullPointerException.
		while ( tuples.hasNext() ) {
			Tuple tuple = (Tuple) tuples.next();
			if ( id.equals(tuple.getString(field)) ) {
				return tuple;
			}
		}
		return null;
	}
}
