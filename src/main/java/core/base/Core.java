package core.base;

import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.event.PopupOpeningEvt;
import core.event.WndClosedEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidModuleNameXcp;
import core.exception.InvalidParameterXcp;
import core.exception.InvalidWndTypeXcp;
import core.util.SysUtils;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The framework the modules plug into.
 * <p>
 * Start: {@link #Core(Object)} with the application settings, {@link #registerWndType} for each
 * window type, {@link #addModule} for each module in load order, then {@link #initModules} runs
 * their life cycle; {@link #createWnd} opens windows. {@link #exit} ends the program: it is called
 * when the last window is destroyed, and File/Exit handlers call it.
 * <p>
 * Events: a registration names a prototype event and a handler method, found by name on the
 * handler object, taking one parameter the prototype's class can be passed as. A posted event
 * reaches the registrations whose prototype it is an instance of, highest priority first (equal
 * priorities in the order registered), in the poster's thread.
 * <p>
 * Menus: a spec such as "File/Export/ExportCXL" is a path of keys; the spec without its last
 * key names the menu it is in (a menu nobody added is titled with its key and comes last).
 * Siblings are ordered by their params' order; a spec added with MenuSeparatorParams is a
 * separator. Window menu bars and popups are built from the specs of their type. Choosing an
 * item posts a MenuItemChosenEvt to the handlers of that type and spec on a new thread.
 */
public class Core {
	/**
	 * Handler key for module events; window and popup keys are WND or POPUP, then "|" and the
	 * type, and for menu items also "|" and the spec.
	 */
	protected static final String MODULE_EVTS = "module";

	protected static final String WND = "wnd";

	protected static final String POPUP = "popup";

	protected Object _appSettings;

	protected final Vector<Module> _modules = new Vector<Module>();

	/**
	 * Guarded by synchronizing on the map itself.
	 */
	protected final Map<String, Class<? extends CoreWnd>> _wndTypes = new HashMap<String, Class<? extends CoreWnd>>();

	/**
	 * Steps that check and then change it (destroyWnd, exit) hold its lock, so the "last window"
	 * test and the removal happen together.
	 */
	protected final Vector<CoreWnd> _wndInstances = new Vector<CoreWnd>();

	/** Menu specs by container kind (WND, POPUP), then type: spec -> params, in the order added. */
	protected final Map<String, Map<String, Map<String, MenuElementParams>>> _menus = new HashMap<String, Map<String, Map<String, MenuElementParams>>>();

	/** Enable voters by container kind, then type: spec -> module -> first vote. */
	protected final Map<String, Map<String, Map<String, Map<Module, Boolean>>>> _voters = new HashMap<String, Map<String, Map<String, Map<Module, Boolean>>>>();

	/** Handlers by key (module events; a window or popup type; a type and menu spec), in calling order. */
	protected final Map<String, List<Handler>> _handlers = new HashMap<String, List<Handler>>();

	/** Run by exit once every module agreed to end, before their cleanup. */
	protected Runnable _exitHook;

	/**
	 * One registration: the prototype's class decides which events reach it, and the method was
	 * picked for that class.
	 */
	protected static class Handler {
		final ModuleEvt _prototype;

		final Object _target;

		final Method _method;

		final int _priority;

		Handler(ModuleEvt prototype, Object target, Method method, int priority) {
			_prototype = prototype;
			_target = target;
			_method = method;
			_priority = priority;
		}
	}

	/** @param appSettings the object getAppSettings returns */
	public Core(Object appSettings) {
		_appSettings = appSettings;
	}

	public Object getAppSettings() {
		return _appSettings;
	}

	// ---------------------------------------------------------------- modules and life cycle

	public void addModule(Module module) {
		_modules.add(module);
	}

	/**
	 * Runs the life cycle of the added modules, each phase for all of them before the next one.
	 * An exception stops it and is thrown.
	 */
	public void initModules() throws Exception {
		// A snapshot, so a module added while the phases run gets none of them.
		Module[] modules = _modules.toArray(new Module[0]);
		for (Module m : modules)
			m.initialize(this);
		for (Module m : modules)
			m.registerDSTypes();
		for (Module m : modules)
			m.registerPopupTypes();
		for (Module m : modules)
			m.addDSInstances();
		for (Module m : modules)
			m.getFromCore();
		for (Module m : modules)
			m.addMenus();
		for (Module m : modules)
			m.addEvtHandlers();
		for (Module m : modules)
			m.initCompleted();
	}

	/** @param hook run by exit once every module agreed to end, before their cleanup (e.g. saving the settings) */
	public void setExitHook(Runnable hook) {
		_exitHook = hook;
	}

	/**
	 * Asks every module whether it may end; if all agree, runs the exit hook, cleans them up
	 * (preliminaryCleanup for all, then finalCleanup for all; a failing one is printed) and
	 * disposes all windows.
	 *
	 * @return false when a module refused, and nothing was done
	 */
	public boolean exit() {
		// Every module is asked before anything ends; the first refusal returns with no hook, no
		// cleanup and no window touched.
		Module[] modules = _modules.toArray(new Module[0]);
		for (Module m : modules)
			if (!m.okToTerminate())
				return false;
		// A failing hook is printed and the cleanup goes on.
		if (_exitHook != null)
			try {
				_exitHook.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		// Catches Exception because preliminaryCleanup declares it; finalCleanup declares none, so
		// only RuntimeException is caught there.
		for (Module m : modules)
			try {
				m.preliminaryCleanup();
			} catch (Exception e) {
				e.printStackTrace();
			}
		for (Module m : modules)
			try {
				m.finalCleanup();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		CoreWnd[] wnds;
		// Cleared under the lock, so a destroyWnd arriving during the disposal finds no window and
		// does not call exit again.
		synchronized (_wndInstances) {
			wnds = _wndInstances.toArray(new CoreWnd[0]);
			_wndInstances.clear();
		}
		for (CoreWnd w : wnds)
			SysUtils.runOnSwingThread(() -> {
				w.dispose();
				return null;
			});
		return true;
	}

	/** @param name a module's class name or its getName() */
	public Module getModule(String name) throws InvalidModuleNameXcp {
		for (Module m : _modules.toArray(new Module[0]))
			if (m.getClass().getName().equals(name) || name.equals(m.getName()))
				return m;
		throw new InvalidModuleNameXcp("No module named " + name);
	}

	// ---------------------------------------------------------------- events

	public void registerForModuleEvt(Module module, ModuleEvt evt, Object handler, String methodName, int priority) {
		register(MODULE_EVTS, evt, handler, methodName, priority);
	}

	/** Removes every module event registration of the handler. */
	public void unregisterForModuleEvt(Object handler) {
		synchronized (_handlers) {
			List<Handler> handlers = _handlers.get(MODULE_EVTS);
			if (handlers != null)
				handlers.removeIf(h -> h._target == handler);
		}
	}

	/**
	 * Runs, in this thread, every handler registered for a prototype evt is an instance of. When
	 * any of them throws, the others still run and then EvtHandlersFailedXcp is thrown.
	 */
	public void postModuleEvt(ModuleEvt evt) throws EvtHandlersFailedXcp, InvalidParameterXcp {
		if (evt == null)
			throw new InvalidParameterXcp("postModuleEvt: null event");
		fire(MODULE_EVTS, evt);
	}

	public void registerForWndEvt(Module module, String wndType, WndClosedEvt evt, Module handler, String methodName, int priority) {
		register(WND + "|" + wndType, evt, handler, methodName, priority);
	}

	public void registerForPopupEvt(Module module, String popupType, PopupOpeningEvt evt, Module handler, String methodName, int priority) {
		register(POPUP + "|" + popupType, evt, handler, methodName, priority);
	}

	public void registerForWndMenuItemEvt(Module module, String wndType, String menuSpec, MenuItemChosenEvt evt, Module handler, String methodName, int priority) {
		register(WND + "|" + wndType + "|" + menuSpec, evt, handler, methodName, priority);
	}

	public void registerForPopupMenuItemEvt(Module module, String popupType, String menuSpec, MenuItemChosenEvt evt, Module handler, String methodName, int priority) {
		register(POPUP + "|" + popupType + "|" + menuSpec, evt, handler, methodName, priority);
	}

	protected void register(String key, ModuleEvt prototype, Object target, String methodName, int priority) {
		// The method is looked up here, so a wrong name or parameter fails at registration, not
		// when an event is posted.
		Method method = findHandlerMethod(target.getClass(), methodName, prototype.getClass());
		if (method == null)
			throw new IllegalArgumentException(target.getClass().getName() + " has no method " + methodName + "("
					+ prototype.getClass().getName() + ")");
		synchronized (_handlers) {
			List<Handler> handlers = _handlers.computeIfAbsent(key, k -> new ArrayList<Handler>());
			handlers.add(new Handler(prototype, target, method, priority));
			// Highest priority first. List.sort is stable: priorities registered as 5, 10, 5 run
			// as 10, then the first 5, then the second.
			handlers.sort((a, b) -> Integer.compare(b._priority, a._priority)); // stable: equal ones keep their order
		}
	}

	/** @return the method of that name with the most specific one parameter evtClass can be passed as */
	protected static Method findHandlerMethod(Class<?> c, String name, Class<?> evtClass) {
		Method found = null;
		// Walks the class and its superclasses only; methods declared only in interfaces are not
		// found. Private methods count, hence setAccessible below.
		for (Class<?> k = c; k != null; k = k.getSuperclass())
			for (Method m : k.getDeclaredMethods()) {
				if (!m.getName().equals(name) || m.getParameterCount() != 1)
					continue;
				Class<?> p = m.getParameterTypes()[0];
				// A more specific parameter replaces the one found. With handle(ModuleEvt) and
				// handle(MenuItemEvt), a MenuItemChosenEvt prototype picks handle(MenuItemEvt).
				// With equal parameters the subclass's method, met first, stays.
				if (p.isAssignableFrom(evtClass)
						&& (found == null || (p != found.getParameterTypes()[0] && found.getParameterTypes()[0].isAssignableFrom(p))))
					found = m;
			}
		if (found != null)
			found.setAccessible(true);
		return found;
	}

	protected void fire(String key, ModuleEvt evt) throws EvtHandlersFailedXcp {
		List<Handler> handlers;
		synchronized (_handlers) {
			List<Handler> l = _handlers.get(key);
			if (l == null)
				return;
			// The handlers run on a copy outside the lock, so they may register or unregister; the
			// change applies from the next post.
			handlers = new ArrayList<Handler>(l);
		}
		EvtHandlersFailedXcp failed = null;
		for (Handler h : handlers) {
			// Events not of the prototype's class are skipped, so one key can hold handlers for
			// different event classes.
			if (!h._prototype.getClass().isInstance(evt))
				continue;
			try {
				h._method.invoke(h._target, evt);
			} catch (InvocationTargetException | IllegalAccessException e) {
				// The first failure becomes the cause; later ones are added as suppressed.
				Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
				if (failed == null) {
					failed = new EvtHandlersFailedXcp("Handlers failed on " + evt.getClass().getName());
					failed.initCause(cause);
				} else
					failed.addSuppressed(cause);
			}
		}
		if (failed != null)
			throw failed;
	}

	// ---------------------------------------------------------------- windows

	/** Window type wndType is made by cls's constructor (Core), or else its no-argument one. */
	public void registerWndType(String wndType, Class<? extends CoreWnd> cls) {
		// Registering a type again replaces its class; windows already made keep their type name.
		synchronized (_wndTypes) {
			_wndTypes.put(wndType, cls);
		}
	}

	/**
	 * Makes a window of the type (on the Swing thread), with its menu bar; closing it destroys it.
	 */
	public CoreWnd createWnd(String wndType, boolean visible) throws InvalidWndTypeXcp {
		Class<? extends CoreWnd> cls;
		synchronized (_wndTypes) {
			cls = _wndTypes.get(wndType);
		}
		if (cls == null)
			throw new InvalidWndTypeXcp("Unknown window type " + wndType);
		return SysUtils.runOnSwingThread(() -> {
			CoreWnd w;
			try {
				// getConstructor finds only public constructors.
				w = cls.getConstructor(Core.class).newInstance(this);
			} catch (NoSuchMethodException e) {
				w = cls.getConstructor().newInstance();
			}
			CoreWnd wnd = w;
			// Set even when the constructor took the Core, and for no-argument constructors.
			wnd._core = this;
			wnd._wndType = wndType;
			// Voters go in before the menu bar is built, so each item starts with the enabling of
			// the first votes.
			wnd._menuState.addVoters(votersOf(WND, wndType));
			wnd.setJMenuBar(buildMenuBar(wnd));
			// Closing must go through destroyWnd, which can keep the window open: it is the last
			// one and a module refuses to end.
			wnd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			wnd.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					destroyWnd(wnd);
				}
			});
			// Listed only after its menu bar is built.
			_wndInstances.add(wnd);
			if (visible)
				wnd.setVisible(true);
			return wnd;
		});
	}

	/**
	 * Disposes the window and posts WndClosedEvt to the handlers of its type. Destroying the last
	 * window exits instead (see exit), and does nothing when a module refuses to end.
	 */
	public void destroyWnd(CoreWnd wnd) {
		boolean last;
		synchronized (_wndInstances) {
			if (!_wndInstances.contains(wnd))
				return;
			// The last window stays listed: exit disposes it, and if exit is refused it stays open
			// and listed.
			last = _wndInstances.size() == 1;
			if (!last)
				_wndInstances.remove(wnd);
		}
		if (last) {
			exit();
			return;
		}
		// WndClosedEvt is posted after the disposal, in the caller's thread. A handler failure is
		// printed only.
		SysUtils.runOnSwingThread(() -> {
			wnd.dispose();
			return null;
		});
		WndClosedEvt evt = new WndClosedEvt();
		evt._coreWnd = wnd;
		try {
			fire(WND + "|" + wnd._wndType, evt);
		} catch (EvtHandlersFailedXcp e) {
			e.printStackTrace();
		}
	}

	public Enumeration<CoreWnd> getAllWndInstances(String wndType) throws InvalidWndTypeXcp {
		synchronized (_wndTypes) {
			if (!_wndTypes.containsKey(wndType))
				throw new InvalidWndTypeXcp("Unknown window type " + wndType);
		}
		// A copy: later window changes do not show in the enumeration.
		return new Vector<CoreWnd>(wndsOfType(wndType)).elements();
	}

	protected List<CoreWnd> wndsOfType(String wndType) {
		List<CoreWnd> wnds = new ArrayList<CoreWnd>();
		synchronized (_wndInstances) {
			for (CoreWnd w : _wndInstances)
				if (wndType.equals(w._wndType))
					wnds.add(w);
		}
		return wnds;
	}

	// ---------------------------------------------------------------- menus and popups

	public void addWndMenu(Module module, String wndType, String menuSpec, MenuParams params) {
		addSpec(WND, wndType, menuSpec, params);
	}

	/** Also takes MenuCheckBoxParams. */
	public void addWndMenuItem(Module module, String wndType, String menuSpec, MenuItemParams params) {
		addSpec(WND, wndType, menuSpec, params);
	}

	public void addWndMenuItem(Module module, String wndType, String menuSpec, MenuSeparatorParams params) {
		addSpec(WND, wndType, menuSpec, params);
	}

	public void addPopupMenu(Module module, String popupType, String menuSpec, MenuParams params) {
		addSpec(POPUP, popupType, menuSpec, params);
	}

	/** Also takes MenuCheckBoxParams. */
	public void addPopupMenuItem(Module module, String popupType, String menuSpec, MenuItemParams params) {
		addSpec(POPUP, popupType, menuSpec, params);
	}

	/** The module votes on the item in every window of the type, starting with vote. */
	public void registerForWndMenuItemEnableVoting(Module module, String wndType, String menuSpec, boolean vote) {
		addVoter(WND, wndType, menuSpec, module, vote);
		// Open windows get only this voter. addVoters keeps a vote the module already cast in a
		// window. New windows get the voter through createWnd.
		Map<String, Map<Module, Boolean>> voter = new HashMap<String, Map<Module, Boolean>>();
		voter.computeIfAbsent(menuSpec, s -> new HashMap<Module, Boolean>()).put(module, vote);
		for (CoreWnd w : wndsOfType(wndType))
			w._menuState.addVoters(voter);
	}

	/** The module votes on the item in each popup of the type, starting with vote. */
	public void registerForPopupMenuItemEnableVoting(Module module, String popupType, String menuSpec, boolean vote) {
		// Only popups opened later get this voter.
		addVoter(POPUP, popupType, menuSpec, module, vote);
	}

	/**
	 * Shows a popup of the type on comp at (x, y) of comp: builds it, posts PopupOpeningEvt to the
	 * handlers of the type in this thread, then shows it.
	 */
	public CorePopup showPopup(String popupType, CoreWnd wnd, Component comp, int x, int y) {
		CorePopup popup = SysUtils.runOnSwingThread(() -> {
			CorePopup p = new CorePopup(popupType, wnd, comp);
			p._menuState.addVoters(votersOf(POPUP, popupType));
			buildMenus(p, POPUP, popupType, p._menuState, p);
			return p;
		});
		PopupOpeningEvt evt = new PopupOpeningEvt();
		evt._corePopup = popup;
		try {
			// Handlers run before the popup shows, so their votes and states appear as it opens. A
			// failure is printed and the popup still shows.
			fire(POPUP + "|" + popupType, evt);
		} catch (EvtHandlersFailedXcp e) {
			e.printStackTrace();
		}
		SysUtils.runOnSwingThread(() -> {
			popup.show(comp, x, y);
			return null;
		});
		return popup;
	}

	protected void addSpec(String kind, String type, String menuSpec, MenuElementParams params) {
		synchronized (_menus) {
			_menus.computeIfAbsent(kind, k -> new HashMap<String, Map<String, MenuElementParams>>())
					.computeIfAbsent(type, t -> new LinkedHashMap<String, MenuElementParams>()).put(menuSpec, params);
		}
		// Open windows rebuild their menu bars later on the Swing thread. Popups need no rebuild,
		// since showPopup builds each one anew.
		if (kind.equals(WND))
			for (CoreWnd w : wndsOfType(type))
				SwingUtilities.invokeLater(() -> {
					w.setJMenuBar(buildMenuBar(w));
					w.validate();
				});
	}

	protected void addVoter(String kind, String type, String menuSpec, Module module, boolean vote) {
		synchronized (_voters) {
			_voters.computeIfAbsent(kind, k -> new HashMap<String, Map<String, Map<Module, Boolean>>>())
					.computeIfAbsent(type, t -> new HashMap<String, Map<Module, Boolean>>())
					.computeIfAbsent(menuSpec, s -> new HashMap<Module, Boolean>()).put(module, vote);
		}
	}

	/** @return a copy of the voters of the type */
	protected Map<String, Map<Module, Boolean>> votersOf(String kind, String type) {
		// Each per-spec map is copied, so a window's votes never change the registrations or
		// another window.
		Map<String, Map<Module, Boolean>> copy = new HashMap<String, Map<Module, Boolean>>();
		synchronized (_voters) {
			Map<String, Map<String, Map<Module, Boolean>>> ofKind = _voters.get(kind);
			if (ofKind != null && ofKind.get(type) != null)
				ofKind.get(type).forEach((spec, votes) -> copy.put(spec, new HashMap<Module, Boolean>(votes)));
		}
		return copy;
	}

	protected JMenuBar buildMenuBar(CoreWnd wnd) {
		JMenuBar menuBar = new JMenuBar();
		buildMenus(menuBar, WND, wnd._wndType, wnd._menuState, wnd);
		return menuBar;
	}

	/** Fills root, a menu bar or a popup, with the menus and items of the type's specs. */
	protected void buildMenus(JComponent root, String kind, String type, MenuState state, Object container) {
		Map<String, MenuElementParams> specs = new LinkedHashMap<String, MenuElementParams>();
		synchronized (_menus) {
			Map<String, Map<String, MenuElementParams>> ofKind = _menus.get(kind);
			if (ofKind != null && ofKind.get(type) != null)
				specs.putAll(ofKind.get(type));
		}
		for (String spec : new ArrayList<String>(specs.keySet()))
			for (int i = spec.indexOf('/'); i >= 0; i = spec.indexOf('/', i + 1)) {
				String parent = spec.substring(0, i);
				specs.putIfAbsent(parent, new MenuParams(parent.substring(parent.lastIndexOf('/') + 1), Integer.MAX_VALUE, 0));
			}
		// The old items are forgotten; votes and states stay, since they are kept by spec.
		state.clearItems();
		addChildren(root, "", specs, kind, type, state, container);
	}

	private void addChildren(JComponent parent, String parentSpec, Map<String, MenuElementParams> specs, String kind,
			String type, MenuState state, Object container) {
		List<String> children = new ArrayList<String>();
		for (String spec : specs.keySet())
			if (spec.substring(0, Math.max(0, spec.lastIndexOf('/'))).equals(parentSpec))
				children.add(spec);
		// Stable sort: equal orders keep their add order. Implied parents were added last with the
		// highest order, so they come last.
		children.sort((a, b) -> Integer.compare(specs.get(a)._order, specs.get(b)._order));
		for (String spec : children) {
			MenuElementParams params = specs.get(spec);
			if (params instanceof MenuSeparatorParams) {
				// A menu bar gets no separators.
				if (!(parent instanceof JMenuBar))
					parent.add(new JPopupMenu.Separator());
				continue;
			}
			JMenuItem item;
			// Only a MenuParams spec gets its children built; specs under an item are never shown.
			// The check-box test must come before the plain-item default.
			if (params instanceof MenuParams)
				item = new JMenu(params._text);
			else if (params instanceof MenuCheckBoxParams)
				item = new JCheckBoxMenuItem(params._text);
			else
				item = new JMenuItem(params._text);
			if (params._mnemonic != 0)
				item.setMnemonic(params._mnemonic);
			parent.add(item);
			if (params instanceof MenuParams)
				addChildren(item, spec, specs, kind, type, state, container);
			else {
				if (((MenuItemParams) params)._accelerator != null)
					item.setAccelerator(((MenuItemParams) params)._accelerator);
				item.addActionListener(e -> {
					// Swing has already toggled the check box, so the state is stored before the
					// handlers run and they read the new value.
					if (item instanceof JCheckBoxMenuItem)
						state.setState(spec, item.isSelected());
					menuItemChosen(kind + "|" + type + "|" + spec, spec, container);
				});
			}
			// Recorded after the listeners are set; putItem applies the spec's current votes and
			// state.
			state.putItem(spec, item, params instanceof MenuCheckBoxParams ? ((MenuCheckBoxParams) params)._state : null);
		}
	}

	/** Posts MenuItemChosenEvt to the item's handlers on a new thread. */
	protected void menuItemChosen(String key, String menuSpec, Object container) {
		MenuItemChosenEvt evt = new MenuItemChosenEvt();
		evt.menuSpec = menuSpec;
		evt.menuContainer = container;
		// A new thread for each choice keeps the handlers off the Swing thread. Two quick choices
		// may run at the same time.
		new Thread(() -> {
			try {
				fire(key, evt);
			} catch (EvtHandlersFailedXcp e) {
				e.printStackTrace();
			}
		}, "MenuItemChosen " + menuSpec).start();
	}
}
