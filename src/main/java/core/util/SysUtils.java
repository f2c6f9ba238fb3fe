package core.util;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JFileChooser;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class SysUtils {
	/**
	 * Guarded by the class lock of the synchronized method.
	 */
	private static boolean _fileChooserMade = false;

	/**
	 * The first JFileChooser made in a program can fail on some platforms (a shell folder error)
	 * where later ones work; this makes and drops one, once, before the callers make theirs.
	 */
	public static synchronized void HandlePossibleJFileChooserBug() {
		if (_fileChooserMade)
			return;
		// Set before the attempt, so a failing first chooser is not tried again.
		_fileChooserMade = true;
		try {
			new JFileChooser();
		} catch (RuntimeException e) {
			// Printed, not thrown, so the callers still go on to make their own.
			e.printStackTrace();
		}
	}

	/**
	 * The key code of a mnemonic as written in the resource bundles: one character ("P") or a
	 * key name ("F1", "DELETE", "VK_P").
	 *
	 * @return the key code, 0 (no mnemonic) for null, an empty string or an unknown name
	 */
	public static int getKeyCode(String key) {
		if (key == null || key.trim().isEmpty())
			return 0;
		String s = key.trim();
		if (s.length() == 1)
			return KeyEvent.getExtendedKeyCodeForChar(Character.toUpperCase(s.charAt(0)));
		if (s.startsWith("VK_"))
			s = s.substring(3);
		KeyStroke ks = KeyStroke.getKeyStroke(s);
		// A string with modifiers such as "ctrl P" gives only its key code; the modifiers are
		// dropped.
		return ks == null ? 0 : ks.getKeyCode();
	}

	/**
	 * The accelerator of a menu item as written in the resource bundles: one character ("P") is
	 * that key with the platform's menu shortcut modifier (Ctrl, or Command on a Mac); anything
	 * else is read as KeyStroke.getKeyStroke reads it ("ctrl shift G", "F5", "DELETE").
	 *
	 * @return null for null, an empty string or a string not understood
	 */
	public static KeyStroke getKeyStroke(String key) {
		if (key == null || key.trim().isEmpty())
			return null;
		String s = key.trim();
		if (s.length() == 1)
			return KeyStroke.getKeyStroke(getKeyCode(s), Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
		return KeyStroke.getKeyStroke(s);
	}

	/**
	 * Runs work on the Swing thread, at once when called there, and waits for its result. What
	 * the work throws is thrown here (a checked exception wrapped in a RuntimeException).
	 */
	public static <T> T runOnSwingThread(Callable<T> work) {
		FutureTask<T> task = new FutureTask<T>(work);
		try {
			// invokeAndWait called from the Swing thread throws an Error, so there the task runs
			// directly.
			if (SwingUtilities.isEventDispatchThread())
				task.run();
			else
				SwingUtilities.invokeAndWait(task);
			// The task catches what the work throws; get rethrows it inside an ExecutionException.
			return task.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			if (e.getCause() instanceof Error)
				throw (Error) e.getCause();
			throw new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) { // not thrown: the task keeps what the work throws
			throw new RuntimeException(e);
		}
	}
}
