package core.base;

import java.awt.Container;

import javax.swing.JPanel;

/** A view shown inside a CoreWnd; components are placed in its view container. */
public class CoreView extends JPanel {
	/**
	 * The panel itself is the container, so components go straight in.
	 */
	public Container getViewContainer() {
		return this;
	}
}
