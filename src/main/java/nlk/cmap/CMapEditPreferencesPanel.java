package nlk.cmap;

import core.base.CoreDialog;
import core.event.ModuleEvt;
import core.util.CoreOptionPane;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.StyleSheet;
import nlk.profile.ProfilePanel;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;
import nlk.util.CMapSettings;
import nlk.util.JFileChooserPlus;
import nlk.xml.CXLExporter;
import nlk.xml.CXLImporter;

import org.xml.sax.SAXException;

public class CMapEditPreferencesPanel extends ProfilePanel implements ActionListener {
    private static final long serialVersionUID = 122456670;

    protected CMapEditMod _editMod = null;

    // The default style sheet of the editor
    public static final String PREF_DEFAULT_STYLE_SHEET = "editor.default.style.sheet";
    // Should the resize knobs be shown on the cmap nodes
    public static final String PREF_SHOW_RESIZE_KNOB = "editor.show.resize.knob";
    // Should the Latest Changes to the current ConceptMap be stored
    public static final String PREF_USE_LATEST_CHANGES = "editor.use.latest.changes";
    // Should Linking Phrases be added between 2 nodes upon construction
    public static final String PREF_DONT_ADD_LINKING_PHRASES = "editor.do.not.add.linking.phrases";
    // Where Should Connections have Knobs upon Creation
    public static final String PREF_CONN_START_KNOB = "editor.connection.start.knob";
    public static final String PREF_CONN_END_KNOB = "editor.connection.end.knob";

    /**
     * This is shared across all instances and is handed to CMapCreationHelper whenever it changes,
     * so new maps pick it up.
     */
    public static StyleSheet _defaultStyleSheet = null;
    public Boolean _bAllowResizingOfNodes = true;
    public Boolean _bUseLatestChanges = true;
    public Boolean _bDoNotAddLinkingPhrases = false;
    /**
     * These knob positions are static, so every instance of this panel shares them. Each value is
     * an index into the position list built in initPanel: 0 = Center, 1 = Top, and so on up to 8 =
     * Top Left.
     */
    public static Integer _iFromPos = 0; // Location of the Knob that will
                                         // indicate the start of the connection
    public static Integer _iToPos = 0; // Location of the Knob that will indicate
                                       // the end of the connection
    // Should the connection end points always be drawn on the resize knobs or
    // side of the node that the knobs are specified
    public static Boolean _bAllowExplicitConnectionEndPointPlacement = false;

    /**
     * This holds a style sheet that was imported but not yet committed. loadSettings also uses it
     * as scratch space and clears it again there.
     */
    public static StyleSheet _tempDefaultStyleSheet = null;
    protected boolean _bDefaultStyleReverted = false;

    protected JCheckBox _jcbAllowResizingOfNodes;
    protected JCheckBox _jcbAddLinkingPhrases;

    protected JCheckBox _jcbUseLatestChanges;
    protected JComboBox _jcmbFromPos;
    protected JComboBox _jcmbToPos;

    /**
     * Settings must be loaded before initPanel, because the widgets take their initial state from
     * the fields that loadSettings fills in.
     */
    public CMapEditPreferencesPanel(CMapEditMod mod) {
        _editMod = mod;
        loadSettings();
        initPanel();

        // this is a static setting shared through CMapComponent
        CMapComponent.setDrawNodeCtrlPts(_bAllowExplicitConnectionEndPointPlacement);
    }

