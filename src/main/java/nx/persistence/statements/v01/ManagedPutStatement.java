/*
 * Wraps a PutStatement; the put block refuses it without the put secret.
 */
package nx.persistence.statements.v01;

import nx.core.statements.v01.PutStatement;
import nx.persistence.ModifyingStatement;

public class ManagedPutStatement extends ModifyingStatement {

	/* Constructors */

	public ManagedPutStatement(final PutStatement statement) {
		super(statement);
	}

}
