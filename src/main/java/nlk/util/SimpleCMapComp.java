package nlk.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;

import nlk.base.ConceptMap;
import nlk.base.DrawingContext;
import nlk.base.GraphicalConceptMap;
import nlk.base.Node;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.resourceManager.LocalResourceManagerMod;

/**
 * A map drawn without editing, in its canvas size, at the scale and translation of its drawing
 * context: what printing and image export draw.
 */
public class SimpleCMapComp extends JComponent {
	/** The component being printed or exported, so that a cancel can clean it up. */
	public static SimpleCMapComp _tempScmc = null;

	protected GraphicalConceptMap _gcm;
	protected DrawingContext _dc = new DrawingContext();
	protected boolean _bHeadersAndFooters = false;

	public SimpleCMapComp(GraphicalConceptMap gcm) {
		_gcm = gcm;
		// The style sheet has to be in the context before the layout is computed from it.
		_dc.styleSheet = gcm.getStyleSheet();
		// Images that finish loading later report to this component.
		_dc.imgObserver = this;
		gcm.computeGraphicalData(_dc);
	}

	public Dimension getPreferredSize() {
		// The canvas size in map units; the scale of the drawing context is not applied.
		return new Dimension(_gcm.getCanvasWidth(), _gcm.getCanvasHeight());
	}

	public void drawHeadersAndFooters(boolean b) {
		_bHeadersAndFooters = b;
	}

	public DrawingContext getDrawingContext() {
		return _dc;
	}

	public Point convertFromComponentToMapSpace(Point p) {
		// The inverse of the translate and then scale in paintComponent, truncated to int. With
		// translation 10 and scale 2, x = 30 maps to 10.
		return new Point((int) ((p.x - _dc.dTransX) / _dc.dScaleFactor), (int) ((p.y - _dc.dTransY) / _dc.dScaleFactor));
	}

	/** Lays the map out again (after a node was expanded or shrunk) and repaints it. */
	public void redrawMap() {
		_gcm.computeGraphicalData(_dc);
		repaint();
	}

	public void cleanUpComputedData() {
		_gcm.clearComputedData(_dc);
	}

	/** Draw mode 0 adds the header and footer to what modes 1 (background) and 2 (entities) draw. */
	protected void paintComponent(Graphics g) {
		// Works on a copy, so the translation and scale do not stay on the caller's graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.translate(_dc.dTransX, _dc.dTransY);
		g2.scale(_dc.dScaleFactor, _dc.dScaleFactor);
		// The context holds the graphics only while drawing, and is cleared after, so it never
		// keeps a disposed Graphics.
		_dc.graphics = g2;
		_gcm.iDrawMode = _bHeadersAndFooters ? 0 : 1;
		_gcm.drawEntity(_dc);
		if (!_bHeadersAndFooters) {
			_gcm.iDrawMode = 2;
			_gcm.drawEntity(_dc);
			// Leaves the map in mode 0, as a draw with headers and footers leaves it.
			_gcm.iDrawMode = 0;
		}
		_dc.graphics = null;
		g2.dispose();
	}

	/**
	 * Gives each resource link of the map that points at a resource of the local place, and has
	 * no URL yet, the URL of that resource's file.
	 */
	public static void setResourceLinkURLs(ConceptMap cm) {
		// Without a local place there are no files to link to, and no link changes.
		LocalResourceManagerMod place = LocalResourceManagerMod.getLocalPlace();
		if (place == null)
			return;
		// Both concepts and linking phrases can carry resource groups.
		List nodes = Collections.list(cm.getConceptRefs());
		nodes.addAll(Collections.list(cm.getLinkingPhraseRefs()));
		for (Object n : nodes) {
			for (Enumeration groups = ((Node) n).getAllResourceGroupRefs(); groups.hasMoreElements();) {
				for (Enumeration links = ((ResourceGroup) groups.nextElement()).getAllResourceLinkRefs(); links.hasMoreElements();) {
					ResourceLink rl = (ResourceLink) links.nextElement();
					ResourceReference ref = rl.getResourceReferenceRef();
					// Skips links with no reference, links that already have a URL, and links to
					// resources of another server.
					if (ref == null || (rl.getResourceURL() != null && rl.getResourceURL().length() > 0)
							|| !ServerList.getServerList().getLocalServerId().equals(ref.getServerId()))
						continue;
					// A failed lookup is only logged; the other links still get their URLs.
					try {
						File f = place.findFile(ref.getResourceId());
						// When no file is found, the link keeps an empty URL.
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
