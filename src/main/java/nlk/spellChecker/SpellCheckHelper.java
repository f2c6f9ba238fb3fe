/*
 * Runs jmyspell's SpellChecker over a SpellCheckable with the options of SpellCheckerMod, and
 * spellingError is called for each word the dictionary lacks. For each such word it fills a modal
 * dialog on the Swing thread and shows it. The button that hides the dialog leaves its key in
 * _answer, which then decides what happens to the SpellCheckable or the checker. The dialog is
 * built at the first error and reused for later ones, and check disposes of it when the walk ends.
 * startChecking always comes before the walk, and endChecking always follows it, even when the
 * walk throws.
 */
package nlk.spellChecker;

import core.util.CoreOptionPane;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.dts.spell.SpellChecker;
import org.dts.spell.dictionary.SpellDictionary;
import org.dts.spell.event.SpellCheckAdapter;
import org.dts.spell.event.SpellCheckEvent;

/**
 * The spelling dialog: jmyspell's SpellChecker walks the words of a SpellCheckable, with the
 * options of SpellCheckerMod, and for each word not in the dictionary the dialog shows it in its
 * context with the suggestions: Replace, Ignore, Ignore All, Add (to the personal list) or Cancel.
 */
public class SpellCheckHelper extends SpellCheckAdapter {
	/**
	 * Each key serves both as the i18n key of a button's label and as the _answer value that
	 * spellingError compares. The array's order is the buttons' top-to-bottom order.
	 */
	protected static final String[] BUTTON_KEYS = { "SpChk_Replace", "SpChk_Ignore", "SpChk_Ignore_All", "SpChk_Add", "SpChk_Cancel" };

	protected SpellCheckerMod _mod;

	protected I18N _i18n;

	protected SpellCheckable _scable;

	protected JFrame _dialogParent;

	protected SpellChecker _checker;

	/**
	 * spellingError sets this flag; while it stays false, check reports that no errors were found.
	 */
	protected boolean _bFoundError;

	/**
	 * Stays null until the first error and is reused after that.
	 */
	protected JDialog _dlg;

	protected JTextField _jtfContext = new JTextField(30);

	protected JTextField _jtfChangeTo = new JTextField(30);

	protected JList<String> _jlSuggestions = new JList<String>();

	/** The key of the button that closed the dialog. */
	protected String _answer;

	public SpellCheckHelper(SpellCheckerMod mod, SpellCheckable scable) {
		_mod = mod;
		_i18n = mod._i18n;
		_scable = scable;
	}

	public void setDialogParent(JFrame parent) {
		_dialogParent = parent;
	}

	public void check() {
		check(true);
	}