    /**
     * Sets the Module Preferences for the Editor Module from either the values
     * in the app properties Setting or the saved Settings file
     * 
     * @return TRUE = can set the Preferences
     */
    public boolean loadSettings() {
        if (_editMod == null) {
            return false;
        }

        if (_defaultStyleSheet == null) {
            // Load the Class Default Style Sheet
            _defaultStyleSheet = new StyleSheet();
            _defaultStyleSheet.setName("Default");
            GraphicalConcept.addDefaultStyles(_defaultStyleSheet);
            GraphicalConceptMap.addDefaultStyles(_defaultStyleSheet);
            GraphicalConnection.addDefaultStyles(_defaultStyleSheet);
            GraphicalLinkingPhrase.addDefaultStyles(_defaultStyleSheet);
            GraphicalResourceGroup.addDefaultStyles(_defaultStyleSheet);
            GraphicalResourceLink.addDefaultStyles(_defaultStyleSheet);

            CMapCreationHelper.setDefaultStyleSheet(_defaultStyleSheet);
        }

        _tempDefaultStyleSheet = null;
        _bDefaultStyleReverted = false;

        CMapSettings settings = (CMapSettings) _editMod._core.getAppSettings();
        if (settings == null) {
            // did not load properly
            return false;
        }

        String showRknob = (String) (settings.get(PREF_SHOW_RESIZE_KNOB));
        if (showRknob == null) {
            // attempt to read the default setting value to keep compatable with
            // existing installs
            showRknob = (String) (settings.get("editor.nodes.resizable"));
        }
        // now set this setting
        if (showRknob != null) {
            // Any stored value other than "false" (case ignored) turns resizing on. For example,
            // "no" or "0" both leave it enabled.
            _bAllowResizingOfNodes = !(showRknob.equalsIgnoreCase("false"));
            CMapComponent.setAllowResizingNodes(_bAllowResizingOfNodes);
        }

        String doStyleChanges = (String) (settings.get(PREF_USE_LATEST_CHANGES));
        if (doStyleChanges == null) {
            // attempt to read the default setting value to keep compatable with
            // existing installs
            doStyleChanges = (String) (settings.get("editor.store.style.changes"));
        }
        // now set this setting
        if (doStyleChanges != null) {
            // Only the word "true" turns this on, after trimming and ignoring case. Any other
            // value, including "yes", turns it off.
            _bUseLatestChanges = doStyleChanges.trim().toLowerCase().equals("true");
        }

        String dontAddLinkingPhrases = (String) (settings.get(PREF_DONT_ADD_LINKING_PHRASES));
        if (dontAddLinkingPhrases == null) dontAddLinkingPhrases = (String) (settings.get("editor.dont.add.linkingphrases")); // the old name
        // now set this setting
        if (dontAddLinkingPhrases != null) {
            _bDoNotAddLinkingPhrases = dontAddLinkingPhrases.trim().toLowerCase().equals("true");
        }

        String endKnobPos = (String) (settings.get(PREF_CONN_END_KNOB));
        if (endKnobPos == null) {
            // attempt to read the default setting value to keep compatable with
            // existing installs
            endKnobPos = (String) (settings.get("editor.default.connection.end.point"));
        }
        // now set this setting
        if (endKnobPos != null) {
            // The parsed alignment is used directly as the combo-box index in initPanel and
            // initializeValues, so it must fall within 0..8.
            _iToPos = CXLImporter.getAlignment(endKnobPos);
            CMapComponent._iToPos = _iToPos;
        }

        String startKnobPos = (String) (settings.get(PREF_CONN_START_KNOB));
        if (startKnobPos == null) {
            // attempt to read the default setting value to keep compatable with
            // existing installs
            startKnobPos = (String) (settings.get("editor.default.connection.start.point"));
        }
        // now set this setting
        if (startKnobPos != null) {
            _iFromPos = CXLImporter.getAlignment(startKnobPos);
            CMapComponent._iFromPos = _iFromPos;
        }
        String allowExpConnEnd = (String) (settings
                .get("editor.allow.other.than.default.connection.end.points"));
        // now set this setting
        if (allowExpConnEnd != null) {
            _bAllowExplicitConnectionEndPointPlacement = allowExpConnEnd.trim().toLowerCase()
                    .equals("true");
            CMapComponent.setDrawNodeCtrlPts(_bAllowExplicitConnectionEndPointPlacement);
        }

        String defaultStyleSheet = (String) (settings.get(PREF_DEFAULT_STYLE_SHEET));
        if (defaultStyleSheet == null) {
            defaultStyleSheet = (String) (settings.get("editor.default.stylesheet.cxl")); // ...old
                                                                                         // name
        }
        if (defaultStyleSheet != null) {
            defaultStyleSheet = defaultStyleSheet.trim();
            // A value that starts with an XML declaration after trimming is treated as inline CXL.
            // Any other value is treated as a file name.
            if (defaultStyleSheet.startsWith("<?xml version=")) {
                // Style sheet given inline as CXL
                System.out.println("Setting Default Style from Preference String:");
                System.out.println(defaultStyleSheet); // ** DEBUG **
                ByteArrayInputStream styleStream = new ByteArrayInputStream(
                        defaultStyleSheet.getBytes());
                try {
                    _tempDefaultStyleSheet = getDefaultStyleSheetFromCmap(CXLImporter
                            .getDecodedMap(styleStream));
                } catch (Exception e) {
                    System.out.println("Failed to Parse the Default StyleSheet: \n"
                            + defaultStyleSheet);
                    // A parse failure is only logged, so the built-in or previously set default
                    // style sheet stays in effect.
                    e.printStackTrace();
                }
            } else {
                // try to load it via a reference to an external file
                File cfgFileRef = new File(settings.getConfigFile());
                File parentDirRef = cfgFileRef.getParentFile();
                // A relative name is resolved against the directory that holds the settings file,
                // not the working directory.
                File styleRef = new File(parentDirRef, defaultStyleSheet);
                if (styleRef.exists()) {
                    System.out.println("Need to load the StyleSheet from : " + styleRef.getPath());
                    try {
                        FileInputStream inputStream = new FileInputStream(styleRef);
                        _tempDefaultStyleSheet = getDefaultStyleSheetFromCmap(CXLImporter
                                .getDecodedMap(inputStream));
                    } catch (FileNotFoundException e) {
                    } catch (Exception e) {
                        System.out.println("Failed to load Default StyleSheet from: "
                                + styleRef.getPath());
                        e.printStackTrace();
                    }
                }
            }

            // Set the default
            if (_tempDefaultStyleSheet != null) {
                _defaultStyleSheet = _tempDefaultStyleSheet;
                _tempDefaultStyleSheet = null;
                CMapCreationHelper.setDefaultStyleSheet(_defaultStyleSheet);
            }
        }

        return true;
    }

