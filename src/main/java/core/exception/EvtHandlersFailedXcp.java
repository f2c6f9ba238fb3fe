package core.exception;

/** Thrown by Core.postModuleEvt when one or more handlers threw; the handlers' exceptions are its cause and suppressed exceptions. */
public class EvtHandlersFailedXcp extends Exception {
	/**
	 * Takes no cause, so Core can set the first failure with initCause.
	 */
	public EvtHandlersFailedXcp(String message) {
		super(message);
	}
}
