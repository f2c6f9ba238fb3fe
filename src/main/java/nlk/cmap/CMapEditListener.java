package nlk.cmap;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.Vector;

import javax.swing.SwingUtilities;

import core.event.ModuleEvt;
import edu.uwf.exception.GenericXcp;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.event.cmap.CMapChangedEvt;
import nlk.event.cmap.CMapDraggingEntityEvt;
import nlk.event.cmap.CMapDraggingVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDroppedEntityEvt;
import nlk.event.cmap.CMapDroppedVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapMouseClickedEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;
import nlk.util.CMapListener;

/**
 * Edits the map of one map component from the mouse, the keys and text drops, through the
 * component's own methods, and posts the map events the modules listen for. Press on an entity
 * selects it (shift adds or removes) and dragging moves the selection; dragging on empty space
 * selects by rectangle (by lasso with ctrl); a knob of the one selected entity resizes a node or
 * moves a connection's control point (double-click removes it, double-click on a connection adds
 * one); dragging the mini-bar of a selected node links it; double-click on empty space makes a
 * concept, on a node edits its text.
 */
public class CMapEditListener implements CMapListener
{
	/**
	 * What the current press does on the drags and release that follow; with NONE, drags are
	 * ignored.
	 */
	protected static final int NONE = 0, MOVE = 1, RECT = 2, LASSO = 3, CTRL_PT = 4, LINK = 5;

	/**
	 * Label of the nodes made here, which are then opened for editing so it can be typed over.
	 */
	protected static final String NEW_LABEL = "????";

	protected CMapEditMod _mod;

	protected CMapComponent _cmc;

	protected int _mode = NONE;

	/** The map point of the last press or drag. */
	protected Point _ptLast;

	protected GraphicalEntity _gePressed;

	/**
	 * The knob pressed in CTRL_PT mode, as returned by getCtrlPointAt.
	 */
	protected int _ctrlPt;

	protected boolean _bDragged;

	/** A press on a selected entity changes the selection at the release, unless it was a drag. */
	protected boolean _bSelectOnRelease;

	/**
	 * Fixed at the first drag step, so the dropped event reports the same entities as the dragging
	 * event.
	 */
	protected Vector _vDragged;

	/**
	 * One new id per drag, shared by its dragging and dropped events so listeners can pair them.
	 */
	protected ObjectId _actionId;

	public CMapEditListener(CMapEditMod mod, CMapComponent cmc)
	{
		_mod = mod;
		_cmc = cmc;
	}

	static Vector selection(CMapComponent cmc)
	{
		// A vector of its own, so later selection changes do not alter what the caller holds.
		return new Vector(Collections.list(cmc.getSelectedGraphicalEntitys()));
	}

	/** The entities of v that are not the map and not edit locked. */
	static Vector unlocked(Vector v)
	{
		Vector r = new Vector(v.size());
		for (Object ge : v)
			if (!(ge instanceof GraphicalConceptMap) && !CMapComponent.isEntityOrParentEditLocked((GraphicalEntity) ge))
				r.add(ge);
		return r;
	}

	/** Adds a new concept or linking phrase, centred on p, to the map and its component. */
	static GraphicalNode addNode(CMapComponent cmc, boolean bConcept, String label, Point p) throws GenericXcp
	{
		GraphicalConceptMap gcm = cmc.getGraphicalConceptMapRef();
		GraphicalNode gn = bConcept
				? CMapCreationHelper.addConcept(gcm, null, null, label, null, null, null, null, null, false, null, null, null,
						null, null, p.x, p.y, -1, -1, null, false, null, null)
				: CMapCreationHelper.addLinkingPhrase(gcm, null, null, label, null, null, null, null, null, false, null, null,
						null, null, null, p.x, p.y, -1, -1, null, false, null, null);
		cmc.addGraphicalEntity(gn, null, false);
		return gn;
	}

	/** Makes a concept of the text at p and selects it alone. */
	static void textConcept(CMapComponent cmc, String text, Point p) throws GenericXcp
	{
		// The text is trimmed before it becomes the label.
		GraphicalNode gn = addNode(cmc, true, text.trim(), p);
		cmc.unSelectAllGraphicalEntitys();
		cmc.selectGraphicalEntity(gn);
	}

