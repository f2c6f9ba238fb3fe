package nlk.folderBrowser;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/** A thumbnail view of a folder browser; the modules read its selection. The folder browser shows the FBTree. */
public class FBThumbTable extends JComponent {
	protected final List<ViewNode> _selectedViewNodes = new ArrayList<ViewNode>();

	/** @return the selected nodes, in the order selected */
	public List<ViewNode> getSelectedViewNodes() {
		// A copy, so callers may keep or change it without touching the selection.
		return new ArrayList<ViewNode>(_selectedViewNodes);
	}
}
