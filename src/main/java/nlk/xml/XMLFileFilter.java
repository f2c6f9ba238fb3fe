package nlk.xml;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** A file chooser filter: folders and the files whose names end with one of the extensions, in any case. */
public class XMLFileFilter extends FileFilter {
	protected String _description;

	protected String[] _extensions;

	public XMLFileFilter(String description, String[] extensions) {
		_description = description;
		_extensions = extensions;
	}

	public boolean accept(File f) {
		// Folders always pass, so the chooser can still open them.
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase();
		// Both sides are lowercased, so ".XML" matches ".xml". An extension given without its dot
		// matches any name ending in those letters.
		for (String ext : _extensions)
			if (name.endsWith(ext.toLowerCase()))
				return true;
		return false;
	}

	public String getDescription() {
		return _description;
	}
}
