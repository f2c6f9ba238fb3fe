package core.exception;

/** Thrown when no loaded module has the name asked for. */
public class InvalidModuleNameXcp extends Exception {
	/**
	 * Core.getModule puts the name asked for in the message.
	 */
	public InvalidModuleNameXcp(String message) {
		super(message);
	}
}
