package core.util;

import core.base.CoreWnd;

import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/** Message, confirm and option dialogs, shown on the Swing thread whatever thread asks. */
public class CoreOptionPane {
	/** Message kinds of showMessage. */
	public static final int ERROR_MESSAGE = 1, INFORMATION_MESSAGE = 2;

	protected String _title;

	protected String _message;

	protected CoreWnd _parent;

	/**
	 * The button labels; showMessage returns the index of the one chosen.
	 */
	protected String[] _options;

	protected String _initialOption;

	/** A dialog asking to choose one of the options (buttons); see showMessage(). */
	public CoreOptionPane(String title, String message, CoreWnd parent, String[] options, String initialOption) {
		_title = title;
		_message = message;
		_parent = parent;
		_options = options;
		_initialOption = initialOption;
	}

	/** @return the index of the option chosen, -1 when the dialog was closed */
	public int showMessage() {
		// With options given, DEFAULT_OPTION is overridden: the buttons are the options, and the
		// result is an index into them.
		return SysUtils.runOnSwingThread(() -> JOptionPane.showOptionDialog(_parent, _message, _title,
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, _options, _initialOption));
	}

	/** @return JOptionPane.YES_OPTION (0) or NO_OPTION, or CLOSED_OPTION */
	public static int showConfirmDialog(Container parent, String message) {
		// The title is the look and feel's default dialog title.
		return SysUtils.runOnSwingThread(() -> JOptionPane.showConfirmDialog(parent, message,
				UIManager.getString("OptionPane.titleText"), JOptionPane.YES_NO_OPTION));
	}

	/** @param kind ERROR_MESSAGE or INFORMATION_MESSAGE; others show a plain message */
	public static void showMessage(String title, String message, int kind) {
		// With a null parent, JOptionPane uses its default frame.
		showMessage(null, title, message, kind);
	}

	/** @param kind ERROR_MESSAGE or INFORMATION_MESSAGE; others show a plain message */
	public static void showMessage(CoreWnd parent, String title, Object message, int kind) {
		// These kinds are not JOptionPane's constants: JOptionPane.INFORMATION_MESSAGE is 1, which
		// here means ERROR_MESSAGE, so pass only ERROR_MESSAGE or INFORMATION_MESSAGE.
		int type = kind == ERROR_MESSAGE ? JOptionPane.ERROR_MESSAGE
				: kind == INFORMATION_MESSAGE ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.PLAIN_MESSAGE;
		showMessageDialog(parent, message, title, type);
	}

	/** @param type a JOptionPane message type */
	public static void showMessageDialog(JFrame parent, String message, String title, int type) {
		// The cast picks the private Object overload; without it this method would call itself.
		showMessageDialog(parent, (Object) message, title, type);
	}

	private static void showMessageDialog(JFrame parent, Object message, String title, int type) {
		SysUtils.runOnSwingThread(() -> {
			JOptionPane.showMessageDialog(parent, message, title, type);
			return null;
		});
	}
}
