package nlk.util;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.Entity;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;

/**
 * What the map components copy: entities on the program's own clipboard, in one flavor that
 * says what they are. Its string form, the labels of the nodes copied, goes on the system
 * clipboard; a paste uses the entities only while the system clipboard still holds that text.
 */
public class CMapCutCopyPaste implements Transferable, ClipboardOwner {
	/**
	 * Separate from the system clipboard, which gets only the text; the entities stay here as
	 * objects.
	 */
	public static final Clipboard clipBoard = new Clipboard("Concept map entities");

	/** The normal and transient entities of a selection: a Hashtable of two Vectors. */
	public static final DataFlavor EntityHashtableFlavor = flavor("entities", Hashtable.class);
	/**
	 * Carries a one-element Vector for entities that match no other flavor.
	 */
	public static final DataFlavor NodeVectorFlavor = flavor("node-vector", Vector.class);
	public static final DataFlavor TransientEntityVector = flavor("transient-vector", Vector.class);
	public static final DataFlavor TransientEntity = flavor("transient-entity", Entity.class);
	/**
	 * Concept and linking-phrase flavors share Node as their class; the MIME subtype tells them
	 * apart in equals.
	 */
	public static final DataFlavor ConceptFlavor = flavor("concept", Node.class);
	public static final DataFlavor LinkingPhraseFlavor = flavor("linking-phrase", Node.class);
	public static final DataFlavor ResourceGroupFlavor = flavor("resource-group", ResourceGroup.class);
	public static final DataFlavor TransResourceGroupFlavor = flavor("transient-resource-group", ResourceGroup.class);
	public static final DataFlavor ResourceLinkFlavor = flavor("resource-link", ResourceLink.class);
	public static final DataFlavor TransResourceLinkFlavor = flavor("transient-resource-link", ResourceLink.class);

	public String _selectionStringFormat;

	public StringSelection _stringSelection;

	protected DataFlavor _flavor;

	protected Object _data;

	/** A selection: "normal_entities" and "transient_entities". */
	public CMapCutCopyPaste(Hashtable entities) {
		// Both keys must hold Vectors. The first is copied so that addAll leaves the caller's
		// vector as it was. The text lists normal entities first.
		Vector all = new Vector((Vector) entities.get("normal_entities"));
		all.addAll((Vector) entities.get("transient_entities"));
		set(EntityHashtableFlavor, entities, all);
	}

	/** One entity of the map. */
	public CMapCutCopyPaste(Entity e) {
		Vector one = new Vector(1);
		one.add(e);
		if (e instanceof Concept)
			set(ConceptFlavor, e, one);
		else if (e instanceof LinkingPhrase)
			set(LinkingPhraseFlavor, e, one);
		else if (e instanceof ResourceGroup)
			set(ResourceGroupFlavor, e, one);
		else if (e instanceof ResourceLink)
			set(ResourceLinkFlavor, e, one);
		else
			set(NodeVectorFlavor, one, one);
	}

	/** One entity the map holds as a transient one. */
	public CMapCutCopyPaste(Entity e, boolean isTransient) {
		Vector one = new Vector(1);
		one.add(e);
		if (e instanceof ResourceGroup)
			set(TransResourceGroupFlavor, e, one);
		else if (e instanceof ResourceLink)
			set(TransResourceLinkFlavor, e, one);
		else
			set(TransientEntity, e, one);
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { _flavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Only the flavor set at construction is offered.
		return _flavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		// The entities themselves, not copies, so a paste sees later changes to them.
		return _data;
	}

	/** Once newer content is on the system clipboard, this one leaves the program's clipboard. */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// Clears only while this object is still the program's clipboard content, so a newer copy
		// is kept.
		if (clipBoard.getContents(null) == this)
			clipBoard.setContents(null, null);
	}

	protected void set(DataFlavor flavor, Object data, Vector entities) {
		_flavor = flavor;
		_data = data;
		StringBuffer labels = new StringBuffer();
		// Only nodes give text, one label per line: concepts "A" and "B" give "A\nB".
		for (Object e : entities) {
			if (e instanceof Node) {
				if (labels.length() > 0)
					labels.append('\n');
				labels.append(((Node) e).getLabel());
			}
		}
		_selectionStringFormat = labels.toString();
		_stringSelection = new StringSelection(_selectionStringFormat);
	}

	protected static DataFlavor flavor(String kind, Class<?> representation) {
		// E.g. "concept" gives application/x-cmap-concept;class=nlk.base.Node, with "concept" as
		// its human name.
		return new DataFlavor("application/x-cmap-" + kind + ";class=" + representation.getName(), kind);
	}
}
