package nlk.profile;

import javax.swing.JPanel;

import core.base.CoreDialog;
import core.event.ModuleEvt;

/** A panel of the preferences dialog; each module that has options gives one. */
public abstract class ProfilePanel extends JPanel {
	/** Shows the current values; called each time the dialog opens. */
	public abstract void initializeValues(CoreDialog parent);

	/** Takes the values shown, on OK; returns an event to post, or null. */
	public abstract ModuleEvt okSelected(CoreDialog parent) throws Exception;
}
