package core.util;

import core.base.CoreWnd;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * A dialog showing that work is going on: two lines of message, a moving progress bar and, if
 * asked for, a Cancel button. The working thread shows it with showDialog, which returns at once,
 * and disposes it when done.
 */
public class CoreProgressDialog extends JDialog {
	/** Buttons: a Cancel button. */
	public static final int CANCEL_BUTTON = 1;

	protected JLabel _upperMessage = new JLabel();

	protected JLabel _lowerMessage = new JLabel();

	protected JProgressBar _progressBar = new JProgressBar();

	protected Vector<ActionListener> _cancelListeners = new Vector<ActionListener>();

	/**
	 * Volatile: set on the Swing thread by Cancel, read by the working thread through checkAbort.
	 */
	protected volatile boolean _aborted = false;

	protected volatile boolean _disposed = false;

	/**
	 * 0 means never shown; dispose then closes it at once.
	 */
	protected volatile long _shownAt = 0;

	protected long _minDisplayMillis = 0;

	protected Timer _showTimer;

	public CoreProgressDialog(String title, String upperMessage, String lowerMessage, int buttons, boolean modal) {
		this(title, upperMessage, lowerMessage, buttons, null, modal);
	}

	/**
	 * @param buttons CANCEL_BUTTON for a Cancel button, 0 for none
	 * @param owner the window it belongs to, may be null
	 * @param modal whether it blocks the input to its owner while shown
	 */
	public CoreProgressDialog(String title, String upperMessage, String lowerMessage, int buttons, CoreWnd owner, boolean modal) {
		super(owner, title, modal);
		// Closing from the title bar does nothing; only dispose closes it, so the working thread
		// decides when it ends.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		_upperMessage.setText(upperMessage);
		_lowerMessage.setText(lowerMessage);
		_progressBar.setIndeterminate(true);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(_upperMessage, BorderLayout.NORTH);
		panel.add(_progressBar, BorderLayout.CENTER);
		panel.add(_lowerMessage, BorderLayout.SOUTH);
		getContentPane().add(panel, BorderLayout.CENTER);
		if (buttons == CANCEL_BUTTON) {
			JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
			cancel.addActionListener(e -> cancel(e, cancel));
			JPanel buttonPanel = new JPanel();
			buttonPanel.add(cancel);
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		}
	}

	private void cancel(ActionEvent e, JButton cancel) {
		// Set before the listeners run, so checkAbort already returns true inside them.
		_aborted = true;
		// A disabled button fires no further actions, so the listeners run once.
		cancel.setEnabled(false);
		// Iterates over a copy, so a listener may add listeners while this loop runs.
		for (ActionListener l : _cancelListeners.toArray(new ActionListener[0]))
			l.actionPerformed(e);
	}

	/** The listener is called on the Swing thread when Cancel is pressed. */
	public void addCancelActionListener(ActionListener listener) {
		_cancelListeners.add(listener);
	}

	/** @return whether Cancel was pressed */
	public boolean checkAbort() {
		return _aborted;
	}

	public void showDialog(int delay, boolean progressBar) {
		showDialog(delay, progressBar, 0);
	}

	/**
	 * Shows it after delay seconds, unless disposed before; returns at once.
	 *
	 * @param progressBar whether the moving bar shows
	 * @param minDisplay once shown, it stays at least this many seconds, so it does not just flash
	 */
	public void showDialog(int delay, boolean progressBar, int minDisplay) {
		// Kept as a long in milliseconds.
		_minDisplayMillis = minDisplay * 1000L;
		// The timer fires on the Swing thread; a delay of 0 still waits until the events already
		// queued are handled.
		_showTimer = new Timer(delay * 1000, e -> {
			// Disposed before the delay passed: it never shows.
			if (_disposed)
				return;
			_progressBar.setVisible(progressBar);
			// Packed after the bar is shown or hidden, so the size fits either way.
			pack();
			setLocationRelativeTo(getOwner());
			// Set before setVisible: for a modal dialog setVisible blocks until it closes, so
			// setting it after would leave 0.
			_shownAt = System.currentTimeMillis();
			setVisible(true);
		});
		_showTimer.setRepeats(false);
		_showTimer.start();
	}

	public void updateUpperMessage(String message) {
		// Queued to the Swing thread, so the working thread may call it; pack resizes to the new
		// text.
		SwingUtilities.invokeLater(() -> {
			_upperMessage.setText(message);
			pack();
		});
	}

	public void updateLowerMessage(String message) {
		SwingUtilities.invokeLater(() -> {
			_lowerMessage.setText(message);
			pack();
		});
	}

	/** Closes it; if shown less than the minimum display time, at the end of that time. */
	public void dispose() {
		_disposed = true;
		if (_showTimer != null)
			_showTimer.stop();
		// Example: shown at 1000 ms with a 3000 ms minimum and disposed at 2500 ms leaves 1500 ms.
		long left = _shownAt == 0 ? 0 : _shownAt + _minDisplayMillis - System.currentTimeMillis();
		if (left <= 0) {
			super.dispose();
			return;
		}
		// Calls JDialog.dispose, not this method, which would start another timer.
		Timer t = new Timer((int) left, e -> CoreProgressDialog.super.dispose());
		t.setRepeats(false);
		t.start();
	}
}
