/*
 * Collects the option panels that other modules post as AddProfilePanelEvt and keeps them sorted
 * by their _order field. When Edit/Preferences is chosen in a folder browser or map window, it
 * builds a ProfileDialog, which reads _panels as it is constructed. initialize must run before
 * addMenus and addEvtHandlers, because both use the Core it stores.
 */
package nlk.profile;

import java.awt.event.KeyEvent;
import java.util.Comparator;
import java.util.Vector;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.util.I18N;
import core.util.SysUtils;
import nlk.event.profile.AddProfilePanelEvt;

/**
 * The preferences module: gathers the option panels the modules post (AddProfilePanelEvt) and
 * shows them in the preferences dialog, from Edit/Preferences of the folder browser and the map
 * windows.
 */
public class ProfileMod implements Module
{
	private static final String[] WND_TYPES = { "FolderBrowserWnd", "CMapWnd" };

	protected Core _core;

	protected I18N _i18N = new I18N("nlk.profile.encodings.ProfileMod");

	/** The posted panels, in their order. */
	protected final Vector<AddProfilePanelEvt> _panels = new Vector<AddProfilePanelEvt>();

	public void hndlAddProfilePanel(AddProfilePanelEvt evt)
	{
		_panels.add(evt);
		// The list is sorted again after every add, and the sort is stable, so panels with equal
		// _order keep the order they were posted in; for example, orders 5, 1, 5 end up as 1, then
		// the first 5, then the second 5.
		_panels.sort(Comparator.comparingInt(e -> e._order));
	}

	/** Edit/Preferences: shows the dialog and waits until it is closed. */
	public void hndlPreferences(MenuItemChosenEvt evt)
	{
		SysUtils.runOnSwingThread(() -> {
			// The window whose menu was chosen becomes the dialog's parent and is used to place
			// the dialog.
			new ProfileDialog(this, (CoreWnd) evt.menuContainer).setVisible(true);
			return null;
		});
	}

	public void initialize(Core core) throws Exception
	{
		_core = core;
	}

	public void registerDSTypes() throws Exception {}

	public void registerPopupTypes() throws Exception {}

	public void addDSInstances() throws Exception {}

	public void getFromCore() throws Exception {}

	public void addMenus() throws Exception
	{
		// The Edit menu and its Preferences item are added to each window type in WND_TYPES, so
		// both kinds of window get the item.
		for (String type : WND_TYPES) {
			_core.addWndMenu(this, type, "Edit", new MenuParams(_i18N.getString("Edit_Menu_Text"), 2000, KeyEvent.VK_E));
			_core.addWndMenuItem(this, type, "Edit/Preferences",
					new MenuItemParams(_i18N.getString("Edit_Preferences_MenuItem_Text"), 9000, KeyEvent.VK_R));
		}
	}

	public void addEvtHandlers() throws Exception
	{
		// The handler methods are named here as strings, so these names must match
		// hndlAddProfilePanel and hndlPreferences exactly.
		_core.registerForModuleEvt(this, new AddProfilePanelEvt(), this, "hndlAddProfilePanel", 17);
		for (String type : WND_TYPES)
			_core.registerForWndMenuItemEvt(this, type, "Edit/Preferences", new MenuItemChosenEvt(), this, "hndlPreferences", 17);
	}

	public void initCompleted() {}

	public boolean okToTerminate() { return true; }

	public void preliminaryCleanup() throws Exception {}

	public void finalCleanup() {}

	public String getName() { return "Preferences Module"; }

	public String getVersion() { return "1.0"; }

	public String getDescription() { return "This module shows the preferences dialog."; }

	public String getAuthorAddress() { return "module.author@mail.example"; }
}
