package nlk.event.resourceViewerFactory;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.Resource;
import nlk.base.ResourceInfo;

/** Asks to show a resource (a ConceptMap) with its info in a new window; answered with ResourceWndShownEvt. */
public class ShowResourceInWnd_Res_ResInfoEvt extends ModuleEvt {
	public Module _module;

	public Resource resource;

	/**
	 * The resource's info; the folder browser takes it from the ConceptMap that was read.
	 */
	public ResourceInfo resInfo;

	public ShowResourceInWnd_Res_ResInfoEvt() {
	}

	public ShowResourceInWnd_Res_ResInfoEvt(Module module) {
		_module = module;
	}
}
