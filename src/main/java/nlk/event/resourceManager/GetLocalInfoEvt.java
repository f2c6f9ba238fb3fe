package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

/** Asks for the info of the local place's root folder; answered with GetLocalInfoRepEvt. */
public class GetLocalInfoEvt extends ModuleEvt {
	/**
	 * The module asking for the local root folder's info.
	 */
	public Module _module;

	public GetLocalInfoEvt() {
	}

	public GetLocalInfoEvt(Module module) {
		_module = module;
	}
}
