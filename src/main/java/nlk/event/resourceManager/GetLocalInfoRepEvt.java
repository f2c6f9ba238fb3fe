package nlk.event.resourceManager;

import core.event.ModuleEvt;

import nlk.base.ResourceInfo;

/** The info of the local root folder (its cached server id is the local server's), or the exception. */
public class GetLocalInfoRepEvt extends ModuleEvt {
	public ResourceInfo _resourceInfo;

	/**
	 * Non-null when asking failed; check it before reading _resourceInfo.
	 */
	public Exception _exception;
}
