package core.base;

import javax.swing.JDialog;

/** A dialog of the program, e.g. the preferences dialog that hands itself to its panels. */
public class CoreDialog extends JDialog {
}