    protected StyleSheet getDefaultStyleSheetFromCmap(ConceptMap decodedMap) {
        StyleSheet resultingStyle = null;
        if (decodedMap != null) {
            // This assumes the decoded map has at least one graphical representation and that the
            // first one is a GraphicalConceptMap.
            GraphicalConceptMap gcMap = (GraphicalConceptMap) decodedMap.getGraphicalRepRefs()
                    .nextElement();

            StyleSheet ssStyle = gcMap.getStyleSheet();
            StyleSheet ssChanges = gcMap.getLatestChangesStyleSheet();
            // If the map has no style sheet, the result is null, and callers keep their current
            // default.
            if (ssStyle != null) {
                if (ssChanges != null) {
                    // Since their are changes we must merge ss and ssChanges
                    // together to make the new defaultStyleSheet
                    ssStyle = ssChanges.mergeWithParent();
                    ssStyle.setName("_Default_");
                }

                // Finally
                resultingStyle = ssStyle;
                ssChanges = null;
            }
        }

        return resultingStyle;
    }

    public void initializeValues(CoreDialog parent) {
        // This resets the widgets to the committed values, which discards any edits left over from
        // a cancelled dialog.
        _jcbUseLatestChanges.setSelected(_bUseLatestChanges.booleanValue());
        _jcmbFromPos.setSelectedIndex(_iFromPos.intValue());
        _jcmbToPos.setSelectedIndex(_iToPos.intValue());
        _jcbAddLinkingPhrases.setSelected(!_bDoNotAddLinkingPhrases);
        _jcbAllowResizingOfNodes.setSelected(_bAllowResizingOfNodes);

    }

