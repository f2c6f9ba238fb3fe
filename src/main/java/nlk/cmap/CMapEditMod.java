package nlk.cmap;

import core.base.Core;
import core.base.Module;
import core.util.I18N;
import core.util.SysUtils;
import nlk.event.cmap.CMapAddConceptEvt;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapStopTextEditNodeEvt;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.util.CMapComponent;

/**
 * The map editing module: edits the maps of the map windows, and carries out the edits the
 * other modules ask for by their events. Its strings are shared with its preferences panel and
 * CMapPrintingMod.
 */
public class CMapEditMod implements Module
{
	public Core _core;

	public I18N _i18N = new I18N("nlk.cmap.encodings.CMapEditMod");

	public CMapEditPreferencesPanel _prefsPanel;

	/** Ends any text edit in progress, so the map prints as it is shown. */
	public boolean readyForPrinting(CMapComponent cmc)
	{
		SysUtils.runOnSwingThread(() -> cmc.stopTextEditNode());
		return true;
	}

	public void hndlAddConcept(CMapAddConceptEvt evt) throws Exception
	{
		CMapEntityAddedEvt rep = new CMapEntityAddedEvt();
		try {
			SysUtils.runOnSwingThread(() -> evt._cmapComp.addGraphicalEntity(evt._ge, null, false));
			rep._ge = evt._ge;
		}
		catch (Exception e) {
			rep._xcp = e;
		}
		_core.postModuleEvt(rep);
	}

	public void hndlDeselectAll(CMapDeselectAllEntitiesEvt evt)
	{
		SysUtils.runOnSwingThread(() -> evt._cmapComp.unSelectAllGraphicalEntitys());
	}

	public void hndlStopTextEdit(CMapStopTextEditNodeEvt evt)
	{
		SysUtils.runOnSwingThread(() -> evt._cmapComp.stopTextEditNode());
	}

	public void hndlSelectEntity(CMapSelectEntityEvt evt)
	{
		SysUtils.runOnSwingThread(() -> evt._cmapComp.selectGraphicalEntity(evt._ge));
	}

	public void hndlSelectVectorOfEntities(CMapSelectVectorOfEntitiesEvt evt)
	{
		SysUtils.runOnSwingThread(() -> evt._cmapComp.selectVectorOfEntities(evt._vEntities));
	}

	public void hndlModifyText(CMapModifyEntityTextEvt evt)
	{
		SysUtils.runOnSwingThread(() -> {
			evt._ge.getNodeRef().setLabel(evt._text);
			evt._cmapComp.redrawEntity(evt._ge);
			return null;
		});
	}

	public void hndlCenterViewPort(CMapCenterViewPortEvt evt)
	{
		SysUtils.runOnSwingThread(() -> {
			evt._cmapComp.centerInViewableArea(evt._x, evt._y);
			return null;
		});
	}

	public void initialize(Core core) throws Exception
	{
		_core = core;
		_prefsPanel = SysUtils.runOnSwingThread(() -> new CMapEditPreferencesPanel(this));
	}

	public void registerDSTypes() throws Exception {}

	public void registerPopupTypes() throws Exception {}

	public void addDSInstances() throws Exception {}

	public void getFromCore() throws Exception {}

	public void addMenus() throws Exception {}

	public void addEvtHandlers() throws Exception
	{
		_core.registerForModuleEvt(this, new CMapAddConceptEvt(), this, "hndlAddConcept", 17);
		_core.registerForModuleEvt(this, new CMapDeselectAllEntitiesEvt(), this, "hndlDeselectAll", 17);
		_core.registerForModuleEvt(this, new CMapStopTextEditNodeEvt(), this, "hndlStopTextEdit", 17);
		_core.registerForModuleEvt(this, new CMapSelectEntityEvt(), this, "hndlSelectEntity", 17);
		_core.registerForModuleEvt(this, new CMapSelectVectorOfEntitiesEvt(), this, "hndlSelectVectorOfEntities", 17);
		_core.registerForModuleEvt(this, new CMapModifyEntityTextEvt(), this, "hndlModifyText", 17);
		_core.registerForModuleEvt(this, new CMapCenterViewPortEvt(), this, "hndlCenterViewPort", 17);
	}

	public void initCompleted()
	{
		try {
			_core.postModuleEvt(new AddProfilePanelEvt(this, _prefsPanel, _i18N.getString("EditPref_Panel_Title"), 10));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean okToTerminate() { return true; }

	public void preliminaryCleanup() throws Exception {}

	public void finalCleanup() {}

	public String getName() { return "Cmap Edit Module"; }

	public String getVersion() { return "1.0"; }

	public String getDescription() { return "This module edits the maps of the map windows."; }

	public String getAuthorAddress() { return "module.author@mail.example"; }
}
