package nlk.event.resourceManager;

import core.event.ModuleEvt;

import nlk.base.ResourceReader;

/** The reader asked for, or the exception. */
public class GetResourceReaderRepEvt extends ModuleEvt {
	public ResourceReader _resourceReader;

	/**
	 * Non-null when asking failed; check it before using _resourceReader.
	 */
	public Exception _exception;
}
