package nlk.cmap;

import core.base.Core;
import core.base.Module;
import core.event.ModuleEvt;

/**
 * The map viewer module: opens map windows, and posts the events of the map components it
 * serves.
 */
public class CMapViewerMod implements Module
{
	protected Core _core;

	public void postModuleEvent(ModuleEvt evt)
	{
		try {
			_core.postModuleEvt(evt);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initialize(Core core) throws Exception
	{
		_core = core;
	}

	public void registerDSTypes() throws Exception {}

	public void registerPopupTypes() throws Exception {}

	public void addDSInstances() throws Exception {}

	public void getFromCore() throws Exception {}

	public void addMenus() throws Exception {}

	public void addEvtHandlers() throws Exception {}

	public void initCompleted() {}

	public boolean okToTerminate() { return true; }

	public void preliminaryCleanup() throws Exception {}

	public void finalCleanup() {}

	public String getName() { return "Cmap Viewer Module"; }

	public String getVersion() { return "1.0"; }

	public String getDescription() { return "This module opens concept maps in map windows."; }

	public String getAuthorAddress() { return "module.author@mail.example"; }
}
