package nlk.linkvalidator;

import core.base.Core;
import core.base.CoreWnd;
import core.base.Module;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * Shows a run as it goes (links found, checked, broken, fixed) with a Cancel that stops it, and
 * at its end the broken links (search only) or what was fixed and what was not (search and fix);
 * then has the module open the manual fixing window.
 */
public class ProgressWindow extends JFrame {
	protected LinksWorkShop _wkShop;

	protected LinkValidatorMod _module;

	protected boolean _searchOnly;

	protected I18N _i18n = new I18N("nlk.linkvalidator.encodings.LinkValidatorWnd");

	protected JLabel _counts = new JLabel();

	protected JTextArea _report = new JTextArea(_i18n.getString("checking"), 12, 50);

	protected JButton _button = new JButton(_i18n.getString("cancel"));

	/**
	 * The timer fires on the Swing thread every 250 ms, so the counts are read there while the
	 * workers add to them.
	 */
	protected Timer _timer = new Timer(250, e -> update());

	public ProgressWindow(LinksWorkShop wkShop, Core core, Module module, boolean searchOnly) {
		_wkShop = wkShop;
		_module = (LinkValidatorMod) module;
		_searchOnly = searchOnly;
		setTitle(_i18n.getString("progressTitle"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		_report.setEditable(false);
		// Both Cancel and the later Close end in dispose. Interrupting workers that have already
		// ended has no effect.
		_button.addActionListener(e -> dispose());
		add(_counts, BorderLayout.NORTH);
		add(new JScrollPane(_report));
		add(_button, BorderLayout.SOUTH);
		// This first call fills the label before pack, so the window is sized to it.
		update();
		pack();
		_timer.start();
	}

	/** @param wnd the window the run was started from: named in the title, this closes with it */
	public void setCoreWnd(CoreWnd wnd) {
		if (wnd == null)
			return;
		setTitle(getTitle() + " - " + wnd.getTitle());
		wnd.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				dispose();
			}
		});
	}

	protected void update() {
		_counts.setText(_i18n.getString("counts", new Object[] { _wkShop._found.size(), _wkShop._checked.get(),
				_wkShop._broken.size(), _wkShop._fixed.size() }));
		// Until every hired worker has ended, only the counts change.
		if (!_wkShop.isDone())
			return;
		// Stopping the timer keeps the end steps from running again on the next tick.
		_timer.stop();
		_report.setText(_searchOnly ? list("brokenLinks", _wkShop._broken)
				: list("fixedLinks", _wkShop._fixed) + "\n" + list("nonFixedLinks", _wkShop._nonFixed));
		_button.setText(_i18n.getString("close"));
		// The manual fixing window gets the same workshop and its _nonFixed list.
		_module.startManualFixing(_wkShop);
	}

	protected String list(String key, List<ResourceLinkBuilder> links) {
		StringBuilder sb = new StringBuilder(_i18n.getString(key, new Object[] { links.size() }));
		// Iterating a copy keeps a concurrent add from breaking the loop.
		for (ResourceLinkBuilder b : links.toArray(new ResourceLinkBuilder[0]))
			sb.append("\n  ").append(b);
		return sb.toString();
	}

	/** Closing stops the run. */
	public void dispose() {
		_timer.stop();
		// Closing before the end cancels the run, so no window outlives its workers.
		_wkShop.cancelAll();
		super.dispose();
	}
}
