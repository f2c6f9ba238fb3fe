package nlk.event.resourceManager;

import core.event.ModuleEvt;

import nlk.base.ResourceInfo;

/** The saved map's ResourceInfo (now with the ids of its file), or the exception. */
public class SaveResourceRepEvt extends ModuleEvt {
	public ResourceInfo _resourceInfo;

	/**
	 * Non-null when saving failed; check it before reading _resourceInfo.
	 */
	public Exception _exception;
}
