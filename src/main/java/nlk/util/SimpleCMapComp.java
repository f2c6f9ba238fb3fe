package nlk.util;

import java.awt.Point;
import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;

import nlk.base.ConceptMap;
import nlk.base.DrawingContext;
import nlk.base.Node;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.resourceManager.LocalResourceManagerMod;

/** A map drawn without editing. */
public class SimpleCMapComp extends JComponent {
	protected DrawingContext _dc = new DrawingContext();

	/** The map point under p of the component (the map is drawn unscaled). */
	public Point convertFromComponentToMapSpace(Point p) {
		return new Point(p);
	}

	public DrawingContext getDrawingContext() {
		return _dc;
	}

	public void redrawMap() {
		repaint();
	}

	/**
	 * Gives each resource link of the map that points at a resource of the local place, and has
	 * no URL yet, the URL of that resource's file.
	 */
	public static void setResourceLinkURLs(ConceptMap cm) {
		LocalResourceManagerMod place = LocalResourceManagerMod.getLocalPlace();
		if (place == null)
			return;
		List nodes = Collections.list(cm.getConceptRefs());
		nodes.addAll(Collections.list(cm.getLinkingPhraseRefs()));
		for (Object n : nodes) {
			for (Enumeration groups = ((Node) n).getAllResourceGroupRefs(); groups.hasMoreElements();) {
				for (Enumeration links = ((ResourceGroup) groups.nextElement()).getAllResourceLinkRefs(); links.hasMoreElements();) {
					ResourceLink rl = (ResourceLink) links.nextElement();
					ResourceReference ref = rl.getResourceReferenceRef();
					if (ref == null || (rl.getResourceURL() != null && rl.getResourceURL().length() > 0)
							|| !ServerList.getServerList().getLocalServerId().equals(ref.getServerId()))
						continue;
					try {
						File f = place.findFile(ref.getResourceId());
						if (f != null)
							rl.setResourceURL(f.toURI().toString());
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
}
