package nlk.linkvalidator;

import core.base.Module;

import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import nlk.base.ConceptMap;

/**
 * The shared state of one run: the queues between the workers (LinksFinder puts the local links
 * and the URLs to check; LinkValidator the broken local links to fix; LinksFixer the maps to
 * save), what they found, and their counts. Each queue's producer ends it with END (END_MAP).
 */
public class LinksWorkShop {
	/**
	 * END and END_MAP are compared by identity. END wraps no link, so none of its link getters may
	 * be called.
	 */
	static final ResourceLinkBuilder END = new ResourceLinkBuilder(null);

	static final ConceptMap END_MAP = new ConceptMap();

	/** Held while a worker asks the resource manager: replies of one class reach every waiting EventSynchronizer. */
	protected final Object _rmLock = new Object();

	/**
	 * The queues are unbounded, so a producer's add never blocks.
	 */
	protected final BlockingQueue<ResourceLinkBuilder> _linksToCheck = new LinkedBlockingQueue<ResourceLinkBuilder>(),
			_urlsToCheck = new LinkedBlockingQueue<ResourceLinkBuilder>(), _linksToFix = new LinkedBlockingQueue<ResourceLinkBuilder>();

	protected final BlockingQueue<ConceptMap> _mapsToSave = new LinkedBlockingQueue<ConceptMap>();

	/**
	 * These are Vectors because workers add to them while the progress window reads their sizes.
	 */
	protected final Vector<ResourceLinkBuilder> _found = new Vector<ResourceLinkBuilder>(), _broken = new Vector<ResourceLinkBuilder>(),
			_fixed = new Vector<ResourceLinkBuilder>(), _nonFixed = new Vector<ResourceLinkBuilder>();

	protected final AtomicInteger _checked = new AtomicInteger();

	protected final Vector<Thread> _workers = new Vector<Thread>();

	/**
	 * This is volatile so that workers see cancelAll's flag without a lock. They test it after
	 * each take.
	 */
	protected volatile boolean _cancelled;

	/** @param module the module of the run */
	public LinksWorkShop(Module module) {
	}

	/**
	 * Workers hire themselves in their constructors. With none hired, isDone is true.
	 */
	void hire(Thread worker) {
		_workers.add(worker);
	}

	/** @return true when every worker hired has ended (one not started yet counts as working) */
	boolean isDone() {
		// Iterating a copy keeps a hire made meanwhile from breaking the loop.
		for (Thread t : _workers.toArray(new Thread[0]))
			if (t.getState() != Thread.State.TERMINATED)
				return false;
		return true;
	}

	/** Stops every worker. */
	public void cancelAll() {
		// The flag is set before interrupting, so a worker woken by the interrupt already sees it.
		_cancelled = true;
		for (Thread t : _workers.toArray(new Thread[0]))
			t.interrupt();
	}

	/** @return the broken links left for fixing by hand */
	public Vector<ResourceLinkBuilder> getNonFixedLinks() {
		return _nonFixed;
	}
}
