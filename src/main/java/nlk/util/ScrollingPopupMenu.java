/*
 * Shows its items in a vertical box inside a scroll pane that never scrolls sideways. Showing the
 * window sizes it to fit its items, but no taller than the maximum height.
 */
package nlk.util;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;

/** A popup window of menu items, one under another, that scrolls past its maximum height. */
public class ScrollingPopupMenu extends JWindow {
	protected final JPanel _items = new JPanel();

	protected int _maxHeight = Integer.MAX_VALUE;

	public ScrollingPopupMenu(JFrame owner) {
		super(owner);
		_items.setLayout(new BoxLayout(_items, BoxLayout.Y_AXIS));
		getContentPane().add(new JScrollPane(_items, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
	}

	public void setMaxHeight(int height) {
		_maxHeight = height;
	}

	/** Items go into the scrolled list. */
	public Component add(Component item) {
		return _items.add(item);
	}

	public void setVisible(boolean visible) {
		if (visible) {
			pack();
			Dimension size = getSize();
			if (size.height > _maxHeight) {
				// When the window is cut to the maximum height, its width grows by a vertical
				// scrollbar's preferred width, so the bar that now appears does not cover the
				// items.
				setSize(size.width + new JScrollPane().getVerticalScrollBar().getPreferredSize().width, _maxHeight);
			}
		}
		super.setVisible(visible);
	}
}
