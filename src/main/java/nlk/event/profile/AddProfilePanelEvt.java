package nlk.event.profile;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.profile.ProfilePanel;

/** Hands a module's options panel to the preferences dialog: one tab, with its title, in order. */
public class AddProfilePanelEvt extends ModuleEvt {
	public Module _module;

	public ProfilePanel _panel;

	public String _title;

	/**
	 * Where the tab goes among the dialog's tabs; the panel belongs to _module.
	 */
	public int _order;

	public AddProfilePanelEvt() {
	}

	public AddProfilePanelEvt(Module module, ProfilePanel panel, String title, int order) {
		_module = module;
		_panel = panel;
		_title = title;
		_order = order;
	}
}
