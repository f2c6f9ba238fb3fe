/*
 * Mirrors SpellingOptions in four check boxes. initializeValues copies the module's current
 * options into the boxes, and okSelected builds a new SpellingOptions from the boxes, hands it to
 * the module and returns no event.
 */
package nlk.spellChecker;

import core.base.CoreDialog;
import core.event.ModuleEvt;

import java.awt.GridLayout;

import javax.swing.JCheckBox;

import nlk.profile.ProfilePanel;

/** The spell checker's panel of the preferences dialog: its four options. */
public class SpellingOptionsProfilePanel extends ProfilePanel {
	protected SpellCheckerMod _mod;

	protected JCheckBox _jcbIgnoreCase, _jcbIgnoreNumbers, _jcbIgnoreUppercase, _jcbCheckOnSave;

	public SpellingOptionsProfilePanel(SpellCheckerMod mod) {
		// A GridLayout with 0 rows and 1 column stacks the boxes in a single column, one per row,
		// with 5-pixel gaps.
		setLayout(new GridLayout(0, 1, 5, 5));
		_mod = mod;
		// The box labels come from the module's resource bundle by key, so these keys must exist
		// there.
		add(_jcbIgnoreCase = new JCheckBox(mod._i18n.getString("SpOpts_Ignore_Case")));
		add(_jcbIgnoreNumbers = new JCheckBox(mod._i18n.getString("SpOpts_Ignore_Numbers")));
		add(_jcbIgnoreUppercase = new JCheckBox(mod._i18n.getString("SpOpts_Ignore_Uppercase")));
		add(_jcbCheckOnSave = new JCheckBox(mod._i18n.getString("SpOpts_Check_On_Save")));
	}

	@Override
	public void initializeValues(CoreDialog parent) {
		SpellingOptions options = _mod.getSpellingOptions();
		_jcbIgnoreCase.setSelected(options.getIgnoreCase());
		_jcbIgnoreNumbers.setSelected(options.getIgnoreNumbers());
		_jcbIgnoreUppercase.setSelected(options.getIgnoreUppercase());
		_jcbCheckOnSave.setSelected(options.getCheckOnSave());
	}

	@Override
	public ModuleEvt okSelected(CoreDialog parent) {
		// A new object is filled here rather than editing the one from getSpellingOptions, so the
		// module's options change only through setSpellingOptions.
		SpellingOptions options = new SpellingOptions();
		options.setIgnoreCase(_jcbIgnoreCase.isSelected());
		options.setIgnoreNumbers(_jcbIgnoreNumbers.isSelected());
		options.setIgnoreUppercase(_jcbIgnoreUppercase.isSelected());
		options.setCheckOnSave(_jcbCheckOnSave.isSelected());
		_mod.setSpellingOptions(options);
		return null;
	}
}