    /**
     * This always returns null. Values are compared with the widgets, and only the ones that
     * changed are written to the settings.
     */
    public ModuleEvt okSelected(CoreDialog parent) throws Exception {
        CMapSettings settings = (CMapSettings) _editMod._core.getAppSettings();

        if (settings == null) {
            return null;
        }

        // A revert takes precedence over a pending import, because the revert action also clears
        // the temporary sheet.
        if (_bDefaultStyleReverted) {
            // Revert to the original saved default
            _bDefaultStyleReverted = false;
            // drop the stored default stylesheet
            settings.remove(PREF_DEFAULT_STYLE_SHEET);

            // Load the Class Default Style Sheet
            _defaultStyleSheet = new StyleSheet();
            _defaultStyleSheet.setName("Default");
            GraphicalConcept.addDefaultStyles(_defaultStyleSheet);
            GraphicalConceptMap.addDefaultStyles(_defaultStyleSheet);
            GraphicalConnection.addDefaultStyles(_defaultStyleSheet);
            GraphicalLinkingPhrase.addDefaultStyles(_defaultStyleSheet);
            GraphicalResourceGroup.addDefaultStyles(_defaultStyleSheet);
            GraphicalResourceLink.addDefaultStyles(_defaultStyleSheet);

            CMapCreationHelper.setDefaultStyleSheet(_defaultStyleSheet);

            // attempt to re-load the default
            String defaultStyleSheet = (String) (settings
                    .get("editor.default.stylesheet.cxl")); // ...old name
            if (defaultStyleSheet != null) {
                defaultStyleSheet = defaultStyleSheet.trim();
                ConceptMap decodedMap = null;

                // try to load it via a reference to an external file
                File cfgFileRef = new File(settings.getConfigFile());
                File parentDirRef = cfgFileRef.getParentFile();
                File styleRef = new File(parentDirRef, defaultStyleSheet);
                // Unlike loadSettings, this path does not accept inline CXL; the value is only
                // tried as a file next to the settings file.
                if (styleRef.exists()) {
                    System.out.println("Need to load the StyleSheet from : " + styleRef.getPath());
                    try {
                        FileInputStream inputStream = new FileInputStream(styleRef);
                        StyleSheet ss = getDefaultStyleSheetFromCmap(CXLImporter
                                .getDecodedMap(inputStream));

                        // Use if current map has one
                        if (ss != null) {
                            _defaultStyleSheet = ss;
                            CMapCreationHelper.setDefaultStyleSheet(_defaultStyleSheet);
                        }
                    } catch (FileNotFoundException e) {
                    } catch (Exception e) {
                        System.out.println("Failed to load Default StyleSheet from: "
                                + styleRef.getPath());
                        e.printStackTrace();
                    }
                }
            }
        } else if (_tempDefaultStyleSheet != null) {
            // remember the change made
            String styleCXL = CXLExporter.getEncodedStyleSheetAsString(_tempDefaultStyleSheet);
            // The sheet becomes the default only if it can be encoded. Otherwise it is discarded
            // without changing anything.
            if (styleCXL != null) {
                System.out.println("new DefaultStyleSheet:"); // ** DEBUG **
                System.out.println(styleCXL); // ** DEBUG **

                _defaultStyleSheet = _tempDefaultStyleSheet;
                CMapCreationHelper.setDefaultStyleSheet(_defaultStyleSheet);
                settings.put(PREF_DEFAULT_STYLE_SHEET, styleCXL);
            }

            _tempDefaultStyleSheet = null;
        }

        // Set the new values for the settings
        if (_jcbUseLatestChanges.isSelected() != _bUseLatestChanges.booleanValue()) {
            // a change was made
            _bUseLatestChanges = _jcbUseLatestChanges.isSelected();
            settings.put(PREF_USE_LATEST_CHANGES, _bUseLatestChanges.toString());
        }

        if (_jcmbFromPos.getSelectedIndex() != _iFromPos.intValue()) {
            // a change was made
            _iFromPos = _jcmbFromPos.getSelectedIndex();
            // now update the static setting in CMapComponent to enable GC to see
            // the change
            CMapComponent._iFromPos = _iFromPos;

            // This stores the combo index as a string. loadSettings reads it back through
            // CXLImporter.getAlignment.
            settings.put(PREF_CONN_START_KNOB, _iFromPos.toString());
        }

        if (_jcmbToPos.getSelectedIndex() != _iToPos.intValue()) {
            // a change was made
            _iToPos = _jcmbToPos.getSelectedIndex();
            // now update the static setting in CMapComponent to enable GC to see
            // the change
            CMapComponent._iToPos = _iToPos;

            settings.put(PREF_CONN_END_KNOB, _iToPos.toString());
        }

        // The checkbox shows the inverse of the flag, so equal values mean the user changed it.
        // For example, a flag of false with the box unchecked means the user has just disabled
        // linking phrases.
        if (_jcbAddLinkingPhrases.isSelected() == _bDoNotAddLinkingPhrases.booleanValue()) {
            // a change was made

            _bDoNotAddLinkingPhrases = !_jcbAddLinkingPhrases.isSelected();

            settings.put(PREF_DONT_ADD_LINKING_PHRASES, _bDoNotAddLinkingPhrases.toString());
        }

        if (_jcbAllowResizingOfNodes.isSelected() != _bAllowResizingOfNodes) {
            // a change was made
            _bAllowResizingOfNodes = _jcbAllowResizingOfNodes.isSelected();
            // now update the static setting in CMapComponent to
            // enable GC to see the change
            CMapComponent.setAllowResizingNodes(_bAllowResizingOfNodes);

            // and store the changed option
            settings.put(PREF_SHOW_RESIZE_KNOB, _bAllowResizingOfNodes.toString());
        }

        return null;
    }

