package nlk.util;

import javax.swing.JMenuItem;

import nlk.base.DrawingContext;
import nlk.base.GraphicalResourceLink;

/** An item of a resource group's link list: shows one resource link by its name. */
public class CMapRLPopupMenuItem extends JMenuItem {
	public CMapRLPopupMenuItem(GraphicalResourceLink grl, DrawingContext dc) {
		// String.valueOf shows a link without a resource name as "null" rather than failing.
		super(String.valueOf(grl.getResourceLinkRef().getResourceName()));
	}
}
