/*
 * Shows the selected graphical form of one concept map in a scrolling CMapComponent and hands that
 * component to the viewer module for saving.
 */
package nlk.cmap;

import javax.swing.JScrollPane;

import core.base.Core;
import core.base.CoreWnd;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;

/** A map window: the map's component in a scroll pane, titled with the map's name. */
public class CMapWnd extends CoreWnd implements CMapComponentWndInterface
{
	protected CMapComponent _cmc;

	public CMapWnd(Core core)
	{
		super(core);
	}

	public void showMap(ConceptMap cm, CMapViewerMod viewerMod)
	{
		// showMap must run before getCMapComponentInFocus, which is null until then; a second call
		// adds another scroll pane.
		_cmc = new CMapComponent((GraphicalConceptMap) cm.getSelectedGraphicalRepRef());
		_cmc.setContainingCoreWnd(this);
		_cmc.setViewerModule(viewerMod);
		JScrollPane pane = new JScrollPane(_cmc);
		_cmc.setContainingScrollPane(pane);
		getContentPane().add(pane);
		setTitle(cm.getResourceInfoRef().getResourceName());
		setSize(800, 600);
	}

	public CMapComponent getCMapComponentInFocus()
	{
		return _cmc;
	}
}