	/** @param bReportNoErrors whether a message says so when nothing was wrong (false on save) */
	public void check(boolean bReportNoErrors) {
		SpellDictionary dictionary = DictionaryManager.getDictionary();
		// Without a dictionary, check warns and returns before startChecking, so endChecking is
		// never called either.
		if (dictionary == null) {
			CoreOptionPane.showMessageDialog(_dialogParent, _i18n.getString("SpChk_No_Dictionary_Msg"),
					_i18n.getString("SpChk_Dialog_Title"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		SpellingOptions options = _mod.getSpellingOptions();
		_checker = new SpellChecker(dictionary);
		// Case sensitivity is the opposite of the ignore-case option.
		_checker.setCaseSensitive(!options.getIgnoreCase());
		_checker.setSkipNumbers(options.getIgnoreNumbers());
		_checker.setIgnoreUpperCaseWords(options.getIgnoreUppercase());
		_scable.startChecking();
		try {
			_checker.check(_scable, this);
		}
		finally {
			_scable.endChecking();
			// The dialog is disposed on the Swing thread, which is also where it was created and
			// shown.
			if (_dlg != null)
				SysUtils.runOnSwingThread(() -> {
					_dlg.dispose();
					return null;
				});
		}
		// The message appears only when no word was wrong and a report was asked for; a run that
		// found errors ends silently.
		if (!_bFoundError && bReportNoErrors)
			CoreOptionPane.showMessageDialog(_dialogParent, _i18n.getString("SpChk_No_Errors_Msg"),
					_i18n.getString("SpChk_Dialog_Title"), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	public void spellingError(SpellCheckEvent evt) {
		_bFoundError = true;
		_scable.highlightCurrent();
		String word = _scable.getCurrentWord();
		String context = _scable.getCurrentWordContext();
		// The suggestions are copied into an array before switching threads so they can be handed
		// to setListData.
		String[] suggestions = evt.getDictionary().getSuggestions(word).toArray(new String[0]);
		SysUtils.runOnSwingThread(() -> {
			if (_dlg == null)
				createDialog();
			_jtfContext.setText(context);
			// Selects the first occurrence of the word in its context; for example, "teh" in "in
			// teh map" selects positions 3 to 6.
			_jtfContext.select(context.indexOf(word), context.indexOf(word) + word.length());
			_jlSuggestions.setListData(suggestions);
			// The change-to field starts with the first suggestion, or with the word itself when
			// there are no suggestions.
			_jtfChangeTo.setText(suggestions.length > 0 ? suggestions[0] : word);
			// Preset to Cancel, so closing the dialog without pressing a button cancels the check.
			_answer = "SpChk_Cancel";
			_dlg.setVisible(true);
			return null;
		});
		// The dialog is modal, so _answer is read only after a button or a close has hidden it;
		// any other answer cancels the event.
		if (_answer.equals("SpChk_Replace"))
			_scable.replace(_jtfChangeTo.getText());
		else if (_answer.equals("SpChk_Ignore"))
			_scable.ignore();
		else if (_answer.equals("SpChk_Ignore_All")) {
			// The checker skips the word from now on, and the SpellCheckable is told to ignore it
			// as well.
			_checker.addIgnore(word);
			_scable.ignoreAll();
		}
		else if (_answer.equals("SpChk_Add")) {
			try {
				// When adding the word fails, the error is printed and the check goes on.
				evt.getDictionary().addWord(word);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
			evt.cancel();
	}

	protected void createDialog() {
		_dlg = new JDialog(_dialogParent, _i18n.getString("SpChk_Dialog_Title"), true);
		_jtfContext.setEditable(false);
		_jlSuggestions.addListSelectionListener(e -> {
			// setListData clears the selection, which fires this listener with a null value; the
			// null check keeps the change-to field from being emptied.
			if (_jlSuggestions.getSelectedValue() != null)
				_jtfChangeTo.setText(_jlSuggestions.getSelectedValue());
		});
		JPanel fields = new JPanel(new BorderLayout(5, 5));
		JPanel labels = new JPanel(new GridLayout(0, 1, 5, 5));
		JPanel texts = new JPanel(new GridLayout(0, 1, 5, 5));
		labels.add(new JLabel(_i18n.getString("SpChk_Not_In_Dictionary")));
		labels.add(new JLabel(_i18n.getString("SpChk_Change_To")));
		texts.add(_jtfContext);
		texts.add(_jtfChangeTo);
		fields.add(labels, BorderLayout.WEST);
		fields.add(texts, BorderLayout.CENTER);
		fields.add(new JScrollPane(_jlSuggestions), BorderLayout.SOUTH);
		JPanel buttons = new JPanel(new GridLayout(0, 1, 5, 5));
		for (String key : BUTTON_KEYS) {
			JButton b = new JButton(_i18n.getString(key));
			b.addActionListener(e -> {
				// Hiding the modal dialog returns control to the setVisible call in spellingError.
				_answer = key;
				_dlg.setVisible(false);
			});
			buttons.add(b);
		}
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(fields, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.EAST);
		_dlg.setContentPane(content);
		_dlg.pack();
		_dlg.setLocationRelativeTo(_dialogParent);
	}
}
