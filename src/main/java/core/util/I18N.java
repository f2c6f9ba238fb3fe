package core.util;

import java.util.ResourceBundle;

/** The strings of a resource bundle read from the class path, e.g. "nlk.xml.encodings.CXLMod". */
public class I18N {
	protected ResourceBundle _bundle;

	public I18N(String bundleName) {
		_bundle = ResourceBundle.getBundle(bundleName);
	}

	public String getString(String key) {
		// A key missing from the bundle throws MissingResourceException.
		return _bundle.getString(key);
	}

	/** The string with each "{i}" replaced by args[i]. */
	public String getString(String key, Object[] args) {
		String s = getString(key);
		for (int i = 0; args != null && i < args.length; i++)
			s = s.replace("{" + i + "}", String.valueOf(args[i]));
		return s;
	}
}