	protected void post(ModuleEvt evt)
	{
		// A failure while posting is printed, not thrown, so one bad handler does not break off a
		// mouse or key action.
		try {
			_mod._core.postModuleEvt(evt);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void selectionChanged()
	{
		CMapChangedEvt evt = new CMapChangedEvt();
		evt._cmapComp = _cmc;
		post(evt);
	}

	/** Marks the map modified; a change of place also posts CMapEntityLocationModifiedEvt. */
	protected void changed(boolean bMoved)
	{
		_mod.mapModified(_cmc);
		if (bMoved) {
			CMapEntityLocationModifiedEvt evt = new CMapEntityLocationModifiedEvt();
			evt._cmapComp = _cmc;
			post(evt);
		}
	}

	/** @return the entity at the map point, null for the map */
	protected GraphicalEntity entityAt(Point p)
	{
		GraphicalEntity ge = _cmc.getEntityAt(p);
		return ge instanceof GraphicalConceptMap ? null : ge;
	}

	/** Selects the new node alone and starts editing its text. */
	protected void editNew(GraphicalNode gn)
	{
		_cmc.unSelectAllGraphicalEntitys();
		_cmc.selectGraphicalEntity(gn);
		_cmc.startTextEditNode(gn, null);
		changed(false);
		selectionChanged();
	}

	public void mousePressed(MouseEvent e)
	{
		// In map coordinates; _ptLast is where the first drag step is measured from.
		Point p = _ptLast = _cmc.ComponentToMap(e.getPoint());
		// Reset on every press, so nothing of an earlier gesture carries over.
		_bDragged = _bSelectOnRelease = false;
		_mode = NONE;
		GraphicalEntity ge = entityAt(p);
		boolean bRight = SwingUtilities.isRightMouseButton(e);
		// A left press on the node being edited goes to the text editor: returning before
		// stopTextEditNode keeps the edit open.
		if (_cmc.isInTextEditMode() && ge == _cmc.getTextEditHandler()._ge && !bRight)
			return;
		_cmc.stopTextEditNode();
		try {
			if (bRight) {
				// A right press on an unselected entity selects it alone, so the popup acts on it;
				// a press on a selected one keeps the whole selection.
				if (ge != null && !_cmc.isGraphicalEntitySelected(ge)) {
					_cmc.unSelectAllGraphicalEntitys();
					_cmc.selectGraphicalEntity(ge);
					selectionChanged();
				}
				showPopup(e);
				return;
			}
			// The mini-bar and knobs belong to the one selected entity, so the first selected
			// entity is the one pressed.
			if ("link.creation".equals(_cmc.isPtInMiniBar(p))) {
				_gePressed = (GraphicalEntity) _cmc.getSelectedGraphicalEntitys().nextElement();
				_cmc.startNewConnection(_gePressed, p, 1);
				_mode = LINK;
				return;
			}
			int ctrlPt = _cmc.getCtrlPointAt(p);
			if (ctrlPt >= 0) {
				_gePressed = (GraphicalEntity) _cmc.getSelectedGraphicalEntitys().nextElement();
				// A double-click on a connection's knob removes that point; on a node's knob it
				// starts a resize like a single press.
				if (e.getClickCount() == 2 && _gePressed instanceof GraphicalConnection) {
					_cmc.removeGraphicalConnectionCtrlPtFrom((GraphicalConnection) _gePressed, ctrlPt);
					changed(true);
				}
				else {
					_ctrlPt = ctrlPt;
					_mode = CTRL_PT;
				}
				return;
			}
			if (ge == null) {
				if (e.getClickCount() == 2) {
					editNew(addNode(_cmc, true, NEW_LABEL, p));
					return;
				}
				// With shift the old selection stays and the rectangle or lasso adds to it.
				if (!e.isShiftDown())
					_cmc.unSelectAllGraphicalEntitys();
				if (e.isControlDown())
					_cmc.startLassoSelection(p.x, p.y);
				else
					_cmc.startDragSelection(p.x, p.y);
				_mode = e.isControlDown() ? LASSO : RECT;
			}
			else if (e.getClickCount() == 2) {
				if (ge instanceof GraphicalNode)
					_cmc.startTextEditNode((GraphicalNode) ge, null);
				else if (ge instanceof GraphicalConnection) {
					addCtrlPoint((GraphicalConnection) ge, p);
					changed(true);
				}
				return;
			}
			else {
				// A press on a selected entity keeps the selection, so a drag moves all of it; the
				// release then decides. An unselected one is selected at once (added with shift)
				// so a drag takes it along.
				_bSelectOnRelease = _cmc.isGraphicalEntitySelected(ge);
				if (!_bSelectOnRelease) {
					if (!e.isShiftDown())
						_cmc.unSelectAllGraphicalEntitys();
					_cmc.selectGraphicalEntity(ge);
				}
				_gePressed = ge;
				_mode = MOVE;
			}
			selectionChanged();
		}
		catch (GenericXcp x) {
			x.printStackTrace();
		}
	}

	/** Adds a control point at p, between the two points of the connection's path nearest to it. */
	protected void addCtrlPoint(GraphicalConnection gc, Point p)
	{
		Vector path = gc.getLinePoints(_cmc.getDrawingContext());
		// The new point goes between path points index - 1 and index. With a three-point path and
		// p nearest the second segment, index is 2; a path of fewer than two points leaves index
		// 1.
		int index = 1;
		double best = Double.MAX_VALUE;
		for (int i = 1; i < path.size(); i++) {
			Point2D a = (Point2D) path.get(i - 1), b = (Point2D) path.get(i);
			double d = Line2D.ptSegDist(a.getX(), a.getY(), b.getX(), b.getY(), p.x, p.y);
			if (d < best) {
				best = d;
				index = i;
			}
		}
		_cmc.addGraphicalConnectionCtrlPtTo(gc, index, p.x, p.y);
	}

	public void mouseDragged(MouseEvent e)
	{
		if (_mode == NONE)
			return;
		Point p = _cmc.ComponentToMap(e.getPoint());
		switch (_mode) {
		case MOVE:
			// The first step of a move fixes the dragged set and posts the dragging event once for
			// the drag.
			if (!_bDragged) {
				_vDragged = unlocked(selection(_cmc));
				_actionId = new ObjectId();
				// Several entities get the vector event, one gets the single-entity event.
				CMapDraggingEntityEvt evt = _vDragged.size() > 1 ? new CMapDraggingVectorOfEntitiesEvt() : new CMapDraggingEntityEvt();
				if (evt instanceof CMapDraggingVectorOfEntitiesEvt)
					((CMapDraggingVectorOfEntitiesEvt) evt)._vEntities = _vDragged;
				evt._actionId = _actionId;
				evt._cmapComp = _cmc;
				evt._ge = _gePressed;
				evt._mevt = e;
				post(evt);
			}
			// Moves by the step since the last event. A copy is passed, so _vDragged stays as the
			// dropped event will report it.
			_cmc.moveGraphicalEntitiesBy((Vector) _vDragged.clone(), p.x - _ptLast.x, p.y - _ptLast.y);
			break;
		case RECT:
			_cmc.updateDragSelection(p.x, p.y);
			break;
		case LASSO:
			_cmc.updateLassoSelection(p.x, p.y);
			break;
		case CTRL_PT:
			_cmc.moveGraphicalEntityCtrlPtTo(_gePressed, _ctrlPt, p.x, p.y);
			_cmc.repaint();
			break;
		case LINK:
			_cmc.updateNewConnection(p);
		}
		// Any drag event counts as a drag, even one of zero pixels.
		_bDragged = true;
		_ptLast = p;
	}

	public void mouseReleased(MouseEvent e)
	{
		Point p = _cmc.ComponentToMap(e.getPoint());
		// The mode is cleared first, so every return below leaves no gesture pending.
		int mode = _mode;
		_mode = NONE;
		switch (mode) {
		case MOVE:
			if (_bDragged) {
				CMapDroppedEntityEvt evt = _vDragged.size() > 1 ? new CMapDroppedVectorOfEntitiesEvt() : new CMapDroppedEntityEvt();
				if (evt instanceof CMapDroppedVectorOfEntitiesEvt)
					((CMapDroppedVectorOfEntitiesEvt) evt)._vEntities = _vDragged;
				evt._actionId = _actionId;
				evt._cmapComp = _cmc;
				evt._ge = _gePressed;
				evt._geDropTarget = dropTarget(p);
				evt._mevt = e;
				post(evt);
				_cmc.resizeCanvasIfNeeded();
				changed(true);
				return;
			}
			// A press that selected at once needs nothing more at the release.
			if (!_bSelectOnRelease)
				return;
			// A click without drag on a selected entity: with shift it leaves the selection,
			// otherwise it becomes the only one.
			if (e.isShiftDown())
				_cmc.unSelectGraphicalEntity(_gePressed);
			else {
				_cmc.unSelectAllGraphicalEntitys();
				_cmc.selectGraphicalEntity(_gePressed);
			}
			break;
		case RECT:
			_cmc.stopDragSelection(p.x, p.y);
			break;
		case LASSO:
			_cmc.stopLassoSelection();
			break;
		case CTRL_PT:
			// A knob press without drag changed nothing.
			if (_bDragged)
				changed(true);
			return;
		case LINK:
			_cmc.stopNewConnection();
			// A release without drag only ends the rubber-band line.
			if (_bDragged)
				link((GraphicalNode) _gePressed, p);
			return;
		default:
			return;
		}
		selectionChanged();
	}

	/** @return the topmost node at p that is not being dragged */
	protected GraphicalNode dropTarget(Point p)
	{
		// Steps down through the entities under p, skipping the dragged ones, which lie under the
		// pointer themselves.
		for (GraphicalEntity ge = _cmc.getEntityAt(p); ge != null; ge = _cmc.getNextEntityAt(p, ge))
			if (ge instanceof GraphicalNode && !_vDragged.contains(ge))
				return (GraphicalNode) ge;
		return null;
	}

	/**
	 * Links gnFrom to the node at p, or to a new concept there on empty space: two concepts get a
	 * linking phrase between them unless the preferences say not to. The new node is then edited.
	 */
	protected void link(GraphicalNode gnFrom, Point p)
	{
		GraphicalEntity ge = entityAt(p);
		// A release on the node itself or on a connection links nothing.
		if (ge == gnFrom || ge != null && !(ge instanceof GraphicalNode))
			return;
		try {
			// On empty space a new concept is made and edited; onto an existing node, only a new
			// linking phrase is edited. A direct connection is made only if none exists yet from
			// gnFrom to gnTo, while the concept-phrase-concept path is added even if one does.
			GraphicalNode gnTo = ge == null ? addNode(_cmc, true, NEW_LABEL, p) : (GraphicalNode) ge, gnEdit = ge == null ? gnTo : null;
			if (gnFrom instanceof GraphicalConcept && gnTo instanceof GraphicalConcept && !_mod._prefsPanel._bDoNotAddLinkingPhrases) {
				// The phrase goes midway: nodes at (100,50) and (300,150) put it at (200,100).
				GraphicalNode lp = addNode(_cmc, false, NEW_LABEL, new Point((gnFrom.getX() + gnTo.getX()) / 2, (gnFrom.getY() + gnTo.getY()) / 2));
				if (gnEdit == null)
					gnEdit = lp;
				connect(gnFrom, lp);
				connect(lp, gnTo);
			}
			else if (!_cmc.connectionExistsFrom(gnFrom.getNodeRef(), gnTo.getNodeRef()))
				connect(gnFrom, gnTo);
			if (gnEdit != null)
				editNew(gnEdit);
			changed(false);
		}
		catch (GenericXcp x) {
			x.printStackTrace();
		}
	}

	protected void connect(GraphicalNode gn1, GraphicalNode gn2) throws GenericXcp
	{
		_cmc.addGraphicalEntity(CMapCreationHelper.addConnection(null, null, gn1, CMapComponent._iFromPos, gn2,
				CMapComponent._iToPos, null, false, null, null, null), null, false);
	}

	/** Shows the map popup for what is selected: one concept, one linking phrase or several entities. */
	protected void showPopup(MouseEvent e)
	{
		Vector sel = selection(_cmc);
		// A single connection, or an empty selection, shows no popup.
		String type = sel.size() > 1 ? "CMapWndMultipleEntitiesPopup"
				: sel.isEmpty() ? null
				: sel.get(0) instanceof GraphicalConcept ? "CMapWndConceptPopup"
				: sel.get(0) instanceof GraphicalLinkingPhrase ? "CMapWndLinkingPhrasePopup" : null;
		if (type != null)
			_mod._core.showPopup(type, _cmc.getContainingCoreWnd(), _cmc, e.getX(), e.getY());
	}

	public void mouseClicked(MouseEvent e)
	{
		CMapMouseClickedEvt evt = new CMapMouseClickedEvt();
		evt._cmapComp = _cmc;
		evt._ge = entityAt(_cmc.ComponentToMap(e.getPoint()));
		evt._mevt = e;
		post(evt);
	}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	public void mouseMoved(MouseEvent e) {}

	/**
	 * While a text is edited the keys go to it (Enter and Escape end it); otherwise Delete and
	 * Backspace remove the selection, the arrows move it (by 10 with shift), and a character typed
	 * on one selected node starts editing its text with that character.
	 */
	public void keyPressed(KeyEvent e)
	{
		int code = e.getKeyCode();
		if (_cmc.isInTextEditMode()) {
			// Enter and Escape end the edit; keys with ctrl or meta are not passed to the text.
			if (code == KeyEvent.VK_ENTER || code == KeyEvent.VK_ESCAPE)
				_cmc.stopTextEditNode();
			else if (!e.isControlDown() && !e.isMetaDown()) {
				_cmc.getTextEditHandler().keyPressed(e);
				changed(false);
			}
			return;
		}
		// Arrows move by 1, or by 10 with shift.
		int step = e.isShiftDown() ? 10 : 1;
		Vector sel = selection(_cmc);
		switch (code) {
		case KeyEvent.VK_DELETE:
		case KeyEvent.VK_BACK_SPACE:
			_mod.delete(_cmc);
			selectionChanged();
			return;
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_UP:
		case KeyEvent.VK_DOWN:
			if (sel.isEmpty())
				return;
			// Edit locked entities and the map stay put; the map is still marked moved.
			_cmc.moveGraphicalEntitiesBy(unlocked(sel), code == KeyEvent.VK_LEFT ? -step : code == KeyEvent.VK_RIGHT ? step : 0,
					code == KeyEvent.VK_UP ? -step : code == KeyEvent.VK_DOWN ? step : 0);
			_cmc.resizeCanvasIfNeeded();
			changed(true);
			return;
		}
		char c = e.getKeyChar();
		// Only a printable character without ctrl, alt or meta starts an edit, so shortcut keys
		// never do.
		if (sel.size() == 1 && sel.get(0) instanceof GraphicalNode && c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c)
				&& !e.isControlDown() && !e.isAltDown() && !e.isMetaDown()) {
			_cmc.startTextEditNode((GraphicalNode) sel.get(0), e);
			// The node may not enter editing, and then the map stays unmarked.
			if (_cmc.isInTextEditMode())
				changed(false);
		}
	}

	public void keyReleased(KeyEvent e) {}

	public void keyTyped(KeyEvent e) {}

	public void dragEnter(DropTargetDragEvent e)
	{
		// Only text drags are accepted.
		if (!e.isDataFlavorSupported(DataFlavor.stringFlavor))
			e.rejectDrag();
	}

	public void dragOver(DropTargetDragEvent e) {}

	public void dropActionChanged(DropTargetDragEvent e) {}

	public void dragExit(DropTargetEvent e) {}

	/** Dropped text becomes a concept where it was dropped. */
	public void drop(DropTargetDropEvent e)
	{
		if (!e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			e.rejectDrop();
			return;
		}
		try {
			// The drop is accepted before its data is read; any failure afterwards reports the
			// drop as not completed.
			e.acceptDrop(DnDConstants.ACTION_COPY);
			textConcept(_cmc, (String) e.getTransferable().getTransferData(DataFlavor.stringFlavor), _cmc.ComponentToMap(e.getLocation()));
			changed(false);
			selectionChanged();
			e.dropComplete(true);
		}
		catch (Exception x) {
			x.printStackTrace();
			e.dropComplete(false);
		}
	}
}
