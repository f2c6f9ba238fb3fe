package nlk.event.resourceManager;

import core.event.ModuleEvt;

import nlk.base.PlaceInfo;

/** The place asked for, or the exception. */
public class GetPlaceInfoRepEvt extends ModuleEvt {
	public PlaceInfo _placeInfo;

	/**
	 * Non-null when asking failed; check it before reading _placeInfo.
	 */
	public Exception _xcp;
}
