/*
 * Stand-in for the async callbacks library, which no registry serves.
 */
package delight.async.flow;

/**
 * Calls onCompleted once the expected number of successes is in, at once when none is expected.
 * The first failure calls onFailed, and nothing follows it.
 */
public abstract class CallbackLatch {

	/* Fields */

	private final int expected;

	private int successes;

	private boolean done;

	/* Callbacks */

	public abstract void onCompleted();

	public abstract void onFailed(Throwable t);

	/* Registration */

	public synchronized void registerSuccess() {
		successes++;
		if (!done && successes == expected) {
			done = true;
			onCompleted();
		}
	}

	public synchronized void registerFail(final Throwable t) {
		if (!done) {
			done = true;
			onFailed(t);
		}
	}

	/* Constructors */

	public CallbackLatch(final int expected) {
		this.expected = expected;
		if (expected == 0) {
			done = true;
			onCompleted();
		}
	}

}
