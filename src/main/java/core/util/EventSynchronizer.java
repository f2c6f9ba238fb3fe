package core.util;

import core.base.Core;
import core.base.Module;
import core.event.ModuleEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;

import java.util.Vector;

/**
 * Posts events and waits for the replies: events of the expected classes that handlers post
 * back through Core while it waits, in any thread.
 */
public class EventSynchronizer {
	protected Core _core;

	protected Module _module;

	protected Vector<ModuleEvt> _eventsToPost = new Vector<ModuleEvt>();

	protected Vector<ModuleEvt> _expectedReplies = new Vector<ModuleEvt>();

	/**
	 * Final because it is the lock and monitor that go and ReplyCatcher share.
	 */
	protected final Vector<ModuleEvt> _replies = new Vector<ModuleEvt>();

	protected int _nrExpectedReplies = 1;

	protected int _timeout = -1;

	protected boolean _exactReplyMatch = true;

	/** @param module the module on whose behalf it posts and waits */
	public EventSynchronizer(Core core, Module module) throws InvalidParameterXcp {
		if (core == null || module == null)
			throw new InvalidParameterXcp("EventSynchronizer needs a Core and a Module");
		_core = core;
		_module = module;
	}

	public void addEventToPost(ModuleEvt evt) {
		_eventsToPost.add(evt);
	}

	/** A reply is an event of evt's class (or of a subclass, see setExactReplyMatch). */
	public void addExpectedReplyEvent(ModuleEvt evt) {
		_expectedReplies.add(evt);
	}

	/** go returns when this many replies came (1 unless set). */
	public void setNrExpectedReplies(int nr) {
		_nrExpectedReplies = nr;
	}

	/** @param timeout the longest go waits for the replies, in milliseconds; -1 (the default) waits without limit */
	public void setTimeout(int timeout) {
		_timeout = timeout;
	}

	/** @param exact true (the default): a reply is of an expected class itself; false: or of a subclass */
	public void setExactReplyMatch(boolean exact) {
		_exactReplyMatch = exact;
	}

	/**
	 * After delay milliseconds, posts the events in this thread, then waits until the expected
	 * number of replies came or the timeout passed. Failed handlers of the posted events are printed.
	 *
	 * @param priority the priority its reply handler is registered with
	 */
	public void go(long delay, int priority) {
		// A fresh catcher on each call, so unregistering removes only this call's handlers.
		ReplyCatcher catcher = new ReplyCatcher();
		try {
			if (delay > 0)
				Thread.sleep(delay);
			// Registered before posting, so a reply posted at once, during postModuleEvt, is not
			// missed.
			for (ModuleEvt reply : _expectedReplies)
				_core.registerForModuleEvt(_module, reply, catcher, "hndlReply", priority);
			for (ModuleEvt evt : _eventsToPost)
				try {
					_core.postModuleEvt(evt);
				} catch (EvtHandlersFailedXcp | InvalidParameterXcp e) {
					e.printStackTrace();
				}
			// Unused when _timeout is negative.
			long end = System.currentTimeMillis() + _timeout;
			synchronized (_replies) {
				// The count is checked under the lock, so replies that came before the wait count;
				// the loop also covers spurious wakeups.
				while (_replies.size() < _nrExpectedReplies) {
					long left = end - System.currentTimeMillis();
					if (_timeout < 0)
						_replies.wait();
					else if (left > 0)
						_replies.wait(left);
					else
						break;
				}
			}
		} catch (InterruptedException e) {
			// The interrupt status is kept; go returns with the replies that came so far.
			Thread.currentThread().interrupt();
		} finally {
			// Also after a timeout or an interrupt, so no handler stays registered.
			_core.unregisterForModuleEvt(catcher);
		}
	}

	/** @return the first reply that came */
	public ModuleEvt getReplyEvent() throws NoReplyEvtXcp {
		synchronized (_replies) {
			if (_replies.isEmpty())
				throw new NoReplyEvtXcp("No reply came");
			return _replies.firstElement();
		}
	}

	/**
	 * It is registered once for each expected reply event.
	 */
	protected class ReplyCatcher {
		public void hndlReply(ModuleEvt evt) {
			synchronized (_replies) {
				if (_replies.contains(evt))
					return; // already taken as a reply to another expected class
				for (ModuleEvt expected : _expectedReplies)
					if (_exactReplyMatch ? expected.getClass() == evt.getClass() : expected.getClass().isInstance(evt)) {
						_replies.add(evt);
						// Wakes go to count the replies again.
						_replies.notifyAll();
						return;
					}
			}
		}
	}
}
