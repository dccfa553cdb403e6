/*
 * Holds the node to add and the node to add it to, both untyped, so either may be a plain value, a
 * Token or a Reference.
 */
package nx.core.statements.v01;

/**
 * Appends whichNode to toNode.
 */
public class AppendStatement {

	/* Fields */

	private final Object whichNode;

	private final Object toNode;

	/* Properties */

	public Object getWhichNode() {
		return whichNode;
	}

	public Object getToNode() {
		return toNode;
	}

	/* Constructors */

	public AppendStatement(final Object whichNode, final Object toNode) {
		this.whichNode = whichNode;
		this.toNode = toNode;
	}

}
