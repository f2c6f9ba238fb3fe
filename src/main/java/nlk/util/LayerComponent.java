package nlk.util;

import javax.swing.JComponent;

/** The base of the map canvas: a lightweight Swing component that draws its own layers. */
public class LayerComponent extends JComponent {
}
