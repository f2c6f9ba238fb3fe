package nlk.event.resourceManager;

import core.event.ModuleEvt;

import nlk.base.ResourceInfo;

/** The info asked for, or the exception. */
public class GetResourceInfoRepEvt extends ModuleEvt {
	public ResourceInfo _resourceInfo;

	/**
	 * Non-null when asking failed; check it before reading _resourceInfo.
	 */
	public Exception _exception;
}
