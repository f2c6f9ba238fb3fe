package core.exception;

/** Thrown by EventSynchronizer.getReplyEvent when no reply came. */
public class NoReplyEvtXcp extends Exception {
	/**
	 * Keeps only the message; no cause is set.
	 */
	public NoReplyEvtXcp(String message) {
		super(message);
	}
}
