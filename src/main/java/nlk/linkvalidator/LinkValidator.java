/*
 * A worker thread that takes builders from the workshop's check queue until it gets END or the run
 * is cancelled. For each one it asks the module for a reader and counts the check. A link whose
 * target returns no reader, or an exception, goes to both the broken list and the fix queue.
 */
package nlk.linkvalidator;

import core.base.Core;
import core.base.Module;

import nlk.event.resourceManager.GetResourceReaderRepEvt;

/** Checks the local links: a link is broken when the resource it points at can not be found. */
public class LinkValidator extends Thread {
	protected LinksWorkShop _wkShop;

	protected LinkValidatorMod _module;

	public LinkValidator(LinksWorkShop wkShop, Module module, Core core) {
		super("Link validator");
		_wkShop = wkShop;
		_module = (LinkValidatorMod) module;
		wkShop.hire(this);
	}

	public void run() {
		try {
			for (ResourceLinkBuilder b; (b = _wkShop._linksToCheck.take()) != LinksWorkShop.END && !_wkShop._cancelled;) {
				GetResourceReaderRepEvt rep;
				// Shares _rmLock with LinksFinder's reads, so only one resource-manager request is
				// in flight at a time.
				synchronized (_wkShop._rmLock) {
					rep = _module.getResourceReaderRep(b);
				}
				_wkShop._checked.incrementAndGet();
				if (rep == null || rep._exception != null) {
					_wkShop._broken.add(b);
					_wkShop._linksToFix.add(b);
				}
			}
			// Passes END on to the fix queue's consumer; an interrupt ends the loop without doing
			// so.
			_wkShop._linksToFix.add(LinksWorkShop.END);
		} catch (InterruptedException e) {
			// cancelled
		}
	}
}
