package nlk.linkvalidator;

import core.base.Core;
import core.base.Module;
import core.util.EventSynchronizer;

import nlk.base.ConceptMap;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;

/** Saves the maps whose links were fixed, through the resource manager. */
public class MapSaver extends Thread {
	protected LinksWorkShop _wkShop;

	protected Module _module;

	protected Core _core;

	public MapSaver(LinksWorkShop wkShop, Module module, Core core) {
		super("Map saver");
		_wkShop = wkShop;
		_module = module;
		_core = core;
		wkShop.hire(this);
	}

	public void run() {
		try {
			// A map is saved only when it is not queued again. A map queued once per fixed link is
			// written once, with all its fixes.
			for (ConceptMap cm; (cm = _wkShop._mapsToSave.take()) != LinksWorkShop.END_MAP && !_wkShop._cancelled;)
				if (!_wkShop._mapsToSave.contains(cm)) // else saved when its turn comes again
					synchronized (_wkShop._rmLock) {
						Exception x = save(_core, _module, cm);
						// A failed save is only printed; the next map is still saved.
						if (x != null)
							x.printStackTrace();
					}
		} catch (InterruptedException e) {
			// cancelled
		}
	}

	/** @return the exception of the resource manager, null when the map was saved */
	static Exception save(Core core, Module module, ConceptMap cm) {
		try {
			EventSynchronizer es = new EventSynchronizer(core, module);
			es.addEventToPost(new SaveResourceEvt(module, cm));
			es.addExpectedReplyEvent(new SaveResourceRepEvt());
			es.go(0L, 17);
			// A null exception in the reply means the map was written.
			return ((SaveResourceRepEvt) es.getReplyEvent())._exception;
		} catch (Exception e) {
			return e;
		}
	}
}
