package nx.core.statements.v01;

/**
 * Replaces a node's value. Policies only tell it apart from the other statements.
 */
public class PutStatement {
}