    private void initPanel() {
        // Pages the groups the sets of options
        // 1st group
        Box cEditBox = Box.createVerticalBox();

        // Style Options
        JPanel cEditPanel = new JPanel(new GridBagLayout());
        cEditPanel.setBorder(BorderFactory.createTitledBorder(_editMod._i18N
                .getString("EditPref_Style_Title"))); // ...Style Options
        // one set of constraints is shared by all option groups
        GridBagConstraints gcEditOptions = new GridBagConstraints();
        {
            gcEditOptions.anchor = GridBagConstraints.WEST;
            gcEditOptions.fill = GridBagConstraints.NONE;
            gcEditOptions.gridx = 0;
            gcEditOptions.gridy = 0;
            gcEditOptions.weightx = 0;
            gcEditOptions.weighty = 1;
            gcEditOptions.insets = new Insets(0, 5, 5, 0);

            // Create the export button
            JButton exportStyleButt = new JButton(_editMod._i18N
                    .getString("EditPref_DefStyle_Export"));
            exportStyleButt.setActionCommand("export_style");
            exportStyleButt.addActionListener(this);
            cEditPanel.add(exportStyleButt, gcEditOptions);

            // Create the import button
            gcEditOptions.gridx++;
            JButton importStyleButt = new JButton(_editMod._i18N
                    .getString("EditPref_DefStyle_Import"));
            importStyleButt.setActionCommand("import_style");
            importStyleButt.addActionListener(this);
            cEditPanel.add(importStyleButt, gcEditOptions);

            // Create the revert button
            gcEditOptions.gridx++;
            JButton revertStyleButt = new JButton(_editMod._i18N
                    .getString("EditPref_DefStyle_Revert"));
            revertStyleButt.setActionCommand("revert_style");
            revertStyleButt.addActionListener(this);
            // The last button takes the extra width, which keeps the three buttons packed to the
            // left. The weight is reset right after so later cells do not inherit it.
            gcEditOptions.weightx = 1;
            cEditPanel.add(revertStyleButt, gcEditOptions);
            gcEditOptions.weightx = 0;

            // Should the Latest Changes to the current ConceptMap be stored
            gcEditOptions.gridy++;
            gcEditOptions.gridx = 0;
            // This check box spans the rest of the row beneath the three buttons.
            gcEditOptions.gridwidth = GridBagConstraints.REMAINDER;
            _jcbUseLatestChanges = new JCheckBox(_editMod._i18N
                    .getString("EditPref_UseLastestStyleChanges"), _bUseLatestChanges.booleanValue());
            cEditPanel.add(_jcbUseLatestChanges, gcEditOptions);

        }

        cEditBox.add(cEditPanel);
        cEditBox.add(Box.createVerticalStrut(10));

        // Start and end points of the Connections
        cEditPanel = new JPanel(new GridBagLayout());
        cEditPanel.setBorder(BorderFactory.createTitledBorder(_editMod._i18N
                .getString("EditPref_ConOptions_Title"))); // ...Connection
                                                           // Options
        {
            // gridwidth is reset because the previous group left it at REMAINDER.
            gcEditOptions.gridwidth = 1;
            gcEditOptions.weightx = 0;
            gcEditOptions.gridy = 0;
            gcEditOptions.gridx = 0;

            // The order of this list defines the meaning of the stored knob indices (0 = Center
            // ... 8 = Top Left), so it must not be reordered.
            String dropDownList[] = { _editMod._i18N.getString("EditPref_Center"),
                    _editMod._i18N.getString("EditPref_Top"),
                    _editMod._i18N.getString("EditPref_Top_Right"),
                    _editMod._i18N.getString("EditPref_Right"),
                    _editMod._i18N.getString("EditPref_Bottom_Right"),
                    _editMod._i18N.getString("EditPref_Bottom"),
                    _editMod._i18N.getString("EditPref_Bottom_Left"),
                    _editMod._i18N.getString("EditPref_Left"),
                    _editMod._i18N.getString("EditPref_Top_Left")
            };

            // Connection Start Point
            cEditPanel.add(new JLabel(_editMod._i18N.getString("EditPref_Conn_Start_Point")),
                    gcEditOptions);
            _jcmbFromPos = new JComboBox(dropDownList);
            // setSelectedIndex fails if the index is outside 0..8.
            _jcmbFromPos.setSelectedIndex(_iFromPos);

            gcEditOptions.gridx++;
            cEditPanel.add(_jcmbFromPos, gcEditOptions);

            // Connection End Point
            gcEditOptions.gridy++;
            gcEditOptions.gridx = 0;
            cEditPanel.add(new JLabel(_editMod._i18N.getString("EditPref_Conn_End_Point")),
                    gcEditOptions);
            _jcmbToPos = new JComboBox(dropDownList);
            _jcmbToPos.setSelectedIndex(_iToPos);
            gcEditOptions.weightx = 1;
            gcEditOptions.gridx++;
            cEditPanel.add(_jcmbToPos, gcEditOptions);
        }
        cEditBox.add(cEditPanel);
        cEditBox.add(Box.createVerticalStrut(10));

        // Other Options
        cEditPanel = new JPanel(new GridBagLayout());
        cEditPanel.setBorder(BorderFactory.createTitledBorder(_editMod._i18N
                .getString("EditPref_OtherOptions_Title"))); // ..."Other
                                                             // Options");
        {
            gcEditOptions.anchor = GridBagConstraints.WEST;
            gcEditOptions.weightx = 1;
            gcEditOptions.gridy = 0;
            gcEditOptions.gridx = 0;

            _jcbAddLinkingPhrases = new JCheckBox(_editMod._i18N
                    .getString("EditPref_Add_Linking_Phrases_Between_Concepts"),
                    !_bDoNotAddLinkingPhrases);
            _jcbAllowResizingOfNodes = new JCheckBox(_editMod._i18N
                    .getString("EditPref_Allow_Nodes_To_Be_Manually_Resized"),
                    _bAllowResizingOfNodes);

            cEditPanel.add(_jcbAddLinkingPhrases, gcEditOptions);
            gcEditOptions.gridy++;
            cEditPanel.add(_jcbAllowResizingOfNodes, gcEditOptions);
        }
        cEditBox.add(cEditPanel);

        // Add the box to the panel
        this.setLayout(new BorderLayout());
        this.add(cEditBox);
    }

