/*
 * Same two nodes as an append; realm protection checks it alike.
 */
package nx.core.statements.v01;

/**
 * Inserts whichNode among the children of toNode.
 */
public class InsertStatement extends AppendStatement {

	/* Constructors */

	public InsertStatement(final Object whichNode, final Object toNode) {
		super(whichNode, toNode);
	}

}
