package nlk.profile;

import javax.swing.JPanel;

/** A panel of the preferences dialog; each module that has options gives one. */
public class ProfilePanel extends JPanel {
}