    ///
    // Methods that allow user interactions with this panel
    // -----------------------------------
    public void actionPerformed(ActionEvent e) {
        System.out.println("User requested: " + e.getActionCommand());

        if (e.getActionCommand().equals("export_style")) {
            // Allow the user to select where to store the data
            String newFileName = getExportFileName();

            if (newFileName == null) {
                // Export is not possible
                return;
            }

            try {
                // This exports the committed default, not a sheet that was imported but not yet
                // accepted with OK.
                CXLExporter.writeEncodedStyleSheet(_defaultStyleSheet, newFileName);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                CoreOptionPane.showMessage(_editMod._i18N.getString("EditPref_Export_Style_Title"), _editMod._i18N
                        .getString("EditPref_Export_Failed_Message", new Object[] {newFileName}), CoreOptionPane.ERROR_MESSAGE);
            } catch (SAXException e1) {
                e1.printStackTrace();
                CoreOptionPane.showMessage(_editMod._i18N.getString("EditPref_Export_Style_Title"), _editMod._i18N
                        .getString("EditPref_Export_Failed_Message", new Object[] {newFileName}), CoreOptionPane.ERROR_MESSAGE);
            } catch (IOException e1) {
                e1.printStackTrace();
                CoreOptionPane.showMessage(_editMod._i18N.getString("EditPref_Export_Style_Title"), _editMod._i18N
                        .getString("EditPref_Export_Failed_Message", new Object[] {newFileName}), CoreOptionPane.ERROR_MESSAGE);
            }

        } else if (e.getActionCommand().equals("import_style")) {
            // Allow the user to select the file to import from
            importStyleSheet();
        } else if (e.getActionCommand().equals("revert_style")) {
            // Handle revert...
            _bDefaultStyleReverted = true;
            // Reverting only takes effect when OK is pressed. Until then, the current default
            // stays in use.
            _tempDefaultStyleSheet = null;
        }

    }

