package core.exception;

/** Thrown when a core method is given an unusable parameter. */
public class InvalidParameterXcp extends Exception {
	/**
	 * Core.postModuleEvt throws it for a null event.
	 */
	public InvalidParameterXcp(String message) {
		super(message);
	}
}
