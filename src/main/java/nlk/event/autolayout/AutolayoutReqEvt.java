package nlk.event.autolayout;

import core.base.Module;
import core.event.ModuleEvt;

import edu.uwf.ds.graph.AutolayoutParameters;

import nlk.util.CMapComponent;

/** Asks to lay out the nodes of the map shown by a component. */
public class AutolayoutReqEvt extends ModuleEvt {
	public Module _module;

	public CMapComponent _cmapComp;

	public AutolayoutParameters _params;

	/**
	 * Fields are public and read by the handler; _params carries the layout settings.
	 */
	public AutolayoutReqEvt(Module module, CMapComponent cmapComp, AutolayoutParameters params) {
		_module = module;
		_cmapComp = cmapComp;
		_params = params;
	}
}
