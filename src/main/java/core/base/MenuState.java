package core.base;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The menu items of one window or popup with their enable votes and check-box states. An item
 * is enabled while every vote cast for it is true. Votes and states are kept by spec, so they
 * outlive a rebuild of the menus.
 */
class MenuState {
	/**
	 * Items of the current build only; cleared on a rebuild while votes and states stay.
	 */
	private final Map<String, JMenuItem> _items = new HashMap<String, JMenuItem>();

	private final Map<String, Map<Module, Boolean>> _votes = new HashMap<String, Map<Module, Boolean>>();

	private final Map<String, Boolean> _states = new HashMap<String, Boolean>();

	/** Adds voters with their first votes; a voter that already voted keeps its vote. */
	void addVoters(Map<String, Map<Module, Boolean>> voters) {
		for (Map.Entry<String, Map<Module, Boolean>> e : voters.entrySet()) {
			// The lock is taken for each spec and released before update, which takes it again
			// when it runs.
			synchronized (this) {
				Map<Module, Boolean> votes = _votes.computeIfAbsent(e.getKey(), s -> new HashMap<Module, Boolean>());
				for (Map.Entry<Module, Boolean> v : e.getValue().entrySet())
					votes.putIfAbsent(v.getKey(), v.getValue());
			}
			update(e.getKey());
		}
	}

	void setVote(Module module, String spec, boolean vote) {
		synchronized (this) {
			_votes.computeIfAbsent(spec, s -> new HashMap<Module, Boolean>()).put(module, vote);
		}
		update(spec);
	}

	/** @return the module's vote, true when it never voted */
	synchronized boolean getVote(Module module, String spec) {
		Map<Module, Boolean> votes = _votes.get(spec);
		// A missing vote counts as true.
		return votes == null || !Boolean.FALSE.equals(votes.get(module));
	}

	void setState(String spec, boolean state) {
		synchronized (this) {
			_states.put(spec, state);
		}
		update(spec);
	}

	synchronized boolean getState(String spec) {
		// A spec with no state reads as false.
		return Boolean.TRUE.equals(_states.get(spec));
	}

	synchronized void clearItems() {
		_items.clear();
	}

	/** Records a new item; initialState (null: not a check box) is used when the spec has no state yet. */
	void putItem(String spec, JMenuItem item, Boolean initialState) {
		synchronized (this) {
			_items.put(spec, item);
			// A state set earlier, by a click or setMenuItemState, wins over the spec's first
			// state.
			if (initialState != null)
				_states.putIfAbsent(spec, initialState);
		}
		update(spec);
	}

	/** Shows the item's current enabling and state, on the Swing thread. */
	private void update(String spec) {
		// Values are read when the task runs, so a queued update shows the latest votes and state,
		// not those at the time of the call.
		Runnable r = () -> {
			JMenuItem item;
			boolean enabled, state;
			synchronized (this) {
				item = _items.get(spec);
				Map<Module, Boolean> votes = _votes.get(spec);
				// One false vote disables the item; with no votes it is enabled.
				enabled = votes == null || !votes.containsValue(Boolean.FALSE);
				state = getState(spec);
			}
			// Without an item the vote or state is only kept; putItem shows it when the item is
			// built.
			if (item == null)
				return;
			item.setEnabled(enabled);
			if (item instanceof JCheckBoxMenuItem)
				item.setSelected(state);
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
