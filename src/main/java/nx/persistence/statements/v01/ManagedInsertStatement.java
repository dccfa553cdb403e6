/*
 * Wraps an InsertStatement; since that extends AppendStatement, it carries the same node pair.
 */
package nx.persistence.statements.v01;

import nx.core.statements.v01.InsertStatement;
import nx.persistence.ModifyingStatement;

public class ManagedInsertStatement extends ModifyingStatement {

	/* Constructors */

	public ManagedInsertStatement(final InsertStatement statement) {
		super(statement);
	}

}
