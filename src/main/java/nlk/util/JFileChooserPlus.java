package nlk.util;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFileChooser;

import core.util.SysUtils;

/**
 * A file chooser that may be shown from any thread: the dialog runs on the Swing thread and the
 * caller waits for the answer. Subclasses that listen to their own property changes get them in
 * propertyChange.
 */
public class JFileChooserPlus extends JFileChooser implements PropertyChangeListener {
	/**
	 * Each of these returns what the chooser returns, one of JFileChooser's approve, cancel or
	 * error options.
	 */
	public static int showDialog_onSwingThread(final JFileChooser chooser, final Component parent, final String approveText) {
		return SysUtils.runOnSwingThread(() -> chooser.showDialog(parent, approveText));
	}

	public static int showOpenDialog_onSwingThread(final JFileChooser chooser, final Component parent) {
		return SysUtils.runOnSwingThread(() -> chooser.showOpenDialog(parent));
	}

	public static int showSaveDialog_onSwingThread(final JFileChooser chooser, final Component parent) {
		return SysUtils.runOnSwingThread(() -> chooser.showSaveDialog(parent));
	}

	/**
	 * Does nothing here; a subclass that registers itself as a listener overrides it.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
	}
}
