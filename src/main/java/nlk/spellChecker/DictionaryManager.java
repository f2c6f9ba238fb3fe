package nlk.spellChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import org.dts.spell.dictionary.SpellDictionary;
import org.dts.spell.dictionary.openoffice.OpenOfficeSpellDictionary;

/**
 * The spelling dictionary, read by jmyspell: the application's MySpell/Hunspell .aff/.dic pair,
 * with the user's personal word list (a text file, one word a line, named after the pair).
 */
public class DictionaryManager {
	protected static SpellDictionary _dictionary;

	/**
	 * Loads the pair of appDictsDir named after the default locale (e.g. en_US), else its first
	 * pair, and the personal list of personalDictsDir; without a pair there is no dictionary.
	 */
	public static void initialize(String appDictsDir, String personalDictsDir) {
		// Resetting first means a failed reload leaves no earlier dictionary in place.
		_dictionary = null;
		// listFiles gives null for a missing or unreadable folder. An .aff file counts only if the
		// matching .dic exists, for example x.aff with x.dic.
		File[] affs = appDictsDir == null ? null : new File(appDictsDir).listFiles(
				(dir, name) -> name.endsWith(".aff") && new File(dir, name.replaceFirst("aff$", "dic")).isFile());
		if (affs == null || affs.length == 0) {
			System.out.println("DictionaryManager :: no .aff/.dic pair in [" + appDictsDir + "]");
			return;
		}
		// Sorting makes "the first pair" the same whatever order the listing comes in.
		Arrays.sort(affs);
		File aff = affs[0];
		// A pair named after the default locale wins over the first one, for example en_US.aff
		// when the locale prints as en_US.
		for (File f : affs)
			if (f.getName().equals(Locale.getDefault() + ".aff"))
				aff = f;
		String name = aff.getName().replaceFirst("\\.aff$", "");
		// The personal list is named after the pair, for example en_US.txt. With no folder given
		// there is none.
		File personal = personalDictsDir == null ? null : new File(personalDictsDir, name + ".txt");
		try (InputStream affIn = new FileInputStream(aff);
				InputStream dicIn = new FileInputStream(new File(aff.getParentFile(), name + ".dic"))) {
			// Both streams are closed once the constructor returns.
			_dictionary = new OpenOfficeSpellDictionary(affIn, dicIn, personal, false);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** @return the dictionary, null when none was found */
	public static SpellDictionary getDictionary() {
		return _dictionary;
	}
}
