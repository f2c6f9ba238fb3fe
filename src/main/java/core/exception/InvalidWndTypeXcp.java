package core.exception;

/** Thrown when a window type was never registered with Core. */
public class InvalidWndTypeXcp extends Exception {
	/**
	 * createWnd and getAllWndInstances throw it for an unregistered type.
	 */
	public InvalidWndTypeXcp(String message) {
		super(message);
	}
}
