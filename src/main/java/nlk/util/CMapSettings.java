package nlk.util;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The application settings: values by key, kept in the config file of the working directory.
 * The file is written with java.beans.XMLEncoder, so values such as Integer and Vector come back
 * as they went in. The settings made last are the current ones (getCMapSettings).
 */
public class CMapSettings {
	public static final String CONFIG_FILE_NAME = "settings.xml";

	protected static CMapSettings _current = null;

	protected String _workingDirectory;

	protected Hashtable<String, Object> _settings = new Hashtable<String, Object>();

	/**
	 * Settings of the working directory (created when missing), read from its config file when
	 * there is one.
	 */
	@SuppressWarnings("unchecked")
	public CMapSettings(String workingDirectory) throws IOException {
		// Made absolute once, so the config path stays the same if the process's current directory
		// changes.
		_workingDirectory = new File(workingDirectory).getAbsolutePath();
		File dir = new File(_workingDirectory);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create the working directory " + _workingDirectory);
		File cfg = new File(getConfigFile());
		if (cfg.exists())
			try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(cfg)))) {
				// The cast is inside the try, so a file that holds another type also ends in an
				// IOException.
				_settings = (Hashtable<String, Object>) decoder.readObject();
			} catch (RuntimeException e) {
				throw new IOException("Cannot read the settings file " + cfg, e);
			}
		// Set only after a successful read; a failed one leaves the previous settings current.
		_current = this;
	}

	/** @return the settings made last */
	public static CMapSettings getCMapSettings() {
		return _current;
	}

	/** @return the value, null when there is none */
	public Object get(String key) {
		return _settings.get(key);
	}

	public void put(String key, Object value) {
		_settings.put(key, value);
	}

	public void remove(String key) {
		_settings.remove(key);
	}

	public String getWorkingDirectory() {
		return _workingDirectory;
	}

	/** @return the path of the file the settings are kept in */
	public String getConfigFile() {
		return _workingDirectory + File.separator + CONFIG_FILE_NAME;
	}

	/** Writes the settings to the config file. */
	public synchronized void save() throws IOException {
		// Replaces the whole file; every value must be one XMLEncoder can write.
		try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(getConfigFile())))) {
			encoder.writeObject(_settings);
		}
	}
}
