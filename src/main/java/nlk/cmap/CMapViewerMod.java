/*
 * Opens concept maps in CMapWnd windows and handles Save and Close from those windows. addMenus
 * puts the File menu on every CMapWnd, and addEvtHandlers routes show requests and the two menu
 * items to the hndl methods by name. A show request is always answered with a ResourceWndShownEvt.
 * A save posts CMapSaveMapPreEvt, then sends SaveResourceEvt through an EventSynchronizer and
 * reports a failed reply in a dialog. postModuleEvent posts for others and prints failures instead
 * of throwing.
 */
package nlk.cmap;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import core.base.Core;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.SysUtils;
import nlk.base.ConceptMap;
import nlk.event.cmap.CMapSaveMapPreEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_Res_ResInfoEvt;

/**
 * The map viewer module: opens each map it is asked to show in a map window (CMapWnd), and gives
 * the map windows File/Save and File/Close. It also posts the events of the map components it
 * serves.
 */
public class CMapViewerMod implements Module
{
	protected Core _core;

	protected I18N _i18N = new I18N("nlk.cmap.encodings.CMapViewerMod");

	public void postModuleEvent(ModuleEvt evt)
	{
		try {
			_core.postModuleEvt(evt);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Opens the map in a new map window, and replies with the window (or the exception). */
	public void hndlShowResource(ShowResourceInWnd_Res_ResInfoEvt evt) throws Exception
	{
		ResourceWndShownEvt rep = new ResourceWndShownEvt();
		try {
			// A resource that is not a ConceptMap throws here; the reply then carries the
			// exception and no window.
			ConceptMap cm = (ConceptMap) evt.resource;
			// A null resInfo keeps the map's own info, which showMap reads for the window title.
			if (evt.resInfo != null)
				cm.setResourceInfoRef(evt.resInfo);
			CMapWnd wnd = (CMapWnd) _core.createWnd("CMapWnd", false);
			SysUtils.runOnSwingThread(() -> {
				wnd.showMap(cm, this);
				wnd.setVisible(true);
				return null;
			});
			rep.resWnd = wnd;
		}
		catch (Exception e) {
			rep._xcp = e;
		}
		// Posted on success and on failure alike, so the requester always gets a reply; a failed
		// post throws out of the handler.
		_core.postModuleEvt(rep);
	}

	/** File/Save: posts CMapSaveMapPreEvt, then has the resource manager store the map. */
	public void hndlSave(MenuItemChosenEvt evt) throws Exception
	{
		// The items are registered only on CMapWnd windows, so the container is always one.
		CMapWnd wnd = (CMapWnd) evt.menuContainer;
		CMapSaveMapPreEvt pre = new CMapSaveMapPreEvt();
		pre._cmapComp = wnd.getCMapComponentInFocus();
		// Stops the node text edit on the Swing thread before the pre-save event and the save
		// request.
		SysUtils.runOnSwingThread(() -> pre._cmapComp.stopTextEditNode());
		_core.postModuleEvt(pre);

		EventSynchronizer es = new EventSynchronizer(_core, this);
		es.addEventToPost(new SaveResourceEvt(this, pre._cmapComp.getGraphicalConceptMapRef().getConceptMapRef()));
		es.addExpectedReplyEvent(new SaveResourceRepEvt());
		es.go(0, 17);
		// The reply is read as soon as go returns.
		SaveResourceRepEvt rep = (SaveResourceRepEvt) es.getReplyEvent();
		// Only failures are reported; a successful save shows nothing.
		if (rep._exception != null)
			CoreOptionPane.showMessage(wnd, _i18N.getString("Save_Error_Dialog_Title"),
					_i18N.getString("Save_Error_Dialog_Msg", new Object[] { rep._exception.getMessage() }), CoreOptionPane.ERROR_MESSAGE);
	}

	public void hndlClose(MenuItemChosenEvt evt)
	{
		// Close destroys the window without asking about unsaved changes.
		_core.destroyWnd((CMapWnd) evt.menuContainer);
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
		_core.addWndMenu(this, "CMapWnd", "File", new MenuParams(_i18N.getString("File_Menu_Text"), 1000, KeyEvent.VK_F));
		// Save is at 100 and Close at 900 of the File menu, with Ctrl+S and Ctrl+W; Close's
		// mnemonic is C.
		_core.addWndMenuItem(this, "CMapWnd", "File/Save", new MenuItemParams(_i18N.getString("File_Save_MenuItem_Text"), 100,
				KeyEvent.VK_S, KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK)));
		_core.addWndMenuItem(this, "CMapWnd", "File/Close", new MenuItemParams(_i18N.getString("File_Close_MenuItem_Text"), 900,
				KeyEvent.VK_C, KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_DOWN_MASK)));
	}

	public void addEvtHandlers() throws Exception
	{
		// Handlers are bound by method name as a string, so renaming a hndl method breaks its
		// binding.
		_core.registerForModuleEvt(this, new ShowResourceInWnd_Res_ResInfoEvt(), this, "hndlShowResource", 17);
		_core.registerForWndMenuItemEvt(this, "CMapWnd", "File/Save", new MenuItemChosenEvt(), this, "hndlSave", 17);
		_core.registerForWndMenuItemEvt(this, "CMapWnd", "File/Close", new MenuItemChosenEvt(), this, "hndlClose", 17);
	}

	public void initCompleted() {}

	public boolean okToTerminate() { return true; }

	public void preliminaryCleanup() throws Exception {}

	public void finalCleanup() {}

	public String getName() { return "Cmap Viewer Module"; }

	public String getVersion() { return "1.0"; }

	public String getDescription() { return "This module opens concept maps in map windows."; }

	public String getAuthorAddress() { return "module.author@mail.example"; }
}
