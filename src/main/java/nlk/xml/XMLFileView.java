package nlk.xml;

import javax.swing.filechooser.FileView;

/** The file view of the CXL file choosers: names and icons as the look and feel shows them. */
public class XMLFileView extends FileView {
}
