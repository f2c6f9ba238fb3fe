/*
 * A plain holder for four on/off spell-checking flags, each with a getter and a setter.
 * SpellingOptionsProfilePanel builds a fresh instance from its check boxes instead of editing the
 * module's current one.
 */
package nlk.spellChecker;

/** The spell checker's options, kept in the settings by SpellCheckerMod. */
public class SpellingOptions {
	/**
	 * These are the defaults of a new instance: case is not ignored, numbers and all-uppercase
	 * words are ignored, and there is no check on save.
	 */
	protected boolean _ignoreCase = false;

	protected boolean _ignoreNumbers = true;

	protected boolean _ignoreUppercase = true;

	protected boolean _checkOnSave = false;

	public boolean getIgnoreCase() {
		return _ignoreCase;
	}

	public void setIgnoreCase(boolean b) {
		_ignoreCase = b;
	}

	public boolean getIgnoreNumbers() {
		return _ignoreNumbers;
	}

	public void setIgnoreNumbers(boolean b) {
		_ignoreNumbers = b;
	}

	public boolean getIgnoreUppercase() {
		return _ignoreUppercase;
	}

	public void setIgnoreUppercase(boolean b) {
		_ignoreUppercase = b;
	}

	public boolean getCheckOnSave() {
		return _checkOnSave;
	}

	public void setCheckOnSave(boolean b) {
		_checkOnSave = b;
	}
}