    protected void importStyleSheet() {
        SysUtils.HandlePossibleJFileChooserBug();

        JFileChooser chooser = new JFileChooser() {
            public void approveSelection() {
                File selectedFile = getSelectedFile();
                if ((selectedFile != null) && selectedFile.exists()) {
                    // valid file selected
                    // try to import now
                    System.out.println("Importing StyleSheet from : " + selectedFile.getPath());
                    try {
                        // The stream is read by getDecodedMapWithXcp, so a file that is not CXL
                        // is refused. The result replaces any earlier pending import.
                        FileInputStream inputStream = new FileInputStream(selectedFile);
                        _tempDefaultStyleSheet = getDefaultStyleSheetFromCmap(CXLImporter
                                .getDecodedMapWithXcp(inputStream));

                    } catch (FileNotFoundException e) {
                    } catch (Exception e) {
                        CoreOptionPane.showMessage(
                                _editMod._i18N.getString("EditPref_Import_File_Invalid_Title"),
                                _editMod._i18N.getString("EditPref_Import_File_Invalid_Message"),
                                JOptionPane.INFORMATION_MESSAGE);
                        System.out.println("Failed to load StyleSheet from: "
                                + selectedFile.getPath());
                        e.printStackTrace();
                        // Returning without calling super.approveSelection keeps the chooser open
                        // so the user can pick another file.
                        return;
                    }

                    // Mark the default style as no longer being the last active
                    // one
                    _bDefaultStyleReverted = false;
                    super.approveSelection();
                } else {
                    // no valid file selected
                    CoreOptionPane
                            .showMessage(
                                    _editMod._i18N
                                            .getString("EditPref_No_Import_File_Selected_Title"),
                                    _editMod._i18N
                                            .getString("EditPref_No_Import_File_Selected_Message"),
                                    JOptionPane.INFORMATION_MESSAGE);
                }
            }
        };

        if (_lastKnownDirectory == null) {
            chooser.setCurrentDirectory(null);
        } else {
            chooser.setCurrentDirectory(new File(_lastKnownDirectory));
        }
        chooser.setDialogTitle(_editMod._i18N.getString("EditPref_Import_Style_Title")); // ...Import
                                                                                         // Style
                                                                                         // Sheet
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.addChoosableFileFilter(new FileFilter() {
            public boolean accept(File f) {
                if (f.isDirectory())
                    return true;

                // The extension match is case-sensitive, so a file named "x.CXL" is hidden by this
                // filter.
                if (f.getName().endsWith(".cxl"))
                    return true;

                return false;
            }

            public String getDescription() {
                return "StyleSheet (CXL)";
            }
        });

        // now show the dialog
        int retVal = JFileChooserPlus.showOpenDialog_onSwingThread(chooser, this);

        // The last directory is updated only when the user approved a file.
        if (retVal == JFileChooser.APPROVE_OPTION) {
            // update last known directory
            _lastKnownDirectory = chooser.getSelectedFile().getParent();
        }
    }

