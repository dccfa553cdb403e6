/*
 * Wraps an AppendStatement for a commit; realm protection inspects the node it appends.
 */
package nx.persistence.statements.v01;

import nx.core.statements.v01.AppendStatement;
import nx.persistence.ModifyingStatement;

public class ManagedAppendStatement extends ModifyingStatement {

	/* Constructors */

	public ManagedAppendStatement(final AppendStatement statement) {
		super(statement);
	}

}
