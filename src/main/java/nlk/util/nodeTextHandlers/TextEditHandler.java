package nlk.util.nodeTextHandlers;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.text.AttributedCharacterIterator;

import nlk.base.GraphicalNode;
import nlk.util.CMapComponent;

/**
 * Edits the text of one node in place: the keys, input methods and clipboard change the node's
 * label at a caret, with a selection that starts out as the whole text, so the first key typed
 * replaces it.
 */
public class TextEditHandler {
	public GraphicalNode _ge;

	protected CMapComponent _cmc;

	protected StringBuffer _text;

	/**
	 * Between 0 and the text length; it is an insertion point, not a character.
	 */
	protected int _caret;

	/** The other end of the selection; equal to _caret when nothing is selected. */
	protected int _anchor;

	public TextEditHandler(GraphicalNode ge, CMapComponent cmc) {
		_ge = ge;
		_cmc = cmc;
		String label = ge.getNodeLabel();
		_text = new StringBuffer(label == null ? "" : label);
		selectAll();
	}

	public void selectAll() {
		_anchor = 0;
		_caret = _text.length();
	}

	public void keyPressed(KeyEvent e) {
		boolean shift = e.isShiftDown();
		switch (e.getKeyCode()) {
		case KeyEvent.VK_BACK_SPACE:
			// With a selection, backspace removes only the selection; without one, it removes the
			// character before the caret.
			if (removeSelectedText() == null && _caret > 0) {
				_text.deleteCharAt(--_caret);
				_anchor = _caret;
				textChanged();
			}
			break;
		case KeyEvent.VK_DELETE:
			// Removes the character after the caret, which stays where it is.
			if (removeSelectedText() == null && _caret < _text.length()) {
				_text.deleteCharAt(_caret);
				textChanged();
			}
			break;
		case KeyEvent.VK_LEFT:
			// Moves from the caret, not from the start of the selection; without shift the
			// selection collapses there.
			moveCaret(_caret > 0 ? _caret - 1 : 0, shift);
			break;
		case KeyEvent.VK_RIGHT:
			moveCaret(Math.min(_caret + 1, _text.length()), shift);
			break;
		case KeyEvent.VK_HOME:
			moveCaret(0, shift);
			break;
		case KeyEvent.VK_END:
			moveCaret(_text.length(), shift);
			break;
		default:
			char c = e.getKeyChar();
			// Only printable characters typed without control, alt or meta are inserted, so
			// shortcuts such as copy and paste never enter text.
			if (c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c) && !e.isControlDown() && !e.isAltDown() && !e.isMetaDown())
				insert(String.valueOf(c));
		}
		// Every key is consumed, handled or not.
		e.consume();
	}

	public void processInputMethodEvent(InputMethodEvent e) {
		AttributedCharacterIterator it = e.getText();
		if (it == null)
			return;
		StringBuffer committed = new StringBuffer();
		int n = e.getCommittedCharacterCount();
		// Only the committed characters are inserted; text still being composed is left out. n
		// limits the count, and DONE ends it when the text is shorter.
		for (char c = it.first(); n-- > 0 && c != AttributedCharacterIterator.DONE; c = it.next())
			committed.append(c);
		if (committed.length() > 0)
			insert(committed.toString());
		e.consume();
	}

	/** Removes the selected text; returns it, or null when nothing was selected. */
	public Object removeSelectedText() {
		if (_anchor == _caret)
			return null;
		int start = Math.min(_anchor, _caret), end = Math.max(_anchor, _caret);
		String removed = _text.substring(start, end);
		_text.delete(start, end);
		// The caret lands at the start of the removed range.
		_caret = _anchor = start;
		textChanged();
		return removed;
	}

	public void copySelection() {
		if (_anchor == _caret)
			return;
		String selected = _text.substring(Math.min(_anchor, _caret), Math.max(_anchor, _caret));
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(selected), null);
	}

	public void paste() {
		Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
		try {
			if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor))
				insert((String) t.getTransferData(DataFlavor.stringFlavor));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Ends the edit; the label already holds the text. */
	public void cleanup() {
		// Only collapses the selection; each change has already been written to the label.
		_anchor = _caret;
	}

	protected void insert(String s) {
		// The selection goes first, so the insert lands at its start. This can call textChanged
		// twice.
		removeSelectedText();
		_text.insert(_caret, s);
		_caret += s.length();
		_anchor = _caret;
		textChanged();
	}

	protected void moveCaret(int pos, boolean extend) {
		_caret = pos;
		if (!extend)
			_anchor = pos;
	}

	protected void textChanged() {
		// Every change is written to the node's label at once and the whole canvas is repainted.
		_ge.getNodeRef().setLabel(_text.toString());
		_cmc.repaint();
	}
}
