package nlk.profile;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.event.ModuleEvt;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.util.CMapSettings;

/**
 * The preferences dialog (modal): one tab per posted panel. Opening shows the panels' current
 * values; OK has each panel take its values (posting the events they return) and saves the
 * settings; Cancel only closes.
 */
public class ProfileDialog extends CoreDialog
{
	protected ProfileMod _mod;

	public ProfileDialog(ProfileMod mod, CoreWnd parent)
	{
		_mod = mod;
		// Being modal, the dialog makes setVisible(true) in hndlPreferences return only once it is
		// closed.
		setModal(true);
		setTitle(mod._i18N.getString("Preferences_Dialog_Title"));
		JTabbedPane tabs = new JTabbedPane();
		for (AddProfilePanelEvt e : mod._panels) {
			// The panels are kept across openings, so each new dialog refreshes them with the
			// current values.
			e._panel.initializeValues(this);
			tabs.addTab(e._title, e._panel);
		}
		JButton ok = new JButton(mod._i18N.getString("OK_Button_Text"));
		ok.addActionListener(a -> okSelected());
		JButton cancel = new JButton(mod._i18N.getString("Cancel_Button_Text"));
		cancel.addActionListener(a -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter triggers OK.
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(parent);
	}

	protected void okSelected()
	{
		try {
			for (AddProfilePanelEvt e : _mod._panels) {
				// Panels are asked in tab order. An exception stops the remaining panels and skips
				// saving the settings, but the dialog still closes.
				ModuleEvt evt = e._panel.okSelected(this);
				if (evt != null)
					_mod._core.postModuleEvt(evt);
			}
			((CMapSettings) _mod._core.getAppSettings()).save();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		dispose();
	}
}