    protected String getExportFileName() {
        SysUtils.HandlePossibleJFileChooserBug();

        JFileChooser chooser = new JFileChooser() {
            public void approveSelection() {
                I18N _resource = new I18N(
                        "nlk.util.resourceChoosers.encodings.SaveCMapDialog");
                int reply = JOptionPane.YES_OPTION;

                // If this is a file and it already exists, or
                // If not, add the extension and check if it exists, ask if we
                // should
                // continue
                if (this.getSelectedFile().exists()) {
                    reply = CoreOptionPane.showConfirmDialog(this, _resource
                            .getString("OverWriteMsg"));
                } else if ((!this.getSelectedFile().getAbsolutePath().toLowerCase()
                        .endsWith(".cxl"))
                        && (new File(this.getSelectedFile().getAbsolutePath() + ".cxl").exists())) {
                    reply = CoreOptionPane.showConfirmDialog(this, _resource
                            .getString("OverWriteMsg"));
                }

                // If the user declines, the dialog stays open.
                if (reply == JOptionPane.YES_OPTION) {
                    super.approveSelection();
                }
            }
        };

        // This proposes a default file name. The directory part is then replaced by the current
        // directory set below.
        chooser.setSelectedFile(new File("./DefaultStyle.cxl"));
        if (_lastKnownDirectory == null) {
            chooser.setCurrentDirectory(null);
        } else {
            chooser.setCurrentDirectory(new File(_lastKnownDirectory));
        }

        chooser.getCurrentDirectory();

        chooser.setDialogTitle(_editMod._i18N.getString("EditPref_Export_Style_Title")); // ...Export
                                                                                         // Style
                                                                                         // Sheet
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Only the CXL filter is offered, because the file is always written as CXL.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(false);
        chooser.addChoosableFileFilter(new FileFilter() {
            public boolean accept(File f) {
                if (f.isDirectory())
                    return true;

                if (f.getName().endsWith(".cxl"))
                    return true;

                return false;
            }

            public String getDescription() {
                return "StyleSheet (CXL)";
            }
        });

        // Returns null when the user cancels, which the caller treats as "do not export".
        if (JFileChooserPlus.showSaveDialog_onSwingThread(chooser, this) != JFileChooser.APPROVE_OPTION) {
            return null;
        } else {
            File file = chooser.getSelectedFile();
            _lastKnownDirectory = file.getParent();

            // We have a file, make sure it ends with .cxl
            String fileName = file.getPath();
            // The extension check ignores case. For example, "style" becomes "style.cxl", while
            // "A.CXL" is kept as it is.
            if (!fileName.toLowerCase().endsWith(".cxl")) {
                fileName += ".cxl";
            }

            return fileName;
        }
    }

    /**
     * This is static so the last directory used by import or export carries over between panels.
     * When it is null, the chooser opens in its default directory.
     */
    protected static String _lastKnownDirectory = null;
}
