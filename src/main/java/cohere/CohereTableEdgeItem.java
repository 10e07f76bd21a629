package cohere;

import java.awt.Shape;

import prefuse.visual.tuple.TableEdgeItem;

/**
 * An edge item that keeps the role markers CohereLabelEdgeRenderer last drew on it, so that
 * CohereControl can test the pointer against them.
 */
public class CohereTableEdgeItem extends TableEdgeItem {

	/**
	 * Null until CohereLabelEdgeRenderer has drawn this edge.
	 */
	private Shape sourceRole = null;
	private Shape targetRole = null;

	public Shape getSourceRole() {
		return sourceRole;
	}

	public void setSourceRole(Shape sourceRole) {
		this.sourceRole = sourceRole;
	}

	public Shape getTargetRole() {
		return targetRole;
	}

	public void setTargetRole(Shape targetRole) {
		this.targetRole = targetRole;
	}
}
