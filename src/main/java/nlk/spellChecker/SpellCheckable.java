package nlk.spellChecker;

import java.util.Locale;

import org.dts.spell.finder.WordFinder;

/** A text SpellCheckHelper checks: jmyspell's word finder over its words, and what the dialog shows and does. */
public interface SpellCheckable extends WordFinder {
	/**
	 * startChecking and endChecking come as a pair, around one run over the text.
	 */
	void startChecking();

	void endChecking();

	/**
	 * The word the checker is on; highlightCurrent, ignore and ignoreAll act on it.
	 */
	String getCurrentWord();

	String getCurrentWordContext();

	Locale getLocale();

	/** Shows the user where the current word is. */
	void highlightCurrent();

	void ignore();

	void ignoreAll();
}
