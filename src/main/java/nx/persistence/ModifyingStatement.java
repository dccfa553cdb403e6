/*
 * Wraps one untyped statement; each subclass fixes through its constructor which statement type it
 * takes, so the subclass tells the statement's kind.
 */
package nx.persistence;

/**
 * A statement that changes the graph, as a commit carries it.
 */
public abstract class ModifyingStatement {

	/* Fields */

	private final Object statement;

	/* Properties */

	public Object getStatement() {
		return statement;
	}

	/* Constructors */

	protected ModifyingStatement(final Object statement) {
		this.statement = statement;
	}

}
